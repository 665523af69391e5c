/*
 * Tests the slide show screen and the live wallpaper, which both fetch a topic's articles and then
 * their photos from the news server. The first test opens the slide show for a tag and waits for
 * its first photo. It checks the article query and the image requests, then lets 5 s of clock pass
 * for the second photo. The second test runs the wallpaper engine over ShadowEngine, which records
 * every bitmap drawn. images() turns the server's logged image requests into bare file names for
 * both checks.
 */
package com.solvarex.appygamer;

import static org.junit.Assert.*;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.service.wallpaper.WallpaperService;
import android.view.SurfaceHolder;
import android.view.ViewGroup;
import android.widget.ImageSwitcher;
import android.widget.ImageView;

import com.solvarex.appygamer.cms.Tag;
import com.solvarex.appygamer.wallpaper.SlideShowWallpaper;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import newsserver.NewsServer;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowSurfaceView;

public class SlideShowTest extends AppTest {

	/** The live wallpaper's host: a visible surface that keeps what is drawn on it. */
	@Implements(WallpaperService.Engine.class)
	public static class ShadowEngine {
		/**
		 * Static, so it outlives a test; the wallpaper test clears it first so that a bitmap left
		 * over cannot satisfy its wait.
		 */
		static final List<Bitmap> DRAWN = new ArrayList<>();

		/**
		 * Fixed answers whatever the engine asks: never a preview, always visible.
		 */
		@Implementation public boolean isPreview() { return false; }

		@Implementation public boolean isVisible() { return true; }

		/**
		 * Each call gives a new holder whose canvas records bitmaps instead of drawing them; only
		 * the drawBitmap overload taking a Rect source and RectF destination records anything.
		 */
		@Implementation public SurfaceHolder getSurfaceHolder() {
			return new ShadowSurfaceView.FakeSurfaceHolder() {
				@Override public Canvas lockCanvas() {
					return new Canvas() {
						@Override public void drawBitmap(Bitmap bmp, Rect src, RectF dst, Paint paint) { DRAWN.add(bmp); }
					};
				}

				@Override public Rect getSurfaceFrame() { return new Rect(0, 0, 320, 470); }
			};
		}
	}

	/**
	 * Each /i.img request carries the photo URL in "u", so MEDIA_URL + "/media/1030-1.jpg" becomes
	 * "1030-1.jpg", in the order the server logged them.
	 */
	private List<String> images() {
		List<String> urls = new ArrayList<>();
		for (Map<String, String> q : NewsServer.requests("/i.img"))
			urls.add(q.get("u").replace(NewsServer.MEDIA_URL + "/media/", ""));
		return urls;
	}

	@Test
	public void aTopicsPhotosOneAfterAnother() throws Exception {
		FlowTest.session(this);
		Intent intent = new Intent(app, SlideShowActivity.class);
		intent.putExtra("arg0", Tag.makeTag(app, 110, "In Pictures", 0, null));
		SlideShowActivity show = start(SlideShowActivity.class, intent);
		// The switcher is the first child of the content view.
		ImageSwitcher switcher = (ImageSwitcher) ((ViewGroup) show.findViewById(android.R.id.content)).getChildAt(0);
		waitFor(() -> ((ImageView) switcher.getCurrentView()).getDrawable() != null);
		Map<String, String> q = NewsServer.requests("/Flow/GetArticles").get(0);
		assertEquals("110", q.get("Tags"));
		assertEquals("slideshow", q.get("Source"));
		assertEquals(java.util.Arrays.asList("1030-1.jpg"), images());
		// Moves the clock 5 s on so that the next slide is due, then waits for its image request.
		idleFor(5000);
		waitFor(() -> images().size() == 2);
		assertEquals("1030-2.jpg", images().get(1));
		show.finish();
	}

	@Test
	@Config(shadows = ShadowEngine.class)
	public void theLiveWallpaperDrawsTheGalleryPhotos() throws Exception {
		FlowTest.session(this);
		ShadowEngine.DRAWN.clear();
		WallpaperService.Engine engine = Robolectric.setupService(SlideShowWallpaper.class).onCreateEngine();
		// The engine is created from the service Robolectric sets up, and gets its surface from
		// ShadowEngine.getSurfaceHolder.
		engine.onCreate(null);
		waitFor(() -> !ShadowEngine.DRAWN.isEmpty());
		Map<String, String> q = NewsServer.requests("/Flow/GetArticles").get(0);
		assertEquals("5", q.get("Tags"));
		assertEquals("wallpaper", q.get("Source"));
		assertEquals(java.util.Arrays.asList("1039-1.jpg"), images());
		engine.onDestroy();
	}
}
