/*
 * Reads a button block's settings from its keyed attributes and converts them into typed values:
 * image paths, per-position texts, font specs, scaled border sizes, shadow values and text
 * gravity. ButtonController reads every visual setting through these getters. Missing or invalid
 * values fall back to an empty string, zero or a null FontSpec, depending on the getter.
 */
package com.es.customblocks.button.v540;

import android.view.Gravity;

import com.elrevio.AppResource;
import com.elrevio.models.blocks.Block;
import com.elrevio.models.other.FontSpec;
import com.elrevio.util.Util;

public class ButtonBlock extends Block
{
    @Override
    public String getType()
    {
        return "ButtonV5.40";
    }

    @Override
    public Class getSettingClass()
    {
        return null;
    }

    public String getDefaultImage()
    {
        return expandKeyBackWardsCompatible("defaultImage", "upImage");
    }

    /**
     * Key order differs from getDefaultImage: "downImage" is tried first and "selectedImage" only
     * if it is empty.
     */
    public String getSelectedImage()
    {
        return expandKeyBackWardsCompatible("downImage", "selectedImage");
    }

    /**
     * Returns the expanded first key, or the expanded second key when the first is null or empty,
     * and never null; e.g. defaultImage "" and upImage "a.png" give "a.png", and both missing give
     * "".
     */
    String expandKeyBackWardsCompatible(String inBefore, String inAfter)
    {
        String beforeExpanded = Util.blankIfNull(expandKey(inBefore));
        if (beforeExpanded.isEmpty()){
            beforeExpanded = Util.blankIfNull(expandKey(inAfter));
        }
        return beforeExpanded;
    }

    public boolean toggles()
    {
        return Util.getBool(expandKey("toggles"));
    }

    public String globalStateLink()
    {
        return Util.blankIfNull(expandKey("globalStateLink"));
    }

    /**
     * An absent or invalid width becomes 0 before scaling; ButtonController draws a border only
     * when the scaled result is above 0.
     */
    public int getBorderWidth()
    {
        return AppResource.getInstance().getScaledDimension(Util.zeroIfNotValid(expandKey("borderWidth")));
    }

    public int getBorderColor()
    {
        return Util.parseColor(expandKey("borderColor"));
    }

    public int getCornerRadius()
    {
        return AppResource.getInstance().getScaledDimension(Util.zeroIfNotValid(expandKey("cornerRadius")));
    }

    /**
     * The crop and gravity getters return the expanded value unchanged, so they can be null,
     * unlike the text getters.
     */
    public String getDefaultImageCrop()
    {
        return expandKey("upImageCrop");
    }

    public String getDefaultImageGravity()
    {
        return expandKey("upImageGravity");
    }

    public String getSelectedImageCrop()
    {
        return expandKey("downImageCrop");
    }

    public String getSelectedImageGravity()
    {
         return expandKey("downImageGravity");
    }

    // Multiple text label support
    public String getDefaultText(String currentPosition)
    {
        return Util.blankIfNull(expandKey("defaultText", currentPosition));
    }

    public String getSelectedText(String currentPosition)
    {
        return Util.blankIfNull(expandKey("selectedText", currentPosition));
    }

    @Override
    public int getDefaultHeight()
    {
        return AppResource.getInstance().getScaledDimension(44);
    }

    /**
     * Returns null rather than a default spec when "defaultFont" is missing; ButtonController's
     * font setter leaves the TextView unstyled in that case.
     */
    public FontSpec getDefaultFontSpec()
    {
        String font = expandKey("defaultFont");
        return font != null ? new FontSpec(font) : null;
    }

    public String stringDefaultFontSpec() { return Util.blankIfNull(expandKey("defaultFont")); }

    public FontSpec getSelectedFontSpec()
    {
        String font = expandKey("selectedFont");
        return font != null ? new FontSpec(font) : null;
    }

    public String stringSelectedFontSpec() { return Util.blankIfNull(expandKey("selectedFont")); }

    public int getMaxLines() { return Util.zeroIfNotValid(expandKey("textMaxLines")); }

    public int getShadowOffsetX()
    {
        return Util.zeroIfNotValid(expandKey("shadowOffsetX"));
    }

    public int getShadowOffsetY()
    {
        return Util.zeroIfNotValid(expandKey("shadowOffsetY"));
    }

    public int getShadowColor()
    {
        return Util.parseColor(expandKey("shadowColor"));
    }

    /**
     * Combines the horizontal and vertical gravity bits. For example, textHAlign "Center" with
     * textVAlign "Bottom" gives CENTER_HORIZONTAL | BOTTOM. Missing or unrecognised values give
     * LEFT | TOP, since matching is exact and case-sensitive.
     */
    public int getAlignment()
    {
        return getHAlign() | getVAlign();
    }

    private int getHAlign()
    {
        String alignment = Util.blankIfNull(expandKey("textHAlign"));
        return alignment.equals("Center") ? Gravity.CENTER_HORIZONTAL :
                alignment.equals("Right") ? Gravity.RIGHT :
                        Gravity.LEFT;
    }

    private int getVAlign()
    {
        String alignment = Util.blankIfNull(expandKey("textVAlign"));
        return alignment.equals("Center") ? Gravity.CENTER_VERTICAL :
                alignment.equals("Bottom") ? Gravity.BOTTOM :
                        Gravity.TOP;
    }

    public boolean disableEllipsis()
    {
        return Util.getBool(expandKey("disableEllipsis"));
    }
}
