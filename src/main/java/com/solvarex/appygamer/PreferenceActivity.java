/*
 * Gives Android's preference screen the app's action bar, start and stop statistics, intent
 * helpers and a way to restart the app. Stats hear every start and stop, with m_restart telling a
 * first start from a return to the screen. restartApp shows a progress dialog that cannot be
 * cancelled and reloads config and session in the background. Then, on the main thread, it records
 * the session, starts services and replaces the whole task with a new Home.
 */
package com.solvarex.appygamer;

import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.ext.os.AsyncTask;
import android.ext.preference.Preferences;
import android.ext.widget.AlertUtils;
import android.preference.Preference;
import android.view.Window;

import com.solvarex.appygamer.cms.API;
import com.solvarex.appygamer.stats.Stats;

/**
 * Base of the settings screens: Android's preference screen under the app's action bar, with the
 * helpers of the app's other screens.
 */
@SuppressWarnings("deprecation")
public class PreferenceActivity extends android.preference.PreferenceActivity {
	/**
	 * Stays false until the first onRestart, so only the very first onStart reports a fresh start.
	 */
	private boolean m_restart = false;

	@Override
	protected void onStart() {
		super.onStart();
		Stats.onStartActivity(this, m_restart);
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		// Android calls onRestart before onStart when a stopped screen comes back, so the flag is
		// already set when onStart reports it.
		m_restart = true;
	}

	@Override
	protected void onStop() {
		Stats.onStopActivity(this);
		super.onStop();
	}

	@Override
	public void setContentView(int layoutResID) {
		setContentView(BaseActivity.addActionBar(this, layoutResID));
	}

	/**
	 * Gives a preference its starting value; called before the preference screen is loaded.
	 */
	public void setDefaultValue(String key, boolean value) {
		// Writes only when the key is missing, so a value the user already chose is kept.
		if (!getSharedPreferences().contains(key))
			getSharedPreferences().edit().putBoolean(key, value).apply();
	}

	public boolean hasPreference(String key) {
		return findPreference(key) != null;
	}

	public void removePreference(String key) {
		Preference preference = findPreference(key);
		if (preference != null)
			getPreferenceScreen().removePreference(preference);
	}

	public SharedPreferences getSharedPreferences() {
		return Preferences.getSharedPreferences(this);
	}

	public String getAppName() {
		return getString(R.string.app_name);
	}

	public String getAppVersion() {
		return BaseActivity.getPackageInfo(this).versionName;
	}

	public void showInformationMessage(CharSequence title, CharSequence message) {
		AlertUtils.createDialog(this, title, message, getText(android.R.string.ok), null, null).show();
	}

	/**
	 * A single argument is wrapped here, so it reaches makeIntent as arg0 and is not taken as the
	 * whole argument array.
	 */
	public void startActivity(Class activityClass, Object arg) {
		startActivity(activityClass, new Object[] { arg });
	}

	public void startActivity(Class activityClass, Object... args) {
		startActivity(activityClass, args, 0);
	}

	/**
	 * Arguments go as "arg0", "arg1"... the way the app's screens read them (Activity.makeIntent).
	 */
	public void startActivity(Class activityClass, Object[] args, int flags) {
		Intent intent = android.ext.app.Activity.makeIntent(this, activityClass, args);
		intent.addFlags(flags);
		startActivity(intent);
	}

	/**
	 * Reloads config and session for this region, then restarts the app on a fresh Home.
	 */
	protected void restartApp(final int regionId, final String source) {
		final ProgressDialog progress = new ProgressDialog(this);
		progress.requestWindowFeature(Window.FEATURE_NO_TITLE);
		progress.setCancelable(false);

		// Taken before the background loads start, so the time they take is part of what
		// Stats.onOpenSession is given.
		final long start = System.currentTimeMillis();
		new AsyncTask<Void>(this) {
			@Override
			protected void onPreExecute() {
				progress.setMessage(PreferenceActivity.this.getString(R.string.restart_app));
				progress.show();
			}

			@Override
			protected void doInBackground() throws Exception {
				API.getConfig(PreferenceActivity.this, regionId);
				API.getSession(PreferenceActivity.this, "settings");
				// Runs only if both loads return without throwing; otherwise the app is not
				// restarted.
				publishProgress(null);
			}

			@Override
			protected void onProgressUpdate(Void unused) {
				Stats.onOpenSession(PreferenceActivity.this, start, source);

				SplashActivity.startServices(PreferenceActivity.this);

				// CLEAR_TASK together with NEW_TASK removes every screen of the task, this one
				// included, before Home opens.
				PreferenceActivity.this.startActivity(HomeActivity.class, null, Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
				PreferenceActivity.this.finish();
			}

			@Override
			protected void onPostExecute() {
				progress.dismiss();
			}
		}.execute();
	}
}
