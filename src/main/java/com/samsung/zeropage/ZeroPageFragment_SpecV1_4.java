/*
 * Shows the requested layout as page 0 of a two-page ViewPager, with a home screen layout as page
 * 1 whose ImageView displays homescreen.png from a cache directory on external storage. A
 * FileObserver reloads that image whenever the file's attributes change; it is started on resume
 * and when page 1 inflates, and stopped on pause. Page 0 is saved as briefing.jpg in the same
 * directory when a drag starts from it or the screen pauses on it. Scrolling fades the status and
 * navigation bars, and settling on page 1 finishes, which here opens the launcher.
 */
package com.samsung.zeropage;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.ext.support.PermissionChecker;
import android.ext.util.Log;
import android.ext.widget.ViewPagerAdapter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.os.Build;
import android.os.FileObserver;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ImageView;

import com.solvarex.appygamer.R;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class ZeroPageFragment_SpecV1_4 extends ZeroPageFragment
        implements ViewPagerAdapter.OnFinishInflateListener, ViewPager.OnPageChangeListener
{
    /**
     * Null until setContentView runs, so onResume, onPause and onBackPressed check it first.
     */
    private ViewPager m_pager;

    /**
     * Created lazily on first start and reused; onResume and onPause only toggle whether it is
     * watching.
     */
    private FileObserver m_observer = null;

    public ZeroPageFragment_SpecV1_4(ZeroPageActivity activity)
    {
        super(activity);
    }

    @Override
    public void onCreate()
    {
        // These are the animations openLauncher replays when this screen finishes.
        setWindowAnimations(R.anim.launcher_fade_out_enter, R.anim.launcher_fade_out_exit);
    }

    @Override
    public void onResume()
    {
        // Each resume restarts watching, which also reloads the image at once, then returns to
        // page 0 without animation if the screen was left on page 1.
        withPermission(Manifest.permission.READ_EXTERNAL_STORAGE, new Runnable()
        {
            @Override
            public void run()
            {
                startScreenshotObserver();
            }
        });

        if (m_pager != null && m_pager.getCurrentItem() == 1)
        {
            debug("ViewPager.setCurrentItem(0)");
            m_pager.setCurrentItem(0, false);
        }
    }

    @Override
    public void onPause()
    {
        stopScreenshotObserver();

        // Saves page 0 only while it is the current page and has been inflated as a child of the
        // pager.
        if (m_pager != null && m_pager.getChildCount() > 0 && m_pager.getCurrentItem() == 0)
        {
            withPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE, new Runnable()
            {
                @Override
                public void run()
                {
                    takeScreenshot(m_pager.getChildAt(0));
                }
            });
        }
    }

    @Override
    public void setContentView(int layoutId)
    {
        Context context = getContext();
        m_pager = new ViewPager(context);
        // Must run before the pager is installed so the layout flags are in effect for its first
        // layout.
        fitSystemWindows(m_pager);

        super.setContentView(m_pager);

        // The array order fixes page indices: 0 is the caller's layout, 1 the home screen,
        // matching the position checks in onFinishInflate and the scroll callbacks.
        ViewPagerAdapter adapter = new ViewPagerAdapter(getContext(), new int[] { layoutId, R.layout.launcher_homescreen });
        adapter.setOnFinishInflateListener(this);
        m_pager.setAdapter(adapter);
        m_pager.setOnPageChangeListener(this);
    }

    private void fitSystemWindows(View view)
    {
        if (API_LEVEL >= Build.VERSION_CODES.LOLLIPOP)
        {
            // These flags let content draw behind the status and navigation bars, and
            // setFitsSystemWindows pads the pager back inside them.
            setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION);
            view.setFitsSystemWindows(true);
        }
    }

    private void setStatusBarAlpha(int alpha)
    {
        if (API_LEVEL >= Build.VERSION_CODES.LOLLIPOP)
        {
            // Puts alpha (0 to 255) in the top ARGB byte: gray status bar, black navigation bar.
            // Example: alpha 255 gives 0xFF808080 and 0xFF000000; alpha 0 makes both fully
            // transparent.
            getWindow().setStatusBarColor((alpha << 24) | 0x808080);
            getWindow().setNavigationBarColor(alpha << 24);
        }
    }

    @Override
    public void onFinishInflate(View view, int position)
    {
        debug("onFinishInflate(" + position + ")");

        // Page 0 gets the activity hook that super_setContentView would have run; page 1 starts
        // the observer, whose first load can now find the home screen ImageView.
        if (position == 0)
        {
            getActivity().onFinishInflate();
        }
        else
        {
            withPermission(Manifest.permission.READ_EXTERNAL_STORAGE, new Runnable()
            {
                @Override
                public void run()
                {
                    startScreenshotObserver();
                }
            });
        }
    }

    @Override
    public void onPageScrollStateChanged(int state)
    {
        debug("onPageScrollStateChanged()");

        // Captures page 0 as soon as a drag starts on it, before it moves off screen.
        if (state == ViewPager.SCROLL_STATE_DRAGGING && m_pager.getCurrentItem() == 0)
        {
            withPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE, new Runnable()
            {
                @Override
                public void run()
                {
                    takeScreenshot(m_pager.getChildAt(0));
                }
            });
        }
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels)
    {
        if (positionOffset == 0) debug("onPageScrolled()");

        // Settling exactly on page 1 finishes, which goes through the activity into onFinish and
        // opens the launcher.
        if (position == 1 && positionOffset == 0)
        {
            finish();
        }

        // Fades with scroll progress: position 0 with offset 0.25 gives ratio 0.75 and alpha 191,
        // and position 1 with offset 0 gives alpha 0.
        float ratio = 1.0f - (position + positionOffset);
        int alpha = (int)(255 * ratio);
        setStatusBarAlpha(alpha);
    }

    @Override
    public void onPageSelected(int position)
    {
        debug("onPageSelected()");
    }

    /**
     * Runs next only when the result reports PERMISSION_GRANTED; any other result drops the action
     * without logging.
     */
    private void withPermission(String permission, final Runnable next)
    {
        getActivity().requestPermission(permission, new PermissionChecker.OnRequestPermissionResultListener()
        {
            @Override
            public void onRequestPermissionResult(String permission, int grantResult)
            {
                if (grantResult == PackageManager.PERMISSION_GRANTED)
                {
                    next.run();
                }
            }
        });
    }

    private void takeScreenshot(View view)
    {
        Log.d("Taking screenshot...");

        // The cache is read while it is enabled; JPEG encoding and the file write then run on a
        // new thread, away from the calling thread.
        view.setDrawingCacheEnabled(true);
        final Bitmap bmp = Bitmap.createBitmap(view.getDrawingCache());
        view.setDrawingCacheEnabled(false);

        new Thread()
        {
            @Override
            public void run()
            {
                debug("takeScreenshot()");

                File d = new File("/storage/emulated/0/Android/data/.com.sec.android.app.launcher.cache");
                if (!d.exists())
                {
                    d.mkdirs();
                }

                // Overwritten on every capture at JPEG quality 100; the stream is closed in
                // finally and an IOException is only logged.
                File f = new File(d, "briefing.jpg");
                try
                {
                    OutputStream fos = new FileOutputStream(f);
                    try
                    {
                        bmp.compress(Bitmap.CompressFormat.JPEG, 100, fos);
                    }
                    finally
                    {
                        fos.flush();
                        fos.close();
                    }

                    debug("takeScreenshot() DONE");
                }
                catch (IOException e)
                {
                    Log.e(e);
                }
            }
        }.start();
    }

    private void startScreenshotObserver()
    {
        Log.d("Starting observer...");

        File d = new File("/storage/emulated/0/Android/data/.com.sec.android.app.launcher.cache");
        if (!d.exists())
        {
            d.mkdirs();
        }

        // The path must exist before a FileObserver can watch it; the placeholder holds the
        // directory path as text, so decoding it yields null and the ImageView is left unchanged.
        File f = new File("/storage/emulated/0/Android/data/.com.sec.android.app.launcher.cache/homescreen.png");
        if (!f.exists())
        {
            createNewFile(f);
        }

        // Loads once right away so the view is current even if no file event ever arrives.
        onScreenshotUpdated();

        // The observer is built only once, but startWatching runs on every call, so each start
        // resumes the same instance.
        if (m_observer == null)
        {
            m_observer = new FileObserver(f.getAbsolutePath())
            {
                @Override
                public void onEvent(int event, String path)
                {
                    debug("onEvent(" + event + ", " + path + ")");

                    // Masks the event and reacts only to attribute changes; FileObserver reports
                    // on its own thread, so the reload is posted to the UI thread.
                    if ((event & FileObserver.ALL_EVENTS) == FileObserver.ATTRIB)
                    {
                        getActivity().runOnUiThread(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                onScreenshotUpdated();
                            }
                        });
                    }
                }
            };
        }

        debug("startWatching()");
        m_observer.startWatching();
    }

    /**
     * Returns whether the write succeeded; startScreenshotObserver ignores the result and goes on
     * to load and watch anyway.
     */
    private boolean createNewFile(File f)
    {
        boolean result;

        try
        {
            OutputStream fos = new FileOutputStream(f);
            try
            {
                fos.write(f.getParent().getBytes());
            }
            finally
            {
                fos.flush();
                fos.close();
            }

            result = true;
        }
        catch (IOException e)
        {
            Log.e(e);
            result = false;
        }
        return result;
    }

    /**
     * Keeps the instance so the next start can resume it; this does nothing before the first
     * start.
     */
    private void stopScreenshotObserver()
    {
        Log.d("Stopping observer...");

        if (m_observer != null)
        {
            debug("stopWatching()");
            m_observer.stopWatching();
        }
    }

    /**
     * OutOfMemoryError is caught so a large decode only logs. If page 1 is not inflated yet,
     * findViewById returns null and nothing is set; the position 1 inflate callback loads again
     * later.
     */
    private void onScreenshotUpdated()
    {
        Log.d("Loading screenshot...");

        try
        {
            debug("onScreenshotUpdated()");

            InputStream is = new BufferedInputStream(new FileInputStream("/storage/emulated/0/Android/data/.com.sec.android.app.launcher.cache/homescreen.png"));
            Bitmap bmp;
            try
            {
                bmp = BitmapFactory.decodeStream(is);
            }
            finally
            {
                is.close();
            }
            if (bmp != null)
            {
                ImageView image = (ImageView)findViewById(R.id.homescreen);
                if (image != null)
                {
                    setImageBitmap(image, bmp);
                }
            }

            debug("onScreenshotUpdated() DONE");
        }
        catch (OutOfMemoryError e)
        {
            Log.e(e);
        }
        catch (IOException e)
        {
            Log.e(e);
        }
    }

    private void setImageBitmap(ImageView image, Bitmap bmp)
    {
        Matrix m = new Matrix();

        // Example: a 1920 px window and a 2000 px bitmap give a -80 px offset, so the top 80 px
        // fall outside the view.
        int windowHeight = getWindowRect().height();

        // Shift the bitmap so that its bottom edge lines up with the bottom of the window.
        m.postTranslate(0, windowHeight - bmp.getHeight());

        // MATRIX scale type is required; other scale types ignore the image matrix set below.
        image.setScaleType(ImageView.ScaleType.MATRIX);
        image.setImageMatrix(m);
        image.setImageBitmap(bmp);
    }

    @Override
    public void onBackPressed()
    {
        // On page 0, back animates to page 1, and settling there triggers finish through
        // onPageScrolled; on page 1 it finishes directly.
        if (m_pager != null && m_pager.getCurrentItem() == 0)
        {
            debug("ViewPager.setCurrentItem(1)");
            m_pager.setCurrentItem(1, true);
        }
        else
        {
            finish();
        }
    }

    @Override
    public void onFinish()
    {
        // Replaces the base super_finish call, so this activity is never finished itself; the home
        // screen is started over it with the stored fade animations.
        openLauncher();
    }
}
