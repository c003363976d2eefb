/*
 * Each test begins with a freshly launched app whose tracker is switched to LOCAL_TEST and an
 * empty request list, so it sees only its own requests. The server is started once per test class
 * and shared by its tests; idleFor advances the main looper's clock to run delayed sends and
 * queued replies.
 */
package com.zaltatia.tracker;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.zaltatia.sieteymedia.us.MainActivity;
import com.zaltatia.stubs.TrackerServer;

import java.io.IOException;
import java.time.Duration;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/**
 * Starts the app, then puts the tracker in test mode against the tracker server stand-in. The
 * tracker's AsyncTasks run on the calling thread; their replies wait on the main looper.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class TrackerTestCase {
    /**
     * Started once per class and stopped after its last test, so its request list outlives each
     * test.
     */
    protected static TrackerServer server;
    protected MainActivity activity;

    @BeforeClass
    public static void startServer() throws IOException {
        server = new TrackerServer();
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    @Before
    public void startApp() {
        // Makes the tracker's AsyncTasks run synchronously, so a request has reached the server
        // when the call returns.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        GSNTracker.changeLocalURL(GSNTracker.LOCAL_TEST);
        // Cleared after launch, since the list is shared across tests and the launch itself sends
        // tracking.
        server.requests.clear();
    }

    protected static void idleFor(long millis) {
        // Runs every task due within millis of paused main-looper time; idleFor(0) runs only those
        // already due, such as queued replies.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }
}
