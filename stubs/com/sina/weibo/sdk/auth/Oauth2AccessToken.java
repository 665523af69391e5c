// Stand-in for the Weibo SDK's access token.
package com.sina.weibo.sdk.auth;

import android.os.Bundle;
import android.text.TextUtils;

public class Oauth2AccessToken {

	private String m_uid;
	private String m_token;

	public static Oauth2AccessToken parseAccessToken(Bundle values) {
		final Oauth2AccessToken token = new Oauth2AccessToken();
		token.m_uid = values.getString("uid");
		token.m_token = values.getString("access_token");
		return token;
	}

	public boolean isSessionValid() {
		return !TextUtils.isEmpty(m_token);
	}

	public String getUid() {
		return m_uid;
	}
}
