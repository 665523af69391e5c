/*
 * Shows a full-screen, swipeable gallery of images in one of two modes: every media of a single
 * news item, or the first media of each news in a tag's flow. In tag mode `m_flow` and the
 * adapter's `Media` list stay index-aligned, and either may end with a null entry that marks "more
 * to load". When the slider populates that null slide, `MediaAdapter` starts a `FlowTask`. The
 * task fetches the next page after the last loaded news id and inserts it before the null entry,
 * which it drops once a short page shows the end. Taps toggle the action bar and overlay, double
 * taps switch between fit and crop zoom, and the buttons save, share or set the wallpaper.
 */
package com.solvarex.appygamer;

import android.app.ProgressDialog;
import android.content.Context;
import android.ext.os.AsyncTask;
import android.ext.support.DisplayCompat;
import android.ext.widget.ArrayAdapter;
import android.ext.widget.ImageViewUtils;
import android.ext.widget.ViewSlider;
import android.ext.widget.ZoomImageView;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.TextView;

import com.solvarex.appygamer.cms.API;
import com.solvarex.appygamer.cms.Media;
import com.solvarex.appygamer.cms.News;
import com.solvarex.appygamer.cms.Tag;
import com.solvarex.appygamer.stats.Stats;

import java.util.ArrayList;

public class GalleryActivity extends BaseActivity implements ViewSlider.OnViewChangeListener, View.OnClickListener {

	/**
	 * News behind each slide in tag mode, kept at the same indexes as the adapter items, with an
	 * optional trailing null entry; null in single-news mode.
	 */
	private ArrayList<News> m_flow;
	private MediaAdapter    m_adapter;
	/**
	 * Set only in single-news mode; `onViewChanged` and `onClick` use it being non-null to choose
	 * that mode.
	 */
	private News            m_news;
	private Tag             m_tag;
	/**
	 * Whether the action bar and overlay are shown; saved and restored under the key "showTitle".
	 */
	private boolean         m_showTitle = true;

