/*
 * An email callback whose cancel path ends onboarding, reported as closed manually and not
 * successful, instead of going back to the intro scene.
 */
package dranozo.sdk.ui.onboarding;

class CloseEmailCallback extends OnboardingActivity.EmailCallback {
    private final OnboardingActivity activity;

    CloseEmailCallback(OnboardingActivity activity, boolean isExistingUser) {
        activity.super(isExistingUser);
        this.activity = activity;
    }

    @Override
    protected void showIntro() {
        activity.done(false, true, OnboardingActivity.CompletionReason.ClosedManually);
    }

}
