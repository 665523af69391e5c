/*
 * Handles cloud messaging registration and incoming pushes. register and unregister send requests
 * to the messaging service, whose answer comes back as a REGISTRATION broadcast to onReceive.
 * onReceive then stores or clears the registration id in the c2dm preferences. A RECEIVE broadcast
 * is handed on, with all its extras, to NotificationService. The static getters read the same
 * preferences, so isPushSupported turns true once an id is stored.
 */
package com.google.gcm;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.ext.preference.Preferences;
import android.os.Bundle;
import android.util.Log;

import com.solvarex.appygamer.notifs.NotificationService;

public class PushReceiver extends BroadcastReceiver {
	private static final String LOG = "PushReceiver";

    /**
     * Broadcast carrying the result of a register or unregister request.
     */
    private static final String ACTION_REGISTRATION = "com.google.android.c2dm.intent.REGISTRATION";

    /**
     * Broadcast carrying a pushed message in its extras.
     */
    private static final String ACTION_RECEIVE = "com.google.android.c2dm.intent.RECEIVE";

    private static final String ACTION_REGISTER = "com.google.android.c2dm.intent.REGISTER";

    private static final String ACTION_UNREGISTER = "com.google.android.c2dm.intent.UNREGISTER";

    private static final String EXTRA_REGISTRATION_ID = "registration_id";

    private static final String EXTRA_UNREGISTERED = "unregistered";

    private static final String EXTRA_ERROR = "error";

    /**
     * register and unregister put a PendingIntent under this extra, by which the service
     * identifies the calling app.
     */
    private static final String EXTRA_APP = "app";

    private static final String EXTRA_SENDER = "sender";

    @Override
    public void onReceive(final Context context, Intent intent) {
        final String action = intent.getAction();

        // Any other action is ignored.
        if (action.equals(ACTION_REGISTRATION)) {
            final String registrationId = intent.getStringExtra(EXTRA_REGISTRATION_ID);

            // Only the presence of the extra matters, not its value.
            final boolean unregistered = (intent.getStringExtra(EXTRA_UNREGISTERED) != null);
            final String error = intent.getStringExtra(EXTRA_ERROR);

            onRegistrationResult(context, registrationId, unregistered, error);
        } else if (action.equals(ACTION_RECEIVE)) {
            onMessageReceived(context, intent.getExtras());
        }
    }

    /**
     * The answer does not come back from this call; it arrives later as a REGISTRATION broadcast
     * handled by onReceive.
     */
    public static void register(final Context context, final String senderId) {
        final Intent intent = new Intent(ACTION_REGISTER);
        intent.putExtra(EXTRA_APP, PendingIntent.getBroadcast(context, 0, new Intent(), 0));
        intent.putExtra(EXTRA_SENDER, senderId);
        context.startService(intent);
    }

    public static void unregister(final Context context) {
        final Intent intent = new Intent(ACTION_UNREGISTER);
        intent.putExtra(EXTRA_APP, PendingIntent.getBroadcast(context, 0, new Intent(), 0));
        context.startService(intent);
    }

    private void onRegistrationResult(Context context, String registrationId, boolean unregistered, String error) {
        // An error wins over the other fields: it is logged and the stored id stays as it was.
        if (error != null) {
            Log.e(LOG, error);
        } else if (!unregistered) {
            Log.d(LOG, "Registered");
            
            setRegistrationId(context, registrationId);
        } else {
            Log.d(LOG, "Unregistered");

            // With the platform's preferences a null value removes the key, so isPushSupported
            // reports false again.
            setRegistrationId(context, null);
        }
    }

    private void onMessageReceived(final Context context, final Bundle msg) {
        Intent intent = new Intent(context, NotificationService.class);
        intent.setAction("notifs.intent.action.PUSH");
		// Every extra of the push is passed on unchanged to the service.
		intent.putExtras(msg);
		context.startService(intent);
    }

    private static SharedPreferences getSharedPreferences(final Context context, final String name) {
    	return Preferences.getSharedPreferences(context, name);
    }
    
    public static boolean isPushSupported(final Context context) {
        final SharedPreferences preferences = getSharedPreferences(context, "c2dm");
        // True once any id has been stored, whatever its value.
        return preferences.contains("registrationId");
    }

    public static void setRegistrationId(final Context context, final String id) {
        final SharedPreferences preferences = getSharedPreferences(context, "c2dm");
        final SharedPreferences.Editor editor = preferences.edit();
        editor.putString("registrationId", id);
        // commit writes before returning, unlike apply used elsewhere.
        editor.commit();
    }

    public static String getRegistrationId(final Context context) {
        final SharedPreferences preferences = getSharedPreferences(context, "c2dm");
        return preferences.getString("registrationId", null);
    }

}
