/*
 * Runs the app's launch sequence as a numbered state machine: disclaimer, session start, update
 * prompt, location permission, interstitial advert, then routing to the next screen. Each step
 * either returns at once and falls through to the next case, or shows some UI whose callback
 * (NEXT, a dialog button, the permission result or the interstitial closing) later calls
 * nextState, which moves m_state up by one. The transparent subclass starts the sequence at once
 * on a bare layout, while the normal splash starts it when the icon's slide-in animation ends.
 * Static helpers keep the session count, install version and update flag in the preferences shared
 * with HomeActivity, and they start background services once a session opens.
 */
package com.solvarex.appygamer;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.ext.app.Activity;
import android.ext.content.IntentUtils;
import android.ext.os.SimpleAsyncTask;
import android.ext.preference.Preferences;
import android.ext.support.PermissionChecker;
import android.ext.util.Log;
import android.ext.view.animation.SimpleAnimationListener;
import android.os.Bundle;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.TranslateAnimation;
import android.widget.TextView;

import com.google.now.NowClient;
import com.solvarex.appygamer.accounts.AccountManager;
import com.solvarex.appygamer.cms.API;
import com.solvarex.appygamer.cms.Advert;
import com.solvarex.appygamer.notifs.Notifications;
import com.solvarex.appygamer.offline.Offline;
import com.solvarex.appygamer.stats.Stats;
import com.solvarex.appygamer.tasks.BaseTask;
import com.solvarex.appygamer.widget.Disclaimer;

import java.util.ArrayList;

public class SplashActivity extends InterstitialActivity
{
	//Members
	private Intent		m_intent	= null;
	/**
	 * Launch origin, passed on to stats and to the next activity; "background" finishes without
	 * opening anything, and null is reported to stats as "launcher".
	 */
	private String		m_source	= null;
	/**
	 * Index of the step now running; nextState re-enters setState with this value plus one.
	 */
	private int			m_state		= 0;
	/**
	 * Read once in onCreate; it sends startIntent to the wizard and keeps the interstitial from
	 * showing.
	 */
	private boolean		m_wizard	= false;

