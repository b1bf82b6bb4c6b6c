/*
 * TextView that can draw a thin dark grey line along its top and/or bottom edge. initAttrSet turns
 * the view's XML attributes into bits of a border mask and builds a stroke paint only when some
 * bit is set. draw then paints the chosen lines over the normal text rendering.
 */
package mobi.zallenex.widgets;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.widget.TextView;

import mobi.zallenex.R;

public class BorderedTextView extends TextView {

    private Paint paint;

    /**
     * Distinct powers of two, so several edges can be ORed into border and tested one by one with
     * AND.
     */
    private static final int BORDER_TOP    = 1;
    private static final int BORDER_BOTTOM = 2;
    private static final int BORDER_LEFT   = 4;
    private static final int BORDER_RIGHT  = 8;

    /**
     * Edge mask where 0 means no border and no paint; the one-argument constructor leaves it at 0.
     */
    int border = 0;

    public BorderedTextView(Context context) {
        super(context);
    }

    public BorderedTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initAttrSet(context, attrs);
    }

    public BorderedTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initAttrSet(context, attrs);
    }

    private void initAttrSet(Context context, AttributeSet attrs) {
        TypedArray styledAttrs = context.obtainStyledAttributes(attrs, R.styleable.BorderedTextView);
        for (int i = 0; i < styledAttrs.getIndexCount(); i++) {
            final int attr = styledAttrs.getIndex(i);
            // styleable indices: 0 is the top border, 1 the bottom border
            if(attr == 0) {
                border |= BORDER_TOP;
            }
            if(attr == 1) {
                border |= BORDER_BOTTOM;
            }
        }
        // The TypedArray must be recycled once read so the system can reuse it.
        styledAttrs.recycle();

        // paint is only created when some edge is set, and draw tests the same mask before it uses
        // paint.
        if(border != 0) {
            paint = new Paint();
            paint.setColor(getResources().getColor(R.color.darkgrey));
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(2);
        }

    }

    @Override
    public void draw(Canvas canvas) {
        // Lines are drawn after super.draw, so they sit on top of the background and text.
        super.draw(canvas);
        if(border != 0) {
            if((border & BORDER_TOP) != 0) {
                canvas.drawLine(0, 0, getWidth(), 0, paint);
            }
            if((border & BORDER_BOTTOM) != 0) {
                // For a 100x40 view this draws from (0,40) to (100,40), the bottom edge.
                canvas.drawLine(0, getHeight(),getWidth(), getHeight(), paint);
            }
        }
    }
}
