package com.callalin.fwar;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.util.Log;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

/**
 * Not a test: the host's part of starting the game, run by {@code mvn -q test -Dtest=Launch}. Android
 * launches the launcher activity (created, resumed, window focused) and the log is printed.
 */
@RunWith(RobolectricTestRunner.class)
public class Launch {
    @Test
    public void start() {
        ShadowLog.stream = System.out;
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage("com.callalin.fwar");
        Log.i("ActivityManager", "START " + launch);
        Project30GameActivity activity = Robolectric.buildActivity(Project30GameActivity.class, launch)
                .setup().windowFocusChanged(true).get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        Log.i("ActivityManager", "Displayed " + activity.getComponentName().flattenToShortString()
                + ", system UI visibility " + activity.getWindow().getDecorView().getSystemUiVisibility());
    }
}
