/*
 * Base activity that wraps the platform lifecycle with its own state flags and reports each
 * lifecycle step to Application. Subclasses implement onCreate(Bundle, Object[]) instead of the
 * standard onCreate. Their arguments travel as extras arg0, arg1, … written by makeIntent and read
 * back by parseIntent, so callers use startActivity(Class, args) and the target receives them in
 * onCreate or onRestart. The class also applies custom start and stop transitions, can host its UI
 * inside a Dialog, and records the usable window size per orientation in shared preferences. It
 * adds message dialogs, result listeners and service and receiver calls that log exceptions
 * instead of throwing.
 */
package android.ext.app;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.ext.content.res.ResourcesUtils;
import android.ext.os.ParcelableReference;
import android.ext.os.StrictMode;
import android.ext.preference.Preferences;
import android.ext.support.PermissionChecker;
import android.ext.util.Config;
import android.ext.util.Log;
import android.ext.util.MemoryLeaks;
import android.ext.widget.AlertUtils;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcelable;
import android.provider.Settings;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.Toast;

import com.solvarex.appygamer.R;
import com.samsung.multiwindow.SMultiWindow;

import java.util.ArrayList;
import java.util.HashMap;

@SuppressWarnings("deprecation")
public abstract class Activity extends AppCompatActivity {
	public static final int API_LEVEL = Config.API_LEVEL;
	
	/**
	 * Shared by all instances: set when a transition is overridden while a launch is pending, so
	 * the activity being started skips its own start animation in super_onStart, which then clears
	 * it.
	 */
	private static boolean m_override = false;

	/**
	 * m_dispatch suppresses the base onStart body while dispatchStart runs; m_restart records that
	 * onRestart ran so Application.onStartActivity can tell a restart from a first start.
	 */
	private boolean m_created = false, m_started = false, m_restart = false, m_paused = false, m_destroyed = false, m_dispatch = false;
	/**
	 * Transition resources from setWindowAnimations; the start pair is used once in super_onStart
	 * and the stop pair once in finish, each reset to 0 afterwards.
	 */
	private int m_startExitAnim = 0, m_startEnterAnim = 0, m_stopExitAnim = 0, m_stopEnterAnim = 0;
	/**
	 * True from startActivity until the next onResume; while set, finish drops its stop animation
	 * and overridePendingTransition marks the override for the started activity.
	 */
	private boolean m_starting = false;
	/**
	 * Last decor-view visible bounds seen by the layout listener, used to skip layouts that
	 * changed nothing.
	 */
	private final Rect RECT = new Rect();
	
	/**
	 * Becomes true once getPreferences() is called; onPause then saves through onSavePreferences.
	 */
	private boolean m_saveOnExit = false;
	
	/**
	 * Looked up on first use and then shared by every activity in the process.
	 */
	private static ApplicationInfo APP_INFO = null;
	private static PackageInfo PKG_INFO = null;
	/**
	 * Answers for isInstalled with cached=true; entries are never refreshed, so a package
	 * installed or removed later keeps its first answer.
	 */
	private static final HashMap<String, Boolean> INSTALL = new HashMap<String, Boolean>();
	/**
	 * Last measured usable area per orientation, filled by the layout listener or loaded from
	 * preferences in getWindowRect.
	 */
	private static final Rect RECT_LAND = new Rect();
	private static final Rect RECT_PORT = new Rect();
	
	/**
	 * Notified from onActivityResult; a non-empty list also sets the pending flag in
	 * onSaveInstanceState.
	 */
	private final ArrayList<OnActivityResultListener> m_listeners = new ArrayList<OnActivityResultListener>();
	
	
	// Activity lifecycle
	
	protected abstract void onCreate(Bundle savedInstanceState, Object[] args);

	@Override
	protected final void onCreate(Bundle savedInstanceState) {
		Log.d(">>>>>>>>>>>>>> " + getClass().getName() + " START <<<<<<<<<<<<<<");

		StrictMode.setPolicy(2);
		
		// Animations are stored before super.onCreate because super_onStart applies the start pair
		// on the first onStart; a theme whose windowAnimationStyle resolves to 0 gets the none
		// resources.
		if (windowAnimation())
			setWindowAnimations(R.anim.activity_open_exit, R.anim.activity_open_enter, R.anim.activity_close_exit, R.anim.activity_close_enter);
		else
			setWindowAnimations(R.anim.none, R.anim.none, R.anim.none, R.anim.none);
		
		// The content frame is remembered before super.onCreate so clearContentView can give its
		// id back if another view takes it.
		saveContentView();
		
		// An IllegalStateException from the superclass is ignored so the rest of creation still
		// runs.
		try {
			super.onCreate(savedInstanceState);
		} catch(IllegalStateException ex) {
	    }

		Application.onCreateActivity(this);
		m_destroyed = false;

		// When the activity was recreated while awaiting a result and the always-finish option is
		// on, an error dialog is already showing; the subclass onCreate and window size tracking
		// are skipped.
		if (isRestartedForResult(savedInstanceState)) {
			setTitle(null);
		} else {
			Object[] args = parseIntent(getIntent());
			
			if (args != null) {
				// m_created stays false during the subclass call, so isCreated reports false while
				// it builds; an IllegalStateException there marks the activity destroyed instead
				// of propagating.
				m_created = false;
				
				try {
					onCreate(savedInstanceState, args);
				} catch(IllegalStateException ex) {
					m_destroyed = true;
				}
				
				m_created = true;
			} else {
				finish();
			}

	    	// Starts tracking the usable window size; initWindowRect skips child and fullscreen
	    	// windows.
	    	initWindowRect();
		}
	}

