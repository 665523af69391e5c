/*
 * Base strategy for the zero page activity: it holds the activity and gives the default behaviour
 * for each forwarded callback, so an activity using this class alone acts like a plain Activity.
 * Back leads to activity.finish, which routes back into onFinish and then to super_finish.
 * Subclasses override only the callbacks they change and use the pass-through helpers below to
 * reach the window, views and navigation.
 */
package com.samsung.zeropage;

import android.content.Context;
import android.content.res.Resources;
import android.ext.app.Activity;
import android.graphics.Rect;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;

public class ZeroPageFragment
{
    /**
     * Copied from the base Activity class; subclasses compare it with Build.VERSION_CODES to gate
     * newer window APIs.
     */
    public static final int API_LEVEL = Activity.API_LEVEL;

    private ZeroPageActivity m_activity;

    public ZeroPageFragment(ZeroPageActivity activity)
    {
        m_activity = activity;
    }

    public ZeroPageActivity getActivity()
    {
        return m_activity;
    }

    public void onCreate() {}

    public void onResume() {}

    /**
     * Default restart handling reports straight back to the activity's post-restart hook.
     */
    public void onRestart()
    {
        m_activity.onPostRestart();
    }

    public void onPause() {}

    public void onWindowFocusChanged(boolean hasFocus) {}

    /**
     * Must call super_setContentView, not m_activity.setContentView(int), because the latter
     * forwards back here and would recurse.
     */
    public void setContentView(int resId)
    {
        m_activity.super_setContentView(resId);
    }

    /**
     * Returning false lets the activity continue with its normal dispatchTouchEvent.
     */
    public boolean onTouchEvent(MotionEvent ev)
    {
        return false;
    }

    /**
     * Goes through activity.finish so a subclass's onFinish decides what finishing means.
     */
    public void onBackPressed()
    {
        m_activity.finish();
    }

    public void onFinish()
    {
        m_activity.super_finish();
    }

    public Context getContext()
    {
        return m_activity;
    }

    public Resources getResources()
    {
        return m_activity.getResources();
    }

    public void setWindowAnimations(int enterAnim, int exitAnim)
    {
        m_activity.setWindowAnimations(enterAnim, exitAnim);
    }

    public void setSystemUiVisibility(int visibility)
    {
        m_activity.setSystemUiVisibility(visibility);
    }

    public Window getWindow()
    {
        return m_activity.getWindow();
    }

    public Rect getWindowRect()
    {
        return m_activity.getWindowRect();
    }

    /**
     * Uses the activity's View overload, which the activity does not redirect, so it cannot loop
     * back into this class.
     */
    public void setContentView(View view)
    {
        m_activity.setContentView(view);
    }

    public View getContentView()
    {
        return m_activity.getContentView();
    }

    public View findViewById(int viewId)
    {
        return m_activity.findViewById(viewId);
    }

    public void openLauncher()
    {
        m_activity.openLauncher();
    }

    public void openSettings()
    {
        m_activity.openSettings();
    }

    public void finish()
    {
        m_activity.finish();
    }

    public void debug(String message)
    {
        m_activity.debug(message);
    }
}
