/*
 * Shows a message, optionally with the logo icon, and spins that icon for a timeout of at least
 * one second before firing a one-shot callback. go stores the settings, and onEnter applies them
 * and starts the rotation. When a rotation ends, the callback runs once and the loop stops;
 * without a callback, the rotation repeats until onExit.
 */
package dranozo.sdk.ui.onboarding.scenes;

import android.animation.ObjectAnimator;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import dranozo.sdk.R;
import dranozo.sdk.ui.AbstractSceneActivity;
import dranozo.sdk.ui.AbstractSceneController;
import dranozo.sdk.utilities.ObjectAnimatorSet;

public class SpinnerController extends AbstractSceneController
{
    public interface Callback
    {
        public void onTimeout();
    }

    private View icon;
    private TextView message;
    private String text;
    private boolean showSpinner;
    private boolean animate;
    private int timeout;
    private Callback onTimeout;
    private final int rootid;
    private final int layout;

    public SpinnerController(AbstractSceneActivity activity, ViewGroup parent, int layout, int rootid)
    {
        super(activity, parent, layout, rootid);
        this.rootid = rootid;
        this.layout = layout;
    }

    @Override
    protected void onEnter()
    {
        icon = root.findViewById(R.id.dranoZoLogo);
        message = root.findViewById(R.id.header);
        message.setText(text);
        icon.setVisibility(showSpinner ? View.VISIBLE : View.GONE);
        animate = true;
        startTimeoutAnimation();
    }

    @Override
    protected void onExit()
    {
        // Clearing both means a rotation still running at exit ends without calling back or
        // restarting.
        animate = false;
        onTimeout = null;
        icon.clearAnimation();
    }

    public void go(String text, boolean showSpinner, int timeout, Callback onTimeout)
    {
        this.text = text;
        this.showSpinner = showSpinner;
        // The timeout is floored at 1000 ms, so 300 becomes 1000.
        this.timeout = Math.max(timeout, 1000);
        this.onTimeout = onTimeout;

        go();
    }

    private void handleTimeout()
    {
        // Once onExit has cleared the callback, a finishing rotation falls through to
        // startTimeoutAnimation, which only clears the icon because animate is then false.
        if (onTimeout != null)
        {
            onTimeout.onTimeout();
            onTimeout = null;
            animate = false;
        }
        else
        {
            startTimeoutAnimation();
        }
    }

    private void startTimeoutAnimation()
    {
        if (animate)
        {
            icon.setRotation(0);
            // Turns at 360 degrees per second from 0, so a 2500 ms timeout rotates 900 degrees.
            new ObjectAnimatorSet("Timeout",
                    ObjectAnimator.ofFloat(icon, "rotation", (float)(timeout * 360) / 1000f))
                    .setDuration(timeout).startThen(() -> handleTimeout());
        }
        else
        {
            icon.clearAnimation();
        }
    }
}
