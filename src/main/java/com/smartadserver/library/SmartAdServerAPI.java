package com.smartadserver.library;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Rect;
import android.location.Location;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.util.Log;
import android.webkit.WebView;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * API class used by SmartAdServer to exchange with ad server and download ads, ad images, or send "countclick" requests.
 *
 */
public class SmartAdServerAPI {
	private static final String API_BASE_URL = "http://mobile.smartadserver.com/call2/pubmj";
	private static final String VERSION = "1.5.2";
	private static final boolean DEBUG = true;
	private String mUserAgent;
	private String mDeviceId;
	private DisplayMetrics mDisplayMetrics;
	private Context mContext;
	private ConnectivityManager mConnectivityManager;
	private static SmartAdServerAPI mInstance;
	private static Location mLocation;
	private static String mSiteId;
	
	private ArrayList<String> mPendingCountClickRequests;
	
	private class DownloadAdImageThread extends Thread {
		private String mUrl;
		private SmartAdServerAd mAd;
		private boolean mPortrait;
		
		public DownloadAdImageThread(SmartAdServerAd ad, String url, boolean portrait) {
			mAd = ad;
			mUrl = url;
			mPortrait = portrait;
		}
		
		public void run() {
			try {
				if (DEBUG) {
					Log.i("DownloadAdImageThread",mUrl);
				}
				
				URL url = new URL(mUrl);
				URLConnection conn = url.openConnection();
	            conn.connect();
	            InputStream is = null;
				is = conn.getInputStream();
				Bitmap bitmap = null;
				try {
					bitmap = BitmapFactory.decodeStream(is);
				} catch (OutOfMemoryError e) {
					// too big image
					bitmap = null;
				}
				is.close();
	
				if (bitmap != null) {
					mAd.onAdImageDownloadComplete(bitmap, mPortrait);
				} else {
					mAd.onAdImageDownloadFailed(mPortrait);
				}
			} catch (MalformedURLException e) {
				e.printStackTrace();
				mAd.onAdImageDownloadFailed(mPortrait);
			} catch (IOException e) {
				e.printStackTrace();
				mAd.onAdImageDownloadFailed(mPortrait);
			}
		}
	}
	
	
	private class SendCountClickRequestThread extends Thread {
		private String mUrl;
		
		public SendCountClickRequestThread(String url) {
			mUrl = url;
		}
		
		public void run() {
			try {	
				if (DEBUG) {
					Log.i("SendCountClickRequestThread",mUrl);
				}
				
				URL url = new URL(mUrl);
				HttpURLConnection conn = (HttpURLConnection)url.openConnection();
				try {
	            conn.connect();
	            
	            if(conn.getResponseCode() == HttpStatus.SC_OK) {
	            	// countclick success: remove url from pending requests for re-try if needed
	            	synchronized (SmartAdServerAPI.this) {
	            		mPendingCountClickRequests.remove(mUrl);
	            		storePendingCountClickRequests();
	            	}
	            } else {
	            	storePendingCountClickRequests();
	            }
	            
	            if (DEBUG) {
		            Log.i("SendCountClickRequestThread",Integer.toString(conn.getResponseCode()));
	            }
				} finally {
					conn.disconnect();
				}
			} catch (IOException e) {
				storePendingCountClickRequests();
				e.printStackTrace();
			}
		}
	}
	
	private class DownloadAdThread extends Thread
	{
		private String mSiteId;
		private String mPageId;
		private String mFormatId;
		private String mMaster;
		private String mTarget;
		private SmartAdServerAd mAd;
		private SmartAdServerAd mDefaultAd;
		private int mTimeout;
		
		public DownloadAdThread(SmartAdServerAd ad, String siteId, String pageId, String formatId, String master, String target, SmartAdServerAd defaultAd, int timeout) {
			if (siteId == null) {
				mSiteId = SmartAdServerAPI.mSiteId;
			} else {
				mSiteId = siteId;
			}
			mPageId = pageId;
			mFormatId = formatId;
			mMaster = master;
			mTarget = target;
			mAd = ad;
			mDefaultAd = defaultAd;
			mTimeout = timeout;
		}
		
