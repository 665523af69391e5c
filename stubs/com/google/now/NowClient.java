// Stand-in for the Google Now authorization client: no Google account gives an auth code here, unless a test sets one with setAuthCode.
package com.google.now;

import android.content.Context;
import android.util.Log;

public final class NowClient {

	public interface RefreshListener {
		boolean isRefreshTokenValid();
		void sendAuthCode(String token) throws Exception;
	}

	private static String s_authCode;

	public static void setAuthCode(String authCode) {
		s_authCode = authCode;
	}

	public static void refreshToken(Context context, final RefreshListener listener) {
		final String authCode = s_authCode;
		if (authCode == null || listener.isRefreshTokenValid()) return;
		new Thread() {
			@Override
			public void run() {
				try {
					listener.sendAuthCode(authCode);
				} catch (Exception e) {
					Log.w("NowClient", "" + e.getMessage());
				}
			}
		}.start();
	}
}
