/*
 * Handles one start command at a time: onStartCommand passes a push intent to onPush, which checks
 * the message and the topic's switch, builds a Tag, wraps a FlowActivity intent inside a
 * SplashActivity.Transparent intent, and posts the notification made by NotificationBuilder. The
 * service then stops itself.
 */
package com.solvarex.appygamer.notifs;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.ext.preference.Preferences;
import android.os.IBinder;

import com.solvarex.appygamer.FlowActivity;
import com.solvarex.appygamer.R;
import com.solvarex.appygamer.SplashActivity;
import com.solvarex.appygamer.cms.API;
import com.solvarex.appygamer.cms.Tag;

/**
 * Shows a push message as a notification for its topic. The message carries the server's
 * "TagId", the topic's "TagName" and the "Message" text; a tap opens the topic through the splash
 * screen, which renews the session first. Only topics whose notifications are on (BaseActivity) get one.
 */
public class NotificationService extends Service {

	public static final String ACTION_PUSH = "notifs.intent.action.PUSH";

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null && ACTION_PUSH.equals(intent.getAction()))
			onPush(intent);
		// Stops after every command, push or not; stopSelf(startId) keeps the service running if a
		// newer command has come in meanwhile, and START_NOT_STICKY keeps the system from
		// restarting it.
		stopSelf(startId);
		return START_NOT_STICKY;
	}

	private void onPush(Intent push) {
		String message = push.getStringExtra("Message");
		String tagId = push.getStringExtra("TagId");
		// The switch is stored as "<TagId>.push" in the "notifs" preferences and counts as off
		// when it was never set.
		if (message == null || tagId == null
				|| !Preferences.getSharedPreferences(this, "notifs").getBoolean(tagId + ".push", false))
			return;
		// A TagId that is not a decimal number throws NumberFormatException here, out of
		// onStartCommand.
		int id = API.getClientTagId(Integer.parseInt(tagId));
		String name = push.getStringExtra("TagName");
		Tag tag = Tag.makeTag(this, id, name != null ? name : getString(R.string.app_name), 0, null);

		Intent flow = new Intent(this, FlowActivity.class);
		flow.putExtra("arg0", tag);
		// The flow intent rides inside the splash intent as the "intent" extra, so the splash
		// screen runs before the topic opens.
		Intent intent = new Intent(this, SplashActivity.Transparent.class);
		intent.putExtra("intent", flow);
		intent.putExtra("source", "push");
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);

		NotificationBuilder builder = NotificationBuilder.create(this);
		builder.setSmallIcon(R.drawable.notif_icon);
		builder.setContentTitle(tag.name);
		builder.setContentText(message);
		builder.setTicker(message);
		builder.setBigText(message);
		builder.setWhen(System.currentTimeMillis());
		builder.setAutoCancel(true);
		// The request code and the notification id are both tag.id, so a second message for the
		// same topic replaces the earlier notification, and FLAG_UPDATE_CURRENT puts the new
		// extras into its PendingIntent.
		builder.setContentIntent(PendingIntent.getActivity(this, tag.id, intent,
				PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
		NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		manager.notify(tag.id, builder.getNotification());
	}
}
