/*
 * Runs the home screen, a three-tab slider whose middle tab (index 1) is the home grid filled by a
 * HomeTask, while tabs 0 and 2 each embed a FlowActivity in a lazily created Fragment. Activity
 * lifecycle calls and slider scroll events are routed to per-tab helpers: for tab 1 these only
 * pair the Stats resume and pause calls, and for the other tabs they drive the Fragment. Tag
 * observer callbacks set the m_refresh and m_reset flags, which onStart or onTagUpdated then apply
 * to the HomeTask. One-shot prompt flags are read from preferences in onCreate and written back in
 * onSavePreferences.
 */
package com.solvarex.appygamer;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.ext.app.Fragment;
import android.ext.content.res.ResourcesUtils;
import android.ext.net.HttpClient;
import android.ext.os.AsyncTask;
import android.ext.util.Log;
import android.ext.widget.DialogAdapter;
import android.ext.widget.GridView;
import android.ext.widget.ImageViewUtils;
import android.ext.widget.Scrollable;
import android.ext.widget.SliderTabStrip;
import android.ext.widget.ViewSlider;
import android.ext.widget.Workspace;
import android.os.Build;
import android.os.Bundle;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckedTextView;
import android.widget.ImageView;
import android.widget.TextView;

import com.solvarex.appygamer.cms.API;
import com.solvarex.appygamer.cms.Provider;
import com.solvarex.appygamer.cms.Tag;
import com.solvarex.appygamer.offline.Offline;
import com.solvarex.appygamer.stats.Stats;
import com.solvarex.appygamer.tagnav.TagNav;
import com.solvarex.appygamer.tasks.HomeTask;
import com.solvarex.appygamer.widget.RatingDialog;
import com.solvarex.appygamer.widget.ScrollHandler;

import java.util.ArrayList;
import java.util.Collections;

