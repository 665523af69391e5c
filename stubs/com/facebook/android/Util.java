// Stand-in for the old Facebook Android SDK's Util: no Facebook cookies are ever set here.
package com.facebook.android;

import android.content.Context;

import org.json.JSONException;
import org.json.JSONObject;

public final class Util {

	public static JSONObject parseJson(String response) throws JSONException {
		return new JSONObject(response);
	}

	public static void clearCookies(Context context) {}
}
