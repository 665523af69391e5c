/*
 * Robolectric tests of MainActivity on two kinds of device. On a plain device its content is a
 * two-page ViewPager, with the logo page first and the home-screen page second. Tapping the logo
 * starts SplashActivity, and back scrolls to the home page and starts a home intent. When
 * SVirtualScreen reports present, the logo page is shown on its own, back finishes the activity,
 * and a pinch-in starts a home intent carrying the ZeroPageSetting flag. The second test sets the
 * static virtual-screen flag and clears it in finally, so later tests again see a plain device.
 */
package com.solvarex.appygamer.launcher;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;

import com.samsung.android.sdk.virtualscreen.SVirtualScreen;
import com.solvarex.appygamer.AppTest;
import com.solvarex.appygamer.R;
import com.solvarex.appygamer.SplashActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

public class LauncherTest extends AppTest {

	/** Two fingers, the second moving from 300,300 to (to, to) while the first stays at 100,100. */
	protected void pinch(MainActivity page, float to) {
		MotionEvent.PointerProperties[] ids = { new MotionEvent.PointerProperties(), new MotionEvent.PointerProperties() };
		ids[1].id = 1;
		MotionEvent.PointerCoords a = new MotionEvent.PointerCoords(), b = new MotionEvent.PointerCoords();
		a.x = a.y = 100;
		b.x = b.y = 300;
		// The first event puts a second finger down at 300,300, with pointer index 1 packed into
		// the action, so the fingers start 200√2 ≈ 283 px apart. The move event then sets the new
		// spread.
		page.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 2, ids,
				new MotionEvent.PointerCoords[] { a, b }, 0, 0, 1, 1, 0, 0, 0, 0));
		b.x = b.y = to;
		page.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_MOVE, 2, ids,
				new MotionEvent.PointerCoords[] { a, b }, 0, 0, 1, 1, 0, 0, 0, 0));
	}

	@Test
	public void pageShowsTheAppAndTheHomeScreenAndSwipesBackToTheLauncher() {
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, new Intent(app, MainActivity.class)).setup();
		MainActivity page = controller.get();
		ViewPager pager = (ViewPager) page.getContentView();
		assertEquals(2, pager.getAdapter().getCount());
		assertNotNull(pager.getChildAt(0).findViewById(R.id.logo));
		assertNotNull(pager.getChildAt(1).findViewById(R.id.homescreen));

		page.findViewById(R.id.logo).performClick();
		Intent opened = nextStarted();
		assertEquals(SplashActivity.class.getName(), opened.getComponent().getClassName());
		assertEquals("minus1", opened.getStringExtra("source"));

		page.onBackPressed();
		// Sixty 16 ms steps, about 960 ms, each followed by computeScroll, let the pager's scroll
		// settle on page 1 before getCurrentItem is checked.
		for (int frame = 0; frame < 60; frame++) {
			idleFor(16);
			pager.computeScroll();
		}
		// Back moves the pager to the home page and starts the home intent but does not finish,
		// unlike the virtual-screen case below.
		assertEquals(1, pager.getCurrentItem());
		Intent launcher = nextStarted();
		assertTrue(launcher.hasCategory(Intent.CATEGORY_HOME));
		assertFalse(launcher.hasExtra("ZeroPageSetting"));
		assertFalse(page.isFinishing());

		// Pausing and resuming puts the pager back on the logo page, index 0.
		controller.pause().resume();
		assertEquals(0, pager.getCurrentItem());
	}

	@Test
	public void virtualScreenShowsThePageAloneAndPinchOpensTheLauncherSettings() {
		SVirtualScreen.setPresent(true);
		try {
			MainActivity page = start(MainActivity.class, new Intent(app, MainActivity.class));
			assertFalse(page.getContentView() instanceof ViewPager);
			assertNotNull(page.getContentView().findViewById(R.id.logo));

			// Spreading to (400,400), about 424 px apart, starts nothing. Pinching in to
			// (150,150), about 71 px apart, opens the launcher settings.
			pinch(page, 400);
			assertNull(nextStarted());
			pinch(page, 150);
			Intent settings = nextStarted();
			assertTrue(settings.hasCategory(Intent.CATEGORY_HOME));
			assertTrue(settings.getBooleanExtra("ZeroPageSetting", false));

			page.onBackPressed();
			assertTrue(page.isFinishing());
		} finally {
			SVirtualScreen.setPresent(false);
		}
	}
}