@SuppressWarnings("deprecation")
public class HomeActivity extends BaseActivity implements SliderTabStrip.OnTabChangeListener, ViewSlider.OnScrollChangedListener, ViewSlider.OnViewChangeListener, BaseActivity.TagsObserver {
	// ------------------------------------------------------------------------
	private static final String CURRENT_TAB = "currentTab";
	/**
	 * Keys for the saved-state Bundle. CURRENT_PAGE is only read back when retained home items
	 * also survived.
	 */
	private static final String CURRENT_PAGE = "currentPage";
	private static final String STATE = "state";
	// ------------------------------------------------------------------------
	private static final String TUTORIAL = "tutorial";
	/**
	 * Preference keys for the one-shot prompt flags and the last offered featured tag id.
	 */
	private static final String TRAINED = "trained";
	private static final String CATALOG = "catalog";
	private static final String WARNING = "warning";
	private static final String FEATURED = "featured";
	// ------------------------------------------------------------------------
	private static final int[] TAG_IDS = { -1014, 0, -1015 };
	/**
	 * Parallel to TAG_IDS and indexed by tab. Entry 1 is never read, because tab 1 is the home
	 * grid and not a Fragment.
	 */
	private static final int[] LAYOUT_IDS = { R.id.one_feed, 0, R.id.digest };
	// ------------------------------------------------------------------------
	private final Fragment m_fragments[] = new Fragment[3];
	/**
	 * Feeds the home grid. It is set to null in onDestroy, so later callbacks check for null.
	 */
	private HomeTask m_home;
	/**
	 * Index of the last settled view. onScrollChanged uses it to tell which neighbour a drag is
	 * heading to.
	 */
	private int m_index;
	/**
	 * Set when a tag's content needs loading. onStart consumes it by passing it to refresh, and
	 * onTagUpdated consumes it by posting HOME_REFRESH.
	 */
	private boolean m_refresh;
	/**
	 * A tags reset that arrived while paused. It is applied in the next onStart.
	 */
	private boolean m_reset;
	/**
	 * Limits onUpdate to one run per start; onStart clears it.
	 */
	private boolean m_updated;
	/**
	 * Starts true so the first resume of tab 1 reports to Stats. This keeps every Stats resume
	 * matched by exactly one pause.
	 */
	private boolean m_paused = true;
	// ------------------------------------------------------------------------
	private boolean m_tutorial;
	/**
	 * One-shot flags: once a prompt has been shown, its flag stays true and is saved with the
	 * preferences.
	 */
	private boolean m_trained;
	private boolean m_catalog;
	private boolean m_warning;
	/**
	 * Id of the last featured tag offered by addTag, so the same id is never offered twice in a
	 * row.
	 */
	private int m_featured;
	// ------------------------------------------------------------------------
	private ScrollHandler SCROLL_HANDLER = null;
	// ------------------------------------------------------------------------
	private final Runnable HOME_REFRESH = new Runnable() {
		@Override
		public void run() {
			// The Runnable may run after onDestroy has cleared m_home, hence the null check.
			if (m_home != null)
				m_home.refresh(true);
		}
	};
	// ------------------------------------------------------------------------
	public HomeActivity() {
		m_index = 0;
	}
	// ------------------------------------------------------------------------
	@SuppressWarnings("unchecked")
	@Override
	protected void onCreate(Bundle savedInstanceState, Object[] args) {
		// Defaults to the home tab. When the first argument equals "digest", the digest tab opens
		// instead, and a saved state overrides either choice.
		ArrayList<Tag> state = null;
		int current_tab = 1, current_page = 0;

		if (args.length > 0 && ((String) args[0]).equals("digest"))
			current_tab = 2;

		if (savedInstanceState != null) {
			// Retained items come from onRetainInstanceState. When they exist, HomeTask is built
			// from them and is not executed again.
			state = (ArrayList<Tag>) getRetainedInstanceState();
			current_tab = savedInstanceState.getInt(CURRENT_TAB);
			if (state != null)
				current_page = savedInstanceState.getInt(CURRENT_PAGE);
			restoreInstanceState(savedInstanceState.getBundle(STATE));
		}

		SharedPreferences preferences = getPreferences();
		m_tutorial = preferences.getBoolean(TUTORIAL, false);
		m_trained = preferences.getBoolean(TRAINED, false);
		m_catalog = preferences.getBoolean(CATALOG, false);
		m_warning = preferences.getBoolean(WARNING, false);
		m_featured = preferences.getInt(FEATURED, 0);

		if (isNightMode())
			setTheme(R.style.Theme_Black_Toolbar);

		setupNavigationDrawer(null);

		setContentView(R.layout.home);
		// Moves the "more" button out of the home layout into the content root, so it floats above
		// the slider instead of scrolling with it.
		final View more = findViewById(R.id.more);
		((ViewGroup) more.getParent()).removeView(more);
		addContentView(more, more.getLayoutParams());

		setActionBarLogo(ResourcesUtils.getDrawable(this, R.attr.homeLogo));
		setActionBarButton(R.id.search, 1, R.string.options_search, R.drawable.ic_btn_search);
		setActionBarButton(R.id.profile, 2, R.string.options_profile, R.drawable.ic_btn_profile);

		// On tablets, type 1 selects the Workspace layout; its page is restored only there.
		int type = isTablet() ? 1 : 0;
		m_home = new HomeTask(this, state, type);
		if (state == null)
			m_home.execute();
		if (type == 1) {
			final Workspace workspace = (Workspace) findViewById(R.id.workspace_);
			workspace.setCurrentPage(current_page);
		}

		// Tabs must be set up before the visibility of the more button, which depends on the
		// current tab.
		setupTabs(current_tab);
		setActionButton(R.id.more);
		setActionButtonVisibility(R.id.more, current_tab == 1);
		setupScroll();

		// Both this activity and the HomeTask follow tag changes. onDestroy unregisters both.
		registerTagsObserver(this);
		registerTagsObserver(m_home);

		checkProviders();
	}

	@Override
	protected void onRestart(Object[] args) {
	}

