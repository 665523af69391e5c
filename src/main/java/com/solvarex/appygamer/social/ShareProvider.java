/*
 * Builds the ordered list of share targets, either for a news item (type 0) or for the application
 * itself (type 1), and launches the chosen one with a filled-in ACTION_SEND intent. The app's own
 * share activities are added first, then every installed activity that accepts plain-text
 * ACTION_SEND. Each target is classified into a numeric share type that drives template filtering,
 * de-duplication, default ranking, display name and intent extras. The sorted list is cached per
 * type until the locale changes or a share starts. Call queryIntentActivities first, then pass one
 * of its ResolveInfo entries to startActivity, which also records a usage count that raises that
 * target's rank.
 */
package com.solvarex.appygamer.social;

import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.ext.os.AsyncTask;
import android.ext.preference.Preferences;
import android.ext.text.Html;
import android.ext.util.IntArray;
import android.ext.util.Log;
import android.net.Uri;
import android.view.Window;

import com.solvarex.appygamer.BaseActivity;
import com.solvarex.appygamer.DeepLinkActivity;
import com.solvarex.appygamer.R;
import com.solvarex.appygamer.cms.API;
import com.solvarex.appygamer.cms.News;
import com.solvarex.appygamer.stats.Stats;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Locale;
import java.util.Properties;

public class ShareProvider {
    /**
     * Shared template for every share intent; _startActivity clones it per share so the extras of
     * one share never leak into the static copy.
     */
    private static final Intent SHARE_INTENT;
    /**
     * Sorted target lists indexed by m_type, so m_type must be 0 or 1 or the indexing throws; an
     * entry is null when it must be rebuilt.
     */
    private static final ArrayList<ResolveInfo>[] CACHE = new ArrayList[2];
    /**
     * Locale the cached lists were built for; kept static alongside CACHE because locale decides
     * templates and default order.
     */
    private static Locale LOCALE = null;
    /**
     * Default ranking of share types when neither target has been used: a type's index is its
     * rank, so here 10 ranks first (0) and 4 second (1); types not listed get -1 and sort after
     * listed ones.
     */
    private static final int[] DEFAULT_ORDER = {10, 4, 3, 2, 8};
    private static final int[] DEFAULT_ORDER_CN = {13, 15, 12, 2};
    private static final int[] DEFAULT_ORDER_TW = {4, 3, 13, 15, 2};

    static {
        SHARE_INTENT = new Intent(Intent.ACTION_SEND);
        SHARE_INTENT.setType("text/plain");
    }

    private Context m_context;
    private int m_type;
    private ArrayList<String> MAILERS = null;
    private ArrayList<String> MESSENGERS = null;
    private SharedPreferences m_prefs = null;

    private boolean isChinese() {
        return BaseActivity.isChinese();
    }

    private boolean isChinese(boolean sc) {
        return sc ? BaseActivity.isSimplifiedChinese() : BaseActivity.isTraditionalChinese();
    }

    /**
     * Each in-app target is offered only when its API key is non-empty; WeChat and Weibo also need
     * the official app installed.
     */
    private boolean hasFacebook() {
        return !API.getString("facebook").equals("");
    }

    private boolean hasTwitter() {
        return !API.getString("twitter_key").equals("");
    }

    private boolean hasWeChat() {
        return !API.getString("wechat").equals("") && isInstalled("com.tencent.mm");
    }

    /**
     * Weibo additionally requires that the com.sina.weibog3 package is absent.
     */
    private boolean hasWeibo() {
        return !API.getString("weibo").equals("") && isInstalled("com.sina.weibo") && !isInstalled("com.sina.weibog3");
    }

    public ShareProvider(Context context, int type) {
        m_context = context;
        m_type = type;
    }

    /**
     * Returns the cached list for this instance's type, building it through _queryIntentActivities
     * when it is missing.
     */
    public ArrayList<ResolveInfo> queryIntentActivities() {
        // A locale change invalidates both lists, since hasTemplate and getDefaultPosition both
        // depend on the Chinese locale checks.
        if (!Locale.getDefault().equals(LOCALE)) {
            CACHE[0] = CACHE[1] = null;
            LOCALE = Locale.getDefault();
        }
        if (CACHE[m_type] == null) {
            ArrayList<ResolveInfo> resolveInfos = new ArrayList<>();
            for (ActivityItem activityItem : _queryIntentActivities()) {
                resolveInfos.add(activityItem.resolveInfo);
            }
            CACHE[m_type] = resolveInfos;
        }
        return CACHE[m_type];
    }

