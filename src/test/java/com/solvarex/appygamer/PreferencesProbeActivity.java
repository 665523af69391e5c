package com.solvarex.appygamer;

/** An activity in the app's package, for android.ext.preference.PreferencesTest. */
public class PreferencesProbeActivity extends android.app.Activity {
}
