/*
 * Hosts one popup controller. Launch hands the controller to the new activity, which on creation
 * fades in and attaches it to the window root. The controller then inflates its scene, or closes
 * the activity at once if it has already finished.
 */
package dranozo.sdk.ui.popups;

import android.app.Activity;

import dranozo.sdk.R;
import dranozo.sdk.ui.GCActivity;

public class PopupActivity extends GCActivity {
    private AbstractPopupController controller;

    public static void Launch(Activity activity, AbstractPopupController controller) {
        GCActivity.launch(activity, PopupActivity.class, R.layout.gc_popup, (PopupActivity popup) -> {
            popup.controller = controller;
        });
    }

    @Override
    protected void didCreate() {
        fadeIn();
        controller.attach(this, view.findViewById(R.id.gc_window_root));
    }
}
