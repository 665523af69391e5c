package com.solvarex.appygamer;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.ext.graphics.BitmapFactory;
import android.ext.preference.Preferences;
import android.os.Looper;

import com.solvarex.appygamer.cms.API;

import java.lang.reflect.Method;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.function.BooleanSupplier;

import newsserver.NewsServer;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/**
 * Base of the job tests: the app under Robolectric against the news server stand-in, reached
 * through the JVM's proxy settings.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

	protected Application app;

	@Before
	public void startServer() throws Exception {
		// Each Robolectric sandbox loads its own server: point the JVM's proxy at this one's
		NewsServer.startProxy().useAsProxy();
		NewsServer.reset();
		app = RuntimeEnvironment.getApplication();
		shadowOf(app).grantPermissions("android.permission.INTERNET", "android.permission.ACCESS_NETWORK_STATE");
	}

	/**
	 * Lets the background tasks that the test started end before the next test: their results,
	 * posted to this test's main looper, are dropped with it.
	 */
	@After
	public void endTasks() throws InterruptedException {
		ThreadPoolExecutor[] pools = { (ThreadPoolExecutor) android.os.AsyncTask.THREAD_POOL_EXECUTOR,
				(ThreadPoolExecutor) BitmapFactory.DEFAULT_EXECUTOR };
		long end = System.currentTimeMillis() + 20000;
		// idle twice in a row: a task between a pool's queue and its worker shows on the next look
		for (int quiet = 0; quiet < 2;) {
			Thread.sleep(20);
			boolean busy = false;
			for (ThreadPoolExecutor pool : pools)
				busy |= pool.getActiveCount() > 0 || !pool.getQueue().isEmpty();
			quiet = busy ? 0 : quiet + 1;
			if (System.currentTimeMillis() > end)
				throw new AssertionError("background tasks still running");
		}
	}

	/** The sandbox keeps the app's statics from one test to the next: a new process starts without them. */
	protected static void freshProcess(Context app) throws Exception {
		Method load = API.class.getDeclaredMethod("loadConfig", Context.class, SharedPreferences.class);
		load.setAccessible(true);
		load.invoke(null, app, Preferences.getSharedPreferences(app, "config"));
		BaseActivity.clearFavorites(app);
	}

	/** Creates, starts and resumes an activity as Android would for this intent. */
	protected <T extends Activity> T start(Class<T> cls, Intent intent) {
		ActivityController<T> controller = Robolectric.buildActivity(cls, intent);
		controller.setup();
		return controller.get();
	}

	/** Runs the main looper, letting background tasks finish, until the condition holds. */
	protected void waitFor(BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 20000;
		do {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean())
				return;
			try { Thread.sleep(20); } catch (InterruptedException e) { return; }
		} while (System.currentTimeMillis() < end);
		throw new AssertionError("timed out");
	}

	protected void idleFor(long millis) {
		shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(millis));
	}

	protected Dialog dialog() {
		return ShadowDialog.getLatestDialog();
	}

	/** The next activity the app started, or null. */
	protected Intent nextStarted() {
		return shadowOf(app).getNextStartedActivity();
	}
}
