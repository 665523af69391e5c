/*
 * Wraps a Facebook SDK object so that each dialog or Graph request first ensures authorization,
 * then runs and reports through this class's own listener interfaces. authorize chooses between a
 * full login, a permissions check on the me/permissions Graph path, or going ahead directly.
 * dialog and request run their work from its onAuthorized callback. Graph requests run through an
 * AsyncTask that hands either the parsed JSON or the thrown error back to the listener. Every
 * error path passes through checkError, which drops the token on an OAuthException. The hosting
 * activity must forward onActivityResult so login results reach the SDK.
 */
package com.facebook.android.helpers;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.ext.os.AsyncTask;
import android.ext.preference.Preferences;
import android.os.Bundle;

import com.facebook.android.*;

import java.util.Iterator;

import org.json.JSONObject;

@SuppressWarnings("deprecation")
public class FbClient {

	/**
	 * Holds the access token and expiry that authorize checks and that checkError and logout
	 * reset.
	 */
	private Facebook m_facebook;
	
	public interface DialogListener {
		void onComplete(final Bundle values);
		void onError(final Throwable error);
		void onCancel();
	}
	
	public interface RequestListener {
		void onComplete(final JSONObject res);
		void onError(final Throwable error);
		void onCancel();
	}
	
	private interface AuthorizeListener {
		void onAuthorized();
		void onError(final Throwable error);
		void onCancel();
	}
		
	public FbClient(String applicationId) {
		m_facebook = new Facebook(applicationId);
	}
	
	/**
	 * The token is the application ID and the secret joined by a vertical bar; for example, 123
	 * and abc give 123|abc.
	 */
	public FbClient(String applicationId, String secret) {
		this(applicationId);
		m_facebook.setAccessToken(applicationId + "|" + secret);
	}
	
	public void publishInstall(Context context) {
		m_facebook.publishInstall(context);
	}
	
	/**
	 * Reads the "facebook" preferences under the keys saveSession writes. A missing token or a
	 * zero expiry leaves the SDK's current value unchanged.
	 */
	private void restoreSession(Context context) {
        SharedPreferences prefs = Preferences.getSharedPreferences(context, "facebook");
        String token = prefs.getString("token", null);
        long expires = prefs.getLong("expires", 0);
        if (token != null) {
            m_facebook.setAccessToken(token);
        }           
        if (expires != 0) {
            m_facebook.setAccessExpires(expires);
        }
	}
	
	/**
	 * Stores the current token and expiry under token and expires. commit writes them
	 * synchronously.
	 */
	private void saveSession(Context context) {
        String token = m_facebook.getAccessToken();
        long expires = m_facebook.getAccessExpires();
        SharedPreferences prefs = Preferences.getSharedPreferences(context, "facebook");
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("token", token);
        editor.putLong("expires", expires);
        editor.commit();
	}
	
	/**
	 * For each key of the permissions object, counts how many requested names equal it, and
	 * succeeds only when that count equals the array length. Example: with keys installed and
	 * email, a request for email gives 1 of 1, so true. An empty request is always true. A
	 * requested name listed twice counts twice when present, so it still matches.
	 */
	private boolean matches(JSONObject object, String[] permissions) {
		int matched = 0;
		Iterator<String> keys = object.keys();
		while (keys.hasNext()) {
			String key = keys.next();
			for (int i = 0; i < permissions.length; ++i) {
				if (key.equals(permissions[i])) {
					matched++;
				}
			}
		}
		return (matched == permissions.length);
	}
	
	private void authorize(final Activity activity, final String[] permissions, final AuthorizeListener listener) {
        if (!m_facebook.isSessionValid()) {
            doAuthorize(activity, permissions, listener);
        } else {
        	// With a valid session and a null or empty permission list, no network check is made.
        	if (permissions != null && permissions.length > 0) {
	            doRequest(activity, "me/permissions", new RequestListener(){
	        		@Override
	        		public void onComplete(JSONObject res) {
	        			try {
	        				// Only the first element of the data array is compared. A missing
	        				// array or entry throws, which is reported as an error.
	        				JSONObject p = res.getJSONArray("data").getJSONObject(0);
	        				if (!matches(p, permissions)) {
	        					// A missing permission triggers a fresh login with the full
	        					// requested list rather than an error.
	        					doAuthorize(activity, permissions, listener);
	        				} else {
	        					listener.onAuthorized();
	        				}
	        			} catch (Throwable t) {
	        				checkError(activity, t);
	        				listener.onError(t);
	        			}
	        		}
	        		@Override
	        		public void onError(Throwable error) {
	        			checkError(activity, error);
	        			listener.onError(error);
	        		}
	        		@Override
	        		public void onCancel() {
	        			listener.onCancel();
	        		}
	            });
        	} else {
        		listener.onAuthorized();
        	}
        }		
	}
	
