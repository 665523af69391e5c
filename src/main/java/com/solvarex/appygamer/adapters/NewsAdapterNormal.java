/*
 * Fills one news article view: a header with provider, date, editorial label, advert notice and
 * rating, then a lead image, an HTML description with tag and media links, and rows of share
 * buttons, tags, comments and a search affiliation. populateView drives every step and recycleView
 * undoes the image, comment and native ad bindings when a view is reused. Inline description
 * images are layered DeferredDrawables that hold only a URL until they come within 1.5 screen
 * heights, and each scroll event rechecks them when WEBVIEW is false. Scroll events also go to the
 * shared ScrollHandler, which moves the lead image and toggles the share and expand action
 * buttons. The preview and inline sizes are computed once in the constructor and read later by
 * populateView and the description image handler.
 */
package com.solvarex.appygamer.adapters;

import android.content.pm.ResolveInfo;
import android.ext.app.Activity;
import android.ext.content.res.ResourcesUtils;
import android.ext.graphics.BitmapFactory;
import android.ext.graphics.BitmapMemoryCache;
import android.ext.graphics.BitmapUtils;
import android.ext.graphics.drawable.AnimatedDrawable;
import android.ext.graphics.drawable.CenterDrawable;
import android.ext.graphics.drawable.LayerDrawable_;
import android.ext.text.Html;
import android.ext.text.StringUtils;
import android.ext.text.format.NumberFormat;
import android.ext.widget.Button;
import android.ext.widget.ImageSpanUtils;
import android.ext.widget.ImageViewUtils;
import android.ext.widget.ScrollView;
import android.ext.widget.Scrollable;
import android.ext.widget.TextViewUtils;
import android.ext.widget.WebTextView;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.text.Spannable;
import android.text.TextPaint;
import android.text.format.DateUtils;
import android.text.style.ImageSpan;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.google.youtube.YouTubeActivity;
import com.solvarex.appygamer.CloudActivity;
import com.solvarex.appygamer.FlowActivity;
import com.solvarex.appygamer.GalleryActivity;
import com.solvarex.appygamer.R;
import com.solvarex.appygamer.advert.NativeAds;
import com.solvarex.appygamer.cms.API;
import com.solvarex.appygamer.cms.Advert;
import com.solvarex.appygamer.cms.Comment;
import com.solvarex.appygamer.cms.Media;
import com.solvarex.appygamer.cms.News;
import com.solvarex.appygamer.cms.Tag;
import com.solvarex.appygamer.social.ShareProvider;
import com.solvarex.appygamer.widget.ScrollHandler;

import java.util.ArrayList;
import java.util.HashMap;

public class NewsAdapterNormal extends NewsAdapter.Populator {
	/**
	 * Static cache shared by every instance, keyed by package name plus icon resource id, so each
	 * share target's icon is loaded and resized at most once per process.
	 */
	private static final HashMap<String, Drawable> ICONS = new HashMap<String, Drawable>();

	/**
	 * In landscape the expand button always shows and the share button shows while the list is
	 * collapsed; in every other case both follow the handler's visible flag.
	 */
	private final ScrollHandler SCROLL_HANDLER = new ScrollHandler(getActivity()) {
		@Override
		protected void onActionButtonVisibilityChanged(boolean visible) {
			NewsAdapterNormal.this.getActivity().setActionButtonVisibility(R.id.share,
					(NewsAdapterNormal.this.isLandscape() && !NewsAdapterNormal.this.isListExpanded()) || visible);
			NewsAdapterNormal.this.getActivity().setActionButtonVisibility(R.id.expand,
					NewsAdapterNormal.this.isLandscape() || visible);
		}
	};
	/**
	 * Target edge for share target icons; bitmap icons of any other size are rescaled to this
	 * square in loadIcon.
	 */
	private final int ICON_SIZE = dip(48);
	private final int ICON_PADDING = dip(2);
	private ShareProvider m_provider = null;
	private Tag m_tag;

	/**
	 * The four sizes depend on window and list dimensions, so they are fixed when this populator
	 * is created and not refreshed on later layout changes.
	 */
	public NewsAdapterNormal(NewsAdapter adapter, Tag tag) {
		super(adapter);
		m_tag = tag;
		m_width = computePreviewWidth(adapter);
		m_height = computePreviewHeight(adapter);
		m_width2 = computeInlineWidth(adapter);
		m_height2 = computeInlineHeight(adapter);
		registerYouTubeFactory();
	}

