/*
 * Base class of the app's screens, with state shared by the whole process in static caches:
 * favourites, saved news, news flags, the providers filter and the billing client. Each cache
 * loads lazily from Database under the class lock, is written back on each change, and its changes
 * are passed to registered observers. For each screen, setContentView builds the toolbar bar and
 * drawer when setupNavigationDrawer came first, and getTabsBar adds tabs to it. Screens shown
 * inside another route action bar changes to their host. Subclasses hook in through
 * onResume(boolean), onClick(int), onCreateMenuItems and onFontSizeChanged, and adverts are tried
 * in turn until one loads, with none for subscribers.
 */
package com.solvarex.appygamer;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.ext.content.res.ResourcesUtils;
import android.ext.os.ParcelableReference;
import android.ext.util.IntArray;
import android.ext.util.Log;
import android.ext.view.WindowUtils;
import android.ext.widget.ImageViewUtils;
import android.ext.widget.NavigationDrawer;
import android.ext.widget.SliderTabStrip;
import android.ext.widget.SwipeRefreshLayout;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.NfcAdapter;
import android.os.Bundle;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.text.SpannableString;
import android.text.style.AbsoluteSizeSpan;
import android.util.SparseArray;
import android.util.SparseIntArray;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.webkit.WebView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.market.Market;
import com.solvarex.appygamer.accounts.Account;
import com.solvarex.appygamer.accounts.AccountManager;
import com.solvarex.appygamer.adapters.NewsAdapter;
import com.solvarex.appygamer.advert.AdvertListener;
import com.solvarex.appygamer.advert.AdvertView;
import com.solvarex.appygamer.advert.AffiliationAdvertListener;
import com.solvarex.appygamer.advert.AffiliationAdvertView;
import com.solvarex.appygamer.advert.NativeAd;
import com.solvarex.appygamer.advert.NativeAds;
import com.solvarex.appygamer.billing.BillingClient;
import com.solvarex.appygamer.cms.API;
import com.solvarex.appygamer.cms.Advert;
import com.solvarex.appygamer.cms.Link;
import com.solvarex.appygamer.cms.Mood;
import com.solvarex.appygamer.cms.News;
import com.solvarex.appygamer.cms.Provider;
import com.solvarex.appygamer.cms.Tag;
import com.solvarex.appygamer.db.Database;
import com.solvarex.appygamer.notifs.NotificationService;
import com.solvarex.appygamer.stats.Stats;
import com.solvarex.appygamer.tagnav.TagNav;
import com.solvarex.appygamer.widget.InternalBrowser;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Locale;

/**
 * Base of the app's screens: action bar, tabs and drawer, favourites, saved and read news,
 * ratings, providers filter, display options, dialogs, speech, adverts and billing.
 */
public abstract class BaseActivity extends android.ext.app.Activity implements View.OnClickListener {

	/**
	 * Told of saved news and rating changes made in any screen; rates are 1-based.
	 */
	public interface NewsObserver {
		void onNewsSaved(News news);
		void onNewsDeleted(News news);
		void onNewsRated(News news, int rate);
		void onNewsUnrated(News news, int rate);
	}

	/**
	 * Told of favourite changes from any screen; onTagsReset means the whole list or its order
	 * changed, as after autosort, a move or a reset.
	 */
	public interface TagsObserver {
		void onTagAdded(Tag tag);
		void onTagUpdated(Tag tag);
		void onTagRemoved(Tag tag);
		void onTagsReset();
	}

	// Shared by every screen of the process, so a change made in one screen reaches the others.
	private static ArrayList<Tag> FAVORITES;
	/**
	 * Lazy caches: null means not loaded yet, and the clear methods set them back to null so the
	 * next getter reads the database again.
	 */
	private static ArrayList<News> SAVED;
	private static SparseIntArray FLAGS;
	private static ArrayList<Provider> FILTER;
	/**
	 * Created once, on the application context, by getBillingClient.
	 */
	private static BillingClient BILLING;
	/**
	 * The observer lists are static, so a screen stays referenced until it unregisters.
	 */
	private static final ArrayList<NewsObserver> NEWS_OBSERVERS = new ArrayList<NewsObserver>();
	private static final ArrayList<TagsObserver> TAGS_OBSERVERS = new ArrayList<TagsObserver>();
	/**
	 * While false, saveFavorites changes only the cached list; setDiskWrite(true) writes it out.
	 */
	private static boolean DISK_WRITE = true;

	// News flags: the low byte holds the user's rate (1-based), READ marks a read article.
	private static final int READ = 0x100;
	/**
	 * Text sizes offered by the font dialog; 16, at index 2, is the default of getFontSize.
	 */
	private static final float[] FONT_SIZES = { 12f, 14f, 16f, 18f, 21f };
	/**
	 * Any one of these purchased makes the user premium; the two ending in 2 count as yearly in
	 * getSubscriptionStatus.
	 */
	private static final String[] SKUS = { "subscription", "subscription2", "promo", "promo2" };

	/**
	 * m_resumed stays false until the first onResume ends; m_night holds the night option this
	 * screen was built with, compared again on each resume.
	 */
	private boolean m_drawerRequested, m_resumed, m_night, m_updateScanTag = true;
	private Tag m_drawerTag;
	/**
	 * The drawer, and m_bar below holding the toolbar and tabs, exist only when
	 * setupNavigationDrawer was called before setContentView.
	 */
	private NavigationDrawer m_drawer;
	private LinearLayout m_bar;
	private SliderTabStrip m_tabs;
	private TextView m_counter;
	/**
	 * Remembered so that a counter created later still honours an earlier
	 * setActionBarCounterVisibility.
	 */
	private boolean m_counterVisible = true;
	private float m_fontSize;
	/**
	 * The menu of the last onCreateOptionsMenu; before it exists, button changes are only stored.
	 */
	private Menu m_menu;
	/**
	 * Toolbar buttons as {id, order, title resource, icon resource, visible 0/1, checked 0/1},
	 * added to each new menu.
	 */
	private final ArrayList<int[]> m_buttons = new ArrayList<int[]>();
	/**
	 * Advert views by container id; a callback whose view is no longer the one stored here is
	 * ignored.
	 */
	private final SparseArray<AdvertView> m_adverts = new SparseArray<AdvertView>();
	/**
	 * Set when a banner, not an interstitial, loads.
	 */
	private Advert m_advert;
	private TextToSpeech m_tts;
	/**
	 * True from startSpeak until the engine reports done or an error, or until stopSpeak.
	 */
	private boolean m_speaking;

