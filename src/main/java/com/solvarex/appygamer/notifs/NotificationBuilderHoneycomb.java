/*
 * Adapts the NotificationBuilder setters to the platform Notification.Builder, passing most calls
 * straight through. Priority is not forwarded. It is kept as a boolean and added as
 * FLAG_HIGH_PRIORITY to the built notification in getNotification.
 */
package com.solvarex.appygamer.notifs;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.widget.RemoteViews;

@SuppressLint("NewApi")
@SuppressWarnings("deprecation")
class NotificationBuilderHoneycomb extends NotificationBuilder {

	/**
	 * Package-visible rather than private, so the Jelly Bean subclass can call builder methods
	 * this class does not wrap.
	 */
	Notification.Builder	m_builder;
	private boolean			m_highPriority;

	public NotificationBuilderHoneycomb(Context context) {
		// One platform builder per instance, created from the context. Nothing is built until
		// getNotification.
		m_builder = new Notification.Builder(context);
	}

	/**
	 * Actions, sub text and the three big styles are no-ops here; NotificationBuilderJellyBean
	 * overrides them.
	 */
	@Override
	public void addAction(int icon, CharSequence title, PendingIntent intent) {}

	@Override
	public void setAutoCancel(boolean autoCancel) {
		m_builder.setAutoCancel(autoCancel);
	}

	@Override
	public void setContent(RemoteViews views) {
		m_builder.setContent(views);
	}

	@Override
	public void setContentInfo(CharSequence info) {
		m_builder.setContentInfo(info);
	}

	@Override
	public void setContentIntent(PendingIntent intent) {
		m_builder.setContentIntent(intent);
	}

	@Override
	public void setContentText(CharSequence text) {
		m_builder.setContentText(text);
	}

	@Override
	public void setContentTitle(CharSequence title) {
		m_builder.setContentTitle(title);
	}

	@Override
	public void setDefaults(int defaults) {
		m_builder.setDefaults(defaults);
	}

	@Override
	public void setDeleteIntent(PendingIntent intent) {
		m_builder.setDeleteIntent(intent);
	}

	@Override
	public void setLargeIcon(Bitmap icon) {
		m_builder.setLargeIcon(icon);
	}

	@Override
	public void setLights(int argb, int onMs, int offMs) {
		m_builder.setLights(argb, onMs, offMs);
	}

	@Override
	public void setNumber(int number) {
		m_builder.setNumber(number);
	}

	@Override
	public void setOngoing(boolean ongoing) {
		m_builder.setOngoing(ongoing);
	}

	@Override
	public void setOnlyAlertOnce(boolean onlyAlertOnce) {
		m_builder.setOnlyAlertOnce(onlyAlertOnce);
	}

	@Override
	public void setPriority(int priority) {
		// Stores only whether priority is 1 or more, e.g. 2 gives true and 0 or -1 give false. The
		// last call wins.
		m_highPriority = (priority >= 1);
	}

	@Override
	public void setSmallIcon(int icon) {
		m_builder.setSmallIcon(icon);
	}

	@Override
	public void setSmallIcon(int icon, int level) {
		m_builder.setSmallIcon(icon, level);
	}

	@Override
	public void setSound(Uri sound) {
		m_builder.setSound(sound);
	}

	@Override
	public void setSound(Uri sound, int streamType) {
		m_builder.setSound(sound, streamType);
	}

	@Override
	public void setSubText(CharSequence subText) {}

	@Override
	public void setTicker(CharSequence tickerText) {
		m_builder.setTicker(tickerText);
	}

	@Override
	public void setVibrate(long[] pattern) {
		m_builder.setVibrate(pattern);
	}

	@Override
	public void setWhen(long when) {
		m_builder.setWhen(when);
	}

	@Override
	public void setBigPicture(Bitmap picture) {}

	@Override
	public void setBigText(CharSequence text) {}

	@Override
	public void setInbox(CharSequence[] lines) {}

	@Override
	public Notification getNotification() {
		// The builder never received a priority, so the high-priority flag is OR-ed into the built
		// result here instead. A low priority adds nothing, so the flag is never cleared.
		Notification notif = m_builder.getNotification();
		if (m_highPriority)
			notif.flags |= Notification.FLAG_HIGH_PRIORITY;
		return notif;
	}
}
