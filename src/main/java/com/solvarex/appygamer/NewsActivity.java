/*
 * Shows one tag's news articles as swipeable pages in a ViewSlider, fed by a NewsAdapter that a
 * FlowTask fills and extends as the reader nears the end. onCreate unpacks the tag, index, an
 * optional preloaded list and a start position from params, or restores them after recreation from
 * the retained list and the Bundle. Each page change updates the toolbar, counter, adverts, stats
 * and NFC message, while scrolling feeds both neighbouring pages to a ScrollHandler. Launch
 * counters kept in preferences pick at most one of a notification hint, tutorial, account prompt
 * or rating dialog per launch. Observer callbacks keep the list and ratings in step with saves,
 * deletes and ratings made elsewhere.
 */
package com.solvarex.appygamer;

import android.content.SharedPreferences;
import android.ext.text.Html;
import android.ext.widget.AlertUtils;
import android.ext.widget.Scrollable;
import android.ext.widget.ViewSlider;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import com.solvarex.appygamer.accounts.AccountManager;
import com.solvarex.appygamer.adapters.NewsAdapter;
import com.solvarex.appygamer.advert.NativeAds;
import com.solvarex.appygamer.cms.API;
import com.solvarex.appygamer.cms.Advert;
import com.solvarex.appygamer.cms.Event;
import com.solvarex.appygamer.cms.News;
import com.solvarex.appygamer.cms.Provider;
import com.solvarex.appygamer.cms.Tag;
import com.solvarex.appygamer.stats.Stats;
import com.solvarex.appygamer.tasks.FlowTask;
import com.solvarex.appygamer.widget.RatingDialog;
import com.solvarex.appygamer.widget.ScrollHandler;

import java.util.ArrayList;

