/*
 * Shows a popup saying no tokens are left; the OK button and any outside call to close() both end
 * it by handing onDismissed to finish.
 */
package dranozo.sdk.ui.popups.scenes;

import dranozo.sdk.R;
import dranozo.sdk.ui.popups.AbstractPopupController;

public class TokenEmptyController extends AbstractPopupController {
    private final Runnable onDismissed;

    public TokenEmptyController(Runnable onDismissed) {
        super(R.layout.gc_popup_token_empty);
        this.onDismissed = onDismissed;
    }

    @Override
    protected void onEnter() {
        root.findViewById(R.id.popup_ok).setOnClickListener(v -> close());
    }

    public void close() {
        finish(onDismissed);
    }
}
