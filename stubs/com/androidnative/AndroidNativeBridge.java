// Stand-in for the Unity plug-in's base activity: a plain Activity that remembers the running one.
package com.androidnative;

import android.app.Activity;
import android.os.Bundle;

public class AndroidNativeBridge extends Activity {
    private static AndroidNativeBridge instance;

    public static AndroidNativeBridge GetInstance() {
        return instance;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        instance = this;
    }
}