	/**
	 * In landscape the list takes part of the window, so the preview gets only the rest: a 1920 px
	 * window with a 600 px list leaves 1320 px.
	 */
	private int computePreviewWidth(NewsAdapter adapter) {
		int windowWidth = getActivity().getWindowWidth();
		return windowWidth - (isLandscape() ? adapter.getListWidth() : 0);
	}

	/**
	 * Takes two thirds of the preview width, capped at half the window height and floored at
	 * 165dp. On a phone with a 1080 px width, a 1800 px window and a 168 px action bar: min(720,
	 * 984) = 720, which is above the floor.
	 */
	private int computePreviewHeight(NewsAdapter adapter) {
		int windowHeight = getActivity().getWindowHeight();
		if (!isTablet())
			windowHeight += getActivity().getActionBarHeight();
		return Math.max(Math.min(computePreviewWidth(adapter) * 2 / 3, windowHeight * 50 / 100),
				dip(165));
	}

	/**
	 * Inline images span the preview width less the news margin on both sides.
	 */
	private int computeInlineWidth(NewsAdapter adapter) {
		int previewWidth = computePreviewWidth(adapter);
		return previewWidth - getResources().getDimensionPixelSize(R.dimen.news_margin) * 2;
	}

	/**
	 * The height bound for inline image requests is the bitmap size limit, so in practice only the
	 * width constrains them.
	 */
	private int computeInlineHeight(NewsAdapter adapter) {
		return BitmapFactory.getMaximumSize(null);
	}

	//
	// News
	//
	@Override
	public void populateView(final View view, final News news) {
		// Installs the scroll listener on every bind, because the view may be a recycled one.
		setupScroll(view);

		// Icon
		ImageView icon = (ImageView) findViewById(view, R.id.icon);
		ImageViewUtils.setImageBitmap(icon, API.getProviderIconUrl(getContext(), news, 30));
		// Provider
		TextView provider = (TextView) findViewById(view, R.id.provider);
		provider.setText(news.provName);
		// Date
		TextView date = (TextView) findViewById(view, R.id.date);
		date.setText(android.ext.text.format.DateUtils.formatDateTime(getContext(), news.pubDate));
		// Native ads hide the date and the editorial label and show the advert notice in their
		// place.
		date.setVisibility(!news.isNativeAd() ? View.VISIBLE : View.GONE);
		// Edito
		TextView edito = (TextView) findViewById(view, R.id.edito);
		edito.setBackgroundColor(edito_background(news.isSponsored()));
		edito.setTextColor(edito_text(news.isSponsored()));
		edito.setText(API.getEditoLabel(getContext(), news.editoType));
		// The editorial label shows only when getEditoLabel returns non-empty text.
		edito.setVisibility(!news.isNativeAd() && edito.getText().length() > 0 ? View.VISIBLE
				: View.GONE);
		// Advert
		TextView advert = (TextView) findViewById(view, R.id.advert);
		advert.setText(NativeAds.getInformationMessage(news));
		advert.setCompoundDrawablesWithIntrinsicBounds(null, null, NativeAds.getInformationIcon(news), null);
		advert.setOnClickListener(getActivity());
		advert.setVisibility(news.isNativeAd() ? View.VISIBLE : View.GONE);
		// Rate
		FrameLayout rate = (FrameLayout) findViewById(view, R.id.rate);
		rate.setForeground(dropdown(isBlack()));
		rate.setVisibility(news.isRateable(m_tag) ? View.VISIBLE : View.GONE);
		rate.setOnClickListener(getActivity());
		// Mood
		int maxRate = news.maxRate();
		ImageView mood = (ImageView) findViewById(view, R.id.mood);
		mood.setImageBitmap(API.getMood(getContext(), maxRate).icon);
		// Ratings
		int rates = maxRate > 0 ? news.rates[maxRate - 1] : 0;
		int p = news.ratings > 0 ? Math.round(100f * rates / news.ratings) : 0;
		TextView ratings = (TextView) findViewById(view, R.id.ratings);
		ratings.setTextColor(mood_text(isBlack()));
		ratings.setText(p > 0 ? p + "%" : "");
		ratings.setVisibility(p > 0 ? View.VISIBLE : View.GONE);

		// Image
		View image = findViewById(view, R.id.image);
		ImageView img = (ImageView) findViewById(image, R.id.img);

		String url;
		// The first media item is the lead image and sets the image box to the preview size.
		if (news.medias.size() > 0) {
			Media media = news.medias.get(0);

			image.getLayoutParams().width = m_width;
			image.getLayoutParams().height = m_height;

			View play = findViewById(view, R.id.play);
			play.setVisibility(media.isVideo() ? View.VISIBLE : View.GONE);

			TextView gallery = (TextView) findViewById(view, R.id.photos);
			gallery.setText(NumberFormat.format(news.medias.size()));
			gallery.setVisibility(news.medias.size() > 1 ? View.VISIBLE : View.GONE);

			View info = findViewById(view, R.id.info);
			info.setVisibility(View.GONE);

			TextView overlay = (TextView) findViewById(view, R.id.overlay);
			// The overlay's tag records the news it was last shown for, so an open caption from
			// another article is closed when the view is rebound.
			if (!news.equals(overlay.getTag()))
				overlay.setVisibility(View.GONE);

			if (media.title != null || media.copyright != null) {
				final View _overlay = overlay;
				View.OnClickListener listener = new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						if (_overlay.getVisibility() != View.VISIBLE)
							fadeIn(_overlay);
						else
							fadeOut(_overlay);
					}
				};

				info.setVisibility(View.VISIBLE);
				info.setOnClickListener(listener);
				// Comparing the current top padding with the action bar height stops the extra
				// padding from being added again each time a recycled view is bound.
				if (!isTablet() && overlay.getPaddingTop() < getActivity().getActionBarHeight())
					overlay.setPadding(overlay.getPaddingLeft(), overlay.getPaddingTop()
							+ getActivity().getActionBarHeight(), overlay.getPaddingRight(),
							overlay.getPaddingBottom());
				overlay.setTextSize(getActivity().getFontSize() * 0.9f);
				overlay.setText(getTitle(media.title, media.copyright));
				overlay.setOnClickListener(listener);
				overlay.setTag(news);
			}

