// Stand-in for the Weibo SDK's users API: answers the profile a test gave to SsoHandler.setUser.
package com.sina.weibo.sdk.openapi;

import android.content.Context;

import com.sina.weibo.sdk.auth.Oauth2AccessToken;
import com.sina.weibo.sdk.auth.sso.SsoHandler;
import com.sina.weibo.sdk.exception.WeiboException;
import com.sina.weibo.sdk.net.RequestListener;

public class UsersAPI {

	public UsersAPI(Context context, String appKey, Oauth2AccessToken token) {}

	public void show(long uid, RequestListener listener) {
		final String profile = SsoHandler.getProfile();
		if (profile != null) listener.onComplete(profile);
		else listener.onWeiboException(new WeiboException("Not signed in to Weibo"));
	}
}
