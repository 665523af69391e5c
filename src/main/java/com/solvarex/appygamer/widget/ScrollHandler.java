package com.solvarex.appygamer.widget;

import android.ext.widget.Scrollable;
import android.view.View;

import com.solvarex.appygamer.BaseActivity;

/**
 * ScrollHandler
 *
 * Scroll magic for detail/toolbar/tabs
 */

public class ScrollHandler {

    private BaseActivity    m_activity;
    private Object          ref = null;         // Reference to last Scrollable taken into account
    private int             oldY = 0;           // Reference to last Y scroll position taken into account
    /**
     * Scroll accumulated in the current direction; it restarts when the direction flips.
     */
    private int             dy = 0;
    private boolean         m_move = false;
    private boolean         m_fade = false;
    private int             SCROLL_THRESHOLD;
    private int             ACTION_BAR_HEIGHT;


    public ScrollHandler(final BaseActivity activity) {

        SCROLL_THRESHOLD = activity.dip(16);
        ACTION_BAR_HEIGHT = activity.getActionBarHeight();

        m_activity = activity;

        boolean tablet = activity.isTablet();
        View tabs = activity.getTabsBar();               // May be null

        boolean hasTabs = tabs != null && tabs.getVisibility() == View.VISIBLE;

        // Read once at construction: phones move the bar, and only phones without visible tabs
        // fade it.
        m_move = !tablet;
        m_fade = (!tablet) && !hasTabs;
    }

    public void onScrollChanged(Scrollable view, int y, View header, int[] elements) {

        // Clamp y position to the scrollable range

        if (view != null) {

            // A non-positive range means the content fits, so only the lower bound 0 is applied.
            int max = view.getScrollRange() - view.getScrollExtent();

            if (max <= 0) {
                max = Integer.MAX_VALUE;
            }
            y = clamp(0, y, max);
        }

        // Compute scroll delta

        if (ref != view) {
            // Switching to another Scrollable restarts tracking, so the jump between the two
            // positions is not counted as a delta.
            ref = view;
            oldY = y;
            dy = 0;
        }

        int delta = y - oldY;

        oldY = y;

        // Resets when the signs differ, with zero counted as non-positive. dy=30, delta=-5 gives
        // dy=-5; dy=30, delta=0 gives dy=0.
        if (!(delta > 0) ^ !(dy > 0)) {
            dy = 0;
        }
        dy += delta;

        // Move and transparent ActionBar depending on scrolling

        if (m_move) {
            moveActionBar(header, y, delta);
        }
        if (m_fade) {
            fadeActionBar(header, y);
        }

        // 1/2 parralax shift elements

        if (header != null) {

            for (int element : elements) {

                View v = header.findViewById(element);

                if (v != null) {
                    // Integer division: y=7 shifts the element by 3.
                    v.setTranslationY(y / 2); // Parralax 1/2
                }
            }
        }

        // Hide/Show ActionButton

        if (Math.abs(dy) > SCROLL_THRESHOLD) {
            // Fires on every event once past 16dp. Scrolling back up (dy<0) shows the button.
            onActionButtonVisibilityChanged(dy < 0);
        }
    }

    public void onScrollChanged(final Scrollable view1, int y1, View header1, final Scrollable view2, int y2, View header2, float p) {

        if (m_move) {
            moveActionBar(view1, y1, view2, y2, p);
        }
        if (m_fade) {
            fadeActionBar(header1, y1, header2, y2, p);
        }
    }

    // Internals
    //
    protected void onActionButtonVisibilityChanged(boolean visible) {
        // Overridden to show or hide the action button
    }

    private void moveActionBar(View header, int y, int dy) {

        // Clamp y max dy position to header's bottom edge when view scrolls up

        if (header != null) {

            if (dy > 0) {

                int max = header.getHeight() - ACTION_BAR_HEIGHT;

                // While scrolling down the bar moves only past the header's bottom edge. Header
                // 300, bar 56: max 244, y=250, dy=20 gives 6.
                dy = Math.min(dy, y - max);
            }
        }

        // The offset is stored negated. Clamping to [0, bar height] keeps the bar from moving past
        // fully hidden or fully shown.
        dy = clamp(0, -m_activity.getActionBarOffset() + dy, ACTION_BAR_HEIGHT);

        m_activity.setActionBarOffset(-dy);
    }

    private void moveActionBar(final Scrollable view1, int y1, final Scrollable view2, int y2, float p) {
        // Not implemented: the action bar is not moved while swiping between two pages
    }

    // Helpers
    //
    private static int clamp(int min, int value, int max) {
        return Math.min(Math.max(min, value), max);
    }

    private static float clamp(float min, float value, float max) {
        return Math.min(Math.max(min, value), max);
    }

    private void fadeActionBar(View head, int y) {
        // Update ActionBar alpha value
        float a = alpha(head, y);

        m_activity.setActionBarAlpha(a);
    }

    private void fadeActionBar(View head1, int y1, View head2, int y2, float p) {
        // Update ActionBar alpha value
        float a1 = alpha(head1, y1);
        float a2 = alpha(head2, y2);

        // Blends both pages by swipe fraction p. With a1=1, a2=0 and p=0.25 the result is 0.75.
        float alpha = clamp(0, a1 * (1.0F - p) + a2 * p, 1);

        m_activity.setActionBarAlpha(alpha);
    }

    private float alpha(View head, int y) {

        float a = 1.0F;

        if (head != null) {

            // 0 at the top and 1 once scrolled by the header height minus the bar. Header 300, bar
            // 56, y=122 gives 0.5.
            a = y / (float) (head.getHeight() - ACTION_BAR_HEIGHT);
            a = clamp(0, a, 1);
        }
        return a;
    }
}