    /**
     * Merges in-app targets with system ACTION_SEND targets, keeping at most one entry per share
     * type except for targets from other packages, then sorts by usage and default order.
     */
    private ArrayList<ActivityItem> _queryIntentActivities() {
        ArrayList<ActivityItem> activityItems = new ArrayList<>();
        // In-app items are added first so that indexOf below finds them before any external app
        // with the same share type.
        addItem(activityItems, FacebookActivity.class, hasFacebook());
        addItem(activityItems, TwitterActivity.class, hasTwitter());
        addItem(activityItems, WeChatActivity.class, hasWeChat());
        addItem(activityItems, WeChatActivity.Moments.class, hasWeChat());
        addItem(activityItems, WeiboActivity.class, hasWeibo());

        for (ResolveInfo resolveInfo : m_context.getPackageManager().queryIntentActivities(SHARE_INTENT, 0)) {
            ActivityItem that = new ActivityItem(resolveInfo);
            if (hasTemplate(that.shareType)) {
                // ActivityItem.equals compares only share types, so this finds the first item
                // already holding this target's share type.
                int i = activityItems.indexOf(that);
                // No match, or the match is another package's activity (policy -1): the new target
                // is kept, so two external apps with one share type both stay listed.
                if (i == -1 || activityItems.get(i).policy == -1) {
                    activityItems.add(that);
                } else {
                    // removeDuplicateItem
                    switch (activityItems.get(i).policy) {
                        // Policy 0 (own TwitterActivity) yields to the external app of the same
                        // type; e.g. com.twitter.android in news mode gets type 3, replaces
                        // TwitterActivity; policy 1 keeps the in-app item and drops the external
                        // one.
                        case 0:
                            activityItems.set(i, that);
                            break;
                        default:
                            break;
                    }
                }
            }
        }
        Collections.sort(activityItems, new ActivityComparator());
        return activityItems;
    }

    /**
     * makeItem throws a RuntimeException if activityClass is not a component of this package, so
     * only call it for declared activities.
     */
    private void addItem(ArrayList<ActivityItem> activityItems, Class activityClass, boolean enabled) {
        if (enabled) {
            ActivityItem activityItem = makeItem(activityClass);
            if (hasTemplate(activityItem.shareType)) {
                activityItems.add(activityItem);
            }
        }
    }

    /**
     * Fetches the share template for a share type; for types 4, 13 and 15 the URL of media i is
     * added as "Media" when the news has more than i media entries.
     */
    private Properties getTemplate(int shareType, News news, int i) {
        Properties properties;
        try {
            properties = API.getTemplate(m_context, shareType, news);
            switch (shareType) {
                case 4:
                case 13:
                case 15:
                    if (news.medias.size() > i) {
                        properties.setProperty("Media", news.medias.get(i).url);
                    }
                    break;
            }
        } catch (Exception e) {
            Log.e(e);
            properties = null; // ActivityItem.shareType = -1
        }
        return properties;
    }

    /**
     * Decides which share types are offered in the current locale: 6 and 7 only outside Simplified
     * Chinese, 9 only in Simplified Chinese, 11 and 14 in any Chinese locale, -1 never, and every
     * other type always.
     */
    private boolean hasTemplate(int shareType) {
        boolean hasTemplate;
        switch (shareType) {
            case 6:
                hasTemplate = isChinese(true) ? false : true;
                break;
            case 7:
                hasTemplate = isChinese(true) ? false : true;
                break;
            case 9:
                hasTemplate = isChinese(true) ? true : false;
                break;
            case 11:
                hasTemplate = isChinese();
                break;
            case 14:
                hasTemplate = isChinese();
                break;
            case -1:
                hasTemplate = false;
                break;
            default:
                hasTemplate = true;
                break;
        }
        return hasTemplate;
    }

