// Stand-in for the old Facebook Android SDK's Facebook class: login and dialogs answer cancelled and graph requests fail, unless a test gives a user with setUser.
package com.facebook.android;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import java.io.IOException;

import org.json.JSONObject;

public class Facebook {

	public interface DialogListener {
		void onComplete(Bundle values);
		void onFacebookError(FacebookError e);
		void onError(DialogError e);
		void onCancel();
	}

	private static JSONObject s_user;

	private String m_token;
	private long m_expires;

	public static void setUser(JSONObject me) {
		s_user = me;
	}

	public Facebook(String applicationId) {}

	public void setAccessToken(String token) {
		m_token = token;
	}

	public String getAccessToken() {
		return m_token;
	}

	public void setAccessExpires(long time) {
		m_expires = time;
	}

	public long getAccessExpires() {
		return m_expires;
	}

	public boolean isSessionValid() {
		return m_token != null && (m_expires == 0 || System.currentTimeMillis() < m_expires);
	}

	public void authorize(Activity activity, String[] permissions, DialogListener listener) {
		authorize(activity, permissions, 0, listener);
	}

	/**
	 * Answers at once with no login screen and sets no token, unlike the SDK, which stores one.
	 * isSessionValid stays false unless the caller sets a token.
	 */
	public void authorize(Activity activity, String[] permissions, int activityCode, DialogListener listener) {
		if (s_user == null) listener.onCancel();
		else listener.onComplete(new Bundle());
	}

	public void authorizeCallback(int requestCode, int resultCode, Intent data) {}

	public void dialog(Context context, String action, Bundle parameters, DialogListener listener) {
		if (s_user == null) listener.onCancel();
		else {
			final Bundle values = new Bundle();
			values.putString("post_id", s_user.optString("id") + "_1");
			listener.onComplete(values);
		}
	}

	public String request(String graphPath, Bundle parameters, String httpMethod) throws IOException {
		if (s_user != null && graphPath.replace("/", "").equals("me")) return s_user.toString();
		throw new IOException("No Facebook graph server here: " + graphPath);
	}

	public void publishInstall(Context context) {}
}
