/*
 * Signs a user in through one of several providers, chosen by a string key, and reports the
 * resulting profile to a single Listener. connect() sets the connecting flag and starts Stats
 * tracking, then runs that provider's flow. Each flow ends in notifySuccess, notifyError or
 * notifyCancel, which clear the flag and post the callback to the activity's UI thread. The class
 * implements the Facebook, Google+ and Weibo callback interfaces itself, so those SDKs call
 * straight back into it. The Twitter and Weibo flows also need the host Activity to forward
 * activity results to listeners registered with it.
 */
package com.solvarex.appygamer.accounts;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.content.Intent;
import android.ext.app.Activity;
import android.ext.os.AsyncTask;
import android.ext.support.PermissionChecker;
import android.os.Bundle;

import com.facebook.android.helpers.FbClient;
import com.facebook.android.helpers.FbUtils;
import com.google.android.gms.plus.model.people.Person;
import com.google.plus.PlusClient;
import com.solvarex.appygamer.cms.API;
import com.solvarex.appygamer.social.TwitterActivity;
import com.solvarex.appygamer.stats.Stats;
import com.sina.weibo.sdk.auth.AuthInfo;
import com.sina.weibo.sdk.auth.Oauth2AccessToken;
import com.sina.weibo.sdk.auth.WeiboAuthListener;
import com.sina.weibo.sdk.auth.sso.SsoHandler;
import com.sina.weibo.sdk.exception.WeiboException;
import com.sina.weibo.sdk.net.RequestListener;
import com.sina.weibo.sdk.openapi.UsersAPI;
import com.sina.weibo.sdk.openapi.legacy.AccountAPI;
import com.twitter.android.TwitterClient;

import org.json.JSONObject;

public class AuthenticationManager implements FbClient.RequestListener, PlusClient.ConnectionListener, WeiboAuthListener, RequestListener {

	private Listener						m_listener;

	/**
	 * True from connect() until a notify* method runs; read by callers through isConnecting().
	 */
	private boolean							m_connecting;;

	private Context							m_context;
	private Activity						m_activity;

	// aka as Application having this key registered
	private String							APP_ID		= API.getString("facebook");
	/**
	 * Built during field initialization, so API must already be able to return the "facebook"
	 * string when this class is constructed.
	 */
	private FbClient						m_facebook	= new FbClient(APP_ID);

	private final String					CONSUMER_KEY	= API.getString("twitter_key");
	private final String					CONSUMER_SECRET	= API.getString("twitter_secret");
	private TwitterClient					m_twitter		= new TwitterClient(CONSUMER_KEY, CONSUMER_SECRET);
	
	private final String					APP_KEY			= API.getString("weibo");
	private final String					REDIRECT_URL	= "http://open.weibo.com";
	private final String					SCOPE			= "";

	/**
	 * Set by onComplete(Bundle) and read later by both chained Weibo requests in
	 * onComplete(String).
	 */
	private Oauth2AccessToken				m_accessToken	= null;

	/**
	 * Created on the first Google sign-in and reused after that; sign-out and destroy touch it
	 * only if it exists.
	 */
	private PlusClient						m_plusClient;

	/**
	 * Each notify* method posts exactly one of these calls through runOnUiThread, so
	 * implementations run on the UI thread.
	 */
	public interface Listener {

		void onSuccess(String provider, String uid, String firstName, String lastName, String email, String icon);

		void onError(Throwable ex);

		void onCancel();

	}


	/**
	 * The same Activity serves as both the Context and the Activity for every flow.
	 */
	public AuthenticationManager(Activity activity, Listener listener) {
		m_connecting = false;
		m_context = m_activity = activity;
		m_listener = listener;
	}


	public void destroy() {
		googleSignOut();
	}


	/**
	 * Uses the same case-sensitive keys as connect and disconnect. "MR" is always available and
	 * "Twitter" always reports false. Facebook and Weibo depend on their configured keys being
	 * non-empty, and Google on PlusClient.isAvailable. Any other key throws
	 * IllegalArgumentException.
	 */
	public boolean isSupportedProvider(String provider) {
		boolean isSupported;
		switch (provider) {
			case "MR":
				isSupported = true;
				break;
			case "Facebook":
				isSupported = hasFacebook();
				break;
			case "Twitter":
				isSupported = false;
				break;
			case "Google":
				isSupported = hasGoogle();
				break;
			case "Weibo":
				isSupported = hasWeibo();
				break;
			default:
				throw new IllegalArgumentException("Unknown provider " + provider);
		}

		return isSupported;
	}


