/*
 * Shows local search results in a list and turns a tapped item into a result for the link
 * listener, either directly or through a preview activity opened with request code 7. Delivery
 * either hands the LocalData straight to the listener or, when card generation is on, loads the
 * item's photo, inflates a share-card layout and renders it in LocalCardTask. That task saves the
 * card as a bitmap, stores its uri on the data, and then notifies the listener. The two flags are
 * read from the fragment arguments in onViewCreated, and the listener is set through
 * setSearchToLinkListener.
 */
package com.yahoo.mobile.client.share.search.ui.contentfragment;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.graphics.drawable.RoundedBitmapDrawable;
import android.support.v4.graphics.drawable.RoundedBitmapDrawableFactory;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.TextView;

import com.yahoo.mobile.client.android.yahoosearchlibrary.R;
import com.yahoo.mobile.client.share.search.data.LocalData;
import com.yahoo.mobile.client.share.search.data.SearchQuery;
import com.yahoo.mobile.client.share.search.data.contentmanager.IListViewAdapterHandler;
import com.yahoo.mobile.client.share.search.interfaces.IImageLoadListener;
import com.yahoo.mobile.client.share.search.interfaces.IImageLoader;
import com.yahoo.mobile.client.share.search.interfaces.ILinkableContent;
import com.yahoo.mobile.client.share.search.interfaces.ISearchToLinkListener;
import com.yahoo.mobile.client.share.search.settings.SearchSettings;
import com.yahoo.mobile.client.share.search.ui.view.RatingView;
import com.yahoo.mobile.client.share.search.ui.view.Utils;
import com.yahoo.mobile.client.share.search.util.BitmapUtils;
import com.yahoo.mobile.client.share.search.util.RatingUtils;
import com.yahoo.mobile.client.share.search.util.StringUtils;

import java.util.ArrayList;

/**
 * UI to display local content
 */
public class LocalContentFragment extends LocalResultFragment implements ILinkableContent {
    /**
     * Defaults apply until onViewCreated runs, and also when the matching argument key is absent.
     */
    private boolean shouldEnableLocalPreview = true;
    private boolean shouldGenerateCard = false;
    /**
     * Only set through setSearchToLinkListener; while null, non-card delivery and the card task's
     * result are dropped.
     */
    private IYahooSearchToLinkListener yahooLocalListener;

    @Override
    protected final LocalListAdapter createAdapter(SearchQuery searchQuery, IListViewAdapterHandler iListViewAdapterHandler, ArrayList<LocalData> localDataArrayList) {
        // The adapter gets the application context rather than the activity.
        return new LocalListAdapter(getActivity().getApplicationContext(), searchQuery, iListViewAdapterHandler, localDataArrayList);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        Bundle args = getArguments();
        shouldEnableLocalPreview = args.getBoolean("should_enable_local_preview", true);
        shouldGenerateCard = args.getBoolean("should_generate_card", false);
    }

    @Override
    public void setSearchToLinkListener(ISearchToLinkListener listener) {
        // A listener that is not an IYahooSearchToLinkListener throws ClassCastException here;
        // passing null clears the listener.
        yahooLocalListener = (IYahooSearchToLinkListener) listener;
    }