		void setImagesClickAndCountUrlsForAndroidJSON(JSONObject androidJson) {
			// use different image and click url depending on device resolution
			JSONObject currentJson = null;
			int density = DisplayMetrics.DENSITY_MEDIUM;
            
            try
            {
                Field f = DisplayMetrics.class.getField("densityDpi");
                density = ((Integer)f.get(mDisplayMetrics)).intValue();
            }
            catch (Exception e) {
            }
            
			boolean foundResolution = false;
			
			// use HDPI if display resolution is at least HDPI
			if(DisplayMetrics.DENSITY_HIGH <= density) {
				currentJson = androidJson.optJSONObject("hdpi");
				
				if (currentJson != null)
				{
					String url = currentJson.optString("creativeurl", null);
		    		String landscapeUrl = currentJson.optString("creativelandscapeurl", null);
		    		
		    		if (url != null && url.length()>0 && landscapeUrl != null && landscapeUrl.length()>0) {
		    			foundResolution = true;
		    		}
				}
				
				if (foundResolution == false) {
					// if we didn't find an hdpi resolution bitmap, then use mdpi (upscaled to hdpi)
					density = DisplayMetrics.DENSITY_MEDIUM;
				}
			}
			
			// use MDPI if display resolution is at least MDPI and HDPI bitmap not found
			if(foundResolution == false && DisplayMetrics.DENSITY_MEDIUM <= density) {
				currentJson = androidJson.optJSONObject("mdpi");
				
				if (currentJson != null)
				{
					String url = currentJson.optString("creativeurl", null);
		    		String landscapeUrl = currentJson.optString("creativelandscapeurl", null);
		    		
		    		if (url != null && url.length()>0 && landscapeUrl != null && landscapeUrl.length()>0) {
		    			foundResolution = true;
		    		}
				}
			}
			
			// use LDPI if display resolution down to LDPI or  HDPI/MDPI bitmap not found
			if(foundResolution == false) {
				// if we didn't find a higher resolution bitmap, then use ldpi
				currentJson = androidJson.optJSONObject("ldpi");
			}
			
			if (currentJson == null) {
				return;
			}
			
    		mAd.setCreativePortraitUrl(currentJson.optString("creativeurl", null));
    		mAd.setCreativeLandscapeUrl(currentJson.optString("creativelandscapeurl", null));
    		mAd.setPortraitClickUrl(currentJson.optString("clickurl", null));
    		mAd.setPortraitCountClickUrl(currentJson.optString("countclickurl", null));
    		mAd.setLandscapeClickUrl(currentJson.optString("clickurl_l", null));
    		mAd.setLandscapeCountClickUrl(currentJson.optString("countclickurl_l", null));
		}
		
