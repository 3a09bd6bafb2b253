/*
 * Inflates the login page layout into itself from every constructor and keeps no state of its own;
 * clear and update have empty bodies, so calls to them do nothing.
 */
package dranozo.sdk.ui.gateslider;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

import androidx.annotation.Nullable;

import dranozo.sdk.R;
import dranozo.sdk.utilities.Log;

public class GateLoginPage extends RelativeLayout
{
    private static final Log log = new Log( GateLoginPage.class.getSimpleName());

    public GateLoginPage(Context context) {
        super(context);
        init();
    }

    public void clear()
    {
    }

    /**
     * Inflating with this page as root attaches the layout's views as its children before clear
     * runs.
     */
    protected void init() {
        log.info("init");
        inflate(getContext(), R.layout.gc_gate_login, this);
        clear();
        log.info("initialized");
    }

    public void update()
    {
    }

    public GateLoginPage(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public GateLoginPage(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }
}
