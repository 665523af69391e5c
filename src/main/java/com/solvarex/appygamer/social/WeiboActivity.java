/*
 * Signs the user in through the Weibo SDK's single sign-on, with the app key API returns for
 * "weibo". Only in onComplete, after sign-in, does it send the text plus link to the Weibo app.
 * Cancelling closes the activity; SDK and launch errors both end in onWeiboException.
 */
package com.solvarex.appygamer.social;

import android.content.Intent;
import android.ext.app.Activity;
import android.ext.util.Log;
import android.os.Bundle;

import com.sina.weibo.sdk.auth.AuthInfo;
import com.sina.weibo.sdk.auth.WeiboAuthListener;
import com.sina.weibo.sdk.auth.sso.SsoHandler;
import com.sina.weibo.sdk.exception.WeiboException;
import com.solvarex.appygamer.cms.API;

/**
 * Shares to Weibo: signs in with the Weibo SDK, then hands the post to the Weibo app.
 */
public class WeiboActivity extends Activity implements WeiboAuthListener {
	private SsoHandler m_sso;

	@Override
	protected void onCreate(Bundle savedInstanceState, Object[] args) {
		m_sso = new SsoHandler(this, new AuthInfo(this, API.getString("weibo"), "http://open.weibo.com", ""));
		m_sso.authorize(this);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Hands the sign-in screen's result back to the SSO handler, which answers through the
		// listener methods below.
		m_sso.authorizeCallBack(requestCode, resultCode, data);
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onComplete(Bundle values) {
		Bundle extras = getIntent().getExtras();
		Intent intent = new Intent(Intent.ACTION_SEND);
		intent.setType("text/plain");
		intent.setPackage("com.sina.weibo");
		// The link follows the text after one space; a missing extra is written as "null".
		intent.putExtra(Intent.EXTRA_TEXT, extras.getString(Intent.EXTRA_TEXT) + " " + extras.getString("social.intent.extra.LINK"));
		try {
			startActivity(intent);
			finish();
		} catch (Exception e) {
			// Launch failures are wrapped so they are logged and shown the same way as sign-in
			// errors.
			onWeiboException(new WeiboException(e.getMessage()));
		}
	}

	@Override
	public void onWeiboException(WeiboException e) {
		Log.e(e);
		showErrorMessage(e.getMessage(), true);
	}

	@Override
	public void onCancel() {
		finish();
	}
}