	protected void onRestart() {
		super.onRestart();
		
		// Only recorded here; onStart passes it to Application and clears it.
		m_restart = true;
	}
	
	@Override
	protected void onStart() {
		// When dispatchStart calls onStart, this base body is skipped so the superclass start and
		// the Application notification are not repeated while subclass overrides still run.
		if (!m_dispatch) {
			super_onStart();
			
			Application.onStartActivity(this, m_restart);
			m_started = true;
			m_restart = false;
		}
	}
	
    protected void onPause() {
    	// Preferences are written with apply before super.onPause; without an earlier
    	// getPreferences() call nothing is saved.
    	if (m_saveOnExit) {
	    	SharedPreferences.Editor editor = getPreferences().edit();
	    	onSavePreferences(editor);
	    	editor.apply();
    	}
    	
    	super.onPause();

		Application.onPauseActivity(this);
		m_paused = true;
    }
    
    protected void onResume() {
    	// Only after a real pause, not on the first resume after creation, because m_paused starts
    	// false.
    	if (m_paused)
    		ParcelableReference.clearContext(this);
    	
		super_onResume();

		Application.onResumeActivity(this);
		m_paused = false;
    }
    
	@Override
	protected void onStop() {
		super.onStop();

		Application.onStopActivity(this);
		m_started = false;
	}
	
	protected void onDestroy() {
		Log.d(">>>>>>>>>>>>>> " + getClass().getName() + " DESTROY <<<<<<<<<<<<<<");
		
		// Order: the ParcelableReference context is cleared, then platform destroy, then
		// Application, then the views are detached, and MemoryLeaks is told last.
		ParcelableReference.clearContext(this);
		super.onDestroy();
		
		Application.onDestroyActivity(this);
		m_destroyed = true;
		
		clearContentView();

		MemoryLeaks.onDestroyActivity(this);
	}

	/**
	 * Runs the start hooks of subclasses without reentering the base start logic; finally resets
	 * m_dispatch so an exception still leaves later onStart calls working.
	 */
	void dispatchStart() {
		m_dispatch = true;
		
		try {
			onStart();
			m_started = true;
		} finally {
			m_dispatch = false;
		}
	}
	
	public boolean isCreated() {
		// False until the subclass onCreate returns, and false again after onDestroy or a failed
		// create.
		return m_created && !m_destroyed;
	}
	
	public boolean isStarted() {
		return m_started;
	}
	
	public boolean isPaused() {
		return m_paused;
	}
	
	public boolean isDestroyed() {
		return m_destroyed;
	}
	
	
	// Start API

	protected void onRestart(Object[] args) {
		// Receives the arguments of a new intent delivered to an existing instance; the base
		// throws, so any activity that can be reused through onNewIntent must override it.
		throw new UnsupportedOperationException();
	}
	
	@Override
	protected final void onNewIntent(Intent intent) {
		// The new intent replaces the stored one first, so getIntent, getCallingActivity and
		// getSource read its extras.
		setIntent(intent);
		
		Log.d(">>>>>>>>>>>>>> " + getClass().getName() + " RESTART <<<<<<<<<<<<<<");
		
		Object[] args = parseIntent(intent);
		
		if (args != null)
			onRestart(args);
		else
			finish();
	}
	
	private void super_onStart() {
		// Applied on the first start after setWindowAnimations; if the launching activity already
		// overrode the transition, the pair is skipped but still consumed.
		if (m_startEnterAnim != 0) {
			if (!m_override)
				overridePendingTransition(m_startEnterAnim, m_startExitAnim);
			
			m_startExitAnim = 0;
			m_startEnterAnim = 0;
		}
		
		super.onStart();
		// Cleared after every start so one launch's override does not carry into the next.
		m_override = false;
	}
	
	private void super_onResume() {
		super.onResume();
		// Resuming ends the launch window opened by startActivity.
		m_starting = false;
	}

	public void startActivity(Intent intent) {
		// Every launch, including the Class overloads below, passes here and opens the launch
		// window.
		super.startActivity(intent);
		m_starting = true;
	}
	
	public void overridePendingTransition(int enterAnim, int exitAnim) {
		super.overridePendingTransition(enterAnim, exitAnim);
		
		// Only overrides made during a launch set the shared flag, so the started activity's own
		// start animation yields to this transition.
		if (m_starting)
			m_override = true;
	}
	
	public void finish() {
		super.finish();
		
		// The stop animation is used once; while a launch is pending, the launched activity's
		// transition is kept and this pair is dropped but still cleared.
		if (m_stopExitAnim != 0) {
			if (!m_starting)
				overridePendingTransition(m_stopEnterAnim, m_stopExitAnim);
			
			m_stopExitAnim = 0;
			m_stopEnterAnim = 0;
		}
	}
	
	public void setTheme(int resid) {
		super.setTheme(resid);
		
		// Reapplies status bar color and window background from the newly set theme's attributes.
		setStatusBarColor(getStatusBarColor());
		setWindowBackground(getWindowBackground());
	}

