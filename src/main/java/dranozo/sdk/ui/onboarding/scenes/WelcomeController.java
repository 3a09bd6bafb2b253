/*
 * Shows the onboarding welcome form and hands control back through a Callback when the "let's
 * play" button is tapped. go() stores the callback before entering the scene, so the click handler
 * registered in onEnter already has it, and the view is reported to the event tracker.
 */
package dranozo.sdk.ui.onboarding.scenes;

import android.view.View;
import android.view.ViewGroup;

import dranozo.sdk.DranoZo;
import dranozo.sdk.R;
import dranozo.sdk.ui.AbstractSceneActivity;
import dranozo.sdk.ui.AbstractSceneController;

public class WelcomeController extends AbstractSceneController {

    private Callback callback;

    public WelcomeController(AbstractSceneActivity activity, ViewGroup enterAt) {
        super(activity, enterAt, R.layout.gc_onboarding_welcome, R.id.welcome_form);
    }

    private void onLetsPlayClicked(View view) {
        callback.finish();
    }

    protected void onEnter() {
        root.findViewById(R.id.letsPlay).setOnClickListener(this::onLetsPlayClicked);
        DranoZo.events().track("Onboarding Welcome Viewed");
    }

    protected void onExit() {

    }

    /**
     * The callback must be stored before super.go(), because onLetsPlayClicked dereferences it
     * without a null check.
     */
    public void go(Callback callback) {
        this.callback = callback;
        super.go();
    }

    public interface Callback {
        void finish();
    }
}
