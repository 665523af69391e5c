package com.solvarex.appygamer;

import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.Preference;

import com.solvarex.appygamer.cms.API;
import com.solvarex.appygamer.cms.Region;
import com.solvarex.appygamer.stats.Stats;

/**
 * General settings screen. Summaries are filled in on resume.
 */
public class SettingsActivity extends PreferenceActivity implements Preference.OnPreferenceChangeListener {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);		
		addPreferencesFromResource(R.xml.settings);
		// Remove subscription
		if (!BaseActivity.isBillingSupported(this)) {
			removePreference("subscription");
		}
		// Remove debug
		final String DEBUG = "debug";
		// The debug entry is shown only when the stored "debug" flag is true.
		boolean debug = getSharedPreferences().getBoolean(DEBUG, false);
		if (!debug) {
			removePreference(DEBUG);
		}
	}
    /**
     * Summaries are rebuilt on every resume, so changes made in sub-screens show up when returning
     * here.
     */
    @Override protected void onResume() {
		// Subscription
		if (hasPreference("subscription")) {
			CheckBoxPreference checkbox = (CheckBoxPreference)findPreference("subscription");
			String summary = BaseActivity.isSubscribed(this) ? BaseActivity.getSubscriptionStatus(this) : getString(R.string.settings_subscription_summary);
			checkbox.setTitle(getString(R.string.settings_subscription_title, getAppName()));
			checkbox.setSummary(summary);
			checkbox.setChecked(BaseActivity.isSubscribed(this));
			checkbox.setOnPreferenceChangeListener(this);
		}
		// Regions
		Preference setRegions = findPreference("regions");
		setRegions.setSummary(getString(R.string.settings_regions_summary, getRegionName()));
		// Providers
		Preference setProviders = findPreference("providers");
		setProviders.setSummary(getString(R.string.settings_providers_summary));
		super.onResume();
		// Stats
		Stats.onOpenSettings("general");
	}
	private String getRegionName() {
    	Region region = API.getRegion(API.getRegionId());
    	// Falls back to the numeric region id when no Region is found.
    	return region != null ? region.name : ""+API.getRegionId();
	}
	@Override public boolean onPreferenceChange(Preference checkbox, Object newValue) {
		// Returning false rejects the change, so the checkbox keeps the state taken from
		// isSubscribed.
		return false;
	}
}
