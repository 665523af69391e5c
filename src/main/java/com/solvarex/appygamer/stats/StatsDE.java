/*
 * Reports activity starts and stops, session starts and page views to IOLSession. Nothing is sent
 * until the session is initialized and shouldLog holds. Initialization happens lazily on the first
 * activity start or session open that meets every condition: a non-empty offer id, a minimum API
 * level, a non-tablet device, the enabled preference and region 9. The two counters let starts
 * seen before initialization be replayed, and stops drain reported starts back down.
 */
package com.solvarex.appygamer.stats;

import android.content.Context;
import android.content.SharedPreferences;
import android.ext.preference.Preferences;
import android.ext.util.Config;
import android.os.Build;
import android.util.Log;

import com.solvarex.appygamer.R;
import com.solvarex.appygamer.cms.API;

import de.infonline.lib.IOLEventType;
import de.infonline.lib.IOLSession;

/**
 * m_count counts activity starts seen. m_reportedCount counts starts reported to IOLSession, and never
 * exceeds m_count once stops are processed.
 */
public final class StatsDE {

	private static boolean m_initialized = false;
	/**
	 * Cached copy of the "stats" preference, default true; isEnabled and setEnabled refresh it,
	 * and shouldLog reads it.
	 */
	private static boolean m_enabled = true;
	private static int m_count = 0;
	private static int m_reportedCount = 0;

	public static void setEnabled(Context context, boolean enabled) {
		SharedPreferences.Editor editor = Preferences.getSharedPreferences(context).edit();
		editor.putBoolean("stats", m_enabled = enabled);
		editor.apply();
	}

	public static boolean isEnabled(Context context) {
		// Reads the preference and also updates the cache that shouldLog relies on.
		return m_enabled = Preferences.getSharedPreferences(context).getBoolean("stats", true);
	}

	private static void initSession(Context context) {
		if (!m_initialized) {
			String offerIdentifier = context.getString(R.string.infonline_id);
			if (offerIdentifier.length() != 0 && Config.API_LEVEL >= Build.VERSION_CODES.GINGERBREAD_MR1 && !Config.isTablet(context) && isEnabled(context) && shouldLog()) {
				IOLSession.initIOLSession(context, offerIdentifier);
				// The flag is set only on success, so a failed condition is checked again on the
				// next start or session open.
				m_initialized = true;
				// replay the activity starts that happened before the session existed
				while (m_count > m_reportedCount) {
					IOLSession.onActivityStart();
					++m_reportedCount;
				}
			}
		}
	}

	private static boolean shouldLog() {
		return (m_enabled && API.getRegionId() == 9);
	}

	private static boolean canLog() {
		return (m_initialized && shouldLog());
	}

	public static void onStartActivity(Context context) {
		// Initialization first replays the earlier starts, then this start is reported and
		// counted, so afterwards m_reportedCount equals m_count.
		initSession(context);
		if (canLog()) {
			IOLSession.onActivityStart();
			++m_reportedCount;
		}
		++m_count;
	}

	public static void onStopActivity(Context context) {
		if (m_count == 0) {
			Log.w("INFOnline", "Activity.onStop() called without former call to onStart()");
		} else {
			--m_count;
			// Example: count 2 and reported 2; a stop makes count 1 and reports one stop, so
			// reported becomes 1.
			if (canLog() && m_reportedCount > m_count) {
				IOLSession.onActivityStop();
				--m_reportedCount;
			}
			// This loop drains any excess even when canLog is false, for instance after the region
			// changes, so reported starts never stay above m_count.
			while (m_reportedCount > m_count) {
				IOLSession.onActivityStop();
				--m_reportedCount;
			}
		}
	}

	public static void onOpenSession(Context context) {
		initSession(context);
		if (canLog()) {
			Log.d("INFOnline", "startSession()");
			IOLSession.startSession();
		}
	}

	public static void onCloseSession() {
		if (canLog()) {
		}
	}

	private static void logEvent(String url) {
		if (canLog()) {
			Log.d("INFOnline", "logEvent(" + url + ")");
			IOLSession.logEvent(IOLEventType.ViewAppeared, url, null);
		}
	}

	public static void onOpenHome() {
		logEvent("HomePage");
	}

	public static void onOpenFlow() {
		logEvent("TopicPage");
	}

	public static void onOpenNews() {
		logEvent("ArticlePage");
	}

	public static void onOpenCgu() {
		logEvent("CompanyCommunicationPage");
	}

	public static void onOpenAbout() {
		logEvent("CompanyCommunicationPage");
	}
}
