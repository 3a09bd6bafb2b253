/*
 * A RelativeLayout that clips its children to a rounded rectangle, where each corner can be
 * rounded or square. The radius comes from a "radius" attribute, and the clip path is rebuilt from
 * the four corner flags whenever the size changes. A corner flag changed later only takes effect
 * after recalculateClippingPath is called again.
 */
package dranozo.sdk.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

import dranozo.sdk.utilities.Dimensions;

public class RoundedCornerLayout extends RelativeLayout {
    private Path clipPath;

    /**
     * Stays 0 when no radius attribute is given or when the other constructors are used, which
     * makes every corner square.
     */
    private float cornerRadius;
    public boolean topLeft = true;
    public boolean topRight = true;
    public boolean bottomRight = true;
    public boolean bottomLeft = true;

    public RoundedCornerLayout(Context context) {
        super(context);
    }

    public RoundedCornerLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        for (int i = 0; i < attrs.getAttributeCount(); i++) {
            // Matches by attribute name alone, whatever its namespace.
            if (attrs.getAttributeName(i).equals("radius")) {
                cornerRadius = Dimensions.convert(attrs.getAttributeValue(i), context);
            }
        }
    }

    public RoundedCornerLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        // The path is null until the first size change, so children draw unclipped until then.
        // Only the children are clipped, since the background is drawn before dispatchDraw.
        if (clipPath != null) {
            canvas.clipPath(clipPath);
        }

        super.dispatchDraw(canvas);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w,h,oldw,oldh);

        recalculateClippingPath(w, h);
    }

    public void recalculateClippingPath(int w, int h) {
        // Holds x and y radius pairs for the corners in the order top-left, top-right,
        // bottom-right, bottom-left. A disabled corner keeps 0, so it is square.
        float[] radius = new float[8];

        if (topLeft) {
            radius[0] = cornerRadius;
            radius[1] = cornerRadius;
        }

        if (topRight) {
            radius[2] = cornerRadius;
            radius[3] = cornerRadius;
        }

        if (bottomRight) {
            radius[4] = cornerRadius;
            radius[5] = cornerRadius;
        }

        if (bottomLeft) {
            radius[6] = cornerRadius;
            radius[7] = cornerRadius;
        }

        clipPath = new Path();
        clipPath.addRoundRect(new RectF(0, 0, w, h), radius, Path.Direction.CW);
    }
}
