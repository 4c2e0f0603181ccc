package com.elrevio.views;

import android.graphics.Matrix;
import android.graphics.drawable.Drawable;
import android.widget.ImageView;

/**
 * Places an image inside an image view from a block's crop and gravity attributes (e.g.
 * upImageCrop / upImageGravity).
 * <p>
 * Crop: "fit" (also "aspectFit", "scaleAspectFit", "scaleToFit", "inside") scales the image to fit
 * inside the view keeping its aspect; "fill" (also "crop", "aspectFill", "scaleAspectFill",
 * "cover") scales it to cover the view keeping its aspect, the overflow being cropped;
 * "stretch" (also "scaleToFill", "fitXY") fills the view ignoring the aspect; "none" or no value
 * keeps the image's own size, cropped by the view when larger.
 * <p>
 * Gravity: where the image sits in the view (and so which part is kept when cropping): any mix of
 * "top"/"bottom" and "left"/"right", written e.g. "topLeft", "top-left", "top_left" or
 * "top left"; "center" or no value centers on that axis.
 */
public final class ImageCropGravity {

    public enum Crop { NONE, FIT, FILL, STRETCH }

    private ImageCropGravity() {
    }

    /**
     * True when either attribute has a value, i.e. the view should be placed by a matrix.
     */
    public static boolean isSet(String crop, String gravity) {
        return !isBlank(crop) || !isBlank(gravity);
    }

    public static Crop parseCrop(String crop) {
        if (isBlank(crop)) {
            return Crop.NONE;
        }
        String c = normalize(crop);
        if (c.equals("fit") || c.equals("aspectfit") || c.equals("scaleaspectfit")
                || c.equals("scaletofit") || c.equals("inside") || c.equals("fitcenter")
                || c.equals("centerinside")) {
            return Crop.FIT;
        }
        if (c.equals("fill") || c.equals("crop") || c.equals("aspectfill")
                || c.equals("scaleaspectfill") || c.equals("cover") || c.equals("centercrop")) {
            return Crop.FILL;
        }
        if (c.equals("stretch") || c.equals("scaletofill") || c.equals("fitxy")) {
            return Crop.STRETCH;
        }
        return Crop.NONE;
    }

    /**
     * Horizontal placement: -1 left, 0 center, 1 right.
     */
    public static int horizontal(String gravity) {
        if (isBlank(gravity)) {
            return 0;
        }
        String g = normalize(gravity);
        if (g.contains("left")) {
            return -1;
        }
        if (g.contains("right")) {
            return 1;
        }
        return 0;
    }

    /**
     * Vertical placement: -1 top, 0 center, 1 bottom.
     */
    public static int vertical(String gravity) {
        if (isBlank(gravity)) {
            return 0;
        }
        String g = normalize(gravity);
        if (g.contains("top")) {
            return -1;
        }
        if (g.contains("bottom")) {
            return 1;
        }
        return 0;
    }

    /**
     * Matrix mapping a drawable of size dw x dh into a view content area of vw x vh.
     */
    public static Matrix computeMatrix(int dw, int dh, int vw, int vh, String crop, String gravity) {
        Matrix matrix = new Matrix();
        if (dw <= 0 || dh <= 0 || vw <= 0 || vh <= 0) {
            return matrix;
        }
        float sx = 1f, sy = 1f;
        switch (parseCrop(crop)) {
        case FIT:
            sx = sy = Math.min((float) vw / dw, (float) vh / dh);
            break;
        case FILL:
            sx = sy = Math.max((float) vw / dw, (float) vh / dh);
            break;
        case STRETCH:
            sx = (float) vw / dw;
            sy = (float) vh / dh;
            break;
        default:
            break;
        }
        float w = dw * sx;
        float h = dh * sy;
        float dx = offset(vw - w, horizontal(gravity));
        float dy = offset(vh - h, vertical(gravity));
        matrix.setScale(sx, sy);
        matrix.postTranslate(Math.round(dx), Math.round(dy));
        return matrix;
    }

    /**
     * Applies crop and gravity to the view's current drawable. Does nothing until the view has a
     * size and a drawable with an intrinsic size; with neither attribute set the view's scale type
     * is left alone.
     */
    public static void apply(ImageView view, String crop, String gravity) {
        if (!isSet(crop, gravity)) {
            return;
        }
        Drawable d = view.getDrawable();
        int vw = view.getWidth() - view.getPaddingLeft() - view.getPaddingRight();
        int vh = view.getHeight() - view.getPaddingTop() - view.getPaddingBottom();
        if (d == null || vw <= 0 || vh <= 0) {
            return;
        }
        int dw = d.getIntrinsicWidth();
        int dh = d.getIntrinsicHeight();
        if (dw <= 0 || dh <= 0) {
            // A drawable without its own size (e.g. a color) simply fills the view.
            view.setScaleType(ImageView.ScaleType.FIT_XY);
            return;
        }
        if (view.getScaleType() != ImageView.ScaleType.MATRIX) {
            view.setScaleType(ImageView.ScaleType.MATRIX);
        }
        view.setImageMatrix(computeMatrix(dw, dh, vw, vh, crop, gravity));
    }

    private static float offset(float free, int where) {
        if (where < 0) {
            return 0f;
        }
        if (where > 0) {
            return free;
        }
        return free / 2f;
    }

    private static String normalize(String s) {
        StringBuilder sb = new StringBuilder();
        for (char ch : s.trim().toLowerCase(java.util.Locale.US).toCharArray()) {
            if (ch != ' ' && ch != '-' && ch != '_') {
                sb.append(ch);
            }
        }
        return sb.toString();
    }

    private static boolean isBlank(String s) {
        return s == null || s.trim().length() == 0;
    }
}
