/*
 * Binds news items to views for four flow modes (list, grid, gallery and magazine) and sizes each
 * view from the window and resource dimensions. The constructor computes columns, rows, preview
 * sizes and, in magazine mode, a seeded table of column and row spans. The base adapter then calls
 * populateLayoutParams, populateView and recycleView for each position. populateView reads the
 * sizes cached here, such as the edito heights, m_maxPos and the spans, to set text, colours,
 * images, click handlers and ad registration. In magazine mode a non-premium layout keeps one slot
 * on the first page for the view built by getStaticView.
 */
package com.solvarex.appygamer.adapters;

import android.ext.content.res.ResourcesUtils;
import android.ext.graphics.filters.DarkColorFilter;
import android.ext.graphics.filters.LightColorFilter;
import android.ext.support.TintManager;
import android.ext.text.Html;
import android.ext.text.StringUtils;
import android.ext.text.format.DateUtils;
import android.ext.text.format.NumberFormat;
import android.ext.view.ViewUtils;
import android.ext.widget.CardView;
import android.ext.widget.ImageViewUtils;
import android.ext.widget.TextViewUtils;
import android.ext.widget.Workspace;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.PopupMenu;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.solvarex.appygamer.BaseActivity;
import com.solvarex.appygamer.FlowActivity;
import com.solvarex.appygamer.R;
import com.solvarex.appygamer.ShareActivity;
import com.solvarex.appygamer.advert.NativeAds;
import com.solvarex.appygamer.cms.API;
import com.solvarex.appygamer.cms.Advert;
import com.solvarex.appygamer.cms.Media;
import com.solvarex.appygamer.cms.News;
import com.solvarex.appygamer.cms.Tag;
import com.solvarex.appygamer.stats.Stats;
import com.solvarex.appygamer.tagnav.TagNav;
import com.solvarex.appygamer.tasks.FlowTask;
import com.samsung.spensdk.tools.HoverPopupWindow;

import java.util.ArrayList;
import java.util.Random;

public class FlowListAdapter extends FlowAdapter {

  /**
   * Dimming filters applied to the preview image of news already read: the dark one under a black
   * theme, the light one otherwise.
   */
  private static final ColorFilter LIGHT_FILTER = new LightColorFilter();
  private static final ColorFilter DARK_FILTER = new DarkColorFilter();

  // spans are stored as (columnSpan, rowSpan) pairs
  // @formatter:off
  private static final int[][] LANDSCAPE_FIRST = new int[][] {
    {5,12, 3,12,  4,6, 4,6},
  };

  /**
   * Five-item magazine pages for landscape, one row per page, as interleaved (columnSpan, rowSpan)
   * pairs that computeSpans copies after the first page.
   */
  private static final int[][] LANDSCAPE_5 = new int[][] {
    {4,6, 4,6,  4,6, 6,6,  6,6},
    {6,6, 6,6,  4,6, 4,6,  4,6},
  };

  /**
   * Six-item landscape pages; computeSpans picks one row at random when its coin flip selects a
   * six-item page.
   */
  private static final int[][] LANDSCAPE_6 = new int[][] {
    {6,6, 6,6, 3,6, 3,6, 3,6, 3,6},
    {6,6, 3,6, 3,6, 6,6, 3,6, 3,6},
    {6,6, 3,6, 3,6, 3,6, 6,6, 3,6},
    {6,6, 3,6, 3,6, 3,6, 3,6, 6,6},
    {3,6, 6,6, 3,6, 6,6, 3,6, 3,6},
    {3,6, 6,6, 3,6, 3,6, 6,6, 3,6},
    {3,6, 6,6, 3,6, 3,6, 3,6, 6,6},
    {3,6, 3,6, 6,6, 6,6, 3,6, 3,6},
    {3,6, 3,6, 6,6, 3,6, 6,6, 3,6},
    {3,6, 3,6, 6,6, 3,6, 3,6, 6,6},
    {3,6, 3,6, 3,6, 3,6, 6,6, 6,6},
  };

  // (columnSpan, rowSpan, image alignments...)
  // align: 0 = none, 1 = top, 2 = left, 3 = top or left depending on the image, 4 = top left, 8 = full
  private static final int[][] LANDSCAPE_ALIGN = new int[][] {
    {5,12, 1},
    {3,12, 1},
    {4,6, 3},
    {6,6, 2},
    {3,6, 1},
  };

  /**
   * First portrait page: a full-width 12x5 cell followed by three cells. Without premium,
   * computeSpans drops the last (6,3) cell, and getStaticView fills that slot with a 6x3 card.
   */
  private static final int[][] PORTRAIT_FIRST = new int[][] {
    {12,5, 6,7, 6,4, 6,3},
  };

  /**
   * Five-item portrait pages, picked when the coin flip in computeSpans is false.
   */
  private static final int[][] PORTRAIT_5 = new int[][] {
    {4,6, 4,6, 4,6, 6,6, 6,6},
    {6,6, 6,6, 4,6, 4,6, 4,6},
    {6,6, 6,4, 6,4, 6,6, 6,4},
    {6,4, 6,6, 6,4, 6,6, 6,4},
  };

  /**
   * Six-item portrait pages, picked when the coin flip in computeSpans is true.
   */
  private static final int[][] PORTRAIT_6 = new int[][] {
    {6,4, 6,4, 6,4, 6,4, 6,4, 6,4},
    {4,6, 4,6, 4,6, 4,6, 4,6, 4,6},
  };

  /**
   * Every span pair used in the portrait first and page tables has a row here, so getImageAlign
   * finds a match for every portrait cell.
   */
  private static final int[][] PORTRAIT_ALIGN = new int[][] {
    {12,5, 1},
    {6,7, 1},
    {6,4, 3},
    {6,3, 3},
    {6,6, 1},
    {4,6, 1},
  };
  // @formatter:on

  private static final int[][][] LAYOUTS = new int[][][] {
    LANDSCAPE_5,
    LANDSCAPE_6,
    PORTRAIT_5,
    PORTRAIT_6,
  };
  /**
   * Flow mode set in the constructor: 0 list, 1 grid, 2 gallery, 3 magazine. Almost every method
   * branches on it.
   */
  private int m_type;
  private Tag m_tag;
  private int m_spacing;
  private int m_padding;
  private int m_margin;
  private float m_density;
  /**
   * Text scale factor, the window width divided by a 1280 dp (landscape) or 800 dp (portrait)
   * reference and never below 1. For example, a 2560 px landscape window at density 1 gives 2560 /
   * 1280 = 2.
   */
  private float m_scale;
  private int m_numColumns;
  private int m_numRows;
  /**
   * Preview cell size. In magazine mode it is the unit cell that the spans multiply.
   */
  private int m_width;
  private int m_height;
  /**
   * Edito sizes are used only in list mode. They are filled as side effects of computePreviewWidth
   * and computePreviewHeight, and m_editoHeight already includes m_margin.
   */
  private int m_editoWidth;
  private int m_editoHeight;
  private int m_edito2Width;
  private int m_edito2Height;
  /**
   * Float.MAX_VALUE marks that the line spacing extra has not been computed yet. The first call to
   * getLineSpacingExtra replaces it.
   */
  private float m_extra = Float.MAX_VALUE;
  /**
   * In list mode, the highest position that has already been shown. Rows beyond it get a slide-in
   * animation, and this value then moves up to that row.
   */
  private int m_maxPos = 0;
  /**
   * Column and row span per magazine position. They are filled only when m_type is 3 and stay null
   * otherwise.
   */
  private int[] HSPANS;
  private int[] VSPANS;

