/*
 * Shows the settings screen built from the settings XML. onCreate drops the subscription entry
 * when billing is not supported and the debug entry unless the stored debug flag is true. onResume
 * refreshes the summaries on each showing: subscription title, status and check state, current
 * region name and providers. Tapping regions loads the server's region list into a single-choice
 * dialog, and a different choice restarts the app on it. onPreferenceChange returns false, so the
 * framework never stores a click on the subscription checkbox.
 */
package com.solvarex.appygamer;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.ext.util.Log;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.widget.ArrayAdapter;
import android.widget.Toast;

import com.solvarex.appygamer.cms.API;
import com.solvarex.appygamer.cms.Region;
import com.solvarex.appygamer.stats.Stats;

import java.util.ArrayList;
import java.util.Collections;

public class SettingsActivity extends PreferenceActivity implements Preference.OnPreferenceChangeListener, Preference.OnPreferenceClickListener {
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
		// Debug stays visible only when the stored debug preference is true.
		boolean debug = getSharedPreferences().getBoolean(DEBUG, false);
		if (!debug) {
			removePreference(DEBUG);
		}
		findPreference("regions").setOnPreferenceClickListener(this);
	}
    @Override protected void onResume() {
		// Subscription
		if (hasPreference("subscription")) {
			CheckBoxPreference checkbox = (CheckBoxPreference)findPreference("subscription");
			// Subscribed users see their status; others see the generic subscription summary.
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
    	// Falls back to the numeric region id when no region matches it.
    	return region != null ? region.name : ""+API.getRegionId();
	}
	/**
	 * Edition: the server's editions by name, the current one checked. Picking another one
	 * restarts the app on it.
	 */
	@Override public boolean onPreferenceClick(Preference preference) {
		final ArrayList<Region> regions;
		try {
			// On a loading failure the message is shown in a toast and true is returned, so the
			// click still counts as handled.
			regions = API.getRegions(this);
		} catch (Exception e) {
			Log.e(e);
			Toast.makeText(this, e.getMessage(), Toast.LENGTH_LONG).show();
			return true;
		}
		Collections.sort(regions, Region.ORDER_BY_NAME);
		final Region from = API.getRegion(API.getRegionId());
		// indexOf gives -1 when the current region is not in the list, leaving no item checked.
		new AlertDialog.Builder(this).setTitle(preference.getTitle()).setSingleChoiceItems(new ArrayAdapter<Region>(this, android.R.layout.select_dialog_singlechoice, regions), regions.indexOf(from), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				Region to = regions.get(which);
				// A pick that is the same object as the current region is ignored; anything else
				// records the change and restarts with the new id.
				if (to != from) {
					Stats.onChangeEdition(from, to);
					restartApp(to.id, "settings");
				}
			}
		}).setNegativeButton(android.R.string.cancel, null).show();
		return true;
	}
	@Override public boolean onPreferenceChange(Preference checkbox, Object newValue) {
		// Returning false rejects the toggle; the checkbox state is set only from isSubscribed in
		// onResume.
		return false;
	}
}
