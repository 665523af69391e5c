/*
 * Loads an image into an ImageView from a URL or a resource and reports the outcome to an optional
 * ImageListener. The view's tag records the URL it is meant to show, so a repeat request reuses
 * the current drawable and a late background result is dropped if the view has since moved on. A
 * URL with an "alt" query parameter falls back to that URL when loading fails. When the first
 * decode on the calling thread yields null, ImageDownloadTask decodes in the background and
 * handles the result in onProgressUpdate.
 */
package android.ext.widget;

import android.content.Context;
import android.content.res.Resources;
import android.ext.graphics.drawable.CenterDrawable;
import android.ext.graphics.drawable.DrawableFactory;
import android.ext.net.HttpUtils;
import android.ext.os.AsyncTask;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;

import com.solvarex.appygamer.R;

public final class ImageViewUtils {

	public static void setImageBitmap(ImageView img, String url) {
		setImageBitmap(img, url, null);
	}

	public static void setImageBitmap(final ImageView img,
			String url,
			final ImageListener listener) {
		if (url == null) {
			img.setImageDrawable(null);
			img.setTag(null);
			notifyLoad(listener, null);
		} else {
			// hand alternative drawable reference
			// to the global listener, if passed
			final String alt = HttpUtils.getQueryParameter(url, "alt", null);
			final ImageListener original = listener;
			ImageListener global = listener;
			if (alt != null) {
				// The wrapper passes loads through to the caller's listener but turns an error
				// into a fresh load of the alt URL. That retry gets the original listener, so the
				// fallback goes further only if the alt URL carries its own alt parameter.
				global = new ImageListener() {

					@Override
					public void onLoad(Drawable d) {
						if (original != null) {
							original.onLoad(d);
						}
					}

					@Override
					public void onError(Exception e) {
						setImageBitmap(img, alt, original);
					}
				};
				// drops the alternative image reference
				url = HttpUtils.removeQueryParameter(url, "alt");
			}
			final Object tag = img.getTag();
			// The tag was set to the URL with alt removed, so the same request made again reports
			// the drawable already shown and decodes nothing.
			if (url.equals(tag)) {
				final Drawable d = img.getDrawable();
				notifyLoad(global, d);
			} else {
				final Drawable d = DrawableFactory.decodeUrl(
						img.getContext(),
						url,
						false);
				// A null result from this decode with flag false sends the work to the background
				// task.
				if (d != null) {
					img.setImageDrawable(d);
					img.setTag(url);
					notifyLoad(global, d);
				} else {
					img.setImageDrawable(null);
					// The tag is set before the task starts so that onProgressUpdate can tell
					// whether this request is still current.
					img.setTag(url);
					new ImageDownloadTask(img, url, global).execute();
				}
			}
		}
	}

	public static void setImageResource(ImageView img, int resourceId) {
		try {
			img.setImageResource(resourceId);
			img.setTag("res://" + resourceId);
		} catch (final OutOfMemoryError e) {
			img.setImageDrawable(null);
			img.setTag(null);
		}
	}

	public interface ImageListener {

		void onLoad(Drawable d);

		void onError(Exception e);
	}

	private static void notifyLoad(ImageListener listener, Drawable d) {
		if (listener != null) {
			listener.onLoad(d);
		}
	}

	private static void notifyError(ImageListener listener, Exception e) {
		if (listener != null) {
			listener.onError(e);
		}
	}

	private static class ImageDownloadTask extends AsyncTask<Drawable> {

		private ImageView m_img;
		private View m_progress;
		private String m_url;
		private ImageListener m_listener;

		public ImageDownloadTask(ImageView img, String url,
				ImageListener listener) {
			super(img.getContext(), DrawableFactory.DEFAULT_EXECUTOR);
			m_img = img;
			final View parent = (View) img.getParent();
			// The progress view is looked up among the parent's views and may be null, which is
			// why each use checks it.
			m_progress = parent.findViewById(R.id.img_progress);
			m_url = url;
			m_listener = listener;
		}

		@Override
		protected void onPreExecute() {
			if (m_progress != null) {
				m_progress.setVisibility(View.VISIBLE);
			}
		}

		@Override
		protected void doInBackground() throws Exception {
			// decode
			final Drawable d = DrawableFactory.decodeUrl(getContext(), m_url, true);
			publishProgress(d);
		}

		@Override
		protected void onProgressUpdate(Drawable d) {
			// A failed decode is applied only while the tag still names this URL. Clearing the tag
			// afterwards makes the next request for the same URL decode again.
			if (d == null) {
				// skip if the image view was already changed
				if (!m_url.equals(m_img.getTag())) {
					return;
				}
				// apply broken asset and clear image tag
				final Resources resources = getContext().getResources();
				final Drawable d2 = resources.getDrawable(R.drawable.ic_broken);
				// The broken-image icon reports the view's own size as its intrinsic size, so it
				// is centred within the whole view.
				d = new CenterDrawable(d2, 0) {

					@Override
					public int getIntrinsicWidth() {
						return m_img.getWidth();
					}

					@Override
					public int getIntrinsicHeight() {
						return m_img.getHeight();
					}
				};
				m_img.setImageDrawable(d);
				m_img.setTag(null);
				// Through the wrapper listener, this error starts the alt fallback.
				notifyError(m_listener, new Exception("Could not decode URL " + m_url));
			} else {
				// check if the image view was already changed
				final Object tag = m_img.getTag();
				// if not, show the drawable and notify
				if (m_url.equals(tag)) {
					// The drawable is shown and the fade-in runs only if no newer request has
					// changed the tag.
					m_img.setImageDrawable(d);
					notifyLoad(m_listener, d);
					m_img.startAnimation(AnimationUtils.loadAnimation(
							getContext(),
							R.anim.fade_in));
				}
			}
		}

		@Override
		protected void onPostExecute() {
			if (m_progress != null) {
				m_progress.setVisibility(View.GONE);
			}
		}
	}
}