	@Override
	protected void onStart() {
		super.onStart();
		if (m_home != null) {
			// Applies a reset deferred by onTagsReset, then refreshes. The refresh is forced only
			// if a tag added or a confirmed warning set m_refresh.
			if (m_reset) {
				m_home.reset();
				m_reset = false;
			}
			m_home.touch();
			m_updated = false;
			m_home.refresh(m_refresh);
			m_refresh = false;
		}
		// Only restarts an existing fragment; tab 1 has nothing to start here.
		startActivity(getCurrentTab());
	}

	@Override
	protected void onPause() {
		super.onPause();
		pauseActivity(getCurrentTab());
	}

	@Override
	protected void onResume(boolean paused) {
		super.onResume(paused);
		if (m_home != null && !paused)
			m_home.touch();
		resumeActivity(getCurrentTab());
	}

	@Override
	protected void onStop() {
		// Keeps only the visible tab's fragment alive while stopped. The other tabs are destroyed
		// and recreated lazily on the next scroll.
		if (m_home != null)
			m_home.recycle();
		super.onStop();
		stopActivity(getCurrentTab());
		for (int i = 0; i < 3; i++) {
			if (i != getCurrentTab())
				destroyActivity(i);
		}
	}

	@Override
	protected void onDestroy() {
		unregisterTagsObserver(this);
		unregisterTagsObserver(m_home);
		if (m_home != null) {
			m_home.destroy();
			m_home = null;
		}
		for (int i = 0; i < 3; i++)
			destroyActivity(i);
		super.onDestroy();
	}

	/**
	 * Creates the tab's FlowActivity fragment on first use, passing the tab's tag as arg0 and this
	 * component as caller, and resumes it afterwards. For tab 1 it only does the Stats resume.
	 */
	private void startActivity(int i, int id) {
		if (i == 1) {
			resumeActivity(i);
		} else if (m_fragments[i] == null) {
			final Intent intent = new Intent(this, FlowActivity.class);
			intent.putExtra("arg0", Tag.makeTag(this, TAG_IDS[i], null, 0, null));
			intent.putExtra("caller", getComponentName());
			m_fragments[i] = new Fragment(this);
			m_fragments[i].start("tab" + i, intent, LAYOUT_IDS[i]);
		} else {
			m_fragments[i].resume();
		}
	}

	private void startActivity(int i) {
		if (i != 1 && m_fragments[i] != null)
			m_fragments[i].start();
	}

	/**
	 * The m_paused guard stops repeated pause calls from reporting to Stats twice.
	 */
	private void pauseActivity(int i) {
		if (i == 1) {
			if (!m_paused) {
				Stats.onPauseActivity(this);
				m_paused = true;
			}
		} else if (m_fragments[i] != null) {
			m_fragments[i].pause();
		}
	}

	private void resumeActivity(int i) {
		if (i == 1) {
			if (m_paused) {
				Stats.onResumeActivity(this);
				Stats.onOpenHome();
				m_paused = false;
			}
		} else if (m_fragments[i] != null) {
			m_fragments[i].resume();
		}
	}

	/**
	 * Tab 1 has no fragment, so stopping it means pausing it, and destroying it means stopping it.
	 */
	private void stopActivity(int i) {
		if (i == 1) {
			pauseActivity(i);
		} else if (m_fragments[i] != null) {
			m_fragments[i].stop();
		}
	}

	private void destroyActivity(int i) {
		if (i == 1) {
			stopActivity(i);
		} else if (m_fragments[i] != null) {
			m_fragments[i].destroy();
			m_fragments[i] = null;
		}
	}

	/**
	 * Gathers every live fragment's state into one Bundle. restoreInstanceState hands that Bundle
	 * back to Fragment as a whole.
	 */
	private Bundle saveInstanceState() {
		Bundle state = new Bundle();
		for (int i = 0; i < 3; i++)
			if (m_fragments[i] != null)
				m_fragments[i].saveInstanceState(state);
		return state;
	}

