// Stand-in for the Weibo SDK's account API: answers the signed-in uid.
package com.sina.weibo.sdk.openapi.legacy;

import android.content.Context;

import com.sina.weibo.sdk.auth.Oauth2AccessToken;
import com.sina.weibo.sdk.net.RequestListener;

public class AccountAPI {

	private final Oauth2AccessToken m_token;

	public AccountAPI(Context context, String appKey, Oauth2AccessToken token) {
		m_token = token;
	}

	public void getUid(RequestListener listener) {
		listener.onComplete("{\"uid\":" + m_token.getUid() + "}");
	}
}