	/**
	 * Called when the activity is first created.
	 */
	@SuppressWarnings("unchecked")
	@Override
	protected void onCreate(Bundle savedInstanceState, Object[] args) {
		setWindowAnimations(R.anim.none, R.anim.zoom_enter, R.anim.zoom_exit, R.anim.none);
		setContentView(R.layout.gallery);
		int currentIndex = 0;
		ArrayList<Media> flow = new ArrayList<Media>();
		// Args are either (News, Tag[, index]) or (Tag, ArrayList<News> or null[, index]); the
		// optional third value is the starting slide.
		if (args.length > 2) {
			currentIndex = (Integer) args[2];
		}
		// In single-news mode the tag count becomes the number of medias, so the counter reads
		// e.g. "2/5".
		if (args[0] instanceof News) {
			m_news = (News) args[0];
			flow = m_news.medias;
			m_tag = (Tag) args[1];
			m_tag.count = flow.size();
		} else {
			m_tag = (Tag) args[0];
			m_flow = args[1] != null ? (ArrayList<News>) args[1] : new ArrayList<News>();
			// a count of -1 means the total is unknown
			if (m_tag.count == -1) {
				// For an unknown total a null entry is appended and the count set to the real
				// items, e.g. 10 news give a list of 11 and a count of 10; `onProgressUpdate`
				// raises the count as pages arrive.
				if (!m_flow.contains(null)) {
					m_flow.add(null);
				}
				m_tag.count = m_flow.size() - 1;
			}

			// `count` excludes the null entry; if fewer news are loaded than the tag total (e.g.
			// 20 of 35), a null entry is appended so the last slide triggers loading.
			int count = m_flow.size();
			if (m_flow.contains(null)) {
				count--;
			}
			if ((count < m_tag.count) && !m_flow.contains(null)) {
				m_flow.add(null);
			}
			// Builds the media list at the same indexes as `m_flow`, with null for the marker so
			// the adapter gives it view type 1.
			for (News news : m_flow) {
				if (news != null) {
					flow.add(getMedia(news));
				} else {
					flow.add(null);
				}
			}
		}
		// A saved state overrides the starting index passed in `args`.
		if (savedInstanceState != null) {
			m_showTitle = savedInstanceState.getBoolean("showTitle", true);
			currentIndex = savedInstanceState.getInt("currentIndex");
		}
		// initialize ui
		findViewById(R.id.home_as_up).setOnClickListener(this);
		findViewById(R.id.wallpaper).setOnClickListener(this);
		findViewById(R.id.save).setOnClickListener(this);
		findViewById(R.id.share).setOnClickListener(this);
		// In tag mode this passes null, which hides save and share until `onViewChanged` sets them
		// up for the shown news.
		setupActions(m_news);
		m_adapter = new MediaAdapter(this, flow);
		ViewSlider slider = (ViewSlider) findViewById(R.id.slider);
		slider.setInterceptTouchEvent(false);
		slider.setOnViewChangeListener(this);
		slider.setAdapter(m_adapter, currentIndex);
		TextView title = (TextView) findViewById(R.id.title);
		title.setTextSize(getFontSize());
		title.setOnClickListener(this);
		// Restores the zoom of the current image, but only when the adapter has items, since the
		// current view is read from the slider.
		if ((savedInstanceState != null) && (m_adapter.getCount() > 0)) {
			ZoomImageView img = (ZoomImageView) slider.getCurrentView().findViewById(R.id.img);
			img.onRestoreInstanceState(savedInstanceState);
		}
		// The overlay's parent is sized to half the real screen height, e.g. 1920 px gives 960.
		DisplayMetrics metrics = DisplayCompat.getRealMetrics(this);
		View parent = (View) findViewById(R.id.overlay).getParent();
		ViewGroup.LayoutParams params = parent.getLayoutParams();
		params.height = metrics.heightPixels / 2;
		setNavigationBarVisibility(m_showTitle);
		fitsSystemWindows(findViewById(R.id.action_bar_), findViewById(R.id.overlay));
	}

	/**
	 * Wallpaper is always offered; save and share show only when the news allows them for the tag,
	 * and the save icon reflects whether the news is already saved.
	 */
	private void setupActions(News news) {
		setupAction(R.id.wallpaper, R.string.save_wallpaper, R.drawable.ic_btn_wallpaper, true);
		if (news != null) {
			setupAction(R.id.save, R.string.options_save, isSavedNews(news) ? R.drawable.ic_btn_saved : R.drawable.ic_btn_save, news.isSaveable(m_tag));
			setupAction(R.id.share, R.string.share_image, R.drawable.ic_btn_share, news.isShareable(m_tag));
		} else {
			setupAction(R.id.save, R.string.options_save, R.drawable.ic_btn_save, false);
			setupAction(R.id.share, R.string.share_image, R.drawable.ic_btn_share, false);
		}
	}

	private void setupAction(int id, int titleId, int iconId, boolean enabled) {
		// In portrait only the icon is shown and the title becomes a long-press tooltip. In
		// landscape the label is shown and the tooltip is removed.
		final TextView button = (TextView) findViewById(id);
		if (!isLandscape()) {
			String text = getString(titleId);
			setTooltip(button, text);
			button.setText(null);
			button.setCompoundDrawablePadding(0);
		} else {
			button.setOnLongClickListener(null);
			button.setText(getString(titleId));
			button.setCompoundDrawablePadding(dip(4));
		}
		button.setCompoundDrawablesWithIntrinsicBounds(iconId, 0, 0, 0);
		button.setVisibility(enabled ? View.VISIBLE : View.GONE);
	}

	private void setTooltip(View view, final String text) {
		view.setOnLongClickListener(new View.OnLongClickListener() {

			@Override
			public boolean onLongClick(View view) {
				showTooltip(view, text);
				return true;
			}
		});
	}

