/*
 * Static entry point that a game or the main app calls once through setup(), which wires persisted
 * state, config, analytics, the stream connection, subscriptions, audio, ads and a floating icon
 * window, then registers an activity lifecycle listener that drives resume and pause handling,
 * push deep links and a delayed upsell popup. Shared mutable state lives in static fields, above
 * all uiCounter, which hides the icon window and holds back popups and the timed trial while it is
 * non-zero. In games, a one-second timer counts play minutes, reports milestones and runs the
 * timed trial that ends in a gate. Gates, ads, rating prompts and feedback mail check GCState
 * membership and legacy flags before launching any UI, and report back through completion
 * callbacks.
 */
package dranozo.sdk;

import android.app.Activity;
import android.app.Application;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.view.ContextThemeWrapper;

import com.adjust.sdk.Adjust;
import com.android.billingclient.api.ProxyBillingActivity;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.security.ProviderInstaller;

import dranozo.sdk.eventlog.GCEventLog;
import dranozo.sdk.integrations.GCAdjust;
import dranozo.sdk.integrations.GCAmplitude;
import dranozo.sdk.integrations.GCFacebook;
import dranozo.sdk.integrations.GCFirebaseMessagingService;
import dranozo.sdk.streamconnection.GCConnection;
import dranozo.sdk.streamconnection.GCMessage;
import dranozo.sdk.ui.GCActivity;
import dranozo.sdk.ui.ads.AdViewActivity;
import dranozo.sdk.ui.ads.GCAds;
import dranozo.sdk.ui.app.AppActivity;
import dranozo.sdk.ui.gateslider.GateSliderActivity;
import dranozo.sdk.ui.icon.GCIconWindow;
import dranozo.sdk.ui.onboarding.OnboardingActivity;
import dranozo.sdk.utilities.ApkInfoUtils;
import dranozo.sdk.utilities.Connectivity;
import dranozo.sdk.utilities.Log;
import dranozo.sdk.utilities.ScreenshotUtil;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Every member is static, so all callers share one SDK state for the process; most methods assume
 * setup() has already run, because they dereference fields such as tokens, iconWindow, audioLogic
 * or events that only setup() assigns.
 */
public class DranoZo {
    /**
     * Values passed to setIconSize(); only ICON_Large expands the icon window, so any other value
     * collapses it.
     */
    public static int ICON_Small = 1;
    public static int ICON_Large = 2;
    /**
     * True when running on an emulator or when the tools package is installed, unless
     * forceProduction is set; a forced dev mode in GCState overrides both. It switches ads and
     * gates to developer choice dialogs.
     */
    static boolean developmentMode;
    static GCEventLog events;
    public static GCTokens tokens;
    public static GCIconWindow iconWindow;

    private static final Log log = new Log("Main");
    private static final Log gameLog = new Log("Game");

    private static GCAudioLogic audioLogic;
    private static GCConnection connection;
    /**
     * Earliest time the next real ad may show; showAd() sets it three minutes ahead before
     * launching an ad, and null means no cooldown yet.
     */
    private static Date nextAd;
    private static GCAds ads;
    private static boolean forceProduction = false;
    private static boolean isMainApp;

    private static boolean secureConnections = true;
    /**
     * Filled in by setup() from the environment domain and passed to GCConnection together with
     * streamport.
     */
    private static String streamhost = "";
    private static int streamport;
    private static String apiKey;

    /**
     * Environment captured at setup; stays "undefined" until then and is compared against the live
     * environment on every app event to detect a switch.
     */
    private static String setupEnv = "undefined";
    private static String sdksitehost;
    private static String appsitehost;
    private static String mainsitehost;
    private static String apisitehost;

    private static GCSubscriptions subscriptions;
    /**
     * Time in epoch seconds after which the next large-icon expansion may ask for a review; -1 or
     * any value not above zero disables the check.
     */
    private static long requestReviewAfter = -1;

    /**
     * Set during setup for a first run without an email, or when onboarding is forced;
     * setIconSize(ICON_Large) consumes it, shows onboarding and releases the uiDelta(+1) taken in
     * setup.
     */
    private static boolean showOnboardingWhenReady = false;
    /**
     * Set when limited mode was entered within the last three hours; the next becameActivePopup()
     * shows the limited-mode slider once instead of the daily upsell.
     */
    private static boolean showLimitedModePopup = false;

    private static Timer timeSpentTimer;
    private static LifecycleListener lifecycleListener = null;
    /**
     * Time of the last transition to the background; becameActivePopup() skips the popup when the
     * app returns within 60 seconds of it.
     */
    private static Date lastActiveResign = null;

    public static boolean configured = false;
    /**
     * In the main app, holds the last opened game seen at setup; when it differs later, a game was
     * opened in between and a review may be requested.
     */
    private static String initialLastOpenedGame = "";
    /**
     * Last resumed activity that is neither a GCActivity nor the billing proxy, so SDK screens
     * launch on top of the host's own activity rather than on SDK or billing screens.
     */
    private static Activity currentActivity = null;

    /**
     * Lets the timed trial run even before the app is marked initialized, which happens when
     * limited mode was recent.
     */
    private static boolean timedGatesCounterActive = false;
    private static boolean timedGatesNotificationShown = false;
    /**
     * Seconds counted toward the next whole play minute; the timer adds one per tick only while no
     * SDK UI is open.
     */
    private static int milestoneSeconds = 0;

    /**
     * Created on the thread that loads the class; it must be a looper thread, such as the main
     * thread, for postDelayed to work.
     */
    private static final Handler becameActiveHandler = new Handler();
    /**
     * Net count of SDK UI layers currently open; positive values hide the icon and block popups,
     * the timed trial and the play-time counter. Callers must pair every +n with a matching -n.
     */
    private static int uiCounter = 0;

    /**
     * Runs when the timed gate slider is dismissed, so the gate reopens if the trial is still
     * expired and no membership was gained; the animated flag is inverted on each retry.
     */
    private static void retryTimedGate(boolean animated) {
        showTimedGateIfExpired(!animated);
    }

