/*
 * On each creation it hands the activity to the tracker, sets the application id and version name
 * the tracker reports, then sends tracking; the launch's install request carries both values.
 */
package com.zaltatia.sieteymedia.us;

import android.app.Activity;
import android.os.Bundle;

import com.zaltatia.tracker.GSNTracker;

public class MainActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        GSNTracker.initTracker(this);
        GSNTracker.setAppInfo(BuildConfig.APPLICATION_ID, BuildConfig.VERSION_NAME);
        GSNTracker.sendTracking();
    }
}
