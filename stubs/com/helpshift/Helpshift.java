// Stand-in for the Helpshift support SDK: there is no support desk here, so the FAQ and contact screens are only logged.
package com.helpshift;

import android.app.Activity;
import android.app.Application;

import java.util.Map;

public final class Helpshift {

	public static void install(Application application, String apiKey, String domain, String appId, Map config) {}

	public static void setMetadataCallback(HSCallable callback) {}

	public static void setNameAndEmail(String name, String email) {}

	public static void setUserIdentifier(String identifier) {}

	public static void showFAQs(Activity activity, Map config) {
		android.util.Log.i("Helpshift", "showFAQs " + config);
	}

	public static void showConversation(Activity activity, Map config) {
		android.util.Log.i("Helpshift", "showConversation " + config);
	}
}
