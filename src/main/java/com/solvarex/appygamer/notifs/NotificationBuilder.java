/*
 * Puts notification building behind one abstract set of setters, so callers never check the
 * platform level themselves. create() returns one of three concrete builders chosen by SDK_INT,
 * the caller sets fields through the abstract methods, and getNotification() returns the finished
 * Notification, which NotificationService hands to NotificationManager. Each subclass decides what
 * a setter does on its own platform level.
 */
package com.solvarex.appygamer.notifs;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.widget.RemoteViews;

/**
 * Builds a notification on every platform level; create() picks the builder the device supports.
 */
public abstract class NotificationBuilder {

	/**
	 * The checks run from the newest level down, because a Jelly Bean device also passes the
	 * Honeycomb test; anything below Honeycomb gets the compatibility builder.
	 */
	public static NotificationBuilder create(Context context) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
			return new NotificationBuilderJellyBean(context);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
			return new NotificationBuilderHoneycomb(context);
		return new NotificationBuilderCompatibility(context);
	}

	/**
	 * The setters return nothing, so calls cannot be chained; each one is a separate statement, as
	 * in NotificationService.
	 */
	public abstract void addAction(int icon, CharSequence title, PendingIntent intent);
	public abstract void setAutoCancel(boolean autoCancel);
	public abstract void setContent(RemoteViews views);
	public abstract void setContentInfo(CharSequence info);
	public abstract void setContentIntent(PendingIntent intent);
	public abstract void setContentText(CharSequence text);
	public abstract void setContentTitle(CharSequence title);
	public abstract void setDefaults(int defaults);
	public abstract void setDeleteIntent(PendingIntent intent);
	public abstract void setLargeIcon(Bitmap icon);
	public abstract void setLights(int argb, int onMs, int offMs);
	public abstract void setNumber(int number);
	public abstract void setOngoing(boolean ongoing);
	public abstract void setOnlyAlertOnce(boolean onlyAlertOnce);
	public abstract void setPriority(int priority);
	public abstract void setSmallIcon(int icon);
	public abstract void setSmallIcon(int icon, int level);
	public abstract void setSound(Uri sound);
	public abstract void setSound(Uri sound, int streamType);
	public abstract void setSubText(CharSequence subText);
	public abstract void setTicker(CharSequence tickerText);
	public abstract void setVibrate(long[] pattern);
	public abstract void setWhen(long when);
	public abstract void setBigPicture(Bitmap picture);
	public abstract void setBigText(CharSequence text);
	public abstract void setInbox(CharSequence[] lines);
	public abstract Notification getNotification();
}
