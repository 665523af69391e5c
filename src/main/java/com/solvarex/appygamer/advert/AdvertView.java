/*
 * Registers advert implementations by numeric id, creates them reflectively and runs one load per
 * instance, reporting the result to a listener. The static factories look up CLASSES, where
 * affiliation variants are keyed with the 0x100 bit. They build a subclass through its (Activity,
 * int) constructor, or fall back to FakeAdvertView, and fetch default placement parameters through
 * each class's static getDefaultParams. An instance is attached to a parent view, then request()
 * calls the subclass's load(). The subclass reports back through notifySuccess or notifyFailure,
 * which record the outcome in m_result and forward it to the AdvertListener on the UI thread while
 * the request is pending. Interstitials time out after five seconds.
 */
package com.solvarex.appygamer.advert;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.ext.location.LocationManager;
import android.ext.support.ConfigurationCompat;
import android.ext.util.Config;
import android.ext.util.IntArray;
import android.ext.util.Log;
import android.graphics.Color;
import android.location.Location;
import android.os.Handler;
import android.util.SparseArray;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.util.ArrayList;

public abstract class AdvertView {
	// Affiliation adverts are registered with the 0x100 bit set.
	private final static SparseArray<Class> CLASSES = new SparseArray<Class>();

	static {
		CLASSES.put(1, GoogleAdsAdvertView.AdMob.class);
		CLASSES.put(257, NativeAdAdvertView.AdMob.class);
		CLASSES.put(14, InMobiAdvertView.class);
		CLASSES.put(17, MoPubAdvertView.class);
		CLASSES.put(25, SmartAdvertView.class);
		CLASSES.put(26, GuJAdvertView.class);
		CLASSES.put(27, MoceanAdvertView.class);
		CLASSES.put(29, GuJAdvertView.class);
		CLASSES.put(31, GoogleAdsAdvertView.SearchAds.class);
		CLASSES.put(40, GoogleAdsAdvertView.DoubleClick.class);
		CLASSES.put(296, NativeAdAdvertView.DoubleClick.class);
		CLASSES.put(300, LigatusAdvertView.class);
		CLASSES.put(301, GenericAdvertView.class);
		CLASSES.put(46, FacebookAdvertView.class);
		CLASSES.put(302, NativeAdAdvertView.Facebook.class);
		CLASSES.put(306, OutbrainAdvertView.class);
		CLASSES.put(307, NativeAdAdvertView.Yahoo.class);
		CLASSES.put(308, YahooSearchAdvertView.class);
		CLASSES.put(309, OutbrainV2AdvertView.class);
		CLASSES.put(99, TestAdvertView.class);
	}

	/**
	 * Application context shared by every instance and by the static helpers. The first
	 * constructor or getDefaultParams call sets it, and isTablet returns false until then.
	 */
	private static Context m_context;
	private Activity m_activity;
	private int m_id;
	private int m_type;
	private String m_name;
	private int m_backgroundColor = Color.WHITE;
	private AdvertListener m_listener;
	private ArrayList<String> m_keywords;
	private Object m_tag;
	private long m_start = 0;
	private String m_adSpaceId;
	private String m_extra;
	/**
	 * Created with the no-argument constructor, so it binds to the Looper of the thread that
	 * constructs the view. runOnUiThread posts here when it is called off the UI thread.
	 */
	private final Handler m_handler = new Handler();
	/**
	 * Request state: -2 not yet requested, -1 pending, 0 succeeded, 1 failed, 2 timed out. The
	 * notify methods act only while the value is -1 or below.
	 */
	private int m_result = -2;
	private final Runnable _TIMEOUT = new Runnable() {
		@Override
		public void run() {
			// Only a pending request times out; if a result was already reported, it is kept.
			if (m_result <= -1) {
				m_result = 2;
				callFailure();
			}
		}
	};

	/**
	 * Keeps the keys whose 0x100 bit matches the flag, strips that bit, then trims to the count
	 * found. For example, with affiliation true, key 296 yields 40 and key 46 is skipped.
	 */
	static int[] getAvailableIds(boolean affiliation) {
		final int[] ids = new int[CLASSES.size()];
		int i = 0;
		for (int j = 0; j < ids.length; j++) {
			final int id = CLASSES.keyAt(j);
			if (((id & 0x100) != 0) == affiliation)
				ids[i++] = id & ~0x100;
		}
		return IntArray.trim(ids, i);
	}

	static String getName(int id, boolean affiliation) {
		// Affiliation lookups add the 0x100 bit back. The name is the class's simple name without
		// "AdvertView"; for example, FacebookAdvertView gives Facebook.
		final Class clazz = CLASSES.get(affiliation ? id | 0x100 : id);
		return clazz.getSimpleName().replace("AdvertView", "");
	}

