/*
 * Opens the more-games hub, finds its loaded web view and drives the object registered there as
 * androidhost directly, reading each answer from the last JavaScript evaluated on that view. Each
 * message is a method, a callback id and a JSON argument joined by colons, and each answer calls
 * window.hostCallback with the same id. The checks run in a fixed order: push status, event
 * tracking, error answers, the launch.game choice screen, then session tokens. Later checks depend
 * on the last evaluated script that earlier ones left behind.
 */
package dranozo.sdk;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowWebView;

import dranozo.example.Host;
import dranozo.sdk.ui.gatechoice.GateChoiceActivity;
import dranozo.stubs.BackendStub;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

// A page's androidhost.call reaches the SDK, answers through window.hostCallback
@RunWith(RobolectricTestRunner.class)
public class GCJavascriptTest {
    /**
     * Shadow of the hub's web view, shared with callFromBridge and assertAnswer, so it must be set
     * before either is called.
     */
    private ShadowWebView page;

    @Test
    public void pageCallsReachTheSdkAndAreAnswered() throws InterruptedException {
        ShadowChoreographer.setPaused(true);
        Host.boot();
        Activity game = Host.launch(Activity.class);
        DranoZo.setup(game, null);
        assertTrue(Host.await(() -> !GCState.getUserID().isEmpty(), 30000));

        DranoZo.openMoreGames();
        Activity hub = Host.startNext();
        // findLoaded returns the first web view in the tree that has loaded a URL.
        WebView games = findLoaded(hub.getWindow().getDecorView());
        page = shadowOf(games);
        GCJavascript js = (GCJavascript) page.getJavascriptInterface("androidhost");

        // An empty argument still gets an answer; with notifications enabled the status is
        // authorized.
        js.call("push.isregistered:7:");
        assertEquals("window.hostCallback(\"7\",'[\"authorized\"]');", page.getLastEvaluatedJavascript());
        shadowOf(hub.getSystemService(NotificationManager.class)).setNotificationsEnabled(false);
        // With notifications disabled the answer flips to notauthorized; the argument undefined is
        // answered like an empty one.
        js.call("push.isregistered:8:undefined");
        assertEquals("window.hostCallback(\"8\",'[\"notauthorized\"]');", page.getLastEvaluatedJavascript());

        js.call("eventlog.track:9:{\"name\":\"Story Shared\",\"Level\":3}");
        // The JSON number 3 reaches the backend stub as a Long, so the field is compared with Long
        // 3.
        assertTrue(Host.await(() -> BackendStub.events().stream().anyMatch(e -> e.name.equals("Story Shared") && Long.valueOf(3).equals(e.fields.get("Level"))), 10000));

        // The message is sent from another thread, so the answer must not be evaluated there;
        // assertAnswer then waits for it to appear.
        callFromBridge(js, "nosuch.method:10:");
        assertAnswer("10", "[{\"id\":\"unknown-method\"");
        // The argument is cut-off JSON, so the answer is a bad-json error.
        callFromBridge(js, "eventlog.track:11:{name");
        assertAnswer("11", "[{\"id\":\"bad-json\"");
        // An empty tokens object yields an unexpected-error answer, which the checks after the
        // choice screen rely on as the last script.
        js.call("session.tokens:12:{}");
        assertAnswer("12", "[{\"id\":\"unexpected-error\"");

        // launch.game opens the choice screen with the given title instead of answering at once.
        js.call("launch.game:13:{\"googleplaypackage\":\"dranozo.inferno\",\"title\":\"Play Inferno+?\"}");
        Activity choice = Host.startNext();
        assertTrue(choice instanceof GateChoiceActivity);
        assertEquals("Play Inferno+?", ((TextView) choice.findViewById(R.id.tvTitle)).getText().toString());
        choice.findViewById(R.id.gc_choice_close_btn).performClick();
        // The condition is never true, so this only waits out 700 ms; after that the last script
        // must still be answer 12, meaning closing the choice screen sent no answer for 13 and
        // started nothing.
        Host.await(() -> false, 700);
        assertAnswer("12", "[{\"id\":\"unexpected-error\"");
        assertNull(Host.startNext());

        js.call("launch.game:14:{\"googleplaypackage\":\"dranozo.inferno\"}");
        choice = Host.startNext();
        assertTrue(choice instanceof GateChoiceActivity);
        // Picking the limited option answers false and opens the store page.
        choice.findViewById(R.id.btn_limited).performClick();
        assertTrue(Host.await(() -> page.getLastEvaluatedJavascript().equals("window.hostCallback(\"14\",'[false]');"), 5000));
        assertStore();
        // A second launch of the same package answers false at once, and the next started activity
        // is again the store page.
        js.call("launch.game:15:{\"googleplaypackage\":\"dranozo.inferno\"}");
        assertEquals("window.hostCallback(\"15\",'[false]');", page.getLastEvaluatedJavascript());
        assertStore();

        // The login recorded by the backend stub must carry the access token taken from the page's
        // tokens string.
        js.call("session.tokens:16:{\"tokens\":\"1|pagesession|pageshared|pageaccess|0|u0|1\"}");
        assertTrue(Host.await(() -> BackendStub.logins().stream().anyMatch(l -> l.accessToken.equals("pageaccess")), 10000));
    }

    // The page's calls come in on the bridge's own thread: nothing is evaluated there, the answer waits for the web view's
    private void callFromBridge(GCJavascript js, String msg) throws InterruptedException {
        // The last script is captured before the call and must be unchanged once the thread has
        // ended, which shows nothing was evaluated on it.
        String before = page.getLastEvaluatedJavascript();
        Thread bridge = new Thread(() -> js.call(msg));
        bridge.start();
        bridge.join();
        assertEquals(before, page.getLastEvaluatedJavascript());
    }

    private void assertAnswer(String id, String start) {
        // The result of the wait is ignored, so a timeout still reaches the assertion, which
        // prints the actual script.
        Host.await(() -> page.getLastEvaluatedJavascript().startsWith("window.hostCallback(\"" + id + "\",'" + start), 5000);
        assertTrue(page.getLastEvaluatedJavascript(), page.getLastEvaluatedJavascript().startsWith("window.hostCallback(\"" + id + "\",'" + start));
    }

    private static void assertStore() {
        // Takes the next intent from the application's started-activity queue, so each call
        // consumes one intent.
        Intent store = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals("https://play.google.com/store/apps/details?id=dranozo.inferno", store.getDataString());
    }

    /**
     * Depth-first search of the view tree; returns null when no web view has loaded a URL.
     */
    private static WebView findLoaded(View v) {
        if (v instanceof WebView && shadowOf((WebView) v).getLastLoadedUrl() != null)
            return (WebView) v;
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                WebView w = findLoaded(((ViewGroup) v).getChildAt(i));
                if (w != null)
                    return w;
            }
        return null;
    }
}