	// Lifecycle

	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		// The options this screen is created with, against which onResume compares.
		m_night = isNightMode();
		m_fontSize = getFontSize();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// A display option changed in another screen is applied when coming back.
		if (m_resumed && m_night != isNightMode()) {
			// A theme change needs a new screen, so the rest of onResume is left to the recreated
			// one.
			recreate();
			return;
		}
		// A font size set in another screen is passed on through onFontSizeChanged, without
		// recreating.
		if (m_resumed && m_fontSize != getFontSize()) {
			m_fontSize = getFontSize();
			onFontSizeChanged();
		}
		// Called before m_resumed is set, so the hook sees false on its first call.
		onResume(m_resumed);
		m_resumed = true;
	}

	/**
	 * restart is false on the first resume after creation.
	 */
	protected void onResume(boolean restart) {}

	@Override
	protected void onPause() {
		// Each advert view pauses along with the screen.
		for (int i = 0; i < m_adverts.size(); i++)
			m_adverts.valueAt(i).pause();
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		// The engine is shut down, not just stopped, since the screen is going away.
		stopSpeak(true);
		// Detaching unhooks each advert from its container; once the map is cleared, late
		// callbacks of those views fail the identity check in requestAdvert and do nothing.
		for (int i = 0; i < m_adverts.size(); i++)
			m_adverts.valueAt(i).detach();
		m_adverts.clear();
		super.onDestroy();
	}

	public boolean isDialog() {
		// Overlay screens of large devices show their content as a dialog over the previous screen.
		return isTablet() && isThemeFlag(getTheme(), android.R.attr.windowIsTranslucent);
	}

	/**
	 * Resolves a boolean theme attribute, following references; an attribute the theme lacks
	 * counts as false.
	 */
	private static boolean isThemeFlag(Resources.Theme theme, int attr) {
		TypedValue value = new TypedValue();
		return theme.resolveAttribute(attr, value, true) && value.data != 0;
	}

	// Content, action bar and drawer

	@Override
	public void setContentView(int layoutResID) {
		// Dialog screens skip setupActionBar, so they get no drawer and no toolbar bar.
		if (isDialog())
			setDialogContentView(layoutResID, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
		else {
			super.setContentView(layoutResID);
			setupActionBar();
		}
	}

	@Override
	public void setContentView(View view) {
		if (isDialog())
			setDialogContentView(view, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
		else {
			super.setContentView(view);
			setupActionBar();
		}
	}

	private void setupActionBar() {
		// Child screens never get their own drawer; the null check keeps a second setContentView
		// from building it twice.
		if (m_drawerRequested && m_drawer == null && !isChild()) {
			m_drawer = new NavigationDrawer(this);
			// 0 stands for the home item in onNavigationItemSelected.
			m_drawer.setSelectedItem(m_drawerTag != null ? m_drawerTag.id : 0);
			m_drawer.setDrawerListener(new NavigationDrawer.DrawerListener() {
				public void onCreateItems() {
					fillNavigationDrawer();
				}

				// The items are rebuilt on every opening, so favourites changed elsewhere show up.
				public void onPrepareItems() {
					Stats.onOpenNavigationDrawer(true);
					fillNavigationDrawer();
				}

				public void onItemSelected(int id) {
					onNavigationItemSelected(id);
				}
			});
			// The toolbar floats over the content: it moves into a bar that also holds the tabs.
			Toolbar toolbar = getSupportToolbar();
			// The new bar takes the toolbar's place and index in its parent, and the toolbar keeps
			// its height inside it.
			ViewGroup parent = (ViewGroup) toolbar.getParent();
			int index = parent.indexOfChild(toolbar);
			ViewGroup.LayoutParams lp = toolbar.getLayoutParams();
			parent.removeView(toolbar);
			m_bar = new LinearLayout(this);
			m_bar.setOrientation(LinearLayout.VERTICAL);
			m_bar.addView(toolbar, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, lp.height));
			parent.addView(m_bar, index, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		} else if (getSupportActionBar() != null && m_drawer == null) {
			// Screens without a drawer show an up arrow instead, handled in onOptionsItemSelected.
			getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		}
	}

	public void addContentView(int layoutResID) {
		// Inflated without a parent, then added filling the window through the override below.
		View view = getLayoutInflater().inflate(layoutResID, null, false);
		addContentView(view, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
	}

	@Override
	public void addContentView(View view, ViewGroup.LayoutParams params) {
		// Overlays go under the drawer, not over it.
		if (m_drawer != null)
			m_drawer.addContentView(view, params);
		else
			super.addContentView(view, params);
	}

	/**
	 * Wraps a layout with a toolbar, for the screens that have no window action bar.
	 */
	public static View addActionBar(final android.app.Activity activity, int layoutResID) {
		// The toolbar gets the action_bar id, the primary colour and the activity's title; its up
		// icon finishes the activity.
		LinearLayout layout = new LinearLayout(activity);
		layout.setOrientation(LinearLayout.VERTICAL);
		Toolbar toolbar = new Toolbar(activity);
		toolbar.setId(R.id.action_bar);
		toolbar.setBackgroundColor(ResourcesUtils.getColor(activity, R.attr.colorPrimary));
		toolbar.setTitleTextAppearance(activity, R.style.Widget_ActionBar_Title);
		toolbar.setTitle(activity.getTitle());
		toolbar.setNavigationIcon(ResourcesUtils.getDrawable(activity, R.attr.homeAsUpIndicator));
		toolbar.setNavigationOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				activity.finish();
			}
		});
		// The toolbar has the theme's actionBarSize height, and the content takes the rest with
		// weight 1.
		layout.addView(toolbar, ViewGroup.LayoutParams.MATCH_PARENT, ResourcesUtils.getDimensionPixelSize(activity, R.attr.actionBarSize));
		View content = LayoutInflater.from(activity).inflate(layoutResID, layout, false);
		layout.addView(content, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
		return layout;
	}

	/**
	 * Must come before setContentView, which builds the drawer in setupActionBar; the tag picks
	 * the item shown as selected.
	 */
	public void setupNavigationDrawer(Tag selected) {
		m_drawerRequested = true;
		m_drawerTag = selected;
	}

	public void openNavigationDrawer() {
		if (m_drawer != null)
			m_drawer.open();
	}

	public void closeNavigationDrawer() {
		if (m_drawer != null)
			m_drawer.close();
	}

	public boolean isNavigationDrawerOpened() {
		return m_drawer != null && m_drawer.isOpened();
	}

	private void fillNavigationDrawer() {
		// Emptied first, since this runs on every opening of the drawer.
		m_drawer.removeAllItems();
		Account account = AccountManager.getAccount(this);
		// Without an account the profile row offers to connect, with no icon or email.
		m_drawer.addProfile(R.id.profile, account != null ? account.name() : getString(R.string.account_connect), account != null ? account.icon : null, account != null ? account.email : null);
		m_drawer.addItem(0, getString(R.string.tab_home), ResourcesUtils.getDrawable(this, R.attr.homeLogo), null);
		m_drawer.addSubheader(R.string.tab_tags);
		Drawable icon = getResources().getDrawable(R.drawable.ic_tag);
		// Fake favourites come first, as getFavorites(true) lists them; two fake ones, by id, stay
		// out of the drawer.
		for (Tag tag : getFavorites(true))
			if (tag.id != -1014 && tag.id != -1015)
				m_drawer.addItem(tag.id, tag.name, icon, null);
		m_drawer.addDivider(true);
		m_drawer.addItem(R.id.more, R.string.options_catalog, R.drawable.ic_btn_browse, null);
		m_drawer.addItem(R.id.search, R.string.options_search, R.drawable.ic_btn_search, null);
		m_drawer.addItem(R.id.edit, R.string.options_edit, R.drawable.ic_btn_favorite, null);
		m_drawer.addItem(R.id.providers, R.string.options_providers, R.drawable.ic_btn_providers, null);
		// The settings screen is named by its preference screen.
		m_drawer.addItem(R.xml.settings, "Settings", getResources().getDrawable(R.drawable.ic_btn_overflow), null);
	}

	private void onNavigationItemSelected(int id) {
		// Tag ids share this space with the fixed items; an id matching no fixed item is looked up
		// among the favourites, fake ones included.
		if (id == R.id.profile)
			startActivity(AccountActivity.class);
		else if (id == 0)
			startActivity(HomeActivity.class, null, Intent.FLAG_ACTIVITY_CLEAR_TOP);
		else if (id == R.id.more)
			startActivity(CatalogActivity.class);
		else if (id == R.id.search)
			startActivity(SearchActivity.class);
		else if (id == R.id.edit)
			startActivity(EditActivity.class);
		else if (id == R.id.providers)
			startActivity(ProvidersActivity.class);
		else if (id == R.xml.settings)
			startActivity(SettingsActivity.class);
		else
			for (Tag tag : getFavorites(true))
				if (tag.id == id)
					startActivity(FlowActivity.class, tag);
	}

	/**
	 * A screen shown inside another (a tab of the home screen) uses the action bar of its host.
	 */
	private BaseActivity host() {
		return isChild() && getParent() instanceof BaseActivity ? (BaseActivity) getParent() : this;
	}

	private View getActionBarView() {
		// The layout's own bar wins over the drawer's bar; null when there is neither.
		View bar = findViewById(R.id.action_bar_);
		return bar != null ? bar : m_bar;
	}

	public SwipeRefreshLayout getRefreshLayout() {
		// Looked up in the host, so a child screen reaches its parent's refresh layout.
		return (SwipeRefreshLayout) host().findViewById(R.id.refresh_layout);
	}

	public SliderTabStrip getTabsBar() {
		// Built once, and only when a toolbar exists; null otherwise.
		if (m_tabs == null && getSupportToolbar() != null) {
			m_tabs = new SliderTabStrip(this);
			if (m_bar != null) {
				m_bar.addView(m_tabs, ViewGroup.LayoutParams.MATCH_PARENT, getTabsBarHeight());
				m_tabs.setBackgroundColor(ResourcesUtils.getColor(this, R.attr.colorPrimary));
				// Hidden until a caller shows it.
				m_tabs.setVisibility(View.GONE);
			} else {
				// Under a window action bar the tabs head the content.
				ViewGroup content = (ViewGroup) findViewById(android.R.id.content);
				// The content's first child moves into a vertical layout under the tabs and takes
				// the remaining height.
				View root = content.getChildAt(0);
				content.removeView(root);
				LinearLayout layout = new LinearLayout(this);
				layout.setOrientation(LinearLayout.VERTICAL);
				layout.addView(m_tabs, ViewGroup.LayoutParams.MATCH_PARENT, getTabsBarHeight());
				layout.addView(root, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
				content.addView(layout);
			}
		}
		return m_tabs;
	}

	public int getTabsBarHeight() {
		// 48 dp, e.g. 72 px at density 1.5.
		return dip(48);
	}

	public void setActionBarButton(int id, int order, int titleRes, int iconRes) {
		// A view of that id in the layout takes precedence over a menu button.
		View view = findViewById(id);
		// A bar of the layout holds its own buttons.
		if (view != null)
			view.setOnClickListener(this);
		else {
			m_buttons.add(new int[] { id, order, titleRes, iconRes, 1, 0 });
			// Rebuilds the menu, so onCreateOptionsMenu adds the new button.
			supportInvalidateOptionsMenu();
		}
	}

	private int[] getActionBarButton(int id) {
		for (int[] button : m_buttons)
			if (button[0] == id)
				return button;
		return null;
	}

	public void setActionBarButtonVisibility(int id, boolean visible) {
		int[] button = getActionBarButton(id);
		// Not a menu button: the layout's view of that id, if any, is shown or hidden directly.
		if (button == null) {
			View view = findViewById(id);
			if (view != null)
				view.setVisibility(visible ? View.VISIBLE : View.GONE);
		} else {
			button[4] = visible ? 1 : 0;
			updateActionBarButton(button);
		}
	}

	public void setActionBarButtonChecked(int id, boolean checked) {
		int[] button = getActionBarButton(id);
		// Checking applies to menu buttons only.
		if (button != null) {
			button[5] = checked ? 1 : 0;
			updateActionBarButton(button);
		}
	}

	private void updateActionBarButton(int[] button) {
		// Without a menu the state stays stored, and onCreateOptionsMenu applies it later.
		MenuItem item = m_menu != null ? m_menu.findItem(button[0]) : null;
		if (item != null) {
			item.setVisible(button[4] != 0);
			item.setCheckable(true).setChecked(button[5] != 0);
			Drawable icon = item.getIcon();
			// mutate keeps the checked state from reaching other users of the same icon; the state
			// lets a state-list icon draw its checked look.
			if (icon != null)
				icon.mutate().setState(button[5] != 0 ? new int[] { android.R.attr.state_checked } : new int[0]);
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		m_menu = menu;
		// Buttons are added in the order they were set, placed by their order value, always shown
		// on the bar.
		for (int[] button : m_buttons) {
			MenuItem item = menu.add(0, button[0], button[1], button[2]).setIcon(button[3]);
			item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
			updateActionBarButton(button);
		}
		// Subclass items come after the buttons.
		onCreateMenuItems(menu);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// The up arrow navigates up; other items go to the onClick(int) hook first, then to the
		// framework.
		if (item.getItemId() == android.R.id.home)
			return onNavigateUp();
		return onClick(item.getItemId()) || super.onOptionsItemSelected(item);
	}

	protected void onCreateMenuItems(Menu menu) {}

	public MenuItem addMenuItem(Menu menu, int id, int titleRes) {
		return menu.add(0, id, 0, titleRes);
	}

	public MenuItem addCheckableMenuItem(Menu menu, int id, int titleRes, boolean checked) {
		// Group 1 holds the checkable items, so a sub menu can make them exclusive.
		return menu.add(1, id, 0, titleRes).setCheckable(true).setChecked(checked);
	}

	public SubMenu addSubMenu(Menu menu, int id, int titleRes) {
		return menu.addSubMenu(0, id, 0, titleRes);
	}

	@Override
	public void onClick(View view) {
		// Views route by their id, so layout buttons and menu items reach the same onClick(int).
		onClick(view, view.getId());
	}

	public void onClick(View view, int id) {
		// The layout's own up button behaves as the toolbar's up arrow.
		if (id == R.id.home_as_up)
			onNavigateUp();
		else
			onClick(id);
	}

	/**
	 * Hook for button and menu ids; returns whether the id was handled.
	 */
	protected boolean onClick(int id) {
		return false;
	}

	public void setActionBarTitle(String title, String subtitle) {
		ActionBar bar = getSupportActionBar();
		// Without a support action bar, the window title is set and the subtitle is dropped.
		if (bar != null) {
			bar.setTitle(title);
			bar.setSubtitle(subtitle);
		} else
			setTitle(title);
	}

	public void setActionBarHeader(String url, String inverseUrl) {
		Toolbar toolbar = getSupportToolbar();
		if (toolbar != null) {
			android.widget.ImageView header = new android.widget.ImageView(this);
			header.setScaleType(android.widget.ImageView.ScaleType.FIT_START);
			// The header image is added to the toolbar and the text title hidden; on a dark theme
			// the inverse image is used when one is given.
			toolbar.addView(header, new Toolbar.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT));
			ImageViewUtils.setImageBitmap(header, isBlack() && inverseUrl != null ? inverseUrl : url);
			getSupportActionBar().setDisplayShowTitleEnabled(false);
		}
	}

	public void setActionBarLogo(Drawable logo) {
		Toolbar toolbar = getSupportToolbar();
		if (toolbar != null)
			toolbar.setLogo(logo);
	}

	public void setActionBarCounter(int index, int count) {
		// Found or created once: first the layout's own counter, else one added at the end of the
		// toolbar. With neither, nothing is cached, so later calls try again.
		if (m_counter == null) {
			m_counter = (TextView) findViewById(R.id.counter);
			Toolbar toolbar = getSupportToolbar();
			if (m_counter == null && toolbar != null) {
				m_counter = new TextView(this);
				m_counter.setTextAppearance(this, R.style.Widget_ActionBar_Subtitle);
				m_counter.setPadding(dip(8), 0, dip(8), 0);
				toolbar.addView(m_counter, new Toolbar.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.END | Gravity.CENTER_VERTICAL));
			}
			if (m_counter == null)
				return;
		}
		// Index 0 or less clears the text; index 3 with count 10 shows 3 / 10.
		m_counter.setText(index > 0 ? index + " / " + count : "");
		m_counter.setVisibility(m_counterVisible ? View.VISIBLE : View.GONE);
	}

	public void setActionBarCounterVisibility(boolean visible) {
		m_counterVisible = visible;
		if (m_counter != null)
			m_counter.setVisibility(visible ? View.VISIBLE : View.GONE);
	}

	public void setActionBarVisibility(boolean visible) {
		// Acts on the host's bar, so a child screen hides its parent's bar.
		BaseActivity host = host();
		View bar = host.getActionBarView();
		// Three cases: with no custom bar the support action bar is used, the drawer's bar slides
		// up by its height, and a layout's bar fades and changes visibility.
		if (bar == null) {
			ActionBar actionBar = host.getSupportActionBar();
			if (actionBar != null) {
				if (visible)
					actionBar.show();
				else
					actionBar.hide();
			}
		} else if (bar == host.m_bar) {
			bar.animate().translationY(visible ? 0 : -bar.getHeight()).setDuration(200).start();
		} else if ((bar.getVisibility() == View.VISIBLE) != visible) {
			// Animated only when the visibility actually changes.
			bar.startAnimation(AnimationUtils.loadAnimation(this, visible ? R.anim.fade_in : R.anim.fade_out));
			bar.setVisibility(visible ? View.VISIBLE : View.GONE);
		}
	}

	/**
	 * dy in pixels, negative upwards; with no bar nothing happens.
	 */
	public void setActionBarOffset(int dy) {
		View bar = host().getActionBarView();
		if (bar != null)
			bar.setTranslationY(dy);
	}

	public int getActionBarOffset() {
		View bar = host().getActionBarView();
		return bar != null ? (int) bar.getTranslationY() : 0;
	}

	public void setActionBarAlpha(float alpha) {
		Toolbar toolbar = host().getSupportToolbar();
		// alpha runs from 0 to 1 and maps onto 0 to 255, e.g. 0.5 gives 127; the background is
		// mutated so views sharing it keep theirs.
		if (toolbar != null && toolbar.getBackground() != null)
			toolbar.getBackground().mutate().setAlpha((int) (alpha * 255));
	}

	public void setActionBarElevation(float elevation) {
		// Acts on this screen's own bar, not the host's.
		ActionBar bar = getSupportActionBar();
		if (bar != null)
			bar.setElevation(elevation);
	}

	/**
	 * A floating button of the layout, shown and hidden with the action bar.
	 */
	public void setActionButton(int id) {
		// Clicks go to onClick(View) and from there to onClick(int).
		View button = findViewById(id);
		if (button != null)
			button.setOnClickListener(this);
	}

	public void setActionButtonVisibility(int id, boolean visible) {
		View button = findViewById(id);
		// Animated only on a real change, so repeated calls do not replay the animation.
		if (button != null && (button.getVisibility() == View.VISIBLE) != visible) {
			button.startAnimation(AnimationUtils.loadAnimation(this, visible ? R.anim.show_up : R.anim.hide_down));
			button.setVisibility(visible ? View.VISIBLE : View.GONE);
		}
	}

	/**
	 * Keeps a view clear of the floating action bar by its top padding.
	 */
	public void fitsActionBarOverlay(View view, int offset) {
		fitsActionBarOverlay(view, offset, false);
	}

	public void fitsActionBarOverlay(View view, int offset, boolean relative) {
		// relative adds offset to the current top padding; otherwise offset replaces it, so 0
		// takes the room away.
		view.setPadding(view.getPaddingLeft(), relative ? view.getPaddingTop() + offset : offset, view.getPaddingRight(), view.getPaddingBottom());
	}

	/**
	 * Keeps the children of a layout clear of the floating action bar, except the given ones, which
	 * place themselves (a list whose first item is padded, a floating button).
	 */
	public void fitsActionBarOverlay(ViewGroup layout, boolean fits, int... excluded) {
		for (int i = 0; i < layout.getChildCount(); i++) {
			View child = layout.getChildAt(i);
			// Children whose id is in excluded keep their padding.
			if (IntArray.indexOf(excluded, child.getId()) == -1)
				fitsActionBarOverlay(child, fits ? getActionBarHeight() : 0);
		}
	}

	public void fitsSystemWindows(View top, View bottom) {
		// Insets are added to the existing padding: the top view makes room for the top and right
		// insets, the bottom view for the right and bottom ones.
		Rect insets = WindowUtils.getWindowInsets(this);
		if (top != null)
			top.setPadding(top.getPaddingLeft(), top.getPaddingTop() + insets.top, top.getPaddingRight() + insets.right, top.getPaddingBottom());
		if (bottom != null)
			bottom.setPadding(bottom.getPaddingLeft(), bottom.getPaddingTop(), bottom.getPaddingRight() + insets.right, bottom.getPaddingBottom() + insets.bottom);
	}

	public void setNavigationBarVisibility(boolean visible) {
		// Hiding drops the navigation and status bars and dims the rest; visible restores them
		// all.
		setSystemUiVisibility(visible ? View.SYSTEM_UI_FLAG_VISIBLE : View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_LOW_PROFILE);
	}

	public void showTooltip(View view, String text) {
		int[] location = new int[2];
		view.getLocationOnScreen(location);
		Toast toast = Toast.makeText(this, text, Toast.LENGTH_SHORT);
		// The toast appears just below the view, at its left edge.
		toast.setGravity(Gravity.TOP | Gravity.START, location[0], location[1] + view.getHeight());
		toast.show();
	}

	public int dip(int value) {
		// Adding 0.5 rounds: 9 at density 1.5 gives 13.5 + 0.5 = 14 px.
		return (int) (value * getResources().getDisplayMetrics().density + 0.5f);
	}

	public int getWindowWidth() {
		return getWindowRect().width();
	}

	public int getWindowHeight() {
		return getWindowRect().height();
	}

	// Navigation

	@Override
	public void startActivity(Class activityClass, Object... args) {
		super.startActivity(activityClass, args);
	}

	/**
	 * Shows a flow interstitial first, when the server has one and the user is not premium.
	 */
	public void startActivityWithInterstitial(final Class activityClass, final Object arg) {
		// Subscribers skip the interstitials by getting an empty list.
		ArrayList<Advert> adverts = isPremium() ? new ArrayList<Advert>() : API.getAdverts(this, "FlowInterstitial");
		if (adverts.size() == 0) {
			startActivity(activityClass, arg);
			return;
		}
		// The listener waits for request code 4321, removes itself and then opens the target,
		// whatever the result code.
		addOnActivityResultListener(new OnActivityResultListener() {
			public void onActivityResult(int requestCode, int resultCode, Intent data) {
				if (requestCode == 4321) {
					removeOnActivityResultListener(this);
					startActivity(activityClass, arg);
				}
			}
		});
		Intent intent = new Intent(this, InterstitialActivity.class);
		// The adverts reach the interstitial screen through a ParcelableReference.
		intent.putExtra("arg0", new ParcelableReference(this, adverts));
		startActivityForResult(intent, 4321);
	}

	public void playVideo(News news, Tag tag, int index) {
		// The arguments go in the order tag, index, news.
		startActivity(VideoActivity.class, tag, index, news);
	}

	public void openBrowser(String url) {
		openBrowser(this, url, null);
	}

	public static void openBrowser(Context context, String url, String referer) {
		Intent intent = new Intent(context, InternalBrowser.class);
		intent.putExtra("browser.intent.extra.URL", url);
		intent.putExtra("browser.intent.extra.REFERER", referer);
		// Starting an activity from a context that is not an activity needs a new task.
		if (!(context instanceof android.app.Activity))
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(intent);
	}

	public static void openDetails(android.app.Activity activity) {
		platformRequest(activity, Market.getDetailsUri(activity));
	}

	public static boolean isMarketSupported(Context context) {
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(Market.getDetailsUri(context)));
		// True when some installed app handles the store link.
		return context.getPackageManager().queryIntentActivities(intent, 0).size() > 0;
	}

	public Uri getUri(Tag tag, News news) {
		// The news's share link, or else the app's store page.
		return Uri.parse(news != null && news.shareLink != null ? news.shareLink : Market.getDetailsUri(this));
	}

	public void setNdefPushMessage(Uri uri) {
		NfcAdapter nfc = NfcAdapter.getDefaultAdapter(this);
		if (nfc != null) {
			// Android Beam is gone from recent platforms, so it is reached only where it exists.
			try {
				// A null uri passes a null message, which clears the one set before.
				NdefMessage message = uri != null ? new NdefMessage(NdefRecord.createUri(uri)) : null;
				// Looked up by reflection; any failure is logged and Beam is skipped.
				NfcAdapter.class.getMethod("setNdefPushMessage", NdefMessage.class, android.app.Activity.class, android.app.Activity[].class).invoke(nfc, message, this, new android.app.Activity[0]);
			} catch (Exception e) {
				Log.d("No Android Beam: " + e);
			}
		}
	}

	// Dialogs

	public void showDialog(Dialog dialog, String name) {
		// Logged to the stats under name before showing.
		Stats.onOpenDialog(name, false);
		showDialog(dialog);
	}

	public Dialog showWebView(String title, String url, View extra, String name) {
		LinearLayout layout = new LinearLayout(this);
		layout.setOrientation(LinearLayout.VERTICAL);
		WebView webview = new WebView(this);
		// JavaScript is on for the loaded page; the extra view, if given, sits under it.
		webview.getSettings().setJavaScriptEnabled(true);
		webview.loadUrl(url);
		layout.addView(webview, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
		if (extra != null)
			layout.addView(extra);
		// Only a close button; the dialog is returned so callers can hook its dismissal.
		Dialog dialog = new AlertDialog.Builder(this).setTitle(title).setView(layout).setPositiveButton(R.string.close, null).create();
		showDialog(dialog, name);
		return dialog;
	}

	public void showFontChooser() {
		CharSequence[] items = new CharSequence[FONT_SIZES.length];
		int checked = 0;
		for (int i = 0; i < items.length; i++) {
			// Each choice repeats the same label, drawn at its own size in dp.
			SpannableString item = new SpannableString(getString(R.string.options_fonts));
			item.setSpan(new AbsoluteSizeSpan((int) FONT_SIZES[i], true), 0, item.length(), 0);
			items[i] = item;
			// The current size is preselected; a size not in the list leaves the first one
			// checked.
			if (FONT_SIZES[i] == getFontSize())
				checked = i;
		}
		showDialog(new AlertDialog.Builder(this).setTitle(R.string.options_fonts).setSingleChoiceItems(items, checked, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				// Stored for all screens and applied here at once; other screens pick it up in
				// onResume.
				getSharedPreferences().edit().putFloat("font_size", FONT_SIZES[which]).apply();
				m_fontSize = FONT_SIZES[which];
				onFontSizeChanged();
				dialog.dismiss();
			}
		}).create(), "fonts");
	}

	public void showExtend(final Tag tag) {
		// The tag's links by title; choosing one logs it and opens its url in the internal
		// browser.
		final ArrayList<Link> links = API.getLinks(this, tag);
		CharSequence[] items = new CharSequence[links.size()];
		for (int i = 0; i < items.length; i++)
			items[i] = links.get(i).title;
		showDialog(new AlertDialog.Builder(this).setTitle(R.string.options_extend).setItems(items, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				Stats.onOpenLink(tag, links.get(which));
				openBrowser(links.get(which).url);
			}
		}).create(), "extend");
	}

	/**
	 * The moods to rate a news with; choosing the current one again changes nothing.
	 */
	public Dialog showMoods(final News news) {
		final ArrayList<Mood> moods = API.getMoods(this);
		// Each row shows the mood's name with its icon on the left.
		ArrayAdapter<Mood> adapter = new ArrayAdapter<Mood>(this, android.R.layout.select_dialog_singlechoice, moods) {
			public View getView(int position, View convertView, ViewGroup parent) {
				TextView view = (TextView) super.getView(position, convertView, parent);
				view.setText(moods.get(position).name);
				view.setCompoundDrawablesWithIntrinsicBounds(new android.graphics.drawable.BitmapDrawable(getResources(), moods.get(position).icon), null, null, null);
				view.setCompoundDrawablePadding(dip(8));
				return view;
			}
		};
		// rate is 1-based and 0 when unrated, so rate - 1 preselects the current mood, or none at
		// -1.
		final int rate = getNewsRate(news);
		Dialog dialog = new AlertDialog.Builder(this).setSingleChoiceItems(adapter, rate - 1, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				// Going from rate 2 to the fourth row unrates 2, then rates 4; an unrated news is
				// rated straight away.
				if (which + 1 != rate) {
					if (rate != 0) {
						unrateNews(news, rate);
						Stats.onUnrateNews(news, rate);
					}
					rateNews(news, which + 1);
					Stats.onRateNews(news, which + 1);
				}
				dialog.dismiss();
			}
		}).create();
		showDialog(dialog, "moods");
		return dialog;
	}

	/**
	 * The Facebook comments of a news, whose count is read again once the page is closed.
	 */
	public void showComments(final News news, final NewsAdapter adapter) {
		// The comments page of the API, given the encoded share link as href.
		String url = API.getUrl("comments") + "?href=" + Uri.encode(news.shareLink);
		showWebView(news.title, url, null, "comments").setOnDismissListener(new DialogInterface.OnDismissListener() {
			public void onDismiss(DialogInterface dialog) {
				// The count may have changed while the page was open.
				adapter.updateComments(news);
			}
		});
	}

	public boolean canComment() {
		// Off in the China region, and when API.getString gives an empty facebook value.
		return !isChina() && API.getString("facebook").length() > 0;
	}

	public boolean canComment(News news) {
		return canComment() && news.shareLink != null;
	}

	// Speech

	public void startSpeak(final String text, final Locale locale) {
		// Stops any speech in progress but keeps the engine for reuse.
		stopSpeak(false);
		m_speaking = true;
		if (m_tts == null) {
			// The engine is created once; the first text is spoken only after it reports ready,
			// and a failed start ends the speaking state.
			m_tts = new TextToSpeech(this, new TextToSpeech.OnInitListener() {
				public void onInit(int status) {
					if (status == TextToSpeech.SUCCESS)
						speak(text, locale);
					else
						onSpeakDone();
				}
			});
			// Done and error both end the speaking state.
			m_tts.setOnUtteranceProgressListener(new UtteranceProgressListener() {
				public void onStart(String id) {}

				public void onDone(String id) {
					onSpeakDone();
				}

				public void onError(String id) {
					onSpeakDone();
				}
			});
		} else
			speak(text, locale);
		// Rebuilds the menu so it can reflect isSpeaking.
		supportInvalidateOptionsMenu();
	}

	private void speak(String text, Locale locale) {
		// A null locale keeps the engine's current language.
		if (locale != null)
			m_tts.setLanguage(locale);
		// QUEUE_FLUSH drops anything still queued; the id tags the utterance for the progress
		// listener.
		m_tts.speak(text, TextToSpeech.QUEUE_FLUSH, null, "news");
	}

	private void onSpeakDone() {
		// Progress callbacks can arrive off the main thread, so the state and menu change are
		// posted to it.
		runOnUiThread(new Runnable() {
			public void run() {
				m_speaking = false;
				supportInvalidateOptionsMenu();
			}
		});
	}

	public void stopSpeak(boolean shutdown) {
		if (m_tts != null) {
			m_tts.stop();
			// shutdown releases the engine; the next startSpeak creates a new one.
			if (shutdown) {
				m_tts.shutdown();
				m_tts = null;
			}
		}
		// The menu is rebuilt only when speaking actually stops.
		if (m_speaking) {
			m_speaking = false;
			supportInvalidateOptionsMenu();
		}
	}

	public boolean isSpeaking() {
		return m_speaking;
	}

	// Display options

	public boolean isNightMode() {
		// Defaults to the darkness of the application theme.
		return getSharedPreferences().getBoolean("night", isBlackByDefault());
	}

	public void setNightMode(boolean night) {
		getSharedPreferences().edit().putBoolean("night", night).apply();
		// The new theme needs a new screen; other screens follow in onResume.
		recreate();
	}

	public boolean isBlack() {
		// The current theme counts as dark when it is not marked light.
		return !isThemeFlag(getTheme(), android.support.v7.appcompat.R.attr.isLightTheme);
	}

	/**
	 * True when the application theme itself is dark.
	 */
	public boolean isBlackByDefault() {
		Resources.Theme theme = getResources().newTheme();
		// Without an application theme the default is light.
		if (getApplicationInfo().theme == 0)
			return false;
		theme.applyStyle(getApplicationInfo().theme, true);
		return !isThemeFlag(theme, android.support.v7.appcompat.R.attr.isLightTheme);
	}

	public float getFontSize() {
		return getSharedPreferences().getFloat("font_size", FONT_SIZES[2]);
	}

	protected void onFontSizeChanged() {}

	public boolean hasLinks() {
		return getSharedPreferences().getBoolean("links", true);
	}

	public void setLinks(boolean links) {
		getSharedPreferences().edit().putBoolean("links", links).apply();
		// The article text is laid out again, as for a new font size.
		onFontSizeChanged();
	}

	public boolean isAutosort() {
		return getSharedPreferences().getBoolean("autosort", false);
	}

	public void setAutosort(boolean autosort) {
		getSharedPreferences().edit().putBoolean("autosort", autosort).apply();
		// Turning autosort on sorts the live list by name once; the list is saved and the screens
		// reset either way.
		if (autosort)
			Collections.sort(getFavorites(), Tag.ORDER_BY_NAME);
		saveFavorites();
		notifyTagsReset();
	}

	public boolean isMagEnabled() {
		// On by default for tablets only.
		return getSharedPreferences().getBoolean("mag", isTablet());
	}

	public boolean hasCounters() {
		return getSharedPreferences().getBoolean("counters", true);
	}

	public int getSessionCount() {
		return SplashActivity.getSessionCount(this);
	}

	public int getInstallVersion() {
		return SplashActivity.getInstallVersion(this);
	}

	// Editions and launchers

	public boolean isRainbow() {
		return com.samsung.Rainbow.isRainbow(this);
	}

	public boolean isLeftpage() {
		return com.acer.leftpage.Leftpage.isEnabled(this);
	}

	public boolean isBlinkfeed() {
		return com.htc.blinkfeed.Blinkfeed.isEnabled(this);
	}

	/**
	 * Opened from the launcher's page left of the home screen.
	 */
	public boolean isMinus1() {
		return "minus1".equals(getSource());
	}

	public static boolean isChina() {
		// Uses the region from API, while the Chinese checks below use the device locale.
		return "CN".equals(API.getRegionCode());
	}

	public boolean isIndia() {
		return "IN".equals(API.getRegionCode());
	}

	public static boolean isChinese() {
		return "zh".equals(Locale.getDefault().getLanguage());
	}

	public static boolean isSimplifiedChinese() {
		String country = Locale.getDefault().getCountry();
		// Chinese outside Taiwan, Hong Kong and Macao counts as simplified.
		return isChinese() && !country.equals("TW") && !country.equals("HK") && !country.equals("MO");
	}

	public static boolean isTraditionalChinese() {
		return isChinese() && !isSimplifiedChinese();
	}

	// Premium and billing

	public boolean isPremium() {
		return isPremium(this);
	}

	public static boolean isPremium(Context context) {
		// Premium means owning any one of the subscriptions.
		return isSubscribed(context);
	}

	public static boolean isSubscribed(Context context) {
		// Any one of the SKUS purchased is enough.
		for (String sku : SKUS)
			if (getBillingClient(context).isPurchased(sku))
				return true;
		return false;
	}

	public static String getSubscriptionStatus(Context context) {
		// A non-subscriber gets the plain summary; a subscriber gets the title with month or year.
		if (!isSubscribed(context))
			return context.getString(R.string.settings_subscription_summary);
		BillingClient billing = getBillingClient(context);
		// Both products ending in 2 count as yearly; any other purchase shows as monthly.
		boolean yearly = billing.isPurchased("subscription2") || billing.isPurchased("promo2");
		return context.getString(R.string.subscription_title, context.getString(R.string.app_name)) + " (" + context.getString(yearly ? R.string.subscription_year : R.string.subscription_month) + ")";
	}

	/**
	 * The store is missing from the editions for China.
	 */
	public static boolean isBillingSupported(Context context) {
		return !isChina();
	}

	public static synchronized BillingClient getBillingClient(Context context) {
		// Built on the application context, so the shared client keeps no screen alive; the
		// synchronized method gives every thread the same client.
		if (BILLING == null)
			BILLING = new BillingClient(context.getApplicationContext());
		return BILLING;
	}

	// Favourites

	public void registerTagsObserver(TagsObserver observer) {
		// Null and duplicate registrations are ignored.
		if (observer != null && !TAGS_OBSERVERS.contains(observer))
			TAGS_OBSERVERS.add(observer);
	}

	public void unregisterTagsObserver(TagsObserver observer) {
		TAGS_OBSERVERS.remove(observer);
	}

	private static ArrayList<TagsObserver> tagsObservers() {
		// Notifying over a copy lets an observer register or unregister during a callback without
		// disturbing the loop.
		return new ArrayList<TagsObserver>(TAGS_OBSERVERS);
	}

	/**
	 * The live list of favourites, without the fake ones.
	 */
	public ArrayList<Tag> getFavorites() {
		synchronized (BaseActivity.class) {
			// Loaded once per process and shared; callers change this list in place.
			if (FAVORITES == null)
				FAVORITES = Database.loadFavorites(this);
			return FAVORITES;
		}
	}

	/**
	 * A new list; the fake favourites come first.
	 */
	public ArrayList<Tag> getFavorites(boolean withFake) {
		ArrayList<Tag> favorites = new ArrayList<Tag>(getFavorites());
		// The new list holds the same Tag objects as the live one, so changing a tag through it
		// changes the favourite.
		if (withFake)
			favorites.addAll(0, Database.loadFakeFavorites(this));
		return favorites;
	}

	private void saveFavorites() {
		// Skipped while disk writes are off, though the list in memory still changes.
		if (DISK_WRITE)
			Database.saveFavorites(this, getFavorites());
	}

	public boolean isFavorite(Tag tag) {
		// Fake favourites are flagged in the database; real ones are looked up in the live list by
		// equals.
		return tag.isFake() ? isFakeFavorite(tag) : getFavorites().contains(tag);
	}

	public boolean isFakeFavorite(Tag tag) {
		return Database.isFakeFavorite(this, tag.id);
	}

	public Tag getFakeFavorite(int id) {
		return Database.loadFakeFavorite(this, id);
	}

	public void addFavorite(Tag tag) {
		// A fake favourite is only flagged; a real one already listed returns here without telling
		// the server or observers.
		if (tag.isFake())
			Database.setFakeFavorite(this, tag.id, true);
		else if (!getFavorites().contains(tag)) {
			getFavorites().add(tag);
			saveFavorites();
		} else
			return;
		// Then the server, the observers and the scan tile learn of the new tag.
		API.addTag(this, tag);
		for (TagsObserver observer : tagsObservers())
			observer.onTagAdded(tag);
		updateScanTag();
	}

	public void removeFavorite(Tag tag) {
		// A real tag that was not listed returns early; fake ones always go on to notify.
		if (tag.isFake())
			Database.setFakeFavorite(this, tag.id, false);
		else if (getFavorites().remove(tag))
			saveFavorites();
		else
			return;
		API.removeTag(this, tag);
		for (TagsObserver observer : tagsObservers())
			observer.onTagRemoved(tag);
		updateScanTag();
	}

	public void moveFavorite(Tag tag, int position) {
		ArrayList<Tag> favorites = getFavorites();
		int i = favorites.indexOf(tag);
		if (i != -1) {
			// position counts in the list without the tag: moving A to 2 in [A, B, C] gives [B, C,
			// A].
			favorites.add(position, favorites.remove(i));
			saveFavorites();
			notifyTagsReset();
		}
	}

	/**
	 * Stores a favourite as the server or the home screen gave it back: newer name, articles and
	 * tile layout, keeping the stored values it lacks.
	 */
	public void updateFavorite(Tag tag) {
		if (tag.isFake()) {
			// Only current favourites are updated; a tag no longer flagged or listed is ignored.
			if (!isFakeFavorite(tag))
				return;
			Database.saveFakeFavorite(this, Tag.updateTag(tag, getFakeFavorite(tag.id)));
		} else {
			ArrayList<Tag> favorites = getFavorites();
			int i = favorites.indexOf(tag);
			if (i == -1)
				return;
			// The merged tag replaces the stored one in place, keeping its position in the list.
			favorites.set(i, Tag.updateTag(tag, favorites.get(i)));
			saveFavorites();
		}
		for (TagsObserver observer : tagsObservers())
			observer.onTagUpdated(tag);
		// Callers can turn this off with setUpdateScanTag while updating many tags.
		if (m_updateScanTag)
			updateScanTag();
	}

	/**
	 * Puts every tile back to its default place and size, stores the list and tells the screens.
	 */
	public void resetFavorites(boolean notify) {
		// Fake favourites are included; -1 asks for the automatic place and size.
		for (Tag tag : getFavorites(true)) {
			tag.position = -1;
			tag.width = -1;
			tag.height = -1;
			// Fake ones are stored one by one; the real ones are saved together below.
			if (tag.isFake())
				Database.saveFakeFavorite(this, tag);
		}
		saveFavorites();
		if (notify)
			notifyTagsReset();
	}

	private static void notifyTagsReset() {
		for (TagsObserver observer : tagsObservers())
			observer.onTagsReset();
	}

	public void setDiskWrite(boolean enabled) {
		DISK_WRITE = enabled;
		// Re-enabling writes the list at once; while disabled, the call writes nothing.
		saveFavorites();
	}

	public static void clearFavorites(Context context) {
		synchronized (BaseActivity.class) {
			// The cache is dropped so the next getFavorites loads from the database again.
			Database.saveFavorites(context, null);
			FAVORITES = null;
		}
	}

	public void setUpdateScanTag(boolean update) {
		m_updateScanTag = update;
	}

	/**
	 * The scan tile previews the latest articles of all favourites.
	 */
	public void updateScanTag() {
		// Nothing to do unless the scan tile, fake favourite -1001, is itself a favourite.
		if (!isFakeFavorite(getFakeFavorite(-1001)))
			return;
		ArrayList<News> news = new ArrayList<News>();
		// Articles of all real favourites, each taken once and null slots skipped, then sorted by
		// date for Tag.getFlow.
		for (Tag tag : getFavorites())
			for (News item : tag.flow)
				if (item != null && !news.contains(item))
					news.add(item);
		Collections.sort(news, News.ORDER_BY_DATE);
		Tag scan = getFakeFavorite(-1001);
		scan.flow = Tag.getFlow(news, 3);
		// Only observers hear of it; the scan tile is not stored here.
		for (TagsObserver observer : tagsObservers())
			observer.onTagUpdated(scan);
	}

	public boolean hasNotifications(Tag tag) {
		// One switch per tag in the notifs preferences, keyed by its API tag id followed by .push.
		return getSharedPreferences("notifs").getBoolean(API.getTagId(tag.id) + ".push", false);
	}

	public void setNotifications(Tag tag, boolean enabled) {
		getSharedPreferences("notifs").edit().putBoolean(API.getTagId(tag.id) + ".push", enabled).apply();
	}

	// Saved and read news

	public void registerNewsObserver(NewsObserver observer) {
		if (!NEWS_OBSERVERS.contains(observer))
			NEWS_OBSERVERS.add(observer);
	}

	public void unregisterNewsObserver(NewsObserver observer) {
		NEWS_OBSERVERS.remove(observer);
	}

	private static ArrayList<NewsObserver> newsObservers() {
		return new ArrayList<NewsObserver>(NEWS_OBSERVERS);
	}

	/**
	 * Loaded once; the newest saved article comes first.
	 */
	public ArrayList<News> getSavedNews() {
		synchronized (BaseActivity.class) {
			if (SAVED == null)
				SAVED = Database.loadNews(this);
			return SAVED;
		}
	}

	/**
	 * The topics of the saved news, the most frequent first.
	 */
	public ArrayList<Tag> getSavedNewsTags() {
		ArrayList<Tag> tags = new ArrayList<Tag>();
		// Iterates a copy and counts how many saved articles carry each tag: two articles tagged
		// X, one of them also tagged Y, give X 2 and Y 1.
		for (News news : new ArrayList<News>(getSavedNews()))
			for (Tag tag : news.tags) {
				int i = tags.indexOf(tag);
				if (i == -1) {
					// A fresh tag per topic, so the counts do not touch the articles' own tags.
					tags.add(Tag.makeTag(this, tag.id, tag.name, tag.regionId, null));
					tags.get(i = tags.size() - 1).count = 0;
				}
				tags.get(i).count++;
			}
		Collections.sort(tags, Tag.ORDER_BY_COUNT);
		return tags;
	}

	public boolean isSavedNews(News news) {
		return getSavedNews().contains(news);
	}

	public void saveNews(News news) {
		if (!isSavedNews(news)) {
			// Added at the head, the whole list is written, then observers are told; saving the
			// same news twice does nothing.
			getSavedNews().add(0, news);
			Database.saveNews(this, getSavedNews());
			for (NewsObserver observer : newsObservers())
				observer.onNewsSaved(news);
		}
	}

	public void deleteNews(News news) {
		// Only a news actually removed is written and announced.
		if (getSavedNews().remove(news)) {
			Database.saveNews(this, getSavedNews());
			for (NewsObserver observer : newsObservers())
				observer.onNewsDeleted(news);
		}
	}

	public void deleteAllNews() {
		// Runs over a copy, since deleteNews removes from the list; each deletion is announced.
		for (News news : new ArrayList<News>(getSavedNews()))
			deleteNews(news);
	}

	public static void clearSavedNews(Context context) {
		synchronized (BaseActivity.class) {
			Database.saveNews(context, null);
			SAVED = null;
		}
	}

	private int getNewsFlags(News news) {
		synchronized (BaseActivity.class) {
			if (FLAGS == null)
				FLAGS = Database.loadNewsFlags(this);
			// A news with no entry has flags 0, so it is unread and unrated.
			return FLAGS.get(news.id);
		}
	}

	private void setNewsFlags(News news, int flags) {
		synchronized (BaseActivity.class) {
			// FLAGS must already be loaded; every caller reads the flags through getNewsFlags
			// first.
			FLAGS.put(news.id, flags);
			Database.saveNewsFlags(this, FLAGS, 1000);
		}
	}

	public static void clearNewsFlags(Context context) {
		synchronized (BaseActivity.class) {
			Database.saveNewsFlags(context, null, 0);
			FLAGS = null;
		}
	}

	public boolean isReadNews(News news) {
		// Flags 0x103, for example, mean read and rated 3.
		return (getNewsFlags(news) & READ) != 0;
	}

	public void readNews(News news, Tag tag) {
		int flags = getNewsFlags(news);
		// Only the first read is recorded and counted.
		if ((flags & READ) == 0) {
			setNewsFlags(news, flags | READ);
			if (TagNav.isEnabled(this))
				TagNav.read(this, news);
			Stats.onReadNews(news, tag);
		}
	}

	public int getNewsRate(News news) {
		// The low byte: 0 when unrated, else the 1-based rate.
		return getNewsFlags(news) & 0xff;
	}

	public void rateNews(News news, int rate) {
		// Keeps the read bit: 0x103 rated 5 becomes 0x105. The news's own counters and the server
		// are updated as well.
		setNewsFlags(news, (getNewsFlags(news) & ~0xff) | rate);
		news.ratings++;
		// rates holds one counter per mood, at index rate - 1.
		news.rates[rate - 1]++;
		API.rateNews(this, news, rate);
		if (TagNav.isEnabled(this))
			TagNav.rate(this, news);
		for (NewsObserver observer : newsObservers())
			observer.onNewsRated(news, rate);
	}

	public void unrateNews(News news, int rate) {
		setNewsFlags(news, getNewsFlags(news) & ~0xff);
		// The counters never go below 0.
		news.ratings = Math.max(news.ratings - 1, 0);
		news.rates[rate - 1] = Math.max(news.rates[rate - 1] - 1, 0);
		API.unrateNews(this, news, rate);
		for (NewsObserver observer : newsObservers())
			observer.onNewsUnrated(news, rate);
	}

	public void shareNews(News news) {
		if (TagNav.isEnabled(this))
			TagNav.share(this, news);
	}

	/**
	 * Developer option: shows the news as a breaking news notification.
	 */
	public void pushNews(News news) {
		// Sent to NotificationService as a breaking news push for tag -1003, with the news title
		// as message.
		Intent intent = new Intent(this, NotificationService.class);
		intent.setAction(NotificationService.ACTION_PUSH);
		intent.putExtra("TagId", "" + API.getTagId(-1003));
		intent.putExtra("TagName", getString(R.string.tag_breaking_news));
		intent.putExtra("Message", news.title);
		startService(intent);
	}

	// Providers filter: a provider whose filter flag is set is left out of the flows.

	public ArrayList<Provider> getFilter() {
		// Loaded once; holds each provider the user changed, with its filter flag.
		synchronized (BaseActivity.class) {
			if (FILTER == null)
				FILTER = Database.loadFilter(this);
			return FILTER;
		}
	}

	public Provider getProvider(int id) {
		for (Provider provider : getFilter())
			if (provider.id == id)
				return provider;
		return null;
	}

	public boolean isFiltered(Provider provider) {
		// A provider that is not listed is not filtered.
		int i = getFilter().indexOf(provider);
		return i != -1 && getFilter().get(i).filter;
	}

	public void selectProvider(Provider provider) {
		setFiltered(provider, false);
	}

	public void unselectProvider(Provider provider) {
		setFiltered(provider, true);
	}

	private void setFiltered(Provider provider, boolean filter) {
		ArrayList<Provider> providers = getFilter();
		int i = providers.indexOf(provider);
		// An unknown provider is added as given; for a known one the stored copy is changed, not
		// the argument.
		if (i == -1)
			providers.add(provider);
		else
			provider = providers.get(i);
		provider.filter = filter;
		// The whole filter is written on each change.
		Database.saveFilter(this, providers);
	}

	public static void clearFilter(Context context) {
		synchronized (BaseActivity.class) {
			Database.saveFilter(context, null);
			FILTER = null;
		}
	}

	// Adverts

	/**
	 * The banner shown last.
	 */
	public Advert getAdvert() {
		return m_advert;
	}

	/**
	 * Requests the adverts in turn into the view of that id until one loads; premium users get
	 * none. With keep set, an advert already placed there stays. Returns whether a request started.
	 */
	public boolean setupAdvert(int id, ArrayList<Advert> adverts, ArrayList<Tag> tags, boolean keep) {
		ViewGroup parent = (ViewGroup) findViewById(id);
		if (parent == null)
			return false;
		// With keep, an advert already in that container stays and counts as started.
		if (keep && m_adverts.get(id) != null)
			return true;
		// Otherwise the container's current advert is detached before anything else happens.
		AdvertView old = m_adverts.get(id);
		if (old != null) {
			m_adverts.remove(id);
			old.detach();
		}
		// Subscribers and empty lists leave the container hidden.
		if (isPremium() || adverts == null || adverts.size() == 0) {
			parent.setVisibility(View.GONE);
			return false;
		}
		ArrayList<String> keywords = new ArrayList<String>();
		// Tag names are passed to the advert as keywords.
		if (tags != null)
			for (Tag tag : tags)
				keywords.add(tag.name);
		requestAdvert(parent, id, adverts, 0, keywords);
		return true;
	}

	private void requestAdvert(final ViewGroup parent, final int id, final ArrayList<Advert> adverts, final int index, final ArrayList<String> keywords) {
		// Every advert failed: the container is hidden and, on an interstitial screen, the
		// interstitial closes.
		if (index >= adverts.size()) {
			parent.setVisibility(View.GONE);
			if (this instanceof InterstitialActivity)
				((InterstitialActivity) this).interstitialClosed();
			return;
		}
		final Advert advert = adverts.get(index);
		int type = Advert.getType(advert.type);
		// Defaults for the advert's id and type, used where info1 or info2 is null.
		String[] params = AdvertView.getDefaultParams(this, advert.id, type);
		AdvertView view = AdvertView.createAdvertView(this, advert.id, type);
		view.setKeywords(keywords);
		view.setTag(advert);
		view.setListener(new AdvertListener() {
			public void onSuccess(AdvertView view) {
				Stats.onAdvertRequest(advert, true, view.getName(), view.getRequestTime());
				// A view replaced since its request only logs its result.
				if (m_adverts.get(id) != view)
					return;
				parent.setVisibility(View.VISIBLE);
				// A banner is remembered for getAdvert; an interstitial tells its screen whether
				// it closes by itself.
				if (!view.isInterstitial())
					m_advert = advert;
				else if (BaseActivity.this instanceof InterstitialActivity)
					((InterstitialActivity) BaseActivity.this).interstitialShown(view.isAutoclose());
			}

			public void onFailure(AdvertView view) {
				Stats.onAdvertRequest(advert, false, view.getName(), view.getRequestTime());
				if (m_adverts.get(id) == view) {
					// Falls through to the next advert of the list.
					view.detach();
					requestAdvert(parent, id, adverts, index + 1, keywords);
				}
			}
		});
		// Stored before attach and request, so that callbacks, even immediate ones, pass the
		// identity check.
		m_adverts.put(id, view);
		parent.setVisibility(View.VISIBLE);
		view.attach(parent);
		view.request(advert.info1 != null ? advert.info1 : params[0], advert.info2 != null ? advert.info2 : params[1]);
	}

	/**
	 * Affiliation adverts of an article page, requested in turn with the article's link.
	 */
	public void setupAffiliation(View page, int id, ArrayList<Advert> adverts, News news) {
		ViewGroup parent = page != null ? (ViewGroup) page.findViewById(id) : null;
		if (parent == null)
			return;
		// The page may still show an earlier article's affiliation; it is cleared and hidden until
		// one loads.
		parent.removeAllViews();
		parent.setVisibility(View.GONE);
		if (!isPremium() && adverts != null)
			requestAffiliation(parent, adverts, 0, news);
	}

	private void requestAffiliation(final ViewGroup parent, final ArrayList<Advert> adverts, final int index, final News news) {
		if (index >= adverts.size())
			return;
		final Advert advert = adverts.get(index);
		AffiliationAdvertView view = AdvertView.createAffiliationAdvertView(this, advert.id);
		// An advert with no affiliation view is skipped at once.
		if (view == null) {
			requestAffiliation(parent, adverts, index + 1, news);
			return;
		}
		String[] params = AdvertView.getDefaultParams(this, advert.id, Advert.getType(advert.type));
		view.setListener(new AffiliationAdvertListener() {
			public void onSuccess(final AffiliationAdvertView view) {
				// Results are moved onto the UI thread before any view is touched.
				runOnUiThread(new Runnable() {
					public void run() {
						Stats.onAdvertRequest(advert, true, view.getName(), 0);
						parent.removeAllViews();
						view.attach(parent);
						parent.setVisibility(View.VISIBLE);
					}
				});
			}

			public void onFailure(final AffiliationAdvertView view) {
				runOnUiThread(new Runnable() {
					public void run() {
						Stats.onAdvertRequest(advert, false, view.getName(), 0);
						requestAffiliation(parent, adverts, index + 1, news);
					}
				});
			}
		});
		// The article's link goes with the ad space, which defaults as in requestAdvert.
		view.request(advert.info1 != null ? advert.info1 : params[0], news.link);
	}

	private String getAdSpaceId(Advert advert) {
		// info1 when given, else the first default parameter.
		return advert.info1 != null ? advert.info1 : NativeAds.getDefaultParams(this, advert.id)[0];
	}

	/**
	 * Loads ahead the native ads that can wait in a cache.
	 */
	public void prefetchNativeAds(ArrayList<Advert> adverts) {
		if (!isPremium())
			for (Advert advert : adverts) {
				NativeAd ad = NativeAds.createNativeAd(this, advert.id);
				// Only adverts with a native implementation are fetched.
				if (ad != null)
					ad.prefetch(this, getAdSpaceId(advert));
			}
	}

	/**
	 * Fills the native ad slots of a flow (off the main thread: requests wait for their ad). A slot
	 * no ad fills is taken out.
	 */
	public void setupNativeAds(ArrayList<News> flow, ArrayList<Advert> adverts) {
		// Runs backwards, so removing a slot does not shift the slots still to visit.
		for (int i = flow.size() - 1; i >= 0; i--) {
			News slot = flow.get(i);
			if (slot == null || !slot.isNativeAd())
				continue;
			News ad = null;
			// Tries the adverts in order until one returns an ad; for a premium user the loop
			// never runs, so the slot is removed.
			for (int j = 0; ad == null && !isPremium() && j < adverts.size(); j++) {
				Advert advert = adverts.get(j);
				// A slot with advertId 0 takes any advert; otherwise only the advert of that id.
				NativeAd nativeAd = slot.advertId == 0 || slot.advertId == advert.id ? NativeAds.createNativeAd(this, advert.id) : null;
				if (nativeAd != null) {
					// Waits for the ad to arrive or fail, which is why this runs off the main
					// thread.
					ad = nativeAd.request(this, getAdSpaceId(advert));
					// Each request is logged with the slot's index.
					Stats.onAdvertRequest(advert, i, ad != null, nativeAd.getName(), nativeAd.getRequestTime());
				}
			}
			// The ad replaces the slot; a slot left unfilled is removed.
			if (ad != null)
				flow.set(i, ad);
			else
				flow.remove(i);
		}
	}
}
