/*
 * Renders a recommendations widget in a WebView. load builds a small HTML page holding the
 * widget's div and script. The attributes come from the page URL, ad space id, app name and
 * advertising id. Links tapped inside the widget open in the browser.
 */
package com.solvarex.appygamer.advert;

import android.content.Context;
import android.ext.net.HttpUtils;
import android.text.TextUtils;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.google.market.Market;
import com.solvarex.appygamer.BaseActivity;
import com.solvarex.appygamer.R;

public class OutbrainV2AdvertView extends AffiliationAdvertView {
	
	public static void getDefaultParams( String[] params, int action ) {
		// Tablets get a different widget id.
		params[0] = !AdvertView.isTablet() ? "MB_2" : "MB_4";
		params[1] = null;
	}
		
	private WebView m_adview;
	
	public OutbrainV2AdvertView( Context context ) {
		super( context, 53, "Outbrain" );
		
		m_adview = new WebView( context );
		WebSettings settings = m_adview.getSettings();
		settings.setJavaScriptEnabled( true );
		m_adview.setWebViewClient( new WebViewClient() {
			@Override
			public boolean  shouldOverrideUrlLoading( WebView view, String url ) {
				BaseActivity.openBrowser( getContext(), url, null );
				// Returning true keeps the WebView on the widget page.
				return true;
			}
		} );
	}
	
	@Override
	protected View getView() { return m_adview; }
	
	/**
	 * This is shared by all instances. A URL equal to the last loaded one is refused, so the same
	 * page never loads twice in a row.
	 */
	private static String m_url = null;
	
	private String getAppName() {
		return getContext().getString( R.string.app_name ).replace( " ", "" );
	}	
	
	private static String attr( String value ) {
		// A null value becomes an empty attribute, and any other value is HTML-escaped.
		return value != null ? TextUtils.htmlEncode( value ) : "";
	}
	
	private String getAdvertisingId() {
		String deviceId = Market.getAdvertisingId( getContext() );
		return deviceId != null ? deviceId : "";
	}

	@Override
	protected void load( String adSpaceId, String url ) {
		if ( url == null || url.equals( m_url ) ) notifyFailure();
		else {
			int p = url.indexOf( '/', url.indexOf( "://" ) + "://".length() );
			if ( p < 0 ) p = url.length();
			int regionId = HttpUtils.getQueryParameter( url, "regionid", 0 );
			String _url = url.substring( 0, p ) + '/' + regionId;
			String body = String.format(
				"<div class=\"OUTBRAIN\" data-src=\"%s\" data-widget-id=\"%s\" data-ob-template=\"%s\" data-ob-user-id=\"%s\" data-ob-srcUrl=\"%s\"></div>" +
				"<script type=\"text/javascript\" async=\"async\" src=\"https://widgets.outbrain.com/outbrain.js\"></script>", 
				attr( url ), attr( adSpaceId ), attr( getAppName() ), attr( getAdvertisingId() ), attr( _url )
			);
			m_adview.loadDataWithBaseURL( null, body, "text/html", "utf-8", null );
			// Success is reported once the HTML is handed over, not when the widget has rendered.
			notifySuccess();
			m_url = url;
		}
	}

}
