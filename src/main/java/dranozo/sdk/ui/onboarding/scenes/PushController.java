/*
 * Shows the push-notification opt-in scene and forwards its enable and skip buttons to the
 * Callback given at construction.
 */
package dranozo.sdk.ui.onboarding.scenes;

import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import dranozo.sdk.R;
import dranozo.sdk.ui.AbstractSceneActivity;
import dranozo.sdk.ui.AbstractSceneController;

public class PushController extends AbstractSceneController {


    /**
     * Set once in the constructor rather than by go, so the same callback serves every entry into
     * the scene.
     */
    private Callback callback;
    public PushController(AbstractSceneActivity parentActivity, ViewGroup container, PushController.Callback callback) {
        super(parentActivity,container, R.layout.gc_onboarding_agree_upcoming_games, R.id.upcoming_games_form);
        this.callback = callback;
    }


    public interface Callback {
        void enablePush();
        void skipPush();
    }
    /**
     * Looks up both buttons on each entry and attaches the click handlers; onExit has nothing to
     * undo.
     */
    @Override
    protected void onEnter() {
        Button enablePush = root.findViewById(R.id.enablePushNotifications);
        Button disablePush = root.findViewById(R.id.disablePushNotifications);
        enablePush.setOnClickListener(this::onEnablePushClicked);
        disablePush.setOnClickListener(this::onSkipPushClicked);
    }

    private void onEnablePushClicked(View v) {
        this.callback.enablePush();
    }

    private void onSkipPushClicked(View v) {
        this.callback.skipPush();
    }

    @Override
    protected void onExit() {

    }

}
