/*
 * Developer settings screen that wires each preference to the click or change listener below.
 * Clicks open choosers (advert test ids, wizard entry, tutorial, test type) or run background jobs
 * that dump or train the TagNav profile behind a modal progress dialog. Changes to region,
 * blinkfeed, rainbow and preprod restart the app with a region id. resetTutorials writes first-run
 * values back into the preference files of HomeActivity, FlowActivity and NewsActivity before a
 * restart.
 */
package com.solvarex.appygamer;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.ext.os.AsyncTask;
import android.ext.os.StrictMode;
import android.ext.preference.Preferences;
import android.ext.util.Log;
import android.ext.widget.DialogAdapter;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.Preference;
import android.text.InputType;
import android.view.View;
import android.view.Window;
import android.widget.AbsListView;
import android.widget.CheckedTextView;
import android.widget.TextView;

import com.htc.blinkfeed.Blinkfeed;
import com.solvarex.appygamer.advert.AdvertTest;
import com.solvarex.appygamer.cms.API;
import com.solvarex.appygamer.cms.News;
import com.solvarex.appygamer.cms.Tag;
import com.solvarex.appygamer.stats.Stats;
import com.solvarex.appygamer.tagnav.TagNav;
import com.solvarex.appygamer.test.Test;
import com.solvarex.appygamer.widget.RatingDialog;

import java.util.ArrayList;

public class DebugActivity extends PreferenceActivity implements Preference.OnPreferenceChangeListener, Preference.OnPreferenceClickListener {

