/*
 * Connects a push broadcast receiver to the Localytics SDK. Registration broadcasts go to
 * Localytics' own receiver first, and then every broadcast that has an action goes to the base
 * receiver. isPushEnabled keeps the registration id stored by the base receiver in step with the
 * id Localytics reports.
 */
package com.localytics.android.helpers;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.google.gcm.PushReceiver;
import com.localytics.android.Localytics;

public class PushHelper extends PushReceiver {

    private final static String LOG = "Localytics";

    @Override
    public void onReceive(Context context,  Intent intent) {
        final String action = intent.getAction();
        if (action != null) {
            if (action.equals("com.google.android.c2dm.intent.REGISTRATION")) {
                final com.localytics.android.PushReceiver receiver = new com.localytics.android.PushReceiver();
                receiver.onReceive(context, intent);
            }
            super.onReceive(context, intent);
        }
    }

    public static boolean isPushEnabled(Context context) {
        String id;
        try {
            id = Localytics.getPushRegistrationId();
            // An empty id from Localytics counts as not registered and is stored as null. If the
            // lookup throws, the id last stored through PushReceiver is used instead.
            if ("".equals(id)) id = null;
            PushReceiver.setRegistrationId(context, id);
        } catch (Exception ex) {
            Log.w(LOG, "" + ex.getMessage());
            id = PushReceiver.getRegistrationId(context);
        }
        return id != null;
    }

    public static void registerPush(Context context, String senderId) {
        Localytics.setPushDisabled(false);
        Localytics.registerPush(senderId);
    }
}