  // type: 0 = list, 1 = grid, 2 = gallery, 3 = magazine
  public FlowListAdapter(BaseActivity activity, FlowTask flow, int type) {
    // Four layouts go to the base adapter: the "more" layout for the mode, the item layout for the
    // mode and tag, and the two edito layouts.
    super(activity, new int[] {
        R_layout_flow_more(type), R_layout_flow_item(type, flow.getTag()), R.layout.flow_edito_item, R.layout.flow_list_edito}, flow, type);
    m_tag = flow.getTag();
    m_type = type;
    m_margin = getResources().getDimensionPixelSize(R.dimen.list_item_margin);
    m_padding = getResources().getDimensionPixelSize(R.dimen.list_item_padding);
    m_spacing = getResources().getDimensionPixelOffset(R.dimen.spacing_size);
    m_density = getResources().getDisplayMetrics().density;
    // The computations below must keep this order. Columns and rows come first, because preview
    // sizes divide by them. Width comes before height, because list-mode height reads
    // m_editoWidth, which the width step sets.
    int windowWidth = getActivity().getWindowWidth();
    m_scale = (float) windowWidth / (isLandscape() ? dip(1280) : dip(800));
    m_scale = Math.max(m_scale, 1);
    m_numColumns = computeNumColumns();
    m_numRows = computeNumRows();
    m_width = computePreviewWidth();
    m_height = computePreviewHeight();
    // Phone list mode turns filtering on only for one tag id. populateView then groups rows by
    // section, which needs a section on every item.
    if (m_type == 0 && !isTablet()) {
      setFilter(m_tag.id == -1015);
    }
    if (m_type == 3) {
      // The spans for ten pages are seeded with the tag id, so the same tag always gets the same
      // magazine layout.
      int[][] spans = computeSpans(10, m_tag.id);
      HSPANS = spans[0];
      VSPANS = spans[1];
    }
  }

  /**
   * Picks the item layout per mode. Gallery mode falls back to the grid item layout for photo
   * tags, and an unknown mode yields 0.
   */
  private static int R_layout_flow_item(int type, Tag tag) {
    switch (type) {
      case 0:
        return R.layout.flow_list_item;
      case 1:
        return R.layout.flow_grid_item;
      case 2:
        return tag.isPhotos() ? R.layout.flow_grid_item : R.layout.flow_gallery_item;
      case 3:
        return R.layout.flow_mag_item;
      default:
        return 0;
    }
  }

  private static int R_layout_flow_more(int type) {
    switch (type) {
      case 0:
        return R.layout.flow_list_more;
      case 1:
        return R.layout.flow_grid_more;
      case 2:
        return R.layout.flow_gallery_more;
      case 3:
        return R.layout.flow_mag_more;
      default:
        return 0;
    }
  }

  /**
   * Converts dp to pixels by truncation. For example, 165 dp at density 2.75 gives (int) 453.75 =
   * 453.
   */
  private int dip(int size) {
    return (int) (size * m_density);
  }

  /**
   * List mode (0) has no fixed columns and returns 0. The grid, gallery and magazine counts come
   * from integer resources.
   */
  private int computeNumColumns() {
    switch (m_type) {
      case 1:
        return getResources().getInteger(R.integer.grid_columns);
      case 2:
        return getResources().getInteger(R.integer.gallery_columns);
      case 3:
        return getResources().getInteger(R.integer.mag_columns);
      default:
        return 0;
    }
  }

  private int computeNumRows() {
    switch (m_type) {
      case 1:
        return getResources().getInteger(R.integer.grid_rows);
      case 2:
        return getResources().getInteger(R.integer.gallery_rows);
      case 3:
        return getResources().getInteger(R.integer.mag_rows);
      default:
        return 0;
    }
  }

  /**
   * List mode returns the fixed preview width, and as a side effect sets both edito widths to the
   * full window width.
   */
  private int computePreviewWidth() {
    int windowWidth = getActivity().getWindowWidth();
    switch (m_type) {
      case 0:
        int defaultWidth = getResources().getDimensionPixelSize(R.dimen.flow_list_preview_width);
        m_editoWidth = windowWidth;
        m_edito2Width = windowWidth;
        return defaultWidth;
      case 1:
        // Splits the width between columns after taking out one spacing on each side of every
        // column. For example, 1080 px, 3 columns and 8 px spacing give (1080 - 32) / 3 = 349.
        return (windowWidth - (m_numColumns + 1) * m_spacing) / m_numColumns;
      case 2:
        // Gallery width follows the height: square for photo tags, 3:2 otherwise. This is why
        // width and height call each other only in opposite modes, with no loop.
        return (m_tag.isPhotos() ? computePreviewHeight() : 3 * computePreviewHeight() / 2);
      case 3:
        return windowWidth / m_numColumns;
      default:
        return 0;
    }
  }

  /**
   * List mode returns the fixed preview height. It also computes the edito heights and the first
   * position to animate.
   */
  private int computePreviewHeight() {
    int windowHeight = getActivity().getWindowHeight();
    switch (m_type) {
      case 0:
        int actionBarHeight = getActivity().getActionBarHeight();
        int defaultHeight = getResources().getDimensionPixelSize(R.dimen.flow_list_preview_height);
        // The edito height is two thirds of the edito width, capped at half of the window plus
        // action bar, floored at 165 dp, plus one margin. For example, width 1080 and height 1920
        // + 168 give min(720, 1044) = 720; at density 3 the floor is 495, so the result is 720 +
        // margin.
        m_editoHeight = Math.max(Math.min(m_editoWidth * 2 / 3, (windowHeight + actionBarHeight) * 50 / 100), dip(165)) + m_margin;
        // The second edito height is 45% of the window height but at least 240 dp. For example,
        // 1920 px at density 3 gives max(864, 720) = 864.
        m_edito2Height = Math.max(windowHeight * 45 / 100, dip(240));
        // Counts how many plain rows fit on screen, where each row is the preview height plus
        // padding and margin on both sides. For example, 1920 / (12+24+240+24+12) = 6, which drops
        // to 5 on phones. Rows up to this index are not animated.
        m_maxPos = windowHeight / (m_margin + m_padding + defaultHeight + m_padding + m_margin);
        if (!isTablet()) {
          m_maxPos--;
        }
        return defaultHeight;
      case 1:
        return computePreviewWidth();
      case 2:
        // For this tag, and only when the other tag id resolves to a nonzero value, the tabs bar
        // height is subtracted before the rows share the height.
        if (m_tag.id == -1009 && API.getTagId(-1024) != 0) {
          windowHeight -= getActivity().getTabsBarHeight();
        }
        return (windowHeight - (m_numRows + 1) * m_spacing) / m_numRows;
      case 3:
        // Magazine unit cell height. Spans from populateLayoutParams multiply it.
        return windowHeight / m_numRows;
      default:
        return 0;
    }
  }

