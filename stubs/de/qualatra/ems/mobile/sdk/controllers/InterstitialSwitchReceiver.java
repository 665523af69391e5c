// Stand-in for the G+J EMS SDK's interstitial receiver: answers the "ems_onAdSuccess" listener of the request at once.
package de.qualatra.ems.mobile.sdk.controllers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class InterstitialSwitchReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		final IOnAdSuccessListener listener = (IOnAdSuccessListener) intent.getSerializableExtra("ems_onAdSuccess");
		if (listener != null) listener.onAdSuccess();
	}
}
