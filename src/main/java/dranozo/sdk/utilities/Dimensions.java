/*
 * Converts density-independent pixels to physical pixels and back using the display density of the
 * context's resources. convert drops the last two characters of a suffixed string, so "12dp" gives
 * 12.
 */
package dranozo.sdk.utilities;

import android.content.Context;
import android.util.TypedValue;

public class Dimensions {
    public static float convert(String dim, Context context) {
        float r = 1f;

        if (dim.endsWith("")) {
            String n = dim.substring(0, dim.length() - 2);
            r = Float.parseFloat(n);
        }

        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
            r, context.getResources().getDisplayMetrics());
    }

    public static float convertDpToPx(Context context, float dp){
        return dp * context.getResources().getDisplayMetrics().density;
    }

    public static float convertPxToDp(Context context, float px){
        return px / context.getResources().getDisplayMetrics().density;
    }
}