	/**
	 * The connecting flag is set before dispatch, so every flow must end in a notify* call to
	 * clear it.
	 */
	public void connect(String provider) {

		setConnecting(true);

		switch (provider) {
			case "MR":
				connectAccount();
				break;
			case "Facebook":
				fbConnect();
				break;
			case "Twitter":
				twitterLogin();
				break;
			case "Google":
				googleSignIn();
				break;
			case "Weibo":
				weiboLogin();
				break;
			default:
				throw new IllegalArgumentException("Unknown provider " + provider);
		}
	}


	public void disconnect(String provider) {
		
		switch (provider) {
			case "MR":
				disconnectAccount();
				break;
			case "Facebook":
				fbDisconnect();
				break;
			case "Twitter":
				twitterLogout();
				break;
			case "Google":
				googleSignOut();
				break;
			case "Weibo":
				weiboLogout();
				break;
			default:
				throw new IllegalArgumentException("Unknown provider " + provider);
		}

	}

	/**
	 * Keeps the Stats start/stop calls paired with the flag changes.
	 */
	private void setConnecting(boolean connecting) {
		if (connecting) {
			Stats.onStartActivity(m_activity, false);
			m_connecting = true;
		}
		else {
			Stats.onStopActivity(m_activity);
			m_connecting = false;
		}
	}


	public boolean isConnecting() {
		return m_connecting;
	}

	/**
	 * MR ACCOUNT
	 */

	private void connectAccount() {
		
		// The permission result is ignored here. If access is denied, getDefaultEmail catches the
		// SecurityException and returns null. Only the email is ever filled in; uid, names and
		// icon are always null.
		PermissionChecker.requestPermission(m_activity, Manifest.permission.GET_ACCOUNTS, new PermissionChecker.OnRequestPermissionResultListener() {

			@Override
			public void onRequestPermissionResult(String permission, int result) {
				String uid = null, firstName = null, lastName = null, email = getDefaultEmail(), icon = null;
				notifySuccess("MR", uid, firstName, lastName, email, icon);
			}

		});
		
	}


	private void disconnectAccount() {
		
	}

	
	/**
	 * Returns the name of the first account of type "com.google", or null when there are no such
	 * accounts or the permission was refused.
	 */
	private String getDefaultEmail() {
		String email = null;
		
		try {
			AccountManager accountManager = AccountManager.get(m_context);
			Account[] accounts = accountManager.getAccountsByType("com.google");
			if (accounts != null && accounts.length > 0) {
				email = accounts[0].name;
			}
		}
		catch (SecurityException e) {
			// accounts permission not granted
		}
		
		return email;
	}
	
	
	/**
	 * FACEBOOK
	 */
	private void fbConnect() {

		// Only "email" is requested. onComplete reads the id and name fields from the "/me"
		// response as well.
		String[] permissions = new String[] {
			"email",
		};

		m_facebook.request(m_activity, "/me", permissions, this);
	}


	private void fbDisconnect() {
		m_facebook.logout(m_context);
	}


	private boolean hasFacebook() {
		return !APP_ID.equals("");
	}


	/**
	 * Each getString throws if its field is missing, for example when the email was not shared.
	 * The catch then reports that as an error instead of a success.
	 */
	@Override
	public void onComplete(JSONObject response) {
		try {
			String uid = response.getString("id");
			String firstName = response.getString("first_name");
			String lastName = response.getString("last_name");
			String email = response.getString("email");
			String icon = FbUtils.getProfileIconUrl(uid);
			
			notifySuccess("Facebook", uid, firstName, lastName, email, icon);
		}
		catch (Throwable ex) {
			onError(ex);
		}
	}


	/**
	 * Shared error path for every provider: Facebook, Google connection failures, Twitter parsing
	 * and Weibo exceptions all arrive here.
	 */
	@Override
	public void onError(Throwable ex) {
		notifyError(ex);
	}


	@Override
	public void onCancel() {
		notifyCancel();
	}


