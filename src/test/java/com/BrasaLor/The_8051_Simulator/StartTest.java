/*
 * Checks launch in two phases. Without permissions, Startup must request them, stay open and store
 * false for the APK validation preference. After the grant it must finish and start MainScreen
 * exactly once. That MainScreen is then measured, laid out and drawn off screen into a bitmap.
 */
package com.BrasaLor.The_8051_Simulator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * Starts the app as Android does: the package has an empty certificate list, Startup asks for the
 * three permissions, the user grants them, and the MainScreen that Startup starts 3 s later is
 * opened and saved as target/mainscreen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartTest {

    @Test
    public void startsMainScreen() throws Exception {
        Editor.installWithoutCertificates();
        ActivityController<Startup> startup = Robolectric.buildActivity(Startup.class).setup();
        // peek leaves the intent queued, so the getNextStartedActivity below still finds it.
        Editor.waitFor(() -> shadowOf(startup.get()).peekNextStartedActivity() != null);
        String[] asked = shadowOf(startup.get()).getLastRequestedPermission().requestedPermissions;
        assertEquals(3, asked.length);
        assertFalse(startup.get().isFinishing());
        // The permission request appears as a started activity with the package manager's request
        // action; popping it leaves the queue for MainScreen's start.
        assertEquals("android.content.pm.action.REQUEST_PERMISSIONS",
                shadowOf(startup.get()).getNextStartedActivity().getAction());
        // The default is true, so this passes only if Startup wrote false.
        assertFalse(PreferenceStore.getBooleanPref(startup.get(),
                startup.get().getString(R.string.pref_apk_validation_status), true));

        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(asked);
        startup.pause().resume().pause().resume();
        // Startup starts MainScreen after a delay, so the test polls until it finishes.
        Editor.waitFor(startup.get()::isFinishing);
        assertTrue(startup.get().isFinishing());
        Intent started = shadowOf(startup.get()).getNextStartedActivity();
        assertEquals(MainScreen.class.getName(), started.getComponent().getClassName());
        // After 300 ms more with nothing queued, the delayed start is known to have fired only
        // once.
        Editor.waitAndIdle(300);
        assertNull(shadowOf(startup.get()).getNextStartedActivity());

        MainScreen main = Robolectric.buildActivity(MainScreen.class, started).setup().get();
        assertNotNull(main.findViewById(R.id.line1));
        View root = main.getWindow().getDecorView();
        // Drawing needs a measured and laid-out tree; EXACTLY specs make the decor view fill the
        // 1280x720 bitmap.
        root.measure(View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 1280, 720);
        Bitmap shot = Bitmap.createBitmap(1280, 720, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(shot));
        // FileOutputStream throws if the target directory does not exist.
        try (FileOutputStream out = new FileOutputStream(new File("target", "mainscreen.png"))) {
            // PNG is lossless, so Android ignores the quality value of 100.
            shot.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
