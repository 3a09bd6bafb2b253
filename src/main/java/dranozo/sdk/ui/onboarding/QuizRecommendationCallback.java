/*
 * Drives the quiz path of app onboarding, starting from the intro's get-started button. The quiz
 * result is saved as a wishlist without waiting for or checking the reply. Two spinner scenes then
 * lead to a download scene for full members, or to a join scene that shows the recommendations to
 * everyone else. Both answers in the join scene end at email entry through QuizEmailCallback, and
 * the download path ends at welcome. Each finish calls done with Completed, and the other intro
 * handlers are inherited unchanged.
 */
package dranozo.sdk.ui.onboarding;

import dranozo.sdk.GCApi;
import dranozo.sdk.GCConfig;
import dranozo.sdk.GCState;
import dranozo.sdk.DranoZo;
import dranozo.sdk.R;
import dranozo.sdk.ui.onboarding.scenes.QuizController;

import java.util.ArrayList;

class QuizRecommendationCallback extends OnboardingActivity.IntroCallback {
    @Override
    public void getStarted() {
        // Leaves the video for the static image before the quiz starts.
        activity.setBackground(R.drawable.onboarding_background, false);
        activity.quizController.go(this::saveWishlistAndShowRecommendations);
    }

    private void saveWishlistAndShowRecommendations(ArrayList<QuizController.GameScore> recommendations) {
        long[] gameIds = activity.extractIds(recommendations);
        // The wishlist reply and error are both discarded, so a failed save doesn't stop the flow.
        GCApi.wishlistSet(gameIds, QuizRecommendationCallback::ignoreWishlistResult, QuizRecommendationCallback::ignoreWishlistError);

        // The recommendations are carried through the lambdas to the found-count scene that
        // follows this spinner.
        activity.spinnerController1.go("Finding recommended games for you...", true, 2000, () -> showRecommendationsFound(recommendations));
    }

    private static void ignoreWishlistResult(Integer integer) { }
    private static void ignoreWishlistError(GCApi.Error error) { }

    private void showEmailEntry() {

        DranoZo.events().track("Onboarding Email Viewed");
        // Uses a new-user QuizEmailCallback, so a successful email entry goes straight to welcome.
        activity.enterEmailController.go("Enter your e-mail:", false, false, new QuizEmailCallback(this, false));
    }

    private void finishOnboardingCompleted() {
        activity.done(true, false, OnboardingActivity.CompletionReason.Completed);
    }

    private void showWelcome() {
        activity.welcomeController.go(this::finishOnboardingCompleted);
    }

    /**
     * Logs the choice and runs the runnable either way, so both are-you-sure answers lead to email
     * entry.
     */
    private static void runAfterChoice(Runnable runnable, boolean chooseUnlimited) {
        OnboardingActivity.log.info(chooseUnlimited ? "selected unlimited" : "selected limited");
        runnable.run();
    }

    /**
     * Unlimited goes straight to email entry; otherwise an are-you-sure scene with the general
     * feature list comes first.
     */
    private void handleQuizUnlimitedChoice(boolean chooseUnlimited) {
        Runnable showEmail;
        showEmail = this::showEmailEntry;


        if (chooseUnlimited) {
            OnboardingActivity.log.info("selected unlimited");
            showEmail.run();
        } else {
            // Only the gate flag varies here; the texts match the app-onboarding branch of
            // EmailCallback.
            boolean isHardGate = GCConfig.C.gatesconfig.type == GCConfig.GatesConfig.Type.hardstartgate;

            String titleText;
            String message;
            String buttonText;
            String[] additionalNotes;

            titleText = activity.getRoot().getResources().getString(R.string.not_sure);
            message = activity.getRoot().getResources().getString(R.string.top_reasons_to_join_dranozo);
            buttonText = activity.getRoot().getResources().getString(R.string.subscribe_now);
            additionalNotes = new String[]{
                    activity.getRoot().getResources().getString(R.string.subscriber_feature_1),
                    activity.getRoot().getResources().getString(R.string.subscriber_feature_2),
                    activity.getRoot().getResources().getString(R.string.subscriber_feature_3)
            };

            activity.areYouSureController.go(titleText, message, buttonText, isHardGate, additionalNotes,
                    choice -> runAfterChoice(showEmail, choice));
        }
    }

    /**
     * activity.super() makes the given activity the outer instance of IntroCallback.
     */
    QuizRecommendationCallback(OnboardingActivity activity) {
        activity.super();
        this.activity = activity;
    }

    final OnboardingActivity activity;

    private void showRecommendationsFound(ArrayList<QuizController.GameScore> recommendations) {
        // For 3 recommendations the text reads "We found 3 games recommended just for you!".
        activity.spinnerController2.go("We found " + recommendations.size() + " games recommended just for you!", false, 2000, () -> showDownloadOrJoin(recommendations));
    }

    private void showDownloadOrJoin(ArrayList<QuizController.GameScore> recommendations) {
        // Full members see the download scene and then welcome; everyone else gets the join scene
        // with the recommendations.
        if (GCState.isFullMember()) {
            activity.downloadController.go(recommendations, true, this::showWelcome);
        }
        else {
            // Go direct to join

            activity.joinDranoZoController.go(
                    recommendations,
                    "Subscribe to play your " + recommendations.size() + " recommended games!",
                    "(and all the other DranoZo games)",
                    activity.getRoot().getResources().getString(R.string.subscribe_now),
                    activity.getRoot().getResources().getString(R.string.not_sure),
                    "",
                    this::handleQuizUnlimitedChoice);
        }
    }
}
