/*
 * Runs a first-launch wizard in one of two layouts, chosen from the launch argument or from
 * Test.getMode when no argument is given. Mode 0 is a slider of pages where the user picks
 * favorite tags from a grid loaded in the background; the page at index 2 is taken out until at
 * least one favorite exists. Mode 1 offers account creation or sign-in, and both modes add a
 * provider chooser driven by ConnectionManager. A crossfading, slowly panning SliderDrawable backs
 * the window and follows the slider's scroll position. Leaving through finish(boolean) clears the
 * "wizard" pending flag, logs stats and opens HomeActivity as a new task.
 */
package com.solvarex.appygamer;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.ext.graphics.filters.DarkColorFilter;
import android.ext.graphics.filters.LightColorFilter;
import android.ext.preference.Preferences;
import android.ext.text.format.NumberFormat;
import android.ext.util.Log;
import android.ext.view.ViewUtils;
import android.ext.widget.ViewSlider;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckedTextView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.solvarex.appygamer.accounts.Account;
import com.solvarex.appygamer.accounts.AccountManager;
import com.solvarex.appygamer.accounts.ConnectionManager;
import com.solvarex.appygamer.adapters.TagsGridAdapter;
import com.solvarex.appygamer.cms.API;
import com.solvarex.appygamer.cms.Tag;
import com.solvarex.appygamer.stats.Stats;
import com.solvarex.appygamer.tasks.BaseTask;
import com.solvarex.appygamer.test.Test;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Comparator;

public class WizardActivity extends BaseActivity implements ViewSlider.OnScrollChangedListener, ViewSlider.OnViewChangeListener, AdapterView.OnItemClickListener, ConnectionManager.Listener {
    /**
     * Equals 1 when the class name contains "appygeek" and 0 otherwise; onCreate uses it to pick
     * which Test mode and which letter-to-mode mapping decide the layout.
     */
    public final static int CATALOG_BY_DEFAULT = WizardActivity.class.getName().contains("appygeek") ? 1 : 0;
    private final static ColorFilter LIGHT_FILTER = new LightColorFilter();
    private final static ColorFilter DARK_FILTER = new DarkColorFilter();
    /**
     * Static stash of the favorites held before the wizard cleared them, shared across instances;
     * finish() restores it or empties it.
     */
    private final static ArrayList<Tag> DEFAULTS = new ArrayList<Tag>();
    private SliderDrawable m_background;
    private ConnectionManager m_manager;
    private ArrayList<Tag> m_results;
    /**
     * Slider page held out while the user has no favorites; non-null means the slider is locked.
     */
    private View m_page = null;
    /**
     * m_maxIndex is the furthest slider page reached, so the stats report m_maxIndex+1 pages seen.
     */
    private int m_mode, m_maxIndex = 0;
    private boolean m_warning = false;
    private boolean m_returning;

    @Override
    protected void onCreate(Bundle savedInstanceState, Object[] args) {
        // A launch argument, if any, must be an Integer mode; -1 means let the Test mode decide.
        m_mode = args.length > 0 ? ((Integer)args[0]) : -1;
        if (m_mode == -1) {
            if (CATALOG_BY_DEFAULT == 0)
                m_mode = Test.getMode(this, 0) == 'A' ? 0 : 1;
            else
                m_mode = Test.getMode(this, 2) == 'A' ? 1 : 0;
        }
        if (m_mode == 0)
            onCreateA(savedInstanceState);
        else
            onCreateB(savedInstanceState);

        // Marks the wizard pending until finish(boolean) clears it, so onPause can tell a quit
        // from a normal exit.
        setPending(this, true);
        // Counts as a return visit when there were earlier sessions or the activity is being
        // recreated.
        m_returning = getSessionCount() > 1 || savedInstanceState != null;
    }

