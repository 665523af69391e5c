/*
 * Lays out and fills home-screen tag tiles either in a scrolling grid (type 0, square cells) or in
 * a workspace (any other type, where cells fill the screen below the tab bar). The constructor
 * fixes the cell size in pixels, and that size drives both the layout params and the text scaling.
 * Each tile's position and spans are read from its Tag in populateLayoutParams and written back in
 * onItemUpdated, separately for each orientation. populateView fills a flipper of news pages for
 * each tile. When a pointer hovers a small tile, a shared overlay view is enlarged, placed over it
 * and animated in, then hidden when the pointer leaves.
 */
package com.solvarex.appygamer.adapters;

import android.ext.support.ViewCompat;
import android.ext.text.format.DateUtils;
import android.ext.text.format.NumberFormat;
import android.ext.view.PointerIcon;
import android.ext.view.animation.ReverseInterpolator;
import android.ext.widget.GridView;
import android.ext.widget.ImageViewUtils;
import android.ext.widget.ViewFlipper;
import android.ext.widget.Workspace;
import android.graphics.Rect;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.AnimationUtils;
import android.view.animation.ScaleAnimation;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.solvarex.appygamer.BaseActivity;
import com.solvarex.appygamer.R;
import com.solvarex.appygamer.cms.API;
import com.solvarex.appygamer.cms.Event;
import com.solvarex.appygamer.cms.News;
import com.solvarex.appygamer.cms.Tag;
import com.solvarex.appygamer.tasks.HomeTask;

public class TagsGridAdapter extends TagsAdapter {

	/**
	 * Base sizes for normal screens; initTextSizes overwrites them on large screens before any
	 * text is sized. DEFAULT_WIDTH is the cell width in dp at which text is drawn at its base
	 * size.
	 */
	private int DEFAULT_WIDTH = 100;
	private int COUNTER_SIZE = 32;
	private int NAME_SIZE = 16;
	private int PROVIDER_SIZE = 12;
	private int TITLE_SIZE = 14;

	private int m_type;
	private int m_spacing;
	private float m_density;
	private float m_scale;
	private int m_numColumns;
	private int m_numRows;
	private int m_width;
	private int m_height;

	/**
	 * Order matters: spacing and counts must be read before the cell size is computed, and the
	 * width must exist before initTextSizes derives the text scale from it.
	 */
	public TagsGridAdapter(BaseActivity activity, HomeTask home, int type) {
		super(activity, new int[] { R.layout.home_grid_item, R.layout.home_grid_more }, home);

		m_type = type;
		m_spacing = getResources().getDimensionPixelOffset(R.dimen.spacing_size);
		m_density = getResources().getDisplayMetrics().density;
		m_scale = 1f;

		if (m_type == 0) {
			m_numColumns = getResources().getInteger(R.integer.grid_columns);
			m_numRows = getResources().getInteger(R.integer.grid_rows);
		} else {
			m_numColumns = getResources().getInteger(R.integer.workspace_columns);
			m_numRows = getResources().getInteger(R.integer.workspace_rows);
		}

		// Grid cells are square; workspace cells split the usable screen height evenly across its
		// rows.
		if (m_type == 0) {
			m_width = computeColumnWidth();
			m_height = m_width;
		} else {
			m_width = computeColumnWidth();
			m_height = computeRowHeight();
		}

		initTextSizes();
	}

	/**
	 * Splits the window width into m_numColumns cells with a spacing on both sides of each, e.g.
	 * width 1080, 3 columns, spacing 12 gives (1080 - 48) / 3 = 344; integer division drops
	 * leftover pixels.
	 */
	private int computeColumnWidth() {
		int windowWidth = getActivity().getWindowWidth();
		int viewWidth = windowWidth - ((m_numColumns + 1) * m_spacing);
		return viewWidth / m_numColumns;
	}

	/**
	 * Same split vertically, after removing the tab bar height.
	 */
	private int computeRowHeight() {
		int windowHeight = getActivity().getWindowHeight();
		windowHeight -= getActivity().getTabsBarHeight();
		int viewHeight = windowHeight - ((m_numRows + 1) * m_spacing);
		return viewHeight / m_numRows;
	}

