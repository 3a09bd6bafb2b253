/*
 * Runs a full-screen onboarding flow that moves the user through scene controllers such as intro,
 * email entry, login code, quiz, join prompt and welcome, and ends by reporting a completion
 * reason to the caller. Launch opens the activity and stores the usage and callback on the new
 * instance. didCreate then builds every controller over one shared scenes container and picks the
 * first scene from the usage. The nested callback classes react to each scene's result by starting
 * the next controller, so control passes from scene to scene through these callbacks rather than
 * through the activity. The finishing paths in these files end in done, which closes the view and
 * then runs completeOnboarding to record state, notify the caller and finish the activity.
 */
package dranozo.sdk.ui.onboarding;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.Build;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.view.WindowManager;
import android.widget.ImageView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.view.ContextThemeWrapper;

import dranozo.sdk.GCApi;
import dranozo.sdk.GCConfig;
import dranozo.sdk.GCExperiments;
import dranozo.sdk.GCState;
import dranozo.sdk.DranoZo;
import dranozo.sdk.R;
import dranozo.sdk.ui.AbstractSceneActivity;
import dranozo.sdk.ui.AbstractSceneController;
import dranozo.sdk.ui.GCActivity;
import dranozo.sdk.ui.app.AppActivity;
import dranozo.sdk.ui.onboarding.scenes.AreYouSureController;
import dranozo.sdk.ui.onboarding.scenes.DownloadController;
import dranozo.sdk.ui.onboarding.scenes.EnterEmailController;
import dranozo.sdk.ui.onboarding.scenes.IntroController;
import dranozo.sdk.ui.onboarding.scenes.JoinDranoZoController;
import dranozo.sdk.ui.onboarding.scenes.LoginCodeController;
import dranozo.sdk.ui.onboarding.scenes.QuizController;
import dranozo.sdk.ui.onboarding.scenes.SpinnerController;
import dranozo.sdk.ui.onboarding.scenes.WelcomeController;
import dranozo.sdk.ui.texturevideoview.TextureVideoView;
import dranozo.sdk.utilities.Log;
import dranozo.sdk.utilities.SoftInputLayoutAdjuster;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;

public class OnboardingActivity extends AbstractSceneActivity {

    /**
     * Package-visible and static so the nested callbacks and QuizRecommendationCallback write
     * under the same tag.
     */
    static final Log log = new Log("OnboardingActivity");

    /**
     * Chooses the starting scene in didCreate, and decides whether completeOnboarding marks the
     * app initialized and tracks the close event; only the two onboarding values do so.
     */
    public enum Usage {
        AppOnboarding,
        GameOnboarding,
        PurchaseCompletedSetup,
        Login
    }

    /**
     * In these files ClosedManually is passed only from CloseEmailCallback's cancel path, and
     * Completed from the paths that end at the welcome scene.
     */
    public enum CompletionReason {
        ClosedManually,
        Completed
    }

    /**
     * Gets the reason after completeOnboarding has updated state and just before the activity
     * finishes.
     */
    public interface Callback {
        void completion(CompletionReason reason);
    }

    /**
     * Hands the created instance to initialize, so usage and callback are set on that instance
     * directly rather than passed through an intent.
     */
    static public void Launch(Activity activity, final Usage usage, final Callback callback) {
        GCActivity.launch(activity, OnboardingActivity.class, R.layout.gc_onboarding, onboarding -> {
            initialize(usage, callback, onboarding);
        });
    }

    private static void initialize(final Usage usage, final Callback callback, final OnboardingActivity onboarding) {
        onboarding.usage = usage;
        onboarding.callback = callback;
    }

    /**
     * Scene host shared by all controllers; applyCutoutInsets sets its margins to the stable
     * window insets.
     */
    private ViewGroup container;
    /**
     * Null until didCreate looks it up, which is why resumeVideo, releaseMediaPlayer and onPause
     * check for null.
     */
    private TextureVideoView videoView;
    /**
     * Cleared in onDestroy, so completeOnboarding must cope with null.
     */
    private Callback callback;
    /**
     * Keeps AppOnboarding when initialize is not run with another value.
     */
    private Usage usage = Usage.AppOnboarding;

