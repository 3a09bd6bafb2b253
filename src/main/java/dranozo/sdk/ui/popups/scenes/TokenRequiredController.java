/*
 * Asks whether to spend a token, showing the current count from GCState, and reports the choice to
 * a gate completion callback through finish: true from the use button, false from not now or from
 * a call to close(false).
 */
package dranozo.sdk.ui.popups.scenes;

import android.widget.TextView;

import dranozo.sdk.DranoZo;
import dranozo.sdk.GCState;
import dranozo.sdk.R;
import dranozo.sdk.ui.popups.AbstractPopupController;

public class TokenRequiredController extends AbstractPopupController {
    private final DranoZo.GateCompletionCallback onResult;

    public TokenRequiredController(DranoZo.GateCompletionCallback onResult) {
        super(R.layout.gc_popup_token_required);
        this.onResult = onResult;
    }

    @Override
    protected void onEnter() {
        // The count is both the quantity that picks the plural form and its format argument, so 1
        // selects the singular form and shows 1.
        final int count = GCState.getTokenCount();
        ((TextView) root.findViewById(R.id.popup_text)).setText(root.getResources().getQuantityString(R.plurals.popup_token_required_count, count, count));
        root.findViewById(R.id.popup_use).setOnClickListener(v -> close(true));
        root.findViewById(R.id.popup_not_now).setOnClickListener(v -> close(false));
    }

    public void close(boolean used) {
        finish(() -> onResult.onCompleted(used));
    }
}
