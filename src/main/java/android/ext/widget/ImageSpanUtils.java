package android.ext.widget;

import android.content.Context;
import android.ext.graphics.drawable.DrawableFactory;
import android.ext.graphics.drawable.LayerDrawable_;
import android.ext.os.AsyncTask;
import android.graphics.Color;
import android.graphics.drawable.Animatable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;

import com.solvarex.appygamer.R;

import java.util.WeakHashMap;

/**
 * Loads an image into the R.id.img layer of an image span's LayerDrawable, running the
 * R.id.img_progress layer while it downloads.
 */
public final class ImageSpanUtils {
	// The url each drawable shows or waits for, so a late download does not replace a newer one.
	private static final WeakHashMap<Drawable, String> URLS = new WeakHashMap<Drawable, String>();

	/**
	 * A null url clears the image.
	 */
	public static void setImageDrawable(Context context, Drawable drawable, String url) {
		LayerDrawable d = (LayerDrawable) drawable;
		URLS.put(d, url);
		Drawable image = url != null ? DrawableFactory.decodeUrl(context, url, false) : null;
		if (url == null || image != null) {
			show(d, image);
		} else {
			setProgress(d, true);
			new ImageDownloadTask(context, d, url).execute();
		}
	}

	private static void show(LayerDrawable d, Drawable image) {
		d.setDrawableByLayerId(R.id.img, image != null ? image : new ColorDrawable(Color.TRANSPARENT));
		setProgress(d, false);
		d.invalidateSelf();
	}

	private static void setProgress(LayerDrawable d, boolean running) {
		Drawable progress = d.findDrawableByLayerId(R.id.img_progress);
		if (progress instanceof Animatable) {
			if (running)
				((Animatable) progress).start();
			else
				((Animatable) progress).stop();
		}
	}

	private static class ImageDownloadTask extends AsyncTask<Drawable> {
		private final LayerDrawable m_drawable;
		private final String m_url;

		public ImageDownloadTask(Context context, LayerDrawable d, String url) {
			super(context, DrawableFactory.DEFAULT_EXECUTOR);
			m_drawable = d;
			m_url = url;
		}

		@Override
		protected void doInBackground() throws Exception {
			publishProgress(DrawableFactory.decodeUrl(getContext(), m_url, true));
		}

		@Override
		protected void onProgressUpdate(Drawable image) {
			if (m_url.equals(URLS.get(m_drawable))) {
				// An image that could not be decoded shows the broken icon.
				show(m_drawable, image != null ? image : getContext().getResources().getDrawable(R.drawable.ic_broken));
				if (m_drawable instanceof LayerDrawable_)
					((LayerDrawable_) m_drawable).startTransition(300);
			}
		}
	}
}
