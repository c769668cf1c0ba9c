/*
 * Shows a fullscreen splash screen and stores in preferences whether the signature check passed.
 * About 3000 ms after each resume it opens MainScreen, provided the required permissions are
 * granted. When they are missing, the delayed task requests them instead, and the next resume
 * schedules another attempt.
 */
package com.BrasaLor.The_8051_Simulator;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.WindowManager;

import java.util.Timer;
import java.util.TimerTask;

public class Startup extends android.support.v7.app.AppCompatActivity {
    private Intent launchIntent;
    Context context = this;

    boolean startPending = true;
    private Timer launchTimer;


    private void scheduleLaunch() {
        launchTimer = new Timer();
        launchTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                // Runs on the Timer's background thread, not the UI thread, so both the permission
                // request and startActivity are issued from there.
                launchMainScreen();
            }
        }, 3000);
    }

    private void launchMainScreen() {
        // If permissions are missing, a request with code 1 is made and nothing launches; when
        // onResume runs again it schedules another attempt after 3000 ms.
        if (this.checkPermissions()) {
            launchIntent = new Intent(this, MainScreen.class);
            startActivity(launchIntent);
            finish();
        }
    }


    private boolean checkPermissions() {
        if(!Permissions.hasRequiredPermissions(context)) {
            PermissionUtil.requestPermissions(
                    (Activity)context,
                    Permissions.requiredPermissions,
                    1);

            return false;
        }

        return true;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.startpic);

        // The result is only stored under a string-resource key here; it does not affect the
        // launch.
        boolean isValid = SignatureVerifier.isSignatureValid(context);
        PreferenceStore.putBooleanPref(
                context,
                context.getString(R.string.pref_apk_validation_status),
                isValid
        );
    }


    @Override
    protected void onResume() {
        super.onResume();
        // Every resume schedules a new delayed launch; onPause cancels the one still pending.
        if (startPending)
            scheduleLaunch();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Cancelling stops the pending task, so leaving during the delay prevents a launch. A
        // cancelled Timer cannot be reused, which is why scheduleLaunch creates a new one on every
        // resume.
        launchTimer.cancel();
    }
}
