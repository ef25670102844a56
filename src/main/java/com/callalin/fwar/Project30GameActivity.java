/*
 * Hosts the Unity player on top of AndroidNativeBridge and bundles native services the game calls
 * into. onCreate caches the connectivity and notification managers in static fields and
 * initializes XigncodeClient, whose pause, resume and cleanup calls follow the activity lifecycle;
 * detections and init failures reach Unity through OnHackDetected. onResume clears every
 * notification posted while the game was away. A revoke flow runs across several callbacks:
 * RevokeAccessAndDisconnect connects a client, onConnected revokes and reports "1", and
 * onConnectionFailed either starts a resolution that onActivityResult retries or reports "-1".
 */
package com.callalin.fwar;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.StrictMode;
import android.support.v4.app.ActivityCompat;
import android.util.Log;
import android.view.View;

import com.androidnative.AndroidNativeBridge;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.plus.Plus;
import com.unity3d.player.UnityPlayer;
import com.wellbia.xigncode.XigncodeClient;
import com.wellbia.xigncode.XigncodeClientSystem;

import java.util.ArrayList;

import kr.co.nexon.npaccount.NPAccountForUnity;

public class Project30GameActivity extends AndroidNativeBridge implements XigncodeClientSystem.Callback, GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener, ActivityCompat.OnRequestPermissionsResultCallback {
    /**
     * Set in onCreate; while it is still null both connectivity checks return false.
     */
    private static ConnectivityManager connManager = null;
    /**
     * Set in onCreate; while it is still null cancelAllNotification returns false and does
     * nothing.
     */
    private static NotificationManager notiManager = null;
    /**
     * Created lazily and kept for the process, it remembers every accepted link so the same URL
     * never becomes current twice, even after ResetCurrentUrlScheme.
     */
    private static ArrayList<String> usedUrlSchemeList = null;
    /**
     * An empty string means no link is pending.
     */
    private static String currentUrlScheme = "";

    /**
     * decorView and screenMode are filled by hideSoftNavigationBar and applied in
     * onWindowFocusChanged.
     */
    View decorView = null;
    int screenMode = 0;

    /**
     * Log messages delivered to this callback are discarded.
     */
    @Override
    public void OnLog(String message) {
    }

    /**
     * No data is sent, and the callback always reports 0.
     */
    @Override
    public int SendPacket(byte[] data) {
        return 0;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // permitAll lifts StrictMode thread checks, so disk and network work on the main thread
        // raises no StrictMode penalty.
        StrictMode.setThreadPolicy(new StrictMode.ThreadPolicy.Builder().permitAll().build());
        connManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        notiManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // A nonzero result is passed to OnHackDetected with reason "InitFail", so Unity receives
        // init failures in the same format as detections.
        int ret = XigncodeClient.getInstance().initialize(this, "YOUR_XIGNCODE_LICENSE", "", this);
        if (ret != 0) {
            OnHackDetected(ret, "InitFail");
        }
        // Only computes the flags; nothing is applied until the window gains focus.
        hideSoftNavigationBar();
    }

