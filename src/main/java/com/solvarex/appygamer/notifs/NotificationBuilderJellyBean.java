/*
 * Extends the Honeycomb builder with what it ignores: actions, real priority, sub text and one of
 * three expanded styles built over the shared m_builder. Only the last style set is used when
 * getNotification builds.
 */
package com.solvarex.appygamer.notifs;

import android.annotation.TargetApi;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Build;

@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
class NotificationBuilderJellyBean extends NotificationBuilderHoneycomb {

	private Notification.Style	m_style;
	private boolean				m_subText	= false;

	public NotificationBuilderJellyBean(Context context) {
		super(context);
	}

	@Override
	public void addAction(int icon, CharSequence title, PendingIntent intent) {
		m_builder.addAction(icon, title, intent);
	}

	@Override
	public void setPriority(int priority) {
		m_builder.setPriority(priority);
	}

	@Override
	public void setSubText(CharSequence subText) {
		m_builder.setSubText(subText);
		// Marks that a sub text exists so the big text and inbox styles skip their blank summary.
		// This only works if setSubText is called before those styles.
		m_subText = true;
	}

	@Override
	public void setBigPicture(Bitmap picture) {
		m_style = new Notification.BigPictureStyle(m_builder).bigPicture(picture);
	}

	@Override
	public void setBigText(CharSequence text) {
		m_style = new Notification.BigTextStyle(m_builder).bigText(text);
		// Without a sub text, a single-space summary is set.
		if (m_subText == false)
			((Notification.BigTextStyle) m_style).setSummaryText(" ");
	}

	@Override
	public void setInbox(CharSequence[] lines) {
		m_style = new Notification.InboxStyle(m_builder);
		for (CharSequence line : lines)
			((Notification.InboxStyle) m_style).addLine(line);
		if (m_subText == false)
			((Notification.InboxStyle) m_style).setSummaryText(" ");
	}

	@Override
	public Notification getNotification() {
		// Replaces the parent's build path, so priority goes through the platform builder rather
		// than the high-priority flag.
		return m_style != null ? m_style.build() : m_builder.build();
	}
}
