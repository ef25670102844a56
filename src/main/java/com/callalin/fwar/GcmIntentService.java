/*
 * Routes incoming cloud messages and local pushes either to the running Unity game or to the
 * notification bar. onHandleIntent accepts only regular messages with extras, logs those whose
 * extras mark them as coming from Google, and sends the rest through the same foreground test that
 * onLocalPush uses. That test needs the screen on and the launcher activity on top of the most
 * recent task. When it passes, the extras are turned into JSON and sent to Unity; otherwise a
 * notification that opens Project30GameActivity is posted. Both paths first look up the extras'
 * "meta" value in an options file in the cache directory and drop the push when that type is
 * switched off.
 */
package com.callalin.fwar;

import android.app.ActivityManager;
import android.app.IntentService;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.PowerManager;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.unity3d.player.UnityPlayer;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * This {@code IntentService} does the actual handling of the GCM message.
 * {@code GcmBroadcastReceiver} (a {@code WakefulBroadcastReceiver}) holds a
 * partial wake lock for this service while the service does its work. When the
 * service is finished, it calls {@code completeWakefulIntent()} to release the
 * wake lock.
 */
public class GcmIntentService extends IntentService {
	/**
	 * Used both as the PendingIntent request code and as the notification ID, so each new
	 * notification replaces the one still in the bar instead of stacking.
	 */
	public static int NOTIFICATION_BAR_ID = 1;

	NotificationCompat.Builder builder;

	public GcmIntentService() {
		super("GcmIntentService");
	};

	public static final String TAG = "GCM Demo";

	@Override
	protected void onHandleIntent(Intent intent) {
		Bundle extras = intent.getExtras();

		GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(this);
		String messageType = gcm.getMessageType(intent);

		// Empty extras or any other message type skip all handling, but the wake lock below is
		// still released.
		if (!extras.isEmpty() && GoogleCloudMessaging.MESSAGE_TYPE_MESSAGE.equals(messageType)) {
			if (isFromGoogle(intent)) {
				Log.i(TAG, "Messsage from google");

			} else {
				if (isRunningForeground(this))
					SendLocalPushToUnity(this, extras);
				else
					sendNotification(this, extras);
			}

			// Logged for every accepted message, whichever branch handled it.
			Log.i(TAG, "Received: " + extras.toString());
		}

		// Release the wake lock provided by the WakefulBroadcastReceiver.
		GcmBroadcastReceiver.completeWakefulIntent(intent);
	}

	/**
	 * Same routing as onHandleIntent, without the message type and sender checks, for a bundle
	 * built by the caller.
	 */
	public static void onLocalPush(Context ctx, Bundle bundle) {
		if (isRunningForeground(ctx)) {
			SendLocalPushToUnity(ctx, bundle);
		} else {
			sendNotification(ctx, bundle);
		}
	}

	private static void SendLocalPushToUnity(Context ctx, Bundle bundle) {
		String meta = GetPushTypeName(bundle);

		// Disabled push types are dropped silently; enabled ones reach the Unity object
		// "NPAccount" as JSON holding only the fields chosen in convertBundleToJsonString.
		if (isEnabledPush(ctx, meta))
			UnityPlayer.UnitySendMessage("NPAccount", "OnReceiveNotification", convertBundleToJsonString(bundle));
	}

	private static void sendNotification(Context ctx, Bundle bundle) {
		String meta = GetPushTypeName(bundle);

		if (isEnabledPush(ctx, meta)) {
			NotificationManager mNotificationManager = (NotificationManager) ctx
					.getSystemService(Context.NOTIFICATION_SERVICE);

			int curNotiID = NOTIFICATION_BAR_ID;

			Intent intent = new Intent(ctx, Project30GameActivity.class);
			// With flags 0 and the fixed request code, a later call matches and reuses the
			// existing PendingIntent for the same activity intent.
			PendingIntent contentIntent = PendingIntent.getActivity(ctx, curNotiID, intent, 0);

			// The ic_launcher drawable and app_name string must exist under these names;
			// getIdentifier returns 0 for a missing one.
			int smallIconID = ctx.getResources().getIdentifier("ic_launcher", "drawable", "com.callalin.fwar");
			// The same message fills the collapsed text and the expanded big-text style. The
			// vibration pattern is a 0 ms delay followed by alternating on and off times in
			// milliseconds, and auto-cancel removes the entry when it is tapped.
			NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(ctx)
					.setSmallIcon(smallIconID)
					.setContentTitle(
							ctx.getResources().getString(
									ctx.getResources().getIdentifier("app_name", "string", "com.callalin.fwar")))
					.setStyle(new NotificationCompat.BigTextStyle().bigText(bundle.getString("message")))
					.setContentText(bundle.getString("message"))
					.setPriority(NotificationCompat.PRIORITY_MAX)
					.setAutoCancel(true)
					.setVibrate(new long[] { 0, 200, 200, 400 });

			mBuilder.setContentIntent(contentIntent);
			mNotificationManager.notify(curNotiID, mBuilder.build());
		}
	}

	/**
	 * Looked up first in the internal cache directory, then in the external one.
	 */
	private static final String nativePlatformOptionFilePath = "nativePlatformOption.txt";

	private static String GetPushTypeName(Bundle bundle) {
		return bundle.getString("meta");
	}

