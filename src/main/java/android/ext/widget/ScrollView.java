/*
 * Adapts the platform ScrollView to the Scrollable interface, exposing its scroll offset, content
 * height and visible height, and passes each new vertical offset to an optional listener.
 */
package android.ext.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

public class ScrollView extends android.widget.ScrollView implements Scrollable {
    private OnScrollChangedListener m_listener;

    public ScrollView(final Context context) {
        super(context);
    }

    public ScrollView(final Context context, final AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void setScrollOffset(final int y) {
        setScrollY(y);
    }

    @Override
    public int getScrollOffset() {
        return getScrollY();
    }

    @Override
    public int getScrollRange() {
        // The range is the height of the single child, so the view must have a child before this
        // is called.
        final View child = getChildAt(0);
        return child.getHeight();
    }

    @Override
    public int getScrollExtent() {
        // The visible height inside the padding: an 800 px view with 16 px top and bottom padding
        // gives 768.
        return getHeight() - getPaddingTop() - getPaddingBottom();
    }

    public void setOnScrollChangedListener(final OnScrollChangedListener listener) {
        m_listener = listener;
    }

    @Override
    public void onScrollChanged(final int l, final int t, final int oldl, final int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
        // Only the new vertical offset t is forwarded, after the superclass has handled the
        // change.
        if (m_listener != null)
            m_listener.onScrollChanged(this, t);
    }
}
