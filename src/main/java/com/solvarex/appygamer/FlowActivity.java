/*
 * Shows one tag's news flow in one of several layouts: a plain list, a paged mag workspace, a
 * gallery, or, on tablets, an article layout with the list beside a ViewSlider of articles.
 * onCreate reads the launch arguments and lets a saved Bundle and retained item list override
 * them. It then fixes m_type and whether a NewsAdapter exists, and builds the action bar, tabs,
 * scrolling, adverts and one-time prompts around a single FlowTask that loads the items. After
 * that, isNews() (adapter present), isList() and isMag() (m_type) decide what nearly every handler
 * does. Tab changes, section changes and the filter menu all point that same FlowTask at a
 * different tag or filter through setTag, and each switch is reported through Stats_onOpenFlow.
 * Launch counters and one-shot prompt flags are read from preferences in onCreate, merged again in
 * onResume and written in onSavePreferences, under separate keys for list mode and article mode.
 */
package com.solvarex.appygamer;

import android.content.SharedPreferences;
import android.ext.content.res.ResourcesUtils;
import android.ext.net.HttpClient;
import android.ext.net.HttpUtils;
import android.ext.text.Html;
import android.ext.view.ViewUtils;
import android.ext.view.animation.SimpleAnimationListener;
import android.ext.webkit.DefaultWebViewClient;
import android.ext.widget.AlertUtils;
import android.ext.widget.Crouton;
import android.ext.widget.ListView;
import android.ext.widget.Scrollable;
import android.ext.widget.SliderTabStrip;
import android.ext.widget.ViewSlider;
import android.ext.widget.Workspace;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.webkit.WebView;
import android.widget.FrameLayout;

import com.solvarex.appygamer.accounts.AccountManager;
import com.solvarex.appygamer.adapters.FlowAdapter;
import com.solvarex.appygamer.adapters.FlowListAdapter;
import com.solvarex.appygamer.adapters.NewsAdapter;
import com.solvarex.appygamer.advert.NativeAds;
import com.solvarex.appygamer.cms.API;
import com.solvarex.appygamer.cms.Advert;
import com.solvarex.appygamer.cms.Event;
import com.solvarex.appygamer.cms.News;
import com.solvarex.appygamer.cms.Provider;
import com.solvarex.appygamer.cms.Section;
import com.solvarex.appygamer.cms.Tag;
import com.solvarex.appygamer.offline.Offline;
import com.solvarex.appygamer.stats.Stats;
import com.solvarex.appygamer.tagnav.TagNav;
import com.solvarex.appygamer.tasks.FlowTask;
import com.solvarex.appygamer.tasks.TrendingTask;
import com.solvarex.appygamer.widget.RatingDialog;
import com.solvarex.appygamer.widget.ScrollHandler;

import java.util.ArrayList;

/**
 * Acts as listener for tab strip changes (onTabChanged), article slider changes (onViewChanged)
 * and mag page changes (onPageChanged), and as the news observer that onCreate registers and
 * onDestroy unregisters.
 */
