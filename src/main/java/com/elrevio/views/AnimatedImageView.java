/*
 * Keeps a frame animation's running state matched to whether the view is attached and shown:
 * setting a drawable or resource, attaching and visibility changes all call updateAnimation, and
 * detaching stops the animation. The crop mode and gravity are stored so that
 * ImageCropGravity.apply can place the image again after each new image and each new frame,
 * because both the image and the view's size decide the placement.
 */
package com.elrevio.views;

import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;

/**
 * ImageView for loading indicators and animated images: a frame animation (AnimationDrawable)
 * it shows runs while the view is attached and visible, and stops otherwise. The image can be
 * placed by a crop mode and a gravity (see {@link ImageCropGravity}).
 */
public class AnimatedImageView extends ImageView {

    private String mCrop;
    private String mGravity;

    public AnimatedImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setCropGravity(String crop, String gravity) {
        mCrop = crop;
        mGravity = gravity;
        ImageCropGravity.apply(this, mCrop, mGravity);
    }

    @Override
    public void setImageDrawable(Drawable drawable) {
        Drawable old = getDrawable();
        // The old animation is stopped here because updateAnimation only sees the new drawable;
        // setting the same drawable again leaves it running.
        if (old instanceof AnimationDrawable && old != drawable) {
            ((AnimationDrawable) old).stop();
        }
        super.setImageDrawable(drawable);
        ImageCropGravity.apply(this, mCrop, mGravity);
        updateAnimation();
    }

    @Override
    public void setImageResource(int resId) {
        super.setImageResource(resId);
        ImageCropGravity.apply(this, mCrop, mGravity);
        updateAnimation();
    }

    @Override
    protected boolean setFrame(int l, int t, int r, int b) {
        // Placement is reapplied after every layout that assigns a frame, since it depends on the
        // view's size.
        boolean changed = super.setFrame(l, t, r, b);
        ImageCropGravity.apply(this, mCrop, mGravity);
        return changed;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        updateAnimation();
    }

    @Override
    protected void onDetachedFromWindow() {
        // The animation is stopped before the view leaves the window, so that it does not keep
        // running while detached.
        Drawable d = getDrawable();
        if (d instanceof AnimationDrawable) {
            ((AnimationDrawable) d).stop();
        }
        super.onDetachedFromWindow();
    }

    @Override
    protected void onVisibilityChanged(View changedView, int visibility) {
        super.onVisibilityChanged(changedView, visibility);
        updateAnimation();
    }

    private void updateAnimation() {
        Drawable d = getDrawable();
        if (d instanceof AnimationDrawable) {
            AnimationDrawable animation = (AnimationDrawable) d;
            // A window token means the view is attached, and isShown also requires every ancestor
            // to be visible. The isRunning check avoids restarting a running animation at its
            // first frame.
            if (getWindowToken() != null && isShown()) {
                if (!animation.isRunning()) {
                    animation.start();
                }
            } else {
                animation.stop();
            }
        }
    }
}
