/*
 * Shows a catalog of tags grouped into named categories, one swipeable grid per category, plus a
 * search page for tags, with a region picker in the action bar. On start it loads regions and the
 * catalog, or first starts a session when the launching link carries a source. The catalog is
 * fetched in a background task and stored in m_catalog, and setupTabs builds one tab and one empty
 * grid per category; setCategory then attaches adapters lazily. Typing goes through
 * afterTextChanged, search and a delayed loadResults into setResults or addResults. The flipper
 * shows child 0 for the catalog and child 1 for search, which getCurrentTab reports as -1.
 */
package com.solvarex.appygamer;

import android.content.res.Configuration;
import android.ext.content.res.ResourcesUtils;
import android.ext.graphics.filters.DarkColorFilter;
import android.ext.graphics.filters.LightColorFilter;
import android.ext.net.HttpUtils;
import android.ext.text.format.NumberFormat;
import android.ext.util.ArrayMap;
import android.ext.widget.SliderTabStrip;
import android.ext.widget.ViewSlider;
import android.graphics.ColorFilter;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckedTextView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.solvarex.appygamer.adapters.TagsGridAdapter;
import com.solvarex.appygamer.cms.API;
import com.solvarex.appygamer.cms.Region;
import com.solvarex.appygamer.cms.Tag;
import com.solvarex.appygamer.social.RSS;
import com.solvarex.appygamer.stats.Stats;
import com.solvarex.appygamer.tasks.BaseTask;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class CatalogActivity extends SearchActivity implements SliderTabStrip.OnTabChangeListener, ViewSlider.OnViewChangeListener, TextWatcher, AdapterView.OnItemClickListener {
	/**
	 * Dims images of tags that are not favourites; populateView uses DARK_FILTER when isBlack()
	 * holds and LIGHT_FILTER otherwise.
	 */
	private static final ColorFilter LIGHT_FILTER = new LightColorFilter();
	private static final ColorFilter DARK_FILTER = new DarkColorFilter();

	/**
	 * Maps category name to its tags in tab order, so key i, tab i and slider child i all describe
	 * the same category; null until a load finishes and again after a region change.
	 */
	private ArrayMap<String, ArrayList<Tag>> m_catalog;
	private int m_regionId;
	/**
	 * Current query, at least two characters long, or null; results arriving for any other text
	 * are dropped.
	 */
	private String m_text;
	/**
	 * Set once the user taps the trailing "more" entry; later searches then also fetch RSS tags
	 * and no longer append that entry.
	 */
	private boolean m_more = false;

	// Activity 

	@Override
	protected void onCreate(Bundle state, Object[] args) {
		m_regionId = API.getRegionId();

		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);

		// The theme is set before setContentView so the layout inflates with it.
		if (isNightMode()) {
			setTheme(R.style.Theme_Black);
		}
		setContentView(R.layout.catalog);

		setActionBarButton(R.id.search, 1, R.string.options_search, R.drawable.ic_btn_search);
		findViewById(R.id.close).setOnClickListener(this);

		setActionBarButton(R.id.providers, 2, R.string.options_providers, R.drawable.ic_btn_providers);
		setActionBarElevation(0F);

		EditText edit = (EditText) findViewById(R.id.edit);
		// Keeps the RGB of the default text colour and forces alpha to 0x80, e.g. 0xFF212121
		// becomes 0x80212121 for a half-transparent hint.
		edit.setHintTextColor(0x80000000 | (edit.getTextColors().getDefaultColor() & 0xFFFFFF));
		edit.addTextChangedListener(this);
		edit.setOnEditorActionListener(this);
		edit.setImeOptions(EditorInfo.IME_ACTION_SEARCH);

		ImageButton speak = (ImageButton) findViewById(R.id.speak);
		speak.setOnClickListener(this);
		speak.setVisibility(isSpeechRecognizerEnabled() ? View.VISIBLE : View.GONE);

		// With a source in the intent data, spinner setup and catalog loading wait for the session
		// callback in startSession.
		String source = getSource();
		if (source == null) {
			setupSpinner();
			loadCatalog();
		} else {
			startSession(source);
		}
	}

	@Override
	protected void onResume(boolean restart) {
		super.onResume(restart);

		// Only on restart, because a fresh load already records the open inside setupTabs.
		if (restart) {
			Stats.onOpenCatalog(getTabName(getCurrentTab()));
		}
	}

	@Override
	public void onConfigurationChanged(Configuration config) {
		super.onConfigurationChanged(config);

		updateSpinner();

		// Rebuilds tabs at the current index; in search mode that index is -1, so the slider falls
		// back to page 0.
		if (m_catalog != null) {
			setupTabs(getCurrentTab());
		}

		ViewSlider slider = (ViewSlider) findViewById(R.id.categories);
		int l = slider.getChildCount();
		for (int i = 0; i < l; i++) {
			GridView results = (GridView) slider.getChildAt(i);
			updateLayout(results);
		}

		GridView results = (GridView) findViewById(R.id.results);
		updateLayout(results);
	}

	/**
	 * Recreates an existing adapter with the same items and comparator so its column count, width
	 * and spacing are recomputed for the new configuration; grids without an adapter are skipped.
	 */
	private void updateLayout(GridView results) {
		TagsAdapter adapter = (TagsAdapter) results.getAdapter();
		if (adapter != null) {
			TagsAdapter newAdapter = new TagsAdapter(this, adapter.getItems(), adapter.getComparator());
			setAdapter(results, newAdapter);
		}
	}

	/**
	 * The adapter's spacing is used for both gaps and the grid padding, giving equal margins
	 * around and between cells.
	 */
	private void setAdapter(GridView results, TagsAdapter adapter) {
		int spacing = adapter.getSpacing();

		results.setAdapter(adapter);
		results.setNumColumns(adapter.getNumColumns());
		results.setColumnWidth(adapter.getColumnWidth());
		results.setHorizontalSpacing(spacing);
		results.setVerticalSpacing(spacing);
		results.setPadding(spacing, spacing, spacing, spacing);
		results.setOnItemClickListener(this);
	}

	private void setupTabs(int index) {
		setActionBarElevation(0F);

		SliderTabStrip tabs = getTabsBar();
		tabs.setScrollable(true);
		tabs.removeAllTabs();

		for (String category : m_catalog.keys()) {
			tabs.addTextTab(category);
		}

		ViewSlider slider = (ViewSlider) findViewById(R.id.categories);
		slider.removeAllViews();

		// One empty grid per category; setCategory attaches each adapter only when its page or a
		// neighbour is shown.
		for (ArrayList<Tag> list : m_catalog.values()) {
			GridView results = new GridView(this, null);
			results.setClipToPadding(false);
			slider.addView(results);
		}
		slider.setOnViewChangeListener(this);
		slider.setTabs(tabs);
		slider.setCurrentView((index != -1) ? index : 0);

		tabs.setOnTabChangeListener(this);

		Stats.onOpenCatalog(getTabName(index));
	}

	private void clearTabs() {
		SliderTabStrip tabs = getTabsBar();
		tabs.removeAllTabs();

		ViewSlider slider = (ViewSlider) findViewById(R.id.categories);
		slider.removeAllViews();
	}

	/**
	 * Returns -1 while the search page is shown; otherwise the tab index, clamped to 0 when the
	 * strip reports a negative value.
	 */
	private int getCurrentTab() {
		ViewFlipper flipper = (ViewFlipper) findViewById(R.id.flipper);
		return (flipper.getDisplayedChild() == 0) ? Math.max(getTabsBar().getCurrentTab(), 0) : -1;
	}

	private String getTabName(int index) {
		// -1 gives null, a missing or empty catalog gives "", any other index the category name.
		return (index != -1) ? (m_catalog != null && m_catalog.size() > 0) ? m_catalog.keyAt(index) : "" : null;
	}

	// TabChangeListener 

	@Override
	public void onTabChanged(int index) {
		Stats.onOpenCatalog(getTabName(index));
		setCategory(index);
	}

	// ViewChangeListener 

	@Override
	public void onViewChanged(int index) {
		setCategory(index);
	}

	private void loadCatalog() {
		new BaseTask<ArrayMap<String, ArrayList<Tag>>>(this) {
			protected void onPreExecute() {
				onFilterComplete(-1);
				super.onPreExecute();
			}

			protected void doInBackground() throws Exception {
				try {
					ArrayMap<String, ArrayList<Tag>> catalog = API.getCatalog(CatalogActivity.this, m_regionId);
					// When isMinus1() holds, fake tags are removed in place from every category
					// before publishing.
					if (isMinus1()) {
						for (ArrayList<Tag> tags : catalog.values()) {
							clean(tags);
						}
					}
					publishProgress(catalog);
				} catch (Exception e) {
					// An empty catalog is still published so the tabs are rebuilt empty, and the
					// exception is rethrown for BaseTask.
					publishProgress(new ArrayMap<String, ArrayList<Tag>>());
					throw e;
				}
			}

			protected void onProgressUpdate(ArrayMap<String, ArrayList<Tag>> catalog) {
				// The activity may have been destroyed while the request ran.
				if (!isDestroyed()) {
					m_catalog = catalog;
					setupTabs(0);
				}
			}
		}.execute();
	}

	/**
	 * With rss false the results replace the grid; with rss true they are appended to it.
	 */
	private void loadResults(final String text, final boolean rss) {
		new BaseTask<ArrayList<Tag>>(this) {
			protected void onPreExecute() {
				onFilterComplete(-1);
				super.onPreExecute();
			}

			protected void doInBackground() throws Exception {
				int size = getResources().getInteger(R.integer.tags_search_size);
				ArrayList<Tag> tags = API.searchTags(CatalogActivity.this, text, size, m_regionId, true, rss);
				// Each request is capped by tags_search_size, so the combined list may hold up to
				// twice that many tags.
				if (!rss && m_more) { // more results were requested: add the RSS tags too 
					tags.addAll(API.searchTags(CatalogActivity.this, text, size, m_regionId, true, true));
				}
				publishProgress(tags);
			}

			protected void onProgressUpdate(ArrayList<Tag> tags) {
				if (!isDestroyed() && text.equals(m_text)) { // filter canceled cases 
					if (!rss) {
						setResults(tags);
					} else {
						addResults(tags);
					}
				}
			}
		}.execute();
	}

	/**
	 * Fake tags are gathered first and removed afterwards, since removing inside the for-each loop
	 * would make its iterator fail; the temporary list is created only when a fake tag exists.
	 */
	private ArrayList<Tag> clean(ArrayList<Tag> tags) {
		ArrayList<Tag> tmp = null;
		for (Tag tag : tags) {
			if (tag.isFake()) {
				if (tmp == null) {
					tmp = new ArrayList<Tag>();
				}
				tmp.add(tag);
			}
		}
		if (tmp != null) {
			tags.removeAll(tmp);
		}
		return tags;
	}

	private void setCategory(final int index) {
		// -1 is what onSearchPressed passes through onTabChanged.
		if (index == -1) { // search tab was selected 
			search(m_text);
		} else {
			SliderTabStrip tabs = getTabsBar();
			if (tabs.getTabCount() > 0) {
				tabs.setCurrentTab(index);
			}
			post(new Runnable() { public void run() { // fill the adapters of the current and neighbouring pages
				if (!isDestroyed()) {
					final ViewSlider slider = (ViewSlider) findViewById(R.id.categories);
					// Fills every page from the slider's current page to the requested one,
					// widened by one towards the target and clamped to valid children; e.g.
					// current 2, index 5, 8 children gives start min(2,4)=2 and end max(2,6)=6.
					// Current 3, index 3 gives pages 2 to 4.
					int start = Math.max(Math.min(slider.getCurrentViewIndex(), index - 1), 0);
					int end = Math.min(Math.max(slider.getCurrentViewIndex(), index + 1), slider.getChildCount() - 1);
					for (int i = start; i <= end; i++) {
						GridView results = (GridView) slider.getChildAt(i);
						TagsAdapter adapter = (TagsAdapter) results.getAdapter();
						if (adapter == null) {
							// Relies on slider child i matching catalog entry i, as built in
							// setupTabs.
							ArrayList<Tag> tags = m_catalog.valueAt(i);
							adapter = new TagsAdapter(CatalogActivity.this, tags, null);
							setAdapter(results, adapter);
						} else {
							adapter.notifyDataSetChanged();
						}
					}
					// Posted again so the animated move to the requested page runs after the
					// adapters above are in place.
					if (slider.getCurrentViewIndex() != index) {
						post(new Runnable() { public void run() {
							if (!isDestroyed()) {
								slider.setCurrentView(index, true);
							}
						}});
					}
				}
			}});
			// Passes the number of categories, so the "no tags" label appears when the catalog is
			// empty.
			onFilterComplete((m_catalog != null) ? m_catalog.size() : 0);
		}
	}

	private void search(final String text) {
		// Empty text clears the grid and the "more" state at once; other text waits 1000 ms before
		// loadResults runs.
		if ((text == null) || (text.length() == 0)) {
			GridView results = (GridView) findViewById(R.id.results);
			results.setAdapter(null);
			m_more = false;
			onFilterComplete(-1);
			_postDelayed(null, 0);
		} else {
			_postDelayed(new Runnable() { public void run() {
				loadResults(text, false);
			}}, 1000);
		}
	}

	/**
	 * Returns whether there was text to clear; setText(null) fires afterTextChanged, which resets
	 * the search.
	 */
	private boolean clear() {
		EditText edit = (EditText) findViewById(R.id.edit);
		boolean cleared;
		if (edit.getText().length() == 0) {
			cleared = false;
		} else {
			edit.setText(null);
			cleared = true;
		}
		return cleared;
	}

	private void setResults(ArrayList<Tag> tags) {
		GridView results = (GridView) findViewById(R.id.results);

		// Search results are ordered by count, unlike catalog pages, which pass no comparator.
		TagsAdapter adapter = new TagsAdapter(this, tags, Tag.ORDER_BY_COUNT);
		setAdapter(results, adapter);

		if (RSS.isEnabled(this) && !m_more) {
			// A null item is the "more" entry; onItemClick treats it as a request for RSS results.
			adapter.add(null);
		}

		Stats.onSearchResults(m_text, adapter.getItems());
		onFilterComplete(adapter.getCount());
	}

	/**
	 * Expects the adapter set by setResults; RSS tags are appended and the null "more" entry is
	 * dropped.
	 */
	private void addResults(ArrayList<Tag> tags) {
		GridView results = (GridView) findViewById(R.id.results);

		TagsAdapter adapter = (TagsAdapter) results.getAdapter();
		adapter.addAll(tags);
		adapter.remove(null);

		Stats.onSearchResults(m_text, adapter.getItems());
		onFilterComplete(adapter.getCount());
	}

	// TextWatcher 

	public void afterTextChanged(Editable s) {
		// Fewer than two characters counts as no query, and unchanged text starts no new search.
		if (s.length() < 2) {
			m_text = null;
			search(null);
		} else if (!s.toString().equals(m_text)) {
			m_text = s.toString();
			search(m_text);
		}
	}

	public void beforeTextChanged(CharSequence s, int start, int count, int after) {
		// ignored 
	}

	public void onTextChanged(CharSequence s, int start, int before, int count) {
		// ignored 
	}

	public void onFilterComplete(int count) {
		TextView empty = (TextView) findViewById(R.id.no_tags);
		// -1 (loading) keeps the label visible with no text, 0 shows the "no tags" message, and
		// any positive count hides it.
		empty.setText((count != -1) ? getString(R.string.no_tags) : null);
		empty.setVisibility((count != -1) ? (count == 0) ? View.VISIBLE : View.GONE : View.VISIBLE);
	}

	private void setFavorite(Tag tag, boolean isFavorite) {
		if (isFavorite) {
			addFavorite(tag);
			Stats.onAddFavorite(tag);
		} else {
			removeFavorite(tag);
			Stats.onRemoveFavorite(tag);
		}
	}

	private void setupSpinner() {
		final ArrayList<Region> regions;
		try {
			regions = API.getRegions(this);
		} catch (Exception e) {
			// If regions cannot be fetched the spinner is not set up and the region stays as
			// loaded.
			return;
		}
		Collections.sort(regions, Region.ORDER_BY_NAME);

		final ArrayAdapter<Region> adapter = new ArrayAdapter<Region>(this, R.layout.action_bar_spinner, android.R.id.text1, regions) {
			public View getView(int position, View convertView, ViewGroup parent) {
				View view = super.getView(position, convertView, parent);

				TextView title = (TextView) view.findViewById(R.id.title); // add title over item  
				title.setText(getTitle());

				TextView subtitle = (TextView) view.findViewById(android.R.id.text1);
				subtitle.setAlpha(0.5F);

				return view;
			}

			public View getDropDownView(int position, View convertView, ViewGroup parent) {
				View view = super.getDropDownView(position, convertView, parent);

				TextView text = (TextView) view;
				text.setTextColor(ResourcesUtils.getColorStateList(getContext(), android.R.attr.textColorPrimary));

				return view;
			}
		};
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

		getSupportActionBar().setDisplayShowTitleEnabled(false);
		getSupportActionBar().setNavigationMode(ActionBar.NAVIGATION_MODE_LIST);
		getSupportActionBar().setListNavigationCallbacks(adapter, new ActionBar.OnNavigationListener() {
			public boolean onNavigationItemSelected(int position, long id) {
				Region region = adapter.getItem(position);
				// Choosing the region already in use does nothing, so reselecting it reloads
				// nothing.
				if (region.id != m_regionId) {
					m_regionId = region.id;

					// In search mode the text is cleared and search closed first, so the new
					// catalog is shown on its tabs.
					if (getCurrentTab() == -1) {
						clear();
						onSearchClosed();
					}

					clearTabs();
					m_catalog = null;
					loadCatalog();
				}
				return true;
			}
		});
		Region region = API.getRegion(m_regionId);
		int position = regions.indexOf(region);
		getSupportActionBar().setSelectedNavigationItem(position);
	}

	private void updateSpinner() {
		View spinner = findViewById(R.id.action_bar_spinner);
		if (spinner != null) {
			TextView title = (TextView) spinner.findViewById(R.id.title);
			// Reapplies the action bar text styles after a configuration change and the same 0.5
			// subtitle alpha that getView sets.
			title.setTextAppearance(this, R.style.Widget_ActionBar_Title);

			TextView subtitle = (TextView) spinner.findViewById(android.R.id.text1);
			subtitle.setTextAppearance(this, R.style.Widget_ActionBar_Subtitle);
			subtitle.setAlpha(0.5F);
		}
	}

	private void startSession(final String source) {
		SplashActivity.startSession(this, new Runnable() { public void run() {
			// The region id is read again inside the callback, after the session has started.
			m_regionId = API.getRegionId();
			setupSpinner();
			loadCatalog();
		}}, source);
	}

	public String getSource() {
		return (getIntent().getData() != null) ? HttpUtils.getQueryParameter(getIntent().getData().toString(), "source", null) : null;
	}

	public boolean onNavigateUp() {
		navigateUp(false);
		return true;
	}

	private void navigateUp(boolean back) {
		// Back on the search page only leaves search; otherwise back, or up when isMinus1() holds,
		// finishes the activity, and plain up goes to HomeActivity.
		if (back && (getCurrentTab() == -1)) {
			onSearchClosed();
		} else if (back || shouldForceBack()) {
			finish();
		} else {
			navigateUpTo(HomeActivity.class);
		}
	}

	private boolean shouldForceBack() {
		return isMinus1();
	}

	// OnClickListener 

	protected boolean onClick(int id) {
		switch (id) {
			case R.id.close:
				// The first press clears the text; a press with empty text leaves search.
				if (!clear()) {
					onSearchClosed();
				}
				break;
			case R.id.providers:
				startActivity(ProvidersActivity.class);
				break;
			case R.id.search:
				onSearchPressed();
				break;
			case R.id.speak:
				closeSoftKeyboard();
				startSpeechRecognizer();
				break;
			default:
				return false;
		}
		return true;
	}

	// OnItemClickListener 

	@Override
	public void onItemClick(AdapterView parent, View view, int position, long id) {
		Tag tag = (Tag) parent.getItemAtPosition(position);
		if (tag == null) {
			m_more = true;
			loadResults(m_text, true);
		} else {
			CheckedTextView check = (CheckedTextView) view.findViewById(R.id.check);
			// Toggles the favourite state from the check mark, then repopulates the cell so filter
			// and check mark match.
			setFavorite(tag, !check.isChecked());

			TagsAdapter adapter = (TagsAdapter) parent.getAdapter();
			adapter.populateView(view, tag);
		}
	}

	// BackPressed interface 

	public void onBackPressed() {
		navigateUp(true);
	}

	// onSearchPressed interface 

	public void onSearchPressed() {
		setActionBarButtonVisibility(R.id.search, false);

		ViewFlipper flipper = (ViewFlipper) findViewById(R.id.flipper);
		// Both flippers switch to child 1, which getCurrentTab then reports as -1.
		flipper.setDisplayedChild(1);

		ViewFlipper flipper2 = (ViewFlipper) findViewById(R.id.flipper2);
		flipper2.setDisplayedChild(1);

		// Also reruns the search for the current m_text, if any.
		onTabChanged(-1); // switch to the search results 

		openSoftKeyboard();
	}

	private void onSearchClosed() {
		setActionBarButtonVisibility(R.id.search, true);

		ViewFlipper flipper = (ViewFlipper) findViewById(R.id.flipper);
		flipper.setDisplayedChild(0);

		ViewFlipper flipper2 = (ViewFlipper) findViewById(R.id.flipper2);
		flipper2.setDisplayedChild(0);

		// The flipper shows child 0 again, so getCurrentTab returns the tab index and that
		// category is restored.
		onTabChanged(getCurrentTab());

		closeSoftKeyboard();
	}

	// TagsAdapter 

	private class TagsAdapter extends TagsGridAdapter {
		public TagsAdapter(BaseActivity activity, ArrayList<Tag> tags, Comparator<Tag> comparator) {
			super(activity, null, activity.isTablet() ? 1 : 0);
			// The comparator is set before addAll, so the adapter already holds it when the items
			// arrive.
			setComparator(comparator);
			addAll(tags);
		}

		protected void populateView(View view, Tag tag) {
			// Changes the Tag itself, so its new count is cleared once it has been shown.
			tag.newCount = 0; // reset newCount
			super.populateView(view, tag);

			// img 
			ImageView img = (ImageView) findViewById(view, R.id.img);
			// Favourites are drawn without a filter; every other tag is dimmed.
			img.setColorFilter(!isFavorite(tag) ? (isBlack()) ? DARK_FILTER : LIGHT_FILTER : null);

			// flag 
			ImageView flag = (ImageView) findViewById(view, R.id.flag);
			flag.setVisibility(tag.isRSS() ? View.VISIBLE : View.GONE);

			// count 
			TextView count = (TextView) findViewById(view, R.id.count);
			count.setText(getQuantityString(tag, tag.count, NumberFormat.format(tag.count)));
			// Hidden when the count is zero or negative.
			count.setVisibility((tag.count > 0) ? View.VISIBLE : View.GONE);

			// check 
			CheckedTextView check = (CheckedTextView) findViewById(view, R.id.check);
			check.setChecked(isFavorite(tag));
			check.setVisibility(View.VISIBLE);
		}

		protected void performSort(ArrayList<Tag> tags, Comparator<Tag> comparator) {
			super.performSort(tags, comparator);
			// fixSort then adjusts the order produced by the base sort.
			fixSort(tags);
		}
	}
}