public class NewsActivity extends BaseActivity implements ViewSlider.OnScrollChangedListener,
        ViewSlider.OnViewChangeListener, BaseActivity.NewsObserver {
    /**
     * Set once the account prompt has been shown, and persisted under "account" so the prompt is
     * not repeated.
     */
    private boolean m_account;
    
    private NewsAdapter m_adapter;
    /**
     * Launch counter, incremented once per onCreate and written back in onSavePreferences.
     */
    private int          m_count;
    /**
     * Loads articles into m_adapter; it is null after onDestroy, which is why every use checks for
     * null first.
     */
    private FlowTask       m_flow;
    private int          m_index;
    /**
     * Time in epoch milliseconds after which the notification hint may return; 0 means no time was
     * set, and Long.MAX_VALUE means the hint never comes back.
     */
    private long         m_later;
    /**
     * Article on the current page, or null on the trailing placeholder page or when there is no
     * page.
     */
    private News          m_news;
    /**
     * Id of the last article reported to Stats; -1 means none, so the next article is always
     * reported.
     */
    private int         m_newsId = -1;
    /**
     * One-shot flag read and cleared by the next onStart.
     */
    private boolean       m_refresh;
    private Tag               m_tag;
    private boolean    m_tutorial;

    /**
     * Created lazily on the first scroll callback.
     */
    private ScrollHandler SCROLL_HANDLER = null;

    @Override
    protected void onCreate(Bundle savedInstanceState, Object[] params) {
        // params hold the tag, the start index and a list that may be null; an optional fourth and
        // fifth entry give the slider position and the current article id.
        m_tag = (Tag) params[0];
        m_index = (Integer) params[1];
        
        @SuppressWarnings("unchecked")
        ArrayList<News> flow = (ArrayList<News>) params[2];
        
        // Without the optional entries the position defaults to -1 and the article id to 0.
        int currentIndex = params.length > 3 ? ((Integer)params[3]) : -1;
        int currentId = params.length > 4 ? ((Integer)params[4]) : 0;
        
        // When we rotate our device, savedInstanceState is not null and we must
        // restore data manually.
        if (savedInstanceState != null) {
            // The list comes from onRetainInstanceState, which returns null when the FlowTask had
            // nothing loaded; the load below then starts from scratch.
            flow = (ArrayList<News>) getRetainedInstanceState();
            m_tag.count = savedInstanceState.getInt("count");
            currentIndex = savedInstanceState.getInt("currentIndex", -1);
            currentId = savedInstanceState.getInt("currentId");
        } else if (m_tag.count == -1 && flow != null) {
            // A null entry is appended as the trailing placeholder page and is left out of the
            // count; five articles become a list of six with count 5. The contains check keeps a
            // second placeholder out.
            if (!flow.contains(null)) flow.add(null);
            m_tag.count = flow.size() - 1;
        }
        
        if (isNightMode()) {
            // The theme must be set before setContentView, or the layout inflates with the default
            // theme.
            setTheme(R.style.Theme_Black_Toolbar);
        }
        setupNavigationDrawer(m_tag);
        setContentView(R.layout.news);
        
        setActionBarCounterVisibility(isTablet());
        setActionBarButton(R.id.tags, 1, R.string.options_tags, R.drawable.ic_btn_tags);
        
        final Event event = API.getEvent(m_tag);
        if(event != null && event.headerUrl != null) {
            setActionBarHeader(event.headerUrl, event.headerInverseUrl);
        }else{
            setActionBarTitle(m_tag.name, m_tag.getSubtitle(this, -m_index));
        }
        
        setActionButton(R.id.share);
        setActionButtonVisibility(R.id.share, true);
        
        m_adapter = new NewsAdapter(this, m_tag, flow);
        final ViewSlider slider = (ViewSlider) findViewById(R.id.slider); {
            slider.setOnViewChangeListener(this);
            slider.setOnScrollChangedListener(this);
            // currentIndex is -1 when neither params nor the saved state gave a position.
            slider.setAdapter(m_adapter, currentIndex);
        }
        // The FlowTask shares m_adapter with the slider, so items it loads appear as pages.
        m_flow = new FlowTask(this, m_tag, m_index, 4, m_adapter, currentId);
        // Start loading when no news were handed over.
        if (flow == null) {
            m_flow.execute();
        }
        
        // On a first launch that was not started for a result, refresh the
        // news we already have.
        if (savedInstanceState == null && getCallingActivity() == null && flow != null) {
            // Makes the first onStart call update(false) on the handed-over list once, instead of
            // only touching it.
            m_refresh = true;
        }
        
        // Show some tutorials at first launchs.
        final SharedPreferences prefs = getPreferences();
        // Adds one to the stored count, so the second launch sees 2 and the third sees 3.
        m_count = prefs.getInt("count", 0) + 1;
        m_later = prefs.getLong("later", 0L);
        m_tutorial = prefs.getBoolean("tutorial", false);
        m_account = prefs.getBoolean("account", false);
        
        // Each prompt below checks and sets this flag, so no more than one prompt is shown per
        // launch.
        boolean tutorial = false;
        final Tag tag = getFakeFavorite(-1003);
        
        // Stop reminding once notifications are already enabled.
        final boolean later = m_later != 0L && m_later < System.currentTimeMillis();
        if (later) {
            if (hasNotifications(tag)) {
                m_later = Long.MAX_VALUE;
            }
        }
        
        // Show notification hint after second launch or if long has passed.
        if (!tutorial && (m_count == 2 || later)) {
            if (!hasNotifications(tag)) {
                showDialog(AlertUtils.createDialog(this, null, 
                        getString(R.string.tuto_notifs, getAppName()).replace("@s", getString(android.R.string.ok)),
                        getString(android.R.string.ok), getString(android.R.string.cancel),
                        getString(R.string.never_again), false, new AlertUtils.AlertListener() {
                            @Override
                            protected void onOk() {
                                setNotifications(tag, true);
                                
                                Stats.onActivateNotification(tag);
                                Stats.onOpenDialog("notifications", "OK");
                                
                                m_later = Long.MAX_VALUE;
                            }
                            
                            @Override
                            protected void onCancel() {
                                Stats.onOpenDialog("notifications", isChecked() ? "Never again" : "Cancel");
                                
                                // Remind again in 30 days.
                                m_later = isChecked() ? Long.MAX_VALUE : System.currentTimeMillis() + 2592000000L;
                            }
                        }), "notifications");
                tutorial = true;
            }
        }
        // Show tutorial after third launch.
        if (!tutorial && !m_tutorial && m_count == 3) {
            startActivity(TutorialActivity.class, Integer.valueOf(7));
            // Persisted so the tutorial runs at most once even if the third launch is repeated
            // from stale preferences.
            m_tutorial = true;
            tutorial = true;
        }
        // Show account tutorial after tenth launch.
        if (!tutorial && !m_account && m_count == 10) {
            // If the user is already connected, m_account stays false, but the prompt still cannot
            // come back because it needs the count to equal exactly 10.
            if (!AccountManager.isConnected(this)) {
                showDialog(AlertUtils.createDialog(this, null,
                    getString(R.string.tuto_account), getString(android.R.string.ok), getString(android.R.string.cancel),
                    new AlertUtils.AlertListener() {
                        @Override
                        protected void onOk() {
                            NewsActivity.this.startActivity(AccountActivity.class);
                            Stats.onOpenDialog("registration", "OK");
                        }
                        
                        @Override
                        protected void onCancel() {
                            Stats.onOpenDialog("registration", "Cancel");
                        }
                    }), "registration");
                m_account = true;
                tutorial = true;
            }
        }
        // The rating dialog is only a fallback for launches that showed no other prompt.
        if (!tutorial && RatingDialog.shouldShow(this)) {
            RatingDialog.show(this);
        }
        // Paired with unregisterNewsObserver in onDestroy; delivers the onNews* callbacks below.
        registerNewsObserver(this);
    }
    
    @Override
    protected void onStart() {
        super.onStart();
        if (m_flow != null) {
            // The refresh requested in onCreate runs once, on the first start; every later start
            // only touches the task.
            if (m_refresh) {
                m_flow.update(false);
                m_refresh = false;
            } else {
                m_flow.touch(true);
            }
        }
    }
    
    @Override
    protected void onResume(boolean restart) {
        super.onResume(restart);
        if (m_news != null) {
            // Stats_onOpenNews skips an id it already reported, and onPause resets that id, so
            // each resume reports the shown article once.
            Stats_onOpenNews(m_news, m_tag);
        }
        
        final SharedPreferences prefs = getPreferences();
        // Taking the maximum, or OR for flags, keeps stored values newer than this instance's
        // copies from being lowered when onSavePreferences writes them back.
        m_count = Math.max(prefs.getInt("count", 0), m_count);
        m_later = Math.max(prefs.getLong("later", 0L), m_later);
        m_tutorial |= prefs.getBoolean("tutorial", false);
        m_account |= prefs.getBoolean("account", false);
    }
    
    @Override
    protected void onStop() {
        if (m_flow != null) {
            // Recycled on every stop and destroyed only in onDestroy, so a task recycled here is
            // still touched or updated again in onStart.
            m_flow.recycle();
        }
        super.onStop();
    }
    
    @Override
    protected void onDestroy() {
        unregisterNewsObserver(this);
        // Clears the NFC message set from the current article in onViewChanged.
        setNdefPushMessage(null);
        if (m_flow != null) {
            m_flow.destroy();
            m_flow = null;
        }
        super.onDestroy();
    }
    
    @Override
    public void onViewChanged(int position) {
        // A position of -1 means the slider has no current page.
        if (position != -1) {
            m_news = m_adapter.getItem(position);
        } else {
            m_news = null;
        }
        
        setActionBarVisibility(true);
        if (m_news != null) {
            if (m_news.section != null) {
                setActionBarTitle(m_tag.name, m_news.section.name);
            }
            // The counter is 1-based and the total leaves out the placeholder, so the third of
            // five articles shows 3 of 5.
            setActionBarCounter(position + 1, m_tag.count);
            
            setActionBarButtonVisibility(R.id.tags, m_news.isTaggable(m_tag));
            setActionButtonVisibility(R.id.share, m_news.isShareable(m_tag));
            
            readNews(m_news, m_tag);
            if (!isPaused()) {
                Stats_onOpenNews(m_news, m_tag);
            }
            
            setNdefPushMessage(getUri(m_tag, m_news));
            
            {
                // The tags are copied so that putting m_tag first for the advert call leaves the
                // article's own tag list unchanged.
                final ArrayList<Tag> tags = new ArrayList<Tag>(m_news.tags);
                tags.add(0, m_tag);
                setupAdvert(R.id.banner, API.filterAdverts(this, m_news.adverts, "Bottom"), tags, false);
                
                final ViewSlider slider = (ViewSlider) findViewById(R.id.slider);
                final ArrayList<Advert> filteredByAffil = API.filterAdverts(this, m_news.adverts, "HTMLInjection");
                // The affiliation block is injected into the view of the page now showing, not
                // into a neighbouring one.
                setupAffiliation(slider.getCurrentView(), R.id.affiliation, filteredByAffil, m_news);
            }
        } else {
            setActionBarCounter(0, 0);
            // A null item at a real position is the trailing placeholder, so reaching it asks the
            // FlowTask to load more.
            if (m_flow != null && position != -1) {
                m_flow.update(true);
            }
            setNdefPushMessage(null);
            setupAdvert(R.id.banner, null, null, false);
        }
        
        if (m_tag.id != -1002) {
            m_adapter.updateComments();
        }
        
        if (isSpeaking()) {
            // While speech is running, this restarts it with the newly shown article.
            onClick(R.id.speak);
        }
    }
    
    /**
     * Reports an article to Stats only when its id differs from the last one reported, so repeated
     * page or resume events don't count twice.
     */
    private void Stats_onOpenNews(News news, Tag tag) {
        if (news.id != m_newsId) {
            Stats.onOpenNews(news, tag);
            m_newsId = news.id;
        }
    }

    @Override
    protected void onPause() {
        // Forgetting the reported id makes the article count again after the next resume.
        m_newsId = -1;
        super.onPause();
    }
    
    @Override
    public void onScrollChanged(int page, float percent) {
        // Turns a backward offset into a forward one; page 3 at -0.25 becomes page 2 at 0.75, so
        // the handler always sees a move from page to page + 1.
        if (page > 0 && percent < 0.0F) {
            page--;
            percent = 1.0F - -percent;
        }
        
        if (SCROLL_HANDLER == null) {
            SCROLL_HANDLER = new ScrollHandler(this);
        }
        
        final ViewSlider slider = (ViewSlider) findViewById(R.id.slider);
        if (page >= 0 && page < slider.getViewCount()) {
            final View view0 = slider.getViewAt(page);
            if (view0 != null) {
                final Scrollable scroller0 = (Scrollable) view0.findViewById(R.id.scroller);
                final int offset0 = scroller0 != null ? scroller0.getScrollOffset() : 0;
                final View image0 = view0.findViewById(R.id.image);
                final boolean showImage0 = image0 != null && image0.getVisibility() == View.VISIBLE;
                
                // Without any forward progress or a following page, only the current page is
                // passed, with empty values for the second.
                if (percent <= 0.0F || page + 1 >= slider.getViewCount()) {
                    SCROLL_HANDLER.onScrollChanged(scroller0, offset0, showImage0 ? image0 : null, null, 0, null, 0.0F);
                } else {
                    final View view1 = slider.getViewAt(page + 1);
                    if (view1 != null) {
                        final Scrollable scroller1 = (Scrollable) view1.findViewById(R.id.scroller);
                        final int offset1 = scroller1 != null ? scroller1.getScrollOffset() : 0;
                        final View image1 = view1.findViewById(R.id.image);
                        final boolean showImage1 = image1 != null && image1.getVisibility() == View.VISIBLE;
                        
                        // Each page contributes its scroll offset and its image only when the
                        // image is visible, and percent tells how far the move has gone.
                        SCROLL_HANDLER.onScrollChanged(scroller0, offset0, showImage0 ? image0 : null, scroller1, offset1, showImage1 ? image1 : null, percent);
                    }
                }
            }
        }
    }
    
    @Override
    protected void onFontSizeChanged() {
        notifyDataSetChanged();
    }
    
    private void notifyDataSetChanged() {
        m_adapter.notifyDataSetChanged();
    }
    
    @Override
    public boolean onNavigateUp() {
    	// The toolbar Up button passes back=false, so it never just closes the drawer.
    	navigateUp(false);
        return true;
    }
    
    /**
     * With the back key, an open drawer is closed first, then the activity finishes unless the
     * launch source asks for Up. isMinus1 forces a plain finish for both keys; every other case
     * goes up to FlowActivity with the same tag.
     */
    private void navigateUp(final boolean back) {
    	if (back && isNavigationDrawerOpened()) {
    		closeNavigationDrawer();
        } else if ((back && !shouldForceNavigateUp()) || shouldForceBack()) {
        	finish();
        } else {
        	navigateUpTo(FlowActivity.class, m_tag);
        }
    }
    
    private boolean shouldForceBack() {
    	return isMinus1();
    }
    
    private boolean shouldForceNavigateUp() {
    	// Launches from a notification or a widget go to the article list instead of ending the
    	// activity.
    	return (getSource() != null && getSource().endsWith("notification")) || "widget".equals(getSource());
    }
    
    @Override
    protected void onCreateMenuItems(Menu menu) {
        if (m_news != null) {
            if (m_news.isSaveable(m_tag)) {
                addCheckableMenuItem(menu, R.id.save, R.string.options_save, isSavedNews(m_news));
            }
            if (m_tag.id == -1002) {
                // The delete entry reuses R.id.save, whose click handler deletes an article that
                // is already saved.
                addMenuItem(menu, R.id.save, R.string.options_delete);
            }
            if (!isSpeaking()) {
                addMenuItem(menu, R.id.speak, R.string.options_speak);
            } else {
                addMenuItem(menu, R.id.stop, R.string.options_stop);
            }
            if (m_news.isLinkifiable(m_tag) && !isChina()) {
                addCheckableMenuItem(menu, R.id.links, R.string.options_links, hasLinks());
            }
        }
        
        addCheckableMenuItem(menu, R.id.night, R.string.options_night, isNightMode());
        addMenuItem(menu, R.id.fonts, R.string.options_fonts);
        
        if (m_news != null) {
            final Provider provider = getProvider(m_news.provId);
            if (provider != null && provider.isFilterable() && m_tag.id != -1002) {
                final MenuItem item = addCheckableMenuItem(menu, R.id.filter, R.string.options_filter, isFiltered(provider));
                // The filter title holds a format placeholder that is filled with the provider's
                // name.
                item.setTitle(String.format(item.getTitle().toString(), m_news.provName));
            }
            final SharedPreferences prefs = getSharedPreferences();
            // The push entry is offered only when the "debug" preference is on.
            final boolean DEBUG = prefs.getBoolean("debug", false);
            if(DEBUG){
                if(m_news.isPushable(m_tag))
                    addMenuItem(menu, R.id.push, R.string.tag_breaking_news);
            }
        }
        if (!isPremium() && m_tag.isAdvertisable()) {
            addMenuItem(menu, R.id.report, R.string.options_report);
        }
    }
    
    @Override
    protected boolean onClick(final int id) {
        switch (id) {
            case R.id.filter: {
                if (m_news != null) {
                    final Provider provider = getProvider(m_news.provId);
                    // A filtered provider is selected again and an unfiltered one is filtered out;
                    // either way the new filter is then sent to the API.
                    if (isFiltered(provider)) {
                        selectProvider(provider);
                        
                        Stats.onSelectProvider(provider);
                        makeToast(getString(R.string.provider_selected, m_news.provName));
                    } else {
                        unselectProvider(provider);
                        
                        Stats.onUnselectProvider(provider);
                        makeToast(getString(R.string.provider_unselected, m_news.provName));
                    }
                    API.updateFilter(this, getFilter());
                }
                break;
            }
            case R.id.fonts: {
                showFontChooser();
                break;
            }
            case R.id.links: {
                setLinks(!hasLinks());
                break;
            }
            case R.id.night: {
                setNightMode(!isNightMode());
                break;
            }
            case R.id.push: {
                if (m_news != null) {
                    pushNews(m_news);
                }
                break;
            }
            case R.id.rate: {
                if (m_news != null) {
                    showMoods(m_news);
                }
                break;
            }
            case R.id.report: {
                HelpActivity.showConversation(this, "article");
                break;
            }
            case R.id.save: {
                if (m_news != null) {
                    if (!isSavedNews(m_news)) {
                        saveNews(m_news);
                        
                        Stats.onSaveNews(m_news);
                        makeToast(getString(R.string.news_saved));
                    } else {
                        Stats.onDeleteNews(m_news);
                        makeToast(getString(R.string.news_deleted));
                        deleteNews(m_news);
                    }
                    // The adapter redraws so the shown page reflects the new saved state.
                    notifyDataSetChanged();
                }
                break;
            }
            case R.id.share: {
                if (m_news != null) {
                    startActivity(ShareActivity.class, m_news);
                }
                break;
            }
            case R.id.speak: {
                if (m_news != null) {
                    // Speaks the title, a blank line, then the description with its HTML stripped,
                    // in the locale the API picks for this tag and article.
                    startSpeak(m_news.title + "\n\n" + Html.stripHtml(m_news.desc), API.getLocale(m_tag, m_news));
                }
                break;
            }
            case R.id.stop: {
                if (m_news != null) {
                    stopSpeak(false);
                }
                break;
            }
            case R.id.tags: {
                if (m_news != null) {
                    startActivity(CloudActivity.class, m_news);
                }
                break;
            }
            case R.id.image: {
                if (m_news != null) {
                    if (m_news.isVideo()) {
                        playVideo(m_news, m_tag, m_index);
                    } else {
                        startActivity(GalleryActivity.class, new Object[] { m_news, m_tag, 0 });
                    }
                }
                break;
            }
            case R.id.reply:
            case R.id.comment: {
                if (m_news != null) {
                    showComments(m_news, m_adapter);
                }
                break;
            }
            case R.id.advert: {
                if (m_news != null) {
                    NativeAds.showInformation(m_news);
                }
                break;
            }
            case R.id.more: {
                if (m_news != null) {
                    Stats.onOpenLink(m_news);
                    openBrowser(m_news.link);
                }
                break;
            }
            default: {
                return false;
            }
        }
        // Returning true marks the id as handled; unknown ids return false in the default branch.
        return true;
    }
    
    @Override
    public void onBackPressed() {
    	navigateUp(true);
    }
    
    @Override
    public void onSearchPressed() {
        startActivity(SearchActivity.class);
    }
    
    @Override
    public void onNewsSaved(final News news) {
        // Saved articles are mirrored only in the list of that tag, and the count moves with the
        // adapter so the toolbar counter stays correct.
        if (m_tag.id == -1002) {
            m_tag.count++;
            m_adapter.add(news);
        }
    }
    
    @Override
    public void onNewsDeleted(final News news) {
        if (m_tag.id == -1002) {
            m_tag.count--;
            m_adapter.remove(news);
        }
    }
    
    @Override
    public void onNewsRated(final News news, final int rate) {
        // Ratings are copied only when the event concerns the article now on screen.
        if (m_news != null && m_news.id == news.id) {
            m_news.ratings = news.ratings;
            m_news.rates = news.rates;
        }
    }
    
    @Override
    public void onNewsUnrated(final News news, final int rate) {
        // Unrating refreshes the same rating fields as rating.
        onNewsRated(news, rate);
    }
    
    @Override
    protected Object onRetainInstanceState() {
        // Whatever this returns is read back as the list in onCreate; null when nothing was
        // loaded, which leads to a fresh load.
        return m_flow != null && m_flow.getCount() > 0 ? m_flow.getItems() : null;
    }
    
    @Override
    protected void onSaveInstanceState(final Bundle outState) {
        // These keys are read back by onCreate when the activity is recreated.
        outState.putInt("count", m_tag.count);
        final ViewSlider slider = (ViewSlider) findViewById(R.id.slider);
        outState.putInt("currentIndex", slider.getCurrentViewIndex());
        outState.putInt("currentId", m_news != null ? m_news.id : 0);
        super.onSaveInstanceState(outState);
    }
    
    @Override
    protected void onSavePreferences(final SharedPreferences.Editor editor) {
        // Pairs with the reads in onCreate and onResume, which pick up these values on later
        // launches.
        editor.putInt("count", m_count);
        editor.putLong("later", m_later);
        editor.putBoolean("tutorial", m_tutorial);
        editor.putBoolean("account", m_account);
        super.onSavePreferences(editor);
    }
}
