/*
 * Runs the game's onboarding from intro through email, code, join and welcome. The test first
 * links EMAIL to the current account and signs out to a new one. Entering EMAIL and a wrong code
 * turns the first box red and then black, and the user stays the same. The right code switches
 * back to the owner's account. Two taps on the limited button go through the are-you-sure scene to
 * welcome, and letsPlay finishes onboarding, sets the app initialised and records an Onboarding
 * Closed event. A second run then enters scenes out of their usual order. A second test builds two
 * views in code on a plain activity.
 */
package dranozo.sdk.ui.onboarding;

import android.app.Activity;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.view.ContextThemeWrapper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowChoreographer;

import java.util.ArrayList;
import java.util.List;

import dranozo.example.Host;
import dranozo.sdk.DranoZo;
import dranozo.sdk.GCApi;
import dranozo.sdk.GCConfig;
import dranozo.sdk.GCState;
import dranozo.sdk.R;
import dranozo.sdk.ui.onboarding.scenes.QuizController;
import dranozo.sdk.ui.onboarding.views.ForceFullscreenFrameLayout;
import dranozo.sdk.utilities.SoftInputLayoutAdjuster;
import dranozo.stubs.BackendStub;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

// The game's onboarding: intro, email, code, join, welcome; completion sets the app initialised
@RunWith(RobolectricTestRunner.class)
public class OnboardingTest {
    private static final String EMAIL = "player@dranozo.test";
    /**
     * The activity that find, click and limited read from; it is replaced when the scene checks
     * open onboarding again.
     */
    private Activity onboarding;

    @Test
    public void emailWithCodeJoinsTheAccountThatOwnsIt() {
        ShadowChoreographer.setPaused(true);
        Host.boot();
        Activity game = Host.launch(Activity.class);
        DranoZo.setup(game, null);
        assertTrue(Host.await(() -> !GCState.getUserID().isEmpty(), 30000));
        assertFalse(GCState.getAppInitialized());

        String owner = GCState.getUserID();
        boolean[] claimed = {false};
        // claimed turns true only when the reply needs no code, meaning EMAIL is now attached to
        // the owner's account.
        GCApi.emailLogin(EMAIL, false, ok -> claimed[0] = !ok.needCode, err -> { });
        assertTrue(Host.await(() -> claimed[0], 10000));
        // Message 1002 switches to a different account; owner is kept so the code login can be
        // checked against it.
        BackendStub.send(1002, "logged off");
        assertTrue(Host.await(() -> !List.of("", owner).contains(GCState.getUserID()), 10000));

        DranoZo.showOnboarding();
        onboarding = Host.startNext();
        assertTrue(onboarding instanceof OnboardingActivity);
        click(R.id.get_started_button);
        assertTrue(Host.await(() -> find(R.id.emailField) != null, 5000));
        ((EditText) find(R.id.emailField)).setText(EMAIL);
        click(R.id.emailEntered);
        assertTrue(Host.await(() -> find(R.id.codeVal4) != null, 10000));
        assertTrue(((TextView) find(R.id.loginCodeInfo)).getText().toString().contains(EMAIL));

        String code = BackendStub.lastCode(EMAIL);
        // A wrong code is the real one plus one, wrapped to four digits: "0042" becomes "0043" and
        // "9999" becomes "0000".
        enterCode(String.format("%04d", (Integer.parseInt(code) + 1) % 10000));
        assertTrue(Host.await(() -> ((TextView) find(R.id.codeVal1)).getCurrentTextColor() == Color.RED, 10000));
        assertTrue(Host.await(() -> ((TextView) find(R.id.codeVal1)).getCurrentTextColor() == Color.BLACK, 3000));
        // A rejected code leaves the current account in place.
        assertNotEquals(owner, GCState.getUserID());

        enterCode(code);
        assertTrue(Host.await(() -> find(R.id.join_dranozo) != null, 10000));
        assertEquals(owner, GCState.getUserID());

        // The first limited tap shows the are-you-sure scene, and the second confirms it and leads
        // on to welcome.
        limited();
        assertTrue(Host.await(() -> find(R.id.are_you_sure) != null, 5000));
        limited();
        assertTrue(Host.await(() -> find(R.id.letsPlay) != null, 5000));
        // Reaching welcome does not initialise the app; only the letsPlay click does.
        assertFalse(GCState.getAppInitialized());
        click(R.id.letsPlay);
        assertTrue(Host.await(() -> onboarding.isFinishing(), 5000));
        assertTrue(GCState.getAppInitialized());
        assertTrue(Host.await(() -> BackendStub.events().stream().anyMatch(e -> e.name.equals("Onboarding Closed") && owner.equals(e.userId)), 10000));
        scenesLeftEarlyOrEnteredAgain();
    }

