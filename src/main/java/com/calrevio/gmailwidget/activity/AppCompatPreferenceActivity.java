package com.calrevio.gmailwidget.activity;

import android.preference.PreferenceActivity;

/**
 * The settings screens' base: a PreferenceActivity under the app's AppCompat theme, so the
 * AppCompat views its subclasses add (such as the toolbar) are styled.
 */
public abstract class AppCompatPreferenceActivity extends PreferenceActivity {
}
