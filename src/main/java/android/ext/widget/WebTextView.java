/*
 * Shows HTML-formatted text in one child view, either a native TextView built with Html.fromHtml
 * or a WebView loaded with a generated HTML page. The style setters only store values in fields,
 * and setText applies them to whichever child is present, so style changes appear only after the
 * next setText. The constructor reads the styled attributes, creates the TextView child and pushes
 * the results through the setters; setUseWebView swaps the child. Link taps in both modes reach
 * performClick, which offers the URL to an optional UrlHandler first; an optional ImageHandler
 * rewrites image URLs and supplies drawables.
 */
package android.ext.widget;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.ext.app.Activity;
import android.ext.graphics.font.FontManager;
import android.ext.text.Html;
import android.ext.util.Config;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.StyleSpan;
import android.text.style.URLSpan;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.solvarex.appygamer.R;

import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class WebTextView extends FrameLayout
{
    /**
     * Indexed directly by the integer read from the textStyle attribute, so only values 0 to 3
     * select an entry and 0 gives Typeface.DEFAULT.
     */
    private static final Typeface[] TYPEFACES =
    {
        Typeface.DEFAULT,
        Typeface.SANS_SERIF,
        Typeface.SERIF,
        Typeface.MONOSPACE
    };
    
    /**
     * State sets passed to getColorForState in web mode; the empty array matches only the colour
     * list's default entry.
     */
    private static final int[] STATE_ENABLED = { android.R.attr.state_enabled };
    private static final int[] STATE_DISABLED = {};
    
    /**
     * Returning true cancels every navigation the WebView attempts, so the page stays loaded and a
     * tapped link is handled by performClick, just as a ClickSpan tap is in TextView mode.
     */
    private final WebViewClient WEBVIEW_CLIENT = new WebViewClient()
    {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url)
        {
            performClick(url);
            return true;
        }
    };

    /**
     * Reused output buffer for getFontMetricsInt in setTextViewText.
     */
    private final Paint.FontMetricsInt fm = new Paint.FontMetricsInt();
    
    private SpannableTextView m_textview;
    private WebView m_webview;
    
    /**
     * Held in pixels; setTextSize converts from the given unit.
     */
    private float m_textSize;
    private Typeface m_typeface;
    private ColorStateList m_textColor;
    private boolean m_selectable;
    private int m_linkColor;
    private int m_highlightColor;
    private float m_spacingAdd;
    private float m_spacingMult;
            
    public WebTextView(Context context)
    {
        this(context, null);
    }
    
    public WebTextView(Context context, AttributeSet attrs)
    {
        this(context, attrs, R.attr.webTextViewStyle);
    }
    
    public WebTextView(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs);
        
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.WebTextView, defStyle, 0);

        // Default of 16sp in pixels, e.g. scaledDensity 2 gives 32.
        int textSize = (int) (16f * getResources().getDisplayMetrics().scaledDensity);
        int weight = 0;
        ColorStateList colors = null;
        boolean selectable = false;
        int linkColor = Color.BLUE;
        int highlightColor = Color.RED;
        float spacingAdd = 0f;
        float spacingMult = 1f;
        
        // Walks only the attributes actually set, so any attribute not present keeps the default
        // above.
        for (int i = 0, k = a.getIndexCount(); i < k; i++)
        {
            final int attr = a.getIndex(i);
            
            switch (attr)
            {
            case R.styleable.WebTextView_android_textSize: textSize = a.getDimensionPixelSize(attr, textSize); break;
            case R.styleable.WebTextView_android_textStyle: weight = a.getInt(attr, weight); break;
            case R.styleable.WebTextView_android_textColor: colors = a.getColorStateList(attr); break;
            case R.styleable.WebTextView_android_textColorHighlight: highlightColor = a.getColor(attr, highlightColor); break;
            case R.styleable.WebTextView_android_textColorLink: linkColor = a.getColor(attr, linkColor); break;
            // Read as a whole-pixel size, so fractional dimensions are rounded before being stored
            // as a float.
            case R.styleable.WebTextView_android_lineSpacingExtra: spacingAdd = a.getDimensionPixelSize(attr, (int)spacingAdd); break;
            case R.styleable.WebTextView_android_lineSpacingMultiplier: spacingMult = a.getFloat(attr, spacingMult); break;
            case R.styleable.WebTextView_android_textIsSelectable: selectable = a.getBoolean(attr, selectable); break;
            }
        }
        
        a.recycle();
        
        // Construction always starts in TextView mode.
        initView(context, false);
        
        setTypeface(TYPEFACES[weight]);
        setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
        // Falling back to black keeps m_textColor non-null for getColorForState in setWebViewText.
        if (colors == null) colors = ColorStateList.valueOf(Color.BLACK);
        setTextColor(colors);
        setTextIsSelectable(selectable);
        setLinkTextColor(linkColor);
        setHighlightColor(highlightColor);
        setLineSpacing(spacingAdd, spacingMult);
    }
    
    /**
     * Inserts the new child at index 0; callers remove and clear the previous child first so only
     * one is present.
     */
    private void initView(Context context, boolean webview)
    {
        if (webview)
        {
            m_webview = new WebView(context);
            m_webview.setBackgroundColor(Color.TRANSPARENT);
            m_webview.setFocusable(false);
            m_webview.setWebViewClient(WEBVIEW_CLIENT);
            addView(m_webview, 0);
        }
        else
        {
            m_textview = new SpannableTextView(context);
            addView(m_textview, 0);
        }
    }

    /**
     * WebView mode is detected by m_webview being non-null, so a request for the current mode does
     * nothing. The new child starts empty, and text must be set again.
     */
    public void setUseWebView(boolean webview)
    {
        if (webview != (m_webview != null))
        {
            if (m_webview != null)
            {
                removeView(m_webview);
                m_webview.destroy();
                m_webview = null;
            }
            else
            {
                removeView(m_textview);
                m_textview = null;
            }

            initView(getContext(), webview);
        }
    }
    
    public void setTypeface(Typeface typeface)
    {
        m_typeface = typeface;
    }
    
    /**
     * A bare size is read as sp, as TextView does.
     */
    public void setTextSize(float size)
    {
        setTextSize(TypedValue.COMPLEX_UNIT_SP, size);
    }
    
    public void setTextSize(int unit, float size)
    {
        DisplayMetrics metrics = getResources().getDisplayMetrics();
        // For example 14sp with scaledDensity 3 is stored as 42px.
        m_textSize = TypedValue.applyDimension(unit, size, metrics);
    }
    
    public void setTextColor(int color)
    {
        setTextColor(ColorStateList.valueOf(color));
    }
    
    public void setTextColor(ColorStateList colors)
    {
        m_textColor = colors;
    }
    
    public void setTextIsSelectable(boolean enabled)
    {
        m_selectable = enabled;
    }
    
    public void setLinkTextColor(int color)
    {
        m_linkColor = color;
    }

    public void setHighlightColor(int color)
    {
        m_highlightColor = color;
    }

    public void setLineSpacing(float add, float mult)
    {
        m_spacingAdd = add;
        m_spacingMult = mult;
    }
    
    public void setText(String text)
    {
        if (text == null) text = "";
        
        if (m_webview != null)
            setWebViewText(text);
        else
            setTextViewText(text);
        
        invalidate();
    }
    
    /**
     * Returns null in WebView mode, where no Spannable exists.
     */
    public Spannable getText()
    {
        return m_textview != null ? (Spannable)m_textview.getText() : null;
    }
    
    /**
     * Finds only tags written exactly as <img src="...", capturing up to the first closing quote;
     * inserting at index 0 returns the URLs in reverse document order.
     */
    private ArrayList<String> getImageUrls(String text)
    {
        ArrayList<String> list = new ArrayList<String>();
        
        Pattern pattern = Pattern.compile("<img src=\"(.*?)\"");
        Matcher matcher = pattern.matcher(text);
        while (matcher.find()) 
        {
            String url = matcher.group(1);
            list.add(0, url);
        }
        
        return list;
    }
    
    private void setWebViewText(String text)
    {
        DisplayMetrics metrics = getResources().getDisplayMetrics();
        
        String typeface = FontManager.getFontFace(m_typeface);
        String family = FontManager.getFontFamily(m_typeface);
        // Converts pixels back to CSS pixels, e.g. 32px at density 2 gives 16.
        float size = m_textSize / metrics.density;
        // The line height is in the same units as size, e.g. size 16 and mult 1 give 19.2 plus
        // m_spacingAdd divided by density.
        float spacing = m_spacingAdd / metrics.density + size * 1.2f * m_spacingMult;
        // Picks the enabled or disabled colour from the list, with 0 when no entry matches.
        String color = Html.getColor(m_textColor.getColorForState(isEnabled() ? STATE_ENABLED : STATE_DISABLED, 0));
        String linkColor = Html.getColor(m_linkColor);
        String highlightColor = Html.getColor(m_highlightColor);
        
        // A tag is rewritten only when updateUrl returns a different String reference and a
        // non-empty rect; the rect's pixel size is divided by density and every tag for that URL
        // is given explicit width and height.
        if (m_loader != null)
        {
            for (String url: getImageUrls(text))
            {
                Rect rect = new Rect();
                String newUrl = m_loader.updateUrl(url, rect);
                
                if (newUrl != url && !rect.isEmpty())
                {
                    float w = rect.width() / metrics.density;
                    float h = rect.height() / metrics.density;
                    
                    text = text.replace(
                            String.format("<img src=\"%s\"", url), 
                            String.format("<img width=\"%s\" height=\"%s\" src=\"%s\"", w, h, newUrl));
                }
            }
        }
        
        // Each float is formatted with %s, e.g. 16.0; the span's rule carries font, size, colour
        // and line height, and links get the link colour and tap highlight.
        String html = String.format(
                "<body style=\"margin: 0; padding: 0;\">" + 
                "<style>%s span {font-family: %s; font-size: %spx; color: %s; line-height: %spx;} a {color: %s; -webkit-tap-highlight-color: %s;}</style>" + 
                "<span>%s</span>" +
                "</body>",
                typeface, family, size, color, spacing, linkColor, highlightColor, text);
        
        // The tag holds the last page loaded. An identical page returns without reloading, and a
        // different one replaces the WebView with a fresh instance rather than reloading into it;
        // on the first load the tag is null and the existing view is used.
        final Object tag = m_webview.getTag();
        if (tag != null)
        {
            if (tag.equals(html)) 
                return;

            removeView(m_webview);
            m_webview.destroy();
            initView(getContext(), true);
        }
        m_webview.setTag(html);

        m_webview.loadDataWithBaseURL(null, html, "text/html", "utf-8", null);
    }
    
    private void removeStyleSpans(Spannable ss) 
    {
        // Style spans are stripped only on API level 16.
        if (Config.API_LEVEL == 16)
        {
            StyleSpan[] spans = ss.getSpans(0, ss.length(), StyleSpan.class);
            for (StyleSpan span: spans)
                ss.removeSpan(span); 
        }        
    }
    
    /**
     * The cast holds because the Spannable passed in here comes from Html.fromHtml in
     * setTextViewText.
     */
    private void removeImageSpans(Spannable ss) 
    {
        SpannableStringBuilder sb = (SpannableStringBuilder)ss;
        // drop the object replacement characters that stand for images
        for (int i = 0, l = ss.length(); i < l; i++)
            if (sb.charAt(i) == '\uFFFC') { sb.delete(i, i+1); l--; i--; } 
    }
    
    /**
     * Swaps each URLSpan for a ClickSpan over the same range, so taps go to performClick and links
     * take the stored link colour and underline.
     */
    private void addClickSpans(Spannable ss)
    {
        URLSpan[] spans = ss.getSpans(0, ss.length(), URLSpan.class);
        for (URLSpan span: spans)
        {
            int start = ss.getSpanStart(span);
            int end = ss.getSpanEnd(span);
            ss.removeSpan(span);
            
            ss.setSpan(new ClickSpan(span.getURL()), start, end, 0);
        }
    }
    
    private void setTextViewText(String text)
    {
        // Every setText copies all stored style onto the child.
        m_textview.setEnabled(isEnabled());
        m_textview.setTypeface(m_typeface);
        m_textview.setTextSize(TypedValue.COMPLEX_UNIT_PX, m_textSize);
        m_textview.setTextColor(m_textColor);
        m_textview.setTextIsSelectable(m_selectable);
        m_textview.setLinkTextColor(m_linkColor);
        m_textview.setHighlightColor(m_highlightColor);
        
        m_textview.getPaint().getFontMetricsInt(fm);
        // Converts the multiplier into an additive amount on the current font height: with ascent
        // -30, descent 8 and mult 1.5, add is m_spacingAdd + 38 * 0.5 = m_spacingAdd + 19.
        float add = m_spacingAdd + (fm.descent-fm.ascent) * (m_spacingMult-1f); //keep line height
        m_textview.setLineSpacing(add, 1f);
        
        final Object tag = m_textview.getTag();
        // The key covers both text and size, so the HTML is parsed again only when either changes;
        // otherwise the existing spans and drawables stay.
        if (tag == null || !tag.equals(text + '#' + m_textSize)) 
        {
            // Old image drawables are detached before parsing, since IMAGE_GETTER registers the
            // new ones during fromHtml.
            m_textview.removeAllDrawables();
            
            Spannable ss = (Spannable)Html.fromHtml(text, IMAGE_GETTER, null);
            removeStyleSpans(ss);
            // Image placeholders are removed only when no ImageHandler is set.
            if (m_loader == null) removeImageSpans(ss);
            addClickSpans(ss);
            
            m_textview.setText(ss);
            m_textview.setTag(text + '#' + m_textSize);
        }
        
        // A link movement method is required for ClickSpans to receive taps.
        m_textview.setMovementMethod(LinkMovementMethod.getInstance());
    }
    
    /**
     * onClick returns true to handle the URL itself, or false to let performClick open it with
     * Activity.platformRequest; updateDrawState may change the paint after the default link colour
     * and underline are applied.
     */
    public static interface UrlHandler 
    { 
        boolean onClick(String url); 
        void updateDrawState(TextPaint ds, String url); 
    }
    
    private UrlHandler m_handler;
    public void setUrlHandler(UrlHandler handler) { m_handler = handler; }

    private void _updateDrawState(TextPaint ds, String url) 
    { 
        if (m_handler != null) 
            m_handler.updateDrawState(ds, url);
    }
    
    private void performClick(String url) 
    {
        // Falls back to Activity.platformRequest when no handler is set or the handler returns
        // false.
        if (m_handler == null || !m_handler.onClick(url))
            Activity.platformRequest(getContext(), url); 
    }
    
    public static interface ImageHandler 
    { 
        /**
         * updateUrl returns the URL to load and fills rect with the image bounds in pixels.
         */
        String updateUrl(String url, Rect rect);
        Drawable getDrawable(String url); 
    }
    
    private ImageHandler m_loader;
    public void setImageHandler(ImageHandler loader) { m_loader = loader; }
    
    /**
     * Called by Html.fromHtml for each image; the drawable gets the rect filled by updateUrl and
     * is registered with the TextView so its invalidations redraw the text.
     */
    private final Html.ImageGetter IMAGE_GETTER = new Html.ImageGetter() 
    {
        @Override
        public Drawable getDrawable(String url) 
        {
            Drawable drawable = null;
            if (m_loader != null) 
            {
                Rect rect = new Rect();
                String newUrl = m_loader.updateUrl(url, rect);
                drawable = m_loader.getDrawable(newUrl);
                if (drawable != null)
                {
                    drawable.setBounds(rect);
                    m_textview.addDrawable(drawable);
                }
            }
            return drawable;
        }
    };

    private class ClickSpan extends ClickableSpan
    {
        private String m_url;

        public ClickSpan(String url)
        {
            m_url = url;
        }

        @Override
        public void updateDrawState(TextPaint ds)
        {
            // Colour and underline are set before the handler, so a UrlHandler can override both.
            ds.setColor(m_linkColor);
            ds.setUnderlineText(true);
            _updateDrawState(ds, m_url);
        }

        @Override
        public void onClick(View widget)
        {
            performClick(m_url);
        }
    }

    /**
     * Tracks drawables embedded in spans, so their invalidation and scheduling callbacks reach
     * this view and their visibility follows the view's visibility and window attachment.
     */
    private class SpannableTextView extends TextView
    {
        private final ArrayList<Drawable> m_drawables = new ArrayList<Drawable>();

        public SpannableTextView(Context context)
        {
            super(context);
        }

        public void addDrawable(Drawable d)
        {
            m_drawables.add(d);
            updateDrawable(d);
        }

        private void updateDrawable(Drawable d)
        {
            d.setCallback(this);
            // The restart flag resets an animated drawable as it is added.
            d.setVisible(getVisibility() == VISIBLE, true);
        }

        public void removeAllDrawables()
        {
            unscheduleDrawables();
            m_drawables.clear();
        }

        /**
         * Clears callbacks and cancels pending frame callbacks before the list is emptied, so old
         * drawables stop calling back into this view.
         */
        private void unscheduleDrawables()
        {
            for (Drawable d : m_drawables)
            {
                d.setCallback(null);
                unscheduleDrawable(d);
            }
        }

        @Override
        protected boolean verifyDrawable(Drawable who)
        {
            // Accepting tracked drawables lets their scheduled animation frames run on this view.
            return super.verifyDrawable(who) || m_drawables.contains(who);
        }

        @Override
        public void invalidateDrawable(Drawable drawable)
        {
            // Span drawables have no view-relative position, so the whole view is invalidated.
            if (m_drawables.contains(drawable))
                invalidate();
            else
                super.invalidateDrawable(drawable);
        }

        @Override
        public void setVisibility(int visibility)
        {
            super.setVisibility(visibility);
            showDrawables(visibility == VISIBLE);
        }

        @Override
        protected void onAttachedToWindow()
        {
            super.onAttachedToWindow();
            showDrawables(getVisibility() == VISIBLE);
        }

        @Override
        protected void onDetachedFromWindow()
        {
            super.onDetachedFromWindow();
            showDrawables(false);
        }

        private void showDrawables(boolean visible)
        {
            // Passes false for restart, so drawables continue from their current state when shown
            // again.
            for (Drawable drawable : m_drawables) drawable.setVisible(visible, false);
        }
    }
}