    /**
     * Points the intent at the chosen component and fills its extras according to the share type,
     * using template properties and deep links tagged with a source name.
     */
    private void updateIntent(Intent intent, ActivityItem activityItem, News news, int i) {
        intent.setClassName(activityItem.packageName, activityItem.className);
        Properties properties = getTemplate(activityItem.shareType, news, i);
        // With no template the type becomes -1, so the switch takes the default branch, which
        // never reads properties and cannot hit the null.
        if (properties == null) {
            activityItem.shareType = -1;
        }
        switch (activityItem.shareType) {
            case 1:
            case 2:
                intent.putExtra(Intent.EXTRA_SUBJECT, properties.getProperty("Title"));
                intent.putExtra(Intent.EXTRA_TEXT, properties.getProperty("Description"));
                break;
            case 3:
            case 7:
                intent.putExtra(Intent.EXTRA_TEXT, properties.getProperty("Title"));
                break;
            // Types 8, 10 and 16 only arise when m_type is 0 (getShareType maps them to -1
            // otherwise), so these branches read news.shareLink without a null check.
            case 10:
                String whatsappTitle = properties.getProperty("Title");
                String whatsapp = DeepLinkActivity.withSource(m_context, news.shareLink, "whatsapp");
                intent.putExtra(Intent.EXTRA_TEXT, new StringBuilder().append(whatsappTitle).append(" ").append(whatsapp).toString());
                break;
            case 20:
                intent.putExtra(Intent.EXTRA_TEXT, new StringBuilder().append(properties.getProperty("Title")).append(" ").append(properties.getProperty("Link")).toString());
                break;
            case 16:
                String smsTitle = properties.getProperty("Title");
                String sms = DeepLinkActivity.withSource(m_context, news.shareLink, "sms");
                intent.putExtra(Intent.EXTRA_TEXT, new StringBuilder().append(smsTitle).append(" ").append(sms).toString());
                break;
            case 4:
            case 6:
                intent.putExtra(Intent.EXTRA_SUBJECT, properties.getProperty("Title"));
                // For an application share there is no news, so the template's Link is sent
                // instead of a news deep link.
                intent.putExtra(Intent.EXTRA_TEXT, news != null ? DeepLinkActivity.withSource(m_context, news.shareLink, "facebook") : properties.getProperty("Link"));
                intent.putExtra("social.intent.extra.CAPTION", properties.getProperty("Provider"));
                intent.putExtra("social.intent.extra.DESCRIPTION", properties.getProperty("Description"));
                intent.putExtra("social.intent.extra.MEDIA", properties.getProperty("Media"));
                break;
            case 8:
                intent.putExtra(Intent.EXTRA_TEXT, properties.getProperty("Title"));
                intent.putExtra("com.google.android.apps.plus.CONTENT_URL", DeepLinkActivity.withSource(m_context, news.shareLink, "googleplus"));
                break;
            case 11:
            case 13:
                intent.putExtra("social.intent.extra.TITLE", (news != null) ? news.title : "");
                intent.putExtra("social.intent.extra.DESCRIPTION", (news != null) ? Html.stripHtml(news.desc) : "");
                intent.putExtra(Intent.EXTRA_TEXT, properties.getProperty("Title"));
                intent.putExtra("social.intent.extra.MEDIA", properties.getProperty("Media"));
                intent.putExtra("social.intent.extra.LINK", news != null ? DeepLinkActivity.withSource(m_context, news.shareLink, "weibo") : "");
                break;
            case 14:
            case 15:
                intent.putExtra(Intent.EXTRA_SUBJECT, properties.getProperty("Title"));
                intent.putExtra("social.intent.extra.DESCRIPTION", properties.getProperty("Description"));
                intent.putExtra("social.intent.extra.MEDIA", properties.getProperty("Media"));
                intent.putExtra(Intent.EXTRA_TEXT, properties.getProperty("Link"));
                break;
            case 9:
            case 12:
                String title = properties.getProperty("Title");
                String link = properties.getProperty("Link");
                intent.putExtra(Intent.EXTRA_TEXT, new StringBuilder().append(title).append(" ").append(link).toString());
                break;
            // Type 5 adds a subject and then continues into the default branch for the text.
            case 5:
                intent.putExtra(Intent.EXTRA_SUBJECT, properties.getProperty("Title"));
                // falls through to the generic link
            default:
                // The deep-link source is the display name lowercased with spaces removed, e.g.
                // label "Google Drive" gives "googledrive"; without news the text is empty.
                String source = activityItem.appName.toLowerCase().replace(" ", "");
                intent.putExtra(Intent.EXTRA_TEXT, news != null ? DeepLinkActivity.withSource(m_context, news.shareLink, source) : "");
                break;
        }
    }

