/*
 * An abstract base for slider pages in which each constructor calls init, and update refreshes the
 * page.
 */
package dranozo.sdk.ui.gateslider;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

public abstract class GateSliderPage extends RelativeLayout{
    public GateSliderPage(Context context) {
        super(context);
        init();
    }

    public GateSliderPage(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public GateSliderPage(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    /**
     * init runs inside the superclass constructor, before subclass field initializers run.
     */
    abstract protected void init();
    abstract public void update();
}
