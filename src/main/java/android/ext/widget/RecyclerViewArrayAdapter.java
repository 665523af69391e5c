/*
 * List-backed RecyclerView adapter: the view type indexes the layout array, and subclasses fill
 * and clear holders through bindViewHolder and unbindViewHolder. Every detach unbinds a holder,
 * and attaching an unbound holder rebinds it, so a holder is bound whenever it is on screen.
 * Holder clicks pass the clicked view and the item at the holder's current position to an optional
 * listener.
 */
package android.ext.widget;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;

public abstract class RecyclerViewArrayAdapter<T> extends RecyclerView.Adapter {
    private Context m_context;
    private LayoutInflater m_inflater;
    private int[] m_resources;
    private ArrayList<T> m_items;

    private OnItemClickListener m_listener;
    private boolean m_notifyOnChange;

    public RecyclerViewArrayAdapter(final Context context, final int[] resources, final ArrayList<T> items) {
        m_notifyOnChange = false;
        m_listener = null;
        m_context = context;
        m_inflater = LayoutInflater.from(context);
        m_resources = resources;
        // A list passed in is used directly, so later adds and clears change the caller's list.
        m_items = (items == null ? new ArrayList<T>() : items);
    }

    public Context getContext() {
        return m_context;
    }

    public void clear() {
        // The size is taken before clearing, since the range notification needs the old count.
        final int count = m_items.size();
        m_items.clear();
        if (m_notifyOnChange)
            notifyItemRangeRemoved(0, count);
    }

    public void add(final T item) {
        m_items.add(item);
        final int i = m_items.size() - 1;
        if (m_notifyOnChange) notifyItemInserted(i);
    }

    public T getItem(final int position) {
        return m_items.get(position);
    }

    public int getItemCount() {
        return m_items.size();
    }

    @Override
    public long getItemId(final int position) {
        return position;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(final ViewGroup parent, final int viewType) {
        // viewType indexes m_resources; unless a subclass overrides getItemViewType, RecyclerView
        // reports type 0 and the first layout is always used.
        final View view = m_inflater.inflate(m_resources[viewType], parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder viewHolder, final int position) {
        final T item = getItem(position);
        ((ViewHolder) viewHolder).bind(item);
    }

    @Override
    public void onViewAttachedToWindow(final RecyclerView.ViewHolder holder) {
        final ViewHolder viewHolder = (ViewHolder) holder;
        final int position = viewHolder.getAdapterPosition();
        // Rebinds a holder that the last detach unbound; holders whose item was removed report
        // NO_POSITION and are skipped.
        if (!viewHolder.m_bound && position != RecyclerView.NO_POSITION)
            viewHolder.bind(getItem(position));
    }

    @Override
    public void onViewDetachedFromWindow(final RecyclerView.ViewHolder holder) {
        ((ViewHolder) holder).unbind();
    }

    protected abstract void bindViewHolder(final ViewHolder holder, final Object item);

    protected abstract void unbindViewHolder(final ViewHolder holder);

    /**
     * Checked at every bind, so a subclass can make single positions ignore clicks.
     */
    public boolean isClickable(final int position) {
        return true;
    }

    public void setOnItemClickListener(final OnItemClickListener<T> listener) {
        m_listener = listener;
    }

    public class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        private boolean m_bound;

        private ViewHolder(final View view) {
            super(view);
        }

        /**
         * Caches each lookup in the item view's keyed tags, so repeated calls skip the tree
         * search. The Android keyed setTag requires the id to be an application resource id. A
         * null result is not cached and is searched again next time.
         */
        public View findViewById(final int id) {
            View view = (View) itemView.getTag(id);
            if (view == null) {
                view = itemView.findViewById(id);
                itemView.setTag(id, view);
            }

            return view;
        }

        private void bind(final T item) {
            // The click listener is set or cleared on each bind, because a recycled view may have
            // come from a position with the other setting.
            if (isClickable(getAdapterPosition()))
                itemView.setOnClickListener(this);
            else
                itemView.setOnClickListener(null);

            bindViewHolder(this, item);
            m_bound = true;
        }

        private void unbind() {
            unbindViewHolder(this);
            m_bound = false;
        }

        @Override
        public void onClick(final View view) {
            if (m_listener != null) {
                // The position is read at click time, so the item matches the holder's current
                // place; clicks on a holder whose item was removed are ignored.
                final int position = getAdapterPosition();
                if (position != RecyclerView.NO_POSITION)
                    m_listener.onItemClick(view, getItem(position));
            }
        }
    }

    public interface OnItemClickListener<T> {
        public abstract void onItemClick(final View view, final T item);
    }
}
