package com.yahoo.mobile.client.share.search.ui.view.justifiedview;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;

import com.yahoo.mobile.client.android.yahoosearchlibrary.R;
import com.yahoo.mobile.client.share.search.data.PhotoData;
import com.yahoo.mobile.client.share.search.data.SearchQuery;
import com.yahoo.mobile.client.share.search.data.contentmanager.IListViewAdapterHandler;
import com.yahoo.mobile.client.share.search.interfaces.IImageLoadListener;
import com.yahoo.mobile.client.share.search.metrics.ImpressionMetrics;
import com.yahoo.mobile.client.share.search.ui.view.AsyncImageView;
import com.yahoo.mobile.client.share.search.util.UiUtils;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;

/**
 * Adapter for JustifiedView
 * 
 */
public class JustifiedViewAdapter extends BaseAdapter implements AbsListView.OnScrollListener {
    private static final String TAG = JustifiedViewAdapter.class.getSimpleName();

    private ImpressionMetrics metrics = null;

    IListViewAdapterHandler handler;
    private SearchQuery query;
    private ArrayList<JustifiedViewRowInfo> rows;
    private JustifiedRowLayout layoutHelper;
    private int rowHeight;

    private ArrayDeque<AsyncImageView> recycledViews;

    protected Context context;

    private int spacing;
    private int scrollDelay;

    protected View.OnClickListener itemClickListener;

    private int screenWidth = 0;

    private ArrayList<PhotoData> photos;

    public JustifiedViewAdapter(Context context, SearchQuery query,
            IListViewAdapterHandler handler, ArrayList<PhotoData> inPhotos) {

        this.photos = new ArrayList<PhotoData>();

        this.query = query;
        this.handler = handler;
        this.rows = new ArrayList<JustifiedViewRowInfo>();
        this.layoutHelper = new JustifiedRowLayout();
        this.recycledViews = new ArrayDeque<AsyncImageView>();
        this.context = context;

        metrics = new ImpressionMetrics();

        DisplayMetrics displayMetrics = this.context.getResources().getDisplayMetrics();
        int screenHeight = displayMetrics.heightPixels;
        this.screenWidth = displayMetrics.widthPixels;
        // 4 dp gap between items and rows; for example, density 2 gives 8 px.
        this.spacing = (int) (4 * displayMetrics.density);

        // Images will be resized to fit into a row height
        // Given in dp, need to convert to px
        this.rowHeight = (int) (130 * displayMetrics.density);

        // Show at most 6 rows per screen by making rows taller
        if ((screenHeight / this.rowHeight) > 6) {
            this.rowHeight = screenHeight / 6;
        }

        updateData(query, inPhotos);
    }

    public final SearchQuery getQuery() {
        return query;
    }

    public final ArrayList<PhotoData> getPhotos() {
        return photos;
    }

    /**
     * Appends only; existing rows are kept. New photos get imgPos values continuing from the
     * current count. The batch is laid out on its own, so a short last row from an earlier batch
     * is never refilled. Null photos only update the query.
     */
    public final void updateData(SearchQuery query, ArrayList<PhotoData> inPhotos) {
        this.query = query;
        if (inPhotos != null) {
            final int rowsSize = rows.size();
            final int rowPos = this.photos.size();
            ArrayList<JustifiedItem> arrayItems = new ArrayList<JustifiedItem>(inPhotos.size());

            int imgPos = this.photos.size();
            for (PhotoData photo : inPhotos) {
                photo.setImgPos(imgPos);
                this.photos.add(photo);
                JustifiedItem item = new JustifiedItem();
                item.data = photo;
                item.originalSize = new Dimension(photo.getThumbWidth(), photo.getThumbHeight());
                arrayItems.add(item);
                imgPos++;
            }

            this.rows.addAll(this.layoutHelper
                    .layoutRows(arrayItems, this.screenWidth, this.rowHeight, this.spacing));

            // firstPosition is the global index of the row's first photo, counted from the photo
            // count before this batch.
            int pos = rowPos;
            for (int i = rowsSize; i < rows.size(); ++i) {
                rows.get(i).firstPosition = pos;
                pos += rows.get(i).items.size();
            }

        }
    }

