/*
 * Static helpers that animate Android views in or out and set each view's visibility at the right
 * point of its animation. One group loads view animations from XML resources and attaches
 * AnimationListener callbacks: views are made visible when showing starts and made gone once
 * hiding ends. The other group fades views with each view's own property animator. The slide-out
 * and slide-in factories only build and return an Animation, so the caller must start it; every
 * other method starts its animations at once.
 */
package com.quavilin.utils;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.util.Log;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

import com.crashlytics.android.Crashlytics;
import com.quavilin.R;

public abstract class AnimationHelper {

    private static final String TAG                        = AnimationHelper.class.getSimpleName();

    /**
     * The returned animation is not started here. Its listener dereferences both views when it
     * ends, so neither may be null: targetHide is then set GONE and targetShow VISIBLE.
     */
    public static Animation getVerticalSlideOutAnimation(final View targetHide, final View targetShow) {
        final Animation anim = AnimationUtils.loadAnimation(targetHide.getContext(), R.anim.vertical_slide_out);
        anim.setAnimationListener(new SlideOutAnimationListener(targetHide, targetShow));
        return anim;
    }

    /**
     * The listener sets the target VISIBLE both when the animation starts and when it ends, so the
     * view shows during the slide and stays shown afterwards.
     */
    public static Animation getVerticalSlideInAnimation(final View target) {
        final Animation anim = AnimationUtils.loadAnimation(target.getContext(), R.anim.vertical_slide_in);
        anim.setAnimationListener(new SlideInAnimationListener(target));
        return anim;
    }

    /**
     * The array must hold at least one element, because views[0] is read before the loop. Null
     * entries after the first are logged and skipped, while the others still animate.
     */
    public static void animatedShow(final View... views) {
        // A null first view ends the call after logging.
        if (views[0] == null) {
            Crashlytics.log(Log.WARN, TAG, "View is null");
            return;
        }

        for (int i = 0;i < views.length;++i) {
            final View v = views[i];
            if (v != null) {
                // Each view gets its own animation, since an animation keeps only one listener.
                final Animation anim = AnimationUtils.loadAnimation(v.getContext(), R.anim.animated_show);
                anim.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public final void onAnimationStart(final Animation animation) {
                        // Visibility is switched when the animation starts, so a view that was
                        // GONE or INVISIBLE is actually drawn while it animates in.
                        v.setVisibility(View.VISIBLE);
                    }

                    @Override
                    public final void onAnimationRepeat(final Animation animation) {}

                    @Override
                    public final void onAnimationEnd(final Animation animation) {}
                });
                v.startAnimation(anim);
            } else {
                Crashlytics.log(Log.WARN, TAG, "View is null");
            }
        }
    }

    /**
     * No null check is made here, so every entry must be non-null, since its context is read
     * directly.
     */
    public static void animatedGone(final View... views) {
        for (int i = 0;i < views.length;++i) {
            final View v = views[i];
            final Animation anim = AnimationUtils.loadAnimation(v.getContext(), R.anim.animated_gone);
            anim.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public final void onAnimationStart(final Animation animation) {}

                @Override
                public final void onAnimationRepeat(final Animation animation) {}

                @Override
                public final void onAnimationEnd(final Animation animation) {
                    // The view is set GONE only after the exit animation ends, so it stays visible
                    // while the animation plays.
                    v.setVisibility(View.GONE);
                }
            });
            v.startAnimation(anim);
        }
    }

    public static void animatedAlphaShow(final int animationDuration, final View... views) {
        for (final View v : views) {
            // Alpha is reset to 0 before the view is made VISIBLE, so the view fades in rather
            // than flashing at its old opacity. setListener(null) clears any end listener that an
            // earlier hide or invisible fade left on the same view's animator, which would
            // otherwise hide the view when this fade-in ends.
            v.setAlpha(0f);
            v.setVisibility(View.VISIBLE);
            v.animate().setListener(null).alpha(1f).setDuration(animationDuration);
        }
    }

    /**
     * The fade runs from the view's current alpha down to 0, after which the view is set GONE. The
     * listener stays on the view's animator until animatedAlphaShow replaces it.
     */
    public static void animatedAlphaHide(final int animationDuration, final View... views) {
        for (final View v : views) {
            v.animate()
            .alpha(0f)
            .setDuration(animationDuration)
            .setListener(new AnimatorListenerAdapter() {
                @Override
                public final void onAnimationEnd(final Animator animation) {
                    v.setVisibility(View.GONE);
                }
            });
        }
    }

    /**
     * Same fade as animatedAlphaHide, but it ends with INVISIBLE, so the view keeps its layout
     * space.
     */
    public static void animatedAlphaInvisible(final int animationDuration, final View... views) {
        for (int i = 0;i < views.length;++i) {
            final View v = views[i];
            v.animate()
            .alpha(0f)
            .setDuration(animationDuration)
            .setListener(new AnimatorListenerAdapter() {
                @Override
                public final void onAnimationEnd(final Animator animation) {
                    v.setVisibility(View.INVISIBLE);
                }
            });
        }
    }

    /**
     * Holds the pair of views to swap and performs the swap only in onAnimationEnd.
     */
    private static final class SlideOutAnimationListener implements Animation.AnimationListener {

        private final View targetShow;
        private final View targetHide;

        public SlideOutAnimationListener(final View targetHide, final View targetShow) {
            this.targetHide = targetHide;
            this.targetShow = targetShow;
        }

        @Override
        public final void onAnimationStart(final Animation animation) {}

        @Override
        public final void onAnimationEnd(final Animation animation) {
            targetHide.setVisibility(View.GONE);
            targetShow.setVisibility(View.VISIBLE);
        }

        @Override
        public final void onAnimationRepeat(final Animation animation) {}
    }

    /**
     * Keeps its single target and forces it VISIBLE at both the start and the end of the
     * animation.
     */
    private static final class SlideInAnimationListener implements Animation.AnimationListener {

        private View target;

        public SlideInAnimationListener(final View target) {
            super();
            this.target = target;
        }

        @Override
        public final void onAnimationStart(final Animation animation) {
            target.setVisibility(View.VISIBLE);
        }

        @Override
        public final void onAnimationEnd(final Animation animation) {
            target.setVisibility(View.VISIBLE);
        }

        @Override
        public final void onAnimationRepeat(final Animation animation) {}

    }
}
