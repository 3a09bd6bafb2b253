/*
 * Makes a frame layout fill the whole activity window, whatever bounds its parent gives it. Layout
 * params are rewritten to the decor view's size whenever they are read. On each layout, clipping
 * is turned off on every ancestor and the view is shifted by the summed ancestor positions so its
 * origin lands at the window's corner. If the parent's assigned bounds differ from the full window
 * at the origin, another layout is scheduled. Edit mode skips all of this.
 */
package dranozo.sdk.ui.onboarding.views;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Point;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

public class ForceFullscreenFrameLayout extends FrameLayout {
    public ForceFullscreenFrameLayout(@NonNull Context context) {
        super(context);
        init();
    }

    public ForceFullscreenFrameLayout(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public ForceFullscreenFrameLayout(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    public ForceFullscreenFrameLayout(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init();
    }

    private void init() {
    }

    private void forceRelayoutAfterConfigChange() {
        requestLayout();
    }

    private void forceRelayoutAfterLayout() {
        forceLayout();
    }

    /**
     * Walks up the ancestors that are ViewGroups, disabling each kind of clipping. It subtracts
     * each ancestor's x and y, which include translation, so a parent at x=20 inside a grandparent
     * at x=10 yields offset.x = -30. The walk stops at the first parent that is not a ViewGroup.
     */
    private Point disableClipping() {
        // Force disable clipping on all parents so we can render into full screen bounds
        Point offset = new Point(0,0);
        ViewGroup parent = this;
        while (parent != null)
        {
            parent.setClipChildren(false);
            parent.setClipToOutline(false);
            parent.setClipToPadding(false);
            ViewParent newParent = parent.getParent();
            if (!(newParent instanceof ViewGroup))
                return offset;
            parent = (ViewGroup)newParent;
            offset.x -= parent.getX();
            offset.y -= parent.getY();
        }
        return offset;
    }

    public int getDesiredHeight() {
        // The context must be an Activity or this cast throws, and the decor view reports 0 until
        // it has been laid out.
        return ((Activity)getContext()).getWindow().getDecorView().getHeight();
    }

    public int getDesiredWidth() {
        return ((Activity)getContext()).getWindow().getDecorView().getWidth();
    }

    @Override
    public ViewGroup.LayoutParams getLayoutParams() {
        ViewGroup.LayoutParams params = super.getLayoutParams();
        // Each read overwrites width and height, so any size given in XML is replaced by the
        // window size when the parent measures this view.
        if (params != null && !isInEditMode()) {
            params.height = getDesiredHeight();
            params.width = getDesiredWidth();
        }
        return params;
    }

    @Override
    protected void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (!isInEditMode()) {
            // Posted so the layout request runs after the configuration change has finished
            // dispatching.
            post(this::forceRelayoutAfterConfigChange);
        }
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        if (isInEditMode()) {
            super.onLayout(changed, left, top, right, bottom);
            return;
        }
        Point offset = disableClipping();
        setX(offset.x);
        setY(offset.y);
        // The offsets and the decor size are passed as left/top/right/bottom, and changed is
        // forced true so children are laid out again each pass.
        super.onLayout(true, offset.x, offset.y, getDesiredWidth(), getDesiredHeight());
        if (left != 0 || right != getDesiredWidth() || top != 0 || bottom != getDesiredHeight()) {
            // forceLayout only marks this view as needing layout, so the correction takes effect
            // on the next layout pass rather than immediately.
            post(this::forceRelayoutAfterLayout);
        }
    }
}
