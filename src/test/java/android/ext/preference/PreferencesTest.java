/*
 * Checks that Preferences.getSharedPreferences, given the application context and an activity
 * class, opens the same file that the activity's own getPreferences writes.
 */
package android.ext.preference;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.content.Context;

import com.solvarex.appygamer.PreferencesProbeActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PreferencesTest {
	@Test
	public void activityFileIsTheOneOfGetPreferences() {
		Activity activity = Robolectric.buildActivity(PreferencesProbeActivity.class).create().get();
		activity.getPreferences(Context.MODE_PRIVATE).edit().putInt("sessions", 7).commit();
		// 7 written through the activity is read back here; a different file would yield the
		// default 0.
		assertEquals(7, Preferences.getSharedPreferences(activity.getApplicationContext(), PreferencesProbeActivity.class).getInt("sessions", 0));
	}
}