    /**
     * Tracks a coarse app-level state from per-activity callbacks: started becomes true once and
     * never resets, resumed marks a foreground session, and paused records whether the last
     * activity to pause has not been followed by a start or resume.
     */
    private static class LifecycleListener
    implements
            Application.ActivityLifecycleCallbacks {

        private boolean resumed;
        private boolean started;
        private boolean paused;


        @Override
        public void onActivityCreated(Activity activity, Bundle savedInstanceState) {

        }

        @Override
        public void onActivityStarted(Activity activity) {

            // Only the first start of any activity after registration counts as a launch; later
            // starts merely clear paused.
            if (!started) {
                handleAppEvent(AppEvent.AppLaunched);
                started = true;
            }
            paused = false;
        }

        /**
         * Runs on every activity resume, including SDK activities, so everything here must
         * tolerate running many times per foreground session.
         */
        @Override
        public void onActivityResumed(Activity activity) {
            // SDK screens and the billing proxy are excluded so getActivity() keeps pointing at
            // the host activity underneath them.
            if (!(activity instanceof GCActivity) && !(activity instanceof ProxyBillingActivity)) {
                currentActivity = activity;
            }

            paused = false;
            // Moving between two activities resumes the next one before the previous one stops, so
            // resumed is still true and no second AppResumed is sent; it fires only after
            // onActivityStopped has cleared the flag.
            if (!resumed) {
                handleAppEvent(AppEvent.AppResumed);
                resumed = true;
            }


            // Resuming often follows a purchase flow, so pending purchases are checked here on
            // every resume.
            subscriptions.checkForNewPurchases();

            // The icon window is installed into whichever activity just came to the front, so it
            // follows navigation.
            iconWindow.installInActivity(activity);
            DranoZo.events().amplitude.onFocus(false);

            // Reads a deep link carried by a push notification in the activity's intent; null when
            // there is none.
            Uri uri = GCFirebaseMessagingService.processActivityResumed(activity.getIntent());

            // Links to any other host are handed to the system viewer. Links to the SDK's own host
            // open inside the SDK only in games, and in every other case the delayed popup check
            // is scheduled instead.
            if (uri != null && !uri.getHost().equals("hub.example")) {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(uri);
                getActivity().startActivity(intent);
            } else {
                // A path of /subscribe opens the push upsell slider with the fallback gate config;
                // any other path of that host opens the app screen with the link.
                if (!isMainApp() && uri != null && uri.getHost().equals("hub.example")) {
                    if (uri.getPath().equals("/subscribe")) {
                        GateSliderActivity.Launch(activity, "pushupsell", GateSliderActivity.getFallbackConfig(), GateSliderActivity.Usage.Push, DranoZo.LifecycleListener::onNoActionResume);
                    } else {
                        AppActivity.Launch(activity, uri);
                    }
                } else {
                    // Clearing pending callbacks first leaves at most one queued popup check, so
                    // quick resumes within the one-second delay collapse into one.
                    becameActiveHandler.removeCallbacksAndMessages(null);
                    becameActiveHandler.postDelayed(DranoZo.LifecycleListener::onBecameActive, 1000);
                }
            }

            // Audio is deactivated on AppPaused, so it is brought back on each resume.
            audioLogic.reactivateAudio();

            // Adjust session tracking needs these resume and pause calls from every activity,
            // which the lifecycle listener supplies.
            Adjust.onResume();
        }

        /**
         * Only sets a flag; the background transition is decided in onActivityStopped, after it is
         * known whether another activity took over.
         */
        @Override
        public void onActivityPaused(Activity activity) {
            paused = true;

            Adjust.onPause();
        }

        @Override
        public void onActivityStopped(Activity activity) {
            // A stop after a pause with no resume in between means no activity of the app is in
            // the foreground, so a background event is sent once per foreground session.
            if (paused && resumed) {
                handleAppEvent(AppEvent.AppPaused);
                lastActiveResign = new Date();
                resumed = false;
            }
        }

        @Override
        public void onActivitySaveInstanceState(Activity activity, Bundle outState) {}

        @Override
        public void onActivityDestroyed(Activity activity) {
            // Only the destruction of the task's root activity is treated as the app being
            // destroyed.
            boolean isLast = activity.isTaskRoot();

            if (isLast) {
                handleAppEvent(AppEvent.AppDestroyed);
            }
        }

        /**
         * Completion for the push upsell slider; nothing needs to happen after it closes.
         */
        private static void onNoActionResume() {

        }

        /**
         * Runs one second after a resume, through becameActiveHandler, so the host activity is
         * settled before any popup launches.
         */
        private static void onBecameActive() {
            becameActivePopup();
        }

        /**
         * OnLowMemory is never raised by the callbacks shown here and is only tracked if passed
         * in.
         */
        public enum AppEvent {
            AppPaused,
            AppLaunched,
            AppResumed,
            AppDestroyed,
            OnLowMemory
        }

        /**
         * Before handling the event, compares the environment fixed at setup with the current one;
         * if they differ, a dialog explains the mismatch and its OK button kills the process so
         * the new environment applies on the next start.
         */
        private void handleAppEvent(AppEvent event) {
            {
                // setupEnv() returns "undefined" only before setup; after that the value is the
                // environment chosen at setup.
                String oldEnv = DranoZo.setupEnv();
                if (!oldEnv.equals("undefined") && !oldEnv.equals(GCState.getEnvironment())) {
                    new AlertDialog.Builder(new ContextThemeWrapper(getActivity(), R.style.DranoZoAlertDialog))
                            .setTitle("Need Restart")
                            .setMessage("You've changed DranoZo environment from " + oldEnv + " to " + GCState.getEnvironment() + " and will need to restart this app for changes to take effect.")
                            .setNeutralButton(android.R.string.ok, LifecycleListener::killApp).show();
                }
            }

            // In screenshot mode, each resume adds 1000 to uiCounter, which keeps the icon window
            // hidden and blocks popups and the timed trial.
            switch (event) {
                case AppResumed:
                    if (isScreenshotMode()) {
                        uiDelta(1000);
                    }
                    break;
            }

            // Reconnects are allowed while the app is launched or in the foreground and blocked
            // once it goes to the background or is destroyed.
            switch (event) {
                case OnLowMemory:
                    events().track("android.onlowmemory");
                    break;

                case AppResumed:
                    events().track("android.appresumed");
                    if (connection != null) {
                        connection.setAllowReconnect(true);
                    }
                    break;

                // Going to the background also silences audio and tells GCState, before the next
                // resume reactivates audio.
                case AppPaused:
                    events().track("android.apppaused");
                    if (connection != null) {
                        connection.setAllowReconnect(false);
                    }
                    audioLogic.deactivateAudio();
                    GCState.onAppInBackground();
                    break;

                case AppLaunched:
                    events().track("android.applaunched");
                    if (connection != null) {
                        connection.setAllowReconnect(true);
                    }
                    break;

                case AppDestroyed:
                    events().track("android.appdestroyed");
                    if (connection != null) {
                        connection.setAllowReconnect(false);
                    }
                    break;

                default:
                    log.debug("Unknown app event: " + event);
                    events().track(event.toString());
                    break;
            }
        }

        /**
         * Button handler for the environment-change dialog; it ends the process, so the dialog
         * never returns to the app.
         */
        private static void killApp(DialogInterface dialog, int which) {
            android.os.Process.killProcess(android.os.Process.myPid());
            System.exit(1);
        }
    }

    /**
     * Only adSupported is passed to GCConnection here.
     */
    public enum Mode {
        initialPaywall,

        adSupported,
    };

    /**
     * Called by GCAudioLogic so the host game can react to volume changes.
     */
    public interface VolumeCallback {
        void onVolumeChanged();
    }