			FrameLayout.LayoutParams lpGallery = (FrameLayout.LayoutParams) gallery.getLayoutParams();
			// Leaves 32dp at the right for the info button when it shows.
			lpGallery.setMargins(0, 0, info.getVisibility() == View.VISIBLE ? dip(32) : 0, 0);

			// Url
			url = API.getImageUrl(getContext(), media.url, m_width, m_height, 50);

			// Goes through the click-to-download wrapper rather than loading directly.
			ImageViewUtils_setImageBitmap(img, url);
			image.setVisibility(View.VISIBLE);
			image.setOnClickListener(getActivity());
		}
		else {
			image.setVisibility(View.GONE);
			// Clears the bitmap so a recycled view does not keep the previous article's image.
			ImageViewUtils.setImageBitmap(img, null);
		}

		// Title
		TextView title = (TextView) findViewById(view, R.id.title);
		title.setTextSize(getActivity().getFontSize() * 1.6f);
		title.setText(news.title);

		// Description
		WebTextView desc = (WebTextView) findViewById(view, R.id.desc);
		desc.setUseWebView(WEBVIEW);
		desc.setUrlHandler(new WebTextView.UrlHandler() {
			@Override
			public void updateDrawState(TextPaint ds, String url) {
				// Gives tag links a background and no underline, the same style getLink writes
				// into the HTML.
				if (url.startsWith("tag://")) {
					ds.bgColor = ResourcesUtils.getColor(getContext(),
							R.attr.textColorLinkBackground);
					ds.setUnderlineText(false);
				}
			}

			@Override
			public boolean onClick(String url) {
				if (url.startsWith("tag://")) {
					int tagId = Integer.parseInt(url.substring(6));
					for (Tag tag : news.tags)
						if (tag.id == tagId)
							getActivity().startActivity(FlowActivity.class, tag);
					return true;
				}
				if (url.startsWith("media://")) {
					int index = Integer.parseInt(url.substring(8));
					getActivity().startActivity(GalleryActivity.class, new Object[] { news,
							m_tag, index });
					return true;
				}
				if (url.startsWith("youtube://")) {
					String videoId = url.substring(10);
					getActivity().startActivity(YouTubeActivity.createPlayVideoIntent(getContext(), videoId));
					return true;
				}
				return false;
			}
		});
		desc.setImageHandler(new WebTextView.ImageHandler() {
			private Media getMedia(String url) {
				if (url.startsWith("media://")) {
					int index = Integer.parseInt(url.substring(8));
					return index < news.medias.size() ? news.medias.get(index)
							: Media.makeImage("http://", 0, 0);
				}
				return null;
			}

			@Override
			public String updateUrl(String url, Rect r) {
				int width = m_width2;
				int height = width * 2 / 3;
				Media media = getMedia(url);
				if (media != null) {
					if (media.width != 0 && media.height != 0)
						height = media.height * width / media.width;
					url = API.getImageUrl(getContext(), media.url, m_width2, m_height2, 16);
				}
				r.set(0, 0, width, height);
				return url;
			}

			@Override
			public Drawable getDrawable(String url) {
				// Returns a placeholder whose bitmap is not requested yet; it loads only when
				// setImageVisibility(true) is called.
				DeferredDrawable d = inflateDrawable(url);
				d.setParent(desc);
				d.setImageUrl(url);
				return d;
			}
		});
		String news_desc = getDescription(news.desc, news.copyright);
		if (news.isLinkifiable(m_tag) && getActivity().hasLinks() && !isChina())
			news_desc = linkify(news_desc, news.tags);
		news_desc = linkify(news_desc);
		news_desc = fixYouTubeVideos(news_desc);
		desc.setTextSize(getActivity().getFontSize());
		desc.setText(news_desc);
		// WebView-based descriptions below API level 16 force the whole view into a software
		// layer.
		if (WEBVIEW && Activity.API_LEVEL < 16)
			view.setLayerType(View.LAYER_TYPE_SOFTWARE, null);

		// Others
		setupShares(view, news);
		setupTags(view, news);
		setupComments(view, news);
		setupSearch(view, news);

		// Advert
		if (news.isNativeAd()) {
			Button more = (Button) findViewById(view, R.id.more);
			more.setText(NativeAds.getAction(news));
			// Passing true makes the divider just before the button follow its visibility.
			setVisibility(more, more.getText().length() > 0, true);
			NativeAds.registerView(news, view, new View[] { image, more });
			advert.setOnClickListener(getActivity());
		}
		else {
			Button more = (Button) findViewById(view, R.id.more);
			more.setText(getResources().getString(R.string.read_more));
			// "Read more" appears only when the news has a link.
			setVisibility(more, news.link != null, true);
			more.setOnClickListener(getActivity());
		}
	}

	@Override
	public void recycleView(View view, News news) {
		View image = findViewById(view, R.id.image);
		ImageView img = (ImageView) findViewById(image, R.id.img);
		ImageViewUtils.setImageBitmap(img, null);

		if (!WEBVIEW) {
			WebTextView desc = (WebTextView) findViewById(view, R.id.desc);
			recycleImageSpans(desc.getText());
			desc.getChildAt(0).setTag(null);
		}
		setupComments(view, null);
		if (news.isNativeAd())
			NativeAds.unregisterView(news, view);
	}

	//
	// ScrollView
	//
	void setupScroll(final View view) {
		final ScrollView scroller = (ScrollView) findViewById(view, R.id.scroller);
		scroller.setOnScrollChangedListener(new Scrollable.OnScrollChangedListener() {
			@Override
			public void onScrollChanged(Scrollable sv, int t) {
				View image = findViewById(view, R.id.image);
				// Parallax applies only while the lead image is shown; the ids name the children
				// the handler moves with it.
				boolean parallax = image.getVisibility() == View.VISIBLE;

				int[] ids = { R.id.img, R.id.play, R.id.img_progress, R.id.download };
				SCROLL_HANDLER.onScrollChanged(sv, t, parallax ? image : null, ids);

				// Each scroll rechecks which inline images are near the screen.
				if (!WEBVIEW) {
					WebTextView desc = (WebTextView) findViewById(view, R.id.desc);
					if (desc != null)
						updateImageSpans(desc, desc.getText());
				}
			}
		});
	}

	/**
	 * Only drawables that have been drawn once have an offset in m_xy; the others cannot be placed
	 * yet and are skipped.
	 */
	private void updateImageSpans(WebTextView desc, Spannable ss) {
		ImageSpan[] spans = ss.getSpans(0, ss.length(), ImageSpan.class);
		for (ImageSpan i : spans) {
			DeferredDrawable d = (DeferredDrawable) i.getDrawable();
			if (d.m_xy != null)
				updateVisibility(desc, d);
		}
	}

	/**
	 * Phones always count as expanded; on tablets the list counts as expanded while the flow view
	 * is visible.
	 */
	private boolean isListExpanded() {
		if (isTablet()) {
			View list = getActivity().findViewById(R.id.flow);
			return list != null && list.getVisibility() == View.VISIBLE;
		}
		return true;
	}

	//
	// Resources
	//
	private String getTitle(String title, String copyright) {
		if (copyright != null)
			title = (title != null ? title + "\n\n" : "") + copyright;
		return title;
	}

	private String getDescription(String desc, String copyright) {
		int p = desc.indexOf("<img src=\"media://0\"/>");
		if (p != -1 && Html.stripHtmlDirty(desc.substring(0, p)).length() < 150)
			desc = desc.replace("<img src=\"media://0\"/>", "");
		if (desc.indexOf("<p>") == -1)
			desc = "<p>" + desc + "</p>";
		desc = copyright != null ? desc + "<p>" + copyright + "</p>" : desc;
		return desc;
	}

	private int edito_background(boolean sponsored) {
		return getResources().getColor(
				!sponsored ? R.color.edito_background : R.color.sponsored_background);
	}

	private int edito_text(boolean sponsored) {
		return getResources().getColor(
				!sponsored ? R.color.edito_text : R.color.sponsored_text);
	}

	private int mood_text(boolean inverse) {
		return getResources().getColor(
				!inverse ? R.color.mood_text : R.color.mood_text_inverse);
	}

	private Drawable dropdown(boolean inverse) {
		return getResources().getDrawable(
				!inverse ? R.drawable.ic_ab_dropdown : R.drawable.ic_ab_dropdown_inverse);
	}

	//
	// Image
	//
	int m_width, m_height;
	int m_width2, m_height2;

	/**
	 * Shows a download button instead of the image when IMAGES is false, the URL differs from the
	 * view's tag and the bitmap is not in the memory cache. The url must not be null, because
	 * equals is called on it.
	 */
	void ImageViewUtils_setImageBitmap(final ImageView img, final String url) {
		final View download = findViewById((View) img.getParent(), R.id.download);

		boolean clickToDownload = !IMAGES && !url.equals(img.getTag())
				&& BitmapMemoryCache.get(url) == null;
		if (!clickToDownload) {
			ImageViewUtils.setImageBitmap(img, url);
			download.setVisibility(View.GONE);
			download.setOnClickListener(null);
		}
		else {
			View view = ((View) img.getParent());
			final View play = findViewById(view, R.id.play);
			// Saves the play button's visibility before hiding it, so tapping download can restore
			// it.
			final int visibility = play != null ? play.getVisibility() : View.GONE;

			View.OnClickListener listener = new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					ImageViewUtils.setImageBitmap(img, url);
					download.setVisibility(View.GONE);
					download.setOnClickListener(null);
					if (play != null)
						play.setVisibility(visibility);
				}
			};

			ImageViewUtils.setImageBitmap(img, null);
			download.setVisibility(View.VISIBLE);
			download.setOnClickListener(listener);
			if (play != null)
				play.setVisibility(View.GONE);
		}
	}

	//
	// Html Image
	//
	private class DeferredDrawable extends LayerDrawable_ {
		private WebTextView m_parent;
		private String m_url;
		private int[] m_xy;
		private boolean m_visible = false;

		public DeferredDrawable(Drawable[] d) {
			super(d);
		}

		public void setParent(WebTextView parent) {
			m_parent = parent;
		}

		public void setImageUrl(String url) {
			m_url = url;
		}

		public void setImageVisibility(boolean visible) {
			if (visible != m_visible) {
				ImageSpanUtils_setImageDrawable(this, visible ? m_url : null);
				m_visible = visible;
			}
		}

		@Override
		public void draw(Canvas c) {
			// The offset comes from the negated clip origin of the first canvas it draws on and is
			// never recomputed afterwards.
			if (m_xy == null) {
				Rect clip = c.getClipBounds();
				m_xy = new int[] { -clip.left, -clip.top };
				updateVisibility(m_parent, this);
			}
			super.draw(c);
		}
	};

	/**
	 * Same rule as the lead image: when IMAGES is false, an uncached URL gets no bitmap. A null
	 * URL releases the image.
	 */
	void ImageSpanUtils_setImageDrawable(final DeferredDrawable d, final String url) {
		boolean clickToDownload = !IMAGES && url != null && BitmapMemoryCache.get(url) == null;
		if (!clickToDownload)
			ImageSpanUtils.setImageDrawable(getContext(), d, url);
		else
			ImageSpanUtils.setImageDrawable(getContext(), d, null);
	}

	/**
	 * Marks every inline image invisible, which releases its bitmap before the view is reused.
	 */
	private void recycleImageSpans(Spannable ss) {
		ImageSpan[] spans = ss.getSpans(0, ss.length(), ImageSpan.class);
		for (ImageSpan i : spans) {
			DeferredDrawable d = (DeferredDrawable) i.getDrawable();
			d.setImageVisibility(false);
		}
	}

	private DeferredDrawable inflateDrawable(String url) {
		// Layer 1
		Drawable background = ResourcesUtils.getDrawable(getContext(),
				android.R.attr.galleryItemBackground);
		// Layer 2
		Drawable img = new ColorDrawable(Color.TRANSPARENT);
		// Layer 3
		Drawable drawable;
		if (url.startsWith("youtube://"))
			drawable = new CenterDrawable(getResources().getDrawable(R.drawable.ic_btn_play_big), 0);
		else
			drawable = new ColorDrawable(Color.TRANSPARENT);
		// Layer 4
		Drawable progress = new AnimatedDrawable(new CenterDrawable(
				new ProgressBar(getContext()).getIndeterminateDrawable(), 0), 3500);

		DeferredDrawable d = new DeferredDrawable(new Drawable[] { background, img, drawable,
				progress }) {
			@Override
			public boolean setDrawableByLayerId(int id, Drawable d) {
				if (d.getIntrinsicWidth() > 0 && d.getIntrinsicHeight() > 0)
					d = new CenterDrawable(d, 1);
				return super.setDrawableByLayerId(id, d);
			}
		};
		d.setId(1, R.id.img);
		d.setId(3, R.id.img_progress);
		d.startTransition(0);

		// The progress animation starts stopped
		((AnimatedDrawable) progress).stop();

		return d;
	}

	/**
	 * Turns the span offset into a screen position. With desc at screen y 400, a top padding of 16
	 * and an offset of 1200, y = 1616; on a 1920 px screen the limit is 2880, so a 600 px image
	 * counts as visible.
	 */
	private void updateVisibility(WebTextView desc, DeferredDrawable d) {
		DisplayMetrics metrics = getResources().getDisplayMetrics();
		int[] xy = new int[2];
		desc.getLocationOnScreen(xy);
		xy[0] += desc.getPaddingLeft();
		xy[1] += desc.getPaddingTop();
		int y = xy[1] + d.m_xy[1];
		int h = d.getBounds().height();
		// Treat images within 1.5x the screen height as visible
		int screenHeight = metrics.heightPixels;
		screenHeight += screenHeight / 2;
		d.setImageVisibility(y + h > 0 && y < screenHeight);
	}

	//
	// Animation
	//
	private void fadeIn(View view) {
		if (view.getVisibility() != View.VISIBLE) {
			view.setVisibility(View.VISIBLE);
			view.startAnimation(AnimationUtils.loadAnimation(getContext(), R.anim.fade_in));
		}
	}

	private void fadeOut(View view) {
		if (view.getVisibility() == View.VISIBLE) {
			view.startAnimation(AnimationUtils.loadAnimation(getContext(), R.anim.fade_out));
			// Hiding right after the animation starts still lets the fade play.
			view.setVisibility(View.GONE);
		}
	}

	//
	// Link
	//
	private String getLink(String text, String url) {
		int color = ResourcesUtils.getColor(getContext(), R.attr.textColorLinkBackground);
		return String.format(
				"<a style=\"background-color: %s; text-decoration: none;\" href=\"%s\">%s</a>",
				Html.getColor(color), url, text);
	}

	private String getUrl(Tag tag) {
		return "tag://" + tag.id;
	}

	private String linkify(String text, ArrayList<Tag> tags) {
		StringBuffer buf = new StringBuffer();
		String s = StringUtils.normalize(text);
		String[] names = new String[tags.size()];
		for (int i = 0; i < names.length; ++i)
			names[i] = StringUtils.normalize(tags.get(i).name);
		for (int p = 0, l = s.length(); p < l;) {
			char c = 0;
			while (p < l && !Character.isLetter(c = s.charAt(p)) && c != '<')
				buf.append(text.charAt(p++));
			if (p == l)
				break;
			if (c == '<') {
				int end;
				if (s.startsWith("<a href=", p)) {
					end = s.indexOf("</a>", p);
					if (end >= 0) {
						// 4 is the length of "</a>", so the whole existing anchor is copied
						// untouched.
						buf.append(text.substring(p, 4 + end));
						p = 4 + end;
						continue;
					}
					// Ignore buggy links
					p = l;
				}
				else {
					end = s.indexOf('>', p);
					if (end >= 0) {
						buf.append(text.substring(p, end + 1));
						p = end + 1;
						continue;
					}
					// Ignore buggy links
					p = l;
				}
			}
			else {
				boolean found = false;
				for (int i = 0; i < names.length; ++i) {
					if (names[i] != null && s.startsWith(names[i], p)) {
						int start = p;
						int end = p + names[i].length();
						if (end == l || !Character.isLetter(s.charAt(end))) {
							names[i] = null;
							found = true;
							buf.append(getLink(text.substring(start, end), getUrl(tags.get(i))));
							p = end;
							break;
						}
					}
				}
				if (!found) {
					// Copies an unmatched word whole, so later tag names cannot match from inside
					// it.
					while (p < l && Character.isLetter(s.charAt(p)))
						buf.append(text.charAt(p++));
				}
			}
		}
		return buf.toString();
	}

	private String linkify(String text) {
		return text.replaceAll("<img src=\"(media://\\d+)\"/?>", "<a href=\"$1\">$0</a><br>");
	}

	private void registerYouTubeFactory() {
		YouTubeActivity.createPlayVideoIntent(getContext(), null);
	}

	private String fixYouTubeVideos(String text) {
		return text
				.replaceAll("<a href=\"http://youtube.com/watch\\?v=(.*?)\">(.*?)</a>",
				"<a href=\"youtube://$1\"><img src=\"youtube://$1\"></a><br>");
	}

	//
	// Tags & Comments & Shares
	//
	private void setVisibility(View view, boolean visible, boolean previous) {
		view.setVisibility(visible ? View.VISIBLE : View.GONE);
		ViewGroup parent = (ViewGroup) view.getParent();
		int idx = parent.indexOfChild(view);
		View divider = parent.getChildAt(previous ? idx - 1 : idx + 1);
		divider.setVisibility(view.getVisibility());
	}

	/**
	 * Only BitmapDrawables that are not exactly ICON_SIZE square are rescaled; other drawables are
	 * cached as loaded.
	 */
	private Drawable loadIcon(ResolveInfo info) {
		String key = info.activityInfo.packageName + "," + info.activityInfo.icon;
		Drawable icon = ICONS.get(key);
		if (icon == null) {
			icon = info.loadIcon(getContext().getPackageManager());
			if ((icon.getIntrinsicWidth() != ICON_SIZE || icon.getIntrinsicHeight() != ICON_SIZE)
					&& icon instanceof BitmapDrawable) {
				Bitmap bmp = ((BitmapDrawable) icon).getBitmap();
				bmp = BitmapUtils.resize(bmp, ICON_SIZE, ICON_SIZE);
				icon = new BitmapDrawable(getResources(), bmp);
			}
			ICONS.put(key, icon);
		}
		return icon;
	}

	void setupShares(View view, News news) {
		ViewGroup shares = (ViewGroup) findViewById(view, R.id.shares);
		int nbShares = addShares(shares, news, 3);
		setVisibility(shares, nbShares > 0, true);
	}

	/**
	 * The provider is created on first use. With a shareable, saveable news and five share
	 * targets, it adds 3 targets, then save, then share, and returns 5.
	 */
	private int addShares(ViewGroup layout, News news, int max) {
		if (m_provider == null)
			m_provider = new ShareProvider(getContext(), 0);
		layout.removeAllViews();
		int i = 0;
		if (news.isShareable(m_tag))
			for (final ResolveInfo info : m_provider.queryIntentActivities()) {
				if (i == max)
					break;
				addShareButton(layout, info, news);
				++i;
			}
		if (news.isSaveable(m_tag)) {
			addShareButton(layout, R.id.save,
					getActivity().isSavedNews(news) ? R.drawable.ic_btn_saved : R.drawable.ic_btn_save);
			++i;
		}
		if (news.isShareable(m_tag)) {
			addShareButton(layout, R.id.share, R.drawable.ic_btn_share);
			++i;
		}
		return i;
	}

	private void addShareButton(ViewGroup layout, final ResolveInfo info, final News news) {
		Button b = (Button) inflate(layout, R.layout.share_item);
		b.setImageDrawable(loadIcon(info));
		b.setBackgroundColor(Color.TRANSPARENT);
		b.setColorFilter(Color.TRANSPARENT);
		b.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				m_provider.startActivity(getActivity(), info, news, 0, false);
			}
		});
		layout.addView(b);
	}

	/**
	 * Shrinks the button by ICON_PADDING on each side and centers the icon with equal padding: an
	 * inner width of 140 and a 96 px icon give 22 px per side.
	 */
	private void addShareButton(ViewGroup layout, final int id, int iconId) {
		Button b = (Button) inflate(layout, R.layout.share_item);
		b.setImageResource(iconId);
		ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) b.getLayoutParams();
		lp.width -= ICON_PADDING * 2;
		lp.height -= ICON_PADDING * 2;
		lp.leftMargin += ICON_PADDING;
		lp.topMargin += ICON_PADDING;
		lp.rightMargin += ICON_PADDING;
		lp.bottomMargin += ICON_PADDING;
		int size = (lp.width - b.getDrawable().getIntrinsicWidth()) / 2;
		b.setPadding(size, size, size, size);
		b.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Lends the button the action id only for the duration of the activity's onClick,
				// which dispatches on view ids.
				view.setId(id);
				getActivity().onClick(view);
				view.setId(View.NO_ID);
			}
		});
		layout.addView(b);
	}

	void setupTags(View view, News news) {
		ViewGroup tags = (ViewGroup) findViewById(view, R.id.tags);
		int nbTags = addTags(tags, news, 3);
		setVisibility(tags, nbTags > 0, true);
	}

	/**
	 * Skips the tag being browsed and shows at most max others. If the loop stops early, an extra
	 * "..." button opens the cloud for the news, so five tags with one current give three tags
	 * plus "...".
	 */
	private int addTags(ViewGroup layout, News news, int max) {
		int size = news.tags.size();
		layout.removeAllViews();
		int n = 0;
		int i;
		for (i = 0; i < size; ++i) {
			Tag tag = news.tags.get(i);
			if (!tag.equals(m_tag)) {
				if (n == max)
					break;
				addTag(layout, tag.name, tag);
				++n;
			}
		}
		if (i < size) {
			addTag(layout, "...", news);
			++n;
		}
		return n;
	}

	private void addTag(ViewGroup layout, String name, final Object arg) {
		Button b = (Button) inflate(layout, R.layout.tag_item);
		b.setTextSize(getActivity().getFontSize());
		b.setText(name);
		b.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				if (arg instanceof Tag)
					getActivity().startActivity(FlowActivity.class, arg);
				else
					getActivity().startActivity(CloudActivity.class, arg);
			}
		});
		layout.addView(b);
	}

	/**
	 * A null news hides the whole section and clears the comment rows, which recycleView relies
	 * on.
	 */
	void setupComments(View view, News news) {
		boolean hasComments = news != null && news.isCommentable(m_tag) && canComment(news);

		ViewGroup comments = (ViewGroup) findViewById(view, R.id.comments);
		addComments(comments, news);
		comments.setVisibility(hasComments ? View.VISIBLE : View.GONE);

		TextView comment = (TextView) findViewById(view, R.id.comment);
		setVisibility(comment, hasComments, true);
		comment.setOnClickListener(getActivity());
		if (news != null && news.nbComments > 0)
			comment.setText(getResources().getQuantityString(R.plurals.comments, news.nbComments,
					NumberFormat.format(news.nbComments)));
		else
			comment.setText(getResources().getString(R.string.no_comments));
	}

	/**
	 * The comment rows are children 2 and 4, each with its divider just before it, and at most two
	 * comments are shown.
	 */
	private void addComments(ViewGroup comments, News news) {
		for (int i = 0; i < 2; ++i) {
			View view = comments.getChildAt(2 * (1 + i));
			if (news != null && news.comments != null && i < news.comments.size()) {
				populateView(view, news.comments.get(i));
				setVisibility(view, true, true);
			}
			else {
				recycleView(view);
				setVisibility(view, false, true);
			}
		}
	}

	private void populateView(View view, Comment comment) {
		ImageView icon = (ImageView) findViewById(view, R.id.icon);
		ImageViewUtils.setImageBitmap(icon, comment.icon);
		TextView name = (TextView) findViewById(view, R.id.name);
		name.setText(comment.name);
		TextView text = (TextView) findViewById(view, R.id.text);
		text.setText(comment.msg);
		TextView date = (TextView) findViewById(view, R.id.date);
		date.setText(DateUtils.getRelativeTimeSpanString(comment.pubDate));
		TextView reply = (TextView) findViewById(view, R.id.reply);
		TextViewUtils.setColorFilter(reply, Color.TRANSPARENT, reply.getTextColors()
				.getDefaultColor());
		reply.setOnClickListener(getActivity());
	}

	private void recycleView(View view) {
		ImageView icon = (ImageView) findViewById(view, R.id.icon);
		ImageViewUtils.setImageBitmap(icon, null);
	}

	void setupSearch(View view, News news) {
		// The first search advert gets the first ordinary tag's name as info1, which is null when
		// no tag qualifies.
		ArrayList<Advert> adverts = API.filterAdverts(getContext(), news.adverts, "Search");
		if (adverts.size() > 0)
			adverts.get(0).info1 = getSearchText(news.tags);
		getActivity().setupAffiliation(view, R.id.search, adverts, news);
	}

	private static String getSearchText(ArrayList<Tag> tags) {
		for (Tag tag : tags)
			if (!tag.isSpecial() && !tag.isCategory() && !tag.isManual())
				return tag.name;
		return null;
	}
}