  public int getNumColumns() {
    return m_numColumns;
  }

  public int getNumRows() {
    return m_numRows;
  }

  public int getPreviewWidth() {
    return m_width;
  }

  public int getPreviewHeight() {
    return m_height;
  }

  public int getSpacing() {
    return m_spacing;
  }

  /**
   * In magazine mode without premium, the static advert view shows only while there are items.
   * INVISIBLE rather than GONE keeps its cell in the layout.
   */
  @Override
  public void notifyDataSetChanged() {
    if (m_type == 3 && !isPremium()) {
      Workspace workspace = (Workspace) getActivity().findViewById(R.id.workspace);
      if (workspace.getStaticView() != null) {
        workspace.getStaticView().setVisibility(getCount() != 0 ? View.VISIBLE : View.INVISIBLE);
      }
    }
    super.notifyDataSetChanged();
  }

  private String getEditoLabel(News news) {
    // Returns null when the item has no edito type, which leaves the edito view empty and hidden.
    return (news.editoType != 0 ? API.getEditoLabel(getContext(), news.editoType) : null);
  }

  private String getSurveyLabel(News news) {
    return (news.type == 2 ? getString(R.string.edito_survey).toUpperCase() : null);
  }

  /**
   * Only items of type 1 get a master tag, and their own section takes priority. Otherwise the
   * favourite tag with the smallest count wins, with the earliest one kept on a tie because of the
   * strict <. If no tag is a favourite, the first tag is used, and null is returned when there are
   * no tags.
   */
  private Tag getMasterTag(News news) {
    if (news.type != 1) {
      return null;
    } else if (news.section != null) {
      return news.section;
    } else {
      Tag tag = null;
      for (Tag t : news.tags) {
        if (getActivity().isFavorite(t)) {
          if (tag == null || t.count < tag.count) {
            tag = t;
          }
        }
      }
      if (tag == null && news.tags.size() > 0) {
        tag = news.tags.get(0);
      }
      return tag;
    }
  }

  /**
   * Returns a line spacing so that the configured number of title lines fits inside the list
   * preview height. The value is computed once from the first TextView passed and cached in
   * m_extra.
   */
  private float getLineSpacingExtra(TextView text) {
    if (m_extra == Float.MAX_VALUE) {
      Paint p = new Paint();
      p.setTypeface(text.getTypeface());
      p.setTextSize(text.getTextSize());
      Paint.FontMetricsInt fm = p.getFontMetricsInt();
      int lines = getResources().getInteger(R.integer.flow_max_lines);
      // With this flag true, the top padding is 16 dp and the bottom padding is 20 dp. The
      // m_padding terms are never used.
      boolean includeFontPadding = true;
      int paddingTop = dip(16) + (includeFontPadding ? 0 : m_padding);
      int paddingBottom = dip(16) + (includeFontPadding ? dip(4) : m_padding);
      // Height of the lines without extra spacing: top to first baseline, then ascent plus descent
      // for each further line, then the bottom. For example, top -40, ascent -37, descent 10,
      // bottom 11 and 3 lines give 40 + 94 + 11 = 145.
      int h = -fm.top + (lines - 1) * (-fm.ascent + fm.descent) + fm.bottom;
      int dh = m_height - (paddingTop + paddingBottom) - h;
      // The leftover height is spread over the gaps between lines and capped at 0, so it only ever
      // tightens spacing. Continuing the example, 240 - 108 - 145 = -13 over 2 gaps gives -6.5.
      m_extra = Math.min((float) dh / (lines - 1), 0);
    }
    return m_extra;
  }

  private int card_background() {
    return getResources().getColor(!isBlack() ? R.color.card_background : R.color.card_background_inverse);
  }

  private int primary_text(boolean inverse) {
    int attr = (inverse && !isBlack() ? android.R.attr.textColorPrimaryInverse : android.R.attr.textColorPrimary);
    return ResourcesUtils.getColorStateList(getContext(), attr).getDefaultColor();
  }

  /**
   * An enabled title on an image is pure white. A disabled (read) one is grey, darker under the
   * black theme.
   */
  private int primary_text_inverse(boolean enabled) {
    return enabled ? Color.WHITE : (isBlack() ? 0xff808080 : 0xffc0c0c0);
  }

  private int edito_background(boolean sponsored) {
    return getResources().getColor(!sponsored ? R.color.edito_background : R.color.sponsored_background);
  }

  private int edito_text(boolean sponsored) {
    return getResources().getColor(!sponsored ? R.color.edito_text : R.color.sponsored_text);
  }

  private int mood_text(boolean inverse) {
    return getResources().getColor(!inverse ? R.color.mood_text : R.color.mood_text_inverse);
  }

  private Drawable overflow(int color) {
    return TintManager.getDrawable(getContext(), R.drawable.ic_btn_overflow, color, PorterDuff.Mode.SRC_ATOP);
  }

  /**
   * Sets the size of each view before binding. In list mode, view type 2 gets the fixed edito
   * height. View type 3 with media gets the second edito height, plus the action bar height at
   * position 0. Anything else wraps its content.
   */
  @Override
  protected void populateLayoutParams(int type, ViewGroup.LayoutParams _lp, int position, News news) {
    if (m_type == 0) {
      ViewGroup.LayoutParams lp = _lp;
      lp.width = ViewGroup.LayoutParams.MATCH_PARENT;
      int paddingTop = (type != 2 && position == 0 ? getActivity().getActionBarHeight() : 0);
      lp.height = (type == 2 ? m_editoHeight : (type == 3 && news.medias.size() > 0 ? m_edito2Height + paddingTop : ViewGroup.LayoutParams.WRAP_CONTENT));
    } else if (m_type == 3) {
      Workspace.LayoutParams lp = (Workspace.LayoutParams) _lp;
      // -1 is stored as the position, so the Workspace receives only spans from this adapter,
      // taken from the span tables for each position.
      lp.position = -1;
      lp.columnSpan = span(HSPANS, position);
      lp.rowSpan = span(VSPANS, position);
    } else {
      ViewGroup.LayoutParams lp = _lp;
      lp.width = m_width;
      lp.height = m_height;
    }
  }

