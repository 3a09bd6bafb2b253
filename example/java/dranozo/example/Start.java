package dranozo.example;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.SkuDetails;
import com.google.android.material.bottomnavigation.BottomNavigationView;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.List;

import dranozo.sdk.GCState;
import dranozo.sdk.R;
import dranozo.sdk.ui.ads.AdViewActivity;
import dranozo.sdk.ui.app.AppActivity;
import dranozo.sdk.ui.gateslider.GateSliderActivity;
import dranozo.sdk.ui.onboarding.OnboardingActivity;
import dranozo.stubs.BackendStub;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start commands (README): `Start game` runs the example game, `Start hub` the hub app (dranozo.app),
 * in Robolectric against the backend stand-in, as the Android host and a user would, and prints what
 * happened ("==>" lines) between the SDK's log lines. Not a test of the suite: no class here matches
 * surefire's test patterns.
 */
public class Start {
    public static void main(String[] args) {
        // With no argument, or any first argument other than "hub", the game runs.
        Class<?> run = args.length > 0 && args[0].equals("hub") ? Hub.class : Game.class;
        // Running the class through JUnitCore lets RobolectricTestRunner set up the Android
        // environment. Failures are gathered in the Result instead of being thrown here.
        Result result = JUnitCore.runClasses(run);
        for (Failure failure : result.getFailures()) {
            System.out.println(failure.getTrace());
        }
        System.out.println("==> " + run.getSimpleName() + (result.wasSuccessful() ? " ran to its end" : " failed") + " in " + result.getRunTime() + " ms");
        // The exit status is 0 when the run succeeded and 1 otherwise.
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @RunWith(RobolectricTestRunner.class)
    public static class Game {
        @Test
        public void run() {
            Host.boot();
            // the products on offer: the shipped config's SKUs, $package being this app's package
            BillingClient.setProducts(
                    new SkuDetails("dranozo.example.subscription.monthly", "Monthly", "$4.99", "USD", "P1M", "P1W"),
                    new SkuDetails("dranozo.example.subscription.yearly", "Yearly", "$39.99", "USD", "P1Y", ""));
            BackendStub.setAd("levelend-1", "image", 5, "https://hub.example/ads/levelend.png", "popup", "url", "https://hub.example/", "Example ad", "An ad of the stand-in");

            Activity game = Host.launch(ExampleGameActivity.class);
            connected();
            // The result of await is not checked: if no ad metadata arrives within 10 s, the run
            // goes on and prints the empty state.
            Host.await(() -> !GCState.getSavedAdMetaData().isEmpty(), 10000);
            say("ad received: " + GCState.getSavedAdMetaData());
            ViewGroup controls = game.findViewById(R.id.example_controls);
            TextView status = game.findViewById(R.id.example_status);
            // Only the Button children are pressed, in layout order. answer() after each press
            // closes any dialog or screen the press brought up before the next one.
            for (int i = 0; i < controls.getChildCount(); i++) {
                if (controls.getChildAt(i) instanceof Button) {
                    Button control = (Button) controls.getChildAt(i);
                    say("press " + control.getText());
                    // The status is cleared first, so any text shown afterwards was written by
                    // this press.
                    status.setText("");
                    control.performClick();
                    answer();
                    if (status.length() > 0) {
                        say("status line: " + status.getText());
                    }
                }
            }
            received("Game Level Started");
        }
    }

    @RunWith(RobolectricTestRunner.class)
    public static class Hub {
        @Test
        public void run() {
            Host.boot();
            say("first launch of AppActivity in " + RuntimeEnvironment.getApplication().getPackageName());
            // AppActivity is launched twice, so a first launch and a later one are both driven.
            // answer() after each launch handles whatever the SDK puts up for that launch.
            Host.launch(AppActivity.class);
            connected();
            answer();
            say("second launch of AppActivity");
            Activity second = Host.launch(AppActivity.class);
            answer();
            tabs(second);
            received("App Launched");
        }
    }

    /**
     * Index of the first ShadowLog entry not yet printed. It is static and shared by every say()
     * call, so each log line is printed at most once per run.
     */
    private static int logged = 0;

    /** Prints the SDK's log lines since the last call, then what the host saw. */
    private static void say(String what) {
        List<ShadowLog.LogItem> logs = ShadowLog.getLogs();
        for (; logged < logs.size(); logged++) {
            ShadowLog.LogItem item = logs.get(logged);
            // Only entries whose tag starts with "DranoZo@" are printed; all others are skipped
            // but still counted.
            if (item.tag.startsWith("DranoZo@")) {
                boolean trace = item.throwable != null && !item.throwable.getClass().getSimpleName().equals("StackTraceHolder");
                // The level letter comes from the Android priority constants. INFO (4) minus
                // VERBOSE (2) gives index 2, which is 'I'; ASSERT (7) gives 'A'.
                System.out.println("    " + "VDIWEA".charAt(item.type - android.util.Log.VERBOSE) + "/" + item.tag + ": " + item.msg + (trace ? " [" + item.throwable + "]" : ""));
            }
        }
        System.out.println("==> " + what);
    }

    /**
     * Builds the action, then the data cut to 90 characters plus "..." when longer, then a quoted
     * EXTRA_TEXT. Last comes the intent wrapped in EXTRA_INTENT, described recursively after " of
     * ", as a chooser from Intent.createChooser carries its target.
     */
    private static String describe(Intent intent) {
        String data = String.valueOf(intent.getData());
        Intent inner = intent.getParcelableExtra(Intent.EXTRA_INTENT);
        return intent.getAction() + (intent.getData() == null ? "" : " " + (data.length() > 90 ? data.substring(0, 90) + "..." : data))
                + (intent.hasExtra(Intent.EXTRA_TEXT) ? " \"" + intent.getStringExtra(Intent.EXTRA_TEXT) + "\"" : "")
                + (inner == null ? "" : " of " + describe(inner));
    }

    private static void connected() {
        // Waits up to 30 s for a non-empty user id and prints either the user or that no session
        // came.
        say(Host.await(() -> !GCState.getUserID().isEmpty(), 30000) ? "setup connected to the stand-in: user " + GCState.getUserID() : "setup got no session");
        for (BackendStub.Login login : BackendStub.logins()) {
            say("stand-in login: sdk " + login.sdkVersion + ", mode " + login.mode + ", device " + login.deviceId + ", " + login.width + "x" + login.height + " -> user " + login.userId);
        }
    }

    /** Answers what the SDK put up: its dialogs (Close), the screens it asked Android to start (each as a user would). */
    private static void answer() {
        while (true) {
            // The condition never holds, so await simply runs the main looper for the full 700 ms.
            // This gives the SDK time to put up its next dialog or screen.
            Host.await(() -> false, 700);
            // The latest dialog stays reported after it is closed, so the isShowing check below
            // keeps a closed dialog from being clicked again.
            Dialog dialog = ShadowDialog.getLatestDialog();
            // peek leaves the intent queued; the branches below take it off.
            Intent next = shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity();
            if (dialog instanceof AlertDialog && dialog.isShowing()) {
                say("dialog: " + ((TextView) dialog.findViewById(android.R.id.message)).getText().toString().replace('\n', ' ') + " -> Close");
                ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
            } else if (next == null) {
                // The loop ends only when no AlertDialog is showing and no started Activity is
                // queued.
                return;
            } else if (next.getComponent() == null) {
                // An intent with no component cannot be launched as a class here. It is printed
                // and then removed from the queue, so the loop does not find it again.
                say("Android asked to open: " + describe(next));
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            } else {
                // startNext removes the queued intent and launches its Activity, which is then
                // handled by type.
                answer(Host.startNext());
            }
        }
    }

    private static void answer(Activity screen) {
        say("screen opened: " + screen.getClass().getSimpleName());
        // Each known screen is closed through the control a user would tap.
        if (screen instanceof GateSliderActivity) {
            tap(screen, R.id.gc_slider_close_btn, "close");
        } else if (screen instanceof AdViewActivity) {
            tap(screen, R.id.gc_ad_close, "close");
        } else if (screen instanceof OnboardingActivity) {
            // The onboarding taps must stay in this order: each one brings up the view that the
            // next tap waits for.
            tap(screen, R.id.get_started_button, "Get started");
            tap(screen, R.id.skip, "skip e-mail");
            // buttonsContainer is a row of buttons, and tap picks the declining one; the second
            // tap answers the confirmation that follows.
            tap(screen, R.id.buttonsContainer, "decline (join prompt)");
            tap(screen, R.id.buttonsContainer, "decline (are you sure)");
            tap(screen, R.id.letsPlay, "Let's play");
        } else if (screen instanceof AppActivity) {
            tabs(screen);
            tap(screen, R.id.close, "close");
        } else {
            // A screen of any other type is finished without interaction.
            screen.finish();
        }
    }

    /** Taps a view once it is there; in a row of buttons, the one that declines (second when stacked, as the SDK lays them out). */
    private static void tap(Activity screen, int id, String label) {
        // The result is not checked: after 5 s the tap goes ahead with whatever findViewById
        // returns.
        Host.await(() -> screen.findViewById(id) != null && screen.findViewById(id).isShown(), 5000);
        View view = screen.findViewById(id);
        if (view instanceof LinearLayout) {
            LinearLayout row = (LinearLayout) view;
            // In a vertical row the second child is tapped; in a horizontal row the first.
            view = row.getChildAt(row.getOrientation() == LinearLayout.VERTICAL ? 1 : 0);
        }
        say("tap " + label);
        view.performClick();
        // Runs the looper for 300 ms so the click's effects take place before the next step.
        Host.await(() -> false, 300);
    }

    private static void tabs(Activity app) {
        // Expects the Activity to contain a BottomNavigationView with id bottom_navigation.
        Menu menu = ((BottomNavigationView) app.findViewById(R.id.bottom_navigation)).getMenu();
        List<CharSequence> titles = new ArrayList<>();
        for (int i = 0; i < menu.size(); i++) {
            titles.add(menu.getItem(i).getTitle());
        }
        say("tabs: " + titles);
    }

    /** What reached the stand-in from this user, once the SDK's event batches have gone out. */
    private static void received(String lastEvent) {
        String user = GCState.getUserID();
        List<String> names = new ArrayList<>();
        // names is cleared on every poll, so after await it holds the list from the last poll,
        // even when the 20 s run out without lastEvent.
        Host.await(() -> {
            names.clear();
            for (BackendStub.Event event : BackendStub.events()) {
                if (user.equals(event.userId)) {
                    names.add(event.name);
                }
            }
            return names.contains(lastEvent);
        }, 20000);
        say("stand-in received " + names.size() + " events: " + names);
        say("stand-in received " + BackendStub.receipts().size() + " receipts");
    }
}
