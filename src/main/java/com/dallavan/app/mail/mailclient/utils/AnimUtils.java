/*
 * Animates Android views: swapping the images of two ImageViews with chained animations, and
 * sliding views open or closed vertically. swap runs three phases: the target fades out while the
 * source moves onto it, then the source grows back in its own place, then the two drawables are
 * exchanged and an optional callback fires. Each phase starts from the previous one's end
 * callback. animate picks animSlideDown or animSlideUp and sets the final visibility once the
 * animation ends. The slide helpers share ANIM_DURATION, and their skipAnim flag turns the
 * duration to zero.
 */
package com.dallavan.app.mail.mailclient.utils;

import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;

import com.dallavan.app.mail.mailclient.GlideApp;
import com.dallavan.app.mail.mailclient.utils.app.NavigationHelper;

public class AnimUtils {
    private static final String TAG = "AnimUtils";
    /**
     * Fixed duration for the slide and translate helpers; swap uses the system medium animation
     * time instead.
     */
    private static final long ANIM_DURATION = 300;
    /**
     * Static and rewritten on every swap call, while the nested listeners read it later when they
     * fire, so they see the value from the most recent call.
     */
    private static int DURATION_TIME ;
    public static void swap(final ImageView src, final ImageView target, final NavigationHelper.OnEndAnimationListener listener) {
        DURATION_TIME = src.getContext().getResources().getInteger(android.R.integer.config_mediumAnimTime);
        // No fill-after is set, so once the fade ends the target is drawn at full opacity again.
        final AlphaAnimation aniHide = new AlphaAnimation(1, 0);
        aniHide.setDuration(DURATION_TIME);
        target.startAnimation(aniHide);
        final int sw = src.getWidth();
        final int sh = src.getHeight();
        final int tw = target.getWidth();
        final int th = target.getHeight();
        final float sx = src.getX();
        final float sy = src.getY();
        final float tx = target.getX();
        final float ty = target.getY();
        // Half the size difference moves the source's top-left so its centre lines up with the
        // target's centre. The subtraction and halving are int arithmetic before widening, so odd
        // differences round toward zero: 101 minus 50 gives 25, not 25.5.
        final float offX = (tw - sw) / 2;
        final float offY = (th - sh) / 2;
        // Example: the source at x=10 with width 50 and the target at x=200 with width 100 give
        // offX=25 and a delta of 215. This moves the source centre from 35 to 250, which is the
        // target centre.
        TranslateAnimation ani = new TranslateAnimation(0.0f, tx - sx + offX, 0.0f, ty - sy + offY);
        ani.setDuration(DURATION_TIME);
        int srcW = src.getWidth();
        int targetW = target.getWidth();
        Flog.d(TAG, "size image: src=" + srcW + "_target=" + targetW);
        // The factor comes from widths only and is applied to both axes, so the target's height is
        // ignored. If the source width is 0 (not yet laid out), float division gives Infinity, or
        // NaN when both widths are 0.
        float scale = (1.0f*targetW)/srcW;
        // The pivot is the view centre, so scaling does not shift the centre that the translation
        // placed on the target's centre.
        ScaleAnimation scaleA = new ScaleAnimation(1, scale, 1, scale, ScaleAnimation.RELATIVE_TO_SELF,
                0.5f, ScaleAnimation.RELATIVE_TO_SELF, 0.5f);
        scaleA.setDuration(DURATION_TIME);
        // Passing true makes both child animations share the set's interpolator. They run together
        // over the same duration.
        AnimationSet childSet = new AnimationSet(true);
        childSet.addAnimation(scaleA);
        childSet.addAnimation(ani);
        childSet.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation arg0) {
            }

            @Override
            public void onAnimationRepeat(Animation arg0) {
            }

