// Stand-in for Google sign-in's Plus API: names for the client builder, and a revoke that disconnects.
package com.google.android.gms.plus;

import com.google.android.gms.common.api.GoogleApiClient;

public class Plus {
    public static final String API = "Plus.API";
    public static final String SCOPE_PLUS_LOGIN = "plus.login";
    public static final String SCOPE_PLUS_PROFILE = "plus.me";
    public static final Account AccountApi = new Account();

    public static class Account {
        public void revokeAccessAndDisconnect(GoogleApiClient client) {
            client.disconnect();
        }
    }
}
