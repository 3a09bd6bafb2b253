/*
 * Base activity for overlay screens started through the static launch helper. launch stores a
 * PendingLaunch under a random GUID, sends that GUID and a layout id in the Intent, and counts one
 * more open UI with DranoZo.uiDelta. onCreate runs the pending callback, inflates the layout,
 * finds the shade view and then calls the subclass's didCreate. close counts the UI back down
 * once, drops the pending entry and finishes either at once or after a slide and fade. Static
 * state tracks foreground status and notifies focus listeners and optional runnables on pause and
 * resume.
 */
package dranozo.sdk.ui;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Point;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.AnticipateOvershootInterpolator;
import android.view.animation.DecelerateInterpolator;

import androidx.annotation.LayoutRes;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;

import dranozo.sdk.DranoZo;
import dranozo.sdk.R;
import dranozo.sdk.utilities.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.UUID;

@SuppressWarnings("CanBeFinal")
public abstract class GCActivity extends AppCompatActivity {
    private static final Log log = new Log("GCActivity", true, true, true);
    /**
     * Shared across every instance: launch sets it before the new activity starts, onPause clears
     * it, and onResume sets it again.
     */
    public static boolean currentlyActive = false;
    public static Runnable onPauseBackground;
    public static Runnable onResumeBackground;
    /**
     * Launch callbacks waiting for their activity instance, keyed by the GUID sent in the Intent;
     * every access synchronizes on the map itself.
     */
    private static HashMap<String, PendingLaunch> _pendingLaunches = new HashMap<>();
    private static ArrayList<FocusListener> _activityFocusListeners = new ArrayList<>();
    protected View view;
    public boolean hideNotch = true;
    public boolean hideNavigationBar = true;
    /**
     * Makes close run only once per instance, so the uiDelta(-1) here balances the +1 made in
     * launch.
     */
    private boolean closed = false;

    public static void addActivityFocusListener(FocusListener focusListener) {
        _activityFocusListeners.add(focusListener);
    }

    /**
     * T ties the callback to the launched class, so apply receives the activity already typed. If
     * DranoZo is unconfigured, setup is tried with the parent; a failure is only logged and the
     * launch still goes ahead.
     */
    protected static <T extends GCActivity> void launch(Activity parent, Class<T> activityType, @LayoutRes int layoutId, PendingLaunch<T> pendingLaunch) {
        DranoZo.uiDelta(1);

        if (!DranoZo.configured) {
            GCActivity.log.error("DranoZo not configured (??) - attempting to initialize");
            try {
                DranoZo.setup(parent, null);
            } catch (Exception e) {
                GCActivity.log.error("Failed to initialize DranoZo API", e);
            }
        }

        // The GUID lets the new instance find its callback in the static map, since an arbitrary
        // callback object cannot be put into an Intent extra.
        final String callbackId = UUID.randomUUID().toString();
        synchronized (_pendingLaunches) {
            GCActivity.log.info("Launching " + activityType.getName() + " with callback GUID: " + callbackId);
            _pendingLaunches.put(callbackId, pendingLaunch);
        }

        final Intent intent = new Intent(parent, activityType);
        intent.putExtra("EXTRA_LAYOUT_ID", layoutId);
        intent.putExtra("EXTRA_CALLBACK_ID", callbackId);
        parent.startActivity(intent);
        parent.overridePendingTransition(0, 0);
        currentlyActive = true;
    }

    public static void removeActivityFocusListener(FocusListener focusListener) {
        _activityFocusListeners.remove(focusListener);
    }

    /**
     * Runs before setContentView, so apply sees an activity whose view and getRoot are still null.
     * The map entry stays in place here and is removed in close.
     */
    private void callPendingLaunchCallback() {
        if (getIntent() == null) {
            log.info("Instance of " + getClass().getName() + " started with no Intent");
            return;
        }
        @SuppressWarnings("rawtypes") PendingLaunch pendingLaunch = null;
        final String guid = getIntent().getStringExtra("EXTRA_CALLBACK_ID");
        synchronized (_pendingLaunches) {
            if (guid != null) {
                pendingLaunch = _pendingLaunches.get(guid);
                log.info("Removing launch callback for " + getClass().getName() + ", GUID " + guid);
            } else {
                log.info("Instance of " + getClass().getName() + " started with no callback GUID");
            }
        }
        if (pendingLaunch != null)
            //noinspection unchecked
            pendingLaunch.apply(this);
        else {
            log.info("Instance of " + getClass().getName() + " started with no pending callback!");
        }
    }

    private void finishClosed(GCActivity.ClosedCallback closedCallback) {
        finish();

        if (closedCallback != null)
            closedCallback.closed();
    }

