/*
 * Embeds Facebook's Like plugin page in a scroll-free WebView and decides where the plugin's link
 * taps go. The setters only store fields, and setUrl reads them once to build the plugin URL, so
 * settings changed after setUrl apply only on the next setUrl. Link taps pass through a
 * BaseWebViewClient subclass. A like action starts SDK login when an application ID is set, and
 * otherwise opens the like page in a popup dialog WebView. Any other link goes to an external
 * ACTION_VIEW activity. A completed login and a "loggedin" page in the popup both reload the
 * button so it shows the new state.
 */
package com.facebook.android;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.ext.support.ConfigurationCompat;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.CookieSyncManager;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * This WebView shows Facebook "Like" button.
 */
public class FbLikeButton extends WebView {

    /**
     * Use the default layout of standard
     */
    public static final String LAYOUT_STANDARD = "standard";

    /**
     * Use the button_count layout
     */
    public static final String LAYOUT_BUTTON_COUNT = "button_count";

    /**
     * Use the box_count layout
     */
    public static final String LAYOUT_BOX_COUNT = "box_count";
    
    /**
     * Six %s slots are filled in order: href, send, layout, show_faces, action, colorscheme. Only
     * href is URI-encoded; the booleans render as true or false, and the string settings are
     * inserted verbatim.
     */
    private static final String LIKE_URL =
    		"https://www.facebook.com/plugins/like.php?href=%s&send=%s&layout=%s&show_faces=%s&action=%s&colorscheme=%s";
    
    /**
     * Use the default action of 'like'
     */
    public static final String ACTION_LIKE = "like";

    /**
     * Change the button's copy to recommend.
     */
    public static final String ACTION_RECOMMEND = "recommend";
    
    /**
     * Use the default color scheme of light
     */
    public static final String COLOR_SCHEME_LIGHT = "light";

    /**
     * Use the dark color scheme.
     */
    public static final String COLOR_SCHEME_DARK = "dark";

    /**
     * Plugin settings that setupWebView reads when it builds the URL. The defaults give a light
     * standard like button without send or faces. A null m_appId selects the popup path instead of
     * SDK login.
     */
    private String m_appId = null;
    private boolean m_send = false;
    private String m_layout = LAYOUT_STANDARD;
    private boolean m_showFaces = false;
    private String m_action = ACTION_LIKE;
    private String m_colorScheme = COLOR_SCHEME_LIGHT;
    
