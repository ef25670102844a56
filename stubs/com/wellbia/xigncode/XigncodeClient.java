// Stand-in for the anti-cheat client. It can check no licence here, so initialize always refuses:
// the client never starts and its cookies stay empty. Each call is written to the log.
package com.wellbia.xigncode;

import android.app.Activity;
import android.util.Log;

public class XigncodeClient {
    public static final int LICENSE_REFUSED = 0x1001;
    private static final String TAG = "XigncodeClient";
    private static final XigncodeClient instance = new XigncodeClient();

    public static XigncodeClient getInstance() {
        return instance;
    }

    public int initialize(Activity activity, String license, String param, XigncodeClientSystem.Callback callback) {
        Log.i(TAG, "initialize: licence refused");
        return LICENSE_REFUSED;
    }

    public void cleanup() {
        Log.i(TAG, "cleanup");
    }

    public void onPause() {
        Log.i(TAG, "onPause");
    }

    public void onResume() {
        Log.i(TAG, "onResume");
    }

    public String getCookie() {
        return "";
    }

    public String getCookie2(String value) {
        return "";
    }

    public String getCookie3(String value) {
        return "";
    }
}
