/*
 * Runs Startup and MainScreen with the package signed by one foreign certificate. It checks that
 * Startup stores a failed validation in preferences and that MainScreen then finishes itself.
 */
package com.BrasaLor.The_8051_Simulator;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.pm.Signature;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The certificate checks stay in force: a package signed by anyone but the author is refused. */
@RunWith(RobolectricTestRunner.class)
public class ChecksTest {

    @Before
    public void signWithAForeignCertificate() {
        // Runs before each test, so every activity built here sees this certificate rather than
        // the empty list that Editor.open installs.
        Editor.installSignedWith(new Signature("0123456789abcdef"));
    }

    @Test
    public void startupStoresTheCheckAsFailed() {
        Startup startup = Robolectric.buildActivity(Startup.class).create().get();
        // The default of true makes this assertion fail when Startup stored nothing.
        assertFalse(PreferenceStore.getBooleanPref(startup, startup.getString(R.string.pref_apk_validation_status), true));
    }

    @Test
    public void mainScreenClosesItself() throws Exception {
        MainScreen main = Robolectric.buildActivity(MainScreen.class).setup().get();
        Editor.waitFor(main::isFinishing);
        assertTrue(main.isFinishing());
    }
}
