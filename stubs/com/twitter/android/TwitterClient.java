// Stand-in for the Twitter client library: sign-in is refused and nothing is posted, unless a test gives a user with setUser.
package com.twitter.android;

import java.io.IOException;

import org.json.JSONObject;

public class TwitterClient {

	private static JSONObject s_user;

	private String m_token;

	public static void setUser(JSONObject profile) {
		s_user = profile;
	}

	public TwitterClient(String consumerKey, String consumerSecret) {}

	public void setToken(String token, String secret) {
		setToken(token, secret, true);
	}

	public void setToken(String token, String secret, boolean verify) {
		m_token = token;
	}

	/**
	 * Accepts any username and password once setUser has given a profile, while Twitter's service
	 * checks the credentials.
	 */
	public String[] getToken(String username, String password) throws IOException {
		if (s_user == null) throw new IOException("Twitter sign-in refused");
		m_token = "token-" + username;
		return new String[] { m_token, "secret" };
	}

	public JSONObject getProfile() throws IOException {
		checkSignedIn();
		return s_user;
	}

	public void setStatus(String status) throws IOException {
		checkSignedIn();
	}

	private void checkSignedIn() throws IOException {
		if (s_user == null || m_token == null) throw new IOException("Not signed in to Twitter");
	}
}