	/**
	 * Scale at which the bitmap covers the whole view; aspect ratios are compared by
	 * cross-multiplying, e.g. 1000x500 in 1080x1920: 1,920,000 is not below 540,000, so it returns
	 * 1920/500 = 3.84. Zero sizes give 1.
	 */
	private static float computeCropScale(int bWidth, int bHeight, int vWidth, int vHeight) {
		if ((bWidth == 0) || (bHeight == 0)) {
			return 1.f;
		}
		if (bWidth * vHeight < vWidth * bHeight) {
			return (float) vWidth / bWidth;
		} else {
			return (float) vHeight / bHeight;
		}
	}

	/**
	 * Scale at which the whole bitmap fits inside the view; the same comparison picks the other
	 * side, e.g. 1000x500 in 1080x1920 returns 1080/1000 = 1.08.
	 */
	private static float computeFitScale(int bWidth, int bHeight, int vWidth, int vHeight) {
		if ((bWidth == 0) || (bHeight == 0)) {
			return 1.f;
		}
		if (bWidth * vHeight < vWidth * bHeight) {
			return (float) vHeight / bHeight;
		} else {
			return (float) vWidth / bWidth;
		}
	}

	/**
	 * Called each time the slider populates the loading slide, so each such population starts a
	 * new page fetch.
	 */
	private void update(View view) {
		FlowTask task = new FlowTask(this, view);
		task.execute();
	}

	private String getTitle(String title, String copyright) {
		if (copyright != null) {
			if (title != null) {
				title = title + "\n\n";
			} else {
				title = "";
			}
			title = title + copyright;
		}
		return title;
	}

	private Media getMedia(News news) {
		Media media;
		if (news.medias.size() > 0) {
			media = news.medias.get(0);
		} else {
			media = Media.makeImage("http://", 0, 0);
		}
		if (media.title == null) {
			media.title = news.title;
		}
		if (media.copyright == null) {
			media.copyright = news.provName;
		}
		return media;
	}

	@Override
	public void onViewChanged(int currentIndex) {
		Media media;
		// -1 means the slider has no current view.
		if (currentIndex != -1) {
			media = m_adapter.getItem(currentIndex);
		} else {
			media = null;
		}
		if (media != null) {
			// Counter is one-based against the tag total.
			setActionBarCounter(currentIndex + 1, m_tag.count);
			TextView title = (TextView) findViewById(R.id.title);
			title.setText(getTitle(media.title, media.copyright));
			// A null result from getTitle leaves empty text, so the title is hidden.
			title.setVisibility(title.getText().length() > 0 ? View.VISIBLE : View.GONE);
			if (m_news != null) {
				Stats.onOpenImage(m_news, m_tag);
			} else {
				// Tag mode: `m_flow` shares the adapter's index, so this is the shown news; it is
				// marked read and logged, and the actions are rebuilt because save and share
				// rights differ per news.
				News news = m_flow.get(currentIndex);
				readNews(news, m_tag);
				Stats.onOpenImage(news, m_tag);
				setupActions(news);
			}
		} else {
			// Reached on the loading slide or when empty: the counter and title are cleared.
			setActionBarCounter(0, 0);
			TextView title = (TextView) findViewById(R.id.title);
			title.setText(null);
			title.setVisibility(View.GONE);
		}
		if (m_adapter.getCount() > 0) {
			ViewSlider slider = (ViewSlider) findViewById(R.id.slider);
			ZoomImageView img = (ZoomImageView) slider.getCurrentView().findViewById(R.id.img);
		}

		// Reapplies the current chrome state after every page change.
		setNavigationBarVisibility(m_showTitle);
	}

	/**
	 * Only starts the animation when the view is hidden, so repeated calls don't restart it.
	 */
	private void fadeIn(View view) {
		if (view.getVisibility() != View.VISIBLE) {
			view.setVisibility(View.VISIBLE);
			Animation a = AnimationUtils.loadAnimation(this, R.anim.fade_in);
			view.startAnimation(a);
		}
	}

