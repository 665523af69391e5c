/*
 * Builds a Notification by writing fields and flag bits straight into one Notification object,
 * behind the same NotificationBuilder setters as the other builders. Title, text and content
 * intent are held in fields and applied only by getNotification through setLatestEventInfo.
 */
package com.solvarex.appygamer.notifs;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.widget.RemoteViews;

@SuppressWarnings("deprecation")
class NotificationBuilderCompatibility extends NotificationBuilder {

	private Context			m_context;
	/**
	 * Flag, sound, light and icon setters change this object at once. Only the three fields below
	 * wait for getNotification.
	 */
	private Notification	m_notif;
	private CharSequence	m_contentTitle;
	private CharSequence	m_contentText;
	private PendingIntent	m_contentIntent;

	public NotificationBuilderCompatibility(Context context) {
		m_context = context;
		m_notif = new Notification();
	}

	/**
	 * Actions, large icons, sub text and the big styles have no equivalent here, so their setters
	 * do nothing.
	 */
	@Override
	public void addAction(int icon, CharSequence title, PendingIntent intent) {}

	@Override
	public void setAutoCancel(boolean autoCancel) {
		// Each boolean setter sets or clears only its own flag bit and leaves the others, such as
		// the lights bit, as they are.
		if (autoCancel)
			m_notif.flags |= Notification.FLAG_AUTO_CANCEL;
		else
			m_notif.flags &= ~Notification.FLAG_AUTO_CANCEL;
	}

	@Override
	public void setContent(RemoteViews views) {
		m_notif.contentView = views;
	}

	@Override
	public void setContentInfo(CharSequence info) {
		// Appends the info to the title already stored, e.g. "Scores" with info "3" becomes
		// "Scores (3)". A later setContentTitle replaces the whole string.
		m_contentTitle = m_contentTitle + " (" + info + ")";
	}

	@Override
	public void setContentIntent(PendingIntent intent) {
		m_contentIntent = intent;
	}

	@Override
	public void setContentText(CharSequence text) {
		m_contentText = text;
	}

	@Override
	public void setContentTitle(CharSequence title) {
		m_contentTitle = title;
	}

	@Override
	public void setDefaults(int defaults) {
		m_notif.defaults = defaults;
	}

	@Override
	public void setDeleteIntent(PendingIntent intent) {
		m_notif.deleteIntent = intent;
	}

	@Override
	public void setLargeIcon(Bitmap icon) {}

	@Override
	public void setLights(int argb, int onMs, int offMs) {
		m_notif.ledARGB = argb;
		m_notif.ledOnMS = onMs;
		m_notif.ledOffMS = offMs;
		// Setting lights also turns on FLAG_SHOW_LIGHTS, and no method of this class clears it.
		m_notif.flags |= Notification.FLAG_SHOW_LIGHTS;
	}

	@Override
	public void setNumber(int number) {
		m_notif.number = number;
	}

	@Override
	public void setOngoing(boolean ongoing) {
		if (ongoing)
			m_notif.flags |= Notification.FLAG_ONGOING_EVENT;
		else
			m_notif.flags &= ~Notification.FLAG_ONGOING_EVENT;
	}

	@Override
	public void setOnlyAlertOnce(boolean onlyAlertOnce) {
		if (onlyAlertOnce)
			m_notif.flags |= Notification.FLAG_ONLY_ALERT_ONCE;
		else
			m_notif.flags &= ~Notification.FLAG_ONLY_ALERT_ONCE;
	}

	@Override
	public void setPriority(int priority) {
		// Any priority of 1 or more maps to the single high-priority flag, e.g. 2 sets it while 0
		// or -1 clears it.
		if (priority >= 1)
			m_notif.flags |= Notification.FLAG_HIGH_PRIORITY;
		else
			m_notif.flags &= ~Notification.FLAG_HIGH_PRIORITY;
	}

	@Override
	public void setSmallIcon(int icon) {
		m_notif.icon = icon;
	}

	@Override
	public void setSmallIcon(int icon, int level) {
		m_notif.icon = icon;
		m_notif.iconLevel = level;
	}

	@Override
	public void setSound(Uri sound) {
		m_notif.sound = sound;
	}

	@Override
	public void setSound(Uri sound, int streamType) {
		m_notif.sound = sound;
		m_notif.audioStreamType = streamType;
	}

	@Override
	public void setSubText(CharSequence subText) {}

	@Override
	public void setTicker(CharSequence tickerText) {
		m_notif.tickerText = tickerText;
	}

	@Override
	public void setVibrate(long[] pattern) {
		m_notif.vibrate = pattern;
	}

	@Override
	public void setWhen(long when) {
		m_notif.when = when;
	}

	@Override
	public void setBigPicture(Bitmap picture) {}

	@Override
	public void setBigText(CharSequence text) {}

	@Override
	public void setInbox(CharSequence[] lines) {}

	@Override
	public Notification getNotification() {
		// Reapplies the stored title, text and intent on every call and returns the same
		// Notification object each time. Setters called afterwards therefore also change a
		// notification already returned.
		m_notif.setLatestEventInfo(m_context, m_contentTitle, m_contentText, m_contentIntent);
		return m_notif;
	}
}
