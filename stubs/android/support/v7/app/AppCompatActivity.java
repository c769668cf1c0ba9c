/*
 * Stand-in for the support library's AppCompatActivity: the framework's Activity, whose theme in
 * the manifest gives the action bar that holds the menus.
 */
package android.support.v7.app;

import android.app.Activity;

/**
 * Adds nothing to Activity, unlike the library class, which extends FragmentActivity.
 */
public class AppCompatActivity extends Activity {
}