    /**
     * One-time initializer; the order matters because later steps read what earlier ones set:
     * logging first, then GCState and GCConfig, then analytics before the legacy check that tracks
     * an event, then hosts before the connection, and the connection before subscriptions.
     */
    public static void setup(Activity activity, VolumeCallback volumeCallback) {
        // A second call only logs and returns, so the first activity and volume callback win for
        // the process lifetime.
        if (configured) {
            DranoZo.log.info("You can only call DranoZo.setup() once in the lifetime of the game");
            return;
        }

        // Marked before the remaining work, so a failure later in setup still blocks a retry.
        configured = true;
        currentActivity = activity;
        // Logging is initialized before the first log line below and is tied to the application
        // context rather than the activity.
        Log.init(activity.getApplicationContext());

        DranoZo.log.info("DranoZo.setup(SDKVersion:" + getSdkVersion() + ", app version: " + ApkInfoUtils.getAppVersion(activity) + ", app code: " + ApkInfoUtils.getAppVersionCode(activity) + ")");
        Context context = activity.getApplicationContext();

        // The main app is recognised solely by its package name; every other package is treated as
        // a game.
        isMainApp = context.getPackageName().equals("dranozo.app");

        log.info("GCState");
        // GCState must exist before the environment can be read, and the environment then becomes
        // the prefix for stored keys, so each environment keeps separate stored values.
        GCState.setup(context);
        GCState.keyPrefix = GCState.getEnvironment();

        log.info("GCConfig");
        GCConfig.setup(context);

        Intent dev_intent = activity.getPackageManager().getLaunchIntentForPackage("dranozo.gameclubtools");
        // Example: on an emulator with forceProduction false this yields true; with
        // forceProduction true it is false unless GCState forces dev mode.
        developmentMode = (forceProduction == false && (GCConfig.isEmulator() || dev_intent != null)) || GCState.isForceDevMode();

        log.info("Logging");
        Log.setUser(GCState.getUserID());

        // A Firebase failure is logged and setup continues without it.
        try {
            GCFirebaseMessagingService.setup(context);
        } catch (Exception ex) {
            log.error("Could not initialize firebase", ex);
        }

        log.info("GCEventLog");
        // Needs the application plus the Facebook, Amplitude and Adjust integrations; events()
        // returns null until this line runs.
        events = new GCEventLog(activity.getApplication(), new GCFacebook(activity), new GCAmplitude(activity, developmentMode), GCAdjust.create(activity, developmentMode), true);

        log.info("Legacy Check!");
        // Must follow event log creation because a positive legacy check tracks an event.
        checkForLegacyInstall(context);

        log.info("Domain");
        // The API key comes from the bundled config and is handed to the stream connection below.
        apiKey = GCConfig.instance.dranozo.apiKey;
        String env = GCState.getEnvironment();
        String domain = env;
        // An empty environment means the default domain; any other value is used directly as the
        // domain.
        if (env.equals("")) {
            domain = "hub.example";
        }

        setupEnv = env;

        // Every host is the domain with a fixed prefix, so for an environment value such as
        // "test.example" the API host becomes "api.test.example".
        sdksitehost = "sdk." + domain;
        appsitehost = "app." + domain;
        mainsitehost = domain;

        apisitehost = "api." + domain;

        streamhost = "stream." + domain;
        // Only the default domain's stream host gets this fixed replacement, which is passed to
        // GCConnection as the host.
        if (streamhost.equals("stream.hub.example")) {
            streamhost = "stream#.hub.example";
        }

        streamport = 443;

        // From here on, activity callbacks drive app events; the current activity is already
        // resumed, so it is seen only from its next lifecycle transition.
        lifecycleListener = new LifecycleListener();
        activity.getApplication().registerActivityLifecycleCallbacks(lifecycleListener);

        // Screenshots are written to the app's cache directory.
        ScreenshotUtil.storageDir = activity.getCacheDir().getAbsolutePath();

        // Set up icon window
        log.info("IconWindow");
        // Tapping the icon window opens the app screen through launchAppActivity.
        iconWindow = new GCIconWindow(DranoZo::launchAppActivity);

        log.info("Update Security Provider");
        // Asks Play services to update the security provider in the background; whatever the
        // outcome, setup does not wait and no result is acted on.
        ProviderInstaller.installIfNeededAsync(context, new ProviderInstaller.ProviderInstallListener() {
            @Override
            public void onProviderInstalled() {
            }

            @Override
            public void onProviderInstallFailed(int errorCode, Intent intent) {
                GoogleApiAvailability googleApiAvailability = GoogleApiAvailability.getInstance();
                if (googleApiAvailability.isUserResolvableError(errorCode)) {
                    onInstallFinished();
                } else {
                    onInstallFinished();
                }
            }

            private void onInstallFinished() {

            }
        });

        log.info("Firebase");
        GCFirebaseMessagingService.registerTokenListener(context);

        log.info("Audio");
        // The audio service of the activity backs volume control and the SDK's audio pauses.
        AudioManager am = (AudioManager)activity.getSystemService(Context.AUDIO_SERVICE);
        audioLogic = new GCAudioLogic(am);
        audioLogic.setVolumeCallback(volumeCallback);

        // Set up ads
        log.info("Ads");
        // GCAds is created before GCConnection, which receives it to manage ads.
        ads = new GCAds(context);

        tokens = new GCTokens();

        log.info("GCConnection");
        // Screen size in pixels is sent with the connection, so it is measured from the setup
        // activity's display.
        DisplayMetrics displayMetrics = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);

        // Set up networking
        GCConnection.ConnectionListener connectionListener = new GCConnection.ConnectionListener() {
            // When the server ends the session, tokens are cleared and a reconnect is requested;
            // the reconnect happens only if GCState.saveTokens reports success.
            @Override
            public void onSessionEnd(String reason) {
                log.debug("onSessionEnd:(reason:" + reason + ")");
                DranoZo.saveTokens("", true);
            }

            // The paused game's URL is stored in GCState for later use.
            @Override
            public void onSessionPause(String reason, String url) {
                log.debug("onSessionPause:(reason:" + reason + ")");
                GCState.setGamePausedURL(url);
            }

            @Override
            public void onDebugMessage(GCMessage message) {
                DranoZo.log.debug("Server sent debug message (?)");
            }
        };

        // All networking goes through this one connection; saveTokens and the lifecycle listener
        // read it later.
        connection = new GCConnection(streamhost, streamport, getSdkVersion(), Mode.adSupported, apiKey, secureConnections, DranoZo.events(), ads, displayMetrics.widthPixels, displayMetrics.heightPixels, connectionListener);

        log.info("Subscriptions");
        // Subscriptions share the connection and are checked for new purchases on every resume.
        subscriptions = new GCSubscriptions(context, connection);

        log.info("Initialized");

        // A first run with no email on record triggers onboarding once the icon is first expanded.
        if (!GCState.getAppInitialized() && !GCState.getHasEmail()) {
            showOnboardingWhenReady = true;
        }

        {
            Date lastLimitedMode = GCState.getLastLimitedMode();
            // The window is three hours in milliseconds, 10,800,000; for example, limited mode
            // entered two hours ago skips onboarding and queues the limited-mode popup instead.
            if (lastLimitedMode != null && (new Date()).getTime() - lastLimitedMode.getTime() < 3 * 60 * 60 * 1000) {
                showOnboardingWhenReady = false;
                showLimitedModePopup = true;
                timedGatesCounterActive = true;
            }
        }

        // A forced onboarding wins over the limited-mode check above.
        if (GCState.getForceOnboarding() == true) {
            showOnboardingWhenReady = true;
        }

        // The app counts as initialized only when no onboarding is pending; the timed trial waits
        // for this flag unless limited mode activated its counter.
        GCState.setAppInitialized(!showOnboardingWhenReady);

        // Pending onboarding holds one UI slot so popups and the trial stay blocked until
        // setIconSize(ICON_Large) shows it and releases the slot; otherwise the last popup time is
        // set so the next popup waits five minutes.
        if (showOnboardingWhenReady) {
            uiDelta(+1);
        } else {
            GCState.setLastPopup(new Date());
        }

        log.info("Launch Event");
        // The same launch arguments are reused for the feedback email body.
        Map<String, Object> args = getLaunchEventArguments(context);