	private void restoreInstanceState(Bundle state) {
		Fragment.restoreInstanceState(state);
	}

	/**
	 * The tab order added here must match the indices of TAG_IDS and LAYOUT_IDS.
	 */
	private void setupTabs(int current_tab) {
		final View layout = findViewById(R.id.slider);
		fitsActionBarOverlay(layout, getTabsBarHeight());
		getRefreshLayout().setProgressViewOffset(getTabsBarHeight(), getActionBarHeight());

		SliderTabStrip tabs = getTabsBar();
		tabs.addTextTab(getString(R.string.tab_one_feed));
		tabs.addTextTab(getString(R.string.tab_home));
		tabs.addTextTab(getString(R.string.tab_digest));

		ViewSlider slider = (ViewSlider) findViewById(R.id.slider);
		// Swiping between tabs is only enabled on phones.
		slider.setInterceptTouchEvent(!isTablet());
		slider.setOnViewChangeListener(this);
		slider.setOnScrollChangedListener(this);
		slider.setTabs(tabs);
		slider.setCurrentView(current_tab);

		tabs.setVisibility(View.VISIBLE);
		tabs.setOnTabChangeListener(this);
	}

	/**
	 * Returns -1 when the slider is absent, and callers skip their work in that case.
	 */
	private int getCurrentTab() {
		ViewSlider slider = (ViewSlider) findViewById(R.id.slider);
		return slider != null ? slider.getCurrentViewIndex() : -1;
	}

	/**
	 * A tap on the strip animates the slider; onViewChanged then syncs the fragments and the
	 * strip.
	 */
	@Override
	public void onTabChanged(int index) {
		final ViewSlider slider = (ViewSlider) findViewById(R.id.slider);
		slider.setCurrentView(index, true);
	}

	/**
	 * Phones only: the ScrollHandler hides or shows the more button as the home grid scrolls, and
	 * the button stays hidden on other tabs.
	 */
	private void setupScroll() {
		if (!isTablet()) {
			if (SCROLL_HANDLER == null) {
				SCROLL_HANDLER = new ScrollHandler(this) {
					@Override
					protected void onActionButtonVisibilityChanged(boolean visible) {
						HomeActivity.this.setActionButtonVisibility(R.id.more, HomeActivity.this.getCurrentTab() == 1 && visible);
					}
				};
			}
			GridView grid = (GridView) findViewById(R.id.grid_);
			grid.setOnScrollChangedListener(new Scrollable.OnScrollChangedListener() {
				@Override
				public void onScrollChanged(Scrollable scrollable, int dy) {
					if (HomeActivity.this.getCurrentTab() == 1)
						SCROLL_HANDLER.onScrollChanged(scrollable, dy, null, null);
				}
			});
		}
	}

	/**
	 * While dragging, weight is non-zero and the target becomes the neighbour of m_index in the
	 * drag direction. For example, m_index 1, currentIndex 1 and weight 0.3 gives 1.3 > 1, so the
	 * target is 2; currentIndex 0 with weight 0.7 gives 0.7 < 1, so the target is 0. Targets
	 * outside 0..2 at the edges are ignored.
	 */
	@Override
	public void onScrollChanged(int currentIndex, float weight) {
		if (weight != 0)
			currentIndex = (currentIndex + weight > m_index) ? m_index + 1 : m_index - 1;
		if (0 <= currentIndex && currentIndex < 3) {
			int i;
			for (i = 0; i < 3; i++)
				if (i != currentIndex)
					pauseActivity(i);
			startActivity(currentIndex, 0);
			// Other tabs are only paused mid-drag and stopped once the slider settles, so a
			// dragged-back tab resumes without being recreated.
			if (weight == 0) {
				for (i = 0; i < 3; i++)
					if (i != currentIndex)
						stopActivity(i);
			}
		}
	}