    // scenes reached out of the usual order: a spinner left before its timeout, the download list entered again
    private void scenesLeftEarlyOrEnteredAgain() {
        DranoZo.showOnboarding();
        OnboardingActivity scenes = (OnboardingActivity) (onboarding = Host.startNext());
        enter(() -> { }, R.id.get_started_button);

        boolean[] timedOut = {false};
        // A spinner with a 2000 ms timeout is left for the welcome scene before it ends; the 2500
        // ms wait shows its timeout callback never fires.
        enter(() -> scenes.spinnerController1.go("", true, 2000, () -> timedOut[0] = true), R.id.spinner1);
        enter(() -> scenes.welcomeController.go(() -> { }), R.id.letsPlay);
        assertFalse(Host.await(() -> timedOut[0], 2500));

        // A one-game list holding this game with a score of 1, given to the download scene.
        ArrayList<QuizController.GameScore> games = new ArrayList<>(List.of(new QuizController.GameScore(GCConfig.C.getGame(), 1)));
        enter(() -> scenes.downloadController.go(games, true, () -> { }), R.id.download_recommendations);
        enter(() -> scenes.welcomeController.go(() -> { }), R.id.letsPlay);
        // The download list is entered a second time, now with false; continue stays disabled
        // until a game's download button is tapped.
        enter(() -> scenes.downloadController.go(games, false, () -> { }), R.id.download_recommendations);
        assertFalse(find(R.id.buttonContinue).isEnabled());
        ((ViewGroup) find(R.id.gamesList)).getChildAt(0).findViewById(R.id.downloadButton).performClick();
        assertTrue(Host.await(() -> find(R.id.buttonContinue).isEnabled(), 5000));
    }

    /**
     * Runs go to switch scenes, then waits up to 5 s for id to appear before letting the
     * transition finish.
     */
    private void enter(Runnable go, int id) {
        go.run();
        assertTrue(Host.await(() -> find(id) != null, 5000));
        Host.await(() -> false, 400); // the scene's transition ends
    }

    @Test
    public void viewsMadeInCodeOnAGameActivity() {
        // Runs without booting the host or setting up the SDK. The fullscreen layout must take the
        // decor view's width, and the adjuster must build from a themed view without throwing.
        Activity game = Host.launch(Activity.class);
        ForceFullscreenFrameLayout fullscreen = new ForceFullscreenFrameLayout(game);
        ((ViewGroup) game.findViewById(android.R.id.content)).addView(fullscreen);
        assertEquals(game.getWindow().getDecorView().getWidth(), fullscreen.getLayoutParams().width);
        new SoftInputLayoutAdjuster(new View(new ContextThemeWrapper(game, android.R.style.Theme_Material)));
    }

    private View find(int id) {
        return onboarding.findViewById(id);
    }

    /**
     * Waits until the view exists and has a listener, since a scene may attach its listeners after
     * its views appear; it idles after the click.
     */
    private void click(int id) {
        assertTrue(Host.await(() -> find(id) != null && find(id).hasOnClickListeners(), 5000));
        find(id).performClick();
        Host.idle();
    }

    private void limited() {
        // The limited choice is the second child of buttonsContainer, clicked once it has a
        // listener.
        assertTrue(Host.await(() -> ((ViewGroup) find(R.id.buttonsContainer)).getChildAt(1).hasOnClickListeners(), 5000));
        ((ViewGroup) find(R.id.buttonsContainer)).getChildAt(1).performClick();
    }

    /**
     * Expects exactly four characters, one per box; a shorter code throws from substring.
     */
    private void enterCode(String code) {
        int[] boxes = {R.id.codeVal1, R.id.codeVal2, R.id.codeVal3, R.id.codeVal4};
        for (int i = 0; i < 4; i++)
            ((EditText) find(boxes[i])).setText(code.substring(i, i + 1));
    }
}
