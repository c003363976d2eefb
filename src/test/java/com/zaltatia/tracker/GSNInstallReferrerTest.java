/*
 * Launches the app with and without a Play Store in the package manager and checks what the
 * tracker exposes of the install referrer and its query parameters.
 */
package com.zaltatia.tracker;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.zaltatia.sieteymedia.us.MainActivity;
import com.zaltatia.stubs.PlayStore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class GSNInstallReferrerTest {
    @Test
    public void referrerFromPlayStoreIsReadWithItsParams() {
        String referrer = "utm_source=google-play&utm_medium=cpc&utm_term=siete+y+media";
        // Installed before launch so the referrer client finds the service when the activity
        // starts.
        PlayStore.install(referrer);
        Robolectric.buildActivity(MainActivity.class).setup();
        // The referrer answer arrives through the main looper, so it is idled before anything is
        // read.
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(referrer, GSNTracker.getReferrer());
        assertEquals("google-play", GSNTracker.getReferrerParam("utm_source"));
        // The pluses in the referrer decode to spaces.
        assertEquals("siete y media", GSNTracker.getReferrerParam("utm_term"));
        assertEquals("", GSNTracker.getReferrerParam("utm_campaign"));
    }

    @Test
    public void withoutPlayStoreReferrerIsEmpty() {
        // Robolectric gives each test a fresh package manager, so no Play Store is present here
        // and the referrer keeps its empty default.
        Robolectric.buildActivity(MainActivity.class).setup();
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals("", GSNTracker.getReferrer());
        assertEquals("", GSNTracker.getReferrerParam("utm_source"));
    }
}
