/*
 * Tests VideoActivity's pre-roll and playback using Robolectric's VideoView shadow. open() sets up
 * the session and resets the capping, then starts the video screen with the intent that tapping
 * the article produces in flow -1009. preroll() takes the interstitial the screen started for a
 * result. It either hands back a cancel or runs the interstitial and returns its result code. Only
 * after the result does the player get a path. player() is the VideoView inside R.id.player.
 */
package com.solvarex.appygamer;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.widget.VideoView;

import com.android.vending.billing.InAppBillingService;

import java.util.Map;

import newsserver.NewsServer;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowVideoView;

public class VideoTest extends AppTest {

	private VideoActivity video;

	private void open(int id) throws Exception {
		FlowTest.session(this);
		// Resets the capping VideoActivity keeps statically before each opening.
		VideoActivity.resetCapping();
		video = start(VideoActivity.class, FlowTest.tap(FlowTest.flow(this, -1009, null), id));
	}

	/** Runs the pre-roll the video screen asked for, as Android would, and hands its result back. */
	private void preroll(boolean back) {
		ShadowActivity.IntentForResult ad = shadowOf(video).getNextStartedActivityForResult();
		assertEquals(InterstitialActivity.class.getName(), ad.intent.getComponent().getClassName());
		if (back) {
			// Back: a cancel is returned without the interstitial ever running.
			shadowOf(video).receiveResult(ad.intent, Activity.RESULT_CANCELED, null);
			return;
		}
		// The interstitial finishes as soon as it starts here, and its own result code is handed
		// back.
		InterstitialActivity inter = start(InterstitialActivity.class, ad.intent);
		assertTrue(inter.isFinishing());
		shadowOf(video).receiveResult(ad.intent, shadowOf(inter).getResultCode(), null);
	}

	private VideoView player() {
		return (VideoView) ((ViewGroup) video.findViewById(R.id.player)).getChildAt(0);
	}

	@Test
	public void playsAfterThePrerollThenTheNextVideo() throws Exception {
		open(1036);
		assertNull(shadowOf(player()).getVideoPath());
		preroll(false);
		assertEquals(NewsServer.MEDIA_URL + "/media/1036.mp4", shadowOf(player()).getVideoPath());
		// Completion brings up the next-video dialog; a zoom-in key up on the player moves on,
		// sending a second GetArticles asking for videos below 1036.
		shadowOf(player()).getOnCompletionListener().onCompletion(null);
		waitFor(() -> video.findViewById(R.id.dialog).getVisibility() == ViewGroup.VISIBLE);
		video.findViewById(R.id.player).dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ZOOM_IN));
		Map<String, String> next = NewsServer.requests("/Flow/GetArticles").get(1);
		assertEquals("1036", next.get("BottomArticleId"));
		assertEquals("1", next.get("VideoOnly"));
		// After 6 s of clock the next video needs its own pre-roll before 1020 gets a path, and
		// preparing it starts play.
		idleFor(6000);
		preroll(false);
		assertEquals(NewsServer.MEDIA_URL + "/media/1020.mp4", shadowOf(player()).getVideoPath());
		shadowOf(player()).getOnPreparedListener().onPrepared(null);
		assertEquals(ShadowVideoView.START, shadowOf(player()).getCurrentVideoState());
	}

	@Test
	public void closingThePrerollClosesTheScreen() throws Exception {
		open(1020);
		// A cancelled pre-roll finishes the screen without setting any path.
		preroll(true);
		assertTrue(video.isFinishing());
		assertNull(shadowOf(player()).getVideoPath());
	}

	@Test
	public void premiumPlaysWithoutPreroll() throws Exception {
		// Purchase set and client refreshed before opening, and undone in finally so later tests
		// are unpaid.
		InAppBillingService.setPurchased("subscription", true);
		BaseActivity.getBillingClient(app).refresh(null);
		try {
			open(1020);
			// Drains every started intent; none may be the interstitial.
			for (android.content.Intent i; (i = nextStarted()) != null; )
				assertNotEquals(InterstitialActivity.class.getName(), i.getComponent().getClassName());
			assertEquals(NewsServer.MEDIA_URL + "/media/1020.mp4", shadowOf(player()).getVideoPath());
		} finally {
			InAppBillingService.setPurchased("subscription", false);
			BaseActivity.getBillingClient(app).refresh(null);
		}
	}
}
