package com.elrevio.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.widget.ImageButton;

/**
 * ImageButton whose image is placed by a crop mode and a gravity (see {@link ImageCropGravity}).
 * The placement is recomputed whenever the image, the drawable state (pressed/selected images of
 * another size) or the button's size changes. Without crop and gravity it behaves as a plain
 * ImageButton with its scale type.
 */
public class ImageButton2 extends ImageButton {

    private String mCrop;
    private String mGravity;

    public ImageButton2(Context context) {
        super(context);
    }

    public void setCropGravity(String crop, String gravity) {
        mCrop = crop;
        mGravity = gravity;
        updateCropGravity();
    }

    @Override
    public void setImageDrawable(Drawable drawable) {
        super.setImageDrawable(drawable);
        updateCropGravity();
    }

    @Override
    public void setImageBitmap(Bitmap bm) {
        super.setImageBitmap(bm);
        updateCropGravity();
    }

    @Override
    protected boolean setFrame(int l, int t, int r, int b) {
        boolean changed = super.setFrame(l, t, r, b);
        updateCropGravity();
        return changed;
    }

    @Override
    protected void drawableStateChanged() {
        super.drawableStateChanged();
        updateCropGravity();
    }

    private void updateCropGravity() {
        ImageCropGravity.apply(this, mCrop, mGravity);
    }
}
