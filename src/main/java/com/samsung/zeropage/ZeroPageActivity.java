/*
 * Hosts the zero page screen and hands most of its behaviour to one fragment object, chosen in
 * onCreate by whether the virtual screen feature reports enabled. Lifecycle callbacks, touch
 * dispatch, back presses, finish and setContentView(int) are forwarded to that fragment. The
 * fragment calls back through super_setContentView and super_finish to reach the base Activity
 * versions, because the public overrides here would route straight back to it. onCreate must run
 * before any forwarding method, since all of them use m_fragment without a null check.
 */
package com.samsung.zeropage;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.ext.app.Activity;
import android.ext.util.Log;
import android.os.Bundle;
import android.view.MotionEvent;

import com.solvarex.appygamer.R;

public class ZeroPageActivity extends Activity
{
    /**
     * Assigned once in onCreate and never replaced, so every forwarded call reaches the same
     * strategy object.
     */
    private ZeroPageFragment m_fragment;

    /**
     * Recorded by setWindowAnimations and replayed only by openLauncher; both stay 0 until set,
     * and 0 asks overridePendingTransition for no animation.
     */
    private int m_enterAnim;
    private int m_exitAnim;

    @Override
    protected void onCreate(Bundle savedInstanceState, Object[] persistentState)
    {
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);

        // The fragment is built before anything is logged or created, because the log line below
        // reads its class name.
        if (ZeroPageFragment_VirtualScreenSDK.isVirtualScreenEnabled())
        {
            m_fragment = new ZeroPageFragment_VirtualScreenSDK(ZeroPageActivity.this);
        }
        else
        {
            m_fragment = new ZeroPageFragment_SpecV1_4(ZeroPageActivity.this);
        }

        // Logs only the variant suffix, e.g. ZeroPageFragment_SpecV1_4 becomes "SpecV1_4".
        String fragment = m_fragment.getClass().getSimpleName().replace("ZeroPageFragment_", "");
        debug("v" + getAppVersion() + " -> " + fragment);

        debug("onCreate()");
        m_fragment.onCreate();
    }

    @Override
    protected void onStart()
    {
        debug("onStart()");
        super.onStart();
    }

    @Override
    protected void onResume()
    {
        debug("onResume()");
        super.onResume();

        m_fragment.onResume();
    }

    @Override
    protected void onRestart()
    {
        debug("onRestart()");
        super.onRestart();

        m_fragment.onRestart();
    }

    /**
     * Called by the fragment, not by the platform: the base fragment calls it from onRestart,
     * while the virtual screen fragment delays it until the window next gains focus after a pause.
     */
    protected void onPostRestart()
    {
        debug("onPostRestart()");
    }

    @Override
    protected void onPause()
    {
        debug("onPause()");
        super.onPause();

        m_fragment.onPause();
    }

    @Override
    protected void onStop()
    {
        debug("onStop()");
        super.onStop();
    }

    @Override
    protected void onDestroy()
    {
        debug("onDestroy()");
        super.onDestroy();
    }

    @Override
    protected void onRestart(Object[] state)
    {
        debug("onRestart(" + state + ")");
    }

    /**
     * Only stores the pair; nothing is applied until openLauncher passes it to
     * overridePendingTransition.
     */
    public void setWindowAnimations(int enterAnim, int exitAnim)
    {
        debug("setWindowAnimations(" + id(enterAnim) + ", " + id(exitAnim) + ")");

        m_enterAnim = enterAnim;
        m_exitAnim = exitAnim;
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus)
    {
        debug("onWindowFocusChanged(" + hasFocus + ")");
        super.onWindowFocusChanged(hasFocus);

        m_fragment.onWindowFocusChanged(hasFocus);
    }

    /**
     * Layout inflation goes through the fragment, so a fragment can wrap or replace the layout;
     * the base fragment ends in super_setContentView.
     */
    @Override
    public void setContentView(int layoutId)
    {
        debug("setContentView(" + id(layoutId) + ")");

        m_fragment.setContentView(layoutId);
    }

    /**
     * Calls the base Activity version directly, because calling setContentView(int) here would
     * re-enter the fragment and loop; onFinishInflate runs only after the layout is in place.
     */
    void super_setContentView(int layoutId)
    {
        super.setContentView(layoutId);

        onFinishInflate();
    }

    protected void onFinishInflate()
    {
        debug("onFinishInflate()");
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev)
    {
        // Short-circuits: when the fragment consumes the event, the normal view hierarchy never
        // sees it.
        return m_fragment.onTouchEvent(ev) || super.dispatchTouchEvent(ev);
    }

    @Override
    public void startActivity(Intent intent)
    {
        debug("startActivity(" + intent + ")");

        super.startActivity(intent);
    }

    @Override
    public void overridePendingTransition(int enterAnim, int exitAnim)
    {
        debug("overridePendingTransition(" + id(enterAnim) + ", " + id(exitAnim) + ")");
        super.overridePendingTransition(enterAnim, exitAnim);
    }

    /**
     * Starts the home screen in a new task, then applies the stored animations; with none stored
     * both ids are 0.
     */
    public void openLauncher()
    {
        Intent intent = new Intent(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_HOME);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        startActivity(intent);
        overridePendingTransition(m_enterAnim, m_exitAnim);
    }

    /**
     * Same home intent as openLauncher, plus a boolean extra, and fixed settings animations
     * instead of the stored ones.
     */
    public void openSettings()
    {
        Intent intent = new Intent(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_HOME);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra("ZeroPageSetting", true);

        startActivity(intent);
        overridePendingTransition(R.anim.launcher_settings_open_enter, R.anim.launcher_settings_open_exit);
    }

    @Override
    public void onBackPressed()
    {
        debug("onBackPressed()");

        m_fragment.onBackPressed();
    }

    /**
     * Finishing is decided by the fragment; the activity closes only if the fragment calls
     * super_finish, which the SpecV1_4 fragment does not do, since it opens the launcher instead.
     */
    @Override
    public void finish()
    {
        debug("finish()");

        m_fragment.onFinish();
    }

    /**
     * The one path to the base Activity finish, for fragments that really want to close.
     */
    void super_finish()
    {
        super.finish();
    }

    public void debug(String message)
    {
        Log.d("[LAUNCHER] " + message);
    }

    /**
     * resId must be 0 or name an existing resource; getResourceName throws
     * Resources.NotFoundException otherwise.
     */
    public String id(int resId)
    {
        // Turns resource ids into names for log lines, printing 0 as "0" instead of looking it up.
        return resId == 0 ? "0" : getResources().getResourceName(resId);
    }
}