    /**
     * The ActivityItem is rebuilt from the ResolveInfo, so the share type and name are recomputed
     * rather than taken from the cached list.
     */
    public void startActivity(BaseActivity baseActivity, ResolveInfo resolveInfo, News news, int i, boolean finish) {
        ActivityItem activityItem = new ActivityItem(resolveInfo);
        _startActivity(baseActivity, activityItem, news, i, finish);
        // Usage is counted as soon as the launch is scheduled, and this type's cache is cleared so
        // the next query re-sorts with the new count.
        recordUsage(activityItem);
        CACHE[m_type] = null;
    }

    /**
     * Shows a non-cancelable progress dialog, builds the intent in doInBackground, and hands it to
     * onProgressUpdate through publishProgress, where stats are reported and the target is
     * started.
     */
    private void _startActivity(final BaseActivity activity, final ActivityItem item, final News news, final int i, final boolean finish) {
        final ProgressDialog progressDialog = new ProgressDialog(activity);
        progressDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        progressDialog.setCancelable(false);

        new AsyncTask<Intent>(activity) {

            @Override
            protected void onPreExecute() {
                progressDialog.setMessage(activity.getString(R.string.loading));
                progressDialog.show();
            }

            @Override
            protected void doInBackground() throws Exception {
                // Cloned so the extras and component set by updateIntent stay on this one intent.
                Intent intent = (Intent) SHARE_INTENT.clone();
                updateIntent(intent, item, news, i);
                publishProgress(intent);
            }

            @Override
            protected void onProgressUpdate(Intent intent) {
                if (news != null) {
                    activity.shareNews(news);
                    Stats.onShareNews(news, item.appName);
                } else {
                    Stats.onShareApplication(item.appName);
                }
                // Clears the share target from this task when the task is reset, so relaunching
                // the app from the launcher does not return to it.
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
                activity.startActivity(intent);
                // Closing the calling activity is optional and happens only after the share target
                // has been started.
                if (finish) {
                    activity.finish();
                }
            }

            @Override
            protected void onPostExecute() {
                progressDialog.dismiss();
            }

        }.execute();
    }

    /**
     * Builds a ResolveInfo holding only activityInfo for one of this package's components; an
     * unknown component becomes an unchecked exception.
     */
    private ResolveInfo getResolveInfo(ComponentName componentName) {
        try {
            ResolveInfo resolveInfo = new ResolveInfo();
            resolveInfo.activityInfo = m_context.getPackageManager().getActivityInfo(componentName, 0);
            return resolveInfo;
        } catch (PackageManager.NameNotFoundException e) {
            throw new RuntimeException(e);
        }
    }

    private ActivityItem makeItem(Class cls) {
        ComponentName componentName = new ComponentName(m_context, cls);
        ResolveInfo resolveInfo = getResolveInfo(componentName);
        return new ActivityItem(resolveInfo);
    }

