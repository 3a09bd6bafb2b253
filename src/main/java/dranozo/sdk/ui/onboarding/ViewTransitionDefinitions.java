/*
 * Builds the onboarding screen transitions as androidx TransitionSets whose Slide members run
 * together. One transition moves the intro screen's logo toward the top, and its two buttons and a
 * caller-chosen card toward the bottom, over 400 ms. A forward/back pair moves two cards toward
 * opposite sides over 200 ms. The methods only build and return transitions; the caller passes the
 * card view ids and runs the transition, for example through a scene change.
 */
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
		Slide logoSlideTrans = new Slide(Gravity.TOP);
		logoSlideTrans.addTarget(R.id.dranoZoLogo);
		logoSlideTrans.setInterpolator(new LinearInterpolator());

		Slide getStartedSlideTrans = new Slide(Gravity.BOTTOM);
		getStartedSlideTrans.addTarget(R.id.get_started_button);
		getStartedSlideTrans.setInterpolator(new LinearInterpolator());

		Slide alreadyMemberSlideTrans = new Slide(Gravity.BOTTOM);
		alreadyMemberSlideTrans.addTarget(R.id.already_a_member_button);
		alreadyMemberSlideTrans.setInterpolator(new LinearInterpolator());

		// Building the intro transition also makes the dimmer view fully opaque at once, before
		// any animation runs, so the root must contain R.id.dimmer or this line throws a
		// NullPointerException.
		View dimmerView = root.findViewById(R.id.dimmer);
		dimmerView.setAlpha(1.0f);

		Slide mainCardSlideTrans = new Slide(Gravity.BOTTOM);
		mainCardSlideTrans.addTarget(mainCardViewId);
		// The main card decelerates while the logo and buttons move at a constant rate, so the
		// card eases out of its motion while the others do not.
		mainCardSlideTrans.setInterpolator(new DecelerateInterpolator());

		return new TransitionSet()
				.setOrdering(TransitionSet.ORDERING_TOGETHER)
				.addTransition(mainCardSlideTrans)
				.addTransition(logoSlideTrans)
				.addTransition(getStartedSlideTrans)
				.addTransition(alreadyMemberSlideTrans)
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
	}

	/**
	 * Forward slides the quiz card along the left edge and the dev card along the right edge. Back
	 * uses the same two edges with the ids swapped, so each card takes the opposite side to the
	 * one it had going forward.
	 */
	public static Transition forward(int quizCardId, int devCardId) {
		Slide leftSlideTrans = new Slide(Gravity.LEFT);
		leftSlideTrans.addTarget(quizCardId);
		leftSlideTrans.setInterpolator(new LinearInterpolator());

		Slide rightSlideTrans = new Slide(Gravity.RIGHT);
		rightSlideTrans.addTarget(devCardId);
		rightSlideTrans.setInterpolator(new LinearInterpolator());

		return new TransitionSet()
				.setOrdering(TransitionSet.ORDERING_TOGETHER)
				.addTransition(leftSlideTrans)
				.addTransition(rightSlideTrans)
				.setDuration(200);
	}

	public static Transition back(int quizCardId, int devCardId) {
		Slide leftSlideTrans = new Slide(Gravity.LEFT);
		leftSlideTrans.addTarget(devCardId);
		leftSlideTrans.setInterpolator(new LinearInterpolator());

		Slide rightSlideTrans = new Slide(Gravity.RIGHT);
		rightSlideTrans.addTarget(quizCardId);
		rightSlideTrans.setInterpolator(new LinearInterpolator());

		return new TransitionSet()
				.setOrdering(TransitionSet.ORDERING_TOGETHER)
				.addTransition(rightSlideTrans)
				.addTransition(leftSlideTrans)
				.setDuration(200);
	}
}
