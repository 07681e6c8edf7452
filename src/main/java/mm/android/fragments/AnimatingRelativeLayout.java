/*
 * Wraps a RelativeLayout panel so that show and hide can play animations loaded from resources.
 * initAnimations loads both animations and must run before hide. show plays the open animation
 * only when one is loaded and animate is true. isVisible reports the visible flag, not the view's
 * visibility, so it turns false as soon as hide starts, while the view stays on screen until the
 * close animation ends.
 */
package mm.android.fragments;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.RelativeLayout;

/**
 * A panel container that slides in when shown and out when hidden. It counts as hidden from the
 * moment it starts to slide out, so a panel may be opened from the end of the slide.
 */
public class AnimatingRelativeLayout extends RelativeLayout {

    private Animation openAnimation;
    private Animation closeAnimation;
    private boolean visible;

    public AnimatingRelativeLayout(Context context) {
        super(context);
    }

    public AnimatingRelativeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public AnimatingRelativeLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void initAnimations(int openAnimationId, int closeAnimationId) {
        openAnimation = AnimationUtils.loadAnimation(getContext(), openAnimationId);
        closeAnimation = AnimationUtils.loadAnimation(getContext(), closeAnimationId);
    }

    public boolean isVisible() {
        return visible;
    }

    public void show(boolean animate) {
        visible = true;
        setVisibility(View.VISIBLE);
        if (animate && openAnimation != null) {
            startAnimation(openAnimation);
        }
    }

    public void hide(final Animation.AnimationListener listener) {
        visible = false;
        // Each hide replaces the close animation's listener, so only the latest caller is
        // notified.
        closeAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                listener.onAnimationStart(animation);
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // GONE is set only when the close animation finishes, and before the caller's
                // listener runs, so that listener already sees the panel taken out of layout.
                setVisibility(View.GONE);
                listener.onAnimationEnd(animation);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
                listener.onAnimationRepeat(animation);
            }
        });
        startAnimation(closeAnimation);
    }
}