		public void run() {
			try {
				String siteId;
				String url;
				
				if (mTarget == null) {
					mTarget = "";
				}
				
				siteId = mSiteId;
				
				url = API_BASE_URL + "/" + siteId + "/" + mPageId + "/" + mFormatId + "/" + mMaster + "/" + System.currentTimeMillis() + "/" + mTarget + "/" + mDeviceId + "/" + mUserAgent + "/";
				
				if (DEBUG) {
					Log.i("DownloadAdThread",url);
				}
				
				HttpParams param = new BasicHttpParams();
				
				if (mTimeout > 0) {
					HttpConnectionParams.setConnectionTimeout(param, mTimeout / 2);
					HttpConnectionParams.setSoTimeout(param, mTimeout / 2);
				}
				
				HttpClient http = new DefaultHttpClient(param);
				try {
				
				HttpPost httpPost = new HttpPost(url);
				
				JSONObject jsonMessage = new JSONObject();
				
				// Localization latitude/longitude
				if (mLocation != null) {
					jsonMessage.put("latitude", Double.toString(mLocation.getLatitude()));
					jsonMessage.put("longitude", Double.toString(mLocation.getLongitude()));
				}
				
				
				// Connection type
				NetworkInfo currentNetInfo = mConnectivityManager.getActiveNetworkInfo();
				if(currentNetInfo != null) {
					int netType = currentNetInfo.getType();
					
					if (netType == ConnectivityManager.TYPE_WIFI) {
						jsonMessage.put("connexion", "wifi");
					} else if (netType == ConnectivityManager.TYPE_MOBILE) {
						jsonMessage.put("connexion", "cell");
					}
				}
				
				// Device language
				jsonMessage.put("language", Locale.getDefault().getLanguage());
				
				
				// SDK VERSION
				jsonMessage.put("version", VERSION);
				
				// Post data
				List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
				nameValuePairs.add(new BasicNameValuePair("jsonMessage", jsonMessage.toString()));

				if (DEBUG) {
					Log.i("DownloadAdThread",jsonMessage.toString());
				}
				
				httpPost.setEntity(new UrlEncodedFormEntity(nameValuePairs));

				HttpResponse response = http.execute(httpPost);
				if (response != null)
				{
					int statusCode = response.getStatusLine().getStatusCode();
				    if(statusCode == HttpStatus.SC_OK)
				    {
				    	String result = EntityUtils.toString(response.getEntity());
				    	
				    	// Parsing results
				    	JSONObject json = new JSONObject(result);
				    	
				    	if (DEBUG) {
				    		Log.i("DownloadAdThread", json.toString());
				    	}
				    	
				    	// Ad ?
				    	if(json.has("noAdAvailable")) {
							json = json.optJSONObject("noAdAvailable");
							
							String errorMessage = json.optString("message");
							
							if (errorMessage != null) {
								Log.i("DownloadAdThread", errorMessage);
							}
					    	
				    		// Notify user download failed
				    		mAd.onAdDownloadFailed(mDefaultAd);
				    	} else {
				    		int density = (int)(mDisplayMetrics.density * DisplayMetrics.DENSITY_DEFAULT);
				    		
						    // Get Ad JSON object
				    	    json = json.optJSONObject("ad");
						    
						    if (json != null) {
						    	// creative type
						    	try {
						    		mAd.setCreativeType(Integer.parseInt(json.optString("creativetype", "0")));
						    	} catch (NumberFormatException e) {
						    	}
						    	
						    	
						    	// retrieve android specific html values
						    	JSONObject androidJson = json.optJSONObject("android");
						    	
						    	if (androidJson != null) {
						    		setImagesClickAndCountUrlsForAndroidJSON(androidJson);
						    	} else {
						    		// default values (in case the SAS ad server doesn't return the android JSON fields)
						    		mAd.setPortraitClickUrl(json.optString("clickurl", null));
						    		mAd.setPortraitCountClickUrl(json.optString("countclickurl", null));
						    	}
						    	
						    	if(mAd.getCreativeType() ==  SmartAdServerAd.SmartAdServerAdType.AUDIO.getValue() || mAd.getCreativeType() ==  SmartAdServerAd.SmartAdServerAdType.VIDEO.getValue() || mAd.getCreativeType() ==  SmartAdServerAd.SmartAdServerAdType.HTML5.getValue()) {
						    		try {
						    			int creativeHeight = Integer.parseInt(json.optString("creativeheight", "0"));
						    			
						    			// resize for density (Android uses a 160 dpi as target)
						    			creativeHeight *= ((float)density) / DisplayMetrics.DENSITY_DEFAULT;
						    			
						    			mAd.setCreativeHeight(creativeHeight);
						    		} catch (NumberFormatException e) {
						    		}
							    	mAd.setCreativeScript(json.optString("creativescript"));
						    	}
						    	
						    	// Duration
						    	try {
						    		mAd.setDuration(Float.parseFloat(json.optString("duration", "0.0")));
						    	} catch (NumberFormatException e) {
						    	}
						    	// Text
						    	mAd.setText(json.optString("text"));
						    	// Text color
						    	String textColor = json.optString("textcolor", null);
						    	
						    	if (textColor != null && textColor.length()>0) {
						    		if (!textColor.startsWith("#")) {
						    			textColor = "#" + textColor;
						    		}
						    		try {
						    			mAd.setTextColor(Color.parseColor(textColor));
						    		} catch (IllegalArgumentException e) {
						    			// invalid color format
						    		}
						    	}
						    	
						    	// Background color
						    	String bgColor = json.optString("bgcolor", null);
						    	
						    	if (bgColor != null && bgColor.length()>0) {
						    		if (!bgColor.startsWith("#")) {
						    			bgColor = "#" + bgColor;
						    		}
						    		try {
						    			mAd.setBackgroundColor(Color.parseColor(bgColor));
						    		} catch (IllegalArgumentException e) {
						    			// invalid color format
						    		}
						    	}
				
						    	// Expandable
				    			mAd.setExpandable(json.optString("expand", "No").equals("Yes"));
						    	// Expandable from top ?
				    			mAd.setExpandableFromTop(json.optString("fromtop", "No").equals("Yes"));
						    	// Expanded ?
				    			mAd.setExpanded(json.optString("expanded", "No").equals("Yes"));
				    			
				    			// Has skip button ?
				    			mAd.setSkip(json.optString("skip", "No").equals("Yes"));
				    			
				    			// Parse skip button rects
				    			if (mAd.hasSkip()) {
				    				// Parse rect values
				        			JSONObject rectJSON = json.optJSONObject("skiprect");
				        			
				        			if (rectJSON != null) {
				        				// portrait rect
				        				int left = 0;
				        				int top = 0;
				        				int right = 0;
				        				int bottom = 0;
				        				
				        				// resize for density (Android uses a 160 dpi as target)
				        				
				        				try {
				        					left = (int)(Integer.parseInt(rectJSON.optString("x", "0")) * (((float)density) / DisplayMetrics.DENSITY_DEFAULT));
										} catch (NumberFormatException e) {
										}
				        				
				        				try {
				        					top = Integer.parseInt(rectJSON.optString("y", "0"));
				        					top *= ((float)density) / DisplayMetrics.DENSITY_DEFAULT;
										} catch (NumberFormatException e) {
										}
				        				
				        				try {
				        					right = Integer.parseInt(rectJSON.optString("width", "0"));
				        					right = (int)(right * (((float)density) / DisplayMetrics.DENSITY_DEFAULT)) + left;
										} catch (NumberFormatException e) {
										}
				        				
				        				try {
				        					bottom = Integer.parseInt(rectJSON.optString("height", "0"));
				        					bottom = (int)(bottom * (((float)density) / DisplayMetrics.DENSITY_DEFAULT)) + top;
										} catch (NumberFormatException e) {
										}
				        				
				        				mAd.setSkipPortraitRect(new Rect(left,top,right,bottom));
				        			}
				        			
				    				// landscape rect
				        			rectJSON = json.optJSONObject("skiprectlandscape");
				        			
				        			if (rectJSON != null) {
				        				int left = 0;
				        				int top = 0;
				        				int right = 0;
				        				int bottom = 0;
				        				
				        				// resize for density (Android uses a 160 dpi as target)
				        				
				        				try {
				        					left = (int)(Integer.parseInt(rectJSON.optString("x", "0")) * (((float)density) / DisplayMetrics.DENSITY_DEFAULT));
										} catch (NumberFormatException e) {
										}
				        				
				        				try {
				        					top = Integer.parseInt(rectJSON.optString("y", "0"));
				        					top *= ((float)density) / DisplayMetrics.DENSITY_DEFAULT;
										} catch (NumberFormatException e) {
										}
				        				
				        				try {
				        					right = Integer.parseInt(rectJSON.optString("width", "0"));
				        					right = (int)(right * (((float)density) / DisplayMetrics.DENSITY_DEFAULT)) + left;
										} catch (NumberFormatException e) {
										}
				        				
				        				try {
				        					bottom = Integer.parseInt(rectJSON.optString("height", "0"));
				        					bottom = (int)(bottom * (((float)density) / DisplayMetrics.DENSITY_DEFAULT)) + top;
										} catch (NumberFormatException e) {
										}
				        				
				        				mAd.setSkipLandscapeRect(new Rect(left,top,right,bottom));
				        			}
				    			}
				    			
				    			// transition "none" by default
				    			try {
				    				mAd.setTransitionType(Integer.parseInt(json.optString("transitiontype", SmartAdServerAdView.SmartAdServerAdViewTransition.NONE.toString())));
								} catch (NumberFormatException e) {
								}
						    	
						    	// Notify user download is complete
						    	mAd.onAdDownloadComplete();
						    } else {
						    	// Notify user download failed
						    	mAd.onAdDownloadFailed(mDefaultAd);
						    }
				    	}
				    } else {
				    	if (DEBUG) {
				    		Log.i("DownloadAdThread",Integer.toString(statusCode));
				    	}
				    	
				    	// Notify user download failed
				    	mAd.onAdDownloadFailed(mDefaultAd);
				    }
				}
				} finally {
					http.getConnectionManager().shutdown();
				}
			} catch (JSONException e) {
				e.printStackTrace();
				mAd.onAdDownloadFailed(mDefaultAd);
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
				mAd.onAdDownloadFailed(mDefaultAd);
			} catch (ClientProtocolException e) {
				e.printStackTrace();
				mAd.onAdDownloadFailed(mDefaultAd);
			} catch (IOException e) {
				e.printStackTrace();
				mAd.onAdDownloadFailed(mDefaultAd);
			}
		}
	}
	
