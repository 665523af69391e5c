/*
 * Drives AsyncTask subclasses through an Executor that only queues runnables in jobs. Each test
 * therefore chooses when background work runs, then idles the main Looper to deliver the
 * callbacks. The log keeps the pre, progress and post callbacks in the order they arrive, so a
 * test can check which run's results are delivered.
 */
package android.ext.os;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.Executor;

@RunWith(RobolectricTestRunner.class)
public class AsyncTaskTest {
	/**
	 * Runnables handed to the executor, in submission order; nothing runs until a test calls run
	 * on one.
	 */
	private final ArrayList<Runnable> jobs = new ArrayList<Runnable>();
	private final ArrayList<String> log = new ArrayList<String>();

	private AsyncTask<String> newTask(final boolean fail) {
		return new AsyncTask<String>(null, new Executor() {
			public void execute(Runnable r) {
				jobs.add(r);
			}
		}) {
			// Counts doInBackground calls on this task instance, so each progress string tells
			// which execution published it.
			int runs;

			@Override
			protected void doInBackground() throws Exception {
				// Progress from the first run is "run1", from the second "run2".
				publishProgress("run" + (++runs));
				if (fail)
					throw new Exception("boom");
			}

			@Override
			protected void onPreExecute() {
				log.add("pre");
			}

			@Override
			protected void onProgressUpdate(String s) {
				log.add(s);
			}

			@Override
			protected void onPostExecute() {
				log.add("post");
			}
		};
	}

	@Test
	public void cancelDropsStaleRunAndReRunDelivers() {
		AsyncTask<String> task = newTask(false);
		task.execute();
		// Cancelling between two executes marks the first queued job as stale.
		task.cancel();
		task.execute();
		// Both queued jobs run, but the expected log has "pre" twice and only "run2": the
		// cancelled run's progress and post are dropped.
		jobs.get(0).run();
		jobs.get(1).run();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(Arrays.asList("pre", "pre", "run2", "post"), log);
	}

	@Test
	public void postExecuteFollowsAnException() {
		newTask(true).execute();
		jobs.get(0).run();
		// Before the looper idles only "pre" is logged, so progress and post are posted to the
		// main thread rather than called from the worker.
		assertEquals(Arrays.asList("pre"), log);
		shadowOf(Looper.getMainLooper()).idle();
		// "post" still follows "run1" although doInBackground threw after publishing.
		assertEquals(Arrays.asList("pre", "run1", "post"), log);
	}
}
