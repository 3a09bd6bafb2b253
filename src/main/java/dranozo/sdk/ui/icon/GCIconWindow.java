/*
 * Shows a floating icon button at the right edge of the current activity's content view, along
 * with sibling overlay views for a countdown timer, a token-count pop-out and a queue of slide-in
 * notifications. attachToActivity inflates and adds every view. update() then works out the icon's
 * position and its expanded or collapsed pose, moves the timer to match, and asks the notification
 * queue for its next entry. Most public setters record state and post the visual work to the icon
 * view, while setTimerCountdown calls updateTimer directly. A background timer watches the
 * parent's width and reruns update() when it changes, and notifications are shown one at a time,
 * each finished one pulling the next.
 */
package dranozo.sdk.ui.icon;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.TypedValue;
import android.view.DisplayCutout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.ViewPropertyAnimator;
import android.view.WindowInsets;
import android.view.animation.OvershootInterpolator;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.TextView;

import dranozo.sdk.GCConfig;
import dranozo.sdk.GCState;
import dranozo.sdk.DranoZo;
import dranozo.sdk.R;
import dranozo.sdk.utilities.ApkInfoUtils;
import dranozo.sdk.utilities.Dimensions;
import dranozo.sdk.utilities.Log;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Timer;
import java.util.TimerTask;

public class GCIconWindow {
    private static Log log = new Log(GCIconWindow.class.getSimpleName());
    /**
     * Makes the debug overlay appear at most once per instance, even when the views are attached
     * again to another activity.
     */
    private boolean haveShownDebugView = false;
    private View view;
    /**
     * The activity that attachToActivity last used; installInActivity returns early when asked for
     * this same activity.
     */
    private Activity installedInActivity;
    /**
     * Icon edge length in pixels, taken from 90dip at attach time; the icon container is twice
     * this wide and exactly this tall.
     */
    private int size = 0;
    private ViewPropertyAnimator animation;
    private ViewPropertyAnimator timeanim;
    private Callback callback;
    private ImageButton iconView;
    private View tokenView;
    private TextView debugView;
    /**
     * False right after attaching, so the first update() snaps every view into place instead of
     * animating it from a stale pose.
     */
    private Boolean initialized = false;
    private View timerView;
    private Timer checkPositionTimer;
    /**
     * Width of the timer while counting down; timeUpWidth is the wider width used for the "Time's
     * up!" text.
     */
    private int timeWidth;
    private int timeUpWidth;
    private int timeHeight;
    /**
     * Width the timer currently uses, chosen by updateTimer; it stays 0 until the first update()
     * copies timeWidth into it.
     */
    private int timeTargetWidth;

    private enum Edge {
        Left,
        Right,
        Top,
        Bottom
    }

    /**
     * One queued message. expandedOnly keeps it waiting until the icon is expanded, showsIcon
     * expands the icon while it is on screen, hideOnCollapse dismisses it on collapse, persistent
     * turns off the timed hide, and onDismiss runs after it slides out.
     */
    private static class Notification {
        public Notification(String title, String body, float durationSeconds, Drawable icon, boolean showsIcon, boolean expandedOnly, boolean hideOnCollapse, boolean persistent, Runnable onDismiss) {
            this.title = title;
            this.body = body;
            this.icon = icon;
            this.persistent = persistent;
            this.showsIcon = showsIcon;
            this.expandedOnly = expandedOnly;
            this.hideOnCollapse = hideOnCollapse;
            this.durationSeconds = durationSeconds;
            this.onDismiss = onDismiss;
        }

        String title;
        String body;
        Drawable icon;
        boolean persistent;
        boolean showsIcon;
        boolean expandedOnly;
        boolean hideOnCollapse;
        float durationSeconds;
        Runnable onDismiss;
    }