	private void doAuthorize(final Activity activity, final String[] permissions, final AuthorizeListener listener) {
        try {
            // Exceptions thrown while starting login take the same error path as dialog errors.
            m_facebook.authorize(activity, permissions, new Facebook.DialogListener() {
	            @Override
	            public void onComplete(Bundle values) {
	                listener.onAuthorized();
	            }
	            @Override
	            public void onFacebookError(FacebookError e) {
	    			checkError(activity, e);
	    			listener.onError(e);
	            }
	            @Override
	            public void onError(DialogError e) {
	    			checkError(activity, e);
	    			listener.onError(e);
	            }
	            @Override
	            public void onCancel() {
	    			listener.onCancel();
	            }
            });
        } catch (Throwable ex) {
        	checkError(activity, ex);
        	listener.onError(ex);
        }
	}
	
	/**
	 * The hosting activity must call this from its own onActivityResult so the SDK can finish a
	 * login started by authorize and fire its listener.
	 */
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		m_facebook.authorizeCallback(requestCode, resultCode, data);
	}

	/**
	 * Opens the named SDK dialog only after authorize succeeds. Authorize errors and cancels go to
	 * the caller's listener, and no dialog is shown.
	 */
	public void dialog(final Activity activity, final String action, final Bundle parameters, final String[] permissions, final DialogListener listener) {
        authorize(activity, permissions, new AuthorizeListener(){
    		@Override
    		public void onAuthorized() {
    			doDialog(activity, action, parameters, listener);
    		}
    		@Override
    		public void onError(Throwable t) {
    			checkError(activity, t);
    			listener.onError(t);
    		}
    		@Override
    		public void onCancel() {
    			listener.onCancel();
    		}
        });		
	}
	
	private void doDialog(final Context context, String action, Bundle parameters, final DialogListener listener) {
		try {
			m_facebook.dialog(context, action, parameters, new Facebook.DialogListener() {
                @Override
                public void onComplete(Bundle values) {
                	listener.onComplete(values);
                }
                @Override
                public void onFacebookError(FacebookError e) {
        			checkError(context, e);
                	listener.onError(e);
                }
                @Override
                public void onError(DialogError e) {
        			checkError(context, e);
                	listener.onError(e);
                }
                @Override
                public void onCancel() {
                	listener.onCancel();
                }
			});
		} catch (Throwable t) {
			checkError(context, t);
			listener.onError(t);
		}
	}

	/**
	 * Shorthand for a GET with no parameters.
	 */
	public void request(final Activity activity, final String graphPath, String[] permissions, final RequestListener listener) {
		request(activity, graphPath, new Bundle(), "GET", permissions, listener);
	}
	
	public void request(final Activity activity, final String graphPath, final Bundle parameters, final String httpMethod, String[] permissions, final RequestListener listener) {
        authorize(activity, permissions, new AuthorizeListener(){
    		@Override
    		public void onAuthorized() {
    			doRequest(activity, graphPath, parameters, httpMethod, listener);
    		}
    		@Override
    		public void onError(Throwable t) {
    			checkError(activity, t);
    			listener.onError(t);
    		}
    		@Override
    		public void onCancel() {
    			listener.onCancel();
    		}
        });		
	}
	
	private void doRequest(final Context context, final String graphPath, final RequestListener listener) {
		doRequest(context, graphPath, new Bundle(), "GET", listener);
	}
	
	private void doRequest(final Context context, final String graphPath, final Bundle parameters, final String httpMethod, final RequestListener listener) {
		// doInBackground performs the blocking request and the JSON parsing. publishProgress
		// carries either the JSONObject or the Throwable to onProgressUpdate, which tells them
		// apart by type.
		new AsyncTask<Object>(context) {
			@Override
			protected void doInBackground() {
				try {
					String response = m_facebook.request(graphPath, parameters, httpMethod);
					JSONObject json = Util.parseJson(response);
					publishProgress(json);
				} catch (Throwable error) {
					checkError(context, error);
					publishProgress(error);
				}
			}				
			@Override
			protected void onProgressUpdate(Object progress) {
				if (progress instanceof JSONObject) {
					listener.onComplete((JSONObject)progress);
				} else {
					listener.onError((Throwable)progress);
				}
			}
		}.execute();
	}
	
	/**
	 * An OAuthException clears the token and sets the expiry to 0, so the next authorize starts
	 * from an empty token instead of reusing the rejected one. Other error types leave the session
	 * unchanged.
	 */
	private void checkError(Context context, Throwable t) {
		if (t instanceof FacebookError) {
			FacebookError ex = (FacebookError)t;
			String type = ex.getErrorType();
			if ("OAuthException".equals(type)) {
				m_facebook.setAccessToken(null);
				m_facebook.setAccessExpires(0);
			}
		}
	}
	
	/**
	 * Clears WebView cookies as well as the in-memory token and expiry. The saved preferences are
	 * not changed here.
	 */
	public void logout(Context context) {
        Util.clearCookies(context);
        m_facebook.setAccessToken(null);
        m_facebook.setAccessExpires(0);
	}
}