public class FlowActivity extends BaseActivity
                          implements SliderTabStrip.OnTabChangeListener, ViewSlider.OnViewChangeListener, Workspace.OnPageChangeListener, BaseActivity.NewsObserver
{
    // field
    private Tag m_tag;
    /**
     * The one flow loader for this screen. setVideosTab, showTrendingTopics, showSection and
     * setFilter retarget it in place instead of creating a new task. onDestroy sets it to null, so
     * code that dereferences it must not run after destruction.
     */
    public  FlowTask m_flow;
    /**
     * Non-null only in the tablet article layout, and isNews() simply tests this. It therefore has
     * to be assigned before the first isNews() call in onCreate, and it stays fixed for the life
     * of the activity.
     */
    private NewsAdapter m_adapter;
    /**
     * Set in onCreate for a fresh launch that came with preloaded items and no calling activity.
     * The first onStart consumes it by calling update instead of the usual touch and refresh.
     */
    private boolean m_refresh;

    /**
     * Created lazily by setupScroll, and only on phones. It stays null on tablets, which is why
     * updateSlider checks it before use.
     */
    private ScrollHandler SCROLL_HANDLER = null;
    /**
     * While false, setActionBarOffset ignores offsets, so the action bar stays put while a crouton
     * sits under it. showCrouton clears it and a tap on the crouton sets it again.
     */
    private boolean m_move = true;

    /**
     * Non-null exactly while the trending topics tab is active. showTrendingTopics compares its
     * wanted state with this nullness to decide whether anything has to change.
     */
    private TrendingTask m_trending = null;

    /**
     * Created by the first section that has a url and reused after that. onStart, onStop and
     * onDestroy resume, pause and destroy it.
     */
    private WebView m_webview;

    private final Handler m_handler = new Handler();
    /**
     * The runnable most recently posted through _postDelayed, so that it can be cancelled. At most
     * one is pending at a time.
     */
    private Runnable m_lastMessage;

    private News m_news;
    /**
     * Id of the last article reported to Stats.onOpenNews, used to stop repeat reports. onPause
     * resets it to -1 so the same article is reported again after a resume.
     */
    private int m_newsId = -1;
    /**
     * Only m_currentPage gets the -1 initialiser; the other three start at 0. m_type is 0 for a
     * list, 1 or 2 for gallery layouts and 3 for mag. m_index is the flow filter passed to
     * FlowTask. m_currentPage is the last mag page sent to Stats.
     */
    private int m_count, m_type, m_index, m_currentPage = -1;
    /**
     * One-shot prompt flags, each mirrored to a preferences key in onSavePreferences. m_tutorial
     * maps to "tutorial2" in list mode but to "tutorial" in article mode.
     */
    private boolean m_changes, m_tutorial, m_tutorial2, m_trained, m_videos, m_crouton, m_rss;
    /**
     * Time in milliseconds after which the notifications prompt may come back. 0 means nothing is
     * scheduled, and Long.MAX_VALUE means the prompt is never shown again.
     */
    private long m_later;
    private boolean m_account;


    /**
     * args[0] must be the Tag. The filter index, preloaded items, slider index and article id are
     * each read only when args is long enough to hold them. Without a filter argument the index
     * defaults to 2 for tag id -1006 and to 1 for any other tag.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState, Object[] args)
    {
        m_tag    = (Tag) args[0];
        m_index  = args.length > 1 ? (Integer) args[1] : m_tag.id == -1006 ? 2 : 1;
        ArrayList<News> items = args.length > 2 ? (ArrayList<News>) args[2] : null;
        int currentIndex = args.length > 3 ? (Integer) args[3] : -1;
        int currentId    = args.length > 4 ? (Integer) args[4] : 0;

        int currentTab  = 0;
        int currentPage = 0;

        // After the activity was destroyed, the retained item list and the Bundle values replace
        // whatever came from args. When onRetainInstanceState handed back null, items is null and
        // the FlowTask below starts a fresh load.
        if (savedInstanceState != null) // restore activity state after destroy
        {
            items = (ArrayList<News>) getRetainedInstanceState();
            m_tag.count = savedInstanceState.getInt("count");
            currentIndex = savedInstanceState.getInt("currentIndex", -1);
            currentId = savedInstanceState.getInt("currentId");
            m_index  = savedInstanceState.getInt("currentFilter");
            currentTab = savedInstanceState.getInt("currentTab");
            currentPage = savedInstanceState.getInt("currentPage");
        }
        else
        if (m_tag.count == -1 && items != null) // init
        {
            // A trailing null entry is appended only once, and count leaves it out. For example,
            // 20 preloaded articles become 21 entries with count 20. Loops over the items
            // elsewhere skip null entries.
            if (items.contains(null) == false) items.add(null); // never enough...
            m_tag.count = items.size()-1;
        }

        // setTheme only takes effect if it is called before setContentView, so it has to come
        // here.
        if (isNightMode() || isGallery())
        {
            setTheme(R.style.Theme_Black_Toolbar);
        }

        setupNavigationDrawer(m_tag);

        // The article layout needs a tablet that is not in gallery mode, and also either the mag
        // option off or a specific article requested. Example: a tablet with mag on, currentIndex
        // -1 and currentId 0 gives false and the flow layout; the same tablet with currentIndex 3
        // gives true.
        boolean isNews = isTablet() && isGallery() == false ? isMagEnabled() == false || currentIndex != -1 || currentId != 0 : false;
        setContentView(isNews ? R.layout.tablet : R.layout.flow);

        // ActionBar
        setActionBarCounterVisibility(isTablet());

        // All three buttons are created here, and the checks that follow hide each one whose
        // capability the tag lacks.
        setActionBarButton(R.id.favorite, 1, R.string.options_favorite, R.drawable.ic_btn_favorite);
        setActionBarButton(R.id.slideshow, 2, R.string.options_slideshow, R.drawable.ic_btn_slideshow);
        setActionBarButton(R.id.tags, 3, R.string.options_tags, R.drawable.ic_btn_tags);

        // An event header image, when there is one, replaces the text title. The subtitle is
        // looked up with the negated filter index, so for example m_index 1 passes -1.
        Event event = API.getEvent(m_tag);
        if (event != null && event.headerUrl != null)
        {
            setActionBarHeader(event.headerUrl, event.headerInverseUrl);
        }
        else
        {
            setActionBarTitle(m_tag.name, m_tag.getSubtitle(this, -m_index));
        }

        if (m_tag.isFavoritable() == false)
        {
            setActionBarButtonVisibility(R.id.favorite, false);
        }
        else
        {
            setActionBarButtonChecked(R.id.favorite, isFavorite(m_tag));
        }
        if (m_tag.isPhotos() == false)
        {
            setActionBarButtonVisibility(R.id.slideshow, false);
        }
        if (m_tag.isTaggable() == false)
        {
            setActionBarButtonVisibility(R.id.tags, false);
        }

        // Sharing needs a current article, so the button is visible only in the article layout.
        setActionButton(R.id.share);
        setActionButtonVisibility(R.id.share, isNews);

        // Adapter
        if (isGallery() == false)
        {
            if (isNews == false)
            {
                m_type = isMagEnabled() ? 3 : 0;
            }
            else
            {
                m_type = 0;
            }
        }
        else
        if (m_tag.isPhotos())
        {
            m_type = isTablet() == false ? 1 : 2;
        }
        else
        {
            m_type = isTablet() == false ? 0 : 2;
        }
        m_adapter = isNews ? new NewsAdapter(this, m_tag, items) : null;

        // The counter reads 0 of 0 until onViewChanged reports the first article.
        if (isNews())
        {
            setActionBarCounter(0, 0);

            ViewSlider slider = (ViewSlider) findViewById(R.id.slider);
            // The slider opens at the restored or requested index. Touches go through EXPAND, and
            // view changes go to onViewChanged.
            slider.setAdapter(m_adapter, currentIndex);
            slider.setOnTouchListener(EXPAND);
            slider.setOnViewChangeListener(this);
        }

        // The task is executed only when neither args nor a retained instance supplied items.
        // Supplied items are shown as they are, and onStart decides how to refresh them.
        m_flow  = new FlowTask(this, m_tag, m_index, items, m_type, m_adapter, currentId);
        if (items == null) m_flow.execute();

        // Mag mode restores the workspace page and listens for page changes so that each new page
        // is reported to Stats.
        if (isMag()) // restore mag pages
        {
            Workspace workspace = (Workspace) findViewById(R.id.workspace);

            workspace.setCurrentPage(currentPage);
            workspace.setOnPageChangeListener(this);
        }

        if (savedInstanceState == null)
        {
            // Only a fresh launch that carries items and has no calling activity is marked for the
            // forced update in onStart.
            if (getCallingActivity() == null && items != null) // auto-refresh when app is restarted
            {
                m_refresh = true;
            }
        }

        // TabStrip
        if (isNews() == false && isChild() == false)
        {
            setupTabs(currentTab);
        }

        // AbsListView
        if (isList())
        {
            // The list restores its own state from the Bundle, and setupScroll then attaches the
            // phone scroll behaviour.
            ListView list = (ListView) findViewById(R.id.list);
            list.onRestoreInstanceState(savedInstanceState);

            setupScroll(list);
        }

        // Expand
        if (isNews()) // must be after restore
        {
            // Starts without animation. A saved state wins; otherwise, with mag enabled the stored
            // "expand" preference is used (default collapsed), and without mag the list starts
            // expanded.
            setListExpand(savedInstanceState != null ? savedInstanceState.getBoolean("expand") : isMagEnabled() ? getPreferences().getBoolean("expand", false) : true, 0);
        }

        if (isNews() == false)
        {
            setNdefPushMessage(getUri(m_tag, null)); // share Tag / Flow by NFC
        }

        // A bottom banner is set up only for advertisable tags in list mode, and a rectangle
        // advert only in mag mode; each gets a single-tag list.
        if (isList() && isNews() == false && m_tag.isAdvertisable())
        {
            ArrayList<Tag> tags = new ArrayList<>();
            tags.add(m_tag);

            setupAdvert(R.id.banner, API.getAdverts(this, "Bottom"), tags, true);
        }
        if (isMag() && m_tag.isAdvertisable())
        {
            ArrayList<Tag> tags = new ArrayList<>();
            tags.add(m_tag);

            setupAdvert(R.id.rectangle, API.getAdverts(this, "Mrect"), tags, true);
        }

        /*
         * Tutorial
         */
        boolean tuto = false;

        // In each mode, every prompt that fires sets tuto, so later prompts and the rating dialog
        // are skipped on this launch. The crouton neither checks nor sets tuto.
        if (isNews() == false) // list / flow
        {
            SharedPreferences prefs = getPreferences();

            // Counts non-child flow launches. Exact equality with 3 and 5 makes each of those
            // prompts fire on one launch only, and the matching flag stops it for good.
            m_count  = prefs.getInt("count", 0) + (isChild() ? 0 : 1);
            m_changes = prefs.getBoolean("changes", false);
            m_tutorial = prefs.getBoolean("tutorial2", false);
            m_tutorial2 = prefs.getBoolean("tutorial3", false);
            m_trained = prefs.getBoolean("trained", false);
            m_videos  = prefs.getBoolean("videos", false);
            m_crouton = prefs.getBoolean("crouton", false);
            m_rss = prefs.getBoolean("rss", false);

            if (tuto == false && m_tutorial == false && m_count == 3 && isChild() == false && m_tag.isTaggable() && isMinus1() == false) // 3rd launch
            {
                startActivity(TutorialActivity.class, 4, m_tag);
                m_tutorial = true;
                tuto = true;
            }

            if (tuto == false && m_tutorial2 == false && m_count == 5 && isChild() == false && m_tag.isFavoritable() && isFavorite(m_tag) == false && isMinus1() == false) // 5th launch
            {
                startActivity(TutorialActivity.class, 5, m_tag);
                m_tutorial2 = true;
                tuto = true;
            }

            // Unlike the count-based prompts, this one depends on TagNav state. onResume repeats
            // the same check on restart, so it can still appear later.
            if (tuto == false && m_trained == false && isChild() == false && m_tag.isProfilable() && TagNav.isEnabled(this) && TagNav.isTrained(this))
            {
                startActivity(TutorialActivity.class, 6);
                m_trained = true;
                tuto = true;
            }
            // Shown for tag id -1009 when the install version is below 520, at most once because
            // of m_videos.
            if (tuto == false && m_videos == false && m_tag.id == -1009 && getInstallVersion() < 520)
            {
                startActivity(TutorialActivity.class, 8);
                m_videos = true;
                tuto = true;
            }

            // The crouton appears only in a child activity for tag id -1015. m_crouton becomes
            // true only when the crouton is tapped.
            if (m_crouton == false && isChild() && m_tag.id == -1015)
            {
                showCrouton(getString(R.string.tuto_digest, getString(R.string.tag_digest)));
            }

            if (tuto == false && m_rss == false && isChild() == false && m_tag.isRSS()) // 1st RSS flow
            {
                showWarningMessage(getString(R.string.rss_disclaimer, getAppName()), null);

                m_rss = true;
                tuto = true;
            }
        }
        else // news / article
        {
            // Article mode keeps its own launch counter under "count2", plus the notifications
            // postponement time and the account flag.
            SharedPreferences prefs = getPreferences();

            m_count = prefs.getInt("count2", 0) + 1;
            m_later = prefs.getLong("later", 0);
            m_tutorial = prefs.getBoolean("tutorial", false);
            m_account = prefs.getBoolean("account", false);

            final Tag tag = getFakeFavorite(-1003);
            // later is true only when a postponement was set and has passed. If notifications are
            // already on by then, the prompt is cancelled for good.
            boolean later = m_later != 0 && m_later < System.currentTimeMillis();

            if (later && hasNotifications(tag))
            {
                m_later = Long.MAX_VALUE;
            }

            // Asks about notifications on the second article launch, or once a postponement has
            // expired, but only while notifications are off.
            if (tuto == false &&  (m_count == 2 || later) && hasNotifications(tag) == false)
            {
                showDialog(AlertUtils.createDialog(this, null, getString(R.string.tuto_notifs, getAppName()).replace("@s", getString(android.R.string.ok)), getString(android.R.string.ok), getString(android.R.string.cancel), getString(R.string.never_again), false, new AlertUtils.AlertListener()
                {
                    protected void onOk()
                    {
                        setNotifications(tag, true);

                        Stats.onActivateNotification(tag);
                        Stats.onOpenDialog("notifications", "OK");

                        m_later = Long.MAX_VALUE;
                    }
                    protected void onCancel()
                    {
                        Stats.onOpenDialog("notifications", isChecked() ? "Never again" : "Cancel");

                        // Cancel postpones the prompt by 30 days: 30*24*60*60*1000L is
                        // 2,592,000,000 ms. The L suffix makes the last multiplication use long;
                        // the same product in int would exceed Integer.MAX_VALUE. Checking "never
                        // again" sets Long.MAX_VALUE instead.
                        m_later = isChecked() ? Long.MAX_VALUE : System.currentTimeMillis()+30*24*60*60*1000L;
                    }

                }), "notifications"); // register or cancel

                tuto = true;
            }
            if (tuto == false && m_tutorial == false && m_count == 3)
            {
                startActivity(TutorialActivity.class, 7);

                m_tutorial = true;
                tuto = true;
            }

            // Offered on the tenth article launch to users who are not connected. m_account is set
            // whichever way the dialog is answered.
            if (tuto == false && m_account == false && m_count == 10 && AccountManager.isConnected(this) == false)
            {
                showDialog(AlertUtils.createDialog(this, null, getString(R.string.tuto_account), getString(android.R.string.ok), getString(android.R.string.cancel), new AlertUtils.AlertListener()
                {
                    protected void onOk()
                    {
                        startActivity(AccountActivity.class);
                        Stats.onOpenDialog("registration", "OK");
                    }
                    protected void onCancel()
                    {
                        Stats.onOpenDialog("registration", "Cancel");
                    }

                }), "registration"); // register or cancel

                m_account = true;
                tuto = true;
            }
        }

        // The rating request appears only when no other prompt was shown on this launch.
        if (tuto == false && RatingDialog.shouldShow(this) && isChild() == false) // ask for rating
        {
            RatingDialog.show(this);
        }

        // Registers for onNewsSaved, onNewsDeleted and onNewsRated; onDestroy unregisters.
        registerNewsObserver(this);
    }

    @Override
    protected void onStart()
    {
        // The task work runs only when isStarted() reports false; otherwise this just calls super.
        // On the start that follows an auto-refresh launch, update(false) runs once; later starts
        // call touch(true) and, except in mag mode, refresh(false).
        if (isStarted() == false)
        {
            super.onStart();

            if (m_flow != null)
            {
                if (m_refresh)
                {
                    m_flow.update(false);
                    m_refresh = false;
                }
                else
                {
                    m_flow.touch(true);

                    if (isMag() == false)
                    {
                        m_flow.refresh(false);
                    }
                }
            }
            if (m_trending != null)
            {
                m_trending.touch();
                m_trending.refresh(false);
            }

            // Resumes the WebView paused in onStop.
            if (m_webview != null)
            {
                m_webview.onResume();
            }
        }
        else
        {
            super.onStart();
        }
    }

    @Override
    protected void onResume(boolean restart)
    {
        // On restart the favorite button is re-synced, and the current flow and article are
        // reported to Stats again. Stats_onOpenNews drops the report if the article id matches
        // m_newsId, which onPause resets.
        super.onResume(restart);

        if (restart)
        {
            setActionBarButtonChecked(R.id.favorite, isFavorite(m_tag));
        }

        if (m_flow != null)
        {
            Stats_onOpenFlow(m_flow.getTag(), m_flow.getIndex());
        }
        if (m_news != null)
        {
            Stats_onOpenNews(m_news, m_tag);
        }

        if (isNews() == false)
        {
            SharedPreferences prefs = getPreferences();

            // Values are merged rather than overwritten: the count takes the larger value and
            // flags are OR-ed. Neither this instance's progress nor values saved to preferences
            // since onCreate can go backwards.
            m_count = Math.max(prefs.getInt("count", 0), m_count);
            m_changes |= prefs.getBoolean("changes", false);
            m_tutorial |= prefs.getBoolean("tutorial2", false);
            m_tutorial2 |= prefs.getBoolean("tutorial3", false);
            m_trained |= prefs.getBoolean("trained", false);
            m_videos  |= prefs.getBoolean("videos", false);
            m_crouton |= prefs.getBoolean("crouton", false);
            m_rss |= prefs.getBoolean("rss", false);

            // The same TagNav prompt as in onCreate, given another chance when the activity
            // restarts.
            if (restart && m_trained == false && isChild() == false && m_tag.isProfilable() && TagNav.isEnabled(this) && TagNav.isTrained(this))
            {
                startActivity(TutorialActivity.class, 6);

                m_trained = true;
            }
        }
        else
        {
            SharedPreferences prefs = getPreferences();

            m_count = Math.max(prefs.getInt("count2", 0), m_count);
            m_later = Math.max(prefs.getLong("later", 0), m_later);
            m_tutorial |= prefs.getBoolean("tutorial", false);
            m_account  |= prefs.getBoolean("account", false);
        }
    }

    @Override
    protected void onStop()
    {
        // Tasks are recycled on stop and the WebView is paused. onStart undoes this with touch,
        // refresh and onResume.
        if (m_flow != null)
        {
            m_flow.recycle();
        }
        if (m_trending != null)
        {
            m_trending.recycle();
        }

        if (m_webview != null)
        {
            m_webview.onPause();
        }

        super.onStop();
    }

    @Override
    protected void onDestroy()
    {
        // Observer and NFC message are cleared first. The tasks are destroyed and set to null, and
        // _postDelayed(null, 0) cancels any pending runnable before the WebView is destroyed.
        unregisterNewsObserver(this);
        setNdefPushMessage(null); // share Tag / Flow by NFC

        if (m_flow        != null) { m_flow.destroy();        m_flow        = null; } // drop reference
        if (m_trending    != null) { m_trending.destroy();    m_trending    = null; }
        _postDelayed(null, 0);

        if (m_webview != null)
        {
            m_webview.destroy();
        }
        super.onDestroy();
    }

    /*
     * Type
     */
    private boolean isList() // excluding gallery
    {
        // Type 0 only: gallery layouts (1, 2) and mag (3) are excluded.
        return this.m_type == 0;
    }

    private boolean isMag()
    {
        return this.m_type == 3;
    }

    /**
     * True for the article layout, since m_adapter is created only there.
     */
    public boolean isNews()
    {
        return this.m_adapter != null;
    }

    /*
     * Tabs
     */
    private void setupTabs(int currentTab)
    {
        // Adds tabs for each feature the tag qualifies for; features are checked independently. A
        // second tab turns the list into a swipeable slider, and with at least one tab the
        // listener is attached and the initial tab selected.
        final SliderTabStrip tabs = getTabsBar();

        if (m_tag.id == -1006) // moods
        {
            // Tag id -1006 gets one icon tab per mood plus one, indices 0 to l inclusive. Tab 0
            // stands for filter 2, and tab i stands for filter -i. Example: m_index -3 opens tab
            // 3.
            int l = API.getMoods(this).size();
            for (int i=0; i<l+1; i++)
            {
                tabs.addIconTab(new BitmapDrawable(getResources(), API.getMood(this, i).icon));
            }
            if (m_index == 2)
            {
                currentTab = 0; // never by rate
            }
            else
            {
                currentTab = -m_index;
            }
        }
        if (m_tag.id == -1009 && API.getTagId(-1024) != 0)
        {
            tabs.addTextTab(getString(R.string.tab_videos));
            tabs.addTextTab(getString(R.string.tab_videos2));
        }
        if (m_tag.isTrending() && API.getTagId(-1019) != 0)
        {
            tabs.addTextTab(getString(R.string.tab_news));
            tabs.addTextTab(getString(R.string.tab_tags));
        }

        Event event = API.getEvent(m_tag);
        if (event != null && event.tagId == m_tag.id)
        {
            for (Section section : event.sections)
            {
                tabs.addTextTab(section.name);
            }
        }

        if (tabs.getTabCount() > 0)
        {
            if (tabs.getTabCount() > 1)
            {
                // With more than one tab, the content and the refresh spinner are pushed down by
                // the tab bar height so the bar does not cover them.
                View layout = (View) findViewById(R.id.list).getParent();
                fitsActionBarOverlay(layout, getTabsBarHeight());
                getRefreshLayout().setProgressViewOffset(getTabsBarHeight(), getActionBarHeight());

                setupSlider(tabs);

                tabs.setVisibility(View.VISIBLE);
            }

            tabs.setOnTabChangeListener(this);
            tabs.setCurrentTab(currentTab);
        }
    }

    @Override
    public void onTabChanged(int index)
    {
        // Every tab change shows the action bar again. The tag checks below are separate ifs, not
        // else-ifs, so several can act on one change.
        setActionBarVisibility(true);

        if (m_tag.id == -1006) // mood
        {
          // Tab 0 selects filter 2; any other tab i selects filter -i with subtitle i.
          if (index == 0)
          {
                setActionBarTitle(m_tag.name, m_tag.getSubtitle(this, 0));
                setFilter(2);
          }
          else
          {
                setActionBarTitle(m_tag.name, m_tag.getSubtitle(this, index));
                setFilter(-index);
          }
        }
        if (m_tag.id == -1009) // videos
        {
            setVideosTab(index);
        }
        if (m_tag.isTrending())
        {
            setActionBarTitle(m_tag.name, m_tag.getSubtitle(this, index));
            // Tab 1 switches to trending topics, and any other tab switches back.
            showTrendingTopics(index == 1);
        }
        Event event = API.getEvent(m_tag);
        if (event != null && event.tagId == m_tag.id)
        {
            showSection(event, index);
        }

        SliderTabStrip tabs = getTabsBar();
        if (tabs.getTabCount() > 1)
        {
            updateSlider(index);
        }
        // The menu is rebuilt because onCreateMenuItems shows the filter submenu only while the
        // flow targets m_tag itself.
        supportInvalidateOptionsMenu();
    }

    /*
     * UI
     */
    private void setupScroll(final ListView list)
    {
        // Phones only. While the activity is either not a child or not paused, each scroll delta
        // goes to SCROLL_HANDLER, together with the header preview when the first row is visible
        // and its adapter view type is 2.
        if (isTablet() == false)
        {
            if (SCROLL_HANDLER == null)
            {
                SCROLL_HANDLER = new ScrollHandler(this);
            }

            list.setOnScrollChangedListener(new Scrollable.OnScrollChangedListener()
            {
                public void onScrollChanged(Scrollable scroller, int delta)
                {
                    if (isChild() == false || isPaused() == false)
                    {
                        View view = list.getFirstVisiblePosition() == 0 ? list.getChildAt(0) : null;
                        boolean isMag = list.getCount() > 0 && list.getAdapter().getItemViewType(0) == 2;
                        View preview = view != null && isMag ? view.findViewById(R.id.preview) : null;

                        SCROLL_HANDLER.onScrollChanged(scroller, delta, preview, new int[] { R.id.img, R.id.play, R.id.img_progress });
                    }
                }
            });
        }
    }

    private void setupSlider(SliderTabStrip tabs)
    {
        // The list's parent keeps a single ViewSlider. Its former children move, in order, into a
        // FrameLayout that becomes slide 0; inserting each at index 0 while walking backwards
        // keeps their order. Every other tab gets a progress placeholder.
        if (isList()) // only list
        {
            ViewGroup parent = (ViewGroup) findViewById(R.id.list).getParent();

            // replace parent with new slider
            FrameLayout layout = new FrameLayout(this);

            for (int i=parent.getChildCount()-1; i>=0; i--) // reversed
            {
                final View child = parent.getChildAt(i);
                parent.removeViewAt(i);
                layout.addView(child, 0);
            }

            ViewSlider slider = new ViewSlider(this);
            parent.addView(slider);

            // add views
            for (int i=0, l=tabs.getTabCount(); i<l; i++)
            {
                if (i == 0)
                {
                    slider.addView(layout, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT); // create original list
                }
                else
                {
                    // setup default progress loader
                    View progress = getLayoutInflater().inflate(R.layout.progress, null, false);
                    progress.setBackgroundDrawable(ResourcesUtils.getDrawable(this, R.attr.listBackground));
                    progress.setPadding(0, getActionBarHeight(), 0, 0);

                    slider.addView(progress, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
                }
            }

            // A swipe selects the matching tab, so the strip and the slider stay in step.
            slider.setOnViewChangeListener(new ViewSlider.OnViewChangeListener()
            {
                public void onViewChanged(int index)
                {
                    tabs.setCurrentTab(index); // ViewPager sync
                }
            });

            slider.setTabs(tabs);
        }
    }

    private void updateSlider(int index)
    {
        // All tabs share the one real list container, which is moved into the slot of the selected
        // tab. Example with three tabs: [L,P1,P2], remove L and add it at 2, giving [P1,P2,L],
        // then slide to 2. A zero-delta scroll then resets SCROLL_HANDLER.
        if (isList())
        {
            View layout = (View) findViewById(R.id.list).getParent();
            ViewSlider slider = (ViewSlider) layout.getParent();

            int i = slider.indexOfChild(layout);
            if (i != index)
            {
                slider.removeView(layout);
                slider.addView(layout, index);
                slider.setCurrentView(index, true);
            }

            if (SCROLL_HANDLER != null)
            {
                SCROLL_HANDLER.onScrollChanged(null, 0, null, null);
            }
        }
    }

    private void showCrouton(String msg)
    {
        // Shows the crouton under the action bar and freezes the bar offset. Measuring with
        // AT_MOST window bounds gives the crouton's height before layout, and the list is pushed
        // down by that height.
        final Crouton crouton = Crouton.makeText(this, msg);
        crouton.setGravity(Gravity.TOP, getActionBarHeight());
        crouton.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
                // Tapping saves m_crouton, so the crouton never shows again. It then undoes the
                // push-down, slides the list up from the crouton's height to 0 over 300 ms,
                // unfreezes the action bar and refreshes the flow.
                m_crouton = true;
                m_move = true;

                ViewGroup layout = (ViewGroup) findViewById(R.id.list).getParent();
                fitsActionBarOverlay(layout, -v.getHeight(), true);

                Animation anim = new TranslateAnimation(0, 0, v.getHeight(), 0);
                anim.setDuration(300);

                layout.startAnimation(anim);

                notifyDataSetChanged();
            }
        });
        crouton.show();

        m_move = false;

        int widthMeasureSpec  = View.MeasureSpec.makeMeasureSpec(getWindowWidth(), View.MeasureSpec.AT_MOST);
        int heightMeasureSpec = View.MeasureSpec.makeMeasureSpec(getWindowHeight(), View.MeasureSpec.AT_MOST);
        crouton.getView().measure(widthMeasureSpec, heightMeasureSpec);

        ViewGroup layout = (ViewGroup) findViewById(R.id.list).getParent();
        fitsActionBarOverlay(layout, crouton.getView().getMeasuredHeight(), true);
    }

    @Override
    public void setActionBarOffset(int dy)
    {
        // Drops offsets while m_move is false.
        if (m_move)
        {
            super.setActionBarOffset(dy);
        }
    }

    /*
     * Tasks
     */
    private void setVideosTab(int index)
    {
        // local compares references: it is true only while the flow holds m_tag itself. The flow
        // is retargeted only when that disagrees with the selected tab. Tab 1 uses a tag made from
        // id -1024, while tab 0 returns to m_tag; both keep m_index.
        boolean local = m_flow.getTag() == m_tag;

        if (local != (index == 0))
        {
            Tag flowTag = m_tag;
            int flowIndex = m_index;

            if (index == 1)
            {
                flowTag = Tag.makeTag(this, -1024, null, 0, null);
                flowIndex = m_index;
            }

            m_flow.setTag(flowTag, flowIndex, true);

            Stats_onOpenFlow(flowTag, flowIndex);
        }
    }

    private void showTrendingTopics(boolean enable)
    {
        // Acts only when the wanted state differs from whether m_trending exists. Enabling targets
        // the tag id returned for -1019, sorted by date (index 1), and starts a TrendingTask with
        // 1 on tablets and 0 on phones. Disabling returns to m_tag and m_index and resets the
        // task.
        if (enable != (m_trending != null))
        {
            Tag flowTag = m_tag;
            int flowIndex = m_index;

            if (enable)
            {
                flowTag = Tag.makeTag(this, API.getTagId(-1019), null, 0, null);
                flowIndex = 1; // always by date
            }
            m_flow.setTag(flowTag, flowIndex, !enable);

            Stats_onOpenFlow(flowTag, flowIndex);

            if (enable)
            {
                m_trending = new TrendingTask(this, flowTag, isTablet() ? 1 : 0);
                m_trending.execute();
            }
            else // reset persistent state
            {
                m_trending.reset();
                m_trending = null;
            }
        }
    }

    private void showSection(Event event, int index)
    {
        // The tab index selects the section, and nothing happens if the flow already shows that
        // section's tag id. A section on the main tag keeps m_index; any other section gets its
        // own tag sorted by date.
        Section section = event.sections.get(index);

        if (m_flow.getTag().id != section.tagId)
        {
            Tag flowTag = m_tag;
            int flowIndex = m_index;

            if (m_tag.id != section.tagId) // other
            {
                flowTag = Tag.makeTag(this, section.tagId, section.name, 0, null);
                flowIndex = 1; // always by date
            }

            m_flow.setTag(flowTag, flowIndex, true);

            Stats_onOpenFlow(flowTag, flowIndex);

            // A section url opens a WebView in the parent of the slider or the list. In the
            // article layout with only one section, the flow view is hidden as well. A section
            // without a url hides any WebView.
            if (section.url != null)
            {
                if (isNews() && event.sections.size() == 1)
                {
                    findViewById(R.id.flow).setVisibility(View.GONE); // hide list view
                }

                View anchor = findViewById(isNews() ? R.id.slider : R.id.list);
                showWebView((ViewGroup) anchor.getParent(), section.url);
            }
            else
            {
                hideWebView();
            }
        }
    }

    private void showWebView(ViewGroup parent, String url)
    {
        // The first call creates the WebView and shows the parent's progress view until the first
        // page finishes. URLs that HttpUtils.match finds on the host named here are not opened
        // inside it. Later calls just show it and load the new url.
        if (m_webview == null)
        {
            final View progress = parent.findViewById(R.id.progress);
            progress.setVisibility(View.VISIBLE);

            m_webview = new WebView(this);
            m_webview.setBackgroundColor(Color.WHITE);
            m_webview.setWebViewClient(new DefaultWebViewClient(true)
            {
                @Override
                public void onPageFinished(WebView view, String url)
                {
                    progress.setVisibility(View.GONE);
                    super.onPageFinished(view, url);
                }

                @Override
                public boolean shouldOpenUrlLocally(String url)
                {
                    return HttpUtils.match(url, "play.google.com") == false;
                }
            });
            m_webview.getSettings().setAppCacheEnabled(true);
            m_webview.getSettings().setDatabaseEnabled(true);
            m_webview.getSettings().setDomStorageEnabled(true);
            m_webview.getSettings().setJavaScriptEnabled(true);

            FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            lp.setMargins(0, getActionBarHeight(), 0, 0);
            // Inserted just before the parent's last child, so that child keeps drawing on top,
            // with a top margin for the action bar.
            parent.addView(m_webview, parent.getChildCount()-1, lp); // before last child

            m_webview.loadUrl(url);
        }
        else
        {
            m_webview.setVisibility(View.VISIBLE);
            m_webview.loadUrl(url);
        }
        // Pull-to-refresh is off while the WebView is shown, and hideWebView turns it back on.
        getRefreshLayout().setEnabled(false);
    }

    private void hideWebView()
    {
        if (m_webview != null)
        {
            m_webview.setVisibility(View.GONE);
        }
        getRefreshLayout().setEnabled(true);
    }

    private void setFilter(int index)
    {
        // The flow keeps its current tag and is reloaded only when the filter really changes.
        // m_index is stored either way.
        if (m_index != index)
        {
            m_flow.setTag(m_flow.getTag(), index, true);

            Stats_onOpenFlow(m_flow.getTag(), index);
        }
        m_index = index;
    }

    private void Stats_onOpenFlow(Tag tag, int index)
    {
        // Outside article mode, the flow and each loaded non-null item are reported. In mag mode
        // the current page is also reported and stored in m_currentPage, so onPageChanged does not
        // report it twice. The cast assumes the task's adapter is a FlowAdapter.
        if (isNews() == false)
        {
            Stats.onOpenFlow(tag, index);

            for (News news : m_flow.getItems())
            {
                if (news != null)
                {
                    Stats.onDisplayNews(news);
                }
            }
        }
        if (isMag())
        {
            Workspace workspace = (Workspace) findViewById(R.id.workspace);

            Stats.onOpenFlowPage(tag, (m_currentPage = workspace.getCurrentPageIndex()));
        }
        ((FlowAdapter) m_flow.m_adapter).resetItemsViewed();
    }

    @Override
    public void onPageChanged(Workspace workspace, int index)
    {
        // A page is reported only when it differs from the last reported one. The change is always
        // forwarded to the workspace adapter.
        if (m_flow != null && m_currentPage != index)
        {
            Tag tag = m_flow.getTag();

            Stats.onOpenFlowPage(tag, m_currentPage = index);
        }

        FlowListAdapter adapter = (FlowListAdapter) workspace.getAdapter();
        adapter.onPageChanged(workspace, index);
    }

    /**
     * On touch down in portrait, collapses an expanded list over 300 ms. It returns false so the
     * slider still handles the gesture.
     */
    private final View.OnTouchListener EXPAND = new View.OnTouchListener()
    {
        public boolean onTouch(View view, MotionEvent event)
        {
            if (event.getAction() == MotionEvent.ACTION_DOWN)
            {
                if (isLandscape() == false && isListExpanded())
                {
                    setListExpand(false, 300);
                }
            }
            return false;
        }
    };

    private void setListExpand(boolean expand, int duration)
    {
        // The list slides between x=-width and 0. The news pane (the banner in landscape) slides
        // between width and 0 in portrait, or between -width/2 and 0 in landscape. At the end, the
        // fill-after translation is replaced by padding. Example, portrait, width 400: expanding
        // moves the pane 0 to 400 and ends with padding left 400, right -400.
        if (isList())
        {
            final View list = findViewById(R.id.flow);
            final View news = findViewById(isLandscape() ? R.id.banner: R.id.news);

            final int width  = list.getLayoutParams().width;
            final int margin = isLandscape() ? width : 0; // for banner
            final int x1 = 0,      x2 = -width;
            final int newsX1 = isLandscape() ? 0 : width, newsX2 = isLandscape() ? -width / 2 : 0;

            Animation anim = new TranslateAnimation(expand ? x2 : x1, expand ? x1 : x2, 0, 0);
            anim.setDuration(duration);

            list.startAnimation(anim);
            list.setVisibility(expand ? View.VISIBLE : View.GONE);

            Animation newsAnim = new TranslateAnimation(expand ? newsX2 : newsX1, expand ? newsX1 : newsX2, 0, 0);
            newsAnim.setDuration(duration);
            newsAnim.setFillAfter(true); // keep translation on stop

            // Applies the starting padding before the animation; in landscape this is the full
            // list width.
            setMargins(news, margin, 0, false);

            final boolean expand_ = expand;
            final int     newsEndX = expand ? newsX1 : newsX2;
            final int     i = margin;

            newsAnim.setAnimationListener(new SimpleAnimationListener()
            {
                public void onAnimationEnd(Animation animation)
                {
                    // Clearing the animation before setting padding stops the view from being
                    // shifted twice. Example, landscape collapse, width 400: newsEndX -200 gives
                    // padding 200 on both sides of the inner slider.
                    news.setAnimation(null);

                    setMargins(news, newsEndX + i, -newsEndX, !expand_); // reset animation and add margins
                }
            });
            news.startAnimation(newsAnim);
            news.setVisibility(View.VISIBLE);

            setActionButton(R.id.expand);
            setActionButtonVisibility(R.id.expand, true);

            View expand_button = findViewById(R.id.expand);
            int marginLeft = ViewUtils.getMarginLeft(expand_button);
            int offset = getResources().getDimensionPixelSize(R.dimen.float_button_radius);
            // The expand button follows with the list's interpolator and duration. It moves to
            // width - marginLeft - offset and turns 180° when expanded, and returns to 0 and 0°
            // when collapsed.
            expand_button.animate().setInterpolator(anim.getInterpolator()).setDuration(anim.getDuration()).translationX(expand ? width - marginLeft - offset : 0f).rotation(expand ? 180f : 0f).start();

            // Favorite and tags buttons are shown only while the list is expanded.
            setActionBarButtonVisibility(R.id.favorite, expand && m_tag.isFavoritable());
            setActionBarButtonVisibility(R.id.tags, expand && m_tag.isTaggable());
        }
    }

    private void setMargins(View view, int left, int right, boolean fill_parent)
    {
        // Sets padding, not margins. With fill_parent the view itself gets no padding and its
        // inner slider gets left and right; otherwise the reverse.
        view.setPadding(fill_parent ? 0 : left, 0, fill_parent ? 0 : right, 0);
        view.findViewById(R.id.slider).setPadding(fill_parent == false ? 0 : left, 0, fill_parent == false ? 0 : right, 0);
    }

    private boolean isListExpanded()
    {
        // Expanded means the flow view is visible, and only list mode can report true.
        if (isList())
        {
            final View list = findViewById(R.id.flow);
            return list.getVisibility() == View.VISIBLE;
        }
        return false;
    }

    private void _postDelayed(Runnable task, long delay)
    {
        // Keeps at most one pending runnable: any earlier one is removed first, and a null task
        // only cancels.
        if (m_lastMessage != null)
        {
            m_handler.removeCallbacks(m_lastMessage);
            m_lastMessage = null;
        }
        if (task != null)
        {
            m_handler.postDelayed(task, delay);
            m_lastMessage = task;
        }
    }

    private void setGallery(Tag tag, boolean enabled)
    {
        // Stored through API. onClick then calls recreate so onCreate picks a new m_type.
        API.setGalleryTagId(this, tag.id, enabled);
    }

    private boolean isGallery()
    {
        return m_tag.isGallery();
    }

    @Override
    protected void onPause()
    {
        // Lets onResume report the current article again.
        m_newsId = -1;
        super.onPause();
    }

    public void setCurrentIndex(int currentIndex)
    {
        // Jumps to the index without animation only when it differs, then collapses an expanded
        // list in portrait.
        ViewSlider slider = (ViewSlider) findViewById(R.id.slider);
        if (slider.getCurrentViewIndex() != currentIndex) slider.setCurrentView(currentIndex); // prevent animation

        if (isLandscape() == false && isListExpanded())
        {
            setListExpand(false, 300);
        }
    }

    private void setSelection(final ListView list, int index)
    {
        // Highlights the item in the list's FlowAdapter and scrolls only when the selection
        // changes. An item at or above the first visible row goes to the top. One at or below the
        // last visible row is placed near the bottom, using the first child's height as an
        // estimate. Anything in between keeps its current top.
        FlowAdapter adapter = (FlowAdapter) list.getAdapter();

        if (adapter.getSelectedItemPosition() != index)
        {
            adapter.setSelection(index);

            if (index <= list.getFirstVisiblePosition())
            {
                list.setSelectionFromTop(index, 0);
            }
            else
            if (index >= list.getLastVisiblePosition())
            {
                int y = list.getHeight();
                View child = list.getChildAt(0);
                list.setSelectionFromTop(index, y - (child == null ? 0 : child.getHeight()));
            }
            else
            {
                View view = list.getChildAt(index-list.getFirstVisiblePosition());
                list.setSelectionFromTop(index, view.getTop());
            }
        }
    }

    @Override
    protected void onFontSizeChanged()
    {
        // Redraws with the new font size through the flow task.
        notifyDataSetChanged();
    }

    private void notifyDataSetChanged()
    {
        // Needs m_flow, so it must not run after onDestroy has set it to null.
        m_flow.touch(true);
    }

    /*
     * Adverts
     */
    @Override
    public void onViewChanged(int index)
    {
        // Index -1 means no article. With an article, the counter shows index+1 of m_tag.count,
        // e.g. index 0 of 20 shows 1/20. Share, read state, NFC, banner and affiliation then
        // follow the new article. Stats is skipped while paused because onResume reports instead.
        if (index != -1)
        {
            m_news = m_adapter.getItem(index);
        }
        else
        {
            m_news = null;
        }

        setActionBarVisibility(true);

        if (m_news != null)
        {
            if (m_news.section != null)
            {
                setActionBarTitle(m_tag.name, m_news.section.name);
            }

            setActionBarCounter(index+1, m_tag.count);
            setActionButtonVisibility(R.id.share, m_news.isShareable(m_tag));
            setActionButtonVisibility(R.id.expand, true);

            readNews(m_news, m_tag);

            if (isPaused() == false)
            {
                Stats_onOpenNews(m_news, m_tag);
            }

            setNdefPushMessage(getUri(m_tag, m_news)); // share News by NFC

            // Advert targeting uses the article's tags with m_tag placed first.
            ArrayList<Tag> tags = new ArrayList<>(m_news.tags);
            tags.add(0, m_tag);

            setupAdvert(R.id.banner, API.filterAdverts(this, m_news.adverts, "Bottom"), tags, false); // updated on flick
            ViewSlider slider = (ViewSlider) findViewById(R.id.slider);
            ArrayList<Advert> adverts = API.filterAdverts(this, m_news.adverts, "HTMLInjection");
            setupAffiliation(slider.getCurrentView(), R.id.affiliation, adverts, m_news); // updated on flick
        }
        else
        {
            setActionBarCounter(0, 0);

            // An index with no article asks the flow for more items. Skipping -1 prevents an
            // update loop.
            if (m_flow != null && index != -1) // prevent update loop
            {
                m_flow.update(true);
            }

            setNdefPushMessage(getUri(m_tag, null));
            setupAdvert(R.id.banner, null, null, false); // hide
        }

        // The list selection always follows the slider, and comments are refreshed except for tag
        // id -1002. Calling onClick(R.id.speak) restarts speech with the newly shown article.
        ListView list = (ListView) findViewById(R.id.list);
        setSelection(list, index);

        if (m_tag.id != -1002) // saved flow
        {
            m_adapter.updateComments();
        }

        if (isSpeaking())
        {
            onClick(R.id.speak);
        }
    }

    private void Stats_onOpenNews(News news,  Tag tag)
    {
        // Repeats for the same article id are dropped until onPause resets m_newsId.
        if (news.id != m_newsId)
        {
            Stats.onOpenNews(news, tag);

            m_newsId = news.id;
        }
    }

    /*
     * Menu
     */
    @Override
    public boolean onNavigateUp()
    {
        // The up button uses the same routing as back, with back false.
        navigateUp(false);
        return true;
    }

    private void navigateUp(boolean back)
    {
        // Back with the drawer open only closes the drawer. Back finishes unless a forced up
        // applies, and a forced back finishes for up as well. Otherwise an article with mag
        // enabled goes up to this flow, and anything else goes up to home.
        if (back && isNavigationDrawerOpened())
        {
            closeNavigationDrawer();
        }
        else
        if (back && shouldForceNavigateUp() == false || shouldForceBack())
        {
            finish();
        }
        else
        if (isNews() && isMagEnabled())
        {
            navigateUpTo(FlowActivity.class, m_tag);
        }
        else
        {
            navigateUpTo(HomeActivity.class);
        }
    }

    private boolean shouldForceBack()
    {
        // Forced back applies for isMinus1() or when the source is "trending".
        return isMinus1() || "trending".equals(getSource());
    }

    private boolean shouldForceNavigateUp()
    {
        // Forced up applies to sources ending in "notification" and to "widget".
        return getSource() != null && getSource().endsWith("notification") || "widget".equals(getSource());
    }

    @Override
    protected void onCreateMenuItems(Menu menu)
    {
        // Flow items appear outside article mode, or while the article list is expanded. The
        // filter submenu needs the flow to hold m_tag itself and checks the entry that matches
        // m_index: 1, 2, 3 or 0x0101.
        if (isNews() == false || isListExpanded())
        {
            if (m_tag.isFilterable() && m_flow.getTag() == m_tag) // main flow only
            {
                SubMenu submenu = addSubMenu(menu, R.id.filter_by, R.string.filter_by);

                addCheckableMenuItem(submenu, R.id.filter_by_date, R.string.filter_by_date, m_index == 1);
                addCheckableMenuItem(submenu, R.id.filter_by_rate, R.string.filter_by_rate, m_index == 2);

                if (TagNav.isEnabled(this) && TagNav.isTrained(this))
                {
                    addCheckableMenuItem(submenu, R.id.filter_by_interest, R.string.filter_by_interest, m_index == 3);
                }
                if (m_tag.isVideos() == false)
                {
                    addCheckableMenuItem(submenu, R.id.filter_by_video , R.string.filter_by_video, m_index == 0x0101);
                }

                submenu.setGroupCheckable(1, true, true);
            }
            if (m_tag.isNotifiable() && (m_tag.isFake() || isFavorite(m_tag)))
            {
                addCheckableMenuItem(menu, R.id.notifs, R.string.options_notifs, hasNotifications(m_tag));
            }
            if (m_tag.isExtendable() && API.getLinks(this, null).size() > 0)
            {
                addMenuItem(menu, R.id.extend, R.string.options_extend);
            }
            if (m_tag.isRSS())
            {
                addCheckableMenuItem(menu, R.id.gallery, R.string.options_gallery, m_tag.isPhotos());
            }
            if (m_tag.isOfflinable())
            {
                // Offline saving is disabled while there is no connection.
                addMenuItem(menu, R.id.offline, R.string.options_offline).setEnabled(HttpClient.isConnected(this));
            }
        }
        if (isNews() && m_news != null)
        {
            if (m_news.isSaveable(m_tag))
            {
                addCheckableMenuItem(menu, R.id.save, R.string.options_save, isSavedNews(m_news));
            }
            if (m_tag.id == -1002)
            {
                addMenuItem(menu, R.id.save, R.string.options_delete);
            }
            if (isSpeaking() == false)
            {
                addMenuItem(menu, R.id.speak, R.string.options_speak);
            }
            else
            {
                addMenuItem(menu, R.id.stop , R.string.options_stop);
            }

            if (m_news.isLinkifiable(m_tag) && isChina() == false)
            {
                addCheckableMenuItem(menu, R.id.links, R.string.options_links, hasLinks());
            }
        }
        if (isGallery() == false && (isChild() == false || isBlackByDefault() == false))
        {
            addCheckableMenuItem(menu, R.id.night, R.string.options_night, isNightMode());
        }
        if (isNews() || isMag())
        {
            addMenuItem(menu, R.id.fonts, R.string.options_fonts);
        }
        if (isNews() && m_news != null)
        {
            Provider provider = getProvider(m_news.provId);
            if (provider != null && provider.isFilterable())
            {
                if (m_tag.id != -1002)
                {

                    // The menu title is used as a format string with the article's provider name
                    // filled in.
                    MenuItem item = addCheckableMenuItem(menu, R.id.filter, R.string.options_filter, isFiltered(provider));
                    item.setTitle(String.format(item.getTitle().toString(), m_news.provName));
                }
            }

            // The push item appears only when the "debug" preference is on.
            boolean DEBUG = getSharedPreferences().getBoolean("debug", false);
            if (DEBUG && m_news.isPushable(m_tag))
            {
                addMenuItem(menu, R.id.push, R.string.tag_breaking_news);
            }
        }

        if (isPremium() == false)
        {
            if (m_tag.isAdvertisable())
            {
                addMenuItem(menu, R.id.report, R.string.options_report);
            }
        }
    }

    @Override
    protected boolean onClick(int id)
    {
        // Returns true for handled ids; anything else returns false so the caller can handle it.
        switch (id)
        {
            case R.id.extend:
                showExtend(m_tag);
                break;
            case R.id.favorite:
                if (isFavorite(m_tag) == false)
                {
                    addFavorite(m_tag);
                    Stats.onAddFavorite(m_tag);

                    makeToast(getString(R.string.favorite_added));
                }
                else
                {
                    removeFavorite(m_tag);
                    Stats.onRemoveFavorite(m_tag);

                    makeToast(getString(R.string.favorite_removed));
                }
                setActionBarButtonChecked(R.id.favorite, isFavorite(m_tag));
                break;
            case R.id.filter:
                if (m_news != null)
                {
                    Provider provider = getProvider(m_news.provId);
                    // Toggles the provider: a filtered provider is selected again, any other is
                    // unselected. The resulting filter is then sent to API.
                    if (isFiltered(provider)) // toggle
                    {
                        selectProvider(provider);
                        Stats.onSelectProvider(provider);

                        makeToast(getString(R.string.provider_selected, m_news.provName));
                    }
                    else
                    {
                        unselectProvider(provider);
                        Stats.onUnselectProvider(provider);

                        makeToast(getString(R.string.provider_unselected, m_news.provName));
                    }
                    API.updateFilter(this, getFilter());
                }
                break;
            case R.id.filter_by_date:
                setFilter(1);
                 break;
            case R.id.filter_by_rate:
                 setFilter(2);
                 break;
             case R.id.filter_by_interest:
                setFilter(3);
                break;
            case R.id.filter_by_video:
                setFilter(0x0101);
                break;
            case R.id.fonts:
                showFontChooser();
                break;
            case R.id.gallery:
                // Toggles gallery mode and then recreates the activity, because the layout and
                // m_type are fixed in onCreate.
                setGallery(m_tag, m_tag.isPhotos() == false);
                recreate();
                break;
            case R.id.links:
                setLinks(hasLinks() == false);
                break;
            case R.id.night:
                setNightMode(isNightMode() == false);
                break;
            case R.id.notifs:
                if (hasNotifications(m_tag) == false)
                {
                    setNotifications(m_tag, true);
                    Stats.onActivateNotification(m_tag);

                    makeToast(getString(R.string.notif_added));
                }
                else
                {
                    setNotifications(m_tag, false);
                    Stats.onDesactivateNotification(m_tag);

                    makeToast(getString(R.string.notif_removed));
                }
                break;
            case R.id.offline:
                Offline.saveFlow(this, m_tag);
                break;
            case R.id.push:
                if (m_news != null) pushNews(m_news);
                break;
            case R.id.rate:
                if (m_news != null) showMoods(m_news);
                break;
            case R.id.report:
                HelpActivity.showConversation(this, isNews() ? "article" : isGallery() ? "gallery" : isMag() ? "mag" : "list");
                break;
            case R.id.save:
                if (m_news != null)
                {
                    // Toggles the saved state, then touches the flow so its views update.
                    if (isSavedNews(m_news) == false)
                    {
                        saveNews(m_news);
                        Stats.onSaveNews(m_news);

                        makeToast(getString(R.string.news_saved));
                    }
                    else
                    {
                        Stats.onDeleteNews(m_news);
                        makeToast(getString(R.string.news_deleted));

                        deleteNews(m_news);
                    }
                    notifyDataSetChanged();
                }
                break;
            case R.id.share:
                if (m_news != null)
                {
                    startActivity(ShareActivity.class, m_news);
                }
                break;
            case R.id.slideshow:
                startActivity(SlideShowActivity.class, m_tag);
                break;
            case R.id.speak:
                // Reads the title, a blank line and the HTML-stripped description, using the
                // locale API gives for the tag and the article.
                if (m_news != null) startSpeak(m_news.title + "\n\n" + Html.stripHtml(m_news.desc), API.getLocale(m_tag, m_news));
                break;
            case R.id.stop:
                if (m_news != null) stopSpeak(false);
                break;
            case R.id.tags:
                startActivity(CloudActivity.class, m_tag);
                break;

            case R.id.image:
                if (m_news != null)
                {
                    if (m_news.isVideo())
                    {
                        playVideo(m_news, m_tag, m_index);
                    }
                    else
                    {
                        startActivity(GalleryActivity.class, m_news, m_tag, 0);
                    }
                }
                break;
            case R.id.reply:
            case R.id.comment:
                if (m_news != null)
                {
                    showComments(m_news, m_adapter);
                }
                break;
            case R.id.advert:
                if (m_news != null)
                {
                    NativeAds.showInformation(m_news);
                }
                break;
            case R.id.more:
                if (m_news != null)
                {
                    Stats.onOpenLink(m_news);

                    openBrowser(m_news.link);
                }
                break;

            case R.id.expand:
                // Inverts the current expand state over 300 ms.
                setListExpand((isListExpanded() == false), 300);
                break;

            default:
                return false;
        }
        return true;
    }

    @Override
    public void onBackPressed()
    {
        // Back uses the same routing as up, with back true.
        navigateUp(true);
    }

    @Override
    public void onSearchPressed()
    {
        startActivity(SearchActivity.class);
    }

    @Override
    public void onNewsSaved(News news)
    {
        // Only the flow for tag id -1002 follows saves: count and both adapters are updated. The
        // article adapter exists only in article mode.
        if (m_tag.id == -1002) // saved flow
        {
            m_tag.count++;

            m_flow.m_adapter.add(news);
            if (m_adapter != null) m_adapter.add(news);
        }
    }

    @Override
    public void onNewsDeleted(News news)
    {
        // Mirror of onNewsSaved: count and both adapters shrink for tag id -1002.
        if (m_tag.id == -1002) // saved flow
        {
            m_tag.count--;

            m_flow.m_adapter.remove(news);
            if (m_adapter != null) m_adapter.remove(news);
        }
    }

    @Override
    public void onNewsRated(News item, int rate)
    {
        // Copies the new ratings into the flow's matching item, stopping at the first id match.
        // Only survey articles in article mode trigger a redraw.
        for (News news : m_flow.getItems())
        {
            if (news != null && news.id == item.id)
            {
                news.ratings =  item.ratings;
                news.rates   =  item.rates;
                break;
            }
        }

        if (isNews() && item.isSurvey()) // to simply update real-time
        {
            m_flow.touch(false);
        }
    }

    @Override
    public void onNewsUnrated(News item, int rate)
    {
        // Unrating reuses the same copy of ratings.
        onNewsRated(item, rate);
    }

    /*
     * Activity commons
     */
    @Override
    protected Object onRetainInstanceState()
    {
        // Keeps the loaded items across recreation, but only when there are any. A null tells
        // onCreate to load again.
        return m_flow != null && m_flow.getCount() > 0 ? m_flow.getItems() : null;
    }

    @Override
    protected void onSaveInstanceState(Bundle outState)
    {
        // Writes the keys onCreate reads back: count, currentFilter, currentTab, currentIndex,
        // currentId, currentPage and, in article mode only, expand. The list and workspace are
        // looked up without null checks.
        outState.putInt("count", m_tag.count);
        outState.putInt("currentFilter", m_index);

        SliderTabStrip tabs = getTabsBar();
        if (tabs != null)
        {
            outState.putInt("currentTab", tabs.getCurrentTab());
        }

        ListView list = (ListView) findViewById(R.id.list);
        list.onSaveInstanceState(outState);

        ViewSlider slider = (ViewSlider) findViewById(R.id.slider);
        if (slider != null)
        {
            outState.putInt("currentIndex", slider.getCurrentViewIndex());
        }

        outState.putInt("currentId", m_news != null ? m_news.id : 0);
        outState.putInt("currentPage", ((Workspace) findViewById(R.id.workspace)).getCurrentPageIndex());

        if (isNews())
        {
            outState.putBoolean("expand", isListExpanded());
        }

        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onSavePreferences(SharedPreferences.Editor editor)
    {
        // Writes the same keys that onCreate and onResume read for the current mode. Article mode
        // also stores "expand", which onCreate reads when mag is enabled.
        if (isNews() == false) // list / flow
        {
            editor.putInt("count", m_count);
            editor.putBoolean("changes", m_changes);
            editor.putBoolean("tutorial2", m_tutorial);
            editor.putBoolean("tutorial3", m_tutorial2);
            editor.putBoolean("trained", m_trained);
            editor.putBoolean("videos", m_videos);
            editor.putBoolean("crouton", m_crouton);
            editor.putBoolean("rss", m_rss);
        }
        else // news / article
        {
            editor.putInt("count2", m_count);
            editor.putLong("later", m_later);
            editor.putBoolean("tutorial", m_tutorial);
            editor.putBoolean("account", m_account);
            editor.putBoolean("expand", isListExpanded());
        }

        super.onSavePreferences(editor);
    }


}