	public int getNumColumns() {
		return m_numColumns;
	}

	public int getNumRows() {
		return m_numRows;
	}

	public int getColumnWidth() {
		return m_width;
	}

	public int getRowHeight() {
		return m_height;
	}

	public int getSpacing() {
		return m_spacing;
	}

	/**
	 * Keeps bits 16 and up and exchanges the two low bytes, e.g. 0x00010203 becomes 0x00010302;
	 * applying it twice restores the value, so it converts a workspace position in both
	 * directions.
	 */
	private static int swap(int position) {
		int p = position >> 16;
		int x = position & 0xff;
		int y = (position >> 8) & 0xff;
		return ((p) << 16) | (x << 8) | (y);
	}

	/**
	 * Grid tags pack two orientations into one int: the upper 16 bits hold the portrait value and
	 * the lower 16 the landscape value. The short cast makes each half signed, so a stored -1
	 * reads back as -1.
	 */
	private static int left(int position) {
		return (short) (position >> 16);
	}

	private static int right(int position) {
		return (short) position;
	}

	/**
	 * Replaces only the upper half and keeps the lower, e.g. old 0x00020005 with 3 gives
	 * 0x00030005; right_or does the reverse, masking the new value to 16 bits.
	 */
	private static int left_or(int old, int position) {
		return (old & 0x0000FFFF) | (position << 16);
	}

	private static int right_or(int old, int position) {
		return (old & 0xFFFF0000) | (position & 0x0000FFFF);
	}

	/**
	 * Workspace tags hold one portrait layout, whose position bytes and spans are transposed in
	 * landscape; other grid tags keep a separate half per orientation. A tile without a tag gets
	 * position -1 and one cell, and can be neither dragged nor deleted.
	 */
	@Override
	protected void populateLayoutParams(int type, android.view.ViewGroup.LayoutParams params, Tag tag) {
		if (params instanceof GridView.LayoutParams) {
			GridView.LayoutParams lp = (GridView.LayoutParams) params;

			if (tag != null) {
				if (params instanceof Workspace.LayoutParams) {
					if (isLandscape()) {
						lp.position = swap(tag.position);
						lp.columnSpan = tag.height;
						lp.rowSpan = tag.width;
					} else {
						lp.position = tag.position;
						lp.columnSpan = tag.width;
						lp.rowSpan = tag.height;
					}
				} else {
					if (isLandscape()) {
						lp.position = right(tag.position);
						lp.columnSpan = right(tag.width);
						lp.rowSpan = right(tag.height);
					} else {
						lp.position = left(tag.position);
						lp.columnSpan = left(tag.width);
						lp.rowSpan = left(tag.height);
					}
				}
			} else {
				lp.position = -1;
				lp.columnSpan = 1;
				lp.rowSpan = 1;
			}

			// A span of zero or less, e.g. from an unset orientation half, becomes one cell.
			lp.columnSpan = Math.max(lp.columnSpan, 1);
			lp.rowSpan = Math.max(lp.rowSpan, 1);

			lp.draggable = tag != null;
			lp.deletable = tag != null;
		} else {
			params.width = m_width;
			params.height = m_height;
		}
	}

	/**
	 * Inverse of populateLayoutParams: it stores the tile's new position and spans back into the
	 * Tag before the superclass handles the update. In landscape, a grid tag has only its own half
	 * replaced, so the other orientation's layout survives.
	 */
	@Override
	protected void onItemUpdated(int type, View view, Tag tag) {
		if (view.getLayoutParams() instanceof GridView.LayoutParams) {
			GridView.LayoutParams lp = (GridView.LayoutParams) view.getLayoutParams();

			if (tag != null) {
				if (view.getLayoutParams() instanceof Workspace.LayoutParams) {
					if (isLandscape()) {
						tag.position = swap(lp.position);
						tag.width = lp.rowSpan;
						tag.height = lp.columnSpan;
					} else {
						tag.position = lp.position;
						tag.width = lp.columnSpan;
						tag.height = lp.rowSpan;
					}
				} else {
					if (isLandscape()) {
						tag.position = right_or(tag.position, lp.position);
						tag.width = right_or(tag.width, lp.columnSpan);
						tag.height = right_or(tag.height, lp.rowSpan);
					} else {
						tag.position = left_or(tag.position, lp.position);
						tag.width = left_or(tag.width, lp.columnSpan);
						tag.height = left_or(tag.height, lp.rowSpan);
					}
				}
			}
		}

		super.onItemUpdated(type, view, tag);
	}

