/*
 * Robolectric tests that send push messages through GcmBroadcastReceiver and GcmIntentService, or
 * through the static onLocalPush, and check where each one lands. A Unity message shows up in the
 * "Unity" log written by the UnityPlayer stub, and a notification shows up in the shadow
 * NotificationManager. setUp puts the game activity at the top of the task list. The tests expect
 * Unity delivery while the game is on top and the screen is on, and a notification when the screen
 * is off or another activity is on top. A nativePlatformOption.txt file can switch off messages of
 * a given meta type.
 */
package com.callalin.fwar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.os.PowerManager;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPowerManager;

@RunWith(RobolectricTestRunner.class)
public class GcmIntentServiceTest {
    /**
     * The UnityPlayer stub logs object + "." + method + "(" + message + ")", so each expected
     * entry is this prefix, a JSON payload and a closing parenthesis.
     */
    private static final String UNITY = "NPAccount.OnReceiveNotification(";
    private Application app;
    private NotificationManager notifications;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Every test starts with the game in the foreground; the tests that need the other route
        // change the screen state or the top activity afterwards.
        topActivity(Project30GameActivity.class.getName());
    }

    /**
     * Replaces the shadow ActivityManager's task list with one task whose top activity is
     * className in this package, so the test decides which activity counts as foreground.
     */
    private void topActivity(String className) {
        ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
        task.topActivity = new ComponentName(app.getPackageName(), className);
        ActivityManager manager = (ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE);
        shadowOf(manager).setTasks(List.of(task));
    }

    private void screenOn(boolean on) {
        shadowOf((PowerManager) app.getSystemService(Context.POWER_SERVICE)).setIsInteractive(on);
    }

    /**
     * meta is the key that the options file maps to 0 to switch a type off, e.g. {"guild": 0}.
     */
    private static Bundle push(String meta, String message) {
        Bundle data = new Bundle();
        data.putString("meta", meta);
        data.putString("message", message);
        return data;
    }

    /** As Android delivers a push: the broadcast to the receiver, then the started service's intent. */
    private void deliver(Bundle data) {
        // The action and the package category match the receiver's manifest filter; the broadcast
        // is ordered because the receiver sets a result code.
        Intent receive = new Intent("com.google.android.c2dm.intent.RECEIVE").addCategory("com.callalin.fwar");
        app.sendOrderedBroadcast(receive.putExtras(data), null);
        // The receiver runs only once the main looper is idled; its startWakefulService call is
        // then recorded as a started service, with a wake lock already held.
        shadowOf(Looper.getMainLooper()).idle();
        Intent started = shadowOf(app).getNextStartedService();
        assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
        handle(started);
    }

    private void handle(Intent intent) {
        // onHandleIntent is called directly on a created service, so the message is handled
        // synchronously inside the test.
        Robolectric.buildService(GcmIntentService.class, intent).create().get().onHandleIntent(intent);
        PowerManager.WakeLock lock = ShadowPowerManager.getLatestWakeLock();
        // A null lock means no wake lock was taken in this test, as when handle() is used without
        // deliver(); otherwise the service must have released the lock.
        assertTrue(lock == null || !lock.isHeld());
    }

    private static List<String> unity() {
        return Project30GameActivityTest.log("Unity");
    }

    private void options(File dir, String text) throws IOException {
        dir.mkdirs();
        try (FileWriter writer = new FileWriter(new File(dir, "nativePlatformOption.txt"))) {
            writer.write(text);
        }
    }

    @Test
    public void pushInGameReachesUnityWithAllKeys() {
        Bundle data = push("guild", "Raid starts");
        data.putString("msgType", "2");
        data.putString("senderNPSN", "99");
        data.putInt("notificationID", 5);
        data.putBoolean("repeat", true);
        // Goes the in-game route. The local push with an empty bundle shows the defaults: "" for
        // the strings, 0 and false. isLocalPush is false for both entries, and meta never appears
        // in the payload.
        deliver(data);
        GcmIntentService.onLocalPush(app, new Bundle());
        assertEquals(List.of(UNITY + "{\"msgType\":\"2\",\"senderNPSN\":\"99\",\"message\":\"Raid starts\","
                + "\"notificationID\":5,\"repeat\":true,\"isLocalPush\":false})",
                UNITY + "{\"msgType\":\"\",\"senderNPSN\":\"\",\"message\":\"\","
                + "\"notificationID\":0,\"repeat\":false,\"isLocalPush\":false})"), unity());
        assertEquals(0, shadowOf(notifications).size());
    }

    @Test
    public void pushOutOfGameShowsNotificationThatOpensGame() {
        screenOn(false);
        deliver(push("guild", "Raid starts"));
        Notification shown = shadowOf(notifications).getNotification(1);
        assertNotNull(shown);
        assertEquals(app.getResources().getIdentifier("ic_launcher", "drawable", app.getPackageName()),
                shown.getSmallIcon().getResId());
        assertEquals("fwar", shown.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Raid starts", shown.extras.getString(Notification.EXTRA_TEXT));
        assertEquals("Raid starts", shown.extras.getCharSequence(Notification.EXTRA_BIG_TEXT).toString());
        assertTrue((shown.flags & Notification.FLAG_AUTO_CANCEL) != 0);
        assertEquals(Project30GameActivity.class.getName(),
                shadowOf(shown.contentIntent).getSavedIntent().getComponent().getClassName());

        // The screen is on but another activity is on top, so this still counts as out of game.
        // The same notification id 1 replaces the first notification, which leaves one
        // notification with the newer text.
        screenOn(true);
        topActivity("com.callalin.fwar.OtherActivity");
        deliver(push("guild", "Second"));
        assertEquals(1, shadowOf(notifications).size());
        assertEquals("Second", shadowOf(notifications).getNotification(1).extras.getString(Notification.EXTRA_TEXT));
        assertTrue(unity().isEmpty());
    }

    @Test
    public void googleCommandEmptyAndNonDataMessagesAreNotRouted() {
        Bundle command = push("guild", "ignored");
        command.putString("CMD", "RST_FULL");
        // A message from google.com/iid is treated as a service command, not a game message; the
        // test expects only the "Messsage from google" log line, spelled exactly as the code logs
        // it.
        command.putString("from", "google.com/iid");
        deliver(command);
        handle(new Intent().putExtras(new Bundle()));
        // The GoogleCloudMessaging stub returns the message_type extra, so "deleted_messages" is
        // not the "gcm" data type.
        handle(new Intent().putExtras(push("guild", "deleted")).putExtra("message_type", "deleted_messages"));
        assertTrue(unity().isEmpty());
        assertEquals(0, shadowOf(notifications).size());
        assertTrue(Project30GameActivityTest.log(GcmIntentService.TAG).contains("Messsage from google"));
    }

    @Test
    public void localPushRoutesLikeReceivedPush() {
        GcmIntentService.onLocalPush(app, push("event", "In game"));
        screenOn(false);
        GcmIntentService.onLocalPush(app, push("event", "Out of game"));
        // Only "In game" reaches Unity; "Out of game" becomes notification 1.
        assertEquals(1, unity().size());
        assertEquals("Out of game", shadowOf(notifications).getNotification(1).extras.getString(Notification.EXTRA_TEXT));
    }

    @Test
    public void optionsFileSwitchesOffOnlyTypesMappedToZero() throws Exception {
        // A file without the key, an empty file and text that is not JSON all leave "guild" on; so
        // does deleting the file. That gives 3 + 1 = 4 Unity entries.
        String[] leftOn = { "{\"other\": 0}", "", "not json" };
        for (String text : leftOn) {
            options(app.getCacheDir(), text);
            GcmIntentService.onLocalPush(app, push("guild", text));
        }
        new File(app.getCacheDir(), "nativePlatformOption.txt").delete();
        GcmIntentService.onLocalPush(app, push("guild", "no file"));
        assertEquals(leftOn.length + 1, unity().size());

        options(app.getExternalCacheDir(), "{\"guild\": 0}");
        // With the internal file deleted, the external cache file alone switches "guild" off, so
        // no entry is added.
        GcmIntentService.onLocalPush(app, push("guild", "external off"));
        options(app.getCacheDir(), "{\"guild\": 1}");
        // The internal file says 1 while the external one still says 0, and the message is
        // delivered, so the internal cache file takes precedence. This makes the fifth entry.
        GcmIntentService.onLocalPush(app, push("guild", "internal first"));
        options(app.getCacheDir(), "{\"guild\": 0}");
        deliver(push("guild", "internal off"));
        screenOn(false);
        deliver(push("guild", "off out of game"));
        // 3 + 2 = 5. Once the internal file says 0, the message is dropped both in game and out of
        // game, with no notification.
        assertEquals(leftOn.length + 2, unity().size());
        assertEquals(0, shadowOf(notifications).size());
    }
}
