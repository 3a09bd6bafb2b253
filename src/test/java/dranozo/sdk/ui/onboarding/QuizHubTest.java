/*
 * Runs the hub onboarding from start to finish under Robolectric, plus one check of background
 * drawable lookup. The main test boots the host and waits for a user id. It then pushes a 1016
 * frame through BackendStub to switch the QuizEnabled experiment to ReduxEnabled, and drives the
 * onboarding activity by its buttons, answering quiz questions until the quiz view disappears. The
 * view helpers all read from the onboarding field, so they may only run after startNext has set
 * it.
 */
package dranozo.sdk.ui.onboarding;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowChoreographer;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import dranozo.example.Host;
import dranozo.sdk.GCExperiments;
import dranozo.sdk.GCState;
import dranozo.sdk.R;
import dranozo.sdk.ui.DrawableFromName;
import dranozo.sdk.ui.app.AppActivity;
import dranozo.stubs.BackendStub;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

// The quiz in the hub onboarding: picks lead to recommendations and the wish list
@RunWith(RobolectricTestRunner.class)
public class QuizHubTest {
    /**
     * Matched by exact title text; this is the only question answered with buttonRight, and the
     * wish list and recommendation count asserted below depend on that split.
     */
    private static final String PUZZLES = "Are word and puzzle games your thing?";
    private Activity onboarding;

    @Test
    public void picksBecomeRecommendationsAndWishlist() {
        // Pauses Robolectric's choreographer so frame callbacks do not run on their own during the
        // flow.
        ShadowChoreographer.setPaused(true);
        Host.boot();
        AppActivity hub = Host.launch(AppActivity.class);
        assertTrue(Host.await(() -> !GCState.getUserID().isEmpty(), 30000));
        // The wait on the next line requires GCExperiments to report ReduxEnabled under
        // QuizEnabled, so this frame must reach the SDK before the onboarding starts.
        BackendStub.send(1016, 1, "QuizEnabled", "v2", "ReduxEnabled");
        assertTrue(Host.await(() -> GCExperiments.get("QuizEnabled", "").equals("ReduxEnabled"), 10000));

        onboarding = Host.startNext();
        click(R.id.get_started_button);
        click(R.id.startButton);
        Set<String> answered = new HashSet<>();
        // The loop ends once the quiz view is gone from the onboarding activity.
        while (find(R.id.quiz) != null) {
            String title = question(answered);
            answered.add(title);
            // The answer view is looked up once per question, before the wait begins.
            View answer = find(title.equals(PUZZLES) ? R.id.buttonRight : R.id.buttonLeft);
            // The conditions are checked in order: a new unanswered title or a vanished quiz ends
            // the wait. Otherwise tapped clicks the answer and yields false, so the same button is
            // tapped again on every poll until the screen moves on.
            assertTrue(Host.await(() -> !question(answered).isEmpty() || find(R.id.quiz) == null || tapped(answer), 5000));
        }
        assertEquals(5, answered.size());
        // A single game id, 4, is the result of the picks made above.
        assertTrue(Host.await(() -> BackendStub.wishlist().equals(Arrays.asList(4L)), 10000));
        assertTrue(Host.await(() -> find(R.id.join_dranozo) != null, 10000));
        // The "1" in this text matches the one id in the wish list.
        assertEquals("Subscribe to play your 1 recommended games!", ((TextView) find(R.id.titleLabel)).getText().toString());

        // Taps the second button twice: the first tap opens the are-you-sure screen and the second
        // opens the email entry.
        limited();
        assertTrue(Host.await(() -> find(R.id.are_you_sure) != null, 5000));
        limited();
        assertTrue(Host.await(() -> find(R.id.emailField) != null, 5000));
        ((EditText) find(R.id.emailField)).setText("quiz@dranozo.test");
        click(R.id.emailEntered);
        click(R.id.letsPlay);
        // This checks the hub activity, not the onboarding one, for the bottom navigation.
        assertTrue(Host.await(() -> hub.findViewById(R.id.bottom_navigation) != null, 5000));
        assertTrue(GCState.getAppInitialized());
    }

    // A card's background named by a file name or a path finds its drawable
    @Test
    public void backgroundByFileNameOrPath() {
        // All three forms must give the same drawable, so neither a leading slash nor folders
        // (including one with dots) may change the lookup.
        assertEquals(R.drawable.back_inferno, DrawableFromName.getBackground("inferno.png"));
        assertEquals(R.drawable.back_inferno, DrawableFromName.getBackground("/inferno.png"));
        assertEquals(R.drawable.back_inferno, DrawableFromName.getBackground("images/v1.2/inferno.png"));
    }

    /**
     * Looks at titleLabel1 and then titleLabel2 and returns the first non-empty title not yet
     * answered. It returns "" as soon as either label is missing; for example, when label1 is
     * already answered and label2 is absent, it returns "".
     */
    private String question(Set<String> answered) {
        for (int id : new int[]{R.id.titleLabel1, R.id.titleLabel2}) {
            if (find(id) == null)
                return "";
            String text = ((TextView) find(id)).getText().toString();
            if (!text.isEmpty() && !answered.contains(text))
                return text;
        }
        return "";
    }

    /**
     * Always returns false, so it can sit inside an await condition purely for its click.
     */
    private static boolean tapped(View v) {
        v.performClick();
        return false;
    }

    /**
     * Waits until the second child of the container has a click listener, because clicking before
     * it is wired would do nothing.
     */
    private void limited() {
        assertTrue(Host.await(() -> find(R.id.buttonsContainer) != null && ((ViewGroup) find(R.id.buttonsContainer)).getChildAt(1).hasOnClickListeners(), 5000));
        ((ViewGroup) find(R.id.buttonsContainer)).getChildAt(1).performClick();
    }

    private View find(int id) {
        return onboarding.findViewById(id);
    }

    /**
     * Waits for the view to exist and to have a listener before clicking, so a click is never sent
     * to a view that is not yet ready.
     */
    private void click(int id) {
        assertTrue(Host.await(() -> find(id) != null && find(id).hasOnClickListeners(), 10000));
        find(id).performClick();
        Host.idle();
    }
}