    private void onCreateA(Bundle savedInstanceState) {
        setContentView(R.layout.wizard_a);
        int currentIndex = 0;
        if (savedInstanceState != null)
            currentIndex = savedInstanceState.getInt("currentIndex");
        findViewById(R.id.start).setOnClickListener(this);
        findViewById(R.id.connect).setOnClickListener(this);
        findViewById(R.id.later).setOnClickListener(this);
        findViewById(R.id.done).setOnClickListener(this);

        // The sponsor view shows only when isRainbow() is true.
        View sponsor = findViewById(R.id.sponsor);
        sponsor.setVisibility(isRainbow() ? View.VISIBLE : View.GONE);

        updateBackground();

        ViewSlider flipper = (ViewSlider)findViewById(R.id.slider);
        flipper.setOnViewChangeListener(this);
        flipper.setOnScrollChangedListener(this);
        // Restores the page saved in onSaveInstanceState, or starts at page 0.
        flipper.setCurrentView(currentIndex);

        Button done = ((Button)findViewById(R.id.done));
        done.setText(getString(R.string.wizard_continue));

        updateChooser();
        if (m_results == null)
            loadResults();
        else
            setResults(m_results);

        // On a fresh start the current favorites are moved into DEFAULTS and cleared, so the user
        // picks from an empty set; a recreation keeps the selection already made.
        if (savedInstanceState == null) {
            DEFAULTS.addAll(getFavorites());
            getFavorites().clear();
        }

        // With no favorites, the page at index 2 is removed so the user can't swipe past the tag
        // grid.
        if (!validate())
            lock();
    }

    private void onCreateB(Bundle savedInstanceState) {
        setContentView(R.layout.wizard_b);
        findViewById(R.id.create).setOnClickListener(this);
        findViewById(R.id.connect).setOnClickListener(this);
        findViewById(R.id.later).setOnClickListener(this);

        // On a phone in portrait the two buttons are stacked vertically at a fixed 280dp width,
        // with 12dp between them.
        if (!isTablet() && !isLandscape()) {
            LinearLayout buttons = (LinearLayout)findViewById(R.id.buttons);
            buttons.setOrientation(LinearLayout.VERTICAL);
            buttons.setGravity(Gravity.CENTER_HORIZONTAL);

            findViewById(R.id.create).getLayoutParams().width = dip(280);
            findViewById(R.id.connect).getLayoutParams().width = dip(280);
            ViewUtils.setMargins(findViewById(R.id.create), 0, 0, 0, 0);
            ViewUtils.setMargins(findViewById(R.id.connect), 0, dip(12), 0, 0);
        }

        updateBackground();
        updateChooser();
    }

    @Override
    protected void onPause() {
        // finish(boolean) clears the pending flag first, so a normal exit is not also logged as
        // "Quit"; a pause during an account connection is not logged either.
        if (!isConnecting() && isPending(this))
            Stats.onCloseWizard(m_maxIndex+1, 0, "Quit");

        super.onPause();
    }

    @Override
    protected void onResume(boolean hasBeenPaused) {
        super.onResume(hasBeenPaused);

        // Skipped while a connection is in progress, matching onPause, so a connection flow
        // doesn't log a reopen.
        if (!isConnecting())
            Stats.onOpenWizard(m_mode, m_returning || hasBeenPaused);
    }

    @Override
    protected void onDestroy() {
        disconnect();

        super.onDestroy();
    }

    private void updateBackground() {
        try {
            // Reuses the drawable returned by onRetainInstanceState across recreation, so the
            // images are not decoded again.
            m_background = (SliderDrawable)getRetainedInstanceState();
            if (m_background == null) {
                if (m_mode == 0) {
                    // Layer order sets which image shows on which slider page, since setOffset
                    // fades layer i in at offset i.
                    m_background = new SliderDrawable(new Drawable[] {
                        loadDrawable("img1.jpg"),
                        loadDrawable("img3.jpg"),
                        loadDrawable("img2.jpg"),
                    });
                } else {
                    m_background = new SliderDrawable(new Drawable[] {
                        loadDrawable("img1.jpg"),
                    });
                }
            }
            // Starts fully on the first layer; onScrollChanged moves the offset afterwards.
            m_background.setOffset(0);
            // A 75% black layer over the images darkens them behind the content.
            Drawable window = new ColorDrawable(0xBF000000);
            setWindowBackground(new LayerDrawable(new Drawable[] { m_background, window }));
        } catch (Throwable e) {
        }
    }

