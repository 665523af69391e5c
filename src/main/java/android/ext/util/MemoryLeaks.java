/*
 * Helps spot leaked activities. Each destroyed activity is recorded through a weak reference, and
 * a registered memory callback logs the ones that have not been collected yet. A listed activity
 * may just not have been collected so far.
 */
package android.ext.util;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentCallbacks2;
import android.content.res.Configuration;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Iterator;

/**
 * Keeps weak references to destroyed activities and, when memory runs low, logs those still
 * reachable.
 */
public final class MemoryLeaks {
	/**
	 * Weak references, so this list never keeps an activity alive. The list is guarded by the
	 * class lock that both onDestroyActivity and report take.
	 */
	private static final ArrayList<WeakReference<Activity>> DESTROYED = new ArrayList<WeakReference<Activity>>();

	public static void onCreateApplication(Application application) {
		application.registerComponentCallbacks(new ComponentCallbacks2() {
			@Override
			public void onTrimMemory(int level) {
				// Levels from TRIM_MEMORY_RUNNING_LOW upward, which includes the higher trim
				// levels, trigger a report.
				if (level >= TRIM_MEMORY_RUNNING_LOW)
					report();
			}

			@Override
			public void onLowMemory() {
				report();
			}

			@Override
			public void onConfigurationChanged(Configuration config) {}
		});
	}

	public static synchronized void onDestroyActivity(Activity activity) {
		DESTROYED.add(new WeakReference<Activity>(activity));
	}

	private static synchronized void report() {
		for (Iterator<WeakReference<Activity>> it = DESTROYED.iterator(); it.hasNext(); ) {
			Activity a = it.next().get();
			// Collected entries are dropped here, so the list only shrinks when a report runs.
			if (a == null)
				it.remove();
			else
				Log.w("Destroyed activity still in memory: " + a);
		}
	}
}
