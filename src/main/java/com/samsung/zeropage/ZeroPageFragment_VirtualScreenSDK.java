/*
 * Used when the virtual screen feature reports enabled, this variant passes touch input to the
 * SDK's touch handler. Single-pointer events go to the handler; once it starts a drag, the content
 * views get a cancel and stop seeing events. Two-pointer pinches are measured against their start
 * distance, and a pinch-in past the touch slop opens settings once per gesture. The activity's
 * post-restart hook is delayed until focus returns after a pause.
 */
package com.samsung.zeropage;

import android.view.MotionEvent;

import com.samsung.android.sdk.virtualscreen.SVirtualScreen;
import com.samsung.android.sdk.virtualscreen.SVirtualScreenTouchHandler;

public class ZeroPageFragment_VirtualScreenSDK extends ZeroPageFragment
{
    private SVirtualScreenTouchHandler m_handler;

    /**
     * Static so the activity can call it before any fragment exists; it builds a new
     * SVirtualScreen on each call.
     */
    public static boolean isVirtualScreenEnabled()
    {
        SVirtualScreen screen = new SVirtualScreen();
        return screen.isFeatureEnabled(1);
    }

    public ZeroPageFragment_VirtualScreenSDK(ZeroPageActivity activity)
    {
        super(activity);

        m_handler = new SVirtualScreenTouchHandler(activity);
    }

    @Override
    public void onCreate()
    {
        // Passes zeros to the four-argument overload from the activity's base class, not the
        // two-argument one that openLauncher reads.
        getActivity().setWindowAnimations(0, 0, 0, 0);

        initConfig();
    }

    /**
     * Empty so the base onPostRestart call does not run here; onWindowFocusChanged makes that call
     * instead.
     */
    @Override
    public void onRestart() {}

    /**
     * Set on every pause and cleared after the post-restart hook runs, so the hook runs once for
     * each pause followed by regained focus.
     */
    private boolean m_restart;

    @Override
    public void onPause()
    {
        m_restart = true;
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus)
    {
        super.onWindowFocusChanged(hasFocus);

        if (hasFocus && m_restart)
        {
            getActivity().onPostRestart();
            m_restart = false;
        }
    }

    /**
     * Only a closing pinch (fingers moving together) opens settings; a spreading pinch is ignored.
     */
    private void onPinch(boolean zoom)
    {
        if (!zoom) openSettings();
    }

    private int m_touchSlop;

    private void initConfig()
    {
        // Slop is 14 dp in pixels, truncated: density 3.0 gives 42 px.
        m_touchSlop = (int)(14 * getResources().getDisplayMetrics().density);
    }

    private boolean m_drag;

    @Override
    public boolean onTouchEvent(MotionEvent ev)
    {
        boolean result;

        // Multi-pointer events are always consumed, so the content views never see them.
        if (ev.getPointerCount() > 1)
        {
            onMultiTouchEvent(ev);
            result = true;
        }
        else
        {
            // Compares with the previous state so the cancel goes out only when dragging begins,
            // letting views drop any press they had started.
            boolean drag = m_drag;
            m_drag = m_handler.onTouchEvent(ev);

            if (m_drag && !drag)
            {
                MotionEvent cancel = MotionEvent.obtain(0, 0, MotionEvent.ACTION_CANCEL, -1, -1, 0);
                getContentView().dispatchTouchEvent(cancel);
                cancel.recycle();
            }

            // While the handler is dragging the event is consumed; otherwise the activity passes
            // it on to super.dispatchTouchEvent.
            result = m_drag;
        }

        return result;
    }

    private boolean m_pinch;
    private float m_x1;
    private float m_y1;
    private float m_x2;
    private float m_y2;

    /**
     * Uses only pointers 0 and 1; the baseline is recorded at ACTION_POINTER_DOWN.
     */
    private void onMultiTouchEvent(MotionEvent ev)
    {
        float x1 = ev.getX(0);
        float y1 = ev.getY(0);

        float x2 = ev.getX(1);
        float y2 = ev.getY(1);

        switch (ev.getAction() & MotionEvent.ACTION_MASK)
        {
            case MotionEvent.ACTION_POINTER_DOWN:
                m_x1 = x1; m_y1 = y1;
                m_x2 = x2; m_y2 = y2;

                m_pinch = false;
                break;

            case MotionEvent.ACTION_MOVE:
                // Compares against the gesture's start distance, not the previous move. Example:
                // with a 42 px slop, pointers that started 300 px apart and are now 250 px apart
                // give delta 50, so onPinch(false) opens settings.
                float prev = (float)Math.hypot(m_x2 - m_x1, m_y2 - m_y1);
                float cur  = (float)Math.hypot(x2 - x1, y2 - y1);

                float delta = Math.abs(cur - prev);
                if (!m_pinch && delta > m_touchSlop)
                {
                    onPinch(cur > prev);
                    m_pinch = true;
                }
                break;

            // Clears the one-shot flag so the next two-finger gesture can fire again.
            case MotionEvent.ACTION_POINTER_UP:
                m_pinch = false;
                break;
        }
    }
}