            @Override
            public void onAnimationEnd(Animation arg0) {
                // The move set has no fill-after, so by now the source has snapped back to its
                // laid-out position. This phase grows it from nothing to full size about its
                // centre while fading it in.
                AlphaAnimation aniShow = new AlphaAnimation(0, 1);
                aniShow.setDuration(DURATION_TIME);
                ScaleAnimation scaleShow = new ScaleAnimation(0 , 1, 0, 1, ScaleAnimation.RELATIVE_TO_SELF,
                        0.5f, ScaleAnimation.RELATIVE_TO_SELF, 0.5f);
                scaleShow.setDuration(DURATION_TIME);
                AnimationSet set = new AnimationSet(true);
                set.addAnimation(aniShow);
                set.addAnimation(scaleShow);
                set.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {

                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        // Both drawables are read before either Glide load starts. The two loads
                        // then exchange them without one load overwriting the drawable the other
                        // still needs.
                        Drawable  drawableTarget = src.getDrawable();
                        Drawable drawableSrc = target.getDrawable();
                        GlideApp.with(src.getContext()).load(drawableSrc).into(src);
                        GlideApp.with(target.getContext()).load(drawableTarget).into(target);
                        // The callback is optional. A null listener just skips notification after
                        // the exchange.
                        if (listener!=null){
                            listener.onAnimationEnd();
                        }
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {

                    }
                });
                src.startAnimation(set);
            }
        });
        src.startAnimation(childSet);
    }

    /**
     * Decides the final visibility up front: true slides down and ends VISIBLE, false slides up
     * and ends GONE. skipAnim is passed through, so the change can be applied at once.
     */
    public static void animate(final View view, final boolean isShown, final boolean skipAnim) {
        final Animation.AnimationListener listener = new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // Visibility changes only when the animation finishes. A hidden view keeps its
                // layout space until the collapse completes, then GONE releases it.
                final int state = isShown ? View.VISIBLE : View.GONE;
                view.setVisibility(state);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        };
        if (isShown) {
            animSlideDown(view, listener, skipAnim);
        } else {
            animSlideUp(view, listener, skipAnim);
        }
    }

    public static void animSlideUp(final View view, final Animation.AnimationListener listener,
                                   final boolean skipAnim) {
        // Scales height from 1 to 0 with the pivot at the top edge, so the view collapses upward
        // while its width stays unchanged.
        final ScaleAnimation anim = new ScaleAnimation(1.0f, 1.0f, 1.0f, 0.0f,
                ScaleAnimation.RELATIVE_TO_SELF, 0f,
                ScaleAnimation.RELATIVE_TO_SELF, 0.0f);
        anim.setAnimationListener(listener);
        // With skipAnim the duration is 0, but the animation still starts, so the listener's end
        // callback still runs.
        final long time = skipAnim ? 0 : ANIM_DURATION;
        anim.setDuration(time);
        // Keeps the collapsed scale after the end; without it the view would pop back to full
        // height before any visibility change.
        anim.setFillAfter(true);
        view.startAnimation(anim);
    }

    public static void animTranslateVertical(final View view, final Animation.AnimationListener listener,
                                             final boolean skipAnim, float top, float bottom) {
        // top and bottom are Y offsets in pixels from the view's current position, with no X
        // movement. There is no fill-after, so the view returns to its place when done.
        final TranslateAnimation anim = new TranslateAnimation(0f, 0f, top, bottom);
        anim.setAnimationListener(listener);
        final long time = skipAnim ? 0 : ANIM_DURATION;
        anim.setDuration(time);
        view.startAnimation(anim);
    }

    public static void animSlideDown(final View view,
                                     final Animation.AnimationListener listener,
                                     final boolean skipAnim) {
        // Set first because a GONE view is not drawn, and the grow animation would otherwise not
        // be visible.
        view.setVisibility(View.VISIBLE);
        // Grows height from 0 to 1 with the pivot at the top-left, so the view unfolds downward
        // from its top edge.
        final ScaleAnimation anim = new ScaleAnimation(1.0f, 1.0f, 0.0f, 1.0f,
                ScaleAnimation.RELATIVE_TO_SELF, 0.0f,
                ScaleAnimation.RELATIVE_TO_SELF, 0.0f);
        anim.setAnimationListener(listener);
        final long time = skipAnim ? 0 : ANIM_DURATION;
        anim.setDuration(time);
        anim.setFillAfter(true);
        view.startAnimation(anim);
    }
}
