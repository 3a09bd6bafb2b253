/*
 * A game result card that shows a name, optional subtitle, background image and a colour chosen by
 * rank. Only the first-ranked card shows the top-pick label and starts a muted, looping video.
 * Subclasses swap the layout through getLayout() and may call setupView themselves through the
 * protected constructor.
 */
package dranozo.sdk.ui.onboarding.views;

import android.content.Context;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import dranozo.sdk.GCConfig;
import dranozo.sdk.R;
import dranozo.sdk.ui.DrawableFromName;
import dranozo.sdk.ui.onboarding.scenes.QuizController;
import dranozo.sdk.ui.texturevideoview.TextureVideoView;

public class QuizResultCard extends FrameLayout {
    /**
     * Backgrounds cycle through these colours by position.
     */
    private static int[] colors = new int[] {
            0xFFF0655D, 0xFF5DA9F0, 0xFFCD5DF0, 0xFFA6C916, 0xFF70D877
    };

    protected int getLayout() {
        return R.layout.gc_quiz_resultcard;
    }

    /**
     * Leaves the view empty; a subclass using it must call setupView.
     */
    protected QuizResultCard(Context context) {
        super(context);
    }
    public QuizResultCard(Context context, QuizController.GameScore gameScore, int position) {
        super(context);
        GCConfig.GamesConfig.GameConfig cfg = gameScore.cfg;
        setupView(cfg.name, DrawableFromName.getBackground(cfg.slug), cfg.shortDescription, cfg.backgroundVideoStreamUrl, position);
    }

    protected void setupView(String name, int background, String shortDescription, String gameVideoUrl, int position) {
        FrameLayout.inflate(getContext(), getLayout(), this);
        ImageView bufferingImage = findViewById(R.id.bufferingImage);
        TextureVideoView videoView = findViewById(R.id.videoView);
        View backgroundLayer = findViewById(R.id.background);
        View topPickLabel = findViewById(R.id.topPick);
        TextView titleLabel = findViewById(R.id.titleLabel);
        TextView descriptionLabel = findViewById(R.id.subtitleLabel);
        topPickLabel.setVisibility(position == 0 ? View.VISIBLE : View.GONE);
        titleLabel.setText(name);
        // Colour index is position % 5, so position 7 uses index 2; a negative position would
        // index out of range.
        backgroundLayer.setBackgroundColor(colors[position % colors.length]);

        bufferingImage.setImageResource(background);

        // The subtitle view is optional, because a layout supplied by a subclass may not contain
        // it.
        if (descriptionLabel != null) {
            descriptionLabel.setText(shortDescription);
        }

        // Only position 0 starts a video, and only if the view is not already playing.
        if (!videoView.isPlaying() && position == 0)
        {
            videoView.setDataSource(gameVideoUrl);
            videoView.setVolume(0f);
            videoView.setLooping(true);
            videoView.play();
        }
    }
}
