/*
 * Shows a BrowserView in a centered, rounded window, starting from one URL. Launch hands
 * GCActivity.launch a callback that records the URL and the parent activity. didCreate builds the
 * browser with its first page, puts it in the rounded container, wires the close button and gives
 * the browser focus. reposition sizes the container on creation and on configuration changes. Back
 * presses the browser does not consume close the activity.
 */
package dranozo.sdk.ui.browser;

import android.app.Activity;
import android.content.res.Configuration;
import android.graphics.Point;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import androidx.constraintlayout.widget.ConstraintLayout;

import dranozo.sdk.R;
import dranozo.sdk.ui.GCActivity;
import dranozo.sdk.ui.RoundedCornerLayout;
import dranozo.sdk.ui.app.AppActivity;
import dranozo.sdk.utilities.Dimensions;

public class PopoverBrowserActivity extends GCActivity {
    private String url;
    private BrowserView browser;
    public Activity parent;

    public static void Launch(Activity activity, String url) {
        GCActivity.launch(activity, PopoverBrowserActivity.class, R.layout.gc_browser_popover, (PopoverBrowserActivity context) -> {
            configure(url, activity, context);
        });
    }

    private static void configure(String url, Activity parent, PopoverBrowserActivity context) {
        context.hideNotch = true;
        context.hideNavigationBar = false;
        context.url = url;
        context.parent = parent;
    }

    @Override
    protected void didCreate() {
        this.fadeIn();

        // An existing browser is first detached from its old parent, since a view cannot be added
        // to a second parent while still attached.
        if (this.browser == null) {
            this.browser = BrowserView.create(this);

            this.browser.push(AppActivity.makePage(this, this.browser, this.url, false));
        } else {
            ViewGroup parent = (ViewGroup)browser.getParent();
            parent.removeView(browser);
        }

        this.reposition();

        RoundedCornerLayout container = this.view.findViewById(R.id.gc_window_root);
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        container.addView(this.browser, params);

        View close = this.view.findViewById(R.id.close);
        close.bringToFront();
        close.setOnClickListener((View v) -> {
            this.onCloseClicked(v);
        });

        this.browser.onFocus();
    }

    @Override
    public void onBackPressed() {
        // A false result means the browser did not consume the press, so the popover closes.
        if (!browser.onBackPressed()) {
            this.close(true, null);
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        this.reposition();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Drops the references to the parent activity and the browser so this activity no longer
        // holds them.
        this.parent = null;
        this.browser = null;
    }

    @Override
    protected void onResume() {
        super.onResume();

        // The browser may be null here, for example after onDestroy.
        if (this.browser != null) {
            this.browser.refreshContent();
        }
    }

    /**
     * Caps the window at 700dp by 900dp and centers it with equal margins. If a side margin or the
     * top margin is under 30dp, the window fills the screen, keeping a 30dp top margin only in
     * portrait. For example, with 700dp at 1890px on a 1080x2340px portrait screen, width is 1080
     * and horizontal is 0, so only the 30dp top margin remains.
     */
    public void reposition() {
        RoundedCornerLayout container = this.view.findViewById(R.id.gc_window_root);

        ConstraintLayout.LayoutParams params = (ConstraintLayout.LayoutParams)container.getLayoutParams();

        Point size = this.getWindowSize();
        int width = Math.min(size.x, (int)Dimensions.convertDpToPx(this, 700));
        int height = Math.min(size.y, (int)Dimensions.convertDpToPx(this, 900));

        int horizontal = (size.x - width) / 2;
        int vertical = (size.y - height) / 2;

        params.leftMargin = horizontal;
        params.topMargin = vertical;
        params.rightMargin = horizontal;
        params.bottomMargin = vertical;

        if (horizontal < Dimensions.convertDpToPx(this, 30) || params.topMargin < Dimensions.convertDpToPx(this, 30)) {
            params.topMargin = size.y > size.x ? (int)Dimensions.convertDpToPx(this, 30) : 0;
            params.leftMargin = 0;
            params.rightMargin = 0;
            params.bottomMargin = 0;
        }

        // A corner is square only where both adjoining margins are 0, so it touches two window
        // edges. In the portrait fallback the top corners stay rounded and the bottom ones become
        // square.
        container.topLeft = container.topRight = container.bottomLeft = container.bottomRight = true;
        if (params.topMargin == 0 && params.leftMargin == 0) {
            container.topLeft = false;
        }
        if (params.topMargin == 0 && params.rightMargin == 0) {
            container.topRight = false;
        }
        if (params.bottomMargin == 0 && params.leftMargin == 0) {
            container.bottomLeft = false;
        }
        if (params.bottomMargin == 0 && params.rightMargin == 0) {
            container.bottomRight = false;
        }

        container.setLayoutParams(params);
    }

    private void onCloseClicked(View view) {
        this.close(true, null);
    }
}
