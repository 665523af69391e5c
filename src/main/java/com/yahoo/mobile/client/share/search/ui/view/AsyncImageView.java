/*
 * An ImageView that shows a placeholder at once and then swaps in a drawable fetched through an
 * image loader, cross-fading from the old picture to the new one. Every loadImage overload leads
 * to the five-argument form, which either starts the load now or posts it to run after a delay.
 * startLoad cancels the previous future, records the requested Uri and asks the loader for the
 * image. A late callback is dropped unless its Uri still equals currentUri, so only the latest
 * request can change the view. reset clears the view and abandons any queued or running load.
 */
package com.yahoo.mobile.client.share.search.ui.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.TransitionDrawable;
import android.net.Uri;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.yahoo.mobile.client.share.search.drawable.NonClampingBitmapDrawable;
import com.yahoo.mobile.client.share.search.interfaces.IImageLoadListener;
import com.yahoo.mobile.client.share.search.interfaces.IImageLoader;
import com.yahoo.mobile.client.share.search.settings.SearchSettings;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;

public class AsyncImageView extends ImageView {

    protected Drawable currentDrawable;
    /**
     * Future of the latest load request; it is set to null once an already-finished result has
     * been read, and by reset.
     */
    protected Future<Drawable> pendingLoad;
    protected IImageLoader imageLoader;
    protected IImageLoadListener loadListener;
    /**
     * Uri of the latest request; load callbacks compare their own Uri against it and ignore
     * results for requests that were replaced.
     */
    private Uri currentUri;
    /**
     * Delayed load posted to this view's message queue, if any; a newer request or reset removes
     * it before it can run.
     */
    private Runnable delayedLoad;

    public AsyncImageView(final Context context) {
        super(context);
    }

    public AsyncImageView(final Context context, final AttributeSet attributeSet) {
        super(context, attributeSet);
    }

    public AsyncImageView(final Context context, final AttributeSet attributeSet, final int defStyle) {
        super(context, attributeSet, defStyle);
    }

    public void loadImage(Drawable pDefault, Uri uri, int overlay) {
        // Here overlay is a drawable resource id, which is resolved through the view's resources.
        loadImage(pDefault, uri, getResources().getDrawable(overlay), 0, null);
    }
    
    public void loadImage(Drawable pDefault, Uri uri) {
        loadImage(pDefault, uri, null, 0, null);
    }

    public void loadImage(Uri uri) {
        loadImage(null, uri, null, 0, null);
    }

    public void loadImage(Drawable pDefault, Uri uri, Drawable overlay) {
        loadImage(pDefault, uri, overlay, 0, null);
    }

    public void loadImage(Drawable pDefault, Uri uri, Drawable overlay, int delay) {
        loadImage(pDefault, uri, overlay, delay, null);
    }

    public void loadImage(final Drawable pDefault, final Uri uri, final Drawable overlay, int delay, final int[] size) {
        // A newer request cancels any load still waiting out its delay, so a stale request cannot
        // start after a fresh one.
        if (delayedLoad != null) {
            removeCallbacks(delayedLoad);
            delayedLoad = null;
        }

        // The delay is in milliseconds, as postDelayed takes it; zero or a negative value starts
        // the load synchronously.
        if (delay <= 0) {
            startLoad(pDefault, uri, overlay, size);
        } else {
            delayedLoad = new Runnable() {
                @Override
                public final void run() {
                    // The field is cleared only if it still points to this runnable, so a newer
                    // pending load is not forgotten.
                    if (this == delayedLoad) {
                        delayedLoad = null;
                    }
                    startLoad(pDefault, uri, overlay, size);
                }
            };
            postDelayed(delayedLoad, delay);
        }
    }