	private void fadeOut(View view) {
		if (view.getVisibility() == View.VISIBLE) {
			Animation a = AnimationUtils.loadAnimation(this, R.anim.fade_out);
			view.startAnimation(a);
			view.setVisibility(View.GONE);
		}
	}

	@Override
	protected void onSystemUiVisibilityChange(int visibility) {
		// A visibility of 0 means no system UI flags are set (bars shown); the action bar and
		// overlay follow that state.
		m_showTitle = (visibility == 0);
		if (m_showTitle) {
			setActionBarVisibility(true);
			fadeIn(findViewById(R.id.overlay));
		} else {
			setActionBarVisibility(false);
			fadeOut(findViewById(R.id.overlay));
		}
	}

	/**
	 * Time of the last handled click, used to tell single taps from double taps within 300 ms.
	 */
	private long m_lastClick = 0;

	@Override
	protected boolean onClick(int id) {
		final long now = System.currentTimeMillis();
		ViewSlider slider = (ViewSlider) findViewById(R.id.slider);
		int currentIndex = slider.getCurrentViewIndex();
		// On the loading slide in tag mode this is null, which each action below checks.
		News news = m_news != null ? m_news : m_flow.get(currentIndex);
		// Tag mode shows only the first media of each news, so the media index sent to sharing is
		// 0 there.
		currentIndex = m_news != null ? currentIndex : 0;
		switch (id) {
			case R.id.title:
			case R.id.img:
				// The first tap schedules a check 300 ms later; a second tap within that window
				// zooms instead. E.g. taps at 1000 and 1200: 1200 > 1300 is false, so it
				// double-taps and sets `m_lastClick` to 1200, and the check at 1300 sees a changed
				// `m_lastClick` and skips.
				if (now > m_lastClick + 300) {
					postDelayed(new Runnable() {

						@Override
						public void run() {
							// The delayed check can fire after the activity is gone, so it does
							// nothing then.
							if (!isDestroyed()) {
								if (m_lastClick == now) {
									onSingleTapConfirmed();
								}
							}
						}
					}, 300);
				} else {
					onDoubleTap();
				}
				break;

			case R.id.save:
				if (news != null) {
					// Toggles the saved state, then rebuilds the actions so the save icon matches.
					if (!isSavedNews(news)) {
						saveNews(news);
						Stats.onSaveNews(news);
						makeToast(getString(R.string.news_saved));
					} else {
						Stats.onDeleteNews(news);
						makeToast(getString(R.string.news_deleted));
						deleteNews(news);
					}
					setupActions(news);
				}
				break;

			case R.id.share:
				if (news != null) {
					startActivity(ShareActivity.class, new Object[] { news, currentIndex, true });
				}
				break;

			case R.id.wallpaper:
				if (news != null) {
					setWallpaper(news);
				}
				break;

			default:
				return false;
		}
		// Recorded for every handled click, buttons included; unhandled ids return false without
		// touching it.
		m_lastClick = now;
		return true;
	}

	private void onSingleTapConfirmed() {
		setNavigationBarVisibility(!m_showTitle);
	}

	/**
	 * If the image is at any scale other than fit it animates to fit, otherwise to crop, so
	 * repeated double taps alternate.
	 */
	private void onDoubleTap() {
		if (m_adapter.getCount() != 0) {
			ViewSlider slider = (ViewSlider) findViewById(R.id.slider);
			ZoomImageView img = (ZoomImageView) slider.getCurrentView().findViewById(R.id.img);
			Drawable d = img.getDrawable();
			if (d != null) {
				float fitScale = m_adapter.getFitScale(d);
				float cropScale = m_adapter.getCropScale(d);
				if (img.getScale() != fitScale) {
					img.animateScale(fitScale);
				} else {
					img.animateScale(cropScale);
				}
			}
		}
	}