	public static AdvertView createAdvertView(Activity activity, int id, int type) {
		AdvertView result;
		// Any failure is logged and replaced by a FakeAdvertView, so callers never get null.
		// Failures include an unknown id, a class without an (Activity, int) constructor, or an
		// exception thrown inside that constructor.
		try {
			final Class clazz = CLASSES.get(id);
			if (clazz == null)
				throw new RuntimeException("Unknown advert ID " + id);
			final Constructor constructor = clazz.getConstructor(Activity.class, int.class);
			result = (AdvertView) constructor.newInstance(activity, type);
		} catch (Throwable e) {
			Log.e(e);
			result = new FakeAdvertView(activity, type);
		}
		return result;
	}

	public static AffiliationAdvertView createAffiliationAdvertView(Context context, int id) {
		AffiliationAdvertView result = null;
		try {
			// Affiliation classes are looked up with the 0x100 bit and built from a Context
			// constructor. Unlike createAdvertView, a failure here returns null.
			final Class clazz = CLASSES.get(id | 0x100);
			if (clazz == null)
				throw new RuntimeException("Unknown advert ID " + id);
			final Constructor constructor = clazz.getConstructor(Context.class);
			result = (AffiliationAdvertView) constructor.newInstance(context);
		} catch (Throwable e)
		{
			Log.e(e);
		}
		return result;
	}

	protected AdvertView(Activity activity, int id, String name, int type) {
		// Only the first constructed view stores its application context; later views share that
		// same context.
		if (m_context == null)
			m_context = activity.getApplicationContext();
		m_activity = activity;
		m_id = id;
		m_name = name;
		m_type = type;
	}

	public static String[] getDefaultParams(Context context, int id, int type) {
		final String[] result = new String[2];
		// Set here as well so a subclass's static getDefaultParams can call isTablet before any
		// view exists.
		if (m_context == null)
			m_context = context.getApplicationContext();
		// Types 128 and 256, which AdvertTest labels Search ad and Bottom ad, use the affiliation
		// class for the same id; for example, id 40 becomes 296.
		if ((type == 128) || (type == 256))
			id |= 0x100;
		try {
			final Class clazz = CLASSES.get(id);
			if (clazz == null)
				throw new RuntimeException("Unknown advert ID " + id);
			// The static method fills result in place. If the class has no
			// getDefaultParams(String[], int), or that method throws, FakeAdvertView fills result
			// instead.
			final Method method = clazz.getMethod("getDefaultParams", String[].class, int.class);
			method.invoke(null, result, type);
		}
		catch (Throwable e) {
			Log.e(e);
			FakeAdvertView.getDefaultParams(result, type);
		}
		return result;
	}

	static boolean isTablet() {
		return m_context != null ? Config.isTablet(m_context) : false;
	}

	public Context getContext() {
		return m_context;
	}

	public Activity getActivity() {
		return m_activity;
	}

	public Resources getResources() {
		return m_context.getResources();
	}

	protected abstract View getView();

	public String getName() {
		return m_name;
	}

	public int getType() {
		return m_type;
	}

	/**
	 * Banners are refined by screen layout size: size 3 gives full type 3, size 4 or more gives 4,
	 * and smaller sizes keep 1. Other types are returned unchanged.
	 */
	public int getFullType() {
		if (m_type == 1) {
			final int layoutSize = ConfigurationCompat.screenLayoutSize(getContext());
			if (layoutSize >= 3)
				return (layoutSize == 3) ? 3 : 4;
			return 1;
		}
		return m_type;
	}

	public boolean isInterstitial() {
		return m_type == 0;
	}

	public boolean isAutoclose() {
		return true;
	}

	public void setKeywords(ArrayList<String> keywords) {
		m_keywords = keywords;
	}

	public ArrayList<String> getKeywords() {
		return m_keywords;
	}

	public Location getLocation() {
		return LocationManager.getLocation(m_context);
	}

