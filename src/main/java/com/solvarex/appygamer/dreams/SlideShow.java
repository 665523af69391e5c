package com.solvarex.appygamer.dreams;

import android.content.Context;
import android.content.res.Configuration;
import android.ext.util.Log;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageSwitcher;
import android.widget.ImageView;
import android.widget.ViewSwitcher;

import com.solvarex.appygamer.cms.API;
import com.solvarex.appygamer.cms.Media;
import com.solvarex.appygamer.cms.News;
import com.solvarex.appygamer.cms.Tag;

import java.util.ArrayList;

/**
 * Shows a topic's photos one after another. The topic's articles come from API, their photos are
 * decoded in the background at screen size, and each one goes to the listener, and to the screen
 * when there is one, every flipping delay. The article list is loaded again once the refresh delay
 * has passed (0: never); a failed load is tried again at the next flip.
 */
public class SlideShow {

	public interface Listener {
		void onImageChanged(Bitmap bmp);
	}

	/**
	 * The screen the slide show fills.
	 */
	public interface Activity {
		void setContentView(View view);
		void fitsSystemWindows(View targetView);
	}

	private final Context m_context;
	private final Handler m_handler = new Handler(Looper.getMainLooper());
	private ImageSwitcher m_view;
	private Listener m_listener;
	private Tag m_tag;
	private int m_size = 20;
	private int m_flippingDelay = 10000;
	private int m_refreshDelay = 0;
	private boolean m_interactive = false;
	private String m_source;
	private int m_width, m_height;

	private ArrayList<String> m_urls;
	private int m_index;
	private long m_loaded;
	private boolean m_running, m_paused, m_busy;
	/**
	 * Bumped by stop(), so that a load still running for a stopped show is dropped.
	 */
	private int m_generation;

	private final Runnable NEXT = new Runnable() {
		@Override
		public void run() {
			if (m_running && !m_paused && !m_busy)
				next();
		}
	};

	public SlideShow(Context context) {
		this(context, null);
	}

	public SlideShow(Context context, Activity activity) {
		m_context = context;
		updateSize();
		if (activity != null) {
			m_view = new ImageSwitcher(context);
			m_view.setBackgroundColor(Color.BLACK);
			m_view.setFactory(new ViewSwitcher.ViewFactory() {
				@Override
				public View makeView() {
					final ImageView image = new ImageView(m_context);
					image.setScaleType(ImageView.ScaleType.CENTER_CROP);
					image.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
					return image;
				}
			});
			m_view.setInAnimation(context, android.R.anim.fade_in);
			m_view.setOutAnimation(context, android.R.anim.fade_out);
			// An interactive show flips to the next photo on a tap.
			m_view.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (m_interactive)
						schedule(0);
				}
			});
			activity.setContentView(m_view);
			activity.fitsSystemWindows(m_view);
		}
	}

	public void setTag(Tag tag) {
		m_tag = tag;
	}

	/**
	 * Number of articles whose photos are shown.
	 */
	public void setSize(int size) {
		m_size = size;
	}

	public void setFlippingDelay(int delay) {
		m_flippingDelay = delay;
	}

	public void setRefreshDelay(int delay) {
		m_refreshDelay = delay;
	}

	public void setInteractive(boolean interactive) {
		m_interactive = interactive;
	}

	/**
	 * Sent with the article list request.
	 */
	public void setSource(String source) {
		m_source = source;
	}

	public void setListener(Listener listener) {
		m_listener = listener;
	}

	public void start() {
		if (!m_running) {
			m_running = true;
			m_paused = false;
			m_urls = null;
			m_index = 0;
			schedule(0);
		}
	}

	public void pause() {
		if (m_running) {
			m_paused = true;
			m_handler.removeCallbacks(NEXT);
		}
	}

	/**
	 * Goes on after a pause: at once when no photo has come yet, else after the flipping delay.
	 */
	public void resume() {
		if (m_running && m_paused) {
			m_paused = false;
			schedule(m_urls == null ? 0 : m_flippingDelay);
		}
	}

	public void stop() {
		m_running = false;
		m_busy = false;
		m_generation++;
		m_handler.removeCallbacks(NEXT);
	}

	/**
	 * The photo on show is loaded again at the new screen size.
	 */
	public void onConfigurationChanged(Configuration newConfig) {
		updateSize();
		if (m_index > 0)
			m_index--;
		schedule(0);
	}

	private void updateSize() {
		final DisplayMetrics metrics = m_context.getResources().getDisplayMetrics();
		m_width = metrics.widthPixels;
		m_height = metrics.heightPixels;
	}

	private void schedule(long delay) {
		m_handler.removeCallbacks(NEXT);
		if (m_running && !m_paused)
			m_handler.postDelayed(NEXT, delay);
	}

	private ArrayList<String> loadUrls() {
		try {
			final ArrayList<String> urls = new ArrayList<String>();
			for (News news : API.getFlow(m_context, m_tag, 0, 0, m_size, false, m_source)) {
				for (Media media : news.medias) {
					if (media.url != null && !media.isVideo())
						urls.add(media.url);
				}
			}
			return urls.size() > 0 ? urls : null;
		} catch (Exception e) {
			Log.e(e);
			return null;
		}
	}

	private void next() {
		m_busy = true;
		final int generation = m_generation;
		final boolean refresh = (m_urls == null) || (m_refreshDelay > 0 && System.currentTimeMillis() - m_loaded >= m_refreshDelay);
		final ArrayList<String> urls = m_urls;
		final int index = m_index;
		final int width = m_width, height = m_height;
		new Thread(new Runnable() {
			@Override
			public void run() {
				ArrayList<String> list = refresh ? loadUrls() : null;
				final boolean loaded = (list != null);
				if (!loaded)
					list = urls;
				final int i = (loaded || list == null) ? 0 : index % list.size();
				final Bitmap bmp = (list != null) ? API.getImage(m_context, list.get(i), width, height, 0) : null;
				final ArrayList<String> result = list;
				m_handler.post(new Runnable() {
					@Override
					public void run() {
						if (generation != m_generation)
							return;
						m_busy = false;
						if (loaded) {
							m_urls = result;
							m_loaded = System.currentTimeMillis();
						}
						m_index = i + 1;
						if (bmp != null)
							show(bmp);
						schedule(m_flippingDelay);
					}
				});
			}
		}, "SlideShow").start();
	}

	private void show(Bitmap bmp) {
		if (m_view != null)
			m_view.setImageDrawable(new BitmapDrawable(m_context.getResources(), bmp));
		if (m_listener != null)
			m_listener.onImageChanged(bmp);
	}
}
