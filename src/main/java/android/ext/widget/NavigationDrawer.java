/*
 * Wraps the activity's current content view in an inflated drawer layout, moves that original root
 * into a swipe-refresh container, and installs the layout's toolbar as the support action bar.
 * Menu entries go into two list adapters: additions go to the first until a floating divider
 * switches them to the second, whose rows sit under an overlay shown only while the first list is
 * near its top. When a non-null listener is first set, its onCreateItems runs. onPrepareItems runs
 * on the first drawer state change of each open cycle, followed by a posted pass that merges the
 * second list into the first if the first fits entirely on screen. Clicks resolve the item by id
 * in either adapter and report ids other than the stored selection.
 */
package android.ext.widget;

import android.content.Context;
import android.content.res.Resources;
import android.ext.app.Activity;
import android.ext.content.res.ResourcesUtils;
import android.ext.graphics.drawable.CubicGradientDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.support.v4.view.OnApplyWindowInsetsListener;
import android.support.v4.view.ViewCompat;
import android.support.v4.view.WindowInsetsCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.widget.Toolbar;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.TextView;

import com.solvarex.appygamer.R;

public class NavigationDrawer implements OnApplyWindowInsetsListener, DrawerLayout.DrawerListener {
    /**
     * Id whose row is drawn highlighted; starts at -1 and changes only through setSelectedItem,
     * never on a click.
     */
    private int m_selected;
    private Activity m_context;
    private DrawerLayout m_layout;
    private ViewGroup m_content;
    private View m_drawer;
    private ActionBarDrawerToggle m_toggle;
    /**
     * One drawable reused by setStatusBarColor: it is recoloured and then reassigned as the status
     * bar background.
     */
    private ColorDrawable COLOR;

