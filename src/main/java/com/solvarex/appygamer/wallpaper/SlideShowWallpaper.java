/*
 * Live wallpaper that shows SlideShow images scaled to cover the screen and panned by the
 * launcher's wallpaper offsets. The engine is the SlideShow's listener. onImageChanged keeps the
 * previous bitmap and starts a one-second fade, onVisibilityChanged pauses or resumes the show,
 * and every event ends in update, which draws to the surface only while the wallpaper is visible.
 */
package com.solvarex.appygamer.wallpaper;

import android.content.Context;
import android.ext.graphics.BitmapUtils;
import android.ext.util.Log;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Handler;
import android.service.wallpaper.WallpaperService;
import android.view.SurfaceHolder;

import com.solvarex.appygamer.R;
import com.solvarex.appygamer.cms.API;
import com.solvarex.appygamer.cms.Tag;
import com.solvarex.appygamer.dreams.SlideShow;

public class SlideShowWallpaper extends WallpaperService {
	@Override
	public Engine onCreateEngine() {
		return new SlideShowEngine(this);
	}

	class SlideShowEngine extends Engine implements SlideShow.Listener {
		public SlideShowEngine(Context ctx) {
			super();
			m_slideshow = new SlideShow(ctx);
			int gid = API.getTagId(-1008);
			// Uses tag -1008 unless API.getTagId(-1008) returns 0, in which case it falls back to
			// -1005.
			int tagId = (0 == gid) ? -1005 : -1008;
			m_slideshow.setTag(Tag.makeTag(ctx, tagId, null, 0, null));
			m_slideshow.setSize(ctx.getResources().getInteger(R.integer.wallpaper_size));
			m_slideshow.setFlippingDelay(30000); // 30 sec
			m_slideshow.setRefreshDelay(6 * 60 * 60000); // 6 hours
			m_slideshow.setInteractive(false);
			m_slideshow.setSource("wallpaper");
			m_slideshow.setListener(this);
		}

		@Override
		public void onCreate(SurfaceHolder surfaces) {
			// The preview flips every 5 seconds instead of 30; this must be set before start().
			if (isPreview()) {
				m_slideshow.setFlippingDelay(5000); // 5 sec
			}
			m_slideshow.start();
			update();
		}

		@Override
		public void onDestroy() {
			m_slideshow.stop();
		}

		@Override
		public void onVisibilityChanged(boolean visible) {
			if (!visible) {
				m_slideshow.pause();
			} else {
				m_slideshow.resume();
				update();
			}
		}

		@Override
		public void onOffsetsChanged(float xofs, float yofs, float xofs_step, float yofs_step, int xofs_pixels, int yofs_pixels) {
			m_xofs = xofs;
			m_yofs = yofs;
			update();
		}

		private void update() {
			if (!isVisible()) {
				Log.w("Update requested but wallpaper is not visible");
			} else {
				SurfaceHolder surfaces = getSurfaceHolder();
				Canvas canvas = surfaces.lockCanvas();
				if (canvas != null) {
					try {
						if (m_bmp != null) {
							Rect r = surfaces.getSurfaceFrame();
							// The preview is centred rather than following the launcher offsets.
							float xofs = (isPreview()) ? 0.5f : m_xofs;
							float yofs = (isPreview()) ? 0.5f : m_yofs;
							// fade in/out
							int elapsed = (int)(System.currentTimeMillis() - m_start);
							// For 1000 ms after an image change, the old image is drawn opaque and
							// the new one on top with rising alpha, e.g. 500 ms gives 127. Each
							// frame posts another update until the fade ends.
							if (elapsed < 1000) {
								if (m_old != null) {
									m_paint.setAlpha(255);
									m_paint.setFilterBitmap(false);
									// The returned bitmap is the resized one and is stored, so
									// later frames get scale 1 and skip resizing.
									m_old = drawBitmap(canvas, m_old, r, xofs, yofs, m_paint);
								}
								m_paint.setAlpha(elapsed * 255 / 1000);
								m_paint.setFilterBitmap(false);
								m_bmp = drawBitmap(canvas, m_bmp, r, xofs, yofs, m_paint);
								// animate
								new Handler().post(new Runnable() {
									@Override
									public void run() {
										update();
									}
								});
							} else {
								if (m_old != null) {
									m_old = null;
								}
								m_paint.setAlpha(255);
								m_paint.setFilterBitmap(true);
								m_bmp = drawBitmap(canvas, m_bmp, r, xofs, yofs, m_paint);
							}
						}
					} finally {
						// In finally so the canvas is always released, even if drawing throws.
						surfaces.unlockCanvasAndPost(canvas);
					}
				}
			}
		}

		private Bitmap drawBitmap(Canvas canvas, Bitmap src, Rect r, float xofs, float yofs, Paint p) {
			int sw = src.getWidth();
			int sh = src.getHeight();
			int dw = r.width();
			int dh = r.height();
			// Picks the larger scale so the image covers both dimensions. For a 1000x500 source on
			// a 1080x1920 frame, 500000*1920 is not less than 1080*500, so mul is 1920/500 = 3.84,
			// giving 3840x1920.
			float mul = (sw * dh < dw * sh) ? (float)dw / sw : (float)dh / sh;
			float w = mul * sw;
			float h = mul * sh;
			if (mul != 1.0f) {
				try {
					// On OutOfMemoryError the unscaled bitmap is kept, and drawBitmap still
					// stretches it into m_dst.
					src = BitmapUtils.resize(src, (int)w, (int)h);
				} catch (OutOfMemoryError _e) {
					// still has the old image
				}
			}
			// The overflow is negative, so in the example xofs 0 shows the left edge and xofs 1
			// shifts the image 2760 pixels to show the right edge.
			float l = xofs * (dw - w);
			float t = yofs * (dh - h);
			m_dst.set(l, t, l + w, t + h);
			canvas.drawBitmap(src, null, m_dst, p);
			return src;
		}

		@Override
		public void onImageChanged(Bitmap bmp) {
			// The outgoing image is kept only for the fade and is dropped once it ends.
			m_old = m_bmp;
			m_bmp = bmp;
			m_start = System.currentTimeMillis();
			update();
		}

		private SlideShow m_slideshow;
		private Bitmap m_bmp;
		/**
		 * Time of the last image change; the fade is measured from it.
		 */
		private long m_start;
		private float m_xofs;
		private float m_yofs;
		private Bitmap m_old;
		// cache for better performances
		private final Paint m_paint = new Paint();
		private final RectF m_dst = new RectF();
	}
}