	/**
	 * Records the settled index before the settled scroll is handled, so the next drag measures
	 * from here.
	 */
	@Override
	public void onViewChanged(int index) {
		m_index = index;
		onScrollChanged(index, 0);
		final SliderTabStrip tabs = getTabsBar();
		tabs.setCurrentTab(index);
		setActionBarVisibility(true);
		setActionButtonVisibility(R.id.more, index == 1);
	}

	/**
	 * Fetches providers in the background and sorts them by name. A failure is only logged, and no
	 * dialog appears.
	 */
	private void checkProviders() {
		new AsyncTask<ArrayList<Provider>>(this) {
			@Override
			protected void doInBackground() throws Exception {
				try {
					ArrayList<Provider> providers = API.getProviders(HomeActivity.this, false);
					Collections.sort(providers, Provider.ORDER_BY_NAME);
					publishProgress(providers);
				} catch (Exception e) {
					Log.e(e);
				}
			}

			@Override
			protected void onProgressUpdate(ArrayList<Provider> _providers) {
				// Only providers not yet in the filter are handled. With an empty filter they are
				// all saved directly; otherwise the user is asked about them in a dialog.
				if (!HomeActivity.this.isDestroyed()) {
					final ArrayList<Provider> providers = new ArrayList<Provider>();
					for (Provider provider : _providers)
						if (!HomeActivity.this.getFilter().contains(provider))
							providers.add(provider);
					if (providers.size() > 0) {
						if (HomeActivity.this.getFilter().size() == 0) {
							HomeActivity.this.saveFilter(providers);
						} else {
							HomeActivity.this.updateFilter(providers);
						}
					}
				}
			}
		}.execute();
	}