    /**
     * Lists the package names that can view the given URI, used to recognise mail and SMS apps by
     * the schemes they handle.
     */
    private ArrayList<String> queryIntentActivities(String uri) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(Uri.parse(uri));
        ArrayList<String> packageNames = new ArrayList<String>();
        for (ResolveInfo resolveInfo : m_context.getPackageManager().queryIntentActivities(intent, 0)) {
            packageNames.add(resolveInfo.activityInfo.applicationInfo.packageName);
        }
        return packageNames;
    }

    /**
     * Mail and SMS handler lists are queried once per instance and then reused.
     */
    private boolean isMailer(ActivityItem item) {
        if (MAILERS == null) MAILERS = queryIntentActivities("mailto:");
        return MAILERS.contains(item.packageName);
    }

    private boolean isMessenger(ActivityItem item) {
        if (MESSENGERS == null) MESSENGERS = queryIntentActivities("sms:");
        return MESSENGERS.contains(item.packageName);
    }

    private boolean isApplication(ActivityItem item, String packageName) {
        return packageName.equals(item.packageName);
    }

    private boolean isComponent(ActivityItem item, Class cls) {
        return cls.getName().equals(item.className);
    }

    private boolean isInstalled(String packageName) {
        return BaseActivity.isInstalled(m_context, packageName);
    }

    /**
     * Maps a target to a share type, passing the news and application variants to getShareType;
     * e.g. Facebook gives 4 for news and 6 for the application, Google+ gives -1 for the
     * application.
     */
    private int getShareType(ActivityItem item) {
        int shareType;
        // Mail handlers are checked first, so any package that handles mailto: gets the mail type
        // even if a later branch names it.
        if (isMailer(item)) {
            shareType = getShareType(2, 1);
        } else if (isComponent(item, FacebookActivity.class) || isApplication(item, "com.facebook.katana")) {
            shareType = getShareType(4, 6);
        } else if (isComponent(item, TwitterActivity.class) || isApplication(item, "com.twitter.android")) {
            shareType = getShareType(3, 7);
        } else if (isApplication(item, "com.google.android.apps.plus")) {
            shareType = getShareType(8, -1);
        } else if (isApplication(item, "com.renren.xiaonei.android") || isApplication(item, "com.renren.mobile.android") || isApplication(item, "com.renren.mobile.apad")) {
            shareType = getShareType(12, 9);
        } else if (isComponent(item, WeChatActivity.class) || isApplication(item, "com.tencent.mm")) {
            shareType = getShareType(15, 14);
        } else if (isComponent(item, WeChatActivity.Moments.class)) {
            shareType = getShareType(15, -1);
        } else if (isComponent(item, WeiboActivity.class) || isApplication(item, "com.sina.weibo") || isApplication(item, "com.sina.weibotab") || isApplication(item, "com.sina.weibo4en")) {
            shareType = getShareType(13, 11);
        } else if (isApplication(item, "com.whatsapp")) {
            shareType = getShareType(10, -1);
        } else if (isApplication(item, "jp.naver.line.android")) {
            shareType = getShareType(20, -1);
        } else if (isMessenger(item)) {
            shareType = getShareType(16, -1);
        } else {
            shareType = getShareType(5, -1);
        }
        return shareType;
    }

    // type 0 shares a news item, any other type shares the application
    private int getShareType(int newsShareType, int appShareType) {
        return m_type != 0 ? appShareType : newsShareType;
    }

    /**
     * Returns -1 for activities of other packages, 0 for the app's own TwitterActivity and 1 for
     * the app's other activities; _queryIntentActivities uses it to settle duplicate share types.
     */
    private int getPolicy(ActivityItem item) {
        int policy;
        if (!m_context.getPackageName().equals(item.packageName)) {
            policy = -1;
        } else if (isComponent(item, TwitterActivity.class)) {
            policy = 0;
        } else {
            policy = 1;
        }
        return policy;
    }

    /**
     * Collapses each news/application pair to one representative type before the lookup, e.g. 6
     * looks up 4 and 1 looks up 2; unlisted types give -1.
     */
    private int getDefaultPosition(ActivityItem item) {
        int position;
        switch (item.shareType) {
            case 4:
            case 6:
                position = getDefaultPosition(4);
                break;
            case 3:
            case 7:
                position = getDefaultPosition(3);
                break;
            case 1:
            case 2:
                position = getDefaultPosition(2);
                break;
            case 8:
                position = getDefaultPosition(8);
                break;
            case 11:
            case 13:
                position = getDefaultPosition(13);
                break;
            case 14:
            case 15:
                position = getDefaultPosition(15);
                break;
            case 9:
            case 12:
                position = getDefaultPosition(12);
                break;
            case 10:
                position = getDefaultPosition(10);
                break;
            case 16:
                position = getDefaultPosition(16);
                break;
            case 20:
                position = getDefaultPosition(20);
                break;
            default:
                position = -1;
                break;
        }
        return position;
    }

    /**
     * Picks the order for the locale: non-Chinese uses DEFAULT_ORDER, Simplified Chinese
     * DEFAULT_ORDER_CN, other Chinese DEFAULT_ORDER_TW; e.g. outside Chinese, type 4 returns 1 and
     * type 16 returns -1.
     */
    private int getDefaultPosition(int shareType) {
        int[] order;
        if (!isChinese()) {
            order = DEFAULT_ORDER;
        } else {
            order = isChinese(true) ? DEFAULT_ORDER_CN : DEFAULT_ORDER_TW;
        }
        return IntArray.indexOf(order, shareType);
    }

    /**
     * Replaces the system label with a fixed name for the known share types; other types, such as
     * 5 and -1, keep the label passed in.
     */
    private String getAppName(ActivityItem item, String label) {
        switch (item.shareType) {
            case 1:
            case 2:
                label = "Email";
                break;
            case 7:
            case 3:
                label = "Twitter";
                break;
            case 6:
            case 4:
                label = "Facebook";
                break;
            case 8:
                label = "Google+";
                break;
            case 9:
            case 12:
                label = "Renren";
                break;
            case 10:
                label = "WhatsApp";
                break;
            case 20:
                label = "Line";
                break;
            case 16:
                label = "SMS/MMS";
                break;
            case 11:
            case 13:
                label = "Weibo";
                break;
            case 14:
            case 15:
                label = "WeChat";
                break;
        }
        return label;
    }

    /**
     * One share target as classified by this provider; the fields feed de-duplication, sorting,
     * intent building and stats.
     */
    private class ActivityItem {
        public ResolveInfo resolveInfo;
        public String packageName;
        public String className;
        public int shareType;
        public int policy;
        public String appName;

        public ActivityItem(ResolveInfo resolveInfo) {
            this.resolveInfo = resolveInfo;
            this.packageName = resolveInfo.activityInfo.applicationInfo.packageName;
            this.className = resolveInfo.activityInfo.name;
            // packageName and className must be set first because getShareType and getPolicy read
            // them, and shareType must be set before getAppName switches on it.
            this.shareType = getShareType(this);
            this.policy = getPolicy(this);
            String label = resolveInfo.activityInfo.applicationInfo.loadLabel(m_context.getPackageManager()).toString();
            this.appName = getAppName(this, label);
        }

        /**
         * Equality is by share type only, which is what lets indexOf in _queryIntentActivities
         * find an existing target of the same type.
         */
        @Override
        public boolean equals(Object thatObject) {
            return thatObject instanceof ActivityItem ? shareType == ((ActivityItem) thatObject).shareType : false;
        }
    }

    /**
     * The "stats" preferences are opened lazily and kept for the instance; they hold the usage
     * counts.
     */
    private SharedPreferences getSharedPreferences() {
        if (m_prefs == null) {
            m_prefs = Preferences.getSharedPreferences(m_context, "stats");
        }
        return m_prefs;
    }

    private void recordUsage(ActivityItem item) {
        SharedPreferences.Editor editor = getSharedPreferences().edit();
        // Counts are keyed by activity class name, so two activities of one package are counted
        // separately.
        editor.putInt(item.className, getUsageCount(item) + 1);
        editor.apply();
    }

    private int getUsageCount(ActivityItem item) {
        SharedPreferences prefs = getSharedPreferences();
        return prefs.getInt(item.className, 0);
    }

    /**
     * Orders targets: used ones first by falling count, then unused ones by default position, with
     * display name as the tie-breaker.
     */
    private class ActivityComparator implements Comparator<ActivityItem> {
        private ResolveInfo.DisplayNameComparator m_comparator = new ResolveInfo.DisplayNameComparator(m_context.getPackageManager());

        public ActivityComparator() {
        }

        @Override
        public int compare(ActivityItem item1, ActivityItem item2) {
            // -1 is the default "item1 first" result, kept when only item1 was used or when only
            // item1 has a default position.
            int result = -1;
            int usedTimes1 = getUsageCount(item1);
            int usedTimes2 = getUsageCount(item2);
            // Higher count sorts first: counts 5 and 2 give 2 - 5 = -3, placing item1 first; equal
            // counts fall back to display name.
            if (usedTimes1 > 0 && usedTimes2 > 0) {
                result = usedTimes1 != usedTimes2 ? usedTimes2 - usedTimes1 : m_comparator.compare(item1.resolveInfo, item2.resolveInfo);
            } else if (usedTimes1 <= 0) {
                if (usedTimes2 > 0) {
                    result = 1;
                } else {
                    int position1 = getDefaultPosition(item1);
                    int position2 = getDefaultPosition(item2);
                    // Both ranked: lower position first, e.g. positions 1 and 3 give -2, so item1
                    // leads.
                    if (position1 != -1 && position2 != -1) {
                        result = position1 - position2;
                    } else if (position1 == -1) {
                        result = position2 != -1 ? 1 : m_comparator.compare(item1.resolveInfo, item2.resolveInfo);
                    }
                }
            }
            return result;
        }
    }

}