  /**
   * Returns the image placement for a magazine cell: 0 with no media, 8 when the text overlays the
   * image, and otherwise the value from the align table row matching the cell's spans. A cell
   * whose spans have no row throws, so any new page layout needs matching align rows.
   */
  private int getImageAlign(Workspace.LayoutParams lp, News news) {
    if (news.medias.size() == 0) {
      return 0;
    } else if (getImageOverlay(news)) {
      return 8;
    } else {
      int[][] ALIGN = (isLandscape() ? LANDSCAPE_ALIGN : PORTRAIT_ALIGN);
      for (int i = 0; i < ALIGN.length; i++) {
        if (lp.columnSpan == ALIGN[i][0] && lp.rowSpan == ALIGN[i][1]) {
          // Every row in both tables has exactly one alignment, so choices is 1 and the news id
          // modulo picks index 2. Adding values to a row would spread items across them by id.
          int choices = ALIGN[i].length - 2;
          int align = ALIGN[i][2 + Math.abs(news.id) % choices];
          // Value 3 is resolved from the first media: a wider than tall image goes on top (1), any
          // other goes left (2). setImageAlign therefore never receives 3.
          if (align == 3) {
            Media media = news.medias.get(0);
            return (media.width > media.height ? 1 : 2);
          } else {
            return align;
          }
        }
      }
      throw new RuntimeException("Implementation error");
    }
  }

  /**
   * An item with media is overlaid when it has a section, an edito type, or a type other than 1,
   * or when, for this tag, TagNav scores it at least 0.175. Failing those, it is overlaid when its
   * description stripped of HTML is shorter than 100 characters.
   */
  private boolean getImageOverlay(News news) {
    // dirty way of reading an HTML string's inner text.. to watchout for performances
    return (news.medias.size() == 0 ? false : (news.section != null ? true : (news.editoType != 0 ? true : (news.type != 1 ? true : (m_tag.id == -1014 && TagNav.isEnabled(getContext()) && TagNav.isTrained(getContext()) && TagNav.getScore(getContext(), news) >= 0.175 ? true : (Html.stripHtmlDirty(news.desc).length() < 100))))));
  }

  /**
   * Rearranges the preview, edito label, title and description inside the RelativeLayout for one
   * alignment, using the image size computed in populateView. It also restyles the title for
   * overlay or plain text.
   */
  private void setImageAlign(View view, int align, int width, int height, int position, News news) {
    RelativeLayout layout = (RelativeLayout) findViewById(view, R.id.layout);
    // @formatter:off
    View preview = findViewById(layout, R.id.preview);
    RelativeLayout.LayoutParams lpPreview = (RelativeLayout.LayoutParams) preview.getLayoutParams();
    // Recycled views keep the rules and margins of their previous alignment. Clearing them first
    // stops, for example, a left rule from surviving into a top layout.
    reset(lpPreview);
    TextView edito = (TextView) findViewById(layout, R.id.edito);
    RelativeLayout.LayoutParams lpEdito = (RelativeLayout.LayoutParams) edito.getLayoutParams();
    reset(lpEdito);
    TextView title = (TextView) findViewById(layout, R.id.title);
    RelativeLayout.LayoutParams lpTitle = (RelativeLayout.LayoutParams) title.getLayoutParams();
    reset(lpTitle);
    TextView desc = (TextView) findViewById(layout, R.id.desc);
    RelativeLayout.LayoutParams lpDesc = (RelativeLayout.LayoutParams) desc.getLayoutParams();
    reset(lpDesc);
    switch (align) {
      case 0: // none
        // With no image, the preview collapses to zero size and the text stacks from the top.
        lpPreview.width        = 0;
        lpPreview.height       = 0;
        lpEdito.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        lpEdito.setMargins       (m_padding, 0, m_padding, m_padding);
        lpTitle.addRule(RelativeLayout.BELOW, R.id.edito);
        lpTitle.setMargins       (m_padding, 0, m_padding, m_padding);
        lpTitle.height         = ViewGroup.LayoutParams.WRAP_CONTENT;
        lpDesc.addRule(RelativeLayout.BELOW, R.id.title);
        lpDesc.setMargins        (m_padding, 0, m_padding, 0);
        break;
      case 1: // top
        lpPreview.width        = ViewGroup.LayoutParams.MATCH_PARENT;
        lpPreview.height       = height;
        lpEdito.addRule(RelativeLayout.ALIGN_BOTTOM, R.id.preview);
        lpEdito.setMargins       (0, 0, m_padding, m_padding);
        lpTitle.addRule(RelativeLayout.BELOW, R.id.preview);
        lpTitle.setMargins       (m_padding, m_padding, m_padding, m_padding);
        lpTitle.height         = ViewGroup.LayoutParams.WRAP_CONTENT;
        lpDesc.addRule(RelativeLayout.BELOW, R.id.title);
        lpDesc.setMargins        (m_padding, 0, m_padding, 0);
        break;
      case 2: // left
        lpPreview.width        = width;
        lpPreview.height       = ViewGroup.LayoutParams.MATCH_PARENT;
        lpPreview.setMargins     (m_padding, 0, 0, 0);
        lpEdito.addRule(RelativeLayout.ALIGN_BOTTOM, R.id.preview);
        lpEdito.setMargins       (0, 0, m_padding, m_padding);
        lpTitle.addRule(RelativeLayout.RIGHT_OF, R.id.preview);
        lpTitle.setMargins       (m_padding, 0, m_padding, m_padding);
        lpTitle.height         = ViewGroup.LayoutParams.WRAP_CONTENT;
        lpDesc.addRule(RelativeLayout.RIGHT_OF, R.id.preview);
        lpDesc.addRule(RelativeLayout.BELOW,    R.id.title);
        lpDesc.setMargins        (m_padding, 0, m_padding, 0);
        break;
      case 4: // top left
        lpPreview.width        = width;
        lpPreview.height       = height;
        lpPreview.setMargins     (m_padding, 0, 0, 0);
        lpEdito.addRule(RelativeLayout.ALIGN_BOTTOM, R.id.preview);
        lpEdito.setMargins       (0, 0, m_padding, m_padding);
        lpTitle.addRule(RelativeLayout.RIGHT_OF, R.id.preview);
        lpTitle.setMargins       (m_padding, 0, m_padding, 0);
        // In top-left placement the title sits beside the image and takes the image height, and
        // the description starts below the image.
        lpTitle.height         = height;
        lpDesc.addRule(RelativeLayout.BELOW,    R.id.preview);
        lpDesc.setMargins        (m_padding, m_padding, m_padding, 0);
        break;
      case 8: // full
        lpPreview.width        = ViewGroup.LayoutParams.MATCH_PARENT;
        lpPreview.height       = ViewGroup.LayoutParams.MATCH_PARENT;
        // In full placement the image fills the cell. The title sits on the image's bottom edge
        // with the edito label above it, and the description is pushed below the image.
        lpEdito.addRule(RelativeLayout.ABOVE, R.id.title);
        lpEdito.setMargins       (0, 0, m_padding, 0);
        lpTitle.addRule(RelativeLayout.ALIGN_BOTTOM, R.id.preview);
        lpTitle.height         = ViewGroup.LayoutParams.WRAP_CONTENT;
        lpDesc.addRule(RelativeLayout.BELOW,    R.id.preview);
        lpDesc.setMargins        (0, 0, 0, 0);
        break;
    }
    View scrim = findViewById(view, R.id.scrim);
    // The title size scales with the user font size and m_scale. The first position gets 1.8 times
    // that size and the others 1.4 times. For example, 16 × 1 gives 28.8 or 22.4.
    float fs = getActivity().getFontSize() * m_scale;
    // The overlay shows the scrim and draws a white or grey title with a black shadow and padding.
    // The plain branch undoes each of these, because the view may be reused.
    if (align == 8) {
      scrim.setVisibility(View.VISIBLE);
      title.setTextSize(position == 0 ? 1.8f * fs: 1.4f * fs);
      title.setTextColor(primary_text_inverse(title.isEnabled()));
      title.setShadowLayer(dip(2), dip(1), dip(1), 0xff000000);
      title.setPadding(m_padding, m_padding, m_padding, m_padding);
    } else {
      scrim.setVisibility(View.GONE);
      title.setTextSize(position == 0 ? 1.8f * fs: 1.4f * fs);
      title.setTextColor(ResourcesUtils.getColorStateList(getContext(), android.R.attr.textColorPrimary));
      title.setShadowLayer(0, 0, 0, 0);
      title.setPadding(0, 0, 0, 0);
    }
    // @formatter:on
  }

