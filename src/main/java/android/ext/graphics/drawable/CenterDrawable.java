package android.ext.graphics.drawable;

import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;

/**
 * LayerDrawable with a centered content.
 */
public class CenterDrawable extends LayerDrawable {

    private int m_type, m_width, m_height;
    private final Rect CLIP = new Rect();
    private int m_dx, m_dy;


    /**
     * Constructs a new CenterDrawable which wraps the given drawable.
     *
     * @param wrapped drawable to be wrapped.
     * @param width drawable width
     * @param height drawable height
     * @param type 1 to fill the bounds (content may overflow), 2 to fit the content in bounds,
     *             any other value to only center the content.
     */
    public CenterDrawable(Drawable wrapped, int type, int width, int height) {
        super(new Drawable[] { wrapped });
        m_type = type;
        m_width = width;
        m_height = height;
    }

    /**
     * Constructs a new CenterDrawable which wraps the given drawable.
     *
     * @param wrapped drawable to be wrapped.
     * @param type 1 to fill the bounds (content may overflow), 2 to fit the content in bounds,
     *             any other value to only center the content.
     */
    public CenterDrawable(Drawable wrapped, int type) {
        this(wrapped, type, wrapped.getIntrinsicWidth(), wrapped.getIntrinsicHeight());
    }

    @Override
    public int getIntrinsicWidth() {
        return m_width;
    }

    @Override
    public int getIntrinsicHeight() {
        return m_height;
    }

    @Override
    public void setBounds(int left, int top, int right, int bottom) {
        CLIP.set(left, top, right, bottom);

        int w = m_width;
        int h = m_height;
        int cw = right - left;
        int ch = bottom - top;

        if (m_type == 1) {
            // Compares aspect ratios by cross-multiplying instead of dividing. Content 100x50 in
            // 200x200 bounds gives 20000 > 10000, so type 1 scales to 400x200 (height filled,
            // width overflows) and type 2 to 200x100.
            if (w * ch < cw * h) {
                // Both scaling types divide by the content size, so width and height must be
                // nonzero.
                h = (h * cw) / w;
                w = cw;
            }
            else {
                w = (w * ch) / h;
                h = ch;
            }
        }
        else if (m_type == 2) {
            if (w * ch < cw * h) {
                w = (w * ch) / h;
                h = ch;
            }
            else {
                h = (h * cw) / w;
                w = cw;
            }
        }

        // Negative when the content overflows (type 1), which splits the excess evenly on both
        // sides.
        m_dx = (cw - w) / 2;
        m_dy = (ch - h) / 2;

        // The layer always sits at the origin; the centering offset is applied by translating in
        // draw.
        super.setBounds(0, 0, w, h);
    }

    @Override
    public void draw(Canvas canvas) {
        canvas.save();
        // Clip before translating so the clip rectangle stays in the bounds given to setBounds and
        // hides any overflow.
        canvas.clipRect(CLIP);
        canvas.translate(CLIP.left + m_dx, CLIP.top + m_dy);
        super.draw(canvas);
        canvas.restore();
    }

}