    @SuppressFBWarnings("URF_UNREAD_PUBLIC_OR_PROTECTED_FIELD")
    private void startLoad(Drawable pDefault, final Uri uri, Drawable overlay, final int[] size) {
        if (overlay != null) {
            overlay = wrapDrawable(overlay);
        }

        final IImageLoader loader;
        // A loader set through setImageLoader is used first; otherwise the loader from
        // SearchSettings for this view's context is used.
        if (imageLoader != null) {
            loader = imageLoader;
        } else {
            Context context = getContext();
            loader = SearchSettings.getInstance().getImageLoader(context);
        }

        // Cancel any load that is still in flight
        if (pendingLoad != null) {
            // cancel(false) does not interrupt a task that is already running, so the Uri check in
            // the callback is still needed to drop its result.
            pendingLoad.cancel(false);
        }

        currentUri = uri;
        pendingLoad = loader.loadImageAsync(uri, new IImageLoadListener() { 
                private Uri capturedUri = uri;
        
                @Override
                public final void onImageReady(final Drawable pDrawable) {
                    if (capturedUri.equals(currentUri)) {
                        currentDrawable = pDrawable;
                        if (pDrawable != null) {
                            if (loadListener != null) {
                                loadListener.onImageReady(pDrawable);
                            }

                            Drawable drawable = wrapDrawable(pDrawable);
                            Drawable old = getDrawable();

                            if (old == null) {
                                setImageDrawable(drawable);
                            } else if (!(old instanceof LayerDrawable) || ((LayerDrawable) old).getNumberOfLayers() != 2) {
                                setImageDrawable(crossFade(old, drawable));
                            } else {
                                final LayerDrawable oldLayers = (LayerDrawable) old;
                                Drawable base = oldLayers.getDrawable(0);
                                Drawable over = oldLayers.getDrawable(1);
                                base = crossFade(base, drawable);
                                setImageDrawable(new LayerDrawable(new Drawable[] { base, over }));
                            }
                        }
                    }
                }

                @Override
                public final void onImageReady(final Drawable pDrawable, final Uri pUri) {
                }
            }, size);

        Drawable temp = null;
        // If the loader returns a future that is already complete, its result is shown right away
        // instead of a placeholder. An exception is printed and leaves temp null, so the
        // placeholder path is taken.
        if (pendingLoad.isDone()) {
            try {
                temp = pendingLoad.get();
            } catch (InterruptedException e) {
                e.printStackTrace();
            } catch (ExecutionException e) {
                e.printStackTrace();
            }
            pendingLoad = null;
        }

        Drawable drawable;
        if (temp != null) {
            currentDrawable = temp;
            if (loadListener != null) {
                loadListener.onImageReady(temp);
            }
            drawable = wrapDrawable(temp);
        } else {
            // The placeholder is chosen in order: the given default, then the drawable already
            // shown, then a plain ColorDrawable.
            if (pDefault == null) {
                pDefault = getDrawable();
                if (pDefault == null) {
                    pDefault = new ColorDrawable(16777216);
                }
            }
            drawable = wrapDrawable(pDefault);
        }

        if (overlay != null) {
            // The overlay becomes the second layer, above the image or placeholder.
            setImageDrawable(new LayerDrawable(new Drawable[] { drawable, overlay }));
        } else {
            setImageDrawable(drawable);
        }
    }

    /**
     * Replaces a BitmapDrawable whose horizontal tile mode is CLAMP with a
     * NonClampingBitmapDrawable over the same bitmap. A drawable that is already of that type, or
     * is not a BitmapDrawable, is returned unchanged.
     */
    protected final Drawable wrapDrawable(final Drawable drawable) {
        Drawable ret = drawable;

        if (drawable instanceof BitmapDrawable) {
            BitmapDrawable base = ((BitmapDrawable) drawable);

            if (base.getTileModeX() == Shader.TileMode.CLAMP && (!(drawable instanceof NonClampingBitmapDrawable))) {
                Bitmap bitmap = ((BitmapDrawable) drawable).getBitmap();
                ret = new NonClampingBitmapDrawable(getResources(), bitmap);
            }
        }

        return ret;
    }

    /**
     * The first argument is the starting layer and the second the ending one; the 500 ms
     * transition begins at once, so the view fades from the first drawable to the second.
     */
    protected static Drawable crossFade(final Drawable in, final Drawable out) {
        Drawable[] drawables = { in, out };

        final TransitionDrawable transition = new TransitionDrawable(drawables);
        transition.setCrossFadeEnabled(true);
        transition.startTransition(500);

        return transition;
    }

    public IImageLoadListener getLoadListener() {
        return loadListener;
    }

    public void setLoadListener(final IImageLoadListener mLoadListener) {
        loadListener = mLoadListener;
    }

    public IImageLoader getImageLoader() {
        return imageLoader;
    }

    public void setImageLoader(final IImageLoader mImageLoader) {
        imageLoader = mImageLoader;
    }

    /**
     * Clearing currentUri makes any outstanding callback's Uri check fail, so a reused view never
     * shows an image from its earlier request.
     */
    public void reset() {
        currentDrawable = null;
        currentUri = null;
        setImageDrawable(null);

        if (delayedLoad != null) {
            removeCallbacks(delayedLoad);
            delayedLoad = null;
        }

        if (pendingLoad != null) {
            pendingLoad.cancel(false);
            pendingLoad = null;
        }
    }

}
