/*
 * Extends the multidex application base to log process creation and termination, start MemoryLeaks
 * and Stats after the framework's own onCreate, and react to memory-trim signals. The static
 * package-private methods take this package's Activity and forward each lifecycle event to Stats.
 * The static onTrimMemory accepts any Context, so it can run without an Application instance.
 */
package android.ext.app;

import android.content.ComponentCallbacks2;
import android.content.Context;
import android.ext.content.res.ResourcesUtils;
import android.ext.graphics.BitmapMemoryCache;
import android.ext.util.Log;
import android.ext.util.MemoryLeaks;
import android.support.multidex.MultiDexApplication;

import com.solvarex.appygamer.stats.Stats;

public class Application extends MultiDexApplication {
	
	@Override
	public void onCreate() {
		Log.d(">>>>>>>>>>>>>> " + getClass().getName() + " CREATE <<<<<<<<<<<<<<");
		super.onCreate();
		
		// Runs after super.onCreate(), so both helpers are set up only once the base class has
		// finished its own creation.
		MemoryLeaks.onCreateApplication(this);
		Stats.onCreateApplication(this);
	}

	@Override
	public void onTrimMemory(int state) {
		// Caches are released before the base class handles the signal.
		Application.onTrimMemory(this, state);
		super.onTrimMemory(state);
	}
	
	@Override
	public void onTerminate() {
		Log.d(">>>>>>>>>>>>>> " + getClass().getName() + " TERMINATE <<<<<<<<<<<<<<");
		super.onTerminate();
		
		Stats.onTerminateApplication(this);
	}
	
	static void onTrimMemory(Context context, int state) {
		// Six pressure levels drop cached resources and every bitmap held in BitmapMemoryCache;
		// TRIM_MEMORY_UI_HIDDEN only logs, and any other level is ignored.
		switch(state) {
		case ComponentCallbacks2.TRIM_MEMORY_RUNNING_LOW:
		case ComponentCallbacks2.TRIM_MEMORY_RUNNING_MODERATE:
		case ComponentCallbacks2.TRIM_MEMORY_MODERATE:
		case ComponentCallbacks2.TRIM_MEMORY_COMPLETE:
		case ComponentCallbacks2.TRIM_MEMORY_RUNNING_CRITICAL:
		case ComponentCallbacks2.TRIM_MEMORY_BACKGROUND:
			Log.w("Process running low on memory (state=" + state + ")");
			
			ResourcesUtils.clearCache(context);
			BitmapMemoryCache.clear();
			break;
		case ComponentCallbacks2.TRIM_MEMORY_UI_HIDDEN:
			Log.d("Application moved to background");
			break;
		}
	}

	static void onCreateActivity(Activity a) {
		Stats.onCreateActivity(a);
	}
	
	static void onStartActivity(Activity a, boolean restart) {
		Stats.onStartActivity(a, restart);
	}
	
	static void onPauseActivity(Activity a) {
		Stats.onPauseActivity(a);
	}
	
	static void onResumeActivity(Activity a) {
		Stats.onResumeActivity(a);
	}
	
	static void onStopActivity(Activity a) {
		Stats.onStopActivity(a);
	}
	
	static void onDestroyActivity(Activity a) {
		Stats.onDestroyActivity(a);
	}
	
	@Override
	public void registerActivityLifecycleCallbacks(android.app.Application.ActivityLifecycleCallbacks callbacks) {
		Log.d("Adding activity lifecycle callback: " + callbacks);
		super.registerActivityLifecycleCallbacks(callbacks);
	}
	
}
