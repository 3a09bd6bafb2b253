/*
 * Runs the subscription step of onboarding by launching the gate slider activity in
 * historical-upsell mode with its fallback config. When that finishes, it records an analytics
 * event and reports completion through the callback given at construction. onExit has nothing to
 * release.
 */
package dranozo.sdk.ui.onboarding.scenes;

import android.view.ViewGroup;

import dranozo.sdk.DranoZo;
import dranozo.sdk.R;
import dranozo.sdk.ui.AbstractSceneActivity;
import dranozo.sdk.ui.AbstractSceneController;
import dranozo.sdk.ui.gateslider.GateSliderActivity;

public class SubscribeController extends AbstractSceneController
{
    public interface Callback
    {
        public void finish();
    }

    private Callback callback;

    public SubscribeController(AbstractSceneActivity activity, ViewGroup parent, Callback callback)
    {
        super(activity, parent, R.layout.gc_onboarding_subscribe, R.id.subscribe_form);
        this.callback = callback;
    }

    @Override
    protected void onEnter()
    {
        GateSliderActivity.Launch(activity, "historicalupsell", GateSliderActivity.getFallbackConfig(), GateSliderActivity.Usage.HistoricalUpsell, () -> handleUpsellFinished());
    }

    private void handleUpsellFinished()
    {
        DranoZo.events().track("Onboarding Historical Upsell Viewed");
        callback.finish();
    }

    @Override
    protected void onExit()
    {
    }
}
