/*
 * Picks the package that holds its resources from the stored config, shows that package's
 * gapp_advisory layout, and schedules finish() on the main looper after the intent's delay.
 * onDestroy cancels the pending finish, so a screen the user leaves early does not get a late
 * finish call.
 */
package com.velteno.libterms.ui;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.velteno.libterms.config.SharedData;

/**
 * Shows the China health advisory for the intent's healthAdvisoryDisplayMillis, then finishes.
 */
public final class GAPPActivity extends Activity {

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable finisher = new Runnable() {
        @Override
        public void run() {
            finish();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Reads the stored config from disk on the main thread; the application context avoids
        // holding this activity.
        SharedData sharedData = new SharedData(getApplicationContext());
        sharedData.loadStoredConfig();
        String packageName = sharedData.getResourcePackageNameOrDefault();
        int res = getResources().getIdentifier("gapp_advisory", "layout", packageName);
        // getIdentifier returns 0 for a missing resource, so the activity fails fast with the
        // package name rather than showing a blank screen.
        if (res == 0) {
            throw new IllegalStateException("Failed to obtain advisory layout resource (package " + packageName + ")");
        }
        setContentView(res);

        // A missing extra gives a delay of 0, so the activity finishes on the next pass of the
        // main loop; 5000 gives 5 seconds.
        handler.postDelayed(finisher, getIntent().getLongExtra("healthAdvisoryDisplayMillis", 0));
    }

    @Override
    protected void onDestroy() {
        // Drops the pending finisher if the activity is destroyed first, so it never runs against
        // a dead instance.
        handler.removeCallbacks(finisher);
        super.onDestroy();
    }
}