	/**
     * Delegation passing up results back to the caller.
     */
    public interface SmartAdServerAPIDelegate {
    	/**
     	 * Called when the image was downloaded.
     	 * @param ad
     	 * 			The image.
     	 * @param portrait
     	 * 			Whether the image is the portrait creative.
     	 */
    	public void onAdImageDownloadComplete(Bitmap ad, boolean portrait);
    	
    	/**
    	 * Called when the image download failed.
    	 * @param portrait
    	 * 			Whether the image is the portrait creative.
    	 */
    	public void onAdImageDownloadFailed(boolean portrait);
    	
    	/**
    	 * Called when the ad was downloaded.
    	 */
    	public void onAdDownloadComplete();
    	
    	/**
    	 * Called when the ad download failed.
    	 * @param defaultAd
    	 */
    	public void onAdDownloadFailed(SmartAdServerAd defaultAd);
    }
	
	/**
     * Returns a singleton instance of the SmartAdServerAPI object.
     * @param activity
     * 		The Activity that will use the API.
     * @return
     * 		The SmartAdServerAPI instance.
     */
    public static SmartAdServerAPI getInstance(Activity activity) {
    	if (mInstance == null) {
    		mInstance = new SmartAdServerAPI(activity);
    	}
    	
    	return mInstance;
    }
    