    /**
     * Entries are taken oldest first, but an expandedOnly entry is skipped while the icon is
     * collapsed, so later entries can pass it.
     */
    private ArrayList<Notification> notificationQueue = new ArrayList<>();
    /**
     * Set to 400dp at attach time; a notification is never wider than this or than the space left
     * of the icon container.
     */
    private int notificationMaxWidth = 0;
    private int notificationNoIconMargin = 0;
    private View notificationPop;
    private View notificationView;
    /**
     * Non-null only while a notification is on screen; update() reads its showsIcon flag and the
     * deferred hide compares against it.
     */
    private Notification currentNotification = null;
    private ViewPropertyAnimator notificationAnim;
    private View tokenPop;
    private View tokenImage;
    private ViewPropertyAnimator tokenAnim;
    private int timeCount;
    private boolean expanded = false;
    private boolean forceHidden;
    /**
     * Stays false until a positive time arrives, so a zero passed before any countdown never
     * brings up the "Time's up!" label.
     */
    private boolean timerHasBeenSet;

    /**
     * Converts through the display density and truncates, e.g. 50dp at density 2.0 gives 100
     * pixels.
     */
    private int dpToPix(Activity context, float dp){
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, context.getResources().getDisplayMetrics());
    }

    /**
     * Does nothing until attachToActivity has created the views.
     */
    private void update() {
        if (iconView == null || view == null) return;

        float topEdge = getTopEdge();
        view.bringToFront();
        // The container is 2*size wide and its left edge sits size pixels inside the right edge,
        // so its right half lies off screen; the icon at x=0 is visible and at x=size is hidden.
        view.setX(getRightEdge() - size);
        view.setY(topEdge);
        view.setBackground(new ColorDrawable(Color.TRANSPARENT));

        boolean shouldExpand = false;
        // A visible token pop always expands the icon, even when force-hidden; otherwise expansion
        // or a showsIcon notification expands it unless forceHidden is set.
        if (tokenView != null && tokenView.getVisibility() == View.VISIBLE) {
            shouldExpand = true;
        } else if (expanded || (currentNotification != null && currentNotification.showsIcon)) {
            shouldExpand = !forceHidden;
        }

        float x = shouldExpand ? 0 : size;
        // Collapsing animates the rotation from -350 back to 0, so the icon spins as it slides.
        int rotation = shouldExpand ? -350 : 0;
        float alpha = shouldExpand ? 1 : 0;
        float scale = shouldExpand ? 1.0f : 0.8f;

        if (debugView != null) {
            debugView.bringToFront();
            debugView.setY(topEdge);
            debugView.setX(0);
        }

        // Running animators are cancelled first so a new target is not fought by the previous one.
        animation = safelyRemoveAnim(animation);
        timeanim = safelyRemoveAnim(timeanim);
        if(timeTargetWidth == 0)
            timeTargetWidth = timeWidth;

        timerView.bringToFront();
        timerView.setBackground(new ColorDrawable(Color.TRANSPARENT));
        timerView.setLayoutParams(new FrameLayout.LayoutParams(timeTargetWidth, timeHeight));

        // The first pass after attaching sets values directly, and later passes animate to them
        // over 300 ms with overshoot.
        if (!initialized) {
            iconView.setX(x);
            iconView.setRotation(rotation);
            iconView.setAlpha(alpha);
            iconView.setScaleX(scale);
            iconView.setScaleY(scale);
            timerView.setX(getTimerViewX(shouldExpand));
            timerView.setY(getTimerViewY(shouldExpand));
            timerView.setAlpha(shouldExpand ? 1 : 0.5f);
            timerView.setScaleX(scale);
            timerView.setScaleY(scale);
            initialized = true;
        } else {
            animation = iconView.animate().x(x).rotation(rotation).alpha(alpha).scaleX(scale).scaleY(scale);
            animation.setDuration(300).setInterpolator(new OvershootInterpolator(.8f)).start();
            timeanim = timerView.animate();
            timeanim.x(getTimerViewX(shouldExpand)).y(getTimerViewY(shouldExpand));
            timeanim.alpha(shouldExpand ? 1 : .5f).scaleX(scale).scaleY(scale);
            timeanim.setDuration(300).setInterpolator(new OvershootInterpolator(.8f)).start();
        }

        // Rechecked after each layout pass, so for example an expandedOnly entry can appear once
        // expansion has been applied.
        checkNotificationQueue();
    }

    /**
     * The pop starts at x=width, past the right side of its container, and slides left by its own
     * width until it sits flush right. Anchored, it is centred on the icon, e.g. size 270 and pop
     * height 100 give y=85; max(0, …) keeps a tall pop from starting above the container.
     */
    private void animateNotificationIn(boolean anchorToIcon, int width, int delay) {
        notificationPop.setY(Math.max(0, anchorToIcon ? ((size / 2) - (notificationPop.getHeight() / 2)) : notificationNoIconMargin));
        notificationPop.setX(width);
        notificationAnim = safelyRemoveAnim(notificationAnim);
        notificationAnim = notificationPop.animate()
                .setStartDelay(delay)
                .alpha(1)
                .x(width - notificationPop.getWidth())
                .setDuration(300)
                .setInterpolator(new OvershootInterpolator(.8f));
        notificationAnim.start();
    }

    private void updateAfterNotificationShown() {
        update();
    }

    private void updateAfterNotificationDismissed() {
        update();
    }

    private void updateAfterForceHiddenChange() {
        update();
    }

    public boolean isExpanded() {
        return expanded;
    }

    /**
     * Always returns null so that callers can cancel an animator and clear its field in a single
     * assignment.
     */
    private ViewPropertyAnimator safelyRemoveAnim(ViewPropertyAnimator anim) {
        if (anim != null) {
            anim.cancel();
        }
        return null;
    }

    public View getTokenImage() {
        return tokenImage;
    }

    /**
     * Cancels all four animators, drops the click listener and detaches the views, so re-attaching
     * does not stack duplicates in the old parent.
     */
    public void cleanup() {
        animation = safelyRemoveAnim(animation);
        timeanim = safelyRemoveAnim(timeanim);
        notificationAnim = safelyRemoveAnim(notificationAnim);
        tokenAnim = safelyRemoveAnim(tokenAnim);
        if (iconView != null) iconView.setOnClickListener(null);
        iconView = null;
        view = safelyRemoveView(view);
        timerView = safelyRemoveView(timerView);
        debugView = (TextView) safelyRemoveView(debugView);
        notificationView = safelyRemoveView(notificationView);
        tokenView = safelyRemoveView(tokenView);
    }

    /**
     * Detaches the view only if its parent is a ViewGroup; it returns null for the same
     * assign-and-clear pattern.
     */
    private View safelyRemoveView(View view) {
        if (view == null) return null;
        ViewParent parent = view.getParent();
        if (parent != null && parent instanceof ViewGroup) {
            ViewGroup vg = (ViewGroup) parent;
            vg.removeView(view);
        }
        return null;
    }

    /**
     * Slides the pop right by its own width while fading it out; resetTokenView then hides the
     * container and reruns update(), which may let the icon collapse.
     */
    public void hideTokenCount() {
        if (view == null) {
            return;
        }
        tokenAnim = safelyRemoveAnim(tokenAnim);
        tokenAnim = tokenPop.animate().setDuration(300).xBy(tokenPop.getWidth()).alpha(0);
        tokenAnim.setInterpolator(new OvershootInterpolator(.8f)).withEndAction(() -> resetTokenView());
        tokenAnim.start();
    }

    /**
     * The showing entry is captured here so the end action finishes and dismisses that entry. Does
     * nothing when no notification is on screen.
     */
    private void hideNotification() {
        if(currentNotification != null) {
            notificationAnim = safelyRemoveAnim(notificationAnim);
            ViewGroup.LayoutParams params = notificationPop.getLayoutParams();
            Notification wasShowing = currentNotification;
            notificationAnim = notificationPop.animate().setDuration(300)
                    .x(params.width)
                    .alpha(0);
            notificationAnim.setInterpolator(new OvershootInterpolator(.8f)).
                    withEndAction(() -> onNotificationFinished(wasShowing));
            notificationAnim.start();
        }
    }

    /**
     * installedInActivity is assigned only in attachToActivity, so two calls made before the
     * posted attach runs both attach, and the second one's cleanup removes the first set of views.
     */
    public void installInActivity(Activity activity) {
        if(installedInActivity == activity) return;
        ViewGroup content = activity.findViewById(android.R.id.content);
        content.post(() -> attachToActivity(activity, content));
    }

    public boolean isShowingTokenCount() {
        return tokenView != null && tokenView.getVisibility() == View.VISIBLE;
    }

    public void queueNotification(String title, String body, float durationSeconds, int resourceId, boolean showsIcon, boolean expandedOnly, boolean hideOnCollapse, boolean persistent, Runnable onDismiss) {
        // The resource is resolved against whichever activity is current when the entry is queued,
        // not when it is shown.
        notificationQueue.add(new Notification(title, body, durationSeconds, DranoZo.getActivity().getDrawable(resourceId), showsIcon, expandedOnly, hideOnCollapse, persistent, onDismiss));
        checkNotificationQueue();
    }

    public void queueNotification(String title, String body, float durationSeconds, byte[] iconBitmapData, boolean showsIcon, boolean expandedOnly, boolean hideOnCollapse, boolean persistent, Runnable onDismiss) {
        Drawable drawable = null;
        // Null or empty data leaves the icon null, so the default logomark stays on screen while
        // this entry shows.
        if(iconBitmapData != null && iconBitmapData.length > 0) {
            Bitmap bitmap = BitmapFactory.decodeByteArray(iconBitmapData, 0, iconBitmapData.length);
            drawable = new BitmapDrawable(DranoZo.getActivity().getResources(), bitmap);
        }
        notificationQueue.add(new Notification(title, body, durationSeconds, drawable, showsIcon, expandedOnly, hideOnCollapse, persistent, onDismiss));
        checkNotificationQueue();
    }

    /**
     * Before attaching this does nothing, and queued entries wait until attachToActivity calls it;
     * once attached the pick is posted to the view.
     */
    private void checkNotificationQueue() {
        if(view == null) return;
        view.post(() -> showNextNotification());
    }

    /**
     * Uses the parent's height when attached, otherwise the display height, then subtracts the
     * bottom cutout inset and truncates to int.
     */
    private float getBottomEdge() {
        int displayHeight = view.getContext().getResources().getDisplayMetrics().heightPixels;
        return (int)((view.getParent() != null ? ((View)view.getParent()).getHeight() : displayHeight) - getDisplayCutout(Edge.Bottom));
    }

    private float getTopEdge() {
        return getDisplayCutout(Edge.Top);
    }

    /**
     * Returns the cutout's safe inset only on API 28 and later, and only when root insets and a
     * cutout exist; in every other case it returns 0.
     */
    private float getDisplayCutout(Edge edge) {
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            WindowInsets insets = view.getRootWindowInsets();
            if(insets != null) {
                DisplayCutout cutout = insets.getDisplayCutout();
                if(cutout != null) {
                    switch (edge) {
                        case Top: return cutout.getSafeInsetTop();
                        case Left: return cutout.getSafeInsetLeft();
                        case Right: return cutout.getSafeInsetRight();
                        case Bottom: return cutout.getSafeInsetBottom();
                    }
                }
            }
        }
        return 0;
    }

    private float getLeftEdge() {
        return getDisplayCutout(Edge.Left);
    }

    private float getRightEdge() {
        int displayWidth = view.getContext().getResources().getDisplayMetrics().widthPixels;
        return (int)((view.getParent() != null ? ((View)view.getParent()).getWidth() : displayWidth) - getDisplayCutout(Edge.Right));
    }

    /**
     * Expanded, the timer is centred vertically on the icon, e.g. size 270 and timeHeight 60 give
     * view.y+105. Collapsed, it moves 10px inside the top or bottom edge according to the
     * configured corner.
     */
    private float getTimerViewY(boolean showIcon) {
        if(showIcon) return view.getY() + ((size - timeHeight) / 2);

        return (((GCConfig.C.gatesconfig.timerPosition == GCConfig.GatesConfig.Position.top_right) ||
            (GCConfig.C.gatesconfig.timerPosition == GCConfig.GatesConfig.Position.top_left)) ?
            getTopEdge() + 10 : getBottomEdge() - timeHeight - 10);
    }

    /**
     * Expanded, it is centred horizontally on the icon. Collapsed, the right-hand corners place
     * its right side 10px inside the right edge, and any other corner places it 10px from the left
     * edge.
     */
    private float getTimerViewX(boolean showIcon) {
        if(showIcon) return view.getX() + ((size - timeTargetWidth) / 2);

        return ((GCConfig.C.gatesconfig.timerPosition == GCConfig.GatesConfig.Position.top_right) ||
            (GCConfig.C.gatesconfig.timerPosition == GCConfig.GatesConfig.Position.bottom_right) ?
            getRightEdge() - timeTargetWidth - 10 : getLeftEdge() + 10);
    }

    private void requestLayoutUpdate() {
        update();
    }

    /**
     * Only one notification is shown at a time, so this returns while the pop is still visible.
     */
    private void showNextNotification() {
        if (notificationPop == null) return;
        if (notificationPop.getVisibility() == View.VISIBLE) return;
        int delay = 0;
        if (notificationQueue.size() > 0) {
            boolean found = false;
            for (int i = 0; i < notificationQueue.size(); i++) {
                Notification notification = notificationQueue.get(i);
                if (!(notification.expandedOnly && !isExpanded())) {
                    currentNotification = notification;
                    notificationQueue.remove(i);
                    found = true;
                    break;
                }
            }
            // every queued notification waits for the icon to be expanded
            if (!found) return;
        } else {
            return;
        }

        boolean anchorToIcon = currentNotification.expandedOnly || currentNotification.showsIcon || isExpanded();
        // view.getX() is the room to the left of the icon container, so a notification never
        // reaches past the left of the screen.
        int width = Math.min((int)view.getX(), notificationMaxWidth);
        ViewGroup.LayoutParams params = notificationView.getLayoutParams();
        params.height = 1000;
        params.width = width;
        notificationView.setLayoutParams(params);
        // Anchored, the container's right edge lines up with the icon's centre (view.x+size/2);
        // otherwise it ends notificationNoIconMargin inside the screen's right edge, at
        // view.x+size-margin.
        notificationView.setX(view.getX() - width + (anchorToIcon ? size / 2 : size - notificationNoIconMargin));
        notificationView.setY(view.getY());
        notificationView.setVisibility(View.VISIBLE);
        notificationView.forceLayout();

        TextView headerView = notificationPop.findViewById(R.id.textHeader);
        headerView.setText(currentNotification.title);
        TextView bodyView = notificationPop.findViewById(R.id.textBody);
        bodyView.setText(currentNotification.body != null ? currentNotification.body : "");
        // An empty or null body is removed from layout entirely, so the header alone sets the
        // pop's height.
        notificationPop.findViewById(R.id.textBody).setVisibility(currentNotification.body != null && currentNotification.body.length() != 0 ? View.VISIBLE : View.GONE);

        notificationPop.findViewById(R.id.notification).setOnClickListener(this::onNotificationTapped);
        notificationPop.setAlpha(0);
        notificationPop.setVisibility(View.VISIBLE);
        notificationPop.forceLayout();
        // The entry's icon replaces the button image until onNotificationFinished restores the
        // logomark.
        if (currentNotification.icon != null) {
            iconView.setImageDrawable(currentNotification.icon);
        }

        int duration = (int) (currentNotification.durationSeconds * 1000);
        // An expandedOnly entry waits an extra 300 ms so that the icon's expand animation plays
        // first.
        if (currentNotification.expandedOnly) {
            delay += 300;
        }

        int finalDelay = delay;
        Notification shown = currentNotification;
        // Deferred by 10 ms so the pop has been laid out and its width and height are known when
        // the slide-in starts.
        notificationPop.postDelayed(() -> animateNotificationIn(anchorToIcon, width, finalDelay), 10);
        // Non-persistent entries hide after delay+300+duration, e.g. 5 seconds without
        // expandedOnly gives 5300 ms; hideNotificationDeferred skips the hide if this entry
        // already ended.
        if (!currentNotification.persistent)
            view.postDelayed(() -> hideNotificationDeferred(shown), delay + 300 + duration);

        // Posted so update() sees currentNotification and can expand the icon for a showsIcon
        // entry.
        view.post(() -> updateAfterNotificationShown());
    }

    /**
     * Restores the default icon, hides both views and runs onDismiss before clearing
     * currentNotification, so the queue check that follows can pick the next entry.
     */
    private void onNotificationFinished(Notification wasShowing) {
        iconView.setImageDrawable(view.getResources().getDrawable(R.drawable.logomark, null));
        notificationPop.setVisibility(View.INVISIBLE);
        if(wasShowing.onDismiss != null)
            wasShowing.onDismiss.run();

        notificationAnim = safelyRemoveAnim(notificationAnim);
        notificationView.setVisibility(View.INVISIBLE);
        currentNotification = null;
        checkNotificationQueue();
        view.post(() -> updateAfterNotificationDismissed());
    }

    private void onNotificationTapped(View x) {
        hideNotification();
    }

    /**
     * The identity check stops a timed hide from an entry that was tapped away early from closing
     * the entry that replaced it.
     */
    private void hideNotificationDeferred(Notification shown) {
        if (currentNotification == shown)
            hideNotification();
    }

    /**
     * Collapsing dismisses a hideOnCollapse entry before the icon re-poses.
     */
    private void onExpandedChanged(boolean expanded) {
        if(!expanded && currentNotification != null && currentNotification.hideOnCollapse)
            hideNotification();
        update();
    }

    /**
     * Taps are forwarded to the callback only while the icon is expanded.
     */
    private void onIconTapped(View v) {
        if(expanded) callback.onIconTapped();
    }

    /**
     * The count text is always refreshed, but if the pop is already showing, nothing else changes.
     */
    private void displayTokenCount(int tokenCount) {
        ((TextView)tokenPop.findViewById(R.id.textTokenCount)).setText(Integer.toString(tokenCount));

        if(tokenView.getVisibility() == View.VISIBLE)
            return;

        // The container was added INVISIBLE, so it has a measured width here; its right edge is
        // placed at the icon's centre.
        int popWidth = tokenView.getWidth();
        tokenView.setX((view.getX() - popWidth) + (size / 2));
        tokenView.setY(view.getY());
        tokenView.setVisibility(View.VISIBLE);
        tokenPop.setAlpha(0);
        tokenPop.setVisibility(View.VISIBLE);

        tokenPop.postDelayed(() -> animateTokenPopIn(popWidth), 10);

        // Posted so update() sees the now-visible token view and expands the icon.
        view.post(() -> requestLayoutUpdate());
    }

    private void updateAfterTokenHidden() {
        update();
    }

    /**
     * Clears both visibility flags and then reruns update() so the icon can collapse again.
     */
    private void resetTokenView() {
        tokenPop.setVisibility(View.INVISIBLE);
        tokenAnim = safelyRemoveAnim(tokenAnim);
        tokenView.setVisibility(View.INVISIBLE);
        view.post(() -> updateAfterTokenHidden());
    }

    /**
     * Mirrors animateNotificationIn: the pop is centred on the icon and slides in from x=popWidth
     * until it is flush right.
     */
    private void animateTokenPopIn(int popWidth) {
        tokenPop.setY(Math.max(0, ((size / 2) - (tokenPop.getHeight() / 2))));
        tokenPop.setX(popWidth);
        tokenAnim = safelyRemoveAnim(tokenAnim);
        tokenAnim = tokenPop.animate().alpha(1).x(popWidth - tokenPop.getWidth())
                .setDuration(300).setInterpolator(new OvershootInterpolator(.8f));
        tokenAnim.start();
    }

    public void showTokenCount(int tokenCount) {
        if(view == null) return;
        view.post(() -> displayTokenCount(tokenCount));
    }

    /**
     * Calls updateTimer directly rather than posting, so it touches views on the calling thread.
     */
    public void setTimerCountdown(int timeLeft, GCConfig.GatesConfig.Position position) {
        timeCount = timeLeft;
        if(timeLeft > 0)
            timerHasBeenSet = true;
        updateTimer();
    }

    /**
     * Hidden for full members and legacy upgrades; otherwise shows m:ss, e.g. 125 seconds gives
     * "2:05", and 0 gives "Time's up!" at the wider width.
     */
    private void updateTimer() {
        if (!timerHasBeenSet) {
            return;
        }
        if (timerView != null) {
            if (GCState.isFullMember() || GCState.isLegacyUpgrade()) {
                timerView.setVisibility(View.INVISIBLE);
            } else {
                timerView.setVisibility(View.VISIBLE);
                TextView timeText = timerView.findViewById(R.id.textTime);
                if (timeCount == 0) {
                    timeText.setText("Time's up!");
                    // update() reruns only when the width switches, so ordinary ticks change only
                    // the text.
                    if (timeTargetWidth != timeUpWidth) {
                        timeTargetWidth = timeUpWidth;
                        update();
                    }
                } else {
                    int minutes = timeCount / 60;
                    int seconds = timeCount % 60;
                    timeText.setText(String.format("%d:%02d", minutes, seconds));
                    if (timeTargetWidth != timeWidth) {
                        timeTargetWidth = timeWidth;
                        update();
                    }
                }
            }
        }
    }

    /**
     * Reinstalls into the current activity when expanding, even if the expanded state itself is
     * unchanged.
     */
    public void setExpanded(boolean expanded) {
        if(expanded && DranoZo.getActivity() != installedInActivity)
            installInActivity(DranoZo.getActivity());
        if(this.expanded == expanded) return;
        this.expanded = expanded;

        DranoZo.events().track(expanded ? "Icon Expanded" : "Icon Retracted");

        // Before attaching, the new state is only stored, and the first update() after attach
        // applies it.
        if(view == null) return;

        view.post(() -> onExpandedChanged(expanded));
    }

    /**
     * Only a real change posts an update, and that happens only once the views exist.
     */
    public void setForceHidden(boolean isForceHidden) {
        if (this.forceHidden != isForceHidden) {
            this.forceHidden = isForceHidden;
            if (view != null) {
                view.post(() -> updateAfterForceHiddenChange());
            }
        }
    }

    /**
     * Starts with cleanup() so views from an earlier activity are detached before new ones are
     * added.
     */
    private void attachToActivity(Activity activity, ViewGroup parentView) {
        cleanup();

        LayoutInflater layoutInflater = (LayoutInflater)activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        view = layoutInflater.inflate(R.layout.gc_icon, null, false);
        parentView.addView(view, parentView.getLayoutParams());
        installedInActivity = activity;
        size = (int) Dimensions.convert("90dip", activity);
        // The parent's layout params used in addView are replaced here with a 2*size by size box.
        ViewGroup.LayoutParams params = view.getLayoutParams();
        params.width = size * 2;
        params.height = size;
        view.setLayoutParams(params);

        initialized = false;
        if(DranoZo.isDevelopmentMode()) {
            if(!haveShownDebugView) {
                haveShownDebugView = true;
                debugView = new TextView(activity);
                ViewGroup.LayoutParams params1 = new ViewGroup.LayoutParams(dpToPix(activity, 286), dpToPix(activity, 100));
                debugView.setLayoutParams(params1);
                debugView.setBackgroundColor(Color.BLACK);
                debugView.setTextColor(Color.WHITE);

                // The version code is parsed as a number; when it reaches the threshold it is read
                // as minutes after a fixed base date and printed as a build time, and a parse
                // failure appends the exception text instead.
                String versionCode = ApkInfoUtils.getAppVersionCode(activity);
                String info =      " version: " + ApkInfoUtils.getAppVersion(activity) +
                        "\n" +      " versionCode: " + versionCode +
                        "\n" +      " sdk: " + DranoZo.getSdkVersion();
                try {
                    int buildNum = Integer.parseInt(versionCode);
                    if (activity.getPackageName().equals("com.CasualLabs.PaintItBack"))
                        buildNum -= 2134886307;
                    // build numbers from this value on count minutes since 2018-01-01
                    if (buildNum >= 1199803) {
                        Calendar calendar = Calendar.getInstance();
                        calendar.set(2018, Calendar.JANUARY, 1, 0, 0, 0);
                        calendar.add(Calendar.SECOND, buildNum * 60);
                        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm");
                        info += "\n" +      " built: " + dateFormat.format(calendar.getTime()) + " (on build server)";
                    }
                } catch (RuntimeException ex) {
                    info += ex.toString();
                }
                debugView.setText(info);
                parentView.addView(debugView);

                // After 4000 ms the Timer thread posts the removal back to the parent, so the view
                // is detached on its own thread.
                new Timer().schedule(new TimerTask() {
                    @Override
                    public void run() {
                        parentView.post(() -> removeDebugView());
                    }

                    private void removeDebugView() {
                        debugView = (TextView) safelyRemoveView(debugView);
                    }
                }, 4000);
            }
        }

        iconView = view.findViewById(R.id.gc_icon_main_btn);
        iconView.setOnClickListener(this::onIconTapped);

        timerView = layoutInflater.inflate(R.layout.gc_timer, null, false);
        timeWidth = dpToPix(activity, 50);
        timeUpWidth = dpToPix(activity, 80);
        timeHeight = dpToPix(activity, 20);
        parentView.addView(timerView, parentView.getLayoutParams());
        // GONE until updateTimer first shows it.
        timerView.setVisibility(View.GONE);

        tokenView = layoutInflater.inflate(R.layout.gc_tokens, null, false);
        // INVISIBLE rather than GONE, so the view still gets laid out and displayTokenCount can
        // read its width.
        tokenView.setVisibility(View.INVISIBLE);
        tokenPop = tokenView.findViewById(R.id.pop);
        tokenImage = tokenView.findViewById(R.id.tokenImage);
        parentView.addView(tokenView, parentView.getLayoutParams());
        tokenPop.setVisibility(View.INVISIBLE);

        notificationView = layoutInflater.inflate(R.layout.gc_notification, null, false);
        notificationView.setVisibility(View.INVISIBLE);
        notificationPop = notificationView.findViewById(R.id.notification);
        parentView.addView(notificationView, parentView.getLayoutParams());
        notificationPop.setVisibility(View.INVISIBLE);

        notificationMaxWidth = dpToPix(activity, 400);
        notificationNoIconMargin = dpToPix(activity, 10);

        // Places the new views, then picks up any notifications that were queued before attaching.
        update();
        checkNotificationQueue();
    }

    /**
     * The watcher starts at once and runs every 600 ms on the Timer's own thread for the lifetime
     * of this object.
     */
    public GCIconWindow(Callback callback) {
        this.callback = callback;
        checkPositionTimer = new Timer();
        checkPositionTimer.scheduleAtFixedRate(new PositionWatcher(this), 0, 600);
    }

    /**
     * Polls the parent's width and posts update() when it changes. -1 marks that nothing has been
     * seen yet, so the first reading is only recorded and later changes re-pose the icon and timer
     * on the view's thread.
     */
    private static class PositionWatcher extends TimerTask {
        private GCIconWindow iconWindow;
        private int lastParentWidth = -1;

        public PositionWatcher(GCIconWindow iconWindow) {
            this.iconWindow = iconWindow;
        }

        @Override
        public void run() {
            View view = iconWindow.view;
            if (view != null) {
                ViewParent parent = view.getParent();
                if (parent != null) {
                    if (view instanceof View) {
                        int currentWidth = ((View) parent).getWidth();
                        if (currentWidth != lastParentWidth) {
                            if (lastParentWidth != -1) {
                                view.post(() -> updateIconWindow());
                            }
                            lastParentWidth = currentWidth;
                        }
                    }
                }
            }
        }

        private void updateIconWindow() {
            iconWindow.update();
        }
    }

    public interface Callback {
        void onIconTapped();
    }
}