    @Override
    public String getVerticalId() {
        return "sch_shr_local_screen";
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {

        //Show the full preview
        ArrayList<LocalData> localData= (ArrayList<LocalData>) adapter.getItems();

        // Ignores the click when the adapter has no item list, the position is negative, or the
        // position is beyond the list size.
        if (localData == null || localData.size() < position || position < 0){
            return;
        }

        LocalData itemToLoad = localData.get(position);

        // With preview disabled, the tapped item is delivered at once, as a card or as plain data
        // depending on the card flag.
        if (!shouldEnableLocalPreview) {
            deliverLocalData(itemToLoad, shouldGenerateCard);

        } else {
            // Extras are attached only when the query string is set; otherwise the preview starts
            // with no list. Request code 7 is the one onActivityResult matches.
            Intent actIntent = com.yahoo.mobile.client.share.search.util.IntentUtils.createLocalPreviewIntent(getActivity().getApplicationContext());

            if (itemToLoad != null) {
                // The whole item list goes into the intent along with the tapped index, not just
                // the single item.
                if (adapter.getCount() >= position && localQueryString != null) {
                    actIntent.putParcelableArrayListExtra("localdata", (ArrayList<LocalData>) adapter.getItems());
                    actIntent.putExtra("local_position", position);
                    actIntent.putExtra("local_query", localQueryString);
                    actIntent.putExtra("SDK_MODE", 5);
                }

            }

            // Start the detailed view and specify return request code
            startActivityForResult(actIntent, 7);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only request 7 with RESULT_OK delivers anything; the preview returns the chosen item
        // under "localdataitem", and cancelled or other results are ignored.
        switch (requestCode) {
            case 7:
                switch (resultCode) {
                    case Activity.RESULT_OK:
                        deliverLocalData((LocalData) data.getParcelableExtra("localdataitem"), shouldGenerateCard);
                }
                break;
        }
    }

    /**
     * Chooses between rendering a share card asynchronously and calling the listener synchronously
     * with the raw data.
     */
    private void deliverLocalData(final LocalData data, boolean shouldGenerateCard){
        if (shouldGenerateCard) {
            // Without a photo url, or once the fragment is detached, nothing is delivered and the
            // listener is never called.
            if (data.getPhotourl() == null || getActivity() == null) {
                return;
            }
            IImageLoader imageLoader = SearchSettings.getInstance().getImageLoader(getActivity().getApplicationContext());
            Uri uri = Uri.parse(data.getPhotourl());
            showSpinnerView();
            // The card is built only after the image loader reports the drawable, so delivery
            // happens later, on the loader's callback.
            imageLoader.loadImage(uri, new IImageLoadListener() {
                @Override
                public void onImageReady(Drawable drawable) { }

                @Override
                public void onImageReady(Drawable drawable, Uri uri) {
                    // Locks on the anonymous listener object, so overlapping calls to this
                    // callback run one at a time.
                    synchronized (this) {
                        if(uri != null && drawable != null && getActivity() != null ) {
                            LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

                            View local_card = inflater.inflate(R.layout.yssdk_local_share_card, null);
                            LocalCardTask task = new LocalCardTask();
                            // The parameter order must match the casts in doInBackground: drawable
                            // first, then the card view, then the data.
                            task.execute(drawable, local_card, data);
                        }
                    }
                }
            });
        } else if (yahooLocalListener!=null) {
            yahooLocalListener.onYahooLocalSelected(data);
        }
    }

    /**
     * Renders the inflated card into a rounded bitmap, saves it, and returns the same LocalData
     * with its card uri set; onPostExecute then passes it to the listener.
     */
    final class LocalCardTask extends AsyncTask<Object, Object, Object> {
        private Bitmap cardBitmap;

        @Override
        protected Object doInBackground(Object[] params) {
            LocalData local;
            // If the fragment has lost its activity, the task returns null and the listener is
            // later called with null.
            if (getActivity() != null) {
                TextView title;
                TextView ratingText;
                ImageView img;
                RatingView ratings;
                ImageView source;
                TextView address;
                Resources res;
                String rtext;
                String ratingStr;
                String addr;
                String titleStr;
                String on ;
                String rating;
                String source_s;
                Drawable image = (Drawable) params[0];
                View localLayout = (View) params[1];
                local = (LocalData) params[2];
                Context context = getActivity().getApplicationContext();
                // Every listed field must be non-null to draw the card; if any is missing,
                // cardBitmap is null but saveBitmap is still called and its result stored as the
                // card uri.
                if( localLayout != null &&
                        local.getTitle() != null &&
                        local.getAddress() != null &&
                        local.getCity() != null &&
                        local.getState() != null &&
                        local.getZip() != null &&
                        local.getRating() != null &&
                        local.getReviewSource() != null &&
                        local.getNumberOfReviews() != null ) {
                    title = (TextView) localLayout.findViewById(R.id.local_title);
                    address = (TextView) localLayout.findViewById(R.id.local_address);
                    ratingText = (TextView) localLayout.findViewById(R.id.local_ratingText);
                    img = (ImageView) localLayout.findViewById(R.id.local_image);
                    ratings = (RatingView) localLayout.findViewById(R.id.local_rating);
                    source = (ImageView) localLayout.findViewById(R.id.local_review_source);


                    res = context.getResources();
                    // Picks the singular string only for the exact text "1"; for "12" the text
                    // becomes "12", the plural word, then the "on" word.
                    rtext = res.getString(local.getNumberOfReviews().equals("1") ?  R.string.yssdk_local_review : R.string.yssdk_local_reviews);
                    ratingStr = local.getNumberOfReviews() + " " + rtext;
                    on = res.getString(R.string.yssdk_local_on);
                    ratingStr += " " + on;

                    rating = local.getRating();
                    source_s = local.getReviewSource();
                    // Builds "address, city, state zip"; for example, parts A, B, C, D give "A, B,
                    // C D".
                    addr = local.getAddress() + ", " + local.getCity() + ", " + local.getState() + " " + local.getZip();
                    titleStr = local.getTitle();

                    img.setScaleType(ImageView.ScaleType.CENTER_CROP);
                    img.setImageDrawable(image);
                    title.setText(titleStr);
                    address.setText(addr);
                    // For the "yahoo" source, the formatted source name is appended to the rating
                    // text, the Yahoo rating style is used and the source icon is hidden; other
                    // sources keep the icon and use the generic rating style.
                    if (source_s.equals("yahoo")) {
                        ratingStr += " " + StringUtils.formatReviewSource(local.getReviewSource());
                        RatingUtils.applyYahooRating(ratings, rating, context);
                        source.setVisibility(View.GONE);
                    } else {
                        RatingUtils.applyRating(ratings, rating, context);
                    }
                    ratingText.setText(ratingStr);
                    localLayout.setDrawingCacheEnabled(true);
                    // The view is captured as it stands after the texts, image and rating above
                    // are applied, so those steps must come first.
                    Bitmap layoutBitmap = BitmapUtils.captureView(context, localLayout);

                    // Round the card corners before saving it
                    RoundedBitmapDrawable dr =
                            RoundedBitmapDrawableFactory.create(context.getResources(), layoutBitmap);
                    // A 2 dp radius is converted to pixels for the current screen density before
                    // rounding.
                    dr.setCornerRadius(Utils.convertDpToPixel(2.0F, context));
                    cardBitmap = BitmapUtils.drawableToBitmap(dr);
                } else {
                    cardBitmap = null;
                }

                // The saved uri is written onto the same LocalData object passed in, so the
                // listener receives the original item with its card attached.
                local.setCardUri(BitmapUtils.saveBitmap(cardBitmap, getActivity().getApplicationContext()));
            } else {
                local = null;
            }

            return local;
        }

        @Override
        protected void onPostExecute(Object localObj) {
            LocalData local = (LocalData) localObj;
            // The listener may receive null when the activity was gone during rendering.
            if (yahooLocalListener != null) {
                yahooLocalListener.onYahooLocalSelected(local);
            }
        }
    }

}