    private void loadResults() {
        new BaseTask<ArrayList<Tag>>(this) {
            @Override
            protected void doInBackground() throws Exception {
                ArrayList<Tag> results = API.getTopTags(WizardActivity.this, 7);
                publishProgress(results);
            }

            @Override
            protected void onProgressUpdate(ArrayList<Tag> results) {
                // The result can arrive after the activity is gone, so the grid is only touched
                // while the activity still exists.
                if (!WizardActivity.this.isDestroyed()) {
                    m_results = results;
                    setResults(results);
                }
            }
        }.execute();
    }

    private void setResults(ArrayList<Tag> results) {
        GridView grid = (GridView)findViewById(R.id.results);
        TagsAdapter adapter = new TagsAdapter(this, results, null);
        // One spacing value is used for the horizontal gap, the vertical gap and all four
        // paddings, so the edges match the gaps between cells.
        int hspacing = adapter.getSpacing();
        grid.setAdapter(adapter);
        grid.setNumColumns(adapter.getNumColumns());
        grid.setColumnWidth(adapter.getColumnWidth());
        grid.setHorizontalSpacing(hspacing);
        grid.setVerticalSpacing(hspacing);
        grid.setPadding(hspacing, hspacing, hspacing, hspacing);
        grid.setOnItemClickListener(this);
    }

    /**
     * Picks the news, photos or videos plural resource by tag type; count selects the plural form
     * while n is the already formatted number put into the text.
     */
    private String getQuantityString(Tag tag, int count, String n) {
        int id = R.plurals.news;
        if (tag.isPhotos())
            id = R.plurals.photos;
        else if (tag.isVideos())
            id = R.plurals.videos;
        return getResources().getQuantityString(id, count, n);
    }

