/*
 * Runs a tag search screen: a text field with an autocomplete dropdown of matching tags. Each text
 * change goes through afterTextChanged, which stores the query in m_text and calls search(), which
 * posts loadResults one second later on m_handler; a newer change cancels the pending post through
 * _postDelayed, so only a pause in typing sends a request. loadResults fetches tags in a BaseTask,
 * adding an RSS search when enabled, and onProgressUpdate hands the list to setResults only if the
 * query still equals m_text. Picking a tag opens FlowActivity for it and finishes; voice input
 * fills the field and so re-enters the same path.
 */
package com.solvarex.appygamer;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.ext.support.TintManager;
import android.ext.text.format.NumberFormat;
import android.ext.widget.ArrayAdapter;
import android.ext.widget.TextViewUtils;
import android.os.Bundle;
import android.os.Handler;
import android.speech.RecognizerIntent;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.solvarex.appygamer.adapters.BaseAdapter;
import com.solvarex.appygamer.cms.API;
import com.solvarex.appygamer.cms.Tag;
import com.solvarex.appygamer.social.RSS;
import com.solvarex.appygamer.stats.Stats;
import com.solvarex.appygamer.tasks.BaseTask;

import java.util.ArrayList;
import java.util.Comparator;

public class SearchActivity extends BaseActivity implements TextWatcher, AdapterView.OnItemClickListener, TextView.OnEditorActionListener {
	/**
	 * Query last sent to search(), or null while the field is below the threshold; used to skip a
	 * repeated query and to drop results of older ones.
	 */
	private String m_text;
	private final Handler m_handler = new Handler();
	/**
	 * The one pending delayed search; posting a new one always removes this one first.
	 */
	private Runnable m_lastMessage;
	@Override
	protected void onCreate(Bundle savedInstanceState, Object[] args) {
	    setWindowAnimations(R.anim.none, R.anim.home_enter, R.anim.home_exit, R.anim.none);
	    getWindow().setSoftInputMode(
	        WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE |
	        WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
	    if (isNightMode()) {
	        setTheme(R.style.Theme_Black_Dialog);
	    }
	    setContentView(R.layout.search);
	    setActionBarButton(R.id.close, 1, R.string.close, R.drawable.ic_btn_close);
	    setActionBarButton(R.id.speak, 2, R.string.options_search, R.drawable.ic_btn_speak);
		AutoCompleteTextView auto = (AutoCompleteTextView) findViewById(R.id.edit);
		// With threshold 2, enoughToFilter is false for 0 or 1 characters, so afterTextChanged
		// clears the results instead of searching.
		auto.setThreshold(2);
		// Hint uses the text color at half opacity
		auto.setHintTextColor(0x80000000 | (auto.getTextColors().getDefaultColor() & 0x00FFFFFF));
		auto.addTextChangedListener(this);
	    auto.setDropDownBackgroundDrawable(TintManager.getDrawable(this, R.drawable.abc_popup_background_mtrl_mult));
		auto.setOnEditorActionListener(this);
		auto.setOnItemClickListener(this);
	    auto.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
	     // All four views send clicks to onClick(int id), which decides what each one does.
	     findViewById(R.id.home_as_up).setOnClickListener(this);
	    findViewById(R.id.action_bar_).setOnClickListener(this);
	    findViewById(android.R.id.content).setOnClickListener(this);
	    findViewById(R.id.close).setOnClickListener(this);
		// resetLayout runs first so isWide measures the bar with the logo at wrap content and the
		// field at its fixed width.
		resetLayout();
		updateLayout();
	}
	@Override
	protected void onResume(boolean restart) {
		super.onResume(restart);
		// Stats
		if (!(this instanceof CatalogActivity)) {
			Stats.onOpenSearch();
		}
	}
	@Override
	protected void onDestroy() {
		// Removes any pending delayed search so loadResults cannot start after the activity is
		// gone.
		_postDelayed(null, 0);
		super.onDestroy();
	}
	@Override
	public boolean isDialog() {
		return false;
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		if (!(this instanceof CatalogActivity)) {
			resetLayout();
			updateLayout();
			onResume(true);
		}
	}
	/**
	 * Restores the bar height and puts logo and field back to visible, wrap content and a fixed
	 * 400 dp width with weight 0, undoing what updateLayout changed.
	 */
	private void resetLayout() {
		// Fix height
		View action_bar = findViewById(R.id.action_bar_);
		ViewGroup.LayoutParams params = action_bar.getLayoutParams();
		params.height = getActionBarHeight();
		// Reset values
		findViewById(R.id.logo).setVisibility(View.VISIBLE);
		findViewById(R.id.speak).setVisibility(View.VISIBLE);
		LinearLayout.LayoutParams params_logo = (LinearLayout.LayoutParams) findViewById(R.id.logo).getLayoutParams();
		params_logo.width = LinearLayout.LayoutParams.WRAP_CONTENT;
		params_logo.weight = 0;
		LinearLayout.LayoutParams params_search = (LinearLayout.LayoutParams) findViewById(R.id.edit).getLayoutParams();
		params_search.width = dip(400);
		params_search.weight = 0;
	}
	/**
	 * Measures the action bar with unspecified specs, i.e. at the natural width of its children,
	 * and reports whether the window is wider; a 1080 px window and a 900 px bar give true.
	 */
	private boolean isWide() {
		int widthMeasureSpec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
		int heightMeasureSpec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
		View action_bar = findViewById(R.id.action_bar_);
		action_bar.measure(widthMeasureSpec, heightMeasureSpec);
		return getWindowWidth() > action_bar.getMeasuredWidth();
	}
	private void updateLayout() {
		boolean wide = isWide();
		// When wide, the logo stretches (width 0, weight 1) over the spare room and the field
		// keeps 400 dp; when narrow, the logo is hidden and the field stretches instead.
		View view = findViewById(wide ? R.id.logo : R.id.edit);
		LinearLayout.LayoutParams params_search = (LinearLayout.LayoutParams) view.getLayoutParams();
		params_search.width = 0;
		params_search.weight = 1;
		findViewById(R.id.logo).setVisibility(wide ? View.VISIBLE : View.GONE);
		// The speak button shows only if some activity handles the speech recognition intent.
		findViewById(R.id.speak).setVisibility(!isSpeechRecognizerEnabled() ? View.GONE : View.VISIBLE);
	}
	/**
	 * The close button is hidden while the task runs and shown again when it ends.
	 */
	private void loadResults(final String text) {
		// The RSS setting is read on the calling thread before the task starts.
		final boolean rss = RSS.isEnabled(this);
		new BaseTask<ArrayList<Tag>>(this) {
			@Override
			protected void onPreExecute() {
				super.onPreExecute();
				SearchActivity.this.setActionBarButtonVisibility(R.id.close, false);
			}
			@Override
			protected void doInBackground() throws Exception {
				// Both searches use the same limit, so with RSS on the list can hold up to twice
				// tags_search_size tags.
				int maxsize = getResources().getInteger(R.integer.tags_search_size);
				ArrayList<Tag> results = API.searchTags(SearchActivity.this, text, maxsize, 0, false, false);
				if (rss) {
					results.addAll(API.searchTags(SearchActivity.this, text, maxsize, 0, false, true));
				}					
				publishProgress(results);
			}
			@Override
			protected void onProgressUpdate(ArrayList<Tag> result) {
				// Ignore results of an outdated query
				if (!SearchActivity.this.isDestroyed() && text.equals(m_text)) {
					setResults(result);
				}
			}
			@Override
			protected void onPostExecute() {
				super.onPostExecute();
				SearchActivity.this.setActionBarButtonVisibility(R.id.close, true);
			}
		}.execute(); 
	}
	/**
	 * Chooses the photos or videos plural resource by tag type, news otherwise; count selects the
	 * plural form and countStr is the text put in it.
	 */
	protected String getQuantityString(Tag tag, int count, String countStr) {
		int resid = R.plurals.news;
		if (tag.isPhotos()) {
			resid = R.plurals.photos;
		} else if (tag.isVideos()) {
			resid = R.plurals.videos;
		}
		return getResources().getQuantityString(resid, count, countStr);
	}
	// Moves RSS and null tags to the end
	protected void fixSort(ArrayList<Tag> results) {
		// j marks the end of the unexamined part: a moved tag lands past j, so j shrinks and it is
		// not seen again, while i stays put because the next tag shifts into slot i. Example [rss
		// A, B, null]: A moves giving [B, null, A] with j 2; B is kept, i 1; null moves giving [B,
		// A, null] with j 1, and the loop ends. Moved tags keep their relative order.
		for (int i = 0, j = results.size(); i < j;) {
			Tag tag = results.get(i);
			if (tag != null && !tag.isRSS()) {
				++i;
				continue;
			}
			results.remove(tag);
			results.add(tag);
			--j;
		}
	}
	/**
	 * A null runnable only cancels the pending one; delay is in milliseconds.
	 */
	protected void _postDelayed(Runnable runnable, long delay) {
		if (m_lastMessage != null) {
			m_handler.removeCallbacks(m_lastMessage);
			m_lastMessage = null;
		}
		if (runnable != null) {
			m_handler.postDelayed(runnable, delay);
			m_lastMessage = runnable;
		}
	}
	private void search(final String text) {
		// Empty or null text detaches the adapter, which clears the dropdown, and cancels any
		// pending search.
		if (text == null || text.length() == 0) {
			AutoCompleteTextView auto = (AutoCompleteTextView) findViewById(R.id.edit);
			auto.setAdapter((ArrayAdapter) null);
			_postDelayed(null, 0);
		} else {
			// Every change reposts this, so the request is sent only after one second with no
			// further change.
			_postDelayed(new Runnable() {
				@Override public void run() {
					loadResults(text);
				}
			}, 1000);
		}
	}
	/**
	 * Returns true only if it emptied the field; setText(null) fires afterTextChanged, which
	 * clears results and cancels the pending search.
	 */
	private boolean clear() {
		AutoCompleteTextView auto = (AutoCompleteTextView) findViewById(R.id.edit);
		if (auto.getText().length() != 0) {
			auto.setText(null);
			return true;
		}
		return false;
	}
	/**
	 * Each row shows the tag name with an RSS or tag icon on the right, tinted with the text
	 * color, and a formatted, pluralised count.
	 */
	private class TagsAdapter extends BaseAdapter<Tag> {
		public TagsAdapter(BaseActivity activity, ArrayList<Tag> items, Comparator<Tag> compare) {
			super(activity, R.layout.search_item, items, compare);
		}
		@Override
		protected void populateView(int resource, View view, Tag object) {
			TextView name = (TextView) findViewById(view, R.id.name);
			name.setText(object.name);
			int icon = object.isRSS() ? R.drawable.ic_rss : R.drawable.ic_tag;
			name.setCompoundDrawablesWithIntrinsicBounds(0, 0, icon, 0);
			TextViewUtils.setColorFilter(name, 2, name.getTextColors().getDefaultColor());
			TextView count = (TextView) findViewById(view, R.id.count);
			String countStr = NumberFormat.format(object.count);
			count.setText(SearchActivity.this.getQuantityString(object, object.count, countStr));
			// INVISIBLE rather than GONE keeps the row layout the same when the count is zero or
			// less.
			count.setVisibility(object.count > 0 ? View.VISIBLE : View.INVISIBLE);
		}
		@Override
		protected void performSort(ArrayList<Tag> items, Comparator<Tag> compare) {
			super.performSort(items, compare);
			SearchActivity.this.fixSort(items);
		}
	}
	private void setResults(ArrayList<Tag> results) {
		AutoCompleteTextView auto = (AutoCompleteTextView) findViewById(R.id.edit);
		TagsAdapter adapter = new TagsAdapter(this, results, Tag.ORDER_BY_COUNT);
		auto.setAdapter(adapter);
		// The adapter is sorted after it is attached, then the dropdown is opened with the sorted
		// list.
		adapter.sort();
		auto.showDropDown();
		// Stats
		Stats.onSearchResults(m_text, results);
	}
	/**
	 * m_text is set when a search is scheduled, not when results arrive, so setting the same text
	 * again does not restart the timer.
	 */
	@Override public void afterTextChanged(Editable s) {
		AutoCompleteTextView auto = (AutoCompleteTextView) findViewById(R.id.edit);
		if (auto != null) {
			if (!auto.enoughToFilter()) {
				m_text = null;
				search(null);
			} else if (!s.toString().equals(m_text)) {
				m_text = s.toString();
				search(m_text);
			}
		}
	}
	@Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
	@Override public void onTextChanged(CharSequence s, int start, int before, int count) {}
	/**
	 * The search action key and a hardware Enter both open the dropdown and hide the keyboard. For
	 * Enter, both key down and key up return true so the key is consumed, but the work runs on key
	 * down only; other actions return false and keep their default handling.
	 */
	@Override public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
		switch (actionId) {
			case EditorInfo.IME_ACTION_SEARCH: {
				showDropDown();
				// Close keyboard
				closeSoftKeyboard();
				return true;
			}
			case EditorInfo.IME_NULL: {
				if (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER) {
					if (event.getAction() == KeyEvent.ACTION_DOWN) {
						showDropDown();
						// Close keyboard
						closeSoftKeyboard();
					}
					return true;
				}
				break;
			}
		}
		return false;
	}
	private void showDropDown() {
		EditText edittext = (EditText) findViewById(R.id.edit); 
		if (edittext instanceof AutoCompleteTextView) {
			AutoCompleteTextView autocomplete = (AutoCompleteTextView) edittext;
			autocomplete.showDropDown();
		}
	}
	@Override
	protected boolean onClick(int id) {
		switch (id) {
			case R.id.close: {
				if (!clear()) {
					finish();
				}
				break;
			}
			case R.id.speak: {
				closeSoftKeyboard();
				startSpeechRecognizer();
				break;
			}
			case android.R.id.content: {
				finish();
				break;
			}
			case R.id.action_bar_: {
				break;
			}
			default: {
				return false;
			}
		}
		return true;
	}
	@Override
	public void onItemClick(AdapterView adapter, View view, int position, long id) {
		// Items come from TagsAdapter, so each one is a Tag.
		Tag tag = (Tag) adapter.getItemAtPosition(position);
		// Stats
		Stats.onSearchSelection(tag);
		// Close keyboard
		closeSoftKeyboard();
		// Open latest news
		startActivity(FlowActivity.class, tag);
		// Close this activity
		finish();
	}
	protected void openSoftKeyboard() {
		InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
		imm.showSoftInput(findViewById(R.id.edit), 0);
	}
	protected void closeSoftKeyboard() {
		InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(findViewById(R.id.edit).getWindowToken(), 0);
	}
	protected boolean isSpeechRecognizerEnabled() {
		Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
		return getPackageManager().queryIntentActivities(intent, 0).size() > 0;
	}
	protected void startSpeechRecognizer() {
		Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
		intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
		// Request code 1234 is matched in onActivityResult.
		startActivityForResult(intent, 1234);
	}
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only the first match is used; setText fires afterTextChanged, so a voice result runs the
		// same delayed search as typing.
		if (requestCode == 1234 && resultCode == Activity.RESULT_OK) {
			ArrayList<String> matches = data.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);
			EditText edittext = (EditText) findViewById(R.id.edit);
			if (matches.size() > 0) {
				edittext.setText(matches.get(0));
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}
}