	/**
	 * Scale is cell width over DEFAULT_WIDTH in pixels, never below 1; e.g. a 344 px cell at
	 * density 2 gives 344 / 200 = 1.72, so a counter of 32 is drawn at about 55.
	 */
	private void initTextSizes() {
		if (isLarge()) {
			DEFAULT_WIDTH = 200;
			COUNTER_SIZE = 40;
			NAME_SIZE = 16;
			PROVIDER_SIZE = 14;
			TITLE_SIZE = 16;
		}

		m_scale = (float) m_width / (DEFAULT_WIDTH * m_density);
		m_scale = Math.max(m_scale, 1f);
	}

	private float getTextSize(float textSize) {
		return m_scale * textSize;
	}

	/**
	 * Keeps the animation in the view's tag so hideHover can find it, replacing any other tag on
	 * that view.
	 */
	private void startAnimation(View view, Animation anim) {
		view.startAnimation(anim);
		view.setTag(anim);
	}

	private Animation getAnimation(View view) {
		return (Animation) view.getTag();
	}

	/**
	 * True once the start offset has elapsed, i.e. the overlay has begun to appear.
	 */
	private boolean hasStarted(Animation anim) {
		long now = AnimationUtils.currentAnimationTimeMillis();
		return (anim.getStartTime() + anim.getStartOffset()) <= now;
	}

	/**
	 * Only tiles with a single column or a single row get an overlay. It first gets grid spans of
	 * at least 2 each, so populateView fills it as a multi-cell tile. It is then switched to frame
	 * params of the same pixel size, e.g. two 344 px cells with spacing 12 give 700.
	 */
	private void showHoverForView(View hover, View view) {
		GridView.LayoutParams lp = (GridView.LayoutParams) view.getLayoutParams();
		if (lp.columnSpan == 1 || lp.rowSpan == 1) {
			GridView.LayoutParams lp1 = new GridView.LayoutParams();
			lp1.columnSpan = Math.max(lp.columnSpan, 2);
			lp1.rowSpan = Math.max(lp.rowSpan, 2);
			hover.setLayoutParams(lp1);

			populateView(hover, (Tag) view.getTag());

			hover.setVisibility(View.VISIBLE);

			FrameLayout.LayoutParams lp2 = new FrameLayout.LayoutParams(0, 0);
			lp2.width = m_width + (lp1.columnSpan - 1) * (m_spacing + m_width);
			lp2.height = m_height + (lp1.rowSpan - 1) * (m_spacing + m_height);
			hover.setLayoutParams(lp2);

			// Centers the overlay on the tile's parent; dx and dy are its top-left corner.
			View parent = (View) view.getParent();

			int x = parent.getLeft();
			int y = parent.getTop();
			int w = parent.getWidth();
			int h = parent.getHeight();

			int W = lp2.width;
			int H = lp2.height;

			int dx = x + (w - W) / 2;
			int dy = y + (h - H) / 2;

			// The overlay grows from the tile's share of its size, e.g. a 1x2 tile shown as 2x2
			// starts at half width and full height.
			float sx = (float) lp.columnSpan / (float) lp1.columnSpan;
			float sy = (float) lp.rowSpan / (float) lp1.rowSpan;
			float px = 0.5f;
			float py = 0.5f;

			// If centering would cross an edge, the overlay is aligned with the tile on that side
			// instead, and the pivot moves there so it grows away from the edge.
			if (dx < 0) {
				dx = x;
				px = 0f;
			}
			if (dy < 0) {
				dy = y;
				py = 0f;
			}

			int windowWidth = getActivity().getWindowWidth();
			if ((dx + W) > windowWidth) {
				dx = x + (w - W);
				px = 1f;
			}

			// In the grid, the bottom limit is the whole scroll range and the current scroll
			// offset is then subtracted; the workspace is bounded by the window height.
			if (m_type == 0) {
				GridView grid = (GridView) getActivity().findViewById(R.id.grid_);
				parent = grid;

				int scrollRange = grid.getScrollRange();
				if ((dy + H) > scrollRange) {
					dy = y + (h - H);
					py = 1f;
				}

				dy -= grid.getScrollOffset();
			} else {
				Workspace workspace = (Workspace) getActivity().findViewById(R.id.workspace_);
				parent = workspace;

				int windowHeight = getActivity().getWindowHeight();
				if ((dy + H) > windowHeight) {
					dy = y + (h - H);
					py = 1f;
				}
			}

			dx += parent.getPaddingLeft();
			dy += parent.getPaddingTop();

			lp2.setMargins(dx, dy, 0, 0);

			// Grows the overlay by its background padding and shifts it up-left by the same
			// amount, so its content stays over the computed rectangle.
			Rect padding = new Rect();
			hover.getBackground().getPadding(padding);
			lp2.width += padding.left + padding.right;
			lp2.height += padding.top + padding.bottom;
			lp2.leftMargin -= padding.left;
			lp2.topMargin -= padding.top;

			// Scale and fade run together for 300 ms after a 500 ms delay, so hideHover can cancel
			// a brief hover before anything shows.
			AnimationSet anim = new AnimationSet(true);
			anim.addAnimation(new ScaleAnimation(sx, 1, sy, 1, Animation.RELATIVE_TO_SELF, px,
					Animation.RELATIVE_TO_SELF, py));
			anim.addAnimation(new AlphaAnimation(0, 1));
			anim.setStartOffset(500);
			anim.setDuration(300);

			startAnimation(hover, anim);
		}
	}

