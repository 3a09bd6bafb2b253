/*
 * A result card with a styled "download" button wired to a caller-supplied click listener. One
 * constructor builds from a game score via the parent's setup. The other supplies a name, button
 * text and a stock background directly.
 */
package dranozo.sdk.ui.onboarding.views;

import android.content.Context;
import android.view.View;

import dranozo.sdk.R;
import dranozo.sdk.ui.GCButton;
import dranozo.sdk.ui.onboarding.scenes.QuizController;

public class QuizDownloadCard extends QuizResultCard {
    @Override
    protected int getLayout() {
        return R.layout.gc_quiz_downloadcard;
    }

    public QuizDownloadCard(Context context, QuizController.GameScore gameScore, int position, View.OnClickListener listener) {
        super(context, gameScore, position);
        GCButton button = findViewById(R.id.downloadButton);
        button.setBackground(getContext().getDrawable(R.drawable.rounded_button_animated_purpletoblue));
        button.startReflections(1000);
        button.setMinimalText(false);
        button.setButtonText("Download from Google Play", "", false);
        button.setOnClickListener(listener);

    }

    public QuizDownloadCard(Context context, String gameName, String buttonText, int position, View.OnClickListener listener) {
        super(context);
        // Passes empty description and video values. The position still selects the background
        // colour, and position 0 still shows the top-pick label.
        setupView(gameName, R.drawable.onboarding_background, "", "", position);
        GCButton button = findViewById(R.id.downloadButton);
        button.setBackground(getContext().getDrawable(R.drawable.rounded_token_getmore_othergame));
        button.startReflections(1000);
        button.setMinimalText(false);
        button.setButtonText(buttonText, "", false);
        button.setOnClickListener(listener);
    }
}
