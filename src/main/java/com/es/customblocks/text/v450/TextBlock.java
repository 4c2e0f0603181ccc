/*
 * Reads a text block's settings through expandKey: text for a position, font, line limit, shadow
 * and alignment, turning missing values into blank strings, zero or null. Alignment combines one
 * horizontal and one vertical Gravity flag; only exact, case-sensitive "Center", "Right" or
 * "Bottom" select those, and anything else falls back to left and top.
 */
package com.es.customblocks.text.v450;

import android.view.Gravity;

import com.elrevio.AppResource;
import com.elrevio.models.blocks.Block;
import com.elrevio.models.other.FontSpec;
import com.elrevio.util.Util;

public class TextBlock extends Block {

  @Override
  public String getType() {
    return "textV4.50";
  }

  public boolean disableEllipsis() {
    return Util.getBool(expandKey("disableEllipsis"));
  }

  @Override public Class getSettingClass() {
    return null;
  }

  /**
   * Only the text is expanded with a position; every other key uses the one-argument expandKey.
   */
  public String getText(String currentPosition) {
    return Util.blankIfNull(expandKey("text", currentPosition));
  }

  @Override
  public int getDefaultHeight() {
    return AppResource.getInstance().getScaledDimension(44);
  }

  /**
   * Returns null rather than a default spec when no font is set, so callers must check.
   */
  public FontSpec getFontSpec() {
    String font = expandKey("font");
    FontSpec fontSpec = null;
    if (font != null) {
      fontSpec = new FontSpec(font);
    }
    return fontSpec;
  }

  public String stringFontSpec() {
    return Util.blankIfNull(expandKey("font"));
  }

  public int getMaxLines(){
    return Util.zeroIfNotValid(expandKey("maxLines"));
  }

  public int getShadowOffsetX() {
    return Util.zeroIfNotValid(expandKey("shadowOffsetX"));
  }

  public int getShadowOffsetY() {
    return Util.zeroIfNotValid(expandKey("shadowOffsetY"));
  }

  public int getShadowColor() {
    return Util.parseColor(expandKey("shadowColor"));
  }

  public int getAlignment() {
    return getHorizontalAlignment() | getVerticalAlignment();
  }

  private int getHorizontalAlignment() {
    String alignment = Util.blankIfNull(expandKey("alignment"));
    return alignment.equals("Center") ? Gravity.CENTER_HORIZONTAL :
        alignment.equals("Right") ? Gravity.RIGHT :
            Gravity.LEFT;
  }

  private int getVerticalAlignment() {
    String alignment = Util.blankIfNull(expandKey("verticalAlignment"));
    return alignment.equals("Center") ? Gravity.CENTER_VERTICAL :
        alignment.equals("Bottom") ? Gravity.BOTTOM :
            Gravity.TOP;
  }
}