    public FbLikeButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        setVerticalScrollBarEnabled(false);
        setHorizontalScrollBarEnabled(false);
    }
    
    public FbLikeButton(Context context) {
        this(context, null);
    }
    
    public void setApplicationId(String value) {
    	m_appId = value;
    }

    public void setSend(boolean value) {
    	m_send = value;
    }
    
    public void setLayout(String value) {
    	m_layout = value;
    }

    public void setShowFaces(boolean value) {
    	m_showFaces = value;
    }

    public void setAction(String value) {
    	m_action = value;
    }
    
    public void setColorScheme(String value) {
    	m_colorScheme = value;
    }
    
    /**
     * Set URL to like button.
     * @param url if it is null then clearView() will be called.
     * @see WebView#clearView()
     */
    public void setUrl(String url) {
        if (url == null) {
            clearView();
        } else {
        	setupWebView(this, url);
        }
    }
    
    private void setupWebView(WebView webview, String url) {
        webview.setFocusable(false);
        webview.setFocusableInTouchMode(false);

        webview.setWebViewClient(new BaseWebViewClient(){
			@Override
			public boolean shouldOverrideUrlLoadingImpl(WebView view, String url) {
				// Any URL containing method=opt.inlike is treated as the like action. No URL is
				// loaded inside the button itself, because this hook returns true for every URL.
				if (url.indexOf("method=opt.inlike") != -1) { // like
					if (m_appId != null) {
						openLogin(getContext());
					} else {
						openPopup(url);
					}
				} else {
					platformRequest(url);
				}
				return true; 
			}
        });
        
        webview.getSettings().setJavaScriptEnabled(true);
        webview.loadUrl(String.format(LIKE_URL,
        		Uri.encode(url),
        		m_send, 
        		m_layout, 
        		m_showFaces,
        		m_action,
        		m_colorScheme));
    }

    /**
     * Starts SDK authorization with no extra permissions and request code -1. The view's context
     * must be an Activity, or the cast throws. Only a completed login reloads the button; errors
     * and cancel are ignored.
     */
    private void openLogin(Context context) {
    	if (m_appId == null) throw new IllegalStateException("Application ID is not set");
        Facebook facebook = new Facebook(m_appId);
        facebook.authorize((Activity)context, new String[]{}, -1, new Facebook.DialogListener() {
			@Override
			public void onComplete(Bundle values) {
				reload();
			}
			@Override
			public void onFacebookError(FacebookError e) {}
			@Override
			public void onError(DialogError e) {}
			@Override
			public void onCancel() {}
        });
    }
    
    private void openPopup(String url) {
    	WebView webview = new WebView(getContext());
    	DisplayMetrics metrics = getResources().getDisplayMetrics();
    	// On screens whose size class is above normal, the popup is half the longer side wide and
    	// half the shorter side high, so 1280x800 gives 640x400. Otherwise it takes the full
    	// display width and height.
    	final ViewGroup.LayoutParams lp = new ViewGroup.LayoutParams(0, 0);
    	Configuration config = getResources().getConfiguration();
    	if ((ConfigurationCompat.screenLayout(config) & Configuration.SCREENLAYOUT_SIZE_MASK) > Configuration.SCREENLAYOUT_SIZE_NORMAL) {
    		lp.width = Math.max(metrics.widthPixels, metrics.heightPixels) / 2;
    		lp.height = Math.min(metrics.widthPixels, metrics.heightPixels) / 2;
    	} else {
    		lp.width = metrics.widthPixels;
    		lp.height = metrics.heightPixels;
    	}
        final Dialog dlg = new Dialog(getContext());
        // The title feature must be removed before setContentView adds content, because Android
        // rejects window feature requests after that.
        dlg.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dlg.setContentView(webview, lp);
        dlg.setCancelable(true);
        dlg.setCanceledOnTouchOutside(true);
    	webview.setWebChromeClient(new WebChromeClient(){
			@Override
			public void onReceivedTitle(WebView view, String title) {
				dlg.setTitle(title);
			}
			@Override
			public void onCloseWindow(WebView window) {
				dlg.dismiss();
			}
    	});
		webview.setWebViewClient(new BaseWebViewClient(){
			@Override
			protected void onPageStartedImpl(WebView view, String url) {
				// A page start whose URL contains loggedin ends the popup: the like button reloads
				// to reflect the login, and the dialog closes.
				if (url.indexOf("loggedin") != -1) {
					reload();
					dlg.dismiss();
				}
        	}    	
        });    	
        dlg.show();
    	
        webview.getSettings().setJavaScriptEnabled(true);
		webview.loadUrl(url);
    }
    
    private void platformRequest(String url) {
        Context context = getContext();
        context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
    }
    
	/**
	 * Base client shared by the button and the popup. It tracks whether a page load is pending, so
	 * that navigations during an unfinished load pass through, and it syncs cookies after each
	 * finished page. The WebViewClient callbacks are final, so subclasses change behaviour only
	 * through the Impl hooks. The default hook sends every link to an external viewer.
	 */
	private class BaseWebViewClient extends WebViewClient {
    	private boolean m_started = false;
    	private boolean m_redirect = false;
    	
    	public BaseWebViewClient() {
            // createInstance must run before onPageFinished calls CookieSyncManager.getInstance.
            CookieSyncManager.createInstance(getContext());    		
    	}
    	
		protected void onPageStartedImpl(WebView view, String url) {
		}

		public boolean shouldOverrideUrlLoadingImpl(WebView view, String url) {
			platformRequest(url);
			return true;
		}
		
		@Override
		public final void onPageStarted(WebView view, String url, Bitmap favicon) {
			// A second page start that arrives before onPageFinished marks the current load as a
			// redirect.
			if (m_started) m_redirect = true;
			m_started = true;
			onPageStartedImpl(view, url);
		}
		
		@Override
		public final void onPageFinished(WebView view, String url) {
            // Finishing a page resets both flags, so the next link tap is routed by the Impl hook
            // again.
            m_started = false;
            m_redirect = false;
            CookieSyncManager.getInstance().sync();
		}

		// loads started by a redirect are left to the WebView
		@Override
		public final boolean shouldOverrideUrlLoading(WebView view, String url) {
			return m_redirect ? false : shouldOverrideUrlLoadingImpl(view, url);
		}
	}
}
