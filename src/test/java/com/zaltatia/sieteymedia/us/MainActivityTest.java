/*
 * Launches the real activity under Robolectric and reads the tracker's logged request URLs to
 * check that the launch's install request names this app's id and version, and that the tracker
 * holds the launched activity.
 */
package com.zaltatia.sieteymedia.us;

import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.zaltatia.tracker.GSNTracker;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    @Test
    public void startSendsInstallForThisApp() {
        // Requests run at once on the calling thread, so the log holds them when onCreate returns.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

        String install = null;
        // Keeps the last matching line; request URLs are logged with this prefix under the
        // SDK_VERSION tag.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(GSNTracker.SDK_VERSION)) {
            if (item.msg.startsWith("TrackerService URL : ") && item.msg.contains("actiontype=INSTALL")) {
                install = item.msg;
            }
        }
        // The & on both sides makes the match cover the whole value, so an id that merely begins
        // with this one would not pass.
        assertTrue(install, install.contains("&appname=" + BuildConfig.APPLICATION_ID + "&"));
        assertTrue(install, install.contains("&appVersion=" + BuildConfig.VERSION_NAME + "&"));
        assertSame(activity, GSNTracker.getActivity());
    }
}