	/**
	 * If the show animation has started, its interpolator is reversed; if it has also ended, it is
	 * replayed at once without delay. If it is still in its delay, it is simply cleared. The
	 * overlay is then hidden and its images are released.
	 */
	private void hideHover(View hover) {
		Animation anim = getAnimation(hover);
		if (hasStarted(anim)) {
			anim.setInterpolator(new ReverseInterpolator(anim.getInterpolator()));
			if (anim.hasEnded()) {
				anim.setStartOffset(0);
				startAnimation(hover, anim);
			}
		} else {
			hover.clearAnimation();
		}

		hover.setVisibility(View.GONE);
		recycleView(hover, null);
	}

	/**
	 * The flag must be set before the pages are filled, because each page reads the flag's
	 * visibility to limit its title lines.
	 */
	@Override
	protected void populateView(View view, Tag tag) {
		View rainbow = findViewById(view, R.id.rainbow);
		rainbow.setVisibility(tag.isRainbow() ? View.VISIBLE : View.GONE);

		ImageView flag = (ImageView) findViewById(view, R.id.flag);
		flag.getLayoutParams().width = m_width / 4;
		flag.getLayoutParams().height = m_height / 4;
		flag.setVisibility(View.GONE);

		if (tag.isInternational()) {
			ImageViewUtils.setImageBitmap(flag, API.getTagFlagIconUrl(tag));
			flag.setVisibility(View.VISIBLE);
		}

		// The RSS provider icon replaces any international flag, since it is set afterwards.
		if (tag.isRSS()) {
			ImageViewUtils.setImageBitmap(flag, API.getProviderIconUrl(getContext(), 666, 40));
			flag.setVisibility(View.VISIBLE);
		}

		ViewFlipper flipper = (ViewFlipper) findViewById(view, R.id.flipper);
		flipper.setFlipInterval(5000);

		String url = null;

		Event event = API.getEvent(tag);
		if (event != null) {
			url = event.mediaUrl;
		}

		// When the first flow item has an empty title, it is skipped as a page (idx 1), and its
		// first media becomes the shared image if the event gave none.
		int idx = (tag.flow.size() > 0 && tag.flow.get(0).title.equals("")) ? 1 : 0;

		if (url == null && idx > 0 && tag.flow.get(0).medias.size() > 0) {
			url = tag.flow.get(0).medias.get(0).url;
		}

		// Flipping is allowed only without a shared image, and every page must also allow it.
		boolean animate = (url == null);

		int childCount = flipper.getChildCount();
		for (int i = 0; i < childCount; ++i) {
			View child = flipper.getChildAt(i);
			// Page i shows flow item idx + i, or null once the flow runs out.
			animate &= populateView(view, child, i, tag, (tag.flow.size() > (idx + i)) ? tag.flow.get(idx + i) : null,
					url);
			updateScrim(child);
		}

		// Pages after the first are shown only when flipping.
		int displayCount = flipper.getChildCount();
		for (int i = 0; i < displayCount; ++i) {
			View child = flipper.getChildAt(i);
			child.setVisibility((i == 0 || animate) ? View.VISIBLE : View.GONE);
		}

		if (animate) {
			// An already running flipper keeps its current page, so refreshing does not restart
			// the cycle.
			if (!flipper.isFlipping()) {
				flipper.setAnimateFirstView(false);
				flipper.setDisplayedChild(0);
				flipper.startFlipping();
			} else {
				flipper.setDisplayedChild(flipper.getDisplayedChild());
			}
		} else {
			flipper.stopFlipping();
			flipper.setAnimateFirstView(false);
			flipper.setDisplayedChild(0);
		}

		TextView counter = (TextView) findViewById(view, R.id.counter);
		counter.setTextSize(getTextSize(COUNTER_SIZE));
		// Shown only when the activity enables counters, there are new items and the tag is not
		// sorted.
		counter.setText(NumberFormat.ellipsize(tag.newCount, 100));
		counter.setVisibility(getActivity().hasCounters() && tag.newCount > 0 && !tag.isSorted() ? View.VISIBLE : View.GONE);

		if (view.getLayoutParams() instanceof GridView.LayoutParams) {
			ViewCompat.setOnHoverListener(view, new ViewCompat.OnHoverListener() {
				@Override
				public boolean onHover(View view, MotionEvent event) {
					if (!getActivity().isDestroyed()) {
						final View hover = getActivity().findViewById(R.id.hover);
						// while the hover is shown, only a new enter is handled here
						if (hover.getVisibility() == View.VISIBLE && event.getAction() != MotionEvent.ACTION_HOVER_ENTER) {
							return false;
						}

						// Each enter installs a fresh overlay listener, so m_entered starts false
						// again.
						if (event.getAction() == MotionEvent.ACTION_HOVER_ENTER) {
							PointerIcon.setPointerIcon(10);
							showHoverForView(hover, view);

							ViewCompat.setOnHoverListener(hover, new ViewCompat.OnHoverListener() {
								// Stays false until the pointer enters the overlay itself; events
								// before that are consumed without hiding it.
								private boolean m_entered = false;
								
								@Override
								public boolean onHover(View hover, MotionEvent event) {
									if (!getActivity().isDestroyed() && hover.getVisibility() == View.VISIBLE) {
										if (event.getAction() == MotionEvent.ACTION_HOVER_ENTER) {
											PointerIcon.setPointerIcon(10);
											m_entered = true;
										}

										// A running home animation hides the overlay at once,
										// after which this listener returns false.
										if (m_home.isAnimating()) {
											hover.setVisibility(View.GONE);
										}

										if (!m_entered) {
											return true;
										}
										
										if (event.getAction() == MotionEvent.ACTION_HOVER_EXIT) {
											PointerIcon.setPointerIcon(1);
											hideHover(hover);
										}

										return true;
									}

									return false;
								}
							});
						}

						if (event.getAction() == MotionEvent.ACTION_HOVER_EXIT) {
							PointerIcon.setPointerIcon(1);
						}

						return true;
					}

					return false;
				}
			});
		}
	}

