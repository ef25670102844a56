/*
 * Exposes the package's C2D_MESSAGE permission name as a constant.
 */
package com.callalin.fwar;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE = "com.callalin.fwar.permission.C2D_MESSAGE";
    }
}
