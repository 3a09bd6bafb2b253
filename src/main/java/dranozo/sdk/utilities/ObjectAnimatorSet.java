package dranozo.sdk.utilities;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.view.View;
import android.view.animation.Interpolator;

import java.util.HashMap;

/**
 * Grouped ObjectAnimators (e.g. to fade and translate view in parallel)
 * Unlike {@link android.animation.AnimatorSet}, only supports playing together, not sequentially
 */
public class ObjectAnimatorSet {
  /**
   * Shared by every instance and keyed by name; a name maps to at most one live set.
   */
  private static final HashMap<String, ObjectAnimatorSet> _animSets = new HashMap<>();

  private Runnable _then;
  private ObjectAnimator _lastAnim;
  private final ObjectAnimator[] _set;
  private final String _name;

  /**
   * Initialise with a name to allow for this animation to later be found (e.g. {@link
   * ObjectAnimatorSet#end(String)})
   *
   * @param name        the name to identify and deactivate animation with later
   * @param animatorSet a list of animator objects to play together
   */
  public ObjectAnimatorSet(String name, ObjectAnimator... animatorSet) {
    _set = animatorSet;
    _name = name;
    // An earlier set with the same name is ended, and its completion runnable run, before this one
    // takes the name.
    end(name);
    _animSets.put(name, this);
  }

  /**
   * Locate animation by name and end it
   *
   * @param name the name to search for
   */
  public static void end(String name) {
    ObjectAnimatorSet existing = _animSets.get(name);
    if (existing == null) return;

    // end() triggers the end listener, which already finishes. The second finish then only removes
    // a missing key and skips the null runnable.
    existing.end();
    existing.finish();
  }

  private void finish() {
    _animSets.remove(_name);
    // Listeners are removed so the watched animator cannot call finish again. _then is cleared
    // after running, so it runs at most once.
    if (_lastAnim != null) _lastAnim.removeAllListeners();
    if (_then != null) {
      _then.run();
      _then = null;
    }
  }

  /**
   * Clear any on-going animations on target view
   *
   * @return a reference to this object - allows for call chaining
   */
  public ObjectAnimatorSet clearAnimations() {
    for (int i = 0; i < _set.length; i++) {
      Object target = _set[i].getTarget();

      if (target instanceof View) {
        ((View) target).clearAnimation();
      }
    }
    return this;
  }

  /**
   * Set duration of all tasks
   *
   * @param duration the time for animation to take
   * @return a reference to this object - allows for call chaining
   */
  public ObjectAnimatorSet setDuration(int duration) {
    for (int i = 0; i < _set.length; i++) _set[i].setDuration(duration);
    return this;
  }

  /**
   * Set interpolator of all tasks
   *
   * @param interpolator the interpolator to use initially and for subsequent iterations
   * @return a reference to this object - allows for call chaining
   */
  public ObjectAnimatorSet setInterpolator(Interpolator interpolator) {
    for (int i = 0; i < _set.length; i++) _set[i].setInterpolator(interpolator);
    return this;
  }

  /**
   * Set a delay before each task starts
   *
   * @param delay the time to wait before each task starts
   * @return a reference to this object - allows for call chaining
   */
  public ObjectAnimatorSet setStartDelay(int delay) {
    for (int i = 0; i < _set.length; i++) _set[i].setStartDelay(delay);
    return this;
  }

  /**
   * Start this animation when called
   */
  public void start() {
    startThen(null);
  }

  /**
   * Start this animation when called and run a runnable when done
   *
   * @param then the runnable to run on completion(/cancellation) of this animation
   */
  public void startThen(Runnable then) {
    if (then != null) {
      _then = then;

      // Watches the animator that ends last (duration plus delay); on a tie the first one wins.
      // With a runnable, the set must hold at least one animator.
      long duration = 0;
      int toWatch = 0;
      for (int i = 0; i < _set.length; i++) {
        long thisDuration = _set[i].getDuration() + _set[i].getStartDelay();
        if (thisDuration > duration) {
          toWatch = i;
          duration = thisDuration;
        }
      }

      _lastAnim = _set[toWatch];
      _lastAnim.addListener(new AnimatorListenerAdapter() {
        @Override
        public void onAnimationEnd(Animator animation) {
          finish();
        }

        @Override
        public void onAnimationCancel(Animator animation) {
          finish();
        }
      });
    }

    for (int i = 0; i < _set.length; i++) _set[i].start();
  }

  /**
   * End this animation instantly. Note: it is better to call {@link #end(String)} so that {@link
   * #startThen(Runnable)} is called (if supplied). However, this method (after ending animations)
   * will also finish the animation
   */
  public void end() {
    // Ending animators fires onAnimationEnd, so a runnable given to startThen still runs.
    for (int i = 0; i < _set.length; i++) _set[i].end();
  }
}