    /**
     * Returns a singleton instance of the SmartAdServerAPI object.
     * 		The SmartAdServerAPI instance (if any).
     */
    public static SmartAdServerAPI getInstance() {
   		return mInstance;
    }
    
    /**
     * Let SmartAdServer framework use a custom site id (rather than one passed to downloadAd()). Pass null to cancel this call.
     * This allow to use test sites in debug mode, for example.
     * @param siteId
     * 			The custom site id string.
     */
    public static void setSiteId(String siteId) {
    	SmartAdServerAPI.mSiteId = siteId;
    }
    
    /**
     * Pass the android Location object so that the SmartAdServer framework can target ads based on current location.
     * @param location
     * 			An android Location object. Passing a null object results in ignoring location.
     */
    public static void setLocation(Location location) {
   		SmartAdServerAPI.mLocation = location;
    }
    
	private SmartAdServerAPI(Activity activity) {
		mContext = activity.getApplicationContext();
		
		WebView webView = new WebView(activity);
		String userAgent = webView.getSettings().getUserAgentString(); 
		webView.destroy();
		
		userAgent = URLEncoder.encode(userAgent);
		userAgent = userAgent.replace("+", "%20");
		
		mUserAgent = userAgent;
		
		// get device id
		String deviceId = Settings.Secure.getString(activity.getContentResolver(), Settings.Secure.ANDROID_ID);
		
		if (deviceId == null) {
			deviceId = "NO_ANDROID_ID";
		}
		
		mDeviceId = deviceId;
		
		mConnectivityManager = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
		mDisplayMetrics = new DisplayMetrics(); 
		activity.getWindowManager().getDefaultDisplay().getMetrics(mDisplayMetrics);
		
		// get pending countclick requests
		mPendingCountClickRequests = new ArrayList<String>();
		
		InputStreamReader inputStreamReader = null;
		FileInputStream fis = null;

		try {
			fis = activity.openFileInput("pendingrequests.txt");
			inputStreamReader = new InputStreamReader(fis);
			BufferedReader reader = new BufferedReader(inputStreamReader);
			String line;
			
			while((line = reader.readLine()) != null) {
				if (DEBUG) {
					Log.i("SmartAdServer", "Adding a pending request");
				}
				
				mPendingCountClickRequests.add(line);
			}
		} catch(Exception e) {
		} finally {
			try {
				fis.close();
				inputStreamReader.close();
			} catch (Exception e) {}
		}
		
		// if pending countclick requests, send them now
		if (!mPendingCountClickRequests.isEmpty()) {
			sendPendingCountClickRequests();
		}
	}
	