  /**
   * Clears every rule verb by setting its anchor to 0, then zeroes the margins. The loop bound
   * comes from the length of the rules array.
   */
  private void reset(RelativeLayout.LayoutParams lp) {
    // @formatter:off
    final int VERB_COUNT = lp.getRules().length;
    for (int rule = 0; rule < VERB_COUNT; rule++) {
      lp.addRule(rule, 0);
    }
    lp.setMargins(0, 0, 0, 0);
    // @formatter:on
  }

  /**
   * Binds one news item to its view. Most lookups are null-checked because the grid, list, gallery
   * and magazine layouts do not all contain the same children.
   */
  @Override
  protected void populateView(View view, int position, News news) {
    int type = getItemViewType(position);
    // @formatter:off
    boolean isEdito  = (m_type == 0 && type == 2);
    boolean isEdito2 = (m_type == 0 && type == 3);
    // Edito rows always use the dark palette for ratings, comments and tag text, whatever the
    // theme.
    boolean isBlack = (isBlack() || isEdito);
    // Read state is never applied under one tag id or to native ads, so those stay fully enabled.
    boolean isRead = (getActivity().isReadNews(news) && m_tag.id != -1002 && !news.isNativeAd());
    // @formatter:on
    if (m_type == 0) {
      int paddingTop = 0;
      // The first non-edito list row is pushed down by the action bar height. Other rows reset to
      // 0 because views are recycled.
      if (!isEdito && position == 0) {
        paddingTop += getActivity().getActionBarHeight();
      }
      view.setPadding(view.getPaddingLeft(), paddingTop, view.getPaddingRight(), view.getPaddingBottom());
    }
    if (m_tag.id == -1020) {
      // @formatter:off
      TextView count = (TextView) findViewById(view, R.id.count);
      if (count != null) TextViewUtils.setColorFilter(count, 1, count.getTextColors().getDefaultColor());
      if (count != null) count.setText(NumberFormat.ellipsize(position + 1, 100));
      // The rank number is shown only for the first ten positions, as position + 1.
      if (count != null) count.setVisibility(position < 10 ? View.VISIBLE : View.GONE);
      // @formatter:on
    }
    // @formatter:off
    ImageView icon      = (ImageView)findViewById(view, R.id.icon);
    if (icon      != null) ImageViewUtils.setImageBitmap(icon,      API.getProviderIconUrl(getContext(), news, 16));
    TextView provider = (TextView) findViewById(view, R.id.provider);
    if (provider  != null) provider.setText(news.provName);
    if (provider  != null) provider.setEnabled(!isRead);
    TextView date     = (TextView) findViewById(view, R.id.date);
    if (date      != null) date.setText(DateUtils.getRelativeTimeSpanString(getContext(), news.pubDate, API.currentTimeMillis()));
    if (date      != null) date.setEnabled(!isRead);
    if (date      != null) date.setVisibility(!news.isNativeAd() ? View.VISIBLE : View.GONE);
    TextView edito    = (TextView) findViewById(view, R.id.edito);
    if (edito     != null) edito.setBackgroundColor(edito_background(news.isSponsored()));
    if (edito     != null) edito.setTextColor(edito_text(news.isSponsored()));
    if (edito     != null) edito.setText(news.isSurvey() && m_type != 0 ? getSurveyLabel(news) : getEditoLabel(news));
    if (edito     != null) edito.setVisibility(!news.isNativeAd() && edito.getText().length() > 0 ? View.VISIBLE : View.GONE);
    TextView advert   = (TextView) findViewById(view, R.id.advert);
    if (advert    != null) advert.setText(NativeAds.getInformationMessage(news));
    if (advert    != null) advert.setVisibility(news.isNativeAd() ? View.VISIBLE : View.GONE);
    TextView title    = (TextView) findViewById(view, R.id.title);
    if (title     != null) title.setTypeface(Typeface_CONDENSED_BOLD);
    if (title     != null) title.setText(news.title);
    if (title     != null) title.setEnabled(!isRead);
    // Only plain list rows (view type 1) get the tightened line spacing. This assumes that layout
    // has a title view.
    if (m_type == 0 && type == 1) {
      title.setLineSpacing(getLineSpacingExtra(title), 1.0f);
    }
    TextView desc     = (TextView) findViewById(view, R.id.desc);
    if (desc      != null) desc.setTextSize(getActivity().getFontSize() * m_scale);
    if (desc      != null) desc.setText(StringUtils.ellipsize(Html.stripHtml(news.desc), 500));
    if (desc      != null) desc.setEnabled(!isRead);
    if (news.type == 1) {
      int maxRate = news.maxRate();
      ImageView mood = (ImageView) findViewById(view, R.id.mood);
      if (mood      != null) mood.setImageBitmap(maxRate > 0 ? API.getMood(getContext(), maxRate).icon : null);
      if (mood      != null) mood.setVisibility(maxRate > 0 ? View.VISIBLE : View.GONE);
      // rates is indexed from 1 by mood. The shown percentage is the top mood's votes over all
      // ratings. For example, 10 of 40 gives 25%, and 0 ratings gives 0.
      int rates = (maxRate > 0 ? news.rates[maxRate - 1] : 0);
      int p = (news.ratings > 0 ? Math.round(100f * rates / news.ratings) : 0);
      TextView ratings = (TextView) findViewById(view, R.id.ratings);
      if (ratings  != null) ratings.setTextColor(mood_text(isBlack));
      // When the list is sorted by rate this percentage is shown; otherwise the total rating count
      // is shown.
      if (ratings  != null) ratings.setText(news.ratings > 0 ? (getComparator() instanceof News.ORDER_BY_RATE ? p+"%" : NumberFormat.format(news.ratings)) : null);
      if (ratings  != null) ratings.setVisibility(news.ratings > 0 ? View.VISIBLE : View.GONE);
    } else {
      ImageView mood = (ImageView) findViewById(view, R.id.mood);
      if (mood      != null) mood.setVisibility(View.GONE);
      TextView ratings = (TextView) findViewById(view, R.id.ratings);
      if (ratings  != null) ratings.setTextColor(mood_text(isBlack));
      // Items of other types reuse the ratings view to show a result count with a plural string.
      if (ratings  != null) ratings.setText(getResources().getQuantityString(R.plurals.results, news.ratings, NumberFormat.format(news.ratings)));
      if (ratings  != null) ratings.setVisibility(news.ratings > 0 ? View.VISIBLE : View.GONE);
    }
    TextView comments = (TextView) findViewById(view, R.id.comments);
    if (comments  != null) TextViewUtils.setColorFilter(comments, 0, primary_text(isBlack));
    if (comments  != null) comments.setTextColor(mood_text(isBlack));
    if (comments  != null) comments.setText(NumberFormat.format(news.nbComments));
    if (comments  != null) comments.setVisibility(news.nbComments > 0 ? View.VISIBLE : View.GONE);
    // A master tag is shown only in aggregate, non-gallery tags when the list is not filtered.
    // INVISIBLE keeps the row height when there is no tag.
    Tag master = (m_tag.isAggregate() && !m_tag.isGallery() && !isFiltered() ? getMasterTag(news) : null);
    TextView tag      = (TextView) findViewById(view, R.id.tag);
    if (tag       != null) TextViewUtils.setColorFilter(tag, 0, primary_text(isBlack));
    if (tag       != null) tag.setTextColor(mood_text(isBlack));
    if (tag       != null) tag.setText(master != null ? master.name : null);
    if (tag       != null) tag.setVisibility(master != null ? View.VISIBLE : View.INVISIBLE);
    
    if (TagNav.isEnabled(getContext()) && TagNav.isTrained(getContext())) {
      double score = TagNav.getScore(getContext(), news);
      // The score maps onto a log scale for the drawable level. A score of 1 gives level 10000,
      // and 0.175 gives about 1 - 0.757 = 0.243, so about 2430. The icon is visible only at 0.175
      // and above.
      double _score = 1 + Math.log10(score);
      ImageView interest = (ImageView) findViewById(view, R.id.interest);
      if (interest != null) interest.setImageLevel((int)(10000 * _score));
      if (interest != null) interest.setVisibility(score >= 0.175 ? View.VISIBLE : View.GONE);
    } else {
      ImageView interest = (ImageView) findViewById(view, R.id.interest);
      if (interest != null) interest.setVisibility(View.GONE);
    }
    View preview      = findViewById(view, R.id.preview);
    ImageView img     = (ImageView) findViewById(preview, R.id.img);
    // @formatter:on
    int width = m_width;
    int height = m_height;
    // The edito image fills the full edito width. Its height drops the margin that m_editoHeight
    // includes. The provider, date and title switch to the on-image colours, which assumes the
    // edito layout has all three.
    if (isEdito) {
      width = m_editoWidth;
      height = m_editoHeight - m_margin;
      provider.setTextColor(primary_text_inverse(provider.isEnabled()));
      date.setTextColor(primary_text_inverse(date.isEnabled()));
      title.setTextColor(primary_text_inverse(title.isEnabled()));
    }
    // The second edito image is inset by a margin on each side.
    if (isEdito2) {
      width = m_edito2Width - m_margin * 2;
      height = m_edito2Height - m_margin * 2;
    }
    // Magazine image size: unit cell times spans, minus margins, minus the text row (two paddings
    // and 16 dp) and 24 dp, then halved per placement. For example, at density 1 with a 160x200
    // cell, 6x6 spans, margin 8 and padding 12, the size is 944 x (1184 - 40 - 24) = 944 x 1120.
    // Top placement halves the height to 560.
    if (m_type == 3) {
      Workspace.LayoutParams lp = (Workspace.LayoutParams) view.getLayoutParams();
      float hspan = lp.columnSpan;
      float vspan = lp.rowSpan;
      float _width = width * hspan - m_margin * 2;
      float _height = height * vspan - m_margin * 2;
      _height -= m_padding + dip(16) + m_padding;
      _height -= dip(24);
      int align = getImageAlign(lp, news);
      switch (align) {
        case 1:
          _height *= 0.5f;
          break;
        case 2:
          _width *= 0.5f;
          break;
        case 4:
          _width *= 0.5f;
          _height *= 0.5f;
          break;
      }
      width = (int) _width;
      height = (int) _height;
      setImageAlign(view, align, width, height, position, news);
    }
    if (news.medias.size() > 0 && IMAGES) {
      preview.setVisibility(View.VISIBLE);
      // The image URL is requested at the size computed above, so the preview size and the image
      // size stay in step.
      String url = API.getImageUrl(getContext(), news.medias.get(0).url, width, height, 34);
      ImageViewUtils.setImageBitmap(img, url);
      img.setColorFilter(isRead ? (isBlack() ? DARK_FILTER : LIGHT_FILTER) : null);
    } else if (m_type == 0) {
      preview.setVisibility(news.medias.size() > 0 || type == 1 || type == 2 ? View.VISIBLE : View.GONE);
      ImageViewUtils.setImageResource(img, type == 1 ? R.drawable.default_image : R.drawable.default_image_big);
      img.setColorFilter(null);
    } else if (m_type == 3) {
      preview.setVisibility(news.medias.size() > 0 ? View.VISIBLE : View.GONE);
      ImageViewUtils.setImageResource(img, R.drawable.default_image_big);
      img.setColorFilter(null);
    } else {
      preview.setVisibility(View.VISIBLE);
      ImageViewUtils.setImageResource(img, m_type == 1 ? R.drawable.default_image : R.drawable.default_image_big);
      img.setColorFilter(null);
    }
    // Filtered list mode draws items of one section as a single card. A header sits on the first
    // item whose previous item is in another section, and a footer on the last item whose next
    // item differs. This needs a non-null section on every item.
    if (m_type == 0 && isFiltered()) {
      News prev = (position > 0 ? getItem(position - 1) : null);
      News next = (position < getCount() - 1 ? getItem(position + 1) : null);
      boolean top = (prev == null || !news.section.equals(prev.section));
      boolean bottom = (next == null || !news.section.equals(next.section));
      final Tag _section = news.section;
      TextView section = (TextView) findViewById(view, R.id.section);
      section.setTextSize(TypedValue.COMPLEX_UNIT_PX, title.getTextSize());
      section.setText(news.section.name);
      section.setVisibility(top ? View.VISIBLE : View.GONE);
      // The next item is looked up in the full list, hidden items included. If it is in the same
      // section but has a different visible flag, the section still has hidden items, and the
      // footer offers "show more" instead of "show all".
      int _position = getAllItems().indexOf(news);
      News _next = (_position < getAllItems().size() - 1 ? getAllItems().get(_position + 1) : null);
      final boolean _more = (_next != null && news.section.equals(_next.section) && news.visible != _next.visible);
      TextView more = (TextView) findViewById(view, R.id.more);
      more.setText(getString(_more ? R.string.show_more : R.string.show_all));
      more.setVisibility(bottom ? View.VISIBLE : View.GONE);
      int r = getResources().getDimensionPixelSize(R.dimen.card_radius);
      int p = m_margin;
      CardView header = (CardView) findViewById(view, R.id.header);
      header.setDuplicateParentStateEnabled(false);
      header.setRadius(r, r, 0, 0);
      header.setVisibility(View.VISIBLE);
      header.setOnClickListener(top ? new View.OnClickListener() {

        @Override
        public void onClick(View view) {
          getActivity().startActivity(FlowActivity.class, _section);
        }
      } : null);
      CardView footer = (CardView) findViewById(view, R.id.footer);
      footer.setDuplicateParentStateEnabled(false);
      footer.setRadius(0, 0, r, r);
      footer.setVisibility(bottom ? View.VISIBLE : View.GONE);
      footer.setOnClickListener(bottom ? new View.OnClickListener() {

        @Override
        public void onClick(View view) {
          // Expanding marks every item of the section visible and rebinds. Otherwise, or once
          // nothing is hidden, the footer opens the section in its own activity.
          if (_more) {
            Stats.onOpenSection(m_tag, _section);
            for (News news : getAllItems()) {
              if (news.section.equals(_section)) {
                news.visible = true;
              }
            }
            notifyDataSetChanged();
          } else {
            getActivity().startActivity(FlowActivity.class, _section);
          }
        }
      } : null);
      CardView card = (CardView) findViewById(view, R.id.card);
      // Corners are rounded only at the group's ends, and the top and bottom padding exists only
      // there. The middle items join into one continuous card.
      card.setRadius((top ? r : 0), (top ? r : 0), (bottom ? r : 0), (bottom ? r : 0));
      card.setPadding(p, (top ? p : 0), p, (bottom ? p : 0));
      View menu = findViewById(view, R.id.menu);
      // On the first item of a group, the overflow menu moves down 48 dp to clear the header.
      ViewUtils.setMargins(menu, 0, (top ? dip(48) : 0), 0, 0);
    }
    if (m_type == 0 || m_type == 3) {
      View play = findViewById(view, R.id.play);
      play.setVisibility(news.isVideo() ? View.VISIBLE : View.GONE);
      if (news.isVideo()) {
        // For a video in an edito row, a tap on the header acts like an item click. A tap on the
        // preview always plays the video, with the flow tag and index captured at bind time.
        if (type == 2) {
          final int _type = type;
          final View _view = view;
          final News _news = news;
          View header = findViewById(view, R.id.header);
          header.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
              onItemClick(_type, _view, _news);
            }
          });
        }
        final Tag _tag = m_flow.getTag();
        final int _index = m_flow.getIndex();
        final News _news = news;
        preview.setOnClickListener(new View.OnClickListener() {

          @Override
          public void onClick(View view) {
            getActivity().playVideo(_news, _tag, _index);
          }
        });
      } else {
        // A non-video row drops any video listener left over from a previous bind of the same
        // view.
        preview.setOnClickListener(null);
        preview.setClickable(false);
      }
    }
    if (m_type == 0 && isTablet()) {
      View indicator = findViewById(view, R.id.indicator);
      indicator.setVisibility(position == getSelectedItemPosition() ? View.VISIBLE : View.INVISIBLE);
    }
    if (m_type == 0 && !isTablet()) {
      // The hover popup is built only when the view's tag does not already equal this news.
      if (!news.equals(view.getTag())) {
        HoverPopupWindow hover = new HoverPopupWindow(view);
        hover.setContentText(Html.stripHtml(news.desc.length() > 0 ? news.desc : news.title));
        hover.setPopupGravity(20561);
        hover.setPopupOffset(0, dip(3));
        hover.setAnimationStyle(android.R.style.Animation_Toast);
        hover.setTheme(isBlack());
      }
    }
    if (news.isNativeAd()) {
      // @formatter:off
      CardView card = (CardView) findViewById(view, R.id.card);
      if (card != null) card.setBackgroundColor(NativeAds.getBackgroundColor(getContext(), isBlack()));
      RatingBar stars = (RatingBar) findViewById(view, R.id.stars);
      if (stars != null) stars.setRating(NativeAds.getRating(news));
      if (stars != null) stars.setVisibility(stars.getRating() > 0 ? View.VISIBLE : View.GONE);
      // On tablet lists the native ad action button stays hidden and the view is not registered.
      // Other modes label the button and register the clickable parts with NativeAds.
      if (m_type == 0 && isTablet()) {
        Button more  = (Button) findViewById(view, R.id.action);
        if (more  != null) more.setVisibility(View.GONE);
      } else {
        Button more  = (Button) findViewById(view, R.id.action);
        if (more  != null) more.setText(NativeAds.getAction(news));
        if (more  != null) more.setVisibility(more.getText().length() > 0 ? View.VISIBLE : View.GONE);
        if (more  != null) NativeAds.registerView(news, view, new View[] { view, title, preview, more });
      }
      // @formatter:on
    } else {
      // @formatter:off
      CardView card = (CardView) findViewById(view, R.id.card);
      if (card != null) card.setBackgroundColor(card_background());
      RatingBar stars = (RatingBar) findViewById(view, R.id.stars);
      if (stars != null) stars.setVisibility(View.GONE);
      Button more  = (Button) findViewById(view, R.id.action);
      if (more  != null) more.setVisibility(View.GONE);
      // @formatter:on
    }
    View menu = findViewById(view, R.id.menu);
    if (menu != null) {
      ImageView anchor = (ImageView) findViewById(view, R.id.overflow);
      // @formatter:off
      anchor.setImageDrawable(!news.isNativeAd() ? overflow(date.getCurrentTextColor()) : NativeAds.getInformationIcon(news));
      final ImageView _anchor = anchor;
      final News _news = news;
      menu.setOnClickListener(new View.OnClickListener() {

        @Override
        public void onClick(View view) {
          if (_news.isNativeAd()) {
            NativeAds.showInformation(_news);
          } else {
            showOverflowMenu(_anchor, _news);
          }
        }
      });
      // @formatter:on
    }
  }

  /**
   * Clears the preview bitmap so a recycled view does not show an old image. Ad rows are also
   * unregistered from NativeAds, undoing the registration made in populateView.
   */
  @Override
  protected void recycleView(View view, int position, News news) {
    View preview = findViewById(view, R.id.preview);
    ImageViewUtils.setImageBitmap((ImageView) findViewById(preview, R.id.img), null);
    if (news.isNativeAd()) {
      NativeAds.unregisterView(news, view);
    }
  }

  /**
   * Builds the item menu on the fly, with entries ordered by the next counter.
   */
  private void showOverflowMenu(View anchor, final News news) {
    PopupMenu popup = new PopupMenu(getContext(), anchor, Gravity.TOP | Gravity.RIGHT, R.attr.popupMenuStyle, 0);
    Menu menu = popup.getMenu();
    int next = 0;
    if (news.isSaveable(m_tag)) {
      MenuItem item = menu.add(Menu.NONE, R.id.save, next++, R.string.options_save);
      item.setCheckable(true);
      item.setChecked(getActivity().isSavedNews(news));
    }
    if (m_tag.id == -1002) {
      // Under this tag, the delete entry reuses the save id. The click handler toggles on saved
      // state, so an already saved item is deleted.
      menu.add(Menu.NONE, R.id.save, next++, R.string.options_delete);
    }
    if (news.isShareable(m_tag)) {
      menu.add(Menu.NONE, R.id.share, next++, R.string.options_share);
    }
    popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {

      @Override
      public boolean onMenuItemClick(MenuItem item) {
        switch (item.getItemId()) {
          case R.id.share:
            getActivity().startActivity(ShareActivity.class, news);
            break;
          case R.id.save:
            // Saving saves first and then logs. Deleting logs and shows its toast before the item
            // is removed.
            if (!getActivity().isSavedNews(news)) {
              getActivity().saveNews(news);
              Stats.onSaveNews(news);
              getActivity().makeToast(getString(R.string.news_saved));
            } else {
              Stats.onDeleteNews(news);
              getActivity().makeToast(getString(R.string.news_deleted));
              getActivity().deleteNews(news);
            }
            break;
        }
        return true;
      }
    });
    popup.show();
  }

  /**
   * In list mode, the first time a row beyond m_maxPos binds, it slides up from half the preview
   * height over 400 ms. m_maxPos then moves to that row, so scrolling back does not replay the
   * animation.
   */
  @Override
  protected void populateView(int type, View view, int position, News news) {
    super.populateView(type, view, position, news);
    if (m_type == 0 && position > m_maxPos) {
      Animation anim = new TranslateAnimation(Animation.ABSOLUTE, 0, Animation.ABSOLUTE, 0, Animation.ABSOLUTE, m_height / 2, Animation.ABSOLUTE, 0);
      anim.setDuration(400L);
      view.startAnimation(anim);
      m_maxPos = position;
    }
  }

  /**
   * Fills span arrays for nbPages pages with room for six items each. The first page comes from
   * the FIRST table; each later page picks five or six items and then one layout row, using Random
   * seeded with the tag id. The arrays are then trimmed to the number of items written.
   */
  private int[][] computeSpans(int nbPages, int seed) {
    Random rnd = new Random(seed);
    int[] hspans = new int[nbPages * 6];
    int[] vspans = new int[nbPages * 6];
    int[][] layout = (isLandscape() ? LANDSCAPE_FIRST : PORTRAIT_FIRST);
    int size = copy(layout[0], 0, hspans, vspans);
    // Without premium the first page loses one item. In landscape, item 3's spans move into slot
    // 2, so the 3x12 cell is dropped. In portrait, the last (6,3) cell is cut. That freed area
    // matches the cell placed by getStaticView.
    if (!isPremium()) {
      if (isLandscape()) {
        hspans[2] = hspans[3];
      }
      if (isLandscape()) {
        vspans[2] = vspans[3];
      }
      size--;
    }
    for (int i = 0; i < nbPages - 1; i++) {
      int layoutIndex = (isLandscape() ? 0 : 2);
      if (rnd.nextBoolean()) { // six-item layouts (randomly chosen)
        layoutIndex++;
      }
      layout = LAYOUTS[layoutIndex];
      int which = rnd.nextInt(layout.length);
      size = copy(layout[which], size, hspans, vspans);
    }
    return new int[][] { trim(hspans, size), trim(vspans, size) };
  }

  /**
   * Below the array length, the index equals the position. Beyond it, positions wrap over the
   * random pages while skipping the first page. For example, with i = 3 and 50 spans, position 60
   * maps to 3 + 57 % 47 = 13. A position below i gives a negative remainder, which adds back to
   * the position itself.
   */
  public int span(int[] spans, int position) {
    int i = (isPremium() ? 4 : 3); // skip first layout
    return spans[i + (position - i) % (spans.length - i)];
  }

  /**
   * Splits interleaved (column, row) pairs into the two arrays from offset ofs, and returns the
   * offset after the last pair written.
   */
  private static int copy(int[] src, int ofs, int[] hspans, int[] vspans) {
    for (int i = 0; i < src.length;) {
      hspans[ofs] = src[i++];
      vspans[ofs] = src[i++];
      ofs++;
    }
    return ofs;
  }

  /**
   * Returns the same array when it is already exactly full; otherwise it copies the first size
   * entries.
   */
  private static int[] trim(int[] a, int size) {
    if (size == a.length) {
      return a;
    }
    int[] tmp = new int[size];
    System.arraycopy(a, 0, tmp, 0, size);
    return tmp;
  }

  /**
   * Builds the fixed advert card for magazine mode. It uses the same background as native ads and
   * a position and spans that depend on orientation. Premium returns null, so no card is added.
   */
  public View getStaticView(ViewGroup parent) {
    if (isPremium()) {
      return null;
    } else {
      View view = getActivity().getLayoutInflater().inflate(R.layout.flow_mag_advert, parent, false);
      CardView card = (CardView) findViewById(view, R.id.card);
      card.setBackgroundColor(NativeAds.getBackgroundColor(getContext(), isBlack()));
      Workspace.LayoutParams lp = (Workspace.LayoutParams) view.getLayoutParams();
      if (isLandscape()) {
        lp.position = 8;
        lp.columnSpan = 4;
        lp.rowSpan = 6;
      } else {
        lp.position = 2310;
        lp.columnSpan = 6;
        lp.rowSpan = 3;
      }
      return view;
    }
  }

  /**
   * In magazine mode, having no Mrect adverts counts as premium, so the layout reserves no advert
   * slot. Since computeSpans calls this during construction, the advert list at that time decides
   * the first page.
   */
  @Override
  public boolean isPremium() {
    if (m_type == 3) {
      ArrayList<Advert> adverts = API.getAdverts(getContext(), "Mrect");
      if (adverts.size() == 0) {
        return true;
      }
    }
    return (super.isPremium() || getActivity().isChild() || !m_tag.isAdvertisable());
  }
}
