/*
 * Buffers reading actions as lines of the form time|command|details in the private file
 * tracking.db, keeping the line count in the "tracking" preferences under "size". The lines are
 * sent through API.setActivities when the count reaches the "buffer_size" setting, on app creation
 * and on backgrounding. Tracker URLs are fetched with a GET in a background task.
 * onCreateApplication must run first, since all file and preference access uses the stored
 * context.
 */
package com.solvarex.appygamer.stats;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.ext.net.HttpClient;
import android.ext.os.SimpleAsyncTask;
import android.ext.preference.Preferences;
import android.ext.util.Log;

import com.solvarex.appygamer.cms.API;
import com.solvarex.appygamer.cms.News;
import com.solvarex.appygamer.cms.Tag;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.ArrayList;

public final class StatsMR {
	/**
	 * Application context set by onCreateApplication and used for every file and preference
	 * access.
	 */
	private static Context m_context;

	public static void onCreateApplication(Application context) {
		m_context = context;
		flush();
	}

	public static void onApplicationBackground(Context context) {
		flush();
	}

	private static void onActivity(String command, String details) {
		long now = System.currentTimeMillis();
		String activity = now + "|" + command + "|" + details;
		push(activity);
	}

	public static void onReadNews(News news, Tag tag) {
		onActivity("rea", "a=" + news.id + "&t=" + API.getTagId(tag.id));
	}

	public static void onShareNews(News news, String method) {
		onActivity("sha", "a=" + news.id + "&m=" + method);
	}

	public static void onSaveNews(News news) {
		onActivity("sav", "a=" + news.id + "&s=" + 1);
	}

	public static void onDeleteNews(News news) {
		onActivity("sav", "a=" + news.id + "&s=" + 0);
	}

	public static void onRateNews(News news, int rate) {
		// Survey news are recorded with command "sur" and the rate as r; other news with "moo" and
		// the rate as m.
		if (!news.isSurvey()) {
			onActivity("moo", "a=" + news.id + "&m=" + rate);
		} else {
			onActivity("sur", "a=" + news.id + "&r=" + rate);
		}
	}

	public static void onUnrateNews(News news, int rate) {
		// Unrating sends the negated rate, so 3 is recorded as -3.
		onRateNews(news, -rate);
	}

	public static void onAddFavorite(Tag tag) {
		onActivity("tag", "t=" + API.getTagId(tag.id) + "&s=" + 1);
	}

	public static void onRemoveFavorite(Tag tag) {
		onActivity("tag", "t=" + API.getTagId(tag.id) + "&s=" + 0);
	}

	public static void onTrackerUrl(final String uri) {
		if (uri == null)
			return;
		new SimpleAsyncTask() {
			@Override
			protected void doInBackground() throws Exception {
				Log.d("Tracking " + uri);
				// The response is not read; the connection is closed right after the request.
				HttpClient.doGet(null, uri).disconnect();
			}
		}.execute();
	}

	private static void push(final String activity) {
		new SimpleAsyncTask() {
			@Override
			protected void doInBackground() throws Exception {
				// The stored count is read, the line appended, then the count raised; e.g. with
				// buffer_size 20 the twentieth stored line triggers a flush.
				int size = getNbActivities();
				writeActivity(activity);
				setNbActivities(++size);
				if (size >= API.getInt("buffer_size"))
					flush();
			}
		}.execute();
	}

	private static void flush() {
		new SimpleAsyncTask() {
			@Override
			protected void doInBackground() throws Exception {
				int size = getNbActivities();
				// An empty buffer sends nothing; otherwise every line is sent, then the file is
				// deleted and the count reset to 0.
				if (size > 0) {
					API.setActivities(m_context, readActivities());
					clearActivities();
					setNbActivities(0);
				}
			}
		}.execute();
	}

	private static void setNbActivities(int size) {
		SharedPreferences.Editor editor = Preferences.getSharedPreferences(m_context, "tracking").edit();
		editor.putInt("size", size);
		editor.apply();
	}

	private static int getNbActivities() {
		return Preferences.getSharedPreferences(m_context, "tracking").getInt("size", 0);
	}

	/**
	 * Synchronized like readActivities and writeActivity, so deleting, reading and appending the
	 * file never overlap.
	 */
	private static synchronized void clearActivities() {
		m_context.deleteFile("tracking.db");
	}

	private static synchronized ArrayList<String> readActivities() {
		ArrayList<String> activities = new ArrayList<String>();
		try {
			// A missing file is caught below and yields an empty list.
			BufferedReader input = new BufferedReader(new InputStreamReader(m_context.openFileInput("tracking.db")));
			try {
				for (;;) {
					String activity = input.readLine();
					if (activity == null)
						break;
					activities.add(activity);
				}
			} finally {
				input.close();
			}
		} catch (final FileNotFoundException ex) {
			// nothing has been stored yet
		} catch (final IOException ex) {
			Log.e(ex);
		}
		return activities;
	}

	private static synchronized void writeActivity(String activity) {
		try {
			// MODE_APPEND adds each line at the end of the file, keeping earlier lines in order.
			OutputStream output = m_context.openFileOutput("tracking.db", Context.MODE_APPEND);
			byte[] buffer = (activity + "\n").getBytes();
			try {
				output.write(buffer);
			} finally {
				output.close();
			}
		} catch (final IOException ex) {
			Log.e(ex);
		}
	}

}
