/*
 * Pools detached views, one list per adapter view type, so a view can be handed back out for a
 * position of the same type. Views are matched to items through their tag, which the adapter's
 * getPosition maps back to a position.
 */
package android.ext.widget;

import android.view.View;

import java.util.ArrayList;

class Recycler {
    private ArrayAdapter m_adapter;
    private ArrayList<View>[] m_recyclers;

    @SuppressWarnings("unchecked")
    public Recycler(final ArrayAdapter adapter) {
        m_adapter = adapter;
        final int size = m_adapter.getViewTypeCount();

        m_recyclers = new ArrayList[size];

        for (int i = 0; i < size; i++)
            m_recyclers[i] = new ArrayList<View>();
    }

    /**
     * A view whose tagged item is no longer in the adapter is dropped instead of pooled; pooled
     * views are also passed to recycleView with their type and position.
     */
    public void recycle(final View view) {
        final int position = m_adapter.getPosition(view.getTag());
        if (position != -1) {
            final int type = m_adapter.getItemViewType(position);
            m_recyclers[type].add(view);
            m_adapter.recycleView(type, view, position, view.getTag());
        }
    }

    public View obtain(final int position) {
        final int type = m_adapter.getItemViewType(position);
        // Views are reused oldest first, and null means the pool for that type is empty.
        return m_recyclers[type].isEmpty() ? null : m_recyclers[type].remove(0);
    }

    /**
     * Returns the view only when its tagged item still exists and has the same view type as the
     * item at position; otherwise returns null.
     */
    public View validate(final View view, final int position) {
        // Validate view-at-position
        boolean recycle = true;

        final int index = m_adapter.getPosition(view.getTag());
        if (index == -1)
            recycle = false;
        else {
            final int viewType1 = m_adapter.getItemViewType(index);
            final int viewType2 = m_adapter.getItemViewType(position);

            if (viewType1 != viewType2)
                recycle = false;
        }

        return recycle ? view : null;
    }
}