    @Override
    public Object getItem(int position) {
        // Positions at or past the row count yield null.
        return rows.size() > position ? rows.get(position) : null;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    /**
     * Find index for view based on first position
     * 
     * @param targetFirst first visible photo
     * @return index for the view
     */
    public final int findRowIndex(final int targetFirst) {
        JustifiedViewRowInfo targetRow = new JustifiedViewRowInfo();
        targetRow.firstPosition = targetFirst;
        targetRow.items.add(new JustifiedItem());

        // Binary search needs rows in ascending firstPosition order, which appending in updateData
        // keeps. Any miss returns 0, not the insertion point.
        int retVal = Collections.binarySearch(rows, targetRow);
        retVal = (retVal < 0) ? 0 : retVal;

        return retVal;
    }

    /**
     * Pooled image views are dropped too, so later rows create fresh ones.
     */
    public final void clear() {
        this.photos.clear();
        this.rows.clear();
        this.recycledViews.clear();
        metrics.reset();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        // Return view to use
        View listItemView = null;

        // Positions beyond the rows produce a null view.
        if (this.rows != null && position < this.rows.size()) {
            // Start refresh event
            if (handler != null) {
                handler.onShowRowView(this, position, convertView, query);
            }

            listItemView = getRowView(position, convertView);
        }

        return listItemView;
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        metrics.trackScroll();

        // With throttling off, scrollDelay keeps its last value, initially 0.
        if (UiUtils.throttleImageLoading) {
            switch (scrollState) {
                case AbsListView.OnScrollListener.SCROLL_STATE_FLING:
                    // Delay loading images while flinging
                    this.scrollDelay = 200;
                    break;

                default:
                    this.scrollDelay = 0;
            }
        }
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
            int totalItemCount) {
    }

    @Override
    public int getCount() {
        return rows.size();
    }

    /**
     * Create view for a row (LinearLayout) Row will contain a set of items (e.g. imageviews)
     * 
     * @param rowPosition position in listview
     * @param convertView view should be used, can be null if there is no view to re-use
     * @return view for the row
     */
    protected View getRowView(int rowPosition, View convertView) {
        // Row information
        JustifiedViewRowInfo viewRowInfo = this.rows.get(rowPosition);
        LinearLayout rowLayout = this.configureRowLayout((LinearLayout) convertView, viewRowInfo,
                rowPosition);

        // Get child count, create view for each child and add to row layout
        int count = viewRowInfo.getArrayJustifiedViewInfo().size();
        for (int i = 0; i < count; i++) {
            JustifiedItem viewInfo = (JustifiedItem) viewRowInfo.getArrayJustifiedViewInfo().get(i);
            View thumbView = this.createItemView(viewRowInfo,
                    viewInfo, i);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams((int) viewInfo.displaySize.width,
                    (int) viewInfo.displaySize.height);
            params.rightMargin = this.spacing;
            rowLayout.addView(thumbView, params);
        }

        return rowLayout;
    }

    /**
     * Configure row layout, including layout params
     * 
     * @param rowLayout defined layout to configure
     * @param viewRowInfo information for the row
     * @param rowPosition position of the row
     * @return row layout
     */
    protected LinearLayout configureRowLayout(LinearLayout rowLayout,
            JustifiedViewRowInfo viewRowInfo, int rowPosition) {
        // Create new linear layout
        if (rowLayout == null) {
            rowLayout = new LinearLayout(this.context);
        } else {
            // Old image views are reset and pooled before the children are removed, so
            // createItemView can reuse them.
            this.recycleViews(rowLayout);
        }

        // Height includes spacing to hold the bottom padding set below.
        AbsListView.LayoutParams rowlayoutParams = new AbsListView.LayoutParams(
                AbsListView.LayoutParams.MATCH_PARENT, (int) viewRowInfo.getRowHeight()
                        + this.spacing);
        rowLayout.setLayoutParams(rowlayoutParams);

        // Apply global padding to the row of laid out items
        rowLayout.setPadding(0, 0, 0, this.spacing);
        // Tag the row with its position
        rowLayout.setTag(rowPosition);

        return rowLayout;
    }

    /**
     * Recurses into nested groups. Every level has its children removed afterwards.
     */
    private void recycleViews(ViewGroup container) {
        for (int i = 0; i < container.getChildCount(); i++) {
            View child = container.getChildAt(i);
            if (child instanceof ViewGroup) {
                recycleViews((ViewGroup) child);
            } else if (child instanceof AsyncImageView) {
                AsyncImageView imageView = (AsyncImageView) container.getChildAt(i);
                this.recycledViews.add(imageView);
                imageView.reset();
            }
        }

        container.removeAllViews();
    }

    /**
     * Create view for a given item of a row
     * 
     * @param viewRowInfo row information
     * @param viewInfo item information (photo and size)
     * @param childIndex index of the item within the row
     * @return view for the item
     */
    protected View createItemView(JustifiedViewRowInfo viewRowInfo, JustifiedItem viewInfo,
            int childIndex) {

        // Pooled views keep the listener set when they were created, so each view reports to the
        // metrics exactly once per load.
        AsyncImageView thumbView = this.recycledViews.pollFirst();
        if (thumbView == null) {
            thumbView = new AsyncImageView(this.context);
            thumbView.setLoadListener(new IImageLoadListener() {
                @Override
                public void onImageReady(final Drawable pDrawable, final Uri pUri) {
                }

                @Override
                public void onImageReady(final Drawable pDrawable) {
                    metrics.trackImageLoaded();
                    // Fires whenever a load completes and the metrics report every requested image
                    // loaded.
                    if (metrics.allImagesLoaded() && handler != null) {
                        handler.onRefreshContentFinished(JustifiedViewAdapter.this, query);
                    }
                }
            });
        }

        // Use a mutated copy so each view gets its own drawable state
        thumbView.setImageDrawable(this.context.getResources()
                .getDrawable(R.drawable.yssdk_grid_item_background).mutate());

        // A target size is passed only when throttling, in pixels of the item's display size.
        final int[] size;
        if (UiUtils.throttleImageLoading) {
            size = new int[2];
            size[0] = (int) viewInfo.displaySize.width;
            size[1] = (int) viewInfo.displaySize.height;
        } else {
            size = null;
        }

        // With no default, the background set just above becomes the placeholder, and the stateful
        // drawable is layered over the image.
        thumbView.loadImage(null,
                            Uri.parse(((PhotoData) viewInfo.data).getEscapedThumbnailUrl()),
                            this.context.getResources().getDrawable(R.drawable.yssdk_list_items_stateful).mutate(),
                            this.scrollDelay, size);
        metrics.trackImageRequested();

        thumbView.setOnClickListener(this.itemClickListener);
        // Tag is the global photo index; for example, the third item of a row starting at 12 gets
        // 14.
        thumbView.setTag(viewRowInfo.firstPosition + childIndex);

        return thumbView;
    }

    /**
     * Set onClickListener for each item.
     * 
     * @param listener listener called when an item is clicked
     */
    public final void setItemClickListener(View.OnClickListener listener) {
        this.itemClickListener = listener;
    }

    public final int getPhotoCount() {
        return this.photos.size();
    }
}