        // The main app sends one launch event; games add their name and send a one-time
        // first-launch event plus a named and a generic launch event.
        if (isMainApp()) {
            DranoZo.events().track("App Launched", args);
        } else {
            args.put("Game", GCConfig.instance.dranozo.name);
            if (!GCState.getIsFirstLaunchedTracked()) {
                DranoZo.events().track("First Launched", args);
                GCState.setIsFirstLaunchedTracked(true);
            }
            DranoZo.events().track(String.format("Game %s Launched", GCConfig.instance.dranozo.name), args);
            DranoZo.events().track("Game Launched", args);
        }
        // Games record themselves as last opened; the main app remembers that value to detect a
        // game opened later.
        if (!isMainApp()) {
            GCState.setLastOpenedGame(activity.getPackageName());
        } else {
            initialLastOpenedGame = GCState.getLastOpenedGame();
        }

        // The play-time and timed-trial timer exists only in games and runs for the rest of the
        // process.
        if (!isMainApp()) {
            timeSpentTimer = new Timer();
            // Starts after 100 ms and ticks every second; the tick is moved to the UI thread, so
            // the shared static fields are touched only from there.
            timeSpentTimer.scheduleAtFixedRate(new TimerTask() {
                @Override
                public void run() {
                    activity.runOnUiThread(this::tickTimeSpent);
                }

                private void closeUserInfoNotification() {
                    GCState.setTimedGatesUserInfoNotificationClosed(true);
                }

                // Does nothing while any SDK UI is open, so neither play minutes nor the trial
                // advance behind SDK screens.
                private void tickTimeSpent() {
                    if (uiCounter == 0) {
                        milestoneSeconds++;
                        // When the counter passes 60, 60 is subtracted and one stored play minute
                        // is added.
                        if (milestoneSeconds > 60) {
                            milestoneSeconds -= 60;
                            int minutes = GCState.getMinutesSpentTotal() + 1;
                            GCState.setMinutesSpentTotal(minutes);

                            // Milestones in minutes; the loop leaves i at the largest milestone
                            // strictly below the total. Example: 31 minutes steps past 5, 10 and
                            // 30 and stops at 60, so i is 2 and the milestone is 30; at exactly 5
                            // minutes i stays -1; the bound i < 6 keeps m[i + 1] inside the seven
                            // entries.
                            int m[] = { 5, 10, 30, 60, 120, 180, 240};
                            int i = -1;
                            // Find the highest milestone already passed
                            while (i < 6 && m[i + 1] < minutes) {
                                i++;
                            }
                            // Each milestone is tracked once, because it is compared with the last
                            // one stored.
                            if (i >= 0 && m[i] != GCState.getMinutesSpentLastMilestone()) {
                                GCState.setMinutesSpentLastMilestone(m[i]);
                                DranoZo.events().track("Play Time Milestone", "Milestone", m[i] + " mins");
                            }
                        }

                        // The timed trial runs only without tokens, with a timed gate config,
                        // after initialization or recent limited mode, and for non-legacy,
                        // non-member users.
                        if (!tokens.enabled && GCConfig.instance.gatesconfig.type == GCConfig.GatesConfig.Type.timed && (GCState.getAppInitialized() || timedGatesCounterActive) && !GCState.isLegacyUpgrade() && !GCState.isFullMember()) {
                            // d holds the stored trial seconds; the info notification's close
                            // callback marks it closed so it is not queued again in later runs.
                            int d = GCState.getTimedTrialDuration();
                            boolean isTimedTrialExpired = GCState.isTimedTrialExpired();

                            // The intro notification is queued at most once per process and only
                            // while the trial is still running; once the trial has expired it is
                            // marked closed instead.
                            if (!GCState.isTimedGatesUserInfoNotificationClosed()) {
                                if (!isTimedTrialExpired) {
                                    if (!timedGatesNotificationShown) {
                                        timedGatesNotificationShown = true;
                                        iconWindow.queueNotification("You can play this game for " + GCConfig.instance.gatesconfig.timedGateSeconds / 60 + " minutes before starting a trial.", null, 3, null, false, false, true, true, this::closeUserInfoNotification);
                                    }
                                } else {
                                    GCState.setTimedGatesUserInfoNotificationClosed(true);
                                }
                            }

                            // Example with 600 gate seconds: a stored 599 becomes 600, which is
                            // not over the limit, so the countdown shows 0; the next tick makes it
                            // 601, the trial expires and the gate is shown.
                            if (!isTimedTrialExpired) {
                                d++;
                                GCState.setTimedTrialDuration(GCState.getTimedTrialDuration() + 1);
                                isTimedTrialExpired = d > GCConfig.instance.gatesconfig.timedGateSeconds;
                                GCState.setTimedTrialExpired(isTimedTrialExpired);
                            }

                            // An expired trial shows 0; otherwise the countdown is the configured
                            // seconds, clamped at zero, minus elapsed seconds.
                            int countdownValue = 0;
                            if (!isTimedTrialExpired) {
                                countdownValue = Math.max(0, GCConfig.instance.gatesconfig.timedGateSeconds) - d;
                            }
                            // The countdown is refreshed on every counted tick, at the position
                            // the gate config gives.
                            iconWindow.setTimerCountdown(countdownValue, GCConfig.instance.gatesconfig.timerPosition);
                            if (isTimedTrialExpired) {
                                showTimedGateIfExpired(true);
                            }
                        }
                    }
                }
            }, 100, 1000);
        }