	/**
	 * Defaults to enabled, and only an explicit 0 stored under the type name disables a type. With
	 * the file holding {"chat":1,"guild":0}, "guild" returns false and "chat" returns true, while
	 * "event" makes getInt throw JSONException and returns true. A missing file, a read error or
	 * an empty file also returns true.
	 */
	private static boolean isEnabledPush(Context ctx, String pushTypeName) {
		File cacheFile = new File(ctx.getCacheDir(), nativePlatformOptionFilePath);
		if (!cacheFile.exists()) {
			cacheFile = new File(ctx.getExternalCacheDir(), nativePlatformOptionFilePath);
			if (!cacheFile.exists()) {
				Log.i(TAG, "isEnabledPush: Cache file is not exist : " + nativePlatformOptionFilePath);
				return true;
			}
		}

		StringBuilder builder = new StringBuilder();
		// readLine drops the line breaks, so the lines are concatenated before parsing.
		try (BufferedReader reader = new BufferedReader(new FileReader(cacheFile))) {
			String text;
			while ((text = reader.readLine()) != null) {
				builder.append(text);
			}

		} catch (FileNotFoundException exception) {
			Log.i(TAG, "isEnabledPush: FileNotFoundException:" + exception.toString());
			return true;
		} catch (IOException exception) {
			Log.i(TAG, "isEnabledPush: IOException:" + exception.toString());
			return true;
		}

		try {
			String returnText = builder.toString();
			if (returnText.isEmpty()) {
				Log.i(TAG, "isEnabledPush: empty");
			} else {
				JSONObject jObjRoot = new JSONObject(returnText);
				int option = jObjRoot.getInt(pushTypeName);
				return option != 0;
			}

		} catch (JSONException exception) {
			Log.i(TAG, "isEnabledPush: JSONException:" + exception.toString());
			return true;
		}

		return true;
	}

	/**
	 * Builds a fixed-shape object for Unity. An absent string becomes "", an absent notificationID
	 * becomes 0 and an absent flag becomes false, so each key is written even when the bundle
	 * lacks it. A JSONException is only printed, and the object built so far is returned.
	 */
	private static String convertBundleToJsonString(Bundle bundle) {
		JSONObject jObjRoot = new JSONObject();
		String msgType = bundle.getString("msgType");
		String senderNPSN = bundle.getString("senderNPSN");
		String message = bundle.getString("message");
		int notificationID = bundle.getInt("notificationID");
		boolean repeat = bundle.getBoolean("repeat");
		boolean isLocalPush = bundle.getBoolean("isLocalPush");
		try {
			jObjRoot.put("msgType", msgType != null ? msgType : "");
			jObjRoot.put("senderNPSN", senderNPSN != null ? senderNPSN : "");
			jObjRoot.put("message", message != null ? message : "");
			jObjRoot.put("notificationID", notificationID);
			jObjRoot.put("repeat", repeat);
			jObjRoot.put("isLocalPush", isLocalPush);
		} catch (JSONException e) {
			e.printStackTrace();
		}

		return jObjRoot.toString();
	}

	/**
	 * A game activity other than the launcher one being on top counts as background, so pushes
	 * that arrive then become notifications.
	 */
	private static boolean isRunningForeground(Context ctx) {
		boolean result = false;
		if (isScreenOn(ctx) == false) {
			// 화면이 꺼져있다면 포그라운드아님.
			result = false;
		} else if (getMainActivity(ctx).equals(getTopActivity(ctx))) { // 인게임여부 판단
																			// ( 화면
																			// ON &
																			// TOP
																			// Activity
																			// =
																			// Main
																			// )
			result = true;
		}

		return result;
	}

	private static boolean isScreenOn(Context ctx) {
		PowerManager pm = (PowerManager) ctx.getSystemService(Context.POWER_SERVICE);
		return pm.isScreenOn();
	}

	private static String getTopActivityPackageName(Context ctx) {
		ComponentName cn = ((ActivityManager) ctx
				.getSystemService(ACTIVITY_SERVICE)).getRunningTasks(1).get(0).topActivity;
		return cn.getPackageName();
	}

	/**
	 * Reads the most recent task from getRunningTasks(1) and returns its top activity's class
	 * name, which isRunningForeground compares with the launcher class.
	 */
	private static String getTopActivity(Context ctx) {
		ComponentName cn = ((ActivityManager) ctx
				.getSystemService(ACTIVITY_SERVICE)).getRunningTasks(1).get(0).topActivity;
		return cn.getClassName();
	}

	private static String getMainActivity(Context ctx) {
		// 런처액티비티를 찾아 클래스명을 리턴.
		String ret = "";
		String pName = ctx.getPackageName();
		Intent intent = ctx.getPackageManager().getLaunchIntentForPackage(pName);
		ComponentName cn = intent.getComponent();
		ret = cn.getClassName();
		return ret;
	}

	/**
	 * True only when extras exist, contain a "CMD" key, and the "from" value contains "google";
	 * onHandleIntent only logs such messages.
	 */
	public static boolean isFromGoogle(Intent intent) {
		Bundle extra = intent.getExtras();
		if (extra != null && extra.containsKey("CMD") &&
				extra.containsKey("from") && (extra.getString("from").contains("google"))) {
			return true;
		}
		return false;
	}
}