	/**
	 * TWITTER
	 */
	private void twitterLogin() {
		
		// The result listener is registered before the activity starts so that its result is
		// caught. The request code is not checked, so any result delivered while it is registered
		// counts as the Twitter result.
		m_activity.addOnActivityResultListener(new Activity.OnActivityResultListener() {

			@Override
			public void onActivityResult(int requestCode, int resultCode, Intent data) {
				
				if (resultCode == Activity.RESULT_OK) {
					
					// User logged in
					String TOKEN = data.getExtras().getString("social.intent.extra.TOKEN");
					String TOKEN_SECRET = data.getExtras().getString("social.intent.extra.TOKEN_SECRET");
					// The token pair is stored on the client before the background task calls
					// getProfile.
					m_twitter.setToken(TOKEN, TOKEN_SECRET);
					
					String email = data.getExtras().getString("social.intent.extra.USERNAME");

					// The network call runs in doInBackground, and the response goes through
					// publishProgress so that parsing happens in onProgressUpdate.
					new AsyncTask<JSONObject>(m_context) {
						
						@Override
						protected void doInBackground() throws Exception {
							
							try {
								JSONObject response = m_twitter.getProfile();
								publishProgress(response);
							}
							catch (Throwable ex) {
								AuthenticationManager.this.onError(ex);
							}
							
						}

						@Override
						protected void onProgressUpdate(JSONObject response) {
							
							try {
								String uid = "" + response.getInt("id");
								
								// Only the first two space-separated words are used. "Ada King
								// Lovelace" gives first "Ada" and last "King"; "Ada" gives last
								// null; an empty name gives first "" and last null.
								String[] name = response.getString("name").split(" ");
								String firstName = name.length > 0 ? name[0] : null;
								String lastName = name.length > 1 ? name[1] : null;
								String icon = response.getString("profile_image_url");
								
								notifySuccess("Twitter", uid, firstName, lastName, email, icon);
							}
							catch (Throwable ex) {
								AuthenticationManager.this.onError(ex);
							}
							
						}

					}.execute();
				
				}
				else {
					// Any result other than RESULT_OK, such as backing out of the login screen, is
					// reported as a cancel.
					AuthenticationManager.this.onCancel();
				}
				
				// Removing the listener makes it one-shot, so a later, unrelated activity result
				// is not handled again.
				m_activity.removeOnActivityResultListener(this);
			
			}

		});
		
		
		Intent intent = new Intent(m_context, TwitterActivity.class);
		intent.setAction("social.intent.action.DIAL");
		m_activity.startActivityForResult(intent, 0);

	}


	private void twitterLogout() {
		
	}

	
	/**
	 * GOOGLE
	 */
	private void googleSignIn() {

		if (m_plusClient == null) {

			m_plusClient = new PlusClient(m_activity, AuthenticationManager.this);
		}

		m_plusClient.connect();
	}


	private void googleSignOut() {
		if (m_plusClient != null) {
			m_plusClient.disconnect();
		}
	}


	private boolean hasGoogle() {
		return PlusClient.isAvailable(m_context);
	}


	@Override
	public void onConnectionSuccess() {
		
		// The permission result is ignored again; the person and the account name are read
		// whatever the user chose.
		PermissionChecker.requestPermission(m_activity, Manifest.permission.GET_ACCOUNTS, new PermissionChecker.OnRequestPermissionResultListener() {

			@Override
			public void onRequestPermissionResult(String permission, int result) {
				Person me = m_plusClient.getCurrentPerson();
				// A null person is reported as an error naming this package and its release
				// certificate.
				if (null == me) {
					AuthenticationManager.this.onError(new Exception("No client ID defined for package " + m_context.getPackageName() + " and release certificate"));
				}
				else {
					Person.Name name = me.getName();
					Person.Image image = me.getImage();
					
					String uid = me.getId();
					String firstName = name != null ? name.getGivenName() : null;
					String lastName = name != null ? name.getFamilyName() : null;
					String email = m_plusClient.getAccountName();
					String icon = image != null ? image.getUrl() : null;
					
					notifySuccess("Google", uid, firstName, lastName, email, icon);
				}					
			
			}

		});
		
	}


	@Override
	public void onDisconnected() {}


	@Override
	public void onConnectionFailed(Exception e) {
		onError(e);
	}


