package dranozo.sdk.ui.onboarding;

import android.view.Gravity;
import android.view.View;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.LinearInterpolator;

import androidx.annotation.NonNull;
import androidx.transition.Slide;
import androidx.transition.Transition;
import androidx.transition.TransitionListenerAdapter;
import androidx.transition.TransitionSet;

import dranozo.sdk.R;

public class ViewTransitionDefinitions {
	public static Transition getIntroLeaveTransition(View root, int mainCardViewId) {
		Slide leftSlideTrans = new Slide(Gravity.TOP);
		leftSlideTrans.addTarget(R.id.dranoZoLogo);
		leftSlideTrans.setInterpolator(new LinearInterpolator());

		Slide bottomSlideTrans3 = new Slide(Gravity.BOTTOM);
		bottomSlideTrans3.addTarget(R.id.get_started_button);
		bottomSlideTrans3.setInterpolator(new LinearInterpolator());

		Slide bottomSlideTrans4 = new Slide(Gravity.BOTTOM);
		bottomSlideTrans4.addTarget(R.id.already_a_member_button);
		bottomSlideTrans4.setInterpolator(new LinearInterpolator());

		View dimmerView = root.findViewById(R.id.dimmer);
		dimmerView.setAlpha(1.0f);

		Slide fadeOutTrans = new Slide(Gravity.BOTTOM);
		fadeOutTrans.addTarget(mainCardViewId);
		fadeOutTrans.setInterpolator(new DecelerateInterpolator());

		TransitionSet quizLeaveSet = new TransitionSet()
				.setOrdering(TransitionSet.ORDERING_TOGETHER)
				.addTransition(fadeOutTrans)
				.addTransition(leftSlideTrans)
				.addTransition(bottomSlideTrans3)
				.addTransition(bottomSlideTrans4)
				.addListener(new TransitionListenerAdapter(){
					@Override
					public void onTransitionEnd(@NonNull Transition transition) {
						super.onTransitionEnd(transition);
					}

					@Override
					public void onTransitionStart(@NonNull Transition transition) {
						super.onTransitionStart(transition);
					}
				})
				.setDuration(400);

		return quizLeaveSet;
	}

	public static Transition forward(int quizCardId, int devCardId) {
		Slide leftSlideTrans = new Slide(Gravity.LEFT);
		leftSlideTrans.addTarget(quizCardId);
		leftSlideTrans.setInterpolator(new LinearInterpolator());

		Slide rightSlideTrans = new Slide(Gravity.RIGHT);
		rightSlideTrans.addTarget(devCardId);
		rightSlideTrans.setInterpolator(new LinearInterpolator());

		TransitionSet quizLeaveSet = new TransitionSet()
				.setOrdering(TransitionSet.ORDERING_TOGETHER)
				.addTransition(leftSlideTrans)
				.addTransition(rightSlideTrans)
				.setDuration(200);

		return quizLeaveSet;
	}

	public static Transition back(int quizCardId, int devCardId) {
		Slide leftSlideTrans = new Slide(Gravity.LEFT);
		leftSlideTrans.addTarget(devCardId);
		leftSlideTrans.setInterpolator(new LinearInterpolator());

		Slide rightSlideTrans = new Slide(Gravity.RIGHT);
		rightSlideTrans.addTarget(quizCardId);
		rightSlideTrans.setInterpolator(new LinearInterpolator());

		TransitionSet quizLeaveSet = new TransitionSet()
				.setOrdering(TransitionSet.ORDERING_TOGETHER)
				.addTransition(rightSlideTrans)
				.addTransition(leftSlideTrans)
				.setDuration(200);

		return quizLeaveSet;
	}
}