	protected ViewGroup.LayoutParams generateDefaultLayoutParams() {
		return new FrameLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT,
				Gravity.CENTER);
	}

	private ViewGroup.LayoutParams updateLayoutParams(ViewGroup parent, ViewGroup.LayoutParams lp) {
		// The LinearLayout copy constructor takes only the size and margins, so the FrameLayout
		// gravity is copied by hand.
		if ((parent instanceof LinearLayout) && (lp instanceof FrameLayout.LayoutParams)) {
			final LinearLayout.LayoutParams _lp = new LinearLayout.LayoutParams((FrameLayout.LayoutParams) lp);
			_lp.gravity = ((FrameLayout.LayoutParams) lp).gravity;
			lp = _lp;
		}
		return lp;
	}

	public void attach(ViewGroup parent) {
		attach(parent, -1);
	}

	public void attach(ViewGroup parent, int index) {
		attach(parent, index, generateDefaultLayoutParams());
	}

	public void attach(ViewGroup parent, int index, ViewGroup.LayoutParams lp) {
		// Does nothing when there is no view or the view already has a parent, so a second attach
		// is ignored.
		if ((getView() != null) && (getView().getParent() == null)) {
			parent.addView(getView(), index, updateLayoutParams(parent, lp));
			getView().setLayerType(View.LAYER_TYPE_SOFTWARE, null);
		}
	}

	public void detach() {
		// Errors from the subclass's destroy are logged, so the view is still removed and the
		// instance is still marked destroyed.
		try {
			destroy();
		}
		catch (Throwable e) {
			Log.e(e);
		}
		if ((getView() != null) && (getView().getParent() != null)) {
			final ViewGroup parent = (ViewGroup) getView().getParent();
			parent.removeView(getView());
		}
		// isDestroyed reports a null activity, and the interstitial show and hide callbacks check
		// for it before using the activity.
		m_activity = null;
	}

	public void pause() {
		// Nothing to do.
	}

	protected void destroy() {
		// Nothing to do.
	}

	public boolean isDestroyed() {
		return m_activity == null;
	}

	public void setBackgroundColor(int color) {
		m_backgroundColor = color;
	}

	public int getBackgroundColor() {
		return m_backgroundColor;
	}

	public void setVisibility(int visibility) {
		if (getView() != null)
			getView().setVisibility(visibility);
	}

	public void setTag(Object tag) {
		m_tag = tag;
	}

	public Object getTag() {
		return m_tag;
	}

	public void request(String adSpaceId, String extra) {
		try {
			// Each instance serves one request. A second call throws here, and the catch below
			// turns that into a failure report.
			if (m_result != -2)
				throw new IllegalStateException("AdvertView request() method cannot be called twice.");
			m_result = -1;
			m_start = System.currentTimeMillis();
			m_adSpaceId = adSpaceId;
			m_extra = extra;
			load(adSpaceId, extra);
			// Posted after load returns. If load already reported synchronously, the timeout later
			// finds m_result settled and does nothing.
			if (isInterstitial()) { // Interstitial ad timeout.
				m_handler.postDelayed(_TIMEOUT, 5000);
			}
		}
		catch (Throwable e) {
			// Exceptions from load are reported as a failure, which also cancels any pending
			// timeout.
			Log.e(e);
			notifyFailure();
		}
	}

	public String getAdspaceId() {
		return m_adSpaceId;
	}

	public String getExtra() {
		return m_extra;
	}

	public int getRequestTime() {
		// Milliseconds since request() started, truncated to int.
		return (int) (System.currentTimeMillis() - m_start);
	}
	
	protected void post(Runnable task) {
		m_handler.post(task);
	}
	
	protected void postDelayed(Runnable task, long delay) {
		m_handler.postDelayed(task, delay);
	}
	
	protected void runOnUiThread(Runnable task) {
		// Treats m_handler's thread as the UI thread: off the UI thread the task is queued there,
		// and on it the task runs immediately.
		if (!Config.isOnUiThread())
			post(task);
		else
			task.run();
	}
	
	public boolean isTimeout() {
		return m_result == 2;
	}

	private void callSuccess() {
		if (m_listener != null) {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					try {
						// Listener exceptions are logged so they cannot escape into the handler or
						// the SDK callback that triggered them.
						m_listener.onSuccess(AdvertView.this);
					}
					catch (Throwable e) {
						Log.e(e);
					}
				}
			});
		}
	}

	private void callFailure() {
		if (m_listener != null) {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					try {
						m_listener.onFailure(AdvertView.this);
					}
					catch (Throwable e) {
						Log.e(e);
					}
				}
			});
		}
	}

	/**
	 * A success that arrives after a timeout or an earlier report is only logged. The timeout is
	 * cancelled either way.
	 */
	protected void notifySuccess() { // Protected interface.
		if (m_result <= -1) {
			m_result = 0;
			callSuccess();
		}
		else Log.d("Advert OK (after timeout)");
		m_handler.removeCallbacks(_TIMEOUT);
	}

	/**
	 * Same guard as notifySuccess: a late failure is only logged, and the timeout is always
	 * cancelled.
	 */
	protected void notifyFailure() { // Protected interface.
		if (m_result <= -1) {
			m_result = 1;
			callFailure();
		}
		else Log.d("Advert KO (after timeout)");
		m_handler.removeCallbacks(_TIMEOUT);
	}

	/**
	 * Calls the protected Activity lifecycle method through reflection. The call dispatches to the
	 * host activity's override, and failures are only logged.
	 */
	private static void invoke(Activity activity, String methodName, Class activityClass) {
		try {
			final Method method = activityClass.getDeclaredMethod(methodName);
			method.setAccessible(true);
			method.invoke(activity);
		}
		catch (Throwable e) {
			Log.e(e);
		}
	}
	
	/**
	 * Runs the host activity's onPause while an interstitial is on screen;
	 * notifyInterstitialHidden runs the matching onResume.
	 */
	protected void notifyInterstitialShown() { // Protected interface.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (m_activity != null)
					invoke(m_activity, "onPause", Activity.class);
			}
		});
	}

	protected void notifyInterstitialHidden() { // Protected interface.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (m_activity != null)
					invoke(m_activity, "onResume", Activity.class);
			}
		});
	}

	public void setListener(AdvertListener listener) {
		m_listener = listener;
	}

	protected abstract void load(String adSpaceId, String extra);
}
