// Stand-in for the Weibo SDK's sign-in: answers cancelled, unless a test gives a user with setUser.
package com.sina.weibo.sdk.auth.sso;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.sina.weibo.sdk.auth.AuthInfo;
import com.sina.weibo.sdk.auth.WeiboAuthListener;

public class SsoHandler {

	private static long s_uid;
	private static String s_profile;

	/**
	 * profile is the users/show answer for uid.
	 */
	public static void setUser(long uid, String profile) {
		s_uid = uid;
		s_profile = profile;
	}

	public static String getProfile() {
		return s_profile;
	}

	public SsoHandler(Activity activity, AuthInfo info) {}

	public void authorize(WeiboAuthListener listener) {
		if (s_profile == null) listener.onCancel();
		else {
			final Bundle values = new Bundle();
			values.putString("uid", "" + s_uid);
			values.putString("access_token", "token-" + s_uid);
			listener.onComplete(values);
		}
	}

	public void authorizeCallBack(int requestCode, int resultCode, Intent data) {}
}