	/**
	 * Returns whether this page may flip. That requires both spans to exceed 1 and the page to get
	 * an image. News details and the preview appear only for multi-column tiles that have news.
	 */
	private boolean populateView(View parent, View view, final int index, final Tag tag, final News news, String url) {
		TextView name = (TextView) findViewById(view, R.id.name);
		name.setTextSize(getTextSize(NAME_SIZE));
		name.setText(tag.name);

		View preview = findViewById(view, R.id.preview);
		preview.setVisibility(View.VISIBLE);
		GridView.LayoutParams lp = null;

		if (parent.getLayoutParams() instanceof GridView.LayoutParams) {
			lp = (GridView.LayoutParams) parent.getLayoutParams();
		}

		if (lp != null && lp.columnSpan > 1 && news != null) {
			ImageView icon = (ImageView) findViewById(view, R.id.icon);
			// Icon size uses integer math before scaling: 16 * 12 / 12 = 16, or 16 * 14 / 12 = 18
			// on large screens.
			ImageViewUtils.setImageBitmap(icon,
					API.getProviderIconUrl(getContext(), news, (int) getTextSize(16 * PROVIDER_SIZE / 12)));

			TextView provider = (TextView) findViewById(view, R.id.provider);
			provider.setTextSize(getTextSize(PROVIDER_SIZE));
			provider.setText(news.provName);

			TextView date = (TextView) findViewById(view, R.id.date);
			date.setTextSize(getTextSize(PROVIDER_SIZE));
			date.setText(DateUtils.getRelativeTimeSpanString(getContext(), news.pubDate, API.currentTimeMillis()));

			boolean hasFlag = findViewById(parent, R.id.flag).getVisibility() == View.VISIBLE;

			TextView title = (TextView) findViewById(view, R.id.title);
			// Tiles taller than one row get a bold title at 1.5 times size with two lines per row.
			// A one-row tile with a flag on a non-tablet gets one line.
			title.setTypeface(lp.rowSpan > 1 ? Typeface_CONDENSED_BOLD : Typeface_CONDENSED);
			title.setTextSize(getTextSize(lp.rowSpan > 1 ? 1.5f * TITLE_SIZE : TITLE_SIZE));
			title.setText(news.title);
			title.setMaxLines(hasFlag && !isTablet() && lp.rowSpan == 1 ? 1 : 2 * lp.rowSpan);

			// Pages of the overlay get no click handler.
			if (parent.getId() != R.id.hover) {
				preview.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						onItemClick(0, view, index, tag, news);
					}
				});
			}

			// Right margin is 15% of a two-cell width, e.g. 15 * (344 + 12 + 344) / 100 = 105.
			int margin = 15 * (m_width + m_spacing + m_width) / 100;
			((ViewGroup.MarginLayoutParams) preview.getLayoutParams()).rightMargin = margin;
		} else {
			preview.setVisibility(View.GONE);
		}

		int width = m_width;
		int height = m_height;
		boolean animate = false;

		if (lp != null) {
			// Pixel size of the spanned area, used to request an image that fits.
			width += (lp.columnSpan - 1) * (m_spacing + width);
			height += (lp.rowSpan - 1) * (m_spacing + height);

			animate = lp.columnSpan > 1 && lp.rowSpan > 1;
		}

		if (url == null && news != null && news.medias.size() > 0) {
			url = news.medias.get(0).url;
		}

		ImageView img = (ImageView) findViewById(view, R.id.img);
		// Later pages of non-flipping tiles, and pages without a URL, get the default image, which
		// also stops flipping.
		if (url != null && (index == 0 || animate) && IMAGES) {
			url = API.getImageUrl(getContext(), url, width, height, 34);
			ImageViewUtils.setImageBitmap(img, url);
		} else {
			ImageViewUtils.setImageResource(img, R.drawable.default_image);
			animate = false;
		}

		return animate;
	}

	/**
	 * Releases every page's image and parks the flipper on its first page; hideHover also calls it
	 * on the overlay with a null tag.
	 */
	@Override
	protected void recycleView(View view, Tag tag) {
		ViewFlipper flipper = (ViewFlipper) findViewById(view, R.id.flipper);
		int childCount = flipper.getChildCount();
		for (int i = 0; i < childCount; ++i) {
			View child = flipper.getChildAt(i);

			ImageView img = (ImageView) findViewById(child, R.id.img);
			ImageViewUtils.setImageBitmap(img, null);
		}

		flipper.stopFlipping();
		flipper.setAnimateFirstView(false);
		flipper.setDisplayedChild(0);
	}
}
