/*
 * Robolectric tests of the game activity, read through the stubs' logs (XigncodeClient, "Unity",
 * NPAccountForUnity) and the shadow system services. @Before drives the activity through setup(),
 * so each test starts with onCreate done and the licence-refusal report already logged. log() is
 * package-visible because GcmIntentServiceTest also reads the Unity log through it.
 */
package com.callalin.fwar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Looper;

import com.google.android.gms.common.ConnectionResult;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class Project30GameActivityTest {
    private ActivityController<Project30GameActivity> controller;
    private Project30GameActivity activity;

    @Before
    public void launch() {
        controller = Robolectric.buildActivity(Project30GameActivity.class).setup();
        activity = controller.get();
    }

    /**
     * Returns the messages logged under tag, in the order they were written; entries removed by
     * ShadowLog.clear() are not included.
     */
    static List<String> log(String tag) {
        List<String> messages = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) {
            messages.add(item.msg);
        }
        return messages;
    }

    /**
     * Each hack report goes to three Unity objects in this order.
     */
    private static List<String> hackReports(String msg) {
        return List.of("HackDetect.OnHackDetected(" + msg + ")", "GameApp.OnHackDetected(" + msg + ")",
                "PatchGUI(Clone).OnHackDetected(" + msg + ")");
    }

    @Test
    public void startReportsRefusedLicenceAndHidesNavigationAfterFocus() {
        // The stub XigncodeClient returns LICENSE_REFUSED, 0x1001 = 4097, which is reported as
        // InitFail, then 0x1001 padded to eight hex digits, then the decimal value.
        assertEquals(hackReports("InitFail|00001001|4097"), log("Unity"));
        controller.windowFocusChanged(true);
        int hidden = 2 | 4096;
        // Both system UI bits must still be clear right after focus is gained and set only after
        // 100 ms of main-looper time.
        assertNotEquals(hidden, activity.getWindow().getDecorView().getSystemUiVisibility() & hidden);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertEquals(hidden, activity.getWindow().getDecorView().getSystemUiVisibility() & hidden);
    }

    @Test
    public void hackReportPadsHexToEightDigits() {
        ShadowLog.clear();
        activity.OnHackDetected(255, "SpeedHack");
        // 255 is 0xff, padded to "000000ff".
        assertEquals(hackReports("SpeedHack|000000ff|255"), log("Unity"));
    }

    @Test
    public void cookiesStayEmptyBehindRefusedLicence() {
        assertEquals("", activity.GetXigncodeCookie());
        assertEquals("", activity.GetXigncodeCookie2("seed"));
        assertEquals("", activity.GetXigncodeCookie3("seed"));
    }

    @Test
    public void lifecycleReachesClientAndResumeClearsNotifications() {
        NotificationManager manager = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
        controller.pause();
        manager.notify(1, new Notification());
        // Clearing here drops the entries logged by setup() and the first pause, so the log holds
        // only the calls from this resume onward.
        ShadowLog.clear();
        controller.resume();
        // The notification posted while paused must be gone after resume.
        assertEquals(0, shadowOf(manager).size());
        controller.pause().stop().destroy();
        assertEquals(List.of("onResume", "onPause", "cleanup"), log("XigncodeClient"));
    }

    @Test
    public void cancelAllNotificationNeedsOnCreate() {
        // launch() already ran onCreate, which fills the static notiManager. Resetting it lets the
        // test check the state before onCreate.
        ReflectionHelpers.setStaticField(Project30GameActivity.class, "notiManager", null);
        ActivityController<Project30GameActivity> fresh = Robolectric.buildActivity(Project30GameActivity.class);
        assertFalse(fresh.get().cancelAllNotification());
        assertTrue(fresh.create().get().cancelAllNotification());
    }

    @Test
    public void deepLinkOpensGameAndIsKeptOnce() {
        Uri link = Uri.parse("fwarscheme://external/event?id=7");
        Intent view = new Intent(Intent.ACTION_VIEW, link);
        assertEquals(Project30GameActivity.class.getName(),
                activity.getPackageManager().resolveActivity(view, 0).activityInfo.name);
        // resolveActivity confirms the manifest routes fwarscheme links to this activity; the rest
        // of the test exercises the stored copy.
        activity.SaveUrlScheme(view);
        assertEquals(link.toString(), activity.GetCurrentUrlScheme());
        assertTrue(activity.ResetCurrentUrlScheme());
        activity.SaveUrlScheme(view);
        // After the reset, the same link is saved again and then three intents with no fwarscheme
        // link are saved; the current link is still expected to be empty.
        activity.SaveUrlScheme(null);
        activity.SaveUrlScheme(new Intent());
        activity.SaveUrlScheme(new Intent(Intent.ACTION_VIEW, Uri.parse("https://external/event")));
        assertEquals("", activity.GetCurrentUrlScheme());
    }

    @Test
    public void revokeReportsToUnityAndRetriesAfterResolution() {
        ShadowLog.clear();
        activity.RevokeAccessAndDisconnect("Login", "OnRevoke");
        // No com.google account exists yet, so the stub client's connect() fails with no
        // resolution and the test expects -1.
        assertEquals(List.of("Login.OnRevoke(-1)"), log("Unity"));

        // With this account, a later connect() through the stub client reports connected.
        shadowOf(AccountManager.get(activity)).addAccount(new Account("player@example.com", "com.google"));
        PendingIntent resolution = PendingIntent.getActivity(activity, 0, new Intent(), PendingIntent.FLAG_IMMUTABLE);
        activity.onConnectionFailed(new ConnectionResult(ConnectionResult.SIGN_IN_REQUIRED, resolution));
        // The stub ConnectionResult starts the resolution through startIntentSenderForResult with
        // the request code the activity passes, 97849523.
        assertEquals(97849523, shadowOf(activity).getLastIntentSenderRequest().requestCode);
        // A result code of 0 (RESULT_CANCELED) must add no report; -1 (RESULT_OK) must add
        // OnRevoke(1).
        activity.onActivityResult(97849523, 0, null);
        assertEquals(List.of("Login.OnRevoke(-1)"), log("Unity"));
        activity.onActivityResult(97849523, -1, null);
        assertEquals(List.of("Login.OnRevoke(-1)", "Login.OnRevoke(1)"), log("Unity"));
        // This request code must not be forwarded to the account SDK, unlike the codes in
        // otherResultsReachAccountSdk.
        assertTrue(log("NPAccountForUnity").isEmpty());
    }

    private void network(int type, boolean connected) {
        ConnectivityManager manager = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo.State state = connected ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED;
        // Builds a NetworkInfo whose detailed state matches state and registers it for type in the
        // shadow ConnectivityManager.
        shadowOf(manager).setNetworkInfo(type, ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.valueOf(state.name()), type, 0, true, state));
    }

    @Test
    public void networkStateFollowsWifiThenMobile() {
        network(ConnectivityManager.TYPE_WIFI, true);
        network(ConnectivityManager.TYPE_MOBILE, false);
        // The expectations are: internet is up when either Wi-Fi or mobile is connected;
        // IsConnectedMobile follows mobile alone.
        assertTrue(activity.IsConnectedInternet());
        assertFalse(activity.IsConnectedMobile());
        network(ConnectivityManager.TYPE_WIFI, false);
        assertFalse(activity.IsConnectedInternet());
        network(ConnectivityManager.TYPE_MOBILE, true);
        assertTrue(activity.IsConnectedInternet());
        assertTrue(activity.IsConnectedMobile());
    }

    @Test
    public void otherResultsReachAccountSdk() {
        activity.onActivityResult(1001, 0, null);
        activity.onRequestPermissionsResult(7, new String[] { "android.permission.CAMERA" }, new int[] { 0 });
        // The strings follow the stub's format: a null Intent prints as "null", and the arrays
        // print through Arrays.toString.
        assertEquals(List.of("onActivityResult 1001 0 null",
                "onRequestPermissionsResult 7 [android.permission.CAMERA] [0]"), log("NPAccountForUnity"));
    }
}
