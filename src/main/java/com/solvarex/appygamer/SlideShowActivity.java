/*
 * Plays a slideshow for the Tag in args[0] with the screen kept on and system bars dimmed. All
 * slide work is delegated to SlideShow, set to the resource size, five seconds per slide, refresh
 * delay 0, non-interactive and source slideshow, then started. Lifecycle events are forwarded:
 * pause and resume before the super calls, stop on destroy, and configuration changes before
 * super.
 */
package com.solvarex.appygamer;

import android.content.res.Configuration;
import android.os.Bundle;
import android.view.View;

import com.solvarex.appygamer.cms.Tag;
import com.solvarex.appygamer.dreams.SlideShow;
import com.solvarex.appygamer.stats.Stats;

public class SlideShowActivity extends BaseActivity implements SlideShow.Activity {
	private SlideShow m_slideshow;
	@Override
	protected void onCreate(Bundle savedInstanceState, Object[] args) {
		setKeepScreenOn(true);
		// Dim system bars
		setSystemUiVisibility(View.SYSTEM_UI_FLAG_LOW_PROFILE);
		// Slideshow
		m_slideshow = new SlideShow(this, this);
		m_slideshow.setTag((Tag)args[0]);
		m_slideshow.setSize(getResources().getInteger(R.integer.slideshow_size));
		// Milliseconds between slides, so 5000 is five seconds per slide.
		m_slideshow.setFlippingDelay(5000);
		m_slideshow.setRefreshDelay(0);
		m_slideshow.setInteractive(false);
		// Default source
		m_slideshow.setSource("slideshow");
		// Start
		m_slideshow.start();
	}
	@Override
	protected void onPause() {
		// Pause slideshow
		m_slideshow.pause();
		super.onPause();
	}
	@Override
	protected void onResume(boolean restart) {
		// Resume slideshow
		m_slideshow.resume();
		super.onResume(restart);
		// Stats
		Stats.onOpenSlideShow();
	}
	@Override
	protected void onDestroy() {
		m_slideshow.stop();
		super.onDestroy();
	}
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		m_slideshow.onConfigurationChanged(newConfig);
		super.onConfigurationChanged(newConfig);
	}
	@Override
	public void fitsSystemWindows(View targetView) {
		fitsSystemWindows(null, targetView);
	}
}
