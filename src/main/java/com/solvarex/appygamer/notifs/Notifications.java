package com.solvarex.appygamer.notifs;

import android.content.Context;
import android.content.Intent;

public final class Notifications {

	private Notifications() {}

	/** Starts the service that turns push messages into notifications. */
	public static void startService(Context context) {
		context.startService(new Intent(context, NotificationService.class));
	}
}