    /**
     * ORs hide-navigation and sticky immersive into the current visibility. Below KitKat decorView
     * stays null, so onWindowFocusChanged does nothing.
     */
    private void hideSoftNavigationBar() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            this.decorView = getWindow().getDecorView();
            if (this.decorView != null) {
                this.screenMode = this.decorView.getSystemUiVisibility();
                this.screenMode |= View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
                this.screenMode |= View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
            }
        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT && hasFocus && this.decorView != null) {
            // The flags are re-applied 100 ms after every focus gain, and decorView is checked
            // again inside the runnable.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (Project30GameActivity.this.decorView != null) {
                        Project30GameActivity.this.decorView.setSystemUiVisibility(Project30GameActivity.this.screenMode);
                    }
                }
            }, 100L);
        }
    }

    /**
     * The back button is consumed and never finishes the activity.
     */
    @Override
    public void onBackPressed() {
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The code passed by onConnectionFailed. RESULT_OK retries the revoke with the saved Unity
        // receiver. Either way, the result is not passed to super or NPAccount.
        if (requestCode == REQUEST_RESOLVE_ERROR) {
            if (resultCode == RESULT_OK) {
                RevokeAccessAndDisconnect(mRevokeReceiver, mRevokeReceiverMethod);
            }
            return;
        }
        // Other request codes go to super and then to NPAccountForUnity, so its own flows receive
        // their results.
        super.onActivityResult(requestCode, resultCode, data);
        NPAccountForUnity.getInstance(this).onActivityResult(this, requestCode, resultCode, data);
    }

    /**
     * A new intent for the running instance is ignored; neither super nor setIntent is called, so
     * getIntent keeps returning the launch intent.
     */
    @Override
    public void onNewIntent(Intent intent) {
    }

    @Override
    public void onDestroy() {
        XigncodeClient.getInstance().cleanup();
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        super.onPause();
        XigncodeClient.getInstance().onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        XigncodeClient.getInstance().onResume();
        // Clears notifications that GcmIntentService posted while the game was in the background.
        cancelAllNotification();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Permission results go only to NPAccountForUnity; super is not called.
        NPAccountForUnity.getInstance(this).onRequestPermissionsResult(this, requestCode, permissions, grantResults);
    }

    @Override
    public void OnHackDetected(int errCode, String reason) {
        String msg;
        try {
            // For example, reason "InitFail" with errCode 255 gives "InitFail|000000ff|255"; if
            // formatting throws, the fallback writes the decimal code twice.
            msg = String.format("%s|%08x|%d", reason, errCode, errCode);
        } catch (Exception e) {
            msg = String.format("%s|%d|%d", reason, errCode, errCode);
        }
        // The same message goes to three Unity receivers, whichever of them exist in the scene.
        UnityPlayer.UnitySendMessage("HackDetect", "OnHackDetected", msg);
        UnityPlayer.UnitySendMessage("GameApp", "OnHackDetected", msg);
        UnityPlayer.UnitySendMessage("PatchGUI(Clone)", "OnHackDetected", msg);
    }

    public String GetXigncodeCookie() {
        return XigncodeClient.getInstance().getCookie();
    }

    public String GetXigncodeCookie2(String value) {
        return XigncodeClient.getInstance().getCookie2(value);
    }

    public String GetXigncodeCookie3(String value) {
        return XigncodeClient.getInstance().getCookie3(value);
    }

    public void SaveUrlScheme(Intent intent) {
        if (intent == null) {
            return;
        }
        try {
            Uri uri = intent.getData();
            if (uri != null) {
                String urlScheme = uri.toString();
                if (urlScheme != null && urlScheme.startsWith("fwarscheme://external")) {
                    if (usedUrlSchemeList == null) {
                        usedUrlSchemeList = new ArrayList<>();
                    }
                    if (!usedUrlSchemeList.contains(urlScheme)) {
                        currentUrlScheme = urlScheme;
                        usedUrlSchemeList.add(currentUrlScheme);
                    }
                }
            }
        } catch (Exception e) {
            Log.e("Project30GameActivity", "Failed to get URL scheme: " + e.getMessage());
        }
    }

    public String GetCurrentUrlScheme() {
        return currentUrlScheme;
    }

    /**
     * Clears only the current value; usedUrlSchemeList is kept, so old links stay blocked.
     */
    public boolean ResetCurrentUrlScheme() {
        currentUrlScheme = "";
        return true;
    }

    /**
     * The receiver and method are saved statically so every later callback and retry reports to
     * the same Unity object.
     */
    private static String mRevokeReceiver = "";
    private static String mRevokeReceiverMethod = "";
    private static GoogleApiClient mGoogleApiClientForRevoke = null;

    public boolean RevokeAccessAndDisconnect(String receiver, String method) {
        mRevokeReceiver = receiver;
        mRevokeReceiverMethod = method;
        // A new client is built on each call, with this activity registered for both connection
        // callbacks.
        mGoogleApiClientForRevoke = new GoogleApiClient.Builder(GetInstance().getApplicationContext()).addApi(Plus.API).addScope(Plus.SCOPE_PLUS_LOGIN).addScope(Plus.SCOPE_PLUS_PROFILE).addConnectionCallbacks(this).addOnConnectionFailedListener(this).build();
        if (mGoogleApiClientForRevoke != null) {
            mGoogleApiClientForRevoke.connect();
        }
        // Returns true at once; the real outcome arrives later as "1" or "-1" through
        // UnitySendMessage.
        return true;
    }

    @Override
    public void onConnectionSuspended(int cause) {
        Log.e("Project30GameActivity", "onConnectionSuspended " + cause);
    }

    @Override
    public void onConnected(Bundle connectionHint) {
        // A callback without a live revoke client only logs.
        if (mGoogleApiClientForRevoke == null || !mGoogleApiClientForRevoke.isConnected()) {
            Log.e("Project30GameActivity", "onConnected " + connectionHint.toString());
            return;
        }
        // "1" is sent right after the revoke is requested, without waiting for its pending result.
        Plus.AccountApi.revokeAccessAndDisconnect(mGoogleApiClientForRevoke);
        UnityPlayer.UnitySendMessage(mRevokeReceiver, mRevokeReceiverMethod, "1");
    }

    /**
     * Passed to startResolutionForResult and matched in onActivityResult.
     */
    public final int REQUEST_RESOLVE_ERROR = 97849523;

    @Override
    public void onConnectionFailed(ConnectionResult result) {
        if (result.hasResolution()) {
            try {
                result.startResolutionForResult(GetInstance(), REQUEST_RESOLVE_ERROR);
            } catch (IntentSender.SendIntentException e) {
                // If the resolution intent cannot be sent, the whole revoke restarts with a new
                // client.
                RevokeAccessAndDisconnect(mRevokeReceiver, mRevokeReceiverMethod);
            }
        } else {
            Log.e("Project30GameActivity", "onConnectionFailed: has no resolution " + result.getErrorCode());
            // With no resolution available, Unity gets "-1".
            UnityPlayer.UnitySendMessage(mRevokeReceiver, mRevokeReceiverMethod, "-1");
        }
    }

    public boolean IsConnectedInternet() {
        NetworkInfo wifiNetwork;
        if (connManager == null) {
            return false;
        }
        // Wi-Fi is checked first, then mobile. Either being connected returns true.
        if ((wifiNetwork = connManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI)) == null || !wifiNetwork.isConnected()) {
            NetworkInfo mobileNetwork = connManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
            return mobileNetwork != null && mobileNetwork.isConnected();
        }
        return true;
    }

    /**
     * Checks the mobile network only; a missing manager or network info gives false.
     */
    public boolean IsConnectedMobile() {
        NetworkInfo network;
        if (connManager == null || (network = connManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE)) == null) {
            return false;
        }
        return network.isConnected();
    }

    /**
     * Returns false only before onCreate has set the manager, and is also called from onResume.
     */
    public boolean cancelAllNotification() {
        if (notiManager == null) {
            return false;
        }
        notiManager.cancelAll();
        return true;
    }
}
