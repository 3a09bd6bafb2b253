/*
 * An email callback for the quiz path that replaces the join prompt with the welcome scene, so
 * each successful email result finishes onboarding as completed.
 */
package dranozo.sdk.ui.onboarding;

class QuizEmailCallback extends OnboardingActivity.EmailCallback
{
    QuizEmailCallback(QuizRecommendationCallback callback, boolean isExistingUser) {
        callback.activity.super(isExistingUser);
        this.callback = callback;
    }

    private void finishFromWelcome() {
        callback.activity.done(true, false, OnboardingActivity.CompletionReason.Completed);
    }

    @Override
    protected void showJoinPrompt() {
        callback.activity.welcomeController.go(this::finishFromWelcome);
    }

    final QuizRecommendationCallback callback;
}