    public void close(Boolean animated, GCActivity.ClosedCallback closedCallback) {
        if (closed)
            return;

        closed = true;
        DranoZo.uiDelta(-1);

        // Drops the entry left in the static map so it no longer holds the callback once this
        // screen closes.
        final String guid = getIntent().getStringExtra("EXTRA_CALLBACK_ID");
        synchronized (_pendingLaunches) {
            if (guid != null) {
                _pendingLaunches.remove(guid);
            }
        }
        // gc_window_root slides down by one window height over 340 ms while the shade fades from
        // alpha 0xCC to 0 over 500 ms; finish is posted after the same 500 ms, so the activity
        // ends as the fade completes.
        if (animated) {
            final View root = view;
            final View mainWindow = root.findViewById(R.id.gc_window_root);
            if (mainWindow != null) {
                mainWindow.animate().translationY(getWindowSize().y).setDuration(340).setInterpolator(new AnticipateOvershootInterpolator(0.8f)).start();
            }
            if (root != null) {
                Drawable bg;
                root.setBackground(new ColorDrawable(getResources().getColor(R.color.colorFadeOut)));
                bg = root.getBackground();
                bg.setAlpha(0);
                ObjectAnimator anim = ObjectAnimator.ofInt(bg, "alpha", 0xCC, 0x00);
                anim.setDuration(500);
                anim.setInterpolator(new DecelerateInterpolator(5));
                anim.start();
            }
            final Handler handler = new Handler(Looper.getMainLooper());
            handler.postDelayed(() -> finishClosed(closedCallback), 500);
        } else {
            // Finishes immediately, suppresses the exit transition and calls the callback
            // synchronously.
            finish();
            overridePendingTransition(0, 0);
            if (closedCallback != null)
                closedCallback.closed();
        }
    }

    protected abstract void didCreate();

    /**
     * Hides the window and places it one window height below the screen, then slides it up to 0
     * over 340 ms. It becomes visible only when the animation starts, so it never flashes at its
     * final position. The shade fades from transparent to fully opaque over 1.5 s after a 100 ms
     * delay; the factor of 10 puts most of that change near the start.
     */
    public void fadeIn() {
        final View root = view;
        final View mainWindow = root.findViewById(R.id.gc_window_root);
        if (mainWindow != null) {
            mainWindow.setVisibility(View.GONE);
            mainWindow.setTranslationY(getWindowSize().y);
            mainWindow.animate().translationY(0).setDuration(340).setInterpolator(new DecelerateInterpolator(1.5f)).setListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationStart(Animator animation) {
                    mainWindow.setVisibility(View.VISIBLE);
                }
            }).start();
        }
        if (root != null) {
            Drawable bg;
            root.setBackground(new ColorDrawable(getResources().getColor(R.color.colorFadeOut)));
            bg = root.getBackground();
            bg.setAlpha(0);
            ObjectAnimator anim = ObjectAnimator.ofInt(bg, "alpha", 0x00, 0xFF);
            anim.setDuration(1500);
            anim.setStartDelay(100);
            anim.setInterpolator(new DecelerateInterpolator(10));
            anim.start();
        }
    }

    public View getRoot() {
        return view;
    }

    public Point getWindowSize() {
        final Display display = getWindowManager().getDefaultDisplay();
        final Point out = new Point();
        display.getSize(out);
        return out;
    }

    @Override
    public void onBackPressed() {
        // Back presses are ignored while DranoZo.hasUiVisible() is true; otherwise the default
        // handling runs.
        if (DranoZo.hasUiVisible())
            return;

        super.onBackPressed();
    }

    @Override
    protected final void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        callPendingLaunchCallback();
        log.info("Getting intent");
        final Intent intent = getIntent();
        final int layoutId = intent.getIntExtra("EXTRA_LAYOUT_ID", 0);
        log.info("Setting content");
        setContentView(layoutId);
        log.info("Finding shade");
        view = findViewById(R.id.gc_window_shade);
        log.info("Created - Calling sub class");
        didCreate();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Listeners get the flag after it changes, so they see false here and true in onResume.
        currentlyActive = false;
        for (GCActivity.FocusListener focusListener : _activityFocusListeners) {
            focusListener.onActivityFocusChanged(currentlyActive);
        }
        if (onPauseBackground != null)
            onPauseBackground.run();
    }

    @SuppressWarnings("deprecation")
    @Override
    protected void onResume() {
        log.info("OnResume Parent");
        super.onResume();
        log.info("OnResume");

        currentlyActive = true;

        for (GCActivity.FocusListener focusListener : _activityFocusListeners) {
            focusListener.onActivityFocusChanged(currentlyActive);
        }

        if (onResumeBackground != null)
            onResumeBackground.run();

        // From API 28, content may extend into a short-edge display cutout.
        if (hideNotch && (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P)) {
            getWindow().getAttributes().layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
        }
        if (hideNavigationBar) {
            log.info("Hiding navbar");
            // API 12 to 18 only hide the bar, which returns on the next touch; API 19 and later
            // add IMMERSIVE_STICKY, so a swipe shows it only briefly.
            if ((Build.VERSION.SDK_INT > Build.VERSION_CODES.HONEYCOMB) && (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT)) { //lower api
                View v = this.getWindow().getDecorView();
                v.setSystemUiVisibility(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                //remove navigation bar
                getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                        | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
            }
            log.info("Hid navbar");
        }
        log.info("OnResumed");
    }

    /**
     * Applied to the new instance from onCreate, before its layout is set.
     */
    public interface PendingLaunch<T extends GCActivity> {
        void apply(T activity);
    }

    public interface FocusListener {
        void onActivityFocusChanged(boolean hasFocus);
    }

    public interface ClosedCallback {
        void closed();
    }

}