        log.info("Setup Complete");
    }

    /**
     * Opens the timed gate slider only when the icon window is expanded, no SDK UI is open, no
     * tokens are in use, the gate type is timed, the trial has expired, and the user is neither
     * legacy nor a full member; returns whether it launched.
     */
    private static boolean showTimedGateIfExpired(boolean animated) {
        if (!tokens.enabled && uiCounter == 0 && iconWindow.isExpanded() && GCConfig.instance.gatesconfig.type == GCConfig.GatesConfig.Type.timed && GCState.isTimedTrialExpired() && !GCState.isLegacyUpgrade() && !GCState.isFullMember()) {

            // The timed gate always uses the fallback gate config, and its completion retries this
            // check.
            GCConfig.GateConfig.GateType gateType = GateSliderActivity.getFallbackConfig();
            GateSliderActivity.Launch(getActivity(), "timedgate", gateType, GateSliderActivity.Usage.TimedGate, () -> DranoZo.retryTimedGate(animated));
            return true;
        }
        return false;
    }

    /**
     * True only during a foreground session as tracked by the lifecycle listener, and false before
     * setup.
     */
    public static boolean isActive() {
        return lifecycleListener != null && lifecycleListener.resumed;
    }

    /**
     * Returns null until setup() has created the event log.
     */
    public static GCEventLog events() {
        return events;
    }

    /**
     * Non-forced requests obey the prompt count limit and the five-day spacing; requestReview()
     * with no arguments bypasses both.
     */
    public static boolean requestReviewIfRelevant() {
        return requestReview(false, getActivity());
    }
    public static boolean requestReviewIfRelevant(Context context) {
        return requestReview(false, context);
    }
    public static void requestReview() {
        requestReview(true, getActivity());
    }

    /**
     * Reads a stored prompt count and next allowed time in epoch seconds, then records this prompt
     * before showing it, so a null context still uses up a prompt.
     */
    private static boolean requestReview(boolean force, Context context) {
        // Non-forced prompts stop once the count passes 2, so at most three appear for counts 0, 1
        // and 2.
        int v = Integer.parseInt(GCState.get("keyReviewCount", String.valueOf(0)));
        if (!force && v > 2) return false;

        // Times here are in seconds, while Date comparisons elsewhere use milliseconds.
        long t = System.currentTimeMillis() / 1000;

        // The default of -1 lets a first request through, because any current time is larger.
        long nextReviewTime = Long.parseLong(GCState.get("keyNextReview", String.valueOf(-1)));
        if (!force && t < nextReviewTime) {
            return false;
        }
        // Five days is 432,000 seconds; tapping Rate Us later stretches the next allowed time to
        // fifteen days.
        GCState.set("keyReviewCount", String.valueOf(v + 1));
        GCState.set("keyNextReview", String.valueOf(t + 5 * 24 * 60 * 60));
        events().track("Rating Popup Opened");

        // Returns false with the count already raised when there is no context to show the dialog
        // in.
        if (context == null) {
            return false;
        }

        // Games name themselves in the prompt, while the main app uses the SDK brand name.
        String name = GCConfig.instance.dranozo.name;
        if (isMainApp()) {
            name = "DranoZo";
        }

        // Three buttons: rate opens the store page, feedback opens the mail composer, close only
        // tracks.
        AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(context, R.style.DranoZoAlertDialog));
        builder.setMessage(String.format("Are you enjoying %s? Rate your DranoZo experience.", name));
        builder.setPositiveButton("Rate Us", (dialogInterface, i) -> DranoZo.onRateYesClicked(context, dialogInterface, i));

        builder.setNegativeButton("Leave Feedback", ((dialog, which) -> DranoZo.onRatingFeedbackClicked(context, dialog, which)));

        builder.setNeutralButton("Close", (dialogInterface, i) -> DranoZo.onRatingCloseClicked(dialogInterface, i));
        builder.show();

        return true;
    }

    /**
     * Rates the main app when it is installed on the device, otherwise the calling app, then
     * pushes the next prompt fifteen days out.
     */
    private static void onRateYesClicked(Context context, DialogInterface dialog, int which) {
        DranoZo.events().track("Rating Button Pressed", "Element", "YesLetMeReview");

        if (context.getPackageManager().getLaunchIntentForPackage("dranozo.app") != null) {
            DranoZo.openGooglePlayPage(context,"dranozo.app");
        } else {
            DranoZo.openGooglePlayPage(context,context.getPackageName());
        }
        // Fifteen days is 1,296,000 seconds added to the current epoch time.
        GCState.set("keyNextReview", Long.toString( (System.currentTimeMillis()/1000)+ 15L * 24 * 60 * 60));
    }

    /**
     * Feedback uses the same email composer as openFeedbackEmail, with nothing tracked here.
     */
    private static void onRatingFeedbackClicked(Context context, DialogInterface dialog, int which) {
        DranoZo.openFeedbackEmail(context);
    }

    private static void onRatingCloseClicked(DialogInterface dialog, int which) {
        DranoZo.events().track("Rating Button Pressed", "Element", "Close");
    }


    /**
     * Tries the Play Store app first, falls back to any app that can view the store link, and if
     * that also fails moves the host task to the back.
     */
    public static void openGooglePlayPage(Context context,String apppackagename) {
        try {
            try {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(
                        Uri.parse("https://play.google.com/store/apps/details?id="+apppackagename));
                intent.addFlags(
                        Intent.FLAG_ACTIVITY_NEW_TASK|
                        Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED|
                        Intent.FLAG_ACTIVITY_CLEAR_TOP);
                // Restricting the intent to the store package makes startActivity throw
                // ActivityNotFoundException when the store app is missing, which selects the
                // fallback.
                intent.setPackage("com.android.vending");
                context.startActivity(intent);
            } catch (ActivityNotFoundException e) {
                // Without a package, any browser can open the same link.
                context.startActivity(new Intent(Intent.ACTION_VIEW,Uri.parse("https://play.google.com/store/apps/details?id="+apppackagename)));
            }
        } catch( Exception e ) {
            // Any other failure, including one from the fallback start, ends up here.
            DranoZo.getActivity().moveTaskToBack(true);
        }
    }


    /**
     * Builds a mailto link whose body lists user, device, system and launch details so support can
     * identify the sender; lines are joined with HTML breaks.
     */
    public static void openFeedbackEmail(Context context) {
        String subject = String.format("%s Feedback", GCConfig.instance.dranozo.name);
        // Three leading breaks leave room for the user's text above the info block.
        StringBuilder info = new StringBuilder(String.format("%s%s---%sPlease do not delete this information:", "<br />\n", "<br />\n", "<br />\n"));

        info.append(String.format("%sUser ID: %s", "<br />\n", GCState.getUserID()));
        info.append(String.format("%sDevice ID: %s", "<br />\n", GCState.getDeviceIdentifier()));

        // The security patch level exists only from Android M, so older devices report "Unknown".
        String security_patch = "Unknown";
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            security_patch = Build.VERSION.SECURITY_PATCH;
        }

        info.append(String.format("%sSystem: %s / %s / %s / %s", "<br />\n", Build.VERSION.RELEASE, Build.VERSION.CODENAME, Build.VERSION.INCREMENTAL, security_patch));

        // Null launch values are written as "unknown".
        Map<String, Object> launchInfo = getLaunchEventArguments(context);
        for (String key : launchInfo.keySet()) {
            Object value = launchInfo.get(key);
            info.append(String.format("%s%s: %s", "<br />\n", key, value != null ? value.toString() : "unknown"));
        }
        info.append("<br />\n");

        String app_body = info.toString();
        String emailtosend = "help@hub.example";
        // ACTION_SENDTO with a mailto URI limits the chooser to mail apps; subject and body are
        // URI-encoded so spaces and breaks survive.
        Intent emailIntent = new Intent(Intent.ACTION_SENDTO);
        emailIntent.setData(Uri.parse(String.format("mailto:%s?subject=%s&body=%s", emailtosend, Uri.encode(subject), Uri.encode(app_body))));
        // Without a mail app the chooser cannot start; a toast tells the user instead.
        try {
            context.startActivity(Intent.createChooser(emailIntent, "Please select your mail client:"));
        } catch (ActivityNotFoundException ex) {
            // cannot send email for some reason
            DranoZo.log.info("NoEmailClient");
            Toast.makeText(context, "There is no email client installed", Toast.LENGTH_SHORT).show();
        }
    }

    public static String getApiKey() {
        return apiKey;
    }

    /**
     * Called one second after a resume; shows at most one upsell slider after passing the checks
     * below in order, each of which can end the call early.
     */
    public static void becameActivePopup() {
        // Legacy, member, main-app or open-UI cases show no upsell; the main app may instead ask
        // for a review when a game was opened since it started.
        if (GCState.isLegacyUpgrade() || GCState.isFullMember() || DranoZo.isMainApp() || uiCounter != 0) {
            if (DranoZo.isMainApp() && !initialLastOpenedGame.equals(GCState.getLastOpenedGame())) {
                DranoZo.requestReviewIfRelevant();
                initialLastOpenedGame = GCState.getLastOpenedGame();
            }
            return;
        }

        // Pending onboarding takes priority over any upsell.
        if (showOnboardingWhenReady) {
            return;
        }

        if (tokens.enabled) {
            return;
        }

        // An expired timed trial shows the timed gate instead of the upsell.
        if (showTimedGateIfExpired(true)) {
            return;
        }

        // Uses the later of the last popup and the last limited-mode time; if there was no popup,
        // the limited-mode time is used even when it is null.
        Date lastPopup = GCState.getLastPopup();
        Date lastLimitedMode = GCState.getLastLimitedMode();
        if (lastPopup == null || (lastLimitedMode != null && lastLimitedMode.after(lastPopup))) {
            lastPopup = lastLimitedMode;
        }
        // At most one popup per five minutes, 300,000 ms; for example, a popup two minutes ago
        // suppresses this one.
        if (lastPopup != null && (new Date()).getTime() - lastPopup.getTime() < 5*60*1000) {
            return;
        }

        // Returning within 60 seconds of going to the background shows nothing.
        if (lastActiveResign != null && (new Date()).getTime() - lastActiveResign.getTime() < 60*1000) {
            return;
        }

        // The popup time is stored before launching, so a quick next resume is held back by the
        // five-minute rule.
        GCState.setLastPopup(new Date());
        // The limited-mode popup is shown once, then later popups fall back to the daily upsell.
        if (showLimitedModePopup) {
            showLimitedModePopup = false;
            GateSliderActivity.Launch(getActivity(), "playgamelimited", GateSliderActivity.getFallbackConfig(), GateSliderActivity.Usage.PlayGameLimited, DranoZo::onNoAction);
        } else {
            GateSliderActivity.Launch(getActivity(), "dailyupsell", GateSliderActivity.getFallbackConfig(), GateSliderActivity.Usage.DailyUpsell, DranoZo::onNoActionAlt);
        }
    }

    public static String getApiSiteHost() {
        return apisitehost;
    }

    public static String getAppSiteHost() {
        return appsitehost;
    }

    public static String getExperiment(String key, String defaultValue) {
        return GCExperiments.get(key, defaultValue);
    }

    public static float getMusicVolume() {
        return audioLogic.getMusicVolume();
    }

    public static String getSDKSiteHost() {
        return sdksitehost;
    }

    /**
     * The version is the numeric SDK code turned into a string.
     */
    public static String getSdkVersion() {

        return "" + SdkConstants.code;
    }

    public static float getSoundFxVolume() {
        return audioLogic.getSoundFxVolume();
    }

    /**
     * True while any SDK UI holds a slot in uiCounter.
     */
    public static boolean hasUiVisible() {

        return uiCounter > 0;
    }

    public static boolean isCheatMode() {

        return GCState.isCheatModeEnabled();
    }

    public static boolean isDevelopmentMode() {

        return developmentMode;
    }

    /**
     * Returns the flag set in setup or by debugSetIsMainApp.
     */
    public static Boolean isMainApp() {

        return isMainApp;
    }

    public static boolean isScreenshotMode() {

        return GCState.isScreenshotMode();
    }

    public interface GateCompletionCallback {
        void onCompleted(boolean passed);
    }

    /**
     * Does nothing unless GCState.saveTokens returns true; then it reconnects when asked,
     * re-identifies the user for analytics and refreshes the main app's screen if it is showing.
     */
    public static void saveTokens(String newTokens, boolean reconnect) {
        if (GCState.saveTokens(newTokens)) {
            // The connection is null before setup, so a reconnect is only attempted once it
            // exists.
            if (reconnect && connection != null) {
                connection.reconnect();
                GCFirebaseMessagingService.logTokenIfPossible();
            }
            String loggingID = GCState.getUserID();
            DranoZo.events().trackUser(loggingID);
            // AppActivity.current holds a reference that may already be empty, hence the null
            // check.
            AppActivity appActivity = AppActivity.current.get();
            if (appActivity != null && isMainApp()) {
                appActivity.updateView();
            }
        }
    }

    /**
     * The host reports its icon size; a large icon expands the window and is the point where
     * pending onboarding or a scheduled review request gets shown.
     */
    public static void setIconSize(int iconSize) {
        // Checked before expanding, so at this point the window still has its previous expanded
        // state.
        showTimedGateIfExpired(true);
        iconWindow.setExpanded(iconSize == ICON_Large);
        if (iconSize == ICON_Large) {
            // Showing onboarding releases the slot that setup reserved with uiDelta(+1).
            if (showOnboardingWhenReady) {
                showOnboardingWhenReady = false;
                showOnboarding();
                uiDelta(-1);
            } else {
                if (requestReviewAfter > 0) {
                    // Example: requestReviewAfter of 1000 and a current time of 1001 seconds
                    // clears it and asks for a review.
                    if (System.currentTimeMillis()/1000 - requestReviewAfter > 0) {
                        requestReviewAfter = -1;

                        DranoZo.requestReviewIfRelevant();
                    }
                }
            }
        }
    }

    public static void setMusicVolume(float volume) {

        audioLogic.setMusicVolume(volume);
    }

    public static void setSoundFxVolume(float volume) {

        audioLogic.setSoundFxVolume(volume);
    }

    public static void setVolumeCallback(VolumeCallback callback) {

        audioLogic.setVolumeCallback(callback);
    }

    public static String setupEnv() {

        return setupEnv;
    }

    /**
     * Negative deltas release slots; the icon window is hidden whenever the count is non-zero, and
     * the null check covers calls before setup creates the window.
     */
    public static void uiDelta(int delta) {
        uiCounter += delta;
        if (iconWindow != null) {
            iconWindow.setForceHidden(uiCounter != 0);
        }
    }

    /**
     * Overrides the package-name check from setup, changing every main-app branch in this class.
     */
    public static void debugSetIsMainApp(boolean isMainApp) {
        DranoZo.isMainApp = isMainApp;
    }


    public static void logDebug(String message) {
        gameLog.debug(message);
    }

    public static void logInfo(String message) {
        gameLog.info(message);
    }

    /**
     * The data string becomes an Exception message so the logger receives an error object.
     */
    public static void logError(String message, String data) {
        gameLog.error(message, new Exception(data));
    }

    /**
     * Maps known game event names to analytics events with one property each; unknown names are
     * tracked with a "Game " prefix and no properties.
     */
    public static void logEvent(String event, int num1, int num2, int num3, String value1, String value2, String value3) {
        switch (event) {
            case "onboarding.complete":
                events.track("Game Onboarding Completed");
                break;
            case "Level Started":
                // Levels are sent by name when value1 is non-empty, otherwise by the number in
                // num1.
                events.track("Game " + event, "Level", value1.equals("") ? num1 : value1);
                break;
            case "Level Completed":
                events.track("Game " + event, "Level", value1.equals("") ? num1 : value1);
                break;
            case "Mode Tapped":
                events.track("Game " + event, "Game Mode", value1);
                break;
            case "Mode Played":
                events.track("Game " + event, "Game Mode", value1);
                break;
            case "Onboarding Step":
                events.track("Game " + event, "Step", num1);
                break;
            case "Powerup":
                events.track("Game " + event, "Power", value1);
                break;
            case "Multiplayer Started":
                events.track("Game " + event, "Type", value1);
                break;
            default:
                events.track("Game " + event);
                break;
        }
    }


    /**
     * Returns null before setup; after it, the last resumed host activity or the setup activity.
     */
    public static Activity getActivity() {
        return currentActivity;
    }

    /**
     * Collects build, connectivity, size, membership and version values shared by launch tracking
     * and the feedback email.
     */
    static Map<String, Object> getLaunchEventArguments(Context context) {
        // Stays -1 when the package cannot be found, so "App Size" then reads "-1".
        long size = -1;
        try {
            size = ApkInfoUtils.getAppSizeInMB(context);
        } catch (PackageManager.NameNotFoundException ignored) {

        }

        HashMap<String, Object> ret = new HashMap<>();

        ret.put("Build Type", GCConfig.instance.dranozo.mode);
        ret.put("Internet", Connectivity.getInternetString(context));
        ret.put("App Size", Long.toString(size));
        ret.put("Is Full Member", GCState.isFullMember());
        ret.put("SDK Version", DranoZo.getSdkVersion());
        ret.put("App Version", ApkInfoUtils.getAppVersion(context));
        ret.put("Is Legacy Upgrade", GCState.isLegacyUpgrade());
        return ret;
    }

    /**
     * Decides once per install whether to grant the legacy full game, based on how old the app's
     * files directory is.
     */
    private static void checkForLegacyInstall(Context context) {
        try {
            if (!GCState.isLegacyCheckDone()) {
                // The check is marked done before reading the directory, so it is never repeated,
                // even if something below throws.
                GCState.setLegacyCheckIsDone();
                File file = context.getFilesDir();

                long IAPNotNeeded = 1591221600L * 1000; // June 3, 2020, 22:00 UTC
                // A files directory modified before the fixed cutoff means an earlier install,
                // which becomes a legacy upgrade.
                if (file.lastModified() < IAPNotNeeded) {
                    GCState.setIsLegacyUpgrade(true);
                    DranoZo.events().track("Full Game Enabled");
                }
            }
        } catch (Exception e) {
            log.error("Failed to check for legacy install", e);
        }
    }

    /**
     * Legacy upgrades pass every gate without any tag check; otherwise the tag must have the gate
     * form, or GameTag throws, and the result is the full-member flag.
     */
    public static boolean checkGate(String tag) {
        if (GCState.isLegacyUpgrade()) {
            return true;
        }

        // Check the tag for validity
        GameTag gateTag = new GameTag(tag, "gate");

        return GCState.isFullMember();
    }

    /**
     * Ads are skipped for legacy users and until the first rating prompt has been shown; after
     * that, developer mode asks what to do, and production shows at most one ad every three
     * minutes to non-members.
     */
    public static void showAd(String tag, final AdCompletionCallback completion) {
        // The stored prompt count is reused here as a signal that the user has already seen the
        // rating prompt.
        int v = Integer.parseInt(GCState.get("keyReviewCount", String.valueOf(0)));
        boolean requestReviewAlreadyShown = v != 0;

        if (GCState.isLegacyUpgrade() || !requestReviewAlreadyShown) {
            completion.onCompleted();
        } else {
            // Check the tag for validity
            GameTag adTag = new GameTag(tag, "ad");

            // In developer mode the cooldown and membership checks are skipped.
            if (DranoZo.developmentMode) {
                showMultipleChoices(R.string.developer_mode_ad_header, R.array.developer_mode_ad_options, (dialogInterface, i) -> onAdChoiceClicked(tag, completion, dialogInterface, i) );
            } else {
                // During the cooldown the caller is completed at once without an ad.
                if (nextAd != null && (new Date()).before(nextAd)) {
                    completion.onCompleted();
                    return;
                }

                if (GCState.isFullMember()) {
                    completion.onCompleted();
                } else {
                    // The cooldown starts before the ad is shown, so it applies even if no ad
                    // turns out to be available.
                    nextAd = new Date(System.currentTimeMillis() + 3 * 60 * 1000);
                    DranoZo.showAdInternal(tag, completion);
                }
            }
        }
    }

    /**
     * Shows the ad GCAds has ready, or completes at once when none is available; the completion
     * runs only after the ad screen reports it was shown.
     */
    private static void showAdInternal(String tag, final AdCompletionCallback completion) {
        // The tag is validated only when an ad exists; without an ad an invalid tag is not checked
        // here.
        GCAds.Ad ad = ads.getCurrentAd();
        if (ad != null) {
            GameTag adTag = new GameTag(tag, "ad");

            // Game audio is paused for the ad and resumed in onAdShown, which must run for audio
            // to come back.
            audioLogic.beginDranoZoUI();
            AdViewActivity.Launch(getActivity(), ad, new AdViewActivity.Callback() {
                @Override
                public void onAdAction(GCAds.Ad ad) {
                    DranoZo.log.info("ad action:(" + ad.action + "): " + ad.actionValue);
                    switch (ad.action) {
                        case url:
                            Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(ad.actionValue));
                            getActivity().startActivity(browserIntent);
                            break;
                        case appstore:
                            DranoZo.openGooglePlayPage(DranoZo.getActivity(), ad.actionValue);
                            break;
                    }
                }

                // Fetching the next ad right after one is shown keeps one ready for the next call.
                @Override
                public void onAdShown(int result, boolean finished) {
                    audioLogic.endDranoZoUI();
                    connection.fetchAd();
                    DranoZo.log.debug("Now calling showAd completion handler");
                    completion.onCompleted();
                }
            });

            // The opening is tracked right after the launch call, with type, URL and action value.
            events().track("Ad Opened", "Ad Type", ad.type, "Ad URL", ad.url, "Ad Action", ad.actionValue);
        } else {
            completion.onCompleted();
        }
    }

    /**
     * Called exactly once per showAd() when the flow completes through any of the paths shown.
     */
    public interface AdCompletionCallback {
        void onCompleted();
    }

    /**
     * Tokens take over gating when enabled; otherwise legacy content passes legacy users,
     * developer mode offers a choice, non-members see the gate slider, and members pass with
     * tracking.
     */
    public static void showGate(String tag, final GateCompletionCallback completion) {
        if (tokens.enabled) {
            tokens.showGate(tag, completion);
            return;
        }
        // Legacy content is decided by the game config for this tag.
        boolean legacyContent = GCConfig.GamesConfig.GameConfig.isLegacyContent(tag);

        if (GCState.isLegacyUpgrade() && legacyContent) {
            completion.onCompleted(true);
        } else {
            if (developmentMode) {
                showMultipleChoices(R.string.developer_mode_gate_header, R.array.developer_mode_gate_options, (dialogInterface, i) -> onGateChoiceClicked(tag, completion, legacyContent, dialogInterface, i));
            } else {
                if (GCState.isFullMember() == false) {
                    // The slider's passed flag is not used; onGateResult decides again from the
                    // membership state when it runs.
                    DranoZo.showGateInternal(tag, (passed) -> onGateResult(completion, legacyContent, passed), GateSliderActivity.Usage.Gate);
                } else {
                    events().track("Pro Feature Accessed", "Gate Name", tag);
                    completion.onCompleted(true);
                }
            }
        }
    }

    /**
     * Looks up the gate type configured for the tag's identifier, falls back to the default slider
     * config, and launches the slider keyed as "type.identifier", for example "gate.level2".
     */
    private static void showGateInternal(String tag, final GateCompletionCallback completion, GateSliderActivity.Usage usage) {
        GameTag t = new GameTag(tag, "gate");
        GCConfig.GateConfig.GateType gateType = null;

        gateType = GCConfig.instance.gates.gateTypes.get(t.identifier);
        if (gateType == null) {
            gateType = GateSliderActivity.getFallbackConfig();

        }
        // When the slider closes, completeGate passes the user if they are now a full member or a
        // legacy upgrade.
        GateSliderActivity.Launch(getActivity(), t.type + "." + t.identifier, gateType,  usage, () -> completeGate(completion));
    }

    /**
     * Passes only full members, or legacy users opening legacy content; the incoming result is not
     * consulted.
     */
    private static void onGateResult(final GateCompletionCallback completion, boolean legacyContent, boolean result) {
        boolean fullMember = GCState.isFullMember() || (GCState.isLegacyUpgrade() && legacyContent);
        completion.onCompleted(fullMember);
    }

    private static void onHardGateResult(final GateCompletionCallback completion, boolean legacyContent, boolean result) {
        boolean fullMember = GCState.isFullMember() || (GCState.isLegacyUpgrade() && legacyContent);
        completion.onCompleted(fullMember);
    }

    private static void onSoftGateResult(final GateCompletionCallback completion, boolean legacyContent, boolean result) {
        boolean fullMember = GCState.isFullMember() || (GCState.isLegacyUpgrade() && legacyContent);
        completion.onCompleted(fullMember);
    }

    /**
     * Unlike onGateResult, any legacy upgrade passes here, regardless of content.
     */
    private static void completeGate(final GateCompletionCallback completion) {
        boolean pass = GCState.isFullMember() || GCState.isLegacyUpgrade();
        completion.onCompleted(pass);
    }

    /**
     * Index 0 shows a real ad and 1 skips it; any other index leaves the completion uncalled.
     */
    private static void onAdChoiceClicked(String tag, final AdCompletionCallback completion, DialogInterface dialogInterface, int which) {
        switch (which)  {
            case 0:
                DranoZo.showAdInternal(tag, completion);
                break;
            case 1:
                completion.onCompleted();
                break;
        }
    }

    /**
     * Choices are 0 soft gate, 1 hard gate, 2 force pass and 3 force fail, in the order of the
     * developer options array.
     */
    private static void onGateChoiceClicked(String tag, final GateCompletionCallback completion, boolean legacyContent, DialogInterface dialogInterface, int which) {
        switch (which) {
            case 0:
                DranoZo.showGateInternal(tag, (passed) -> onSoftGateResult(completion, legacyContent, passed), GateSliderActivity.Usage.Gate);
                break;
            case 1:
                DranoZo.showGateInternal(tag, (passed) -> onHardGateResult(completion, legacyContent, passed), GateSliderActivity.Usage.HardGate);
                break;
            case 2:
                completion.onCompleted(true);
                break;
            case 3:
                completion.onCompleted(false);
                break;
        }
    }

    /**
     * Target of the icon window tap; it opens the app screen without a deep link.
     */
    private static void launchAppActivity() {
        AppActivity.Launch(getActivity(), null);
    }

    public static void openMoreGames() {
        DranoZo.events().track("Opened More Games");
        AppActivity.Launch(getActivity(), null);
    }

    /**
     * Parses tags of the form {dranozo:type.identifier} and holds the two parts.
     */
    private static class GameTag {
        /**
         * Splitting on braces, colon and dot gives "", "dranozo", type and identifier; for example
         * "{dranozo:gate.level2}" yields type "gate" and identifier "level2", while
         * "{dranozo:gate.a.b}" keeps only "a".
         */
        GameTag(String tag, String type) {
            // "{dranozo:type.identifier}" splits into "", "dranozo", type, identifier
            String[] elements = tag.split("[{:.}]");
            // The prefix and type must match exactly; the type requested by the caller selects
            // gate or ad tags.
            if (elements.length >= 4 && elements[1].equals("dranozo") && elements[2].equals(type) && elements[3] != null) {
                this.type = elements[2];
                this.identifier = elements[3];
            } else {
                // An invalid tag throws, which ends the gate or ad call before any UI opens.
                throw new RuntimeException("The given tag \"" + tag + "\" was invalid for this call; you have to use {dranozo:" + type + ".identifier-goes-here}");
            }
        }

        String type;
        String identifier;

    }

    /**
     * Posts the dialog to the UI thread of the current activity, so callers may run off the main
     * thread; list taps go to the listener with the item index.
     */
    static public void showMultipleChoices(int title, int items, DialogInterface.OnClickListener onClickListener) {
        Activity activity = getActivity();

        activity.runOnUiThread(() -> {
            showChoiceDialog(activity, title, items, onClickListener);
        });
    }

    /**
     * Shows a themed list dialog built from a string title and an array resource.
     */
    private static void showChoiceDialog(Activity activity, int title, int items, DialogInterface.OnClickListener onClickListener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(activity, R.style.DranoZoAlertDialog));
        builder.setTitle(title)
               .setItems(items, onClickListener);
        builder.create().show();
    }

    public static GCSubscriptions getSubscriptions() {
        return subscriptions;
    }

    /**
     * An image turns the share into a PNG stream share, otherwise plain text; subject and text go
     * with both forms.
     */
    public static void share(String title, String message, String image) {
        events().track("Share Initiated");
        Intent shareIntent = new Intent();
        shareIntent.setAction(Intent.ACTION_SEND);
        if (image != null) {
            shareIntent.putExtra(Intent.EXTRA_STREAM, Uri.parse(image));
            shareIntent.setType("image/png");
        } else {
            shareIntent.setType("text/plain");
        }
        shareIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, title);
        shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, message);
        // Sent with startActivityForResult and request code 42 from the current activity, so the
        // result reaches that activity.
        DranoZo.getActivity().startActivityForResult(shareIntent, 42);
    }

    /**
     * Offers users who bought the game earlier a link to the legacy upgrade form in the browser.
     */
    public static void openAlreadyBoughtDialog(Activity activity) {
        AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(activity, R.style.DranoZoAlertDialog));

        builder.setMessage("We're happy to restore full access to " + GCConfig.instance.dranozo.name + " if you've previously purchased the game.\n\nJust fill out the Legacy Upgrade form and we'll take care of the request shortly.");
        builder.setPositiveButton("open Legacy Upgrade form", (dialogInterface, i) -> openLegacyUpgradeForm(activity, dialogInterface, i ));
        builder.setNeutralButton("Close", (dialogInterface, i) -> ignoreDialog(dialogInterface, i ));
        builder.show();
    }

    private static void onNoAction() {

    }

    private static void onNoActionAlt() {

    }

    /**
     * The access token is URL-encoded into the query so the form can identify the user; the log
     * line leaves out the token.
     */
    private static void openLegacyUpgradeForm(Activity activity, DialogInterface dialogInterface, int which) {

        try {
            // Encoding with the ASCII charset can throw UnsupportedEncodingException, which is
            // caught below with the same toast.
            String url = "https://" + mainsitehost + "/legacyupgrade?token=" + URLEncoder.encode(GCState.getAccessToken(), "ASCII");

            log.info("https://" + mainsitehost + "/legacyupgrade");

            Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            activity.startActivity(browserIntent);
        } catch (ActivityNotFoundException e) {
            Toast.makeText(activity, "No application can handle this request. Please install a webbrowser", Toast.LENGTH_LONG).show();
            DranoZo.log.error("could not find internet activity (1)", e);
        } catch (UnsupportedEncodingException e) {
            Toast.makeText(activity, "No application can handle this request. Please install a webbrowser", Toast.LENGTH_LONG).show();
            DranoZo.log.error("could not find internet activity (2)", e);
        }
    }

    private static void ignoreDialog(DialogInterface dialogInterface, int which) {
    }

    /**
     * The main app and games launch onboarding in different modes, both without a completion
     * callback.
     */
    public static void showOnboarding() {
        if (DranoZo.isMainApp()) {
            OnboardingActivity.Launch(getActivity(), OnboardingActivity.Usage.AppOnboarding, null);
        } else {
            OnboardingActivity.Launch(getActivity(), OnboardingActivity.Usage.GameOnboarding, null);
        }
    }
}
