package dranozo.sdk.ui.popups;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.LayoutRes;

/**
 * A scene of PopupActivity. It is built from its callback before the activity exists,
 * and may be finished before the activity shows it: the activity then closes at once.
 */
public abstract class AbstractPopupController {
    private final int layoutId;
    private boolean finished = false;
    private PopupActivity activity;
    protected View root;

    protected AbstractPopupController(@LayoutRes int layoutId) {
        this.layoutId = layoutId;
    }

    void attach(PopupActivity activity, ViewGroup container) {
        this.activity = activity;
        if (finished) {
            activity.close(false, null);
            return;
        }
        container.removeAllViews();
        root = LayoutInflater.from(activity).inflate(layoutId, container, false);
        container.addView(root);
        onEnter();
    }

    /**
     * Closes the popup and runs the scene's callback, once; later calls do nothing.
     */
    protected void finish(Runnable report) {
        if (finished)
            return;
        finished = true;
        if (activity != null)
            activity.close(true, null);
        report.run();
    }

    protected abstract void onEnter();
}
