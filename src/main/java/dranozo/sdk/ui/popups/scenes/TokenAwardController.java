/*
 * Shows a token-award popup whose title depends on usage and whose body shows caller-supplied
 * texts and a formatted amount. The constructor only stores the values; onEnter, run later, copies
 * them into views found under root, the layout given to the superclass. The claim button ends the
 * popup by handing onClaimed to finish.
 */
package dranozo.sdk.ui.popups.scenes;

import android.widget.TextView;

import dranozo.sdk.R;
import dranozo.sdk.ui.popups.AbstractPopupController;

public class TokenAwardController extends AbstractPopupController {
    public enum Usage {
        Daily,
        NewGame
    }

    private final Usage usage;
    private final String text;
    private final String besides;
    private final String counter;
    private final int amount;
    private final Runnable onClaimed;

    public TokenAwardController(Usage usage, String text, String besides, String counter, int amount, Runnable onClaimed) {
        super(R.layout.gc_popup_token_award);
        this.usage = usage;
        this.text = text;
        this.besides = besides;
        this.counter = counter;
        this.amount = amount;
        this.onClaimed = onClaimed;
    }

    /**
     * Only Usage.Daily selects the daily title; NewGame, or a null usage, falls to the new-game
     * title. The amount is the format argument of popup_token_award_amount.
     */
    @Override
    protected void onEnter() {
        ((TextView) root.findViewById(R.id.popup_title)).setText(usage == Usage.Daily ? R.string.popup_token_award_daily : R.string.popup_token_award_newgame);
        ((TextView) root.findViewById(R.id.popup_text)).setText(text);
        ((TextView) root.findViewById(R.id.popup_amount)).setText(root.getResources().getString(R.string.popup_token_award_amount, amount));
        ((TextView) root.findViewById(R.id.popup_besides)).setText(besides);
        ((TextView) root.findViewById(R.id.popup_counter)).setText(counter);
        // finish receives onClaimed rather than it being run here, so its timing is up to
        // AbstractPopupController.
        root.findViewById(R.id.popup_claim).setOnClickListener(v -> finish(onClaimed));
    }
}