    /**
     * Each controller is created once in didCreate over the same container; the package-private
     * ones are also reached from the callback classes in the other files of this package.
     */
    private IntroController introController;
    /**
     * Two spinner scenes with different layouts; the quiz path shows them one after the other.
     */
    SpinnerController spinnerController1;
    SpinnerController spinnerController2;
    WelcomeController welcomeController;
    private LoginCodeController loginCodeController;
    EnterEmailController enterEmailController;
    QuizController quizController;
    DownloadController downloadController;
    JoinDranoZoController joinDranoZoController;
    AreYouSureController areYouSureController;

    /**
     * Deferred with view.post so the insets are read after the view is attached, since
     * getRootWindowInsets returns null before that.
     */
    private void adjustForCutouts() {
        log.info("Adjusting for cutouts");
        view.post(this::applyCutoutInsets);
    }

    /**
     * Restarts playback only when the video exists, is not playing and is visible, so a video
     * hidden by a static background is not started again on resume.
     */
    private void resumeVideo() {
        if (videoView == null || videoView.isPlaying() || videoView.getVisibility() != View.VISIBLE) {
            return;
        }

        videoView.play();
    }

    /**
     * Expects videoView to be set; setBackground calls it with a one second delay.
     */
    private void hideVideo() {
        if (videoView.isPlaying()) {
            videoView.stop();
        }
        videoView.setVisibility(View.GONE);
    }

    /**
     * Only on API 28 and later; on older versions the container keeps its layout margins. Stable
     * insets assume the system bars are shown, so the margins don't change as the bars hide or
     * reappear.
     */
    private void applyCutoutInsets() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            log.info("Getting window insets");
            WindowInsets insets = view.getRootWindowInsets();
            if (insets == null) {
                return;
            }

            log.info("Getting layout params");
            // The cast requires the container's parent to give it margin layout params; any other
            // type throws ClassCastException.
            ViewGroup.MarginLayoutParams mlp = ((ViewGroup.MarginLayoutParams) container.getLayoutParams());

            mlp.setMargins(
                    insets.getStableInsetLeft(),
                    insets.getStableInsetTop(),
                    insets.getStableInsetRight(),
                    insets.getStableInsetBottom()
            );