	/**
	 * Tapping a row flips provider.filter. The positive button does nothing itself, because the
	 * dismiss listener saves the choices on any dismissal, back included.
	 */
	private void updateFilter(final ArrayList<Provider> providers) {
		final ProvidersAdapter adapter = new ProvidersAdapter(this, providers);
		AlertDialog dlg = new AlertDialog.Builder(this).setTitle(getString(R.string.dialog_providers_title)).setSingleChoiceItems(adapter, -1, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				final Provider provider = adapter.getItem(which);
				provider.filter = !provider.filter;
				adapter.notifyDataSetChanged();
			}
		}).setPositiveButton(R.string.continue_, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
			}
		}).create();
		dlg.setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialog) {
				saveFilter(providers);
			}
		});
		showDialog(dlg, "new providers");
	}

	/**
	 * A provider with filter false is selected, and one with true is unselected. The resulting
	 * filter is then sent to the API.
	 */
	private void saveFilter(ArrayList<Provider> providers) {
		for (Provider provider : providers) {
			if (!provider.filter) {
				selectProvider(provider);
				Stats.onSelectProvider(provider);
			} else {
				unselectProvider(provider);
				Stats.onUnselectProvider(provider);
			}
		}
		API.updateFilter(this, getFilter());
	}

	/**
	 * Asks for confirmation before resetting favorites.
	 */
	private void resetFavorites() {
		showConfirmationMessage(getString(R.string.reset_favorites), new Runnable() {
			@Override
			public void run() {
				resetFavorites(true);
			}
		});
	}

	@Override
	public boolean onNavigateUp() {
		navigateUp(false);
		return true;
	}

	/**
	 * An open drawer is closed first. Otherwise Up opens the drawer, and Back ends the session and
	 * finishes.
	 */
	private void navigateUp(boolean back) {
		if (isNavigationDrawerOpened())
			closeNavigationDrawer();
		else if (!back)
			openNavigationDrawer();
		else {
			Stats.onCloseSession();
			finish();
		}
	}

	/**
	 * Non-home tabs delegate to their embedded activity after clearing its decor child's padding
	 * on ICS and later. The home tab adds its own items, with offline enabled only when connected
	 * and the night toggle hidden when black is the default.
	 */
	@Override
	protected void onCreateMenuItems(Menu menu) {
		final int current_tab = getCurrentTab();
		if (current_tab != -1) {
			if (current_tab != 1) {
				if (m_fragments[current_tab] != null) {
					BaseActivity activity = (BaseActivity) m_fragments[current_tab].getActivity();
					if (API_LEVEL >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
						ViewGroup decor = (ViewGroup) activity.getWindow().getDecorView();
						decor.getChildAt(0).setPadding(0, 0, 0, 0);
					}
					activity.onCreateMenuItems(menu);
				}
			} else {
				addMenuItem(menu, R.id.edit, R.string.options_edit);
				addMenuItem(menu, R.id.reset, R.string.options_reset);
				addMenuItem(menu, R.id.offline, R.string.options_offline).setEnabled(HttpClient.isConnected(this));
				if (!isBlackByDefault())
					addCheckableMenuItem(menu, R.id.night, R.string.options_night, isNightMode());
			}
		}
	}

	/**
	 * Tries the current tab's handler first, then the home-only ids. Profile and search are
	 * handled on every tab.
	 */
	@Override
	protected boolean onClick(int id) {
		final int current_tab = getCurrentTab();
		if (current_tab == -1)
			return false;
		if (current_tab != 1) {
			if (m_fragments[current_tab] != null) {
				BaseActivity activity = (BaseActivity) m_fragments[current_tab].getActivity();
				if (activity.onClick(id))
					return true;
			}
		} else {
			boolean ret = true;
			switch (id) {
			case R.id.offline:
				Offline.showTagsChooser(this);
				break;
			case R.id.edit:
				startActivity(TutorialActivity.class, 1);
				break;
			case R.id.night:
				setNightMode(!isNightMode());
				break;
			case R.id.reset:
				resetFavorites();
				break;
			case R.id.more:
				startActivity(CatalogActivity.class);
				break;
			default:
				ret = false;
				break;
			}
			if (ret)
				return true;
		}
		switch (id) {
		case R.id.profile:
			startActivity(AccountActivity.class);
			return true;
		case R.id.search:
			startActivity(SearchActivity.class);
			return true;
		}
		return false;
	}

	@Override
	public void onBackPressed() {
		navigateUp(true);
	}

	@Override
	public void onSearchPressed() {
		startActivity(SearchActivity.class);
	}

	@Override
	public void onTagAdded(Tag tag) {
		// A tag with no flow items, or whose first item has an empty title, has no content yet, so
		// the home grid must refresh.
		if (tag.flow.size() == 0 || tag.flow.get(0).title.equals(""))
			m_refresh = true;
	}

	@Override
	public void onTagUpdated(Tag tag) {
		// Ignored while paused; onStart refreshes with the same flag instead.
		if (!isPaused()) {
			if (m_refresh) {
				postHomeRefresh(true);
				m_refresh = false;
			}
			if (!m_updated) {
				onUpdate();
				m_updated = true;
			}
		}
	}

	@Override
	public void onTagRemoved(Tag tag) {
	}

	@Override
	public void onTagsReset() {
		// While paused, the reset is deferred, and any pending refresh is dropped because the
		// reset reloads anyway.
		if (isPaused()) {
			m_refresh = false;
			m_reset = true;
		} else {
			m_home.reset();
		}
	}

	/**
	 * Removing the pending Runnable first collapses several updates into one refresh.
	 */
	private void postHomeRefresh(boolean force) {
		removeCallbacks(HOME_REFRESH);
		post(HOME_REFRESH);
	}

	/**
	 * The else-if chain shows at most one prompt per call, in priority order. For example, on tab
	 * 1 with a session count of 5 and neither the catalog nor the tutorial flag set, the catalog
	 * tutorial wins; the edit tutorial waits for a later update.
	 */
	private void onUpdate() {
		if (!m_catalog && getSessionCount() >= 3 && getCurrentTab() == 1) {
			startActivity(TutorialActivity.class, 3);
			m_catalog = true;
		} else if (!m_tutorial && getSessionCount() >= 5 && getCurrentTab() == 1) {
			startActivity(TutorialActivity.class, 1);
			m_tutorial = true;
		} else if (!m_trained && TagNav.isEnabled(this) && TagNav.isTrained(this)) {
			startActivity(TutorialActivity.class, 2);
			m_trained = true;
		} else if (RatingDialog.shouldShow(this)) {
			RatingDialog.show(this);
		} else if (!m_warning && (isChina() || isIndia()) && HttpClient.is3G(this)) {
			showWarningMessage();
			m_warning = true;
		} else if (API.getTagId(-1010) != 0 && getCurrentTab() == 1) {
			addTag(API.getTagId(-1010));
		}
	}

	/**
	 * Confirming opens settings and sets m_refresh, so returning forces a refresh in onStart.
	 */
	private void showWarningMessage() {
		showConfirmationMessage(getString(R.string.dialog_data_control_title), getString(R.string.data_control_message), new Runnable() {
			@Override
			public void run() {
				m_refresh = true;
				startActivity(SettingsActivity.class);
			}
		});
	}

	/**
	 * m_featured is updated even when the tag is already a favorite, so the prompt is skipped for
	 * that id from then on. Returns true only when the dialog was shown.
	 */
	private boolean addTag(final int tag_id) {
		if (m_featured != tag_id) {
			m_featured = tag_id;
			final Tag tag = Tag.makeTag(this, tag_id, "", 0, null);
			if (!isFavorite(tag)) {
				showConfirmationMessage(API.getString("featured"), new Runnable() {
					@Override
					public void run() {
						addFavorite(tag);
						Stats.onAddFavorite(tag);
						m_home.refresh(true);
					}
				});
				return true;
			}
		}
		return false;
	}

	/**
	 * Returns items only when some exist. A null return makes onCreate run the HomeTask again.
	 */
	@Override
	protected Object onRetainInstanceState() {
		if (m_home != null && m_home.getCount() > 0)
			return m_home.getItems();
		return null;
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		outState.putInt(CURRENT_TAB, getCurrentTab());
		outState.putInt(CURRENT_PAGE, ((Workspace) findViewById(R.id.workspace_)).getCurrentPageIndex());
		outState.putBundle(STATE, saveInstanceState());
		super.onSaveInstanceState(outState);
	}

	/**
	 * Saves the flags loaded in onCreate, so each prompt survives restarts as already shown.
	 */
	@Override
	protected void onSavePreferences(SharedPreferences.Editor editor) {
		editor.putBoolean(TUTORIAL, m_tutorial);
		editor.putBoolean(TRAINED, m_trained);
		editor.putBoolean(CATALOG, m_catalog);
		editor.putBoolean(WARNING, m_warning);
		editor.putInt(FEATURED, m_featured);
		super.onSavePreferences(editor);
	}

	// ========================================================================
	private static class ProvidersAdapter extends DialogAdapter<Provider> {
		// --------------------------------------------------------------------
		public ProvidersAdapter(Context context, ArrayList<Provider> items) {
			super(context, R.layout.provider_item, items);
		}

		// --------------------------------------------------------------------
		@Override
		protected void populateView(int resource, View row, Provider item) {
			// The checkbox is ticked when the provider is not filtered out. A "new" badge marks
			// new providers, and the icon is requested at size 40.
			ImageView icon = (ImageView) row.findViewById(R.id.icon);
			ImageViewUtils.setImageBitmap(icon, API.getProviderIconUrl(getContext(), item.id, 40));
			TextView name = (TextView) row.findViewById(R.id.name);
			name.setText(item.name);
			View new_ = row.findViewById(R.id.new_);
			new_.setVisibility(item.new_ ? View.VISIBLE : View.GONE);
			TextView desc = (TextView) row.findViewById(R.id.desc);
			desc.setText(item.desc);
			CheckedTextView check = (CheckedTextView) row.findViewById(R.id.check);
			check.setChecked(!item.filter);
		}
	}
	// ========================================================================
}