	/**
	 * Shared callback handed to the disclaimer and to session start so that finishing those steps
	 * moves the sequence on.
	 */
	private Runnable NEXT = new Runnable()
	{
		@Override
		public void run()
		{
			nextState();
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState, Object[] extras)
	{
		//Store arguments
		m_intent = IntentUtils.getIntentExtra(getIntent(), "intent", getClassLoader());
		m_source = getIntent().getStringExtra("source");
		getPreferences();

		//Show setup wizard if it is required or still pending
		m_wizard = WizardActivity.isRequired(this) || WizardActivity.isPending(this);

		// The pending flag is only set when startIntent would really open the wizard: no forwarded
		// intent and no background launch.
		if (m_intent == null && !"background".equals(m_source) && m_wizard)
			WizardActivity.setPending(this, true);

		//Setup UI
		if (isTransparent())
		{
			setContentView(R.layout.deeplink);
			setState(0);
		}
		else
		{
			setContentView(R.layout.splash);
			startAnimation();
		}
	}

	private void setState(int state)
	{
		// Cases 2 and 4 have no break after their test, so a step that shows nothing runs straight
		// into the next one. For example, if checkUpdate returns false, state 3 starts at once.
		// Cases 0, 1 and 3 always break, because their callbacks call nextState later.
		switch (state)
		{
			case 0:
				m_state = 0;
				showDisclaimer();
				break;

			case 1:
				m_state = 1;
				startSession();
				break;

			case 2:
				m_state = 2;
				if (checkUpdate())
					break;

			case 3:
				m_state = 3;
				requestPermissions();
				break;

			case 4:
				m_state = 4;
				if (showInterstitial())
					break;

			case 5:
				m_state = 5;
				startIntent();
				break;
		}
	}

	private void nextState()
	{
		setState(m_state+1);
	}

	private boolean isTransparent()
	{
		return (this instanceof Transparent);
	}

	private void startAnimation()
	{
		View rainbow = findViewById(R.id.rainbow);
		rainbow.setVisibility(isRainbow() ? View.VISIBLE : View.GONE);

		View sponsor = findViewById(R.id.sponsor);
		sponsor.setVisibility(isRainbow() ? View.VISIBLE : View.GONE);

		View publisher = findViewById(R.id.publisher);
		publisher.setVisibility(!getPublisherName().equals(getAppName()) ? View.VISIBLE : View.GONE);

		TextView version = (TextView)findViewById(R.id.version);
		version.setText(getAppVersion());

		// Moves the icon from one of its own heights below its place up into position; anim2 does
		// the same for the baseline from above, and anim3 fades the sponsor in.
		Animation anim1 = new TranslateAnimation(Animation.ABSOLUTE, 0.0f, Animation.ABSOLUTE, 0.0f, Animation.RELATIVE_TO_SELF, 1.0f, Animation.ABSOLUTE, 0.0f);
		anim1.setInterpolator(new DecelerateInterpolator());
		anim1.setDuration(500);
		// The sequence starts only when the icon animation has finished.
		anim1.setAnimationListener(new SimpleAnimationListener()
		{
			@Override
			public void onAnimationEnd(Animation animation)
			{
				setState(0);
			}
		});

		Animation anim2 = new TranslateAnimation(Animation.ABSOLUTE, 0.0f, Animation.ABSOLUTE, 0.0f, Animation.RELATIVE_TO_SELF, -1.0f, Animation.ABSOLUTE, 0.0f);
		anim2.setInterpolator(anim1.getInterpolator());
		anim2.setDuration(anim1.getDuration());

		Animation anim3 = new AlphaAnimation(0.0f, 1.0f);
		anim3.setInterpolator(new AccelerateInterpolator());
		anim3.setDuration(500);

		findViewById(R.id.icon).startAnimation(anim1);
		findViewById(R.id.baseline).startAnimation(anim2);
		findViewById(R.id.sponsor).startAnimation(anim3);
	}

	private void showDisclaimer()
	{
		Disclaimer.show(this, NEXT);
	}

	/**
	 * Besides adding one to the count, it writes the install version so later reads skip the
	 * legacy guess. It sets "update" when the stored version differs from the running one. For
	 * example, stored "2.3" and running "2.4" gives true, and the next session stores and sees
	 * "2.4", so the flag goes back to false.
	 */
	private static void incSessionCount(Activity context)
	{
		SharedPreferences prefs = Preferences.getSharedPreferences(context, HomeActivity.class);
		int sessions = prefs.getInt("sessions", 0);
		int installVersion = getInstallVersion(context);
		String storedVersion = prefs.getString("version", "1.0");
		String appVersion = context.getAppVersion();
		SharedPreferences.Editor editor = prefs.edit();
		editor.putInt("sessions", sessions+1);
		editor.putInt("install", installVersion);
		editor.putString("version", appVersion);
		editor.putBoolean("update", !storedVersion.equals(appVersion));
		editor.apply();
	}

	public static int getSessionCount(Context context)
	{
		return Preferences.getSharedPreferences(context, HomeActivity.class).getInt("sessions", 0);
	}

	public static boolean isUpdateSession(Context context)
	{
		return Preferences.getSharedPreferences(context, HomeActivity.class).getBoolean("update", false);
	}

	public static int getInstallVersion(Context context)
	{
		SharedPreferences prefs = Preferences.getSharedPreferences(context, HomeActivity.class);
		int install = prefs.getInt("install", 0);
		// A stored value of 0 counts as missing and falls back to the legacy guess.
		return install != 0 ? install : getLegacyVersion(context, prefs);
	}

	private static int getLegacyVersion(Context context, SharedPreferences prefs)
	{
		// With no "version" key, the current versionCode is returned; otherwise the first missing
		// key among "bounce" and "changelog" picks 500 or 400, and 300 if both are present.
		return !prefs.contains("version") ? getPackageInfo(context).versionCode :
			   !prefs.contains("bounce") ? 500 :
			   !prefs.contains("changelog") ? 400 : 300;
	}

	private void startSession()
	{
		startSessionInternal(this, NEXT, m_source);
	}

	/**
	 * Shows the disclaimer before opening the session. The wizard's required flag is cleared at
	 * once, not when the disclaimer is accepted.
	 */
	public static void startSession(final BaseActivity context, final Runnable next, final String source)
	{
		Disclaimer.show(context, new Runnable()
		{
			@Override
			public void run()
			{
				startSessionInternal(context, next, source);
			}
		});

		WizardActivity.setRequired(context, false);
	}

	private static void startSessionInternal(BaseActivity context, Runnable next, String source)
	{
		// With no user id, the sequence waits for the session request to finish; with one, the
		// request runs in the background and the sequence goes on at once.
		if (API.getUserId() == null)
			startSyncSession(context, next, source);
		else
			startAsyncSession(context, next, source);
	}

	private static void startSyncSession(final BaseActivity context, final Runnable next, final String source)
	{
		// Taken before the request so that stats include its duration.
		final long start = System.currentTimeMillis();
		new BaseTask<Exception>(context)
		{
			@Override
			protected void doInBackground()
			{
				try
				{
					API.getSession(context, source);
					publishProgress((Exception)null);
				}
				catch (Exception e)
				{
					publishProgress(e);
				}
			}

			@Override
			protected void onProgressUpdate(Exception e)
			{
				// Session bookkeeping runs whether the request failed or not, but next runs only
				// on success; on failure the sequence stops at the error message.
				onSessionStarted(context, start, source);

				if (e != null)
				{
					Log.e(e);
					context.showErrorMessage(Log.getThrowableString(e), true);
				}
				else
					next.run();
			}
		}.execute();
	}

	private static void startAsyncSession(final BaseActivity context, final Runnable next, final String source)
	{
		final long start = System.currentTimeMillis();
		new SimpleAsyncTask()
		{
			@Override
			protected void doInBackground() throws Exception
			{
				API.getSession(context, source);
			}
		}.execute();

		// The session is counted before the background request finishes, and a failure of that
		// request is not reported here.
		onSessionStarted(context, start, source);
		next.run();
	}

	private static void onSessionStarted(BaseActivity context, long start, String source)
	{
		Stats.onOpenSession(context, start, source == null ? "launcher" : source);

		startServices(context);

		// Must be checked before incSessionCount: once the count has been raised it is never 0, so
		// the install event would never fire.
		if (getSessionCount(context) == 0)
			Stats.onInstall(context);

		incSessionCount(context);

		if (context instanceof SplashActivity)
			Stats.onOpenSplash();
	}

	private void downloadApp()
	{
		// Without a market, it warns first and then opens the download URL; either way the
		// activity finishes.
		if (!isMarketSupported(this))
		{
			showWarningMessage(getString(R.string.install_app), new Runnable()
			{
				@Override
				public void run()
				{
					platformRequest(API.getUrl("download"));
					finish();
				}
			});
		}
		else
		{
			openDetails(this);
			finish();
		}
	}

	/**
	 * Compares dot-separated parts left to right, numerically where both parse, and treats missing
	 * parts as "0". For example, "1.10" vs "1.9" gives 10 vs 9, which is positive, and "1.2" vs
	 * "1.2.0" gives 0. If a part like "2b" does not parse, the untrimmed strings are compared as
	 * text.
	 */
	private static int compareVersions(String v1, String v2)
	{
		String[] a = v1.split("\\.");
		String[] b = v2.split("\\.");
		for (int i = 0; i < Math.max(a.length, b.length); i++)
		{
			String s1 = i < a.length ? a[i] : "0";
			String s2 = i < b.length ? b[i] : "0";
			int res;
			try
			{
				res = Integer.valueOf(s1.trim()).compareTo(Integer.valueOf(s2.trim()));
			}
			catch (NumberFormatException e)
			{
				res = s1.compareTo(s2);
			}
			if (res != 0)
				return res;
		}
		return 0;
	}

	/**
	 * Returns true only when the dialog was shown. "Later" and cancel then move on, while "now"
	 * leaves through downloadApp without calling nextState.
	 */
	private boolean checkUpdate()
	{
		boolean res = false;

		String serverVersion = API.getAppVersion();
		String appVersion = getAppVersion();
		// Versions are compared component by component, numerically where possible. A null server
		// version never shows the prompt.
		if (serverVersion != null && compareVersions(appVersion, serverVersion) < 0)
		{
			AlertDialog dialog = new AlertDialog.Builder(this).
						setTitle(getString(R.string.dialog_update_app_title)).
						setMessage(getString(R.string.update_app)).
						setPositiveButton(R.string.now, new DialogInterface.OnClickListener()
						{
							@Override
							public void onClick(DialogInterface dialog, int which)
							{
								downloadApp();
							} } ).
						setNegativeButton(R.string.later, new DialogInterface.OnClickListener()
						{
							@Override
							public void onClick(DialogInterface dialog, int which)
							{
								nextState();
							} } ).
						setOnCancelListener(new DialogInterface.OnCancelListener()
						{
							public void onCancel(DialogInterface dialog)
							{
								nextState();
							}
						}).
						create();
			showDialog(dialog, "update");

			res = true;
		}

		return res;
	}

	private void requestPermissions()
	{
		// Premium users skip the request; for others, the sequence goes on whatever the permission
		// result is.
		if (isPremium())
			nextState();
		else
			requestPermission("android.permission.ACCESS_COARSE_LOCATION", new PermissionChecker.OnRequestPermissionResultListener()
			{
				@Override
				public void onRequestPermissionResult(String permission, int result)
				{
					nextState();
				}
			});
	}

	private void showProgress(boolean show)
	{
		View progress = findViewById(R.id.progress);
		progress.setVisibility(show ? View.VISIBLE : View.GONE);
	}

	private boolean showInterstitial()
	{
		boolean res = false;
		// Returns true only when setupAdvert accepted an advert. The progress view then stays up
		// until onInterstitialShown, and closing the advert moves on to state 5.
		if (!m_wizard && !isPremium())
		{
			addContentView(R.layout.interstitial);
			initCapping();

			//Launcher integrations use their own interstitial placement
			boolean launcher = (isLeftpage() || isBlinkfeed() || isMinus1());
			ArrayList<Advert> adverts = API.getAdverts(this, !launcher ? "Full" : "LauncherInterstitial");
			if (setupAdvert(R.id.interstitial, adverts, null, false))
			{
				showProgress(true);
				res = true;
			}
		}

		return res;
	}

	@Override
	protected void onInterstitialShown()
	{
		showProgress(false);
	}

	@Override
	protected void onInterstitialClosed()
	{
		nextState();
	}

	private static void refreshBilling(final Context context)
	{
		getBillingClient(context).refresh(null);
	}

	private static void refreshToken(final Context context)
	{
		NowClient.refreshToken(context, new NowClient.RefreshListener()
		{
			@Override
			public boolean isRefreshTokenValid()
			{
				return API.isRefreshTokenValid(context);
			}

			@Override
			public void sendAuthCode(String token) throws Exception
			{
				API.setAuthCode(context, token);
			}
		});
	}

	/**
	 * Account sync and native ad prefetch run only when given an activity; the billing, token,
	 * notification and offline steps run for any context.
	 */
	public static void startServices(final Context context)
	{
		refreshBilling(context);
		refreshToken(context);

		if (context instanceof BaseActivity)
		{
			AccountManager.sync(context);
			((BaseActivity)context).prefetchNativeAds(API.getAdverts(context, "NativeAd"));
		}

		Notifications.startService(context);
		Offline.startService(context);
	}

	private void startIntent()
	{
		// Checked in priority order: forwarded intent, background launch, pending wizard, then
		// home. Each branch finishes this activity.
		if (m_intent != null)
		{
			m_intent.putExtra("source", m_source);
			startActivity(m_intent);
			finish();
		}
		else if ("background".equals(m_source))
		{
			// A background launch opens nothing and only finishes with exit animations.
			setWindowAnimations(0, 0, R.anim.activity_open_exit, R.anim.activity_open_enter);
			finish();
		}
		else if (m_wizard)
		{
			startActivity(WizardActivity.class, null, 0, m_source);
			overridePendingTransition(R.anim.home_enter, R.anim.home_exit);
			finish();
		}
		else
		{
			startActivity(HomeActivity.class, null, 0, m_source);
			overridePendingTransition(R.anim.home_enter, R.anim.home_exit);
			finish();
		}
	}

	@Override
	protected void onSavePreferences(SharedPreferences.Editor editor)
	{
		// Stores the time of each save next to the preferences the superclass writes.
		editor.putLong("time", System.currentTimeMillis());
		super.onSavePreferences(editor);
	}

	//****************************************************************************************************************

	public static class Transparent extends SplashActivity
	{
	}
}