	public void setWindowBackground(Drawable background) {
		// In multi-window mode on API 16+ the background goes on the content frame rather than on
		// the window.
		if (API_LEVEL >= 16 && isMultiWindow())
			findViewById(android.R.id.content).setBackgroundDrawable(background);
		else
			getWindow().setBackgroundDrawable(background);
	}
	
	public Drawable getWindowBackground() {
		return ResourcesUtils.getDrawable(this, android.R.attr.windowBackground);
	}
	
	public void setWindowFullscreen(boolean fullscreen) {
		if (fullscreen)
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		else
			getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
	}
	
	public void setWindowDimAmount(float dimAmount) {
		// Below API 19 in multi-window mode, dimming becomes a translucent black background:
		// dimAmount 0.5 gives alpha (int)(255*0.5)=127. Otherwise the window dim flag and amount
		// are set.
		if (API_LEVEL < 19 && isMultiWindow()) {
			ColorDrawable d = new ColorDrawable(Color.BLACK);
			d.setAlpha((int)(255*dimAmount));
			setWindowBackground(d);
		} else {
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
			WindowManager.LayoutParams params = getWindow().getAttributes();
			params.dimAmount = dimAmount;
			getWindow().setAttributes(params);
		}
	}

	/**
	 * Only stores the resources; they take effect on the next onStart and the next finish.
	 */
	public void setWindowAnimations(int startExitAnim, int startEnterAnim, int stopExitAnim, int stopEnterAnim) {
		m_startExitAnim = startExitAnim;
		m_startEnterAnim = startEnterAnim;
		m_stopExitAnim = stopExitAnim;
		m_stopEnterAnim = stopEnterAnim;
	}
	
	public void setKeepScreenOn(boolean keepScreenOn) {
		getWindow().getDecorView().setKeepScreenOn(keepScreenOn);
	}
	
	public void setSystemUiVisibility(int systemUiVisibility) {
		getWindow().getDecorView().setSystemUiVisibility(systemUiVisibility);
		// The hook receives the requested value directly instead of waiting for the view to report
		// it.
		onSystemUiVisibilityChange(systemUiVisibility);
	}
	
	protected void onSystemUiVisibilityChange(int visibility) {}
	
	public void setStatusBarColor(int color) {
		// The status bar color call exists from API 21; earlier levels skip it.
		if (API_LEVEL >= 21)
			getWindow().setStatusBarColor(color);
	}
	
	public int getStatusBarColor() {
		return ResourcesUtils.getColor(this, android.R.attr.statusBarColor);
	}
	
	@Override
	public boolean onNavigateUp() {
		// Up navigation only finishes; onSupportNavigateUp routes here so both toolbars act alike.
		finish();
		return true;
	}

	@Override
	public boolean onSupportNavigateUp() {
		return onNavigateUp();
	}
	
	public int getStatusBarHeight() {
		// Reads the platform dimension named status_bar_height.
		return getResources().getDimensionPixelSize(getResources().getIdentifier("status_bar_height", "dimen", "android"));
	}
	
	public int getActionBarHeight() {
		return ResourcesUtils.getDimensionPixelSize(this, R.attr.actionBarSize);
	}
	
	public Toolbar getSupportToolbar() {
		return (Toolbar)findViewById(R.id.action_bar);
	}
	
	
	// Content view
	
	private View m_content;
	
	private void saveContentView() {
		m_content = findViewById(android.R.id.content);
	}
	
	private void clearContentView() {
		// m_dlgView is cleared first so the overridden findViewById below looks only in the
		// window.
		if (m_dlgView != null)
			m_dlgView = null;
		
		if (m_content != null) {
			View content = findViewById(android.R.id.content);
			
			// If another view took the content id, the id goes back to the saved frame before its
			// children are removed.
			if (content != m_content) {
				content.setId(View.NO_ID);
				m_content.setId(android.R.id.content);
			}
			
			m_content = null;
		}
		
		View content = findViewById(android.R.id.content);
		
		if (content instanceof ViewGroup)
			((ViewGroup)content).removeAllViews();
	}
	