	@Override
	public void onConnectionCanceled() {
		onCancel();
	}

	
	/**
	 * WEIBO
	 */
	private void weiboLogin() {
		
		// The handler carries the app key, redirect URL and scope for the single sign-on request.
		final SsoHandler sso = new SsoHandler(m_activity, new AuthInfo(m_context, APP_KEY, REDIRECT_URL, SCOPE));
		
		// Forwards activity results to the SSO handler so it can finish authorization. Each
		// terminal callback below removes this listener.
		final Activity.OnActivityResultListener _listener = new Activity.OnActivityResultListener() {

			@Override
			public void onActivityResult(int requestCode, int resultCode, Intent data) {

				sso.authorizeCallBack(requestCode, resultCode, data);
			
			}

		};
		
		m_activity.addOnActivityResultListener(_listener);
		
		final WeiboAuthListener listener = new WeiboAuthListener() {

			@Override
			public void onComplete(Bundle values) {
				
				AuthenticationManager.this.onComplete(values);
				
				m_activity.removeOnActivityResultListener(_listener);
			}


			@Override
			public void onWeiboException(WeiboException e) {
				AuthenticationManager.this.onWeiboException(e);
				
				m_activity.removeOnActivityResultListener(_listener);
			}


			@Override
			public void onCancel() {
				AuthenticationManager.this.onCancel();
				
				m_activity.removeOnActivityResultListener(_listener);
			}

		};
		
		sso.authorize(listener);

	}


	private void weiboLogout() {
		
	}


	private boolean hasWeibo() {
		return !APP_KEY.equals("");
	}


	@Override
	public void onComplete(Bundle values) {
		
		// An invalid session becomes an error built from the bundle's "code" value. A valid one
		// starts the uid request, with this object as its RequestListener.
		m_accessToken = Oauth2AccessToken.parseAccessToken(values);
		if (m_accessToken.isSessionValid()) {
			new AccountAPI(m_context, APP_KEY, m_accessToken).getUid(this);
		}
		else {
			onError(new WeiboException(values.getString("code")));
		}
	
	}

	// First called with the uid answer, then with the user profile
	@Override
	public void onComplete(String data) {
		try {
			JSONObject response = new JSONObject(data);
			// The "uid" key tells the two answers apart. The uid answer starts UsersAPI.show with
			// this same listener, so the profile answer comes back here without that key.
			if (response.has("uid")) {
				long uid = response.getLong("uid");
				
				new UsersAPI(m_context, APP_KEY, m_accessToken).show(uid, this);
			}
			else {
				String uid = response.getString("id");
				String[] name = response.getString("name").split(" ");
				String firstName = name.length > 0 ? name[0] : null;
				String lastName = name.length > 1 ? name[1] : null;
				// This profile response gives no email, so the device's first Google account is
				// used, which may be null.
				String email = getDefaultEmail();
				String icon = response.getString("profile_image_url");
				
				notifySuccess("Weibo", uid, firstName, lastName, email, icon);
			}
		}
		catch (Throwable ex) {
			onError(ex);
		}
	}


	@Override
	public void onWeiboException(WeiboException e) {
		onError((Throwable)e);
	}

	
	public void onError(WeiboException e) {
		// The cast selects onError(Throwable). Without it, this overload would call itself
		// forever.
		onError((Throwable)e);
	}
	
	
	/**
	 * NOTIFICATION
	 */

	private void notifySuccess(final String provider, final String uid, final String firstName, final String lastName, final String email, final String icon) {
		
		// The flag and Stats are cleared on the calling thread before the callback is posted, so
		// isConnecting() is already false when the listener runs.
		setConnecting(false);

		m_activity.runOnUiThread(new Runnable() {

			@Override
			public void run() {
				m_listener.onSuccess(provider, uid, firstName, lastName, email, icon);
			}

		});
	}

	private void notifyError(final Throwable ex) {
		
		// Like success: the connecting state is cleared first, then the listener is called on the
		// UI thread.
		setConnecting(false);

		m_activity.runOnUiThread(new Runnable() {

			@Override
			public void run() {
				m_listener.onError(ex);
			}

		});
	}

	private void notifyCancel() {
		
		// Cancellation clears the connecting state in the same way as success and error.
		setConnecting(false);
		
		m_activity.runOnUiThread(new Runnable() {

			@Override
			public void run() {
				m_listener.onCancel();
			}

		});
	}
}
