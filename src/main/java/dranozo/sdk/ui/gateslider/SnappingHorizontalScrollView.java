/*
 * Intercepts a touch once it moves horizontally past the touch slop and follows the finger by
 * scrolling. On release it picks a page from the scroll position and fling velocity, then animates
 * there with a ValueAnimator. currentScreen is the page last settled on; layout clamps it and
 * scrolls to it unless a drag or snap is under way. The listener hears of a page change as soon as
 * a snap toward a new page starts.
 */
package dranozo.sdk.ui.gateslider;

import android.animation.ValueAnimator;
import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;

/**
 * Lays its children out side by side, each as large as itself, and scrolls through them
 * horizontally by touch, settling on one page at a time. Child i is page i.
 */
public class SnappingHorizontalScrollView extends ViewGroup {
    public interface OnScreenSwitchListener {
        void onScreenSwitched(int screenNumber);
    }

    /**
     * Snap animation length in milliseconds.
     */
    private static final int SNAP_DURATION = 350;

    private final int touchSlop;
    /**
     * Speed in pixels per second that a release must exceed to move by direction instead of to the
     * nearest page.
     */
    private final int flingVelocity;
    private ValueAnimator snap;
    private VelocityTracker velocityTracker;
    private float downX;
    private float downY;
    private float lastX;
    private boolean dragging = false;
    private int currentScreen = 0;
    private OnScreenSwitchListener listener;

    public SnappingHorizontalScrollView(Context context) {
        this(context, null);
    }

    public SnappingHorizontalScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
        final ViewConfiguration configuration = ViewConfiguration.get(context);
        touchSlop = configuration.getScaledTouchSlop();
        flingVelocity = configuration.getScaledMinimumFlingVelocity() * 4;
    }

    public void setOnScreenSwitchListener(OnScreenSwitchListener listener) {
        this.listener = listener;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The spec sizes are taken whatever their mode, so every child gets exactly the view's
        // size.
        final int width = MeasureSpec.getSize(widthMeasureSpec);
        final int height = MeasureSpec.getSize(heightMeasureSpec);
        setMeasuredDimension(width, height);
        for (int i = 0; i < getChildCount(); i++) {
            getChildAt(i).measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
        }
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        final int width = r - l;
        for (int i = 0; i < getChildCount(); i++) {
            getChildAt(i).layout(i * width, 0, (i + 1) * width, b - t);
        }
        // Clamps after children are removed; with none, min gives -1 and max turns it into 0.
        currentScreen = Math.max(0, Math.min(currentScreen, getChildCount() - 1));
        // Jumping here during a drag or snap would fight the finger or the animation.
        if (!dragging && !isSnapping())
            scrollTo(currentScreen * width, 0);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = lastX = ev.getX();
                downY = ev.getY();
                // A touch landing during a snap is taken at once, so the user can catch a moving
                // page.
                dragging = isSnapping();
                break;
            case MotionEvent.ACTION_MOVE:
                final float dx = Math.abs(ev.getX() - downX);
                // Starts a drag only for motion past the slop that is more horizontal than
                // vertical, leaving vertical gestures to children.
                if (!dragging && dx > touchSlop && dx > Math.abs(ev.getY() - downY)) {
                    dragging = true;
                    // lastX restarts here so the scroll does not jump by the slop distance.
                    lastX = ev.getX();
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                dragging = false;
                break;
        }
        return dragging;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // The tracker is obtained lazily and recycled on up or cancel.
        if (velocityTracker == null)
            velocityTracker = VelocityTracker.obtain();
        velocityTracker.addMovement(ev);

        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                if (snap != null)
                    snap.cancel();
                downX = lastX = ev.getX();
                break;
            case MotionEvent.ACTION_MOVE:
                dragging = true;
                // Keeps ancestors from taking the gesture once a drag is under way.
                getParent().requestDisallowInterceptTouchEvent(true);
                final int maxScroll = Math.max(0, (getChildCount() - 1) * getWidth());
                // The scroll moves opposite to the finger and stays in range. With three pages
                // 1000 px wide, maxScroll is 2000, and a 30 px move left from scrollX 1990 stops
                // at 2000.
                final int x = Math.round(Math.max(0, Math.min(maxScroll, getScrollX() + lastX - ev.getX())));
                lastX = ev.getX();
                scrollTo(x, 0);
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                velocityTracker.computeCurrentVelocity(1000);
                // A cancel counts as no fling, so the view settles on the nearest page.
                final float velocity = ev.getActionMasked() == MotionEvent.ACTION_UP ? velocityTracker.getXVelocity() : 0;
                final float position = getWidth() == 0 ? currentScreen : (float) getScrollX() / getWidth();
                final int page;
                // Example: scrollX 1300 at width 1000 gives position 1.3. A fast leftward fling
                // (negative velocity) goes to page 2, a fast rightward one to page 1, and a slow
                // release rounds to page 1.
                if (velocity < -flingVelocity)
                    page = (int) Math.ceil(position);
                else if (velocity > flingVelocity)
                    page = (int) Math.floor(position);
                else
                    page = Math.round(position);
                velocityTracker.recycle();
                velocityTracker = null;
                dragging = false;
                snapToScreen(page);
                break;
        }
        return true;
    }

    private void snapToScreen(int screen) {
        screen = Math.max(0, Math.min(screen, getChildCount() - 1));
        snap = ValueAnimator.ofInt(getScrollX(), screen * getWidth());
        snap.setDuration(SNAP_DURATION);
        snap.setInterpolator(new DecelerateInterpolator());
        snap.addUpdateListener(animation -> scrollTo((int) animation.getAnimatedValue(), 0));
        snap.start();
        // The listener fires when the snap starts, not when it ends, and only for a new page.
        if (screen != currentScreen) {
            currentScreen = screen;
            if (listener != null)
                listener.onScreenSwitched(screen);
        }
    }

    private boolean isSnapping() {
        return snap != null && snap.isRunning();
    }
}