	// Events
	
	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		// Touches after onDestroy, or after a failed subclass onCreate, are dropped.
		return isDestroyed()? false : super.dispatchTouchEvent(ev);
	}
	

	// GUI API
	
	public View getContentView() {
		// Dialog content counts as the content view; otherwise the first child of the content
		// frame, or null if the frame is not a ViewGroup.
		if (m_dlgView != null)
			return m_dlgView;

		View content = findViewById(android.R.id.content);
		
		return (content instanceof ViewGroup)? ((ViewGroup)content).getChildAt(0) : null;
	}
	
    public View findViewById(int id) {
    	// Searches the dialog view first, then the window, so subclasses find views set with
    	// either setContentView or setDialogContentView.
    	if (m_dlgView != null) {
    		View v = m_dlgView.findViewById(id);
    		
			if (v != null)
				return v;
    	}
    	
		return super.findViewById(id);
    }
    
    /**
     * Resolves the theme's dialogTheme to a style id for the hosting Dialog.
     */
    private int dialogTheme() {
	    TypedValue typedValue = new TypedValue();
	    
	    getTheme().resolveAttribute(android.R.attr.dialogTheme, typedValue, true);
	    
	    return typedValue.resourceId;    	
    }
    
    /**
     * Fixed appcompat dialog width as a fraction of the screen width; for example 65% on a
     * 1080-pixel-wide screen gives 702.
     */
    private int windowMinWidthMinor() {
	    TypedValue typedValue = new TypedValue();
	    DisplayMetrics metrics;
	    
	    getResources().getValue(android.support.v7.appcompat.R.dimen.dialog_fixed_width_minor, typedValue, true);
	    
	    metrics = getResources().getDisplayMetrics();
	    
	    return (int)typedValue.getFraction(metrics.widthPixels, metrics.widthPixels);
    }
    
    private int windowMinWidthMajor(){
	    TypedValue typedValue = new TypedValue();
	    DisplayMetrics metrics;
	    
	    getResources().getValue(android.support.v7.appcompat.R.dimen.dialog_fixed_width_major, typedValue, true);
	    
	    metrics = getResources().getDisplayMetrics();
	    
	    return (int)typedValue.getFraction(metrics.widthPixels, metrics.widthPixels);
    }
    
    /**
     * Hosts the activity's UI when setDialogContentView is used; dismissing it finishes the
     * activity.
     */
    private Dialog m_dlg;
    private View m_dlgView;
    /**
     * Requested size and title flag, kept so onConfigurationChanged can recompute the layout for
     * the new screen.
     */
    private int m_dlgWidth, m_dlgHeight;
    private boolean m_dlgTitle;
    
    public void setDialogContentView(int layoutResID, int width, int height, boolean title) {
    	setDialogContentView(getLayoutInflater().inflate(layoutResID, null, false), width, height, title);
    }
    
    @SuppressWarnings("ConstantConditions")
	public void setDialogContentView(View view, int width, int height, boolean title) {
    	m_dlgView = view;
    	
    	// On API 21 on large screens, a WRAP_CONTENT width becomes the appcompat fixed dialog
    	// width for the current orientation.
    	if (API_LEVEL == 21 && width == ViewGroup.LayoutParams.WRAP_CONTENT && isLarge())
    		width = isLandscape()? windowMinWidthMajor() : windowMinWidthMinor();
    	
    	ViewGroup.LayoutParams lp = new FrameLayout.LayoutParams(width, height);
    	
    	// The raw request is stored before updateLayoutParams rewrites lp, so rotations start
    	// again from it.
    	m_dlgWidth = width;
    	m_dlgHeight = height;
    	m_dlgTitle = title;
    	
    	updateLayoutParams(lp, title);
    	
    	if (m_dlg == null) {
    		m_dlg = new Dialog(this, dialogTheme());
    		
	    	// The title or no-title feature is set before setContentView, because
	    	// requestWindowFeature must precede content.
	    	if (title)
	    		m_dlg.setTitle(getTitle());
	    	else
	    		m_dlg.requestWindowFeature(Window.FEATURE_NO_TITLE);
	       	
    		m_dlg.setContentView(m_dlgView, lp);
    		m_dlg.setCancelable(true);
    		m_dlg.setCanceledOnTouchOutside(true);
    		// Copies the activity's soft-input mode so the keyboard acts as it would in the
    		// activity window.
    		m_dlg.getWindow().setSoftInputMode(getWindow().getAttributes().softInputMode);
    		// Back or an outside touch cancels the dialog, which dismisses it and so finishes the
    		// activity.
    		m_dlg.setOnDismissListener(new DialogInterface.OnDismissListener() {
				@Override
				public void onDismiss(DialogInterface dialog) {
					finish();
				}
			});
    		m_dlg.show();
    	} else {
	    	if (title)
	    		m_dlg.setTitle(getTitle());
	    	else
	    		m_dlg.setTitle(null);
	       	
    		m_dlg.setContentView(m_dlgView, lp);
    	}
    }
    
    /**
     * WRAP_CONTENT becomes MATCH_PARENT, MATCH_PARENT becomes 90% of the screen, and pixel sizes
     * pass unchanged. With a title, height loses another 10%: on a 1920-pixel screen
     * (int)(1920*0.9)=1728, then 1728*0.9 truncates to 1555.
     */
    private void updateLayoutParams(ViewGroup.LayoutParams lp, boolean title) {
		switch (lp.width) {
	    	case ViewGroup.LayoutParams.WRAP_CONTENT:
	    		lp.width = ViewGroup.LayoutParams.MATCH_PARENT;
	    		break;
	    		
	    	case ViewGroup.LayoutParams.MATCH_PARENT:
	    		lp.width = (int)(getResources().getDisplayMetrics().widthPixels*0.9F);
	    		break;
	    }

		switch (lp.height) {
	    	case ViewGroup.LayoutParams.WRAP_CONTENT:
	    		lp.height = ViewGroup.LayoutParams.MATCH_PARENT;
	    		break;
	    		
	    	case ViewGroup.LayoutParams.MATCH_PARENT:
	    		lp.height = (int)(getResources().getDisplayMetrics().heightPixels*0.9F);
	    		
	    		if (title)
	    			lp.height *= 0.9F;
	    		break;
	    }
    }
    
	public void onConfigurationChanged(Configuration newConfig) {
    	if (m_dlgView != null) {
			// The stored request is restored before recomputing, so 90% is taken of the new screen
			// size rather than of the old result.
			ViewGroup.LayoutParams lp = m_dlgView.getLayoutParams();
			lp.width = m_dlgWidth;
			lp.height = m_dlgHeight;

			updateLayoutParams(lp, m_dlgTitle);
			m_dlgView.invalidate();
    	}
    	
		Toolbar toolbar = getSupportToolbar();
		
		if (toolbar != null) {
			// The toolbar title and subtitle text appearances are reapplied on every configuration
			// change.
			toolbar.setTitleTextAppearance(this, R.style.Widget_ActionBar_Title);
			toolbar.setSubtitleTextAppearance(this, R.style.Widget_ActionBar_Subtitle);
		}
		
		super.onConfigurationChanged(newConfig);
	}
	

	// System

	public String getAppName() {
		return getString(R.string.app_name);
	}
	
	public String getPublisherName() {
		return getString(R.string.app_publisher);
	}

	public String getAppVersion() {
		return getPackageInfo(this).versionName;
	}
	
	public boolean isTablet() {
		return Config.isTablet(this);
	}
	
	public boolean isLarge() {
		return Config.isLarge(this);
	}
	
	public boolean isLandscape() {
		return Config.isLandscape(this);
	}
	
	public boolean isMultiWindow() {
		return SMultiWindow.isFeatureEnabled(this, 0);
	}
	
	
	// Utils
	
	public static ApplicationInfo getApplicationInfo(Context context) {
		try {
			// Cached in a static field after the first lookup; a NameNotFoundException for the
			// app's own package becomes a RuntimeException.
			return APP_INFO != null? APP_INFO : (APP_INFO = context.getPackageManager().getApplicationInfo(context.getPackageName(), 0));
		} catch(PackageManager.NameNotFoundException ex) {
			throw new RuntimeException(ex);
		}
	}
	
	public static PackageInfo getPackageInfo(Context context) {
		try {
			return PKG_INFO != null? PKG_INFO : (PKG_INFO = context.getPackageManager().getPackageInfo(context.getPackageName(), 0));
		} catch(PackageManager.NameNotFoundException ex) {
			throw new RuntimeException(ex);
		}
	}
	
	public static boolean isInstalled(Context context, String packageName) {
		try {
			// True when the package manager knows the package; NameNotFoundException means false.
			context.getPackageManager().getPackageInfo(packageName, 0);
			return true;
		} catch(PackageManager.NameNotFoundException ex) {
			// not found
		}
		
		return false;
	}
	
	public static boolean isInstalled(Context context, String packageName, boolean cached) {
		if (!cached)
			return Activity.isInstalled(context, packageName);
		
		// With cached set, the first answer for each package name is kept for the life of the
		// process.
		if (!INSTALL.containsKey(packageName))
			INSTALL.put(packageName, Activity.isInstalled(context, packageName));
		
		return INSTALL.get(packageName).booleanValue();
	}
	
	// Decor
	
	private boolean windowFullscreen() {
		return (getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0;
	}
	
	private boolean windowStatusBar() {
		// Returns false only on API 21+ when the content view fits system windows, which makes
		// getWindowVisibleDisplayFrame add the status bar height.
		if (API_LEVEL >= 21) {
			View content = getContentView();
			
			if (content != null && content.getFitsSystemWindows())
				return false;
		}
		
		return true;
	}
	
	private boolean windowActionBar() {
	    TypedValue typedValue = new TypedValue();

	    // Nonzero attribute data means the theme has a window action bar.
	    getTheme().resolveAttribute(android.support.v7.appcompat.R.attr.windowActionBar, typedValue, true);
	    
	    return typedValue.data != 0;
	}
	
	private boolean windowAnimation() {
	    TypedValue typedValue = new TypedValue();
	    
	    getTheme().resolveAttribute(android.R.attr.windowAnimationStyle, typedValue, true);
	    
	    return typedValue.data != 0;
	}

	private Rect loadRect(String key) {
		SharedPreferences prefs = getSharedPreferences();
		
		// Keys are the prefix plus .width and .height, so land reads land.width and land.height;
		// missing keys read 0, giving an empty rect that getWindowRect treats as not stored.
		int width = prefs.getInt(key+".width", 0);
		int height = prefs.getInt(key+".height", 0);
		
		return new Rect(0, 0, width, height);
	}
	
	private void saveRect(String key, Rect r) {
		SharedPreferences.Editor editor = getSharedPreferences().edit();
		
		editor.putInt(key+".width", r.width());
		editor.putInt(key+".height", r.height());
		
		editor.apply();
	}
	
	private void initWindowRect() {
		// Child and fullscreen windows are not measured, so getWindowRect falls back to stored or
		// default values for them.
		if (isChild() || windowFullscreen())
			return;
    	
		ViewTreeObserver obs = getWindow().getDecorView().getViewTreeObserver();
    	// Runs on every global layout of the decor view and records the usable content area for
    	// the current orientation.
    	obs.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
    		@Override
    		public void onGlobalLayout() {
    			Rect r = new Rect();
    			getWindow().getDecorView().getGlobalVisibleRect(r);
    			
    			// Unchanged decor bounds mean nothing to recompute; RECT belongs to the instance,
    			// so each activity measures at least once.
    			if (r.equals(RECT))
    				return;
    			
    			RECT.set(r);
    			// r is reused to hold the content area computed from padding and bars.
    			getWindowVisibleDisplayFrame(r);
    			
    			// Empty results, such as a content frame not yet laid out, are ignored.
    			if (!r.isEmpty()) {
    				boolean landscape = isLandscape();
    				Rect rect = landscape? RECT_LAND : RECT_PORT;
    				
    				// The static cache and preferences change only on a real size change, so
    				// writes happen only on a real change.
    				if (!rect.equals(r)) {
    					saveRect(landscape? "land" : "port", r);
    					rect.set(r);
    				}
    			}
    		}
		});
	}
	
	/**
	 * Content frame size minus padding, then the top is moved: plus the status bar height when
	 * windowStatusBar is false, minus the action bar height when the theme has one. Example:
	 * 1080x1776 frame, no padding, fitting content, status bar 63, no action bar gives
	 * (0,63,1080,1776).
	 */
	private void getWindowVisibleDisplayFrame(Rect rect) {
		View view = findViewById(android.R.id.content);
		
        rect.set(0, 0, view.getWidth(), view.getHeight());
        rect.left += view.getPaddingLeft();
        rect.top += view.getPaddingTop();
        
        if (!windowStatusBar())
        	rect.top += getStatusBarHeight();
        
        if (windowActionBar())
        	rect.top -= getActionBarHeight();
        
        rect.right -= view.getPaddingRight();
        rect.bottom -= view.getPaddingBottom();
	}
	
	/**
	 * Cached area for the orientation, else one saved by an earlier run, else the full display
	 * below the status bar. The returned Rect is the shared static instance, so changing it
	 * changes the cache.
	 */
	public Rect getWindowRect() {
		boolean landscape = isLandscape();
		Rect rect = landscape? RECT_LAND : RECT_PORT;
		
		if (rect.isEmpty())
			rect.set(loadRect(landscape? "land" : "port"));
		
		if (rect.isEmpty()) {
			DisplayMetrics metrics = getResources().getDisplayMetrics();
			rect.set(0, getStatusBarHeight(), metrics.widthPixels, metrics.heightPixels);
		}
		
		return rect;
	}
	
	
	// Memory
	
	@Override
	public void onTrimMemory(int level) {
		// Application is told before the platform handles the trim.
		Application.onTrimMemory(this, level);
		super.onTrimMemory(level);
	}

	
	// Preferences

	@Override
	public final Object onRetainCustomNonConfigurationInstance() {
		// Final, so retained state always comes from onRetainInstanceState, and
		// getRetainedInstanceState reads it back after a configuration change.
		return onRetainInstanceState();
	}
	
	protected Object onRetainInstanceState() {
		return null;
	}
	
	protected Object getRetainedInstanceState() {
		return getLastCustomNonConfigurationInstance();
	}
	
	public SharedPreferences getPreferences() {
		// This call is what enables onSavePreferences on each later pause.
		m_saveOnExit = true;
		return getPreferences(MODE_PRIVATE);
	}
	
	public SharedPreferences getSharedPreferences() {
		return Preferences.getSharedPreferences(this);
	}
	
	public SharedPreferences getSharedPreferences(String name) {
		return Preferences.getSharedPreferences(this, name);
	}
	
	/**
	 * Called on pause, only once getPreferences() has been used.
	 */
	protected void onSavePreferences(SharedPreferences.Editor editor) {}
	
	
	// Keys

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Search and back act on key down; back goes to onBackPressed, which finishes unless
		// overridden.
		switch (keyCode) {
			case KeyEvent.KEYCODE_SEARCH:
				onSearchPressed();
				return true;
				
			case KeyEvent.KEYCODE_BACK:
				onBackPressed();
				return true;
				
			default:
				return super.onKeyDown(keyCode, event);
		}
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		// Key-ups for search and back are consumed so only the key-down handling above acts on
		// them.
		switch (keyCode) {
			case KeyEvent.KEYCODE_SEARCH:
			case KeyEvent.KEYCODE_BACK:
				return true;
				
			default:
				return super.onKeyUp(keyCode, event);
		}
	}
	
	@Override
	public void onBackPressed() {
		finish();
	}
	
	public void onSearchPressed() {}

	
	// Navigate
	
	private Object[] parseIntent(Intent intent) {
		// Reads extras arg0, arg1, … up to the first missing index, so a gap ends the list: arg0
		// and arg2 without arg1 give one element. The NULL marker becomes null, including a real
		// String argument equal to NULL, and each ParcelableReference is replaced by its get()
		// result. No extras give an empty array.
		Bundle params = intent.getExtras();
		Object[] args = new Object[0];
		
		if (params != null) {
			int argsCount = 0;
			
			while (true) {
				Object arg = params.get("arg"+argsCount);
				
				if (arg == null)
					break;
				
				if (arg.equals("NULL"))
					arg = null;
				
				if (arg instanceof ParcelableReference)
					arg = ((ParcelableReference)arg).get();
				
				Object[] newArgs = new Object[args.length+1];
				System.arraycopy(args, 0, newArgs, 0, args.length);
				newArgs[args.length] = arg;
				args = newArgs;
				
				argsCount++;
			}
		}
		
		return args;
	}
	
	/**
	 * Stores each argument as extra arg<i>: null as the NULL marker, Integer, String, Boolean and
	 * Parcelable as they are, any other object in a ParcelableReference bound to the context.
	 * Example: {5, null, list} gives arg0=5, arg1=NULL, arg2=ParcelableReference. A null array
	 * adds no extras.
	 */
	public static Intent makeIntent(Context context, Class activityClass, Object[] args) {
		Intent intent = new Intent(context, activityClass);
		
		if (args != null) {
			for (int i = 0; i < args.length; i++) {
				Object arg = args[i];
				
				if (arg == null)
					intent.putExtra("arg"+i, "NULL");
				else if (arg instanceof Integer)
					intent.putExtra("arg"+i, (Integer)arg);
				else if (arg instanceof String)
					intent.putExtra("arg"+i, (String)arg);
				else if (arg instanceof Boolean)
					intent.putExtra("arg"+i, (Boolean)arg);
				else if (arg instanceof Parcelable)
					intent.putExtra("arg"+i, (Parcelable)arg);
				else
					intent.putExtra("arg"+i, new ParcelableReference(context, arg));
			}
		}

		return intent;
	}
	
	public void startActivity(Class activityClass) {
		startActivity(activityClass, (Object[])null);
	}
	
	public void startActivity(Class activityClass, Object arg) {
		startActivity(activityClass, new Object[] {arg});
	}
	
	public void startActivity(Class activityClass, Object[] args) {
		startActivity(activityClass, args, 0);
	}
	
	public void startActivity(Class activityClass, Object[] args, int flags) {
		startActivity(activityClass, args, flags, null);
	}
	
	public void startActivity(Class activityClass, Object[] args, int flags, String source) {
		Intent intent = makeIntent(this, activityClass, args);
		
		// FLAG_ACTIVITY_NO_HISTORY is used as a marker to not pass the caller; it is removed from the intent flags
		if ((flags & Intent.FLAG_ACTIVITY_NO_HISTORY) == 0)
			intent.putExtra("caller", getComponentName());
		else
			flags &= ~Intent.FLAG_ACTIVITY_NO_HISTORY;
		
		if (flags != 0)
			intent.addFlags(flags);
		
		// source is passed on so the next activity's getSource, and its navigateUpTo, can forward
		// it.
		if (source != null)
			intent.putExtra("source", source);

		// Goes through the overridden startActivity(Intent), which opens the launch window for
		// transitions.
		startActivity(intent);
	}
	
	public ComponentName getCallingActivity() {
		// Null when the launcher passed FLAG_ACTIVITY_NO_HISTORY or did not use the Class helpers.
		return (ComponentName)getIntent().getParcelableExtra("caller");
	}
	
	public String getSource() {
		return getIntent().getStringExtra("source");
	}
	
	public void navigateUpTo(Class activityClass) {
		navigateUpTo(activityClass, null);
	}
	
	public void navigateUpTo(Class activityClass, Object arg) {
		ComponentName caller = getCallingActivity();
		
	    // If the target class launched this activity, finishing returns to it. Otherwise the
	    // target starts without a caller extra, keeps the source and uses closing animations;
	    // since this follows startActivity, the override also sets m_override so the target skips
	    // its own start animation.
	    if (caller != null && caller.getClassName().equals(activityClass.getName()))
	        finish();
	    else {
	        startActivity(activityClass, arg != null? new Object[] {arg} : null, Intent.FLAG_ACTIVITY_NO_HISTORY, getSource());
	        overridePendingTransition(R.anim.activity_close_enter, R.anim.activity_close_exit);
	        finish();
	    }
	}
	

	// Activity result 
	
	public interface OnActivityResultListener {
		void onActivityResult(int requestCode, int resultCode, Intent data);
	}
	
	public void addOnActivityResultListener(OnActivityResultListener listener) {
		m_listeners.add(listener);
	}
	
	public void removeOnActivityResultListener(OnActivityResultListener listener) {
		m_listeners.remove(listener);
	}
	
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Listeners run newest first by index from the end, so one may remove itself during the
		// call without another being skipped.
		for (int i = m_listeners.size()-1; i >= 0; i--)
			m_listeners.get(i).onActivityResult(requestCode, resultCode, data);

		super.onActivityResult(requestCode, resultCode, data);
	}

	private boolean isRestartedForResult(Bundle savedInstanceState) {
		// A pending flag means this activity was destroyed while it had result listeners. With the
		// always-finish option on, a finishing error dialog is shown and true skips normal
		// creation; otherwise only a warning is logged.
		if (savedInstanceState != null && savedInstanceState.getBoolean("pending", false)) {
			if (isDontKeepActivitiesOptionEnabled()) {
				showErrorMessage("Activity destroyed before getting result. Please uncheck the \"Don't keep activities\" developer option in your device settings.", true);
				return true;
			} else
				Log.w("Activity destroyed before getting result");
		}
		
		return false;
	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// True whenever any result listener is registered when state is saved.
		outState.putBoolean("pending", m_listeners.size() > 0);
	}

	
	// Main thread
	
	public void post(Runnable r) {
		// Queues the runnable on the decor view, which runs it on the main thread.
		getWindow().getDecorView().post(r);
	}
	
	public void postDelayed(Runnable r, long delayMillis) {
		getWindow().getDecorView().postDelayed(r, delayMillis);
	}
	
	public void removeCallbacks(Runnable r) {
		getWindow().getDecorView().removeCallbacks(r);
	}
	
	
	// Show message (on main thread)

    public static void makeToast(final Context context, final CharSequence text) {
    	Toast.makeText(context, text, Toast.LENGTH_SHORT).show();
    }
    
    public void makeToast(final CharSequence text) {
    	makeToast(this, text);
    }
    
    public void showDialog(final Dialog dialog) {
		try {
			// A BadTokenException, thrown when the window can no longer show a dialog, is logged
			// instead of propagating.
			dialog.show();
	    } catch(WindowManager.BadTokenException ex) {
			Log.w(ex);
		}
    }
	
    public void showConfirmationMessage(final CharSequence message, final Runnable next) {
    	showConfirmationMessage(null, message, next);
    }
    
    public void showConfirmationMessage(final CharSequence title, final CharSequence message, final Runnable next) {
    	showConfirmationMessage(title, message, getText(android.R.string.ok), getText(android.R.string.cancel), next);
    }
    
	public void showConfirmationMessage(final CharSequence title, final CharSequence message, final CharSequence button1, final CharSequence button2, final Runnable next) {
		// next is hooked to the AlertUtils listener's onOk; with next null no listener is passed.
		showDialog(AlertUtils.createDialog(this, title, message, button1, button2, next != null? new AlertUtils.AlertListener() { protected void onOk() { next.run(); } } : null));
    }

	public void showInformationMessage(final CharSequence title, final CharSequence message, final Runnable next) {
		showInformationMessage(title, message, getText(R.string.continue_), next);
    }
    
	public void showInformationMessage(final CharSequence title, final CharSequence message, final CharSequence button, final Runnable next) {
    	// Here next is hooked to onDismiss rather than onOk.
    	showDialog(AlertUtils.createDialog(this, title, message, button, null, next != null? new AlertUtils.AlertListener() { protected void onDismiss() { next.run(); } } : null));
    }
	
    public void showWarningMessage(final CharSequence message, final Runnable next) {
		showWarningMessage(getText(R.string.dialog_warning_title), message, next);
    }
    
	public void showWarningMessage(final CharSequence title, final CharSequence message, final Runnable next) {
    	showWarningMessage(title, message, getText(R.string.continue_), next);
    }
	
    public void showWarningMessage(final CharSequence title, final CharSequence message, final CharSequence button, final Runnable next) {
    	// Warnings are shown the same way as information messages.
    	showInformationMessage(title, message, button, next);
    }
	
    public void showErrorMessage(final CharSequence message, final boolean finish) {
		showErrorMessage(getText(com.solvarex.appygamer.R.string.dialog_error_title), message, finish);
    }
    
	public void showErrorMessage(final CharSequence title, final CharSequence message, final boolean finish) {
    	showErrorMessage(title, message, getText(de.qualatra.ems.mobile.sdk.R.string.close), finish);
    }
	
    public void showErrorMessage(final CharSequence title, final CharSequence message, final CharSequence button, final boolean finish) {
    	// With finish set, closing the dialog finishes the activity.
    	showInformationMessage(title, message, button, finish? new Runnable() { public void run() { finish(); } } : null);
    }
	

	// Permission
	
    public void requestPermission(String permission, PermissionChecker.OnRequestPermissionResultListener listener) {
    	PermissionChecker.requestPermission(this, permission, listener);
    }
    
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    	// PermissionChecker gets the result before the superclass so listeners given to
    	// requestPermission are called.
    	PermissionChecker.onRequestPermissionsResult(requestCode, permissions, grantResults);
    	super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }
	
    private boolean isDontKeepActivitiesOptionEnabled() {
    	// The always-finish setting is read from Settings.Global from API 17 and from
    	// Settings.System below it; 1 means on.
    	if (API_LEVEL >= 17)
    		return Settings.Global.getInt(getContentResolver(), Settings.Global.ALWAYS_FINISH_ACTIVITIES, 0) == 1;
    	else
        	return Settings.System.getInt(getContentResolver(), Settings.System.ALWAYS_FINISH_ACTIVITIES, 0) == 1;
    }
	

	// Binding helpers
	
	public boolean bindService(Intent service, ServiceConnection cnx, int flags) {
		try {
			// Any exception while binding is logged and reported as false; unbind and unregister
			// below likewise log and swallow exceptions, such as for a connection or receiver that
			// was never registered.
			return super.bindService(service, cnx, flags);
		} catch(Exception ex) {
			Log.w(ex);
		}
		
		return false;
	}
	
	public void unbindService(ServiceConnection cnx) {
		try {
			super.unbindService(cnx);
		} catch(Exception ex) {
			Log.w(ex);
		}
	}

	public void unregisterReceiver(BroadcastReceiver receiver) {
		try {
			super.unregisterReceiver(receiver);
		} catch(Exception ex) {
			Log.w(ex);
		}
	}
	
	
	// Platform
	
	public static void platformRequest(Context context, String url) {
		try {
			Log.d("Performing platform request for URL: " + url);
			
			// The URL is trimmed and opened with ACTION_VIEW; a non-activity context gets
			// FLAG_ACTIVITY_NEW_TASK. Any failure, such as no app to handle it or a null url, is
			// logged and shown in a toast.
			Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url.trim()));
			
			if (!(context instanceof android.app.Activity))
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			
			context.startActivity(intent);
		} catch(Exception ex) {
			Log.e(ex);
			makeToast(context, Log.getThrowableString(ex));
		}
	}
	
	public void platformRequest(String url) {
		platformRequest(this, url);
	}
}
