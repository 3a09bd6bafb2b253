/*
 * Drives the SDK's game-facing calls from buttons on one screen and reports each result on a
 * status line and in the log. onCreate sets up the SDK with this activity and a listener, then
 * binds each button to one call. Answers that come back directly are shown at once, while gates,
 * ads and purchases report through callbacks into the same show method. The subscription button
 * chains three steps: fetch the products, let the SDK pick one, then buy it.
 */
package dranozo.example;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

import com.android.billingclient.api.SkuDetails;

import java.util.HashMap;

import dranozo.sdk.DranoZo;
import dranozo.sdk.GCSubscriptions;
import dranozo.sdk.R;
import dranozo.sdk.utilities.Log;

/**
 * The example game: a plain Activity that hosts the SDK, with one control per public call a game
 * makes. It only calls the SDK and shows what came back, on its status line and in the log.
 */
public class ExampleGameActivity extends Activity {
    /**
     * Key passed unchanged to both showGate and checkGate, so the two buttons query the same gate.
     */
    private static final String GATE = "{dranozo:gate.heroes}";
    /**
     * Key passed unchanged to showAd, and echoed in the completion message.
     */
    private static final String AD = "{dranozo:ad.levelend}";
    private static final Log log = new Log("ExampleGame");

    /**
     * Assigned in onCreate before setup and before any button is bound; show writes to it, so show
     * must not run earlier.
     */
    private TextView status;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.example_game);
        status = findViewById(R.id.example_status);

        // Setup comes before the bindings; each time the listener runs, it reads both volumes back
        // from the SDK and shows them.
        DranoZo.setup(this, () -> show("volume changed: music " + DranoZo.getMusicVolume() + ", sound effects " + DranoZo.getSoundFxVolume()));

        bind(R.id.example_icon_menu, () -> DranoZo.setIconSize(DranoZo.ICON_Large));
        bind(R.id.example_icon_gameplay, () -> DranoZo.setIconSize(DranoZo.ICON_Small));
        // showGate answers later through the callback's boolean, while checkGate on the next line
        // returns its answer directly.
        bind(R.id.example_show_gate, () -> DranoZo.showGate(GATE, passed -> show("showGate " + GATE + ": passed " + passed)));
        bind(R.id.example_check_gate, () -> show("checkGate " + GATE + ": " + DranoZo.checkGate(GATE)));
        bind(R.id.example_review, DranoZo::requestReview);
        bind(R.id.example_review_if_relevant, () -> show("requestReviewIfRelevant: " + DranoZo.requestReviewIfRelevant()));
        bind(R.id.example_show_ad, () -> DranoZo.showAd(AD, () -> show("showAd " + AD + ": completed")));
        bind(R.id.example_onboarding, DranoZo::showOnboarding);
        bind(R.id.example_more_games, DranoZo::openMoreGames);
        bind(R.id.example_share, () -> DranoZo.share("Example game", "I'm playing the example game", null));
        bind(R.id.example_feedback, () -> DranoZo.openFeedbackEmail(this));
        bind(R.id.example_already_bought, () -> DranoZo.openAlreadyBoughtDialog(this));
        bind(R.id.example_log_event, () -> DranoZo.logEvent("Level Started", 1, 0, 0, "", "", ""));
        // Shows whatever string comes back, which may be the "Disabled" default passed here.
        bind(R.id.example_experiment, () -> show("getExperiment QuizEnabled: " + DranoZo.getExperiment("QuizEnabled", "Disabled")));
        bind(R.id.example_music, () -> DranoZo.setMusicVolume(0.5f));
        bind(R.id.example_sound, () -> DranoZo.setSoundFxVolume(0.25f));
        bind(R.id.example_subscribe, this::subscribe);
    }

    private void subscribe() {
        GCSubscriptions subscriptions = DranoZo.getSubscriptions();
        subscriptions.getProducts(new GCSubscriptions.ProductsCallback() {
            @Override
            public void onProducts(HashMap<String, SkuDetails> products) {
                // pickProduct may return null, in which case nothing is bought and the status says
                // "none".
                SkuDetails product = subscriptions.pickProduct(products);
                show("products " + products.keySet() + ", offered " + (product == null ? "none" : product.getSku()));
                if (product != null) {
                    // product is captured by the callbacks below, so each status line names the
                    // SKU being bought.
                    subscriptions.buy(ExampleGameActivity.this, product, new GCSubscriptions.PurchaseCallback() {
                        @Override
                        public void onStart() {
                            show("purchase started: " + product.getSku() + " " + product.getPrice());
                        }

                        @Override
                        public void onFailure(String code, String reason, String details) {
                            show("purchase failed: " + code + " (" + reason + ")");
                        }

                        @Override
                        public void onSuccess() {
                            show("purchase succeeded: " + product.getSku());
                        }
                    }, "example");
                }
            }

            @Override
            public void onError(String code, String reason, String details) {
                show("products failed: " + code + " (" + reason + ")");
            }
        });
    }

    /**
     * The id must exist in the current layout, since findViewById returns null otherwise and the
     * call fails.
     */
    private void bind(int id, Runnable call) {
        findViewById(id).setOnClickListener(v -> call.run());
    }

    private void show(String result) {
        status.setText(result);
        log.info(result);
    }
}
