/*
 * Shows the subscription choice scene. go stores the quiz game scores, the texts and the callback;
 * onEnter registers a layout listener and runs the layout once. Each time the root height changes,
 * the scene is rebuilt. The two purchase buttons go side by side when the root is wider than tall,
 * and are stacked otherwise. Game result cards are reinserted ahead of the fixed views, and the
 * texts, legal text and button styles are reapplied. Choosing the limited button reports false to
 * the Callback, and a successful subscription reports true. onExit removes the layout listener.
 */
package dranozo.sdk.ui.onboarding.scenes;

import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import dranozo.sdk.GCSubscriptions;
import dranozo.sdk.DranoZo;
import dranozo.sdk.R;
import dranozo.sdk.ui.AbstractSceneActivity;
import dranozo.sdk.ui.AbstractSceneController;
import dranozo.sdk.ui.GCButton;
import dranozo.sdk.ui.gateslider.GateSliderActivity;
import dranozo.sdk.ui.onboarding.views.QuizResultCard;

import java.util.ArrayList;

public class JoinDranoZoController extends AbstractSceneController implements View.OnLayoutChangeListener {

    private String title;
    private String subtitle;
    private ArrayList<QuizController.GameScore> games;
    /**
     * These defaults are overwritten by go with whatever it receives, including null.
     */
    private String limitedTextlabel = "Limited";
    private String unlimitedTextlabel = "Unlimited";
    private String limitedTextContent = "Includes ads and locked content";

    private GCButton selectLimited, selectUnlimited;

    /**
     * The last root height laid out. onEnter resets it to 0 so the first pass runs, unless the
     * root is still unmeasured at height 0; in that case the layout listener does the work later.
     */
    private int layoutHeight;
    private Callback callback;

    public interface Callback {
        /**
         * Receives true after a successful subscription purchase and false when the limited option
         * is chosen.
         */
        void onUnlimited(boolean result);
    }

    public JoinDranoZoController(AbstractSceneActivity activity, ViewGroup container) {
        super(activity, container, R.layout.gc_onboarding_join_dranozo, R.id.join_dranozo);
    }

    /**
     * The fields must be set before super.go, because onEnter lays out from them.
     */
    public void go(ArrayList<QuizController.GameScore> games, String title, String subtitle, String unlimitedLabel, String limitedLabel, String limitedContent, Callback callback) {
        this.games = games;
        this.title = title;
        this.subtitle = subtitle;
        this.unlimitedTextlabel = unlimitedLabel;
        this.limitedTextlabel = limitedLabel;
        this.limitedTextContent = limitedContent;
        this.callback = callback;
        super.go();
    }

    @Override
    protected void onEnter() {
        DranoZo.events().track("Subscription Purchase Viewed");
        layoutHeight = 0;

        root.addOnLayoutChangeListener(this);
        OnLayoutChanged();
    }

    @Override
    protected void onExit() {
        root.removeOnLayoutChangeListener(this);
    }

    @Override
    public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
        OnLayoutChanged();
    }

    private void OnLayoutChanged() {
        int h = root.getHeight();
        if (h==layoutHeight)
            return;
        layoutHeight = h;

        // For example, a 1920x1080 root gives 1.78, which selects the horizontal layout.
        float aspect = (float)root.getWidth()/(float)root.getHeight();

        LinearLayout buttonsLayout = root.findViewById(R.id.buttonsContainer);
        // change orientation based on aspect
        if (aspect > 1) {
            buttonsLayout.setOrientation(LinearLayout.HORIZONTAL);
            // The children are not reordered; the first child plays limited when horizontal and
            // unlimited when vertical. That is why the styles, texts and listeners below are
            // reapplied on every pass.
            selectLimited = (GCButton) buttonsLayout.getChildAt(0);
            selectUnlimited = (GCButton) buttonsLayout.getChildAt(1);
            selectLimited.getLayoutParams().height = root.getResources().getDimensionPixelSize(R.dimen.onboarding_button_height);
            selectUnlimited.getLayoutParams().height = root.getResources().getDimensionPixelSize(R.dimen.onboarding_button_height);
        }
        else {
            buttonsLayout.setOrientation(LinearLayout.VERTICAL);
            selectUnlimited = (GCButton) buttonsLayout.getChildAt(0);
            selectLimited = (GCButton) buttonsLayout.getChildAt(1);
            // When stacked, the limited button takes the onboarding_button_no_height dimension
            // while unlimited keeps the normal height.
            selectLimited.getLayoutParams().height = root.getResources().getDimensionPixelSize(R.dimen.onboarding_button_no_height);
            selectUnlimited.getLayoutParams().height = root.getResources().getDimensionPixelSize(R.dimen.onboarding_button_height);
        }

        LinearLayout gamesList = root.findViewById(R.id.gamesList);
        // The last four children of gamesList are fixed views, and game cards are inserted at the
        // front. Removing index 0 until four remain clears cards from an earlier pass; for
        // example, 3 old cards make 7 children and need three removals.
        int extraViewsNo = 4;
        // remove previously inserted game cards, keeping the fixed views
        while (gamesList.getChildCount() > extraViewsNo)
            gamesList.removeViewAt(0);

        if(games != null) {
            for (int i = 0; i < games.size(); i++) {
                // insert the games
                QuizController.GameScore gs = games.get(i);
                // Inserting at i keeps the games in list order, ahead of the fixed views.
                gamesList.addView(new QuizResultCard(activity, gs, i), i);
            }
        }

        ((TextView) root.findViewById(R.id.titleLabel)).setText(title);
        ((TextView) root.findViewById(R.id.subtitleLabel)).setText(subtitle);

        // Setup legal text
        GateSliderActivity.setLegalText(root.findViewById(R.id.tinylegal), activity, Color.GRAY);

        // Setup "limited" purchase button (no subscription)
        selectLimited.setBackground(root.getContext().getDrawable(R.drawable.rounded_button_grey));
        selectLimited.stopReflections();
        selectLimited.setButtonText(limitedTextlabel, limitedTextContent, false);
        selectLimited.setOnClickListener(this::onLimitedSelected);
        selectLimited.setMinimalText(true);

        // Setup "unlimited" purchase button (subscription)
        selectUnlimited.setBackground(root.getContext().getDrawable(R.drawable.rounded_button_animated_purpletoblue));
        selectUnlimited.startReflections(1000);
        selectUnlimited.setMinimalText(false);
        // onStart and onFailure do nothing here; only a successful purchase reaches the callback.
        selectUnlimited.makeSubscriptionButton("Unlimited", unlimitedTextlabel , activity, DranoZo.getSubscriptions(), false, new GCSubscriptions.PurchaseCallback() {

            @Override
            public void onSuccess( ) {
                callback.onUnlimited(true);
            }

            @Override
            public void onStart( ) {
            }

            @Override
            public void onFailure(String error, String failureType, String message) {
            }
        });
    }


    private void onLimitedSelected  (View view) {
        callback.onUnlimited(false);
    }
}