	/**
	 * After confirmation, uses the drawable currently shown; only a BitmapDrawable can be used,
	 * and any other drawable gets an error message.
	 */
	private void setWallpaper(News news) {
		showConfirmationMessage(getString(R.string.ask_save_wallpaper), new Runnable() {

			@Override
			public void run() {
				if (m_adapter.getCount() != 0) {
					ViewSlider slider = (ViewSlider) findViewById(R.id.slider);
					ZoomImageView img = (ZoomImageView) slider.getCurrentView().findViewById(R.id.img);
					Drawable d = img.getDrawable();
					if (d != null) {
						if (d instanceof BitmapDrawable) {
							setWallpaperAsync(((BitmapDrawable) d).getBitmap());
						} else {
							showErrorMessage("Animated GIF are not supported", false);
						}
					}
				}
			}
		});
	}

	/**
	 * A non-cancellable progress dialog is shown before the wallpaper is set on the background
	 * thread and dismissed afterwards.
	 */
	private void setWallpaperAsync(final Bitmap bmp) {
		final ProgressDialog progress = new ProgressDialog(this);
		progress.requestWindowFeature(Window.FEATURE_NO_TITLE);
		progress.setCancelable(false);
		new AsyncTask<Void>(this) {

			@Override
			protected void onPreExecute() {
				progress.setMessage(getString(R.string.saving_wallpaper));
				progress.show();
			}

			@Override
			protected void doInBackground() throws Exception {
				setWallpaper(bmp);
			}

			@Override
			protected void onProgressUpdate(Void info) {
			}

			@Override
			protected void onPostExecute() {
				progress.dismiss();
			}
		}.execute();
	}

