// Stand-in for the Leonids particle library (com.plattysoft.leonids), which no registry serves.
// Only the members GCButton and GateConvincePage call. Each particle is an ImageView added to the
// parent's overlay (so the parent's own layout is left alone), moved from the emitter by a speed
// and angle (px per ms, degrees, 90 = down), a constant acceleration, a rotation speed (degrees
// per second) and a scale, faded out at the end of its time to live and then removed.
// One TimeAnimator drives all particles of a system.
package com.plattysoft.leonids;

import android.animation.TimeAnimator;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Interpolator;
import android.widget.ImageView;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Random;

/**
 * Setters store the ranges and the acceleration, split into x and y parts, that spawn and update
 * later read. emit and oneShot both go through start, which takes a burst of particles stamped at
 * time 0 and starts a TimeAnimator whose frames call onFrame with the elapsed milliseconds. While
 * that time is below emitEnd, onFrame spawns enough particles to bring the running count up to
 * time × rate / 1000 + 1. It then moves each live particle and drops from the overlay those whose
 * age reaches timeToLive. The animator ends once emitting is over and no particle is left.
 */
public class ParticleSystem {
    private final ViewGroup parent;
    private final int maxParticles;
    private final Drawable drawable;
    private final long timeToLive;
    private final Random random = new Random();
    private final ArrayList<Particle> particles = new ArrayList<>();
    private float minScale = 1, maxScale = 1;
    private float minSpeed, maxSpeed;
    private int minAngle, maxAngle = 360;
    private float minRotationSpeed, maxRotationSpeed;
    private float accelerationX, accelerationY;
    private long fadeOut;
    private Interpolator fadeOutInterpolator;
    private View emitter;
    private int particlesPerSecond;
    private long emitEnd;
    private long emitted;
    private TimeAnimator animator;

    private class Particle {
        ImageView view;
        long born;
        float x, y, vx, vy, rotation, rotationSpeed;
    }

    public ParticleSystem(ViewGroup parent, int maxParticles, Drawable drawable, long timeToLive) {
        this.parent = parent;
        this.maxParticles = maxParticles;
        this.drawable = drawable;
        this.timeToLive = timeToLive;
    }

    public ParticleSystem setScaleRange(float minScale, float maxScale) {
        this.minScale = minScale;
        this.maxScale = maxScale;
        return this;
    }

    public ParticleSystem setSpeedRange(float speedMin, float speedMax) {
        return setSpeedModuleAndAngleRange(speedMin, speedMax, 0, 360);
    }

    public ParticleSystem setSpeedModuleAndAngleRange(float speedMin, float speedMax, int minAngle, int maxAngle) {
        this.minSpeed = speedMin;
        this.maxSpeed = speedMax;
        this.minAngle = minAngle;
        this.maxAngle = maxAngle;
        return this;
    }

    public ParticleSystem setRotationSpeedRange(float minRotationSpeed, float maxRotationSpeed) {
        this.minRotationSpeed = minRotationSpeed;
        this.maxRotationSpeed = maxRotationSpeed;
        return this;
    }

    public ParticleSystem setAcceleration(float acceleration, int angle) {
        accelerationX = (float) (acceleration * Math.cos(Math.toRadians(angle)));
        accelerationY = (float) (acceleration * Math.sin(Math.toRadians(angle)));
        return this;
    }

    public ParticleSystem setFadeOut(long milliseconds, Interpolator interpolator) {
        fadeOut = milliseconds;
        fadeOutInterpolator = interpolator;
        return this;
    }

    // Emits particlesPerSecond from the emitter's area for emittingTime ms.
    public void emit(View emitter, int particlesPerSecond, int emittingTime) {
        start(emitter, particlesPerSecond, emittingTime, 0);
    }

    // Emits numParticles at once.
    public void oneShot(View emitter, int numParticles) {
        start(emitter, 0, 0, numParticles);
    }

    // No new particles; the ones alive live out their time.
    public void stopEmitting() {
        emitEnd = 0;
    }

    private void start(View emitter, int particlesPerSecond, long emittingTime, int burst) {
        this.emitter = emitter;
        this.particlesPerSecond = particlesPerSecond;
        this.emitEnd = emittingTime;
        for (int i = 0; i < burst; i++) {
            spawn(0);
        }
        animator = new TimeAnimator();
        animator.setTimeListener((animation, totalTime, deltaTime) -> onFrame(totalTime));
        animator.start();
    }

    private void onFrame(long time) {
        if (time < emitEnd) {
            for (long due = time * particlesPerSecond / 1000 + 1; emitted < due; emitted++) {
                spawn(time);
            }
        }
        for (Iterator<Particle> it = particles.iterator(); it.hasNext(); ) {
            Particle p = it.next();
            if (!update(p, time)) {
                parent.getOverlay().remove(p.view);
                it.remove();
            }
        }
        if (time >= emitEnd && particles.isEmpty()) {
            animator.end();
        }
    }

    private void spawn(long time) {
        if (particles.size() >= maxParticles) {
            return;
        }
        int[] at = new int[2];
        int[] origin = new int[2];
        emitter.getLocationInWindow(at);
        parent.getLocationInWindow(origin);

        Particle p = new Particle();
        p.born = time;
        p.x = at[0] - origin[0] + random.nextFloat() * emitter.getWidth();
        p.y = at[1] - origin[1] + random.nextFloat() * emitter.getHeight();
        float speed = between(minSpeed, maxSpeed);
        double angle = Math.toRadians(between(minAngle, maxAngle));
        p.vx = (float) (speed * Math.cos(angle));
        p.vy = (float) (speed * Math.sin(angle));
        p.rotation = random.nextFloat() * 360;
        p.rotationSpeed = between(minRotationSpeed, maxRotationSpeed);

        p.view = new ImageView(parent.getContext());
        Drawable.ConstantState state = drawable.getConstantState();
        p.view.setImageDrawable(state != null ? state.newDrawable(parent.getResources()) : drawable);
        p.view.layout(0, 0, Math.max(1, drawable.getIntrinsicWidth()), Math.max(1, drawable.getIntrinsicHeight()));
        float scale = between(minScale, maxScale);
        p.view.setScaleX(scale);
        p.view.setScaleY(scale);
        parent.getOverlay().add(p.view);
        particles.add(p);
        update(p, time);
    }

    // Places the particle for the given time; false once its time is up.
    private boolean update(Particle p, long time) {
        long age = time - p.born;
        if (age >= timeToLive) {
            return false;
        }
        p.view.setTranslationX(p.x + p.vx * age + accelerationX * age * age / 2 - p.view.getWidth() / 2f);
        p.view.setTranslationY(p.y + p.vy * age + accelerationY * age * age / 2 - p.view.getHeight() / 2f);
        p.view.setRotation(p.rotation + p.rotationSpeed * age / 1000);
        long fadeStart = timeToLive - fadeOut;
        if (fadeOutInterpolator != null && age > fadeStart) {
            p.view.setAlpha(1 - fadeOutInterpolator.getInterpolation((age - fadeStart) / (float) fadeOut));
        }
        return true;
    }

    private float between(float min, float max) {
        return min + random.nextFloat() * (max - min);
    }
}