	private synchronized void sendPendingCountClickRequests() {
		for(int i=0, size=mPendingCountClickRequests.size();i<size;++i) {
			new SendCountClickRequestThread(mPendingCountClickRequests.get(i)).start();
		}
	}
	
	private synchronized void storePendingCountClickRequests() {
		if (!mPendingCountClickRequests.isEmpty()) {
			OutputStreamWriter osw = null;
			FileOutputStream fos = null;

			try {
				fos = mContext.openFileOutput("pendingrequests.txt", Context.MODE_PRIVATE);
				osw = new OutputStreamWriter(fos);
				
				for(int i=0, size=mPendingCountClickRequests.size();i<size;++i) {
					osw.write(mPendingCountClickRequests.get(i) + "\n");
				}
				
				osw.flush();
				
			} catch(Exception e) {
			} finally {
				try {
					fos.close();
					osw.close();
				} catch (Exception e2) {}
			}
		} else {
			mContext.deleteFile("pendingrequests.txt");
		}
	}
	
	/**
     * Asynchronously download a SmartAdServerAd.
     * @param ad
     * 			The SmartAdServerAd instance that will receive the downloaded ad values.
     * @param siteId
     * 			The SAS server site id ("specialbrand"). Can be nil if the value was passed to the setSiteId() method.
     * @param pageId
     * 			The SAS server page id ("Accueil").
     * @param formatId
     * 			The SAS server format id ("320x50_Smartphone").
     * @param master
     * 			The AdId 
     * @param target
     * 			The targeting values
     * @param defaultAd
     * 			The default SmartAdServerAd to return in callback methods of the delegate when no ad could be downloaded (because of network errors for example).
     */
	public void downloadAd(SmartAdServerAd ad, String siteId, String pageId, String formatId, String master, String target, SmartAdServerAd defaultAd) {
        new DownloadAdThread(ad, (mSiteId != null ? mSiteId : siteId), pageId, formatId, master, target, defaultAd, -1).start();
	}
	
	
	/**
     * Asynchronously download a SmartAdServerAd.
     * @param ad
     * 			The SmartAdServerAd instance that will receive the downloaded ad values.
     * @param siteId
     * 			The SAS server site id ("specialbrand"). Can be nil if the value was passed to the setSiteId() method.
     * @param pageId
     * 			The SAS server page id ("Accueil").
     * @param formatId
     * 			The SAS server format id ("320x50_Smartphone").
     * @param master
     * 			The AdId 
     * @param target
     * 			The targeting values
     * @param defaultAd
     * 			The default SmartAdServerAd to return in callback methods of the delegate when no ad could be downloaded (because of network errors for example).
     * @param timeOut
     * 			Timeout used for the ad request, split evenly between the connection and the socket timeouts
     */
	public void downloadAd(SmartAdServerAd ad, String siteId, String pageId, String formatId, String master, String target, SmartAdServerAd defaultAd, int timeOut) {
        new DownloadAdThread(ad, (mSiteId != null ? mSiteId : siteId), pageId, formatId, master, target, defaultAd, timeOut).start();
	}
	
	/**
     * Asynchronously download an image to use as an ad creative.
     * @param ad
     * 			The SmartAdServerAd that will get notified of the method results.
     * @param stringUrl
     * 			The URL of the image to download.
     * @param portrait
     * 			Whether the image is the portrait creative. This is just used to pass up results to the ad.
     */
	public void downloadAdImage(SmartAdServerAd ad, String stringUrl, boolean portrait) {
		// only download image if it's not null
		if (stringUrl != null && stringUrl.length() > 0) {
			new DownloadAdImageThread(ad, stringUrl, portrait).start();
		} else {
			ad.onAdImageDownloadFailed(portrait);
		}
	}
	
	public void sendCountClickRequest(String url) {
		if (url != null && url.length()>0) {
			synchronized (this) {
				mPendingCountClickRequests.add(url);
			}
			new SendCountClickRequestThread(url).start();
		}
	}
}
