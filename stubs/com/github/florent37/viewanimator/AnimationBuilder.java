// Stand-in for florent37's ViewAnimator (not served): the platform's ObjectAnimator over the view's properties. See README.
package com.github.florent37.viewanimator;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.view.View;
import java.util.ArrayList;
import java.util.List;

public class AnimationBuilder {
    private final View view;
    private final List<PropertyValuesHolder> values = new ArrayList<>();
    private long duration = 3000;
    private AnimationListener.Start startListener;
    private AnimationListener.Stop stopListener;

    AnimationBuilder(View view) {
        this.view = view;
    }

    public AnimationBuilder rotation(float... rotation) {
        values.add(PropertyValuesHolder.ofFloat(View.ROTATION, rotation));
        return this;
    }

    public AnimationBuilder translationY(float... y) {
        values.add(PropertyValuesHolder.ofFloat(View.TRANSLATION_Y, y));
        return this;
    }

    public AnimationBuilder duration(long duration) {
        this.duration = duration;
        return this;
    }

    public AnimationBuilder onStart(AnimationListener.Start listener) {
        startListener = listener;
        return this;
    }

    public AnimationBuilder onStop(AnimationListener.Stop listener) {
        stopListener = listener;
        return this;
    }

    /**
     * Each call starts a new animator over every value gathered so far, and returns the builder,
     * where the library's start returns a ViewAnimator.
     */
    public AnimationBuilder start() {
        ObjectAnimator animator = ObjectAnimator.ofPropertyValuesHolder(view, values.toArray(new PropertyValuesHolder[0]));
        animator.setDuration(duration);
        animator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationStart(Animator animation) {
                if (startListener != null) startListener.onStart();
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                if (stopListener != null) stopListener.onStop();
            }
        });
        animator.start();
        return this;
    }
}
