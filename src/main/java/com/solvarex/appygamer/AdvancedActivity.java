/*
 * Shows the advanced settings screen from an XML preference resource and reacts when one of its
 * check boxes changes. Toggling cache switches the bitmap disk cache, toggling offline clears the
 * content cache, and toggling reader logs in to or out of RSS. The offline, reader and rss boxes
 * get listeners but are then removed from the screen, so of these five only webview and cache stay
 * visible. Lifecycle callbacks report opening, start and stop to Stats before calling the
 * superclass.
 */
package com.solvarex.appygamer;

import android.ext.graphics.BitmapFactory;
import android.ext.widget.WebTextView;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;

import com.solvarex.appygamer.cms.Cache;
import com.solvarex.appygamer.social.RSS;
import com.solvarex.appygamer.stats.Stats;

public class AdvancedActivity extends PreferenceActivity implements Preference.OnPreferenceChangeListener {

	@Override
	@SuppressWarnings("deprecation")
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.advanced);
		
		CheckBoxPreference webview = (CheckBoxPreference)findPreference("webview");
		webview.setOnPreferenceChangeListener(this);
		
		CheckBoxPreference cache = (CheckBoxPreference)findPreference("cache");
		cache.setOnPreferenceChangeListener(this);
		
		CheckBoxPreference offline = (CheckBoxPreference)findPreference("offline");
		offline.setOnPreferenceChangeListener(this);
		// The listener is set before removal; the preference object still exists, but the user can
		// no longer reach it on this screen.
		getPreferenceScreen().removePreference(offline);
		
		CheckBoxPreference reader = (CheckBoxPreference)findPreference("reader");
		reader.setOnPreferenceChangeListener(this);
		
		CheckBoxPreference rss = (CheckBoxPreference)findPreference("rss");
		rss.setOnPreferenceChangeListener(this);
		
		/*
		 * Do not display some preferences.
		 */
		getPreferenceScreen().removePreference(reader);
		getPreferenceScreen().removePreference(rss);
	}

	@Override
	protected void onResume() {
		Stats.onOpenSettings("advanced");
		
		super.onResume();
	}
	
	@Override
	protected void onStart() {
		Stats.onStartActivity(this, false);
		
		super.onStart();
	}
	
	@Override
	protected void onStop() {
		Stats.onStopActivity(this);
		
		super.onStop();
	}
	
	@Override
	public void setContentView(int layoutResID) {
		// Wraps the requested layout with the action bar from BaseActivity, then clears the
		// preference list's padding inside that wrapper.
		setContentView(BaseActivity.addActionBar(this, layoutResID));
		getListView().setPadding(0, 0, 0, 0);
	}
	
	public boolean onPreferenceChange(Preference preference, Object newValue) {
		final String key = preference.getKey();
		
		if (key.equals("webview")) {  // always returns a boolean
			// Stored by the preference; the article views read it when they are built.
		}
		
		if (key.equals("cache")) {  // always returns a boolean
			BitmapFactory.setDiskCache(this, (Boolean)newValue);
		}
		
		// Unlike the other keys, the new value is not read here: any change clears the cache,
		// whether the box was checked or unchecked.
		if (key.equals("offline")) {
			Cache.clear(this);
		}
		
		if (key.equals("reader")) {  // always returns a boolean
			Boolean manage = (Boolean)newValue;
			if (manage) {
				RSS.login(this, null);
			}else{
				RSS.logout(this);
			}
		}
		
		// Returning true accepts the change for every key, matched or not, so the preference
		// stores the new value.
		return true;  // update the UI
	}
}