    private void updateChooser() {
        m_manager = new ConnectionManager(this, this);

        View.OnClickListener listener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each chooser button carries its provider name as its view tag, set in the loop
                // below.
                String provider = (String)v.getTag();
                m_manager.connect(provider, true);
            }
        };

        ViewGroup chooser = (ViewGroup)findViewById(R.id.chooser);
        for (String provider : m_manager.getProviders()) {
            // Mode 1 leaves "MR" out of the chooser, because its create and connect buttons
            // already connect through "MR".
            if (m_mode == 1 && provider.equals("MR"))
                continue;

            View button = m_manager.getButton(provider);
            button.setOnClickListener(listener);
            button.setTag(provider);
            chooser.addView(button);
        }
    }

    private void connect(boolean register) {
        if (m_mode == 1)
            m_manager.connect("MR", register);
        else
            m_manager.connect(null, register);
    }

    private boolean isConnecting() {
        return m_manager != null ? m_manager.isConnecting() : false;
    }

    private void disconnect() {
        if (m_manager != null)
            m_manager.destroy();
    }

    @Override
    public void onConnect(Account account, boolean creating) {
        // A new account moves the wizard on a page, or ends it from the last page; signing in to
        // an existing account ends it at once as connected.
        if (!creating)
            finish(true);
        else
            swipe();
    }

    @Override
    public void onUpdate() { }

    @Override
    public void onDisconnect() { }

    @Override
    public void onError(Throwable e) {
        Log.e(e);
        showErrorMessage(e.getMessage(), false);
    }

    @Override
    public void onCancel() { }

    private void setCurrentPage(int page) {
        ViewSlider flipper = ((ViewSlider)findViewById(R.id.slider));
        if (flipper != null)
            flipper.setCurrentView(page, true);
    }

    private int getCurrentPage() {
        ViewSlider flipper = ((ViewSlider)findViewById(R.id.slider));
        return flipper != null ? flipper.getCurrentViewIndex() : 0;
    }

    private int getMaxPage() {
        ViewSlider flipper = ((ViewSlider)findViewById(R.id.slider));
        return flipper != null ? flipper.getViewCount()-1 : 0;
    }

    /**
     * Removes the child at index 2 and keeps it in m_page; a second call while locked does
     * nothing.
     */
    private void lock() {
        if (m_page == null) {
            ViewSlider flipper = ((ViewSlider)findViewById(R.id.slider));
            m_page = flipper.getChildAt(2);
            flipper.removeView(m_page);
            flipper.setCurrentView(flipper.getCurrentViewIndex()); // update page count
        }
    }

    private void unlock() {
        if (m_page != null) {
            ViewSlider flipper = ((ViewSlider)findViewById(R.id.slider));
            // Reinserts the held page at the same index it was taken from.
            flipper.addView(m_page, 2);
            flipper.setCurrentView(flipper.getCurrentViewIndex()); // update page count
            m_page = null;
        }
    }

    @Override
    public void onViewChanged(int page) {
        if (page > m_maxIndex)
            m_maxIndex = page;
        ViewGroup dots = ((ViewGroup)findViewById(R.id.dots));
        for (int i=0, n=dots.getChildCount(); i<n; ++i) {
            ImageView dot = ((ImageView)dots.getChildAt(i));
            dot.setImageResource(i == page ? R.drawable.dot_ : R.drawable.dot);
        }
    }

    @Override
    public void onScrollChanged(int page, float dx) {
        // Without favorites, dragging past the last reachable page shows the warning once;
        // m_warning resets after the drag comes back within range, so the next overscroll warns
        // again.
        if (!validate()) {
            if (!m_warning && page + dx > getMaxPage()) {
                warning();
                m_warning = true;
            }
            if (m_warning && page + dx <= getMaxPage())
                m_warning = false;
        }
        if (m_background != null) {
            // Clamps the offset to 0..getMaxPage(); for example, page 1 with dx 0.25 gives 1.25,
            // which shows layer 1 at alpha 191 and layer 2 at 63.
            float offset = Math.min(Math.max(0, page + dx), getMaxPage());
            m_background.setOffset(offset);
        }
    }

    private void setFavorite(Tag tag, boolean value) {
        if (value) {
            addFavorite(tag);
            Stats.onAddFavorite(tag);
        } else {
            removeFavorite(tag);
            Stats.onRemoveFavorite(tag);
        }
        // Each change re-checks the favorites, so the first favorite unlocks the extra page and
        // removing the last one locks it again.
        if (!validate())
            lock();
        else
            unlock();
    }

    /**
     * In mode 1 there is no slider, so both page getters return 0 and swipe always finishes.
     */
    private void swipe() {
        if (getCurrentPage() == getMaxPage())
            finish(false);
        else
            setCurrentPage(getCurrentPage() + 1);
    }

    private boolean validate() {
        return getFavorites().size() != 0;
    }

    private void warning() {
        Toast toast = Toast.makeText(this, R.string.wizard_warning, Toast.LENGTH_SHORT);
        // From target 30 on, a text toast has no view: the platform draws it.
        if (toast.getView() != null) toast.getView().setBackgroundResource(R.drawable.toast_background_inverse);
        // Text color and shadow are reset to suit the inverse background; with no toast view these
        // steps are skipped.
        TextView message = toast.getView() != null ? (TextView)toast.getView().findViewById(android.R.id.message) : null;
        if (message != null) {
            message.setTextColor(getResources().getColor(R.color.primary_text));
            message.setShadowLayer(0, 0, 0, 0);
        }
        toast.setGravity(Gravity.CENTER, 0, 0);
        toast.show();
    }

    @Override
    protected boolean onClick(int id) {
        switch (id) {
        case R.id.create:
            connect(true);
            return true;

        case R.id.connect:
            connect(false);
            return true;

        case R.id.start:
        case R.id.later:
            swipe();
            return true;
        
        case R.id.done:
            // "done" goes forward only when at least one favorite is chosen.
            if (!validate())
                warning();
            else
                swipe();
            return true;

        default:
            return false;
        }
    }

    @Override
    public void onItemClick(AdapterView parent, View view, int position, long id) {
        Tag tag = (Tag)parent.getItemAtPosition(position);

        CheckedTextView check = (CheckedTextView)view.findViewById(R.id.check);
        // Toggles from the check state the cell shows, then redraws the cell so its filter and
        // check follow the new favorite state.
        setFavorite(tag, !check.isChecked());

        TagsAdapter adapter = (TagsAdapter)parent.getAdapter();
        adapter.populateView(view, tag);
    }

    private Drawable loadDrawable(String name) throws IOException {
        InputStream in = getAssets().open(name);
        try {
            BitmapFactory.Options options = new BitmapFactory.Options();
            // A sample size of 1 decodes the image at full resolution; the stream is closed in
            // finally even if decoding throws.
            options.inSampleSize = 1;
            Bitmap bitmap = BitmapFactory.decodeStream(in, null, options);
            return new BitmapDrawable(getResources(), bitmap);
        } finally {
            in.close();
        }
    }

    public static void setPending(Context context, boolean pending) {
        SharedPreferences prefs = Preferences.getSharedPreferences(context);
        SharedPreferences.Editor edit = prefs.edit();
        edit.putBoolean("wizard", pending);
        edit.apply();
    }

    /**
     * Defaults to false, so a wizard that never ran is not treated as pending.
     */
    public static boolean isPending(Context context) {
        SharedPreferences prefs = Preferences.getSharedPreferences(context);
        return prefs.getBoolean("wizard", false);
    }

    /**
     * Stores a nonzero time when not required and 0 when required; isRequired reads 0, or a
     * missing key, as required.
     */
    public static void setRequired(Context context, boolean required) {
        SharedPreferences prefs = Preferences.getSharedPreferences(context, SplashActivity.class);
        SharedPreferences.Editor edit = prefs.edit();
        edit.putLong("time", !required ? System.currentTimeMillis() : 0);
        edit.apply();
    }

    public static boolean isRequired(Context context) {
        SharedPreferences prefs = Preferences.getSharedPreferences(context, SplashActivity.class);
        return prefs.getLong("time", 0) == 0;
    }

    @Override
    protected Object onRetainInstanceState() {
        return m_background;
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        outState.putInt("currentIndex", getCurrentPage());
        super.onSaveInstanceState(outState);
    }

    private void finish(boolean connected) {
        setPending(WizardActivity.this, false);
        // The catalog flag is set for every mode 0 exit and for mode 1 only after a sign-in.
        if (m_mode == 0 || connected) {
            SharedPreferences prefs = Preferences.getSharedPreferences(WizardActivity.this, HomeActivity.class);
            SharedPreferences.Editor edit = prefs.edit();
            edit.putBoolean("catalog", true);
            edit.apply();
        }
        // Favorites are only counted for a mode 0 exit without sign-in; otherwise 0 is reported.
        int favoritesCount = m_mode == 0 && !connected ? getFavorites().size() : 0;
        // Not signed in but holding an account means one was just created, reported as "Register";
        // with no account the user chose "Later".
        String action = connected ? "Sign In" : (AccountManager.isConnected(this) ? "Register" : "Later");
        Stats.onCloseWizard(m_maxIndex+1, favoritesCount, action);
        // Clearing the task leaves HomeActivity as the only activity, so back doesn't return to
        // the wizard.
        startActivity(HomeActivity.class, null, Intent.FLAG_ACTIVITY_CLEAR_TASK);
        finish();
    }

    @Override
    public void finish() {
        // Puts the stashed favorites back when the user leaves mode 0 with none chosen, so the
        // earlier set is kept. The stash is emptied either way, for a later run of the wizard.
        if (m_mode == 0 && !validate()) {
            getFavorites().addAll(DEFAULTS);
        }
        DEFAULTS.clear();
        resetFavorites(true);

        super.finish();
    }

    private class TagsAdapter extends TagsGridAdapter {
        public TagsAdapter(BaseActivity context, ArrayList<Tag> results, Comparator<Tag> comparator) {
            // Tablets pass 1 as the last argument, other devices 0; there is no initial list, and
            // the results are added after the comparator is set.
            super(context, null, context.isTablet() ? 1 : 0);
            setComparator(comparator);
            addAll(results);
        }

        @Override
        protected void populateView(View view, Tag tag) {
            // Zeroes the tag's newCount before the base class draws the cell; this changes the Tag
            // object itself.
            tag.newCount = 0;
            super.populateView(view, tag);

            ImageView img = (ImageView)findViewById(view, R.id.img);
            // Non-favorite images are dimmed with the dark or light filter to match the theme;
            // favorites show unfiltered.
            img.setColorFilter(!WizardActivity.this.isFavorite(tag) ? (isBlack() ? DARK_FILTER : LIGHT_FILTER) : null);

            ImageView flag = (ImageView)findViewById(view, R.id.flag);
            flag.setVisibility(tag.isRSS() ? View.VISIBLE : View.GONE);

            TextView count = (TextView)findViewById(view, R.id.count);
            count.setText(WizardActivity.this.getQuantityString(tag, tag.count, NumberFormat.format(tag.count)));
            count.setVisibility(tag.count > 0 ? View.VISIBLE : View.GONE);

            CheckedTextView check = (CheckedTextView)findViewById(view, R.id.check);
            check.setChecked(WizardActivity.this.isFavorite(tag));
            check.setVisibility(View.VISIBLE);
        }
    }

    private static class SliderDrawable extends LayerDrawable {
        private long m_time;
        private int m_dx, m_dy;

        public SliderDrawable(Drawable[] layers) {
            super(layers);
        }

        @Override
        public void setBounds(int left, int top, int right, int bottom) {
            // Scales the image to the view height and, if it is less than 1.2 times the view
            // width, enlarges it to exactly 1.2 times; e.g. a 1000x800 image in 1920x1080 bounds
            // becomes 1350x1080, zoom 0.703, then 2304x1843.
            int bw = getIntrinsicWidth(), bh = getIntrinsicHeight();
            int w = right-left, h = bottom-top;
            bw = bw * h / bh;
            bh = h;
            float zoom = (float)bw/w;
            if (zoom < 1.2f) {
                bw = (int)(bw*1.2f/zoom);
                bh = (int)(bh*1.2f/zoom);
            }
            // With that example m_dx is -384, the pan range, and m_dy is -381, which centers the
            // image vertically.
            m_dx = w-bw;
            m_dy = (h-bh)/2;
            // Resets the pan animation clock whenever the bounds change.
            m_time = System.currentTimeMillis();
            super.setBounds(0, 0, bw, bh);
        }

        public void setOffset(float offset) {
            for (int i=0, n=getNumberOfLayers(); i<n; ++i) {
                Drawable layer = getDrawable(i);
                float dx = Math.abs(offset-i);
                // Alpha falls linearly with distance from the offset, so only layers within one
                // unit of it show; an offset exactly on i shows layer i alone.
                int alpha = (int)(255*Math.min(Math.max(0, 1-dx), 1));
                layer.setAlpha(alpha);
            }
            invalidateSelf();
        }

        @Override
        public void draw(Canvas canvas) {
            canvas.save();
            int duration = (int)(System.currentTimeMillis()-m_time);
            float density = Resources.getSystem().getDisplayMetrics().density;
            // t swings between 0 and 1 on a sine, so the image pans back and forth across m_dx;
            // with m_dx -384 and density 2 the divisor is -19.2, giving a full cycle of 38.4
            // seconds.
            double t = (1+Math.sin(-Math.PI*((duration/1000f)/(m_dx/density/10f))))/2;
            canvas.translate((int)(m_dx*t), m_dy);
            super.draw(canvas);
            // Invalidating on every draw keeps the panning animation running.
            invalidateSelf();
            canvas.restore();
        }
    }
}