            log.info("Setting layout params");
            // Setting the params again requests a layout pass so the new margins take effect.
            container.setLayoutParams(mlp);
            log.info("Done adjusting for cutouts");
        }

    }


    /**
     * Closes the scene view and passes completeOnboarding to close as the work that follows it,
     * carrying ok and the reason through.
     */
    final void done(final boolean ok, final boolean isCancelable, final CompletionReason reason) {
        close(false, () -> completeOnboarding(this, ok, reason));
    }

    /**
     * Converts each recommendation's config id string to a long, in list order; for ids "12" and
     * "7" the result is {12, 7}. An empty list gives an empty array, and an id that isn't a
     * decimal long throws NumberFormatException.
     */
    final long[] extractIds(ArrayList<QuizController.GameScore> recommendations) {

        long[] arr = new long[recommendations.size()];
        for (int i = 0; i < recommendations.size(); ++i) {
            arr[i] = Long.parseLong(recommendations.get(i).cfg.id);
        }
        return arr;
    }

    /**
     * Always false outside the main app; inside it, true when onboarding is forced or the
     * QuizEnabled experiment equals ReduxEnabled, and any other experiment value keeps the quiz
     * off.
     */
    public static boolean quizEnabled() {
        if (!DranoZo.isMainApp()) {
            return false;
        }
        return GCState.getForceOnboarding() || GCExperiments.get("QuizEnabled", "Disabled").equals("ReduxEnabled");
    }

    /**
     * Switches between the looping video and a static dimmer image; a resource of 0 means no image
     * at all.
     */
    final void setBackground(int resource, boolean isVideo) {
        ImageView dimmerImage = view.findViewById(R.id.dimmerImage);
        if (isVideo) {
            dimmerImage.setVisibility(View.GONE);
            videoView.setVisibility(View.VISIBLE);
            try {
                // A missing asset throws IOException, which is logged, leaving the video view
                // visible but not playing.
                videoView.setDataSource(getAssets().openFd("OnboardingVideo.mp4"));
                videoView.setLooping(true);
                videoView.play();
            } catch (IOException e) {
                log.error("Could not start background video", e);
            }
        } else {
            // The video is hidden one second later rather than at once, so it stays behind the
            // dimmer until then.
            view.postDelayed(this::hideVideo, 1000);

            if (resource == 0) {
                dimmerImage.setVisibility(View.GONE);
            }
            else {
                dimmerImage.setVisibility(View.VISIBLE);
                dimmerImage.setImageDrawable(getBaseContext().getDrawable(resource));
            }
        }
    }

    /**
     * Builds every scene controller and starts the first scene chosen by usage.
     */
    @Override protected void didCreate() {
        super.didCreate();
        log.info("Creating");

        fadeIn();

        if (DranoZo.isMainApp()) {
            AppActivity.lockToPortraitIfSmallScreen(this);
        }

        // On a first create videoView is still null here, so this call does nothing.
        releaseMediaPlayer();

        container = view.findViewById(R.id.scenesContainer);
        videoView = view.findViewById(R.id.videoView);

        // One adjuster is shared by the two scenes with text entry, login code and email.
        SoftInputLayoutAdjuster adjuster = new SoftInputLayoutAdjuster(view);

        adjustForCutouts();

        spinnerController1 = new SpinnerController(this, container, R.layout.gc_onboarding_spinner1, R.id.spinner1);
        spinnerController2 = new SpinnerController(this, container, R.layout.gc_onboarding_spinner2, R.id.spinner2);
        welcomeController = new WelcomeController(this, container);
        loginCodeController = new LoginCodeController(this, container, adjuster);
        enterEmailController = new EnterEmailController(this, container, adjuster);
        introController = new IntroController(this, container);
        quizController = new QuizController(this, container);
        downloadController = new DownloadController(this, container, DownloadController.Usage.Recommendations);
        joinDranoZoController = new JoinDranoZoController(this, container);
        areYouSureController = new AreYouSureController(this, container);

        // Cleans up and drops any scenes still listed in currentScenes before the first scene
        // starts, so none of them stay active alongside the new flow.
        for (AbstractSceneController scene : currentScenes) {
            scene.cleanup();
        }
        currentScenes.clear();

        // Both onboarding usages start at the intro, but only AppOnboarding uses the video
        // background and, when quizEnabled is true, the quiz callback. PurchaseCompletedSetup and
        // Login go straight to email entry; Login uses CloseEmailCallback so cancelling ends
        // onboarding instead of showing an intro that was never shown.
        switch (usage) {
            case GameOnboarding:
                setBackground(0, false);
                DranoZo.events().track("Onboarding Started");
                introController.go("Join the club", true, new IntroCallback());
                break;
            case AppOnboarding:
                    setBackground(0, true);
                    DranoZo.events().track("Onboarding Started");
                    if (quizEnabled()) {
                        introController.go("Find your first game", false, new QuizRecommendationCallback(this));
                    } else {
                        introController.go("Join the club", false, new IntroCallback());
                    }
                break;
            case PurchaseCompletedSetup:
                DranoZo.events().track("Login Page Viewed");
                setBackground(0, false);
                enterEmailController.go("Enter your e-mail:", true, false, new EmailCallback(false));
                break;
            case Login:
                DranoZo.events().track("Login Page Viewed");
                setBackground(0, false);
                enterEmailController.go("Enter your e-mail:", false, true, new CloseEmailCallback(this, true));
                break;
        }

        log.info("Created");
    }

    /**
     * Only stops a playing video; it is null-safe because didCreate calls it before videoView is
     * looked up.
     */
    private void releaseMediaPlayer() {
        if (videoView == null) {
            return;
        }

        if (videoView.isPlaying()) {
            log.info("Stopping background player");
            videoView.stop();
        }
    }

    /**
     * Drops the caller's callback and three controllers once the activity is gone.
     */
    @Override protected void onDestroy() {
        super.onDestroy();

        releaseMediaPlayer();

        callback = null;
        introController = null;
        enterEmailController = null;
        loginCodeController = null;
    }

    /**
     * Pauses the video; onResume posts resumeVideo to start it again if it is still visible.
     */
    @Override protected void onPause() {
        super.onPause();
        if (videoView != null) {
            videoView.pause();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // On API 28 and later, content may draw into the short-edge cutout area, which is why
        // applyCutoutInsets pushes the container in by the insets.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
      		getWindow().getAttributes().layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
      	}
      	// Between Honeycomb and KitKat, both excluded, only the navigation bar is hidden; from
      	// KitKat on, sticky immersive mode lets a swipe show the bars briefly before they hide
      	// again.
      	if (Build.VERSION.SDK_INT > Build.VERSION_CODES.HONEYCOMB && Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
      		getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
      	}
      	else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
      		getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
      	}

        // Posted so it runs after the work already queued on the view.
        view.post(this::resumeVideo);
    }

    /**
     * Only the two onboarding usages mark the app initialized and track the close with ok as
     * Success; purchase setup and login finish without either. The caller is told the reason
     * before finish, and a null callback after onDestroy is skipped.
     */
    private static void completeOnboarding(final OnboardingActivity onboarding, final boolean ok, CompletionReason reason) {
        final Callback callback = onboarding.callback;
        final Usage usage = onboarding.usage;
        switch (usage) {
            case GameOnboarding:
            case AppOnboarding:
                GCState.setAppInitialized(true);
                DranoZo.events().track("Onboarding Closed", "Success", ok);
                break;
            case PurchaseCompletedSetup:
            case Login:
                break;
        }

        if (callback != null) {
            callback.completion(reason);
        }

        onboarding.finish();
    }

    /**
     * Handles each email entry result and the scenes that follow it: join prompt, are-you-sure
     * prompt and welcome. isExistingUser is sent with the email login request. Subclasses override
     * showIntro and showJoinPrompt to change where cancel and success lead.
     */
    class EmailCallback implements EnterEmailController.Callback {
        private final boolean isExistingUser;
        public EmailCallback(boolean isExistingUser) {
            this.isExistingUser = isExistingUser;
        }

        /**
         * Like the other welcome finish handlers in this class, it ends with ok true and
         * Completed.
         */
        private void finishOnboardingCompleted() {
            done(true, false, CompletionReason.Completed);
        }

        /**
         * Choosing unlimited goes to the welcome scene; the other choice shows an are-you-sure
         * scene first.
         */
        private void handleJoinChoice(boolean chooseUnlimited) {
            if (chooseUnlimited) {
                log.info("selected unlimited");
                welcomeController.go(this::finishOnboardingCompleted);
            } else {
                boolean isHardGate = GCConfig.C.gatesconfig.type == GCConfig.GatesConfig.Type.hardstartgate;
                String titleText;
                String message;
                String buttonText;
                String[] additionalNotes;


                // App onboarding and hard start gates get the general feature list; other cases
                // name this game and list the benefits from the game's config.
                if (usage == Usage.AppOnboarding || GCConfig.C.gatesconfig.type == GCConfig.GatesConfig.Type.hardstartgate) {
                    titleText = getRoot().getResources().getString(R.string.not_sure);
                    message = getRoot().getResources().getString(R.string.top_reasons_to_join_dranozo);
                    buttonText = getRoot().getResources().getString(R.string.subscribe_now);
                    additionalNotes = new String[]{
                            getRoot().getResources().getString(R.string.subscriber_feature_1),
                            getRoot().getResources().getString(R.string.subscriber_feature_2),
                            getRoot().getResources().getString(R.string.subscriber_feature_3)
                    };
                }
                else {
                    titleText = getRoot().getResources().getString(R.string.are_you_sure);
                    message = getRoot().getResources().getString(R.string.check_out_subscriber_features_in_1, GCConfig.C.dranozo.name);
                    buttonText = getRoot().getResources().getString(R.string.subscribe);

                    additionalNotes = GCConfig.C.games.get(GCConfig.C.dranozo.slug).getSubBenefits("");
                }

                // The answer comes back to handleAreYouSureChoice.
                areYouSureController.go(titleText, message, buttonText, isHardGate, additionalNotes, choice -> handleAreYouSureChoice(choice));
            }
        }

        private void finishAfterWelcomeLimited() {
            done(true, false, CompletionReason.Completed);
        }

        private void finishAfterWelcomeFullMember() {
            done(true, false, CompletionReason.Completed);
        }

        /**
         * Cancelling email entry goes back to the intro scene; CloseEmailCallback overrides this
         * to close instead.
         */
        protected void showIntro() {
            introController.go();
        }

        /**
         * Full members skip the join prompt and go straight to welcome. Others get one of three
         * texts, checked in order: legacy upgrade, game onboarding, then the general join text.
         * QuizEmailCallback overrides this to show welcome for everyone.
         */
        protected void showJoinPrompt() {
            if (GCState.isFullMember()) {
                welcomeController.go(this::finishAfterWelcomeFullMember);
            } else {
                String titleText;
                String leadText;
                String footNote;
                String buttonText;
                String secondaryButtonText;

                if (GCState.isLegacyUpgrade()) {
                    titleText = GCConfig.C.dranozo.name + " is fully unlocked";
                    leadText = "Want more premium games? Subscribe to DranoZo for:";
                    buttonText = getRoot().getResources().getString(R.string.subscribe);
                    secondaryButtonText = getRoot().getResources().getString(R.string.no_thanks);
                    footNote = "";
                } else if (usage == Usage.GameOnboarding) {
                    titleText = getRoot().getResources().getString(R.string.subscribe_to_dranozo);
                    leadText = getRoot().getResources().getString(R.string.play_1_and_other_games_unlocked, GCConfig.C.dranozo.name);
                    buttonText = getRoot().getResources().getString(R.string.subscribe);
                    secondaryButtonText = getRoot().getResources().getString(R.string.no_thanks);
                    // The locked content note appears only when tokens are disabled.
                    footNote = !DranoZo.tokens.enabled ? getRoot().getResources().getString(R.string.locked_content_and_ads) : "";
                }
                else {
                    titleText = getRoot().getResources().getString(R.string.join_dranozo);
                    leadText = getRoot().getResources().getString(R.string.get_unlimited_fun_with_one_subscription);
                    footNote = "";
                    buttonText = getRoot().getResources().getString(R.string.subscribe_now);
                    secondaryButtonText = getRoot().getResources().getString(R.string.not_sure);
                }

                // Passes null where the quiz path passes its recommendations; the answer comes
                // back to handleJoinChoice.
                joinDranoZoController.go(null, titleText, leadText, buttonText, secondaryButtonText, footNote, chooseUnlimited -> handleJoinChoice(chooseUnlimited));
            }
        }

        /**
         * Ok and Skipped lead to the join prompt and Cancelled to showIntro. Validate shows a
         * spinner while the email login request runs, then continues in one of the two handlers
         * below.
         */
        @Override
        public final void onResult(EnterEmailController.Result result, String email) {
            switch (result) {
                case Ok:
                    showJoinPrompt();
                    break;
                case Validate:
                    spinnerController1.go("", true, 0, null);
                    DranoZo.events().track("Onboarding Email Attempted", "Email", email);
                    // Both handlers capture the email so the tracked events can include it.
                    GCApi.emailLogin(email, isExistingUser, ok -> handleEmailLoginResponse(email, ok), err -> handleEmailLoginError(email, err));
                    break;
                case Cancelled:
                    showIntro();
                    break;
                case Skipped:
                    DranoZo.events().track("Onboarding Email Skipped");
                    showJoinPrompt();
                    break;
            }
        }

        /**
         * Unlimited goes to welcome. Limited under a hard start gate opens the join scene again
         * instead of finishing; otherwise the time limited mode was chosen is stored and welcome
         * follows.
         */
        private void handleAreYouSureChoice(boolean chooseUnlimited) {
            if (chooseUnlimited) {
                log.info("selected unlimited");
                welcomeController.go(this::finishAfterWelcome);
            } else {
                log.info("selected limited");
                if (GCConfig.C.gatesconfig.type == GCConfig.GatesConfig.Type.hardstartgate) {
                    joinDranoZoController.go();
                }
                else {
                    GCState.setLastLimitedMode(new Date());
                    welcomeController.go(this::finishAfterWelcomeLimited);
                }
            }
        }

        /**
         * When the server needs a code, the login code scene runs: cancel returns to email entry
         * and a valid code shows the join prompt. Without a code the join prompt follows at once.
         */
        private void handleEmailLoginResponse(String email, GCApi.emailLoginResponse ok) {

            DranoZo.events().track("Onboarding Email Submitted", "Email", email);
            if (ok.needCode) {
                LoginCodeController.Callback callback = new LoginCodeController.Callback() {
                    @Override
                    public void cancelClicked() {
                        enterEmailController.go();
                    }

                    @Override
                    public void validCodeEntered() {
                        showJoinPrompt();
                    }
                };
                // The code scene can be cancelled only when the email scene could be.
                loginCodeController.go(email, enterEmailController.getCanCancel(), callback);
            } else {
                showJoinPrompt();
            }
        }

        /**
         * An error code of offline gets a connection title and any other code an invalid email
         * title, with the error's own message as the body. The OK button returns to email entry.
         */
        private void handleEmailLoginError(String email, GCApi.Error err) {
            DranoZo.events().track("Onboarding Email Rejected", "Email", email, "Error", err);
            // Wrapped in the SDK's dialog theme so the builder takes that style.
            AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(OnboardingActivity.this, R.style.DranoZoAlertDialog));

            String title = err.code.equals("offline") ? "No Internet Connection" : "Invalid Email";
            builder
                    .setTitle(title)
                    .setMessage(err.message)
                    .setNeutralButton(android.R.string.ok, this::returnToEmailEntry)
                    .show();
        }

        private void finishAfterWelcome() {
            done(true, false, CompletionReason.Completed);
        }

        private void returnToEmailEntry(DialogInterface dialog, int which) {
            enterEmailController.go();
        }
    }

   /**
    * Intro scene handlers for the path without the quiz; QuizRecommendationCallback extends it and
    * replaces getStarted with the quiz.
    */
   class IntroCallback implements IntroController.Callback {
        @Override
        public void alreadyAMember() {
            DranoZo.events().track("Login Page Viewed");
            // Existing-user login, so the email request is sent with isExistingUser true.
            enterEmailController.go("Existing user login", false, true, new EmailCallback(true));
        }

        @Override
        public void getStarted() {
            // Switches from the video to the static onboarding image before email entry.
            setBackground(R.drawable.onboarding_background, false);

            // Users who already have an email skip entry and go straight to the join prompt
            // through a new EmailCallback.
            if (!GCState.getHasEmail()) {
                DranoZo.events().track("Onboarding Email Viewed");
                enterEmailController.go("Enter your e-mail:", true, true, new EmailCallback(false));
            } else {
                new EmailCallback(false).showJoinPrompt();
            }
        }

        @Override
        public void requestLegacyUpgrade() {
            // Opens the already-bought dialog without leaving the intro scene.
            DranoZo.openAlreadyBoughtDialog(OnboardingActivity.this);
        }

       @Override
       public void getStartedWithLegacyUpgrade() {
           DranoZo.events().track("Login Page Viewed");
           // New-user email entry, used to attach a purchase made before.
           enterEmailController.go("Enter your e-mail to save your previous purchase", true, false, new EmailCallback(false));
       }
    }
}
