/*
 * Wraps one androidx Scene inflated from a layout into a container and transitions to it. go()
 * asks TransitionManager for a transition from the previously shown scene id to this controller's
 * id; that previous id is a static shared by every controller. The Scene's enter action records
 * the id, registers the controller with its activity and calls onEnter. The exit action
 * unregisters it and calls onExit, and cleanup also calls onExit when the activity is destroyed.
 */
package dranozo.sdk.ui;

import android.content.res.Resources;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.LinearInterpolator;

import androidx.transition.Fade;
import androidx.transition.Scene;
import androidx.transition.Slide;
import androidx.transition.Transition;
import androidx.transition.TransitionManager;
import androidx.transition.TransitionSet;

import dranozo.sdk.utilities.SoftInputLayoutAdjuster;

public abstract class AbstractSceneController {
    // This is a static global so we know what we're transitioning from
    private static int fromSceneId;
    private final Scene scene;
    private final int sceneId;
    protected AbstractSceneActivity activity;
    protected SoftInputLayoutAdjuster softInputLayoutAdjuster;
    protected View root;

    public AbstractSceneController(AbstractSceneActivity activity, ViewGroup container, int sceneLayoutId, int sceneId) {
        this.activity = activity;
        root = activity.getRoot();
        this.sceneId = sceneId;
        // The context comes from the activity's root view, so getRoot must already return a view;
        // GCActivity sets it before didCreate.
        scene = Scene.getSceneForLayout(container, sceneLayoutId, root.getContext());

        scene.setEnterAction(() -> enterScene(sceneId, activity));
        scene.setExitAction(() -> exitScene(activity));
    }

    /**
     * Recording the entered id makes it the source of the next transition.
     */
    private void enterScene(int enteredSceneId, AbstractSceneActivity activity) {
        fromSceneId = enteredSceneId;
        activity.registerActiveSceneController(this);
        onEnter();
    }

    public void cleanup() {
        onExit();
    }

    protected Resources getResources() {
        return scene.getSceneRoot().getResources();
    }

    /**
     * Zero means no scene has been shown yet, so the first scene simply fades in. Otherwise the
     * old id's view slides out to the left while the new one slides in from the right, both linear
     * and together over 200 ms. Because addTarget takes view ids, scene ids must also be the ids
     * of the views being moved.
     */
    protected Transition getTransition(int fromSceneId, int toSceneId) {
        if (fromSceneId == 0)
            return new Fade();

        final Transition transitionOut = new Slide(Gravity.LEFT);
        transitionOut.addTarget(fromSceneId);
        transitionOut.setInterpolator(new LinearInterpolator());
        final Transition transitionIn = new Slide(Gravity.RIGHT);
        transitionIn.addTarget(toSceneId);
        transitionIn.setInterpolator(new LinearInterpolator());
        return new TransitionSet().setOrdering(TransitionSet.ORDERING_TOGETHER).addTransition(transitionOut).addTransition(transitionIn).setDuration(200);
    }

    public void go() {
        TransitionManager.go(scene, getTransition(fromSceneId, sceneId));
        fromSceneId = sceneId; // this static stores the active scene
    }

    private void exitScene(AbstractSceneActivity activity) {
        activity.unregisterActiveSceneController(this);
        onExit();
    }

    protected void onBackPressed() {
    }

    protected abstract void onEnter();

    protected abstract void onExit();

}