    /**
     * Shared by both lists. The clicked id is looked up in the first adapter and, when that
     * returns null, in the second. The drawers close after every click, even without a listener.
     */
    private final AdapterView.OnItemClickListener LISTENER = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(final AdapterView<?> parent, final View view, final int position, final long id) {
            if (m_listener != null) {
                MenuItem item = m_adapters[0].getItem(id);
                if (item == null) item = m_adapters[1].getItem(id);

                // Clicking the row whose id equals m_selected closes the drawer without a
                // callback.
                if (item.id != m_selected) m_listener.onItemSelected(item.id);
            }
            m_layout.closeDrawers();
        }
    };

    /**
     * onCreateItems runs once from setDrawerListener; onPrepareItems runs at the start of each
     * drawer open cycle and may add or remove items; onItemSelected receives the id of a clicked
     * profile or item row.
     */
    public static interface DrawerListener {
        public abstract void onCreateItems();

        public abstract void onPrepareItems();

        public abstract void onItemSelected(int id);
    }

    private DrawerListener m_listener;
    /**
     * Index 0 is the fixed list, index 1 the floating list under the overlay; m_index picks which
     * one the add methods write to, moving from 0 to 1 on a floating divider and back to 0 on
     * removeAllItems or a merge in onLayout.
     */
    private MenuAdapter[] m_adapters;
    private int m_index;

    private ListView[] m_lists;
    /**
     * Given in dp and scaled to pixels in the constructor; the compound int assignment truncates,
     * so density 2.625 gives (int) 42.0 = 42 px.
     */
    private int SCROLL_THRESHOLD = 16;
    private View m_overlay;
    /**
     * m_created stops onCreateItems from running twice; m_prepared stops onPrepareItems from
     * repeating until the drawer has settled closed.
     */
    private boolean m_created, m_prepared;

    /**
     * Needs the activity's content view to be set already, because the first child of
     * android.R.id.content is taken as the root to wrap.
     */
    public NavigationDrawer(final Activity activity) {
        COLOR = new ColorDrawable(0);
        m_selected = -1;
        m_overlay = null;
        m_created = false;
        m_prepared = false;
        m_context = activity;

        // Wrap activity-layout with navigation_drawer-layout
        final ViewGroup content = (ViewGroup) activity.findViewById(android.R.id.content);
        final View root = content.getChildAt(0);

        // The root must leave its current parent before it can be added to the refresh layout at
        // 103, since a view with a parent cannot be added elsewhere.
        content.removeView(root);
        final LayoutInflater inflater = LayoutInflater.from(activity);
        m_layout = (DrawerLayout) inflater.inflate(R.layout.navigation_drawer, null, false);
        m_layout.setDrawerListener(this);
        // The drawer layout has to be attached before getToolbar and getRefreshLayout run, because
        // both search the activity's view hierarchy.
        content.addView(m_layout, 0);
        m_content = (ViewGroup) m_layout.findViewById(R.id.drawer_content);

        // Setup actionbar
        final Toolbar toolbar = getToolbar();
        toolbar.setNavigationIcon(ResourcesUtils.getDrawable(activity, R.attr.homeAsUpIndicator));
        activity.setSupportActionBar(toolbar);

        final ImageView scrim = (ImageView) m_layout.findViewById(R.id.action_bar_scrim);
        scrim.setImageDrawable(new CubicGradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM));
        // The gradient scrim covers twice the action bar height, starting under the toolbar.
        scrim.getLayoutParams().height = getActionBarHeight() * 2;

        // Setup refresh-layout
        final SwipeRefreshLayout refresh = getRefreshLayout();
        refresh.setProgressViewOffset(0, getActionBarHeight());
        refresh.addView(root);

        // Setup navigation drawer
        m_drawer = m_layout.findViewById(R.id.drawer);
        final int width = m_drawer.getLayoutParams().width;
        // Caps the drawer so a strip as wide as the action bar height stays visible; for example,
        // a 1080 px window with a 168 px bar allows at most 912 px, so a 1200 px layout width
        // becomes 912.
        final int maxWidth = activity.getWindowRect().width() - getActionBarHeight();
        m_drawer.getLayoutParams().width = Math.min(width, maxWidth);

        final ListView list1 = (ListView) m_layout.findViewById(R.id.drawer_list1);
        final MenuAdapter adapter1 = new MenuAdapter(activity);
        list1.setAdapter(adapter1);
        list1.setOnItemClickListener(LISTENER);

        final ListView list2 = (ListView) m_layout.findViewById(R.id.drawer_list2);
        final MenuAdapter adapter2 = new MenuAdapter(activity);
        list2.setAdapter(adapter2);
        list2.setOnItemClickListener(LISTENER);

        m_lists = new ListView[]{list1, list2};
        m_adapters = new MenuAdapter[]{adapter1, adapter2};
        m_index = 0;

        // Setup overlay
        View overlay = m_layout.findViewById(R.id.drawer_overlay);
        final DisplayMetrics metrics = activity.getResources().getDisplayMetrics();
        SCROLL_THRESHOLD *= metrics.density;

        // Configure gui
        setupOverlay(list1, overlay);
        setStatusBarColor(getStatusBarColor());
        ViewCompat.setOnApplyWindowInsetsListener(m_drawer, this);
    }

    /**
     * Sizes the status bar scrim to the top inset and pushes the first list down by that inset.
     * Padding grows only while it is below the inset: padding 8 with inset 24 becomes 32, and a
     * later call leaves 32 alone, so repeated dispatches do not stack. Padding that already
     * exceeds the inset gets nothing added. Consuming the insets keeps them from reaching other
     * listeners.
     */
    @Override
    public WindowInsetsCompat onApplyWindowInsets(final View v, final WindowInsetsCompat insets) {
        final int top = insets.getSystemWindowInsetTop();

        final View scrim = m_layout.findViewById(R.id.status_bar_scrim);
        scrim.getLayoutParams().height = top;
        scrim.setVisibility(View.VISIBLE);

        if (m_lists[0].getPaddingTop() < top)
            m_lists[0].setPadding(0, m_lists[0].getPaddingTop() + top, 0, m_lists[0].getPaddingBottom());

        return insets.consumeSystemWindowInsets();
    }

    public void setDrawerEnabled(final boolean enabled) {
        m_layout.setDrawerLockMode(enabled ? DrawerLayout.LOCK_MODE_UNLOCKED : DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
    }

    /**
     * Passing false does nothing, so a toggle created earlier stays in place. The two zeros are
     * the open and close description resource ids, and syncState matches the indicator to the
     * drawer's current state.
     */
    public void setDrawerToggleEnabled(final boolean enabled) {
        if (enabled) {
            m_toggle = new ActionBarDrawerToggle(m_context, m_layout, 0, 0);
            m_toggle.syncState();

            final ActionBar bar = m_context.getSupportActionBar();
            bar.setDisplayHomeAsUpEnabled(true);
            bar.setHomeButtonEnabled(true);
        }
    }

    /**
     * Views land in the drawer_content container, not in the refresh layout that holds the
     * original root.
     */
    public void addContentView(final View view, final ViewGroup.LayoutParams params) {
        m_content.addView(view, params);
    }

    public void setStatusBarColor(final int color) {
        COLOR.setColor(color);
        m_layout.setStatusBarBackground(COLOR);
    }

    /**
     * Reads the theme attribute, so it returns the themed colour and not one set later through
     * setStatusBarColor.
     */
    public int getStatusBarColor() {
        return ResourcesUtils.getColor(m_context, R.attr.windowStatusBackground);
    }

    public Toolbar getToolbar() {
        return (Toolbar) m_context.findViewById(R.id.action_bar);
    }

    public int getActionBarHeight() {
        return ResourcesUtils.getDimensionPixelSize(m_context, R.attr.actionBarSize);
    }

    public SwipeRefreshLayout getRefreshLayout() {
        return (SwipeRefreshLayout) m_context.findViewById(R.id.refresh_layout);
    }

    /**
     * Resource id 0 maps to null, so callers can pass 0 for "no label".
     */
    private String getString(final int id) {
        return id != 0 ? m_context.getResources().getString(id) : null;
    }

    /**
     * With icon id 0 the item gets no drawable and no url, so populateView draws it through the
     * avatar branch with a null url.
     */
    private Drawable getDrawable(final int id) {
        return id != 0 ? m_context.getResources().getDrawable(id) : null;
    }

    /**
     * Only stores the id; rows show the new highlight the next time they are populated.
     */
    public void setSelectedItem(final int id) {
        m_selected = id;
    }

    /**
     * The profile image is kept as a url string and drawn through the avatar branch of
     * populateView.
     */
    public void addProfile(final int id, final String profile, final String image, final String desc) {
        m_adapters[m_index].add(new MenuItem(id, profile, image, desc));
    }

    public void addItem(final int id, final int label, final int icon, final String info) {
        addItem(id, getString(label), getDrawable(icon), info);
    }

    public void addItem(final int id, final String label, final Drawable icon, final String info) {
        m_adapters[m_index].add(new MenuItem(id, label, icon, null, info));
    }

    public void addItem(final int id, final String label, final String avatar, final String info) {
        m_adapters[m_index].add(new MenuItem(id, label, null, avatar, info));
    }

    public void addSubheader(final int label) {
        addSubheader(getString(label));
    }

    public void addSubheader(final String label) {
        m_adapters[m_index].add(new MenuItem(label));
    }

    /**
     * A floating divider adds no row; it only routes later additions to the second list, and a
     * second floating divider throws. A plain divider adds a type-3 row to the current list.
     */
    public void addDivider(final boolean floating) {
        if (floating) { // Split navigation-drawer
            if (m_index == 1) throw new IllegalStateException("Navigation drawer already splitted");
            m_index++;
        } else {
            m_adapters[m_index].add(new MenuItem());
        }
    }

    /**
     * Clears both adapters and the split; the created and prepared flags stay as they are.
     */
    public void removeAllItems() {
        for (int i = 0; i < 2; i++)
            m_adapters[i].clear();
        m_index = 0;
    }


    /**
     * Runs posted after onPrepareItems, so the visible positions reflect the new items. If the
     * first list shows every row, for example count 5 with positions 0 through 4 visible, the
     * floating items are appended to it behind a divider and the second list is emptied. This also
     * makes hasOverlay false, which hides the overlay.
     */
    private void onLayout() {
        final int first = m_lists[0].getFirstVisiblePosition();
        final int last = m_lists[0].getLastVisiblePosition();
        final int count = m_adapters[0].getCount();

        if (first == 0 && last == count - 1) { // Move all floating-items to fixed-list
            // The divider is added only when there are floating items to separate.
            if (hasOverlay()) m_adapters[0].add(new MenuItem()); // Add divider
            for (final MenuItem item : m_adapters[1].getItems()) // Add floating items
                m_adapters[0].add(item);
            m_adapters[1].clear();
            m_index = 0;
        }

        // Both lists are asked to lay out again so the moved rows are measured.
        m_lists[0].requestLayout();
        m_lists[1].requestLayout();
    }

    private void setupOverlay(final ListView list, View overlay) {
        list.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(final AbsListView view, final int scrollState) {
            }

            @Override
            public void onScroll(final AbsListView view, final int firstVisibleItem, final int visibleItemCount, final int totalItemCount) {
                if (totalItemCount != 0) {
                    final int scroll = list.getPaddingTop() - list.getChildAt(0).getTop();
                    if (firstVisibleItem == 0 && scroll < SCROLL_THRESHOLD)
                        showOverlay(true);
                    else
                        showOverlay(false);
                }
            }
        });

        m_overlay = overlay;
        // The tag holds the overlay's current visibility as a Boolean and starts as true.
        m_overlay.setTag(true);
    }

    /**
     * With an empty floating list the overlay is forced gone and marked hidden, whatever show
     * asks. Otherwise it animates only when show differs from the tag: showing slides it up from
     * one full height below, and hiding slides it down over 300 ms while the visibility is set to
     * GONE at once.
     */
    private void showOverlay(final boolean show) {
        if (hasOverlay() == false) {
            m_overlay.clearAnimation();
            m_overlay.setVisibility(View.GONE);
            m_overlay.setTag(false);
        } else {
            // The tag holds a Boolean, so going through toString and valueOf recovers the stored
            // value.
            final boolean visible = Boolean.valueOf(m_overlay.getTag().toString());

            if (show != visible) {
                if (show) {
                    final Animation anim = new TranslateAnimation(Animation.ABSOLUTE, 0, Animation.ABSOLUTE, 0, Animation.RELATIVE_TO_SELF, 1, Animation.RELATIVE_TO_SELF, 0);
                    anim.setDuration(300);
                    m_overlay.setVisibility(View.VISIBLE);
                    m_overlay.startAnimation(anim);
                } else {
                    final Animation anim = new TranslateAnimation(Animation.ABSOLUTE, 0, Animation.ABSOLUTE, 0, Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, 1);
                    anim.setDuration(300);
                    m_overlay.startAnimation(anim);
                    m_overlay.setVisibility(View.GONE);
                }

                m_overlay.setTag(show);
            }
        }
    }

    private boolean hasOverlay() {
        return m_adapters[1].getCount() > 0;
    }

    public boolean isOpened() {
        return m_layout.isDrawerOpen(m_drawer);
    }

    public void open() {
        m_layout.openDrawer(m_drawer);
    }

    public void close() {
        m_layout.closeDrawer(m_drawer);
    }

    /**
     * The first state change of a cycle, such as the start of a drag, triggers onPrepareItems
     * once. The merge check is posted so it runs after the lists lay out the prepared items.
     * Settling idle while closed clears m_prepared, so the next opening prepares again.
     */
    @Override
    public void onDrawerStateChanged(final int newState) {
        if (m_listener != null && m_prepared == false) {
            m_listener.onPrepareItems();
            m_layout.post(new Runnable() {
                @Override
                public void run() {
                    onLayout();
                }
            });
            m_prepared = true;
        }

        if (newState == DrawerLayout.STATE_IDLE && isOpened() == false)
            m_prepared = false;
    }

    @Override
    public void onDrawerOpened(final View drawer) {
    }

    @Override
    public void onDrawerClosed(final View drawer) {
    }

    @Override
    public void onDrawerSlide(final View drawer, final float slideOffset) {
    }

    /**
     * onCreateItems runs only for the first non-null listener; replacing the listener later does
     * not rebuild the items.
     */
    public void setDrawerListener(final DrawerListener listener) {
        m_listener = listener;
        if (m_listener != null && m_created == false) {
            m_listener.onCreateItems();
            m_created = true;
        }
    }

    /**
     * type doubles as the adapter view type: 0 profile, 1 item, 2 subheader, 3 divider, in the
     * same order as the four layouts given to MenuAdapter.
     */
    private static class MenuItem {
        public int type;
        public int id;
        public String label;
        public Drawable icon;
        public String url;
        public String info;

        public MenuItem() {
            type = 3;
        }

        public MenuItem(final String label) {
            type = 2;
            this.label = label;
        }

        /**
         * Delegates to the full constructor, then sets type back to 0; a profile has no icon
         * drawable, and its image goes into url.
         */
        public MenuItem(final int id, final String profile, final String avatar, final String desc) {
            this(id, profile, null, avatar, desc);
            type = 0;
        }

        public MenuItem(final int id, final String label, final Drawable icon, final String avatar, final String info) {
            type = 1;
            this.id = id;
            this.label = label;
            this.icon = icon;
            this.url = avatar;
            this.info = info;
        }
    }

    /**
     * An inner class, so rows read the drawer's m_selected when they are populated.
     */
    private class MenuAdapter extends ArrayAdapter<MenuItem> {
        private Drawable m_background;
        private Drawable m_default;
        private int m_padding;
        private int[] m_colors;

        public MenuAdapter(final Context context) {
            super(context, new int[]{
                    R.layout.navigation_drawer_profile,
                    R.layout.navigation_drawer_item,
                    R.layout.navigation_drawer_subheader,
                    R.layout.navigation_drawer_divider
            });

            int foreground = ResourcesUtils.getColor(context, android.R.attr.colorForeground);
            // Keeps the foreground colour's RGB and sets alpha to 0x20, so 0xFF000000 becomes
            // 0x20000000, a faint tint behind the selected row.
            m_background = new ColorDrawable((foreground & 0xffffff) | 0x20000000);
            // Index 0 colours normal text and icons; index 1, the accent, colours the selected
            // row.
            m_colors = new int[]{
                    ResourcesUtils.getColorStateList(context, android.R.attr.textColorPrimary).getDefaultColor(),
                    ResourcesUtils.getColor(context, R.attr.colorAccent)
            };
            // Layered behind avatar images and shown as the fallback while no bitmap is set.
            m_default = new LayerDrawable(new Drawable[]{
                    ResourcesUtils.getDrawable(context, android.R.attr.galleryItemBackground),
                    context.getResources().getDrawable(R.drawable.default_image)
            });
            // 8 dp converted to pixels and truncated, used as divider spacing.
            m_padding = (int) (8 * context.getResources().getDisplayMetrics().density);
        }

        /**
         * Subheaders and dividers never set an id, so they report 0.
         */
        @Override
        public long getItemId(final int position) {
            return getItem(position).id;
        }

        @Override
        public int getItemViewType(final int position) {
            return getItem(position).type;
        }

        /**
         * Only profiles and items accept clicks; returning false from areAllItemsEnabled makes the
         * list ask isEnabled for each row.
         */
        @Override
        public boolean isEnabled(final int position) {
            return getItem(position).type == 0 || getItem(position).type == 1;
        }

        @Override
        public boolean areAllItemsEnabled() {
            return false;
        }

        @Override
        protected void populateView(final int layout, final View view, final int position, final MenuItem entry) {
            if (entry.type == 3) { // Divider
                // Spacing goes above a divider unless it is the first row and below unless it is
                // the last: with 6 rows, the divider at position 5 gets top padding only.
                view.setPadding(0, position != 0 ? m_padding : 0, 0, position != getCount() - 1 ? m_padding : 0);
                return;
            }

            final TextView label = (TextView) view.findViewById(R.id.label);
            label.setText(entry.label);

            // Subheaders show only their label.
            if (entry.type == 2)
                return;

            final boolean selected = entry.id == m_selected;
            view.setBackgroundDrawable(selected ? m_background : null);
            label.setTextColor(!selected ? m_colors[0] : m_colors[1]);

            // Populate icon
            final ImageView icon = (ImageView) view.findViewById(R.id.icon);
            // Drawable icons are drawn centred and tinted with the row colour; rows without a
            // drawable show the url image cropped over the default background with no tint.
            if (entry.icon != null) {
                icon.setBackgroundDrawable(null);
                icon.setImageDrawable(entry.icon);
                icon.setTag(null);
                icon.setColorFilter(!selected ? m_colors[0] : m_colors[1]);
                icon.setScaleType(ImageView.ScaleType.CENTER);
                icon.setVisibility(entry.icon != null ? View.VISIBLE : View.GONE);
            } else {
                icon.setBackgroundDrawable(m_default);
                ImageViewUtils.setImageBitmap(icon, entry.url);
                icon.setColorFilter(null);
                icon.setScaleType(ImageView.ScaleType.CENTER_CROP);
                icon.setVisibility(View.VISIBLE);
            }

            // Populate info
            if (entry.type != 0) {
                final TextView info = (TextView) view.findViewById(R.id.info);
                info.setText(entry.info);
                info.setVisibility(entry.info != null ? View.VISIBLE : View.GONE);
            }
        }
    }
}