	/**
	 * Stores the keys that `onCreate` reads back, plus the current image's zoom state when there
	 * are items.
	 */
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		outState.putBoolean("showTitle", m_showTitle);
		ViewSlider slider = (ViewSlider) findViewById(R.id.slider);
		outState.putInt("currentIndex", slider.getCurrentViewIndex());
		if (m_adapter.getCount() > 0) {
			ZoomImageView img = (ZoomImageView) slider.getCurrentView().findViewById(R.id.img);
			img.onSaveInstanceState(outState);
		}
		super.onSaveInstanceState(outState);
	}

	/**
	 * Loads the next page of the tag flow and splices it in before the trailing null entry of both
	 * lists.
	 */
	private class FlowTask extends AsyncTask<ArrayList<News>> {

		private View    m_progress;
		private boolean m_no_more = false;

		public FlowTask(Context context, View progress) {
			super(context);
			m_progress = progress.findViewById(R.id.img_progress);
		}

		/**
		 * Adapter count without the trailing null entry, i.e. the number of real items.
		 */
		public int getCount() {
			int count = m_adapter.getCount();
			if ((count > 0) && (m_adapter.getItem(count - 1) == null)) {
				count--;
			}
			return count;
		}

		/**
		 * A page shorter than requested means the end was reached, e.g. 12 results for a page size
		 * of 20.
		 */
		private boolean EOF(int result, int size) {
			return (result < size);
		}

		@Override
		protected void onPreExecute() {
			m_progress.setVisibility(View.VISIBLE);
		}

		@Override
		protected void doInBackground() throws Exception {
			int count = getCount();
			// Pages continue after the id of the last real news, or from 0 when none are loaded.
			int from = (count > 0) ? m_flow.get(count - 1).id : 0;
			int size = GalleryActivity.this.getResources().getInteger(R.integer.gallery_size);
			ArrayList<News> flow = API.getFlow(GalleryActivity.this, m_tag, 1, from, size, false);
			// Set on the background thread and read in `onProgressUpdate`.
			m_no_more = EOF(flow.size(), size);
			publishProgress(flow);
		}

		@Override
		protected void onProgressUpdate(ArrayList<News> flow) {
			// Results arriving after the activity is destroyed are dropped.
			if (!GalleryActivity.this.isDestroyed()) {
				int count = getCount();
				// Notification is paused so the inserts produce a single change notification.
				m_adapter.setNotifyOnChange(false);
				ArrayList<Media> medias = new ArrayList<Media>();
				for (News news : flow) {
					medias.add(getMedia(news));
				}
				// Inserting at `count` puts the page before the null entry in both lists, keeping
				// indexes aligned, e.g. 20 items plus the null entry and a page of 20 fill 20..39
				// and move the null entry to 40.
				m_flow.addAll(count, flow);
				for (Media media : medias) {
					m_adapter.insert(media, count++);
				}
				// On the last page the null entry is removed from both lists, so no loading slide
				// remains.
				if (m_no_more) {
					m_flow.remove(null);
					m_adapter.remove(null);
				}
				// The total only grows to match the loaded items; it never shrinks here.
				if (m_tag.count < getCount()) {
					m_tag.count = getCount();
				}
				// The overridden `notifyDataSetChanged` also tells the slider to refresh.
				m_adapter.notifyDataSetChanged();
				m_adapter.setNotifyOnChange(true);
			}
		}

		@Override
		protected void onPostExecute() {
			m_progress.setVisibility(View.GONE);
		}
	}

	/**
	 * Item views are of two types: type 0 shows a media, and type 1 is the loading slide for a
	 * null item. The real screen size is captured once at construction.
	 */
	private class MediaAdapter extends ArrayAdapter<Media> {

		private int m_width;
		private int m_height;

		public MediaAdapter(Context context, ArrayList<Media> flow) {
			super(context, new int[] { R.layout.gallery_item, R.layout.gallery_item }, flow);
			DisplayMetrics metrics = DisplayCompat.getRealMetrics(context);
			m_width = metrics.widthPixels;
			m_height = metrics.heightPixels;
		}

		@Override
		public void notifyDataSetChanged() {
			super.notifyDataSetChanged();
			ViewSlider slider = (ViewSlider) findViewById(R.id.slider);
			slider.notifyViewChanged();
		}

		@Override
		public int getItemViewType(int position) {
			// Null items, the "more to load" marker, map to view type 1.
			return getItem(position) != null ? 0 : 1;
		}

		private float getFitScale(Drawable d) {
			// Fit scale against the screen, capped at 4.
			return Math.min(computeFitScale(d.getIntrinsicWidth(), d.getIntrinsicHeight(), m_width, m_height), 4.f);
		}

		private float getCropScale(Drawable d) {
			return Math.min(computeCropScale(d.getIntrinsicWidth(), d.getIntrinsicHeight(), m_width, m_height), 4.f);
		}

		@Override
		protected void populateView(int type, View view, Media media) {
			if (type != 0) {
				update(view);
			} else {
				final ZoomImageView img = (ZoomImageView) view.findViewById(R.id.img);
				img.setOnClickListener(GalleryActivity.this);
				ImageViewUtils.ImageListener listener = new ImageViewUtils.ImageListener() {

					@Override
					public void onLoad(Drawable d) {
						if (d != null) {
							float fitScale = getFitScale(d);
							// The minimum zoom is the fit scale or 1, whichever is smaller, so a
							// small image can shrink to natural size; the image starts at the fit
							// scale.
							img.setMinScale(Math.min(fitScale, 1.f));
							img.setScale(fitScale);
						}
					}

					@Override
					public void onError(Exception error) {
					}
				};
				// Requests a square of the longest screen side, e.g. 1080x1920 gives 1920x1920, so
				// the image suits either orientation.
				int width = Math.max(m_width, m_height);
				int height = width;
				String url = API.getImageUrl(getContext(), media.url, width, height, 48);
				ImageViewUtils.setImageBitmap(img, url, listener);
			}
		}

		/**
		 * Clears the image when a view is recycled.
		 */
		@Override
		protected void recycleView(int type, View view, Media media) {
			ZoomImageView img = (ZoomImageView) view.findViewById(R.id.img);
			ImageViewUtils.setImageBitmap(img, null);
		}
	}
}