	/**
	 * Only the chosen position is passed to WizardActivity, not the text.
	 */
	private static final String[] ENTRIES = { "Catalog in wizard", "Catalog in home" };
	/**
	 * As with ENTRIES, the chosen index is what reaches TutorialActivity, along with "test".
	 */
	private static final String[] TUTORIALS = { "Home changes", "Home edit", "Home trained", "Home catalog", "List cloud", "List favorite", "List trained", "News swipe", "Videos changes" };

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Set before addPreferencesFromResource below inflates the blinkfeed checkbox, so its
		// default follows the current Blinkfeed state.
		setDefaultValue("blinkfeed", Blinkfeed.isEnabled(this));

		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.settings_debug);

		Preference crashReport = findPreference("crash_report");
		crashReport.setOnPreferenceClickListener(this);

		CheckBoxPreference advertTest = (CheckBoxPreference) findPreference("advert_test");
		// The checked state comes from AdvertTest, not the stored value; a direct toggle is
		// refused in onPreferenceChange, and a click opens the chooser instead.
		advertTest.setChecked(AdvertTest.hasTestIds());
		advertTest.setOnPreferenceClickListener(this);
		advertTest.setOnPreferenceChangeListener(this);

		EditTextPreference region = (EditTextPreference) findPreference("region");
		// Numeric keyboard only, but onPreferenceChange still guards the parse.
		region.getEditText().setInputType(InputType.TYPE_CLASS_NUMBER);
		region.setOnPreferenceChangeListener(this);

		CheckBoxPreference blinkfeed = (CheckBoxPreference) findPreference("blinkfeed");
		blinkfeed.setOnPreferenceChangeListener(this);

		CheckBoxPreference rainbow = (CheckBoxPreference) findPreference("rainbow");
		rainbow.setOnPreferenceChangeListener(this);

		CheckBoxPreference preprod = (CheckBoxPreference) findPreference("preprod");
		preprod.setOnPreferenceChangeListener(this);

		Preference tagNavDump = findPreference("tagnav_dump");
		tagNavDump.setOnPreferenceClickListener(this);

		Preference tagNavTrain = findPreference("tagnav_train");
		tagNavTrain.setOnPreferenceClickListener(this);

		Preference tagNavClear = findPreference("tagnav_clear");
		// Shows how many articles TagNav has read; train and the clear click refresh this summary.
		tagNavClear.setSummary(getString(R.string.settings_tagnav_clear_summary, TagNav.getNbRead(this)));
		tagNavClear.setOnPreferenceClickListener(this);

		Preference wizard = findPreference("wizard");
		wizard.setOnPreferenceClickListener(this);

		Preference tutorial = findPreference("tutorial");
		tutorial.setOnPreferenceClickListener(this);

		Preference tutorials = findPreference("tutorials");
		tutorials.setOnPreferenceClickListener(this);

		Preference test = findPreference("test");
		test.setSummary(Test.getName(Test.getType(this)));
		test.setOnPreferenceClickListener(this);

		removePreference("strict_mode");

		Preference infos = findPreference("infos");
		// Shows the current package and region ids for reference.
		infos.setSummary(getString(R.string.settings_infos_summary, API.getPackageId(), API.getRegionId()));
	}

	@Override
	protected void onResume() {
		super.onResume();

		Stats.onOpenSettings("debug");
	}

	/**
	 * One row of the advert chooser: id -1 is a type header, 0 is that type's "None" row, any
	 * other id is a test id of that type.
	 */
	private static class AdvertTestItem {
		public int id;
		public int type;
		public String name;

		public AdvertTestItem(int id, int type, String name) {
			this.id = id;
			this.type = type;
			this.name = name;
		}
	}

	private static class MultiChoiceAdapter extends DialogAdapter<AdvertTestItem> {

		/**
		 * The same array that showAdvertTestChooser updates on each tap, with one flag per row;
		 * header rows always stay false.
		 */
		private boolean[] m_indexes;

		public MultiChoiceAdapter(Context context, ArrayList<AdvertTestItem> items, boolean[] indexes) {
			// The layout order matches the view types below: 0 for header rows, 1 for choice rows.
			super(context, new int[] { R.layout.category_item, android.R.layout.select_dialog_singlechoice }, items);

			m_indexes = indexes;
		}

		@Override
		public int getItemViewType(int position) {
			// Items with id -1 are type headers.
			return (getItem(position).id == -1 ? 0 : 1);
		}

		@Override
		protected void populateView(int viewType, View view, int position, AdvertTestItem item) {
			if (viewType == 0) {
				TextView name = (TextView) view.findViewById(R.id.name);
				name.setText(item.name);
				CheckedTextView check = (CheckedTextView) view.findViewById(R.id.check);
				// Headers reuse the category layout but hide its check mark.
				check.setVisibility(View.GONE);
			} else {
				CheckedTextView check = (CheckedTextView) view;
				check.setText(item.name);
				check.setChecked(m_indexes[position]);
			}
		}
	}

	/**
	 * Builds one flat list with, per type, a header, one row per available id, then a None row;
	 * e.g. a type with ids A and B gives header, A, B, None.
	 */
	private void showAdvertTestChooser() {
		final ArrayList<AdvertTestItem> items = new ArrayList<AdvertTestItem>();
		for (int type : AdvertTest.getAvailableTypes()) {
			items.add(new AdvertTestItem(-1, type, AdvertTest.getTypeName(type)));
			for (int id : AdvertTest.getAvailableIds(type)) {
				items.add(new AdvertTestItem(id, type, AdvertTest.getName(id)));
			}
			items.add(new AdvertTestItem(0, type, "None"));
		}

		final boolean[] indexes = new boolean[items.size()];
		// Holds the stored test id of the type whose header was last passed, so each following row
		// of that type is checked only if it matches; a stored id of 0 checks the None row.
		int id = 0;
		for (int i = 0; i < indexes.length; i++) {
			AdvertTestItem item = items.get(i);
			if (item.id == -1) {
				id = AdvertTest.getTestId(item.type);
				continue;
			}
			indexes[i] = (item.id == id);
		}

		final MultiChoiceAdapter adapter = new MultiChoiceAdapter(this, items, indexes);
		// No initial list selection; the check marks come only from indexes through the adapter.
		AlertDialog dlg = new AlertDialog.Builder(this).setTitle(getString(R.string.settings_advert_test_title)).setSingleChoiceItems(adapter, -1, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				AdvertTestItem item = items.get(which);
				if (item.id == -1) {
					return;
				}
				// Acts like a radio group per type: only rows of the tapped row's type change, so
				// each type keeps exactly one checked row and the others are untouched.
				for (int i = 0; i < indexes.length; i++) {
					AdvertTestItem testItem = items.get(i);
					if (testItem.type == item.type) {
						indexes[i] = (testItem.id == item.id);
					}
				}
				adapter.notifyDataSetChanged();
			}
		}).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// OK writes the checked row of each type, None included as id 0; Cancel writes
				// nothing, so taps made before it are lost.
				for (int i = 0; i < indexes.length; i++) {
					AdvertTestItem item = items.get(i);
					if (indexes[i]) {
						AdvertTest.setTestId(item.type, item.id);
					}
				}

				CheckBoxPreference advertTest = (CheckBoxPreference) findPreference("advert_test");
				// Resynced because the checkbox reflects AdvertTest, not its own stored value.
				advertTest.setChecked(AdvertTest.hasTestIds());
			}
		}).setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
			}
		}).create();
		// Stops the list from keeping its own checked state, which would clash with the flags in
		// indexes.
		dlg.getListView().setChoiceMode(AbsListView.CHOICE_MODE_NONE);
		dlg.show();
	}

	private void dump() {
		final ProgressDialog progress = new ProgressDialog(this);
		progress.requestWindowFeature(Window.FEATURE_NO_TITLE);
		// Not cancelable, so it stays up until onPostExecute dismisses it.
		progress.setCancelable(false);

		new AsyncTask<String>(this) {
			@Override
			protected void onPreExecute() {
				progress.setMessage("Dumping...");
				progress.show();
			}

			@Override
			protected void doInBackground() throws Exception {
				String data = TagNav.dump(DebugActivity.this);
				// The dump text goes to the UI thread through onProgressUpdate to be shown in a
				// message.
				publishProgress(data);
			}

			@Override
			protected void onProgressUpdate(String data) {
				DebugActivity.this.showInformationMessage(DebugActivity.this.getString(R.string.settings_tagnav_dump_title), data);
			}

			@Override
			protected void onPostExecute() {
				progress.dismiss();
			}
		}.execute();
	}

	private void train() {
		final ProgressDialog progress = new ProgressDialog(this);
		progress.requestWindowFeature(Window.FEATURE_NO_TITLE);
		progress.setCancelable(false);

		new AsyncTask<Long>(this) {
			@Override
			protected void onPreExecute() {
				progress.setMessage("Training...");
				progress.show();
			}

			@Override
			protected void doInBackground() throws Exception {
				// -1000 is the all stories tag.
				Tag tag = Tag.makeTag(DebugActivity.this, -1000, null, 0, null);
				ArrayList<News> articles = API.getFlow(DebugActivity.this, tag, 1, 0, 500, false, "test");
				// The returned time is in milliseconds, as the division by 1000 below shows.
				long time = TagNav.train(DebugActivity.this, articles);
				publishProgress(time);
			}

			@Override
			protected void onProgressUpdate(Long time) {
				// E.g. a time of 2500 is shown as "2.50s".
				String msg = TagNav.getNbRead(DebugActivity.this) + " articles read in " + String.format("%.02f", time / 1000.0f) + "s";
				DebugActivity.this.showInformationMessage(DebugActivity.this.getString(R.string.settings_tagnav_train_title), msg);

				Preference tagNavClear = DebugActivity.this.findPreference("tagnav_clear");
				// Updated because training changes the read count shown in the clear summary.
				tagNavClear.setSummary(DebugActivity.this.getString(R.string.settings_tagnav_clear_summary, TagNav.getNbRead(DebugActivity.this)));
			}

			@Override
			protected void onPostExecute() {
				progress.dismiss();
			}
		}.execute();
	}

	private void showWizardChooser() {
		AlertDialog dlg = new AlertDialog.Builder(this).setTitle(getString(R.string.settings_wizard_title)).setItems(ENTRIES, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				startActivity(WizardActivity.class, which);
			}
		}).create();
		dlg.show();
	}

	private void showTutorialsChooser() {
		AlertDialog dlg = new AlertDialog.Builder(this).setTitle(getString(R.string.settings_tutorial_title)).setItems(TUTORIALS, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				startActivity(TutorialActivity.class, which, "test");
			}
		}).create();
		dlg.show();
	}

	/**
	 * The caller restarts the app after this, so the screens start from the values written here.
	 */
	private void resetTutorials() {
		// Reset home tutorials.
		setPreference(HomeActivity.class, "sessions", 1);
		setPreference(HomeActivity.class, "tutorial", false);
		setPreference(HomeActivity.class, "trained", false);
		setPreference(HomeActivity.class, "catalog", false);
		setPreference(HomeActivity.class, "warning", false);

		// Reset flow tutorials.
		setPreference(FlowActivity.class, "count", 0);
		setPreference(FlowActivity.class, "changes", false);
		setPreference(FlowActivity.class, "tutorial2", false);
		setPreference(FlowActivity.class, "tutorial3", false);
		setPreference(FlowActivity.class, "trained", false);
		setPreference(FlowActivity.class, "videos", false);
		setPreference(FlowActivity.class, "crouton", false);
		setPreference(FlowActivity.class, "rss", false);
		setPreference(FlowActivity.class, "count2", 0);
		setPreference(FlowActivity.class, "later", 0L);
		setPreference(FlowActivity.class, "tutorial", false);
		setPreference(FlowActivity.class, "account", false);

		// Reset news tutorials.
		setPreference(NewsActivity.class, "count", 0);
		setPreference(NewsActivity.class, "later", 0L);
		setPreference(NewsActivity.class, "tutorial", false);
		setPreference(NewsActivity.class, "account", false);

		// Reset rating popups.
		RatingDialog.onReset(this);
	}

	/**
	 * Picks the editor call from the value's runtime type, so 0L is written as a long and 0 as an
	 * int; other types write nothing, though apply still runs.
	 */
	private void setPreference(Class<?> namespace, String name, Object value) {
		SharedPreferences.Editor editor = Preferences.getSharedPreferences(this, namespace).edit();
		if (value instanceof Boolean) {
			editor.putBoolean(name, (Boolean) value);
		} else if (value instanceof Integer) {
			editor.putInt(name, (Integer) value);
		} else if (value instanceof Long) {
			editor.putLong(name, (Long) value);
		} else if (value instanceof String) {
			editor.putString(name, (String) value);
		}
		editor.apply();
	}

	private void restartApp(int regionId) {
		restartApp(regionId, "debug");
	}

	private void showTestChooser() {
		// Probes names until one throws IndexOutOfBoundsException; the failing call still
		// increments count, so with 3 tests count ends at 4, one slot more than the tests.
		int count = 0;
		while (true) {
			try {
				Test.getName(count++);
			} catch (IndexOutOfBoundsException e) {
				break;
			}
		}
		String[] tests = new String[count];
		// The extra first slot holds the name for type -1.
		tests[0] = Test.getName(-1);
		for (int i = 1; i < tests.length; i++) {
			tests[i] = Test.getName(i - 1);
		}

		AlertDialog dlg = new AlertDialog.Builder(this).setTitle(getString(R.string.settings_test_title)).setItems(tests, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Undoes the one-slot shift, so row 0 selects type -1 and row 1 selects type 0.
				int type = which - 1;
	
				Test.setType(DebugActivity.this, type);
	
				Preference test = findPreference("test");
				test.setSummary(Test.getName(type));
			}
		}).create();
		dlg.show();
	}

	@Override
	public boolean onPreferenceClick(Preference preference) {
		switch (preference.getKey()) {
			case "crash_report":
				// The subject joins the app name and version.
				Log.sendCrashReport(this, "developer@mail.example", getAppName() + " " + getAppVersion() + " crash report", null);
				break;
			case "advert_test":
				showAdvertTestChooser();
				break;
			case "tagnav_dump":
				dump();
				break;
			case "tagnav_train":
				train();
				break;
			case "tagnav_clear":
				TagNav.clearProfile(this);

				// Shows zero at once after the profile is cleared.
				preference.setSummary(getString(R.string.settings_tagnav_clear_summary, 0));
				break;
			case "wizard":
				showWizardChooser();
				break;
			case "tutorial":
				showTutorialsChooser();
				break;
			case "tutorials":
				resetTutorials();

				// Restarts in the current region so the reset values take effect.
				restartApp(API.getRegionId());
				break;
			case "test":
				showTestChooser();
				break;
		}
		// Every click is reported as handled, including keys with no case.
		return true;
	}

	@Override
	public boolean onPreferenceChange(Preference preference, Object newValue) {
		switch (preference.getKey()) {
			case "advert_test":
				// Refuses the checkbox toggle; this state changes only through the chooser's OK
				// button.
				return false;
			case "region":
				int region;
				try {
					region = Integer.parseInt((String) newValue);
				} catch (NumberFormatException e) {
					// Empty or out of range input keeps the current region.
					return false;
				}
				restartApp(region);
				break;
			case "blinkfeed":
				restartApp(API.getRegionId());
				break;
			case "rainbow":
				// Always restarts with region 1, whatever the current region is.
				restartApp(1);
				break;
			case "preprod":
				// Stored before the restart, whose config load reads it to choose the server.
				getSharedPreferences().edit().putBoolean("preprod", (Boolean) newValue).commit();
				restartApp(API.getRegionId());
				break;
			case "strict_mode":
				// Checked maps to policy 0, unchecked to 1.
				StrictMode.setPolicy((Boolean) newValue ? 0 : 1);
				break;
		}
		// Accepts the new value for every key that reaches here, including keys with no case.
		return true;
	}

}
