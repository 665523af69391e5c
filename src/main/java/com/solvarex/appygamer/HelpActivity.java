/*
 * Fills a help settings screen with FAQ, rating, feedback and more-apps entries, and wraps the
 * Helpshift support SDK. `initialize` installs the SDK at application start using keys from string
 * resources and registers a callback that supplies device metadata. `showFAQs` and
 * `showConversation` build a fresh config on each call through `getConfig`. That call also pushes
 * the user's name, email, id and any crash report to the SDK, and `getMetadata` gathers the
 * device, account and advert details.
 */
package com.solvarex.appygamer;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.ext.location.LocationManager;
import android.ext.net.HttpUtils;
import android.ext.support.DisplayCompat;
import android.ext.util.Log;
import android.ext.util.RootTools;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.preference.Preference;
import android.util.DisplayMetrics;

import com.google.gcm.PushReceiver;
import com.google.market.Market;
import com.helpshift.HSCallable;
import com.helpshift.Helpshift;
import com.solvarex.appygamer.accounts.Account;
import com.solvarex.appygamer.accounts.AccountManager;
import com.solvarex.appygamer.cms.API;
import com.solvarex.appygamer.cms.Advert;
import com.solvarex.appygamer.stats.Stats;

import java.util.HashMap;

public class HelpActivity extends PreferenceActivity implements Preference.OnPreferenceClickListener {

	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.settings_help);
		Preference faq = findPreference("faq");
		faq.setOnPreferenceClickListener(this);
		// The rate and apps entries point at the market store only when it is supported; otherwise
		// they are removed from the screen.
		if (BaseActivity.isMarketSupported(this)) {
            Preference rate = findPreference("rate");
			rate.getIntent().setData(Uri.parse(Market.getDetailsUri(this)));
		} else {
			removePreference("rate");
		}
		Preference feedback = findPreference("feedback");
		// Feedback opens the API's "feedback" URL.
		feedback.getIntent().setData(Uri.parse(API.getUrl("feedback")));
		if (BaseActivity.isMarketSupported(this)) {
            Preference apps = findPreference("apps");
			apps.getIntent().setData(Uri.parse(Market.getAppsUri(this)));
		} else {
			removePreference("apps");
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		Stats.onOpenSettings("help");
	}

	/**
	 * Must receive the Application; the metadata callback uses the application context, which is
	 * not a BaseActivity, so its metadata never includes advert fields.
	 */
	public static void initialize(Application app) {
		final Context context = app.getApplicationContext();
		HashMap<String, Object> config = new HashMap<>();
		config.put("enableDialogUIForTablets", true);
		config.put("notificationIcon",         R.drawable.notif_icon);
		config.put("notificationSound",        R.raw.notif);
        Helpshift.install(
			app,
			context.getString(R.string.helpshift_api_key),
			context.getString(R.string.helpshift_domain),
			context.getString(R.string.helpshift_app_id),
			config);
        // The callback passes no origin or tags, so the SDK gets only device and account metadata.
        Helpshift.setMetadataCallback(new HSCallable() {

            @Override
            public HashMap call() {
                return getMetadata(context, null, null);
            }
        });
	}

	/**
	 * Besides building the config, this sets the user's name and email when signed in, sets the
	 * user id and logs any stored crash report to the SDK; these side effects repeat on every show
	 * call.
	 */
	private static HashMap getConfig(Context context, String origin, String[] tags) {
		HashMap<String, Object> config = new HashMap<>();
		config.put("showConversationResolutionQuestion", true);
		config.put("hs-custom-metadata", getMetadata(context, origin, tags));
		Account account = AccountManager.getAccount(context);
		if (account != null) {
			Helpshift.setNameAndEmail(account.name(), account.email);
		}
		Helpshift.setUserIdentifier(API.getUserId());
		String crash = Log.getCrashReport();
		if (crash != null) {
			com.helpshift.Log.e("ERROR", crash);
		}
		return config;
	}

	private static HashMap getMetadata(Context context, String origin, String[] tags) {
		HashMap<String, Object> metadata = new HashMap<>();
		Account account = AccountManager.getAccount(context);
		DisplayMetrics metrics = DisplayCompat.getRealMetrics(context);
		// Falls back to "1.0" when the property is absent, which is reported as dalvik.
		String vm = System.getProperty("java.vm.version", "1.0");
		int maxMemory = (int) Runtime.getRuntime().maxMemory();

		metadata.put("packageId",  API.getPackageId());
		metadata.put("regionId",   API.getRegionId());
		metadata.put("accountId",  (account != null) ? account.id : null);
		metadata.put("pushId",     PushReceiver.getRegistrationId(context));
		metadata.put("layout",     Config.isTablet(context) ? "tablet" : "smartphone");
		metadata.put("screenSize", metrics.widthPixels + "x" + metrics.heightPixels);
		metadata.put("density",    metrics.density);
		// A version starting with '2' or higher is reported as ART, e.g. "2.1.0" gives ART and
		// "1.6.0" gives dalvik.
		metadata.put("vm",         vm.charAt(0) >= '2' ? "ART" : "dalvik"); 
		// Converts bytes to MiB, e.g. 268435456 gives 256.
		metadata.put("maxMemory",  maxMemory / (1024 * 1024));
		// Flags are stored as strings such as "true".
		metadata.put("premium",    "" + BaseActivity.isSubscribed(context));
		metadata.put("adblock",    "" + HttpUtils.isBlackListed("a.admob.com"));
		metadata.put("root",       "" + RootTools.isRootAvailable());
		metadata.put("preload",    "" + Config.isPreload(context));

		Location location = LocationManager.getLocation(context);
		if (location != null) {
			metadata.put("latitude",  location.getLatitude());
			metadata.put("longitude", location.getLongitude());
		}

		// Advert fields are added only when the context is a BaseActivity that has an advert.
		Advert banner = (context instanceof BaseActivity) ? ((BaseActivity) context).getAdvert() : null;
		if (banner != null) {
			metadata.put("advertiserId", banner.id);
			metadata.put("info1",        banner.info1);
			metadata.put("info2",        banner.info2);
		}
		if (origin != null) {
			metadata.put("origin", origin);
		}
		if (tags != null) {
			metadata.put("hs-tags", tags);
		}
		return metadata;
	}

	public static void showFAQs(Activity activity, String origin) {
		Helpshift.showFAQs(activity, getConfig(activity, origin, null));
	}

	public static void showConversation(Activity activity, String origin) {
		// Conversations are tagged "advertising" so they can be sorted on the support side.
		Helpshift.showConversation(activity, getConfig(activity, origin, new String[] { "advertising" }));
	}

	@Override
	public boolean onPreferenceClick(Preference pref) {
		String key = pref.getKey();
		switch (key) {
			case "faq":
				showFAQs(this, "faq");
				break;

			default:
				break;
		}
		// Returns true for every key, so each click counts as handled even when no action runs.
		return true;
	}
}
