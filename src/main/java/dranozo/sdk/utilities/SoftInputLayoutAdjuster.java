package dranozo.sdk.utilities;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.res.Configuration;
import android.graphics.Rect;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;

import androidx.constraintlayout.widget.ConstraintLayout;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * Constraint layout solely uses percent based constraints - so if we say that an entity takes up 7% of the screen
 * But have selected a soft input, that keyboard will hide that entity fully. It is recommended we add a guideline to
 * signify the cutoff point - but keep this the same - and change the bias on the entity -
 */
public class SoftInputLayoutAdjuster {
  private static final Log log = new Log("SoftInputLayoutAdjuster");

  /**
   * Read on every layout pass, so entries added after construction still get adjusted.
   */
  public Map<String, ConstraintLayout> adjustVGForSoftInput = new HashMap<>();

  public SoftInputLayoutAdjuster(View view) {
    log.info("Creating");

    Activity      activity = null;
    Window        window;
    View          rootView = null;
    if (view.getContext() instanceof Activity) {
      activity = (Activity) view.getContext();
      window = activity.getWindow();
      rootView = window.getDecorView().findViewById(android.R.id.content);
    }
    else {
      Context context = view.getContext();
      // Unwraps ContextWrapper layers until the Activity is found. Any other non-Activity context
      // throws ClassCastException.
      while (!(context instanceof Activity))
        context = ((ContextWrapper) context).getBaseContext();
      activity = (Activity) context;
      window = activity.getWindow();
      rootView = window.getDecorView().findViewById(android.R.id.content);
    }

    if (rootView != null && window != null) {
      // Fires on every global layout, so the bias is recomputed whenever the keyboard shows or
      // hides.
      rootView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
          @Override
          public void onGlobalLayout() {
            adjustLayoutForSoftInput(view,window);
          }
        });
    } else {
      log.error("Could not find root window");
      return;
    }

    log.info("Created");
  }

  // #todo Make this work when orientation changes

  private void adjustLayoutForSoftInput(View view, Window window) {
    float viewHeight = view.getMeasuredHeight();

    int orientation = view.getContext().getResources().getConfiguration().orientation;

    // Get the height of the action bar
    TypedValue tv        = new TypedValue();
    float    actionBarHeight = 0;

    if (view.getContext().getTheme().resolveAttribute(android.R.attr.actionBarSize, tv, true)) {
      actionBarHeight = TypedValue.complexToDimensionPixelSize(tv.data, view.getContext().getResources().getDisplayMetrics());
    }

    // In portrait only, the action bar height is subtracted before comparing with the visible
    // frame.
    if (orientation == Configuration.ORIENTATION_PORTRAIT) {
      // #todo For some reason this isnt required in landscape
      viewHeight -= actionBarHeight;

      // #todo Need to subtract the height of the navigation bar
    }

    Rect r = new Rect();
    window.getDecorView().getWindowVisibleDisplayFrame(r);
    float visibleFrameHeight = r.height();

    for (Iterator<String> iter = adjustVGForSoftInput.keySet().iterator(); iter.hasNext(); ) {
      String          key = iter.next();
      ViewGroup       vg  = adjustVGForSoftInput.get(key);
      ConstraintLayout.LayoutParams layoutParams = (ConstraintLayout.LayoutParams) vg.getLayoutParams();

      // With no keyboard the ratio is about 1, giving bias 0.5 (centred). With view 2000 and
      // visible 1200 the bias is 0.5 - 0.4 * 0.75 = 0.2, which moves the group up.
      layoutParams.verticalBias = 0.5f - (1 - (visibleFrameHeight / viewHeight)) * 0.75f;
      vg.setLayoutParams(layoutParams);
    }
  }
}
