/*
 * Builds the label for a text block: getViewLayout picks a plain or ellipsizing text view and
 * applies alignment, line limits, tap handling, font and shadow, while refreshView later sets the
 * text. Text with markup is rendered to HTML with the block's font prepended, at the size saved
 * from the font spec. Both methods register a one-shot layout listener that caps lines to what
 * fits the label's height; refreshView does nothing until getViewLayout has created the label.
 */
package com.es.customblocks.text.v450;

import android.graphics.Color;
import android.os.Build;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.TextView;

import com.elrevio.AppViewControllerActivity;
import com.elrevio.controllers.blocks.BlockViewController;
import com.elrevio.models.blocks.Block;
import com.elrevio.models.other.FontSpec;
import com.elrevio.util.Html;
import com.elrevio.util.RenderTextUtil;
import com.elrevio.views.EllipsizingTextView;

public class TextController extends BlockViewController {

  private TextView mLabel;
  /**
   * Stays 0 when the block has no font; passed to Html.fromHtml for styled text.
   */
  private int mDefaultTextFontSize;

  public TextController(Block block) {
    super(block);
  }

  @Override
  public View getViewLayout(AppViewControllerActivity context) {
    return getViewLayout(context, false);
  }

  @Override
  public View getViewLayout(final AppViewControllerActivity context, boolean usedInListContainer) {
    final TextBlock block = (TextBlock) this.block;

    // EllipsizingTextView is used only below Ice Cream Sandwich and only when ellipsis is not
    // disabled.
    if (block.disableEllipsis() || Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH){
      mLabel = new TextView(context);
    }
    else{
      mLabel = new EllipsizingTextView(context);
    }

    mLabel.setGravity(block.getAlignment());
    int maxLines = block.getMaxLines();
    // A maxLines of 0, returned for missing or invalid input, leaves the line count unlimited
    // here.
    if (maxLines > 0) {
      if (maxLines == 1) {
        mLabel.setSingleLine();
      } else {
        // Max lines will be ignored if we set single line mode
        mLabel.setSingleLine(false);
        mLabel.setMaxLines(maxLines);
      }
      if (!block.disableEllipsis()){
        mLabel.setEllipsize(TextUtils.TruncateAt.END);
      }
    }

    if (!usedInListContainer && block.handlesEvent("tap")) {
      mLabel.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(final View v) {
          eventTriggered();
          block.handleEvent(context, "tap", v, block.isDisableDoubleTap());
        }
      });
    }

    FontSpec fontSpec= block.getFontSpec();
    if (fontSpec != null) {
      mDefaultTextFontSize = fontSpec.getPointSize();
      mLabel.setTextSize(mDefaultTextFontSize);
      mLabel.setTypeface(fontSpec.getTypeface(), fontSpec.getStyle());
      // A zero color from the font spec falls back to white.
      mLabel.setTextColor((fontSpec.getColor() == 0) ? Color.WHITE: fontSpec.getColor());
    }
    setViewTreeObserver();

    int shadowColor = block.getShadowColor();
    if (shadowColor != 0) {
      mLabel.setShadowLayer(1, block.getShadowOffsetX(), block.getShadowOffsetY(), shadowColor);
    }

    setLayoutBackground(context, mLabel, block);
    return mLabel;
  }

  @Override
  public void refreshView() {
    if (mLabel != null) {
      setViewTreeObserver();
      String orgText = ((TextBlock) block).getText(getCurrentPositionFromEventListener());
      String formattedText = RenderTextUtil.getHtmlFromTextMarkup(orgText);
      // Output equal to the input means the text had no markup, so it is set as plain text.
      if (orgText.equals(formattedText)) {
        mLabel.setText(orgText);
      } else {
        // Prepended so the styled HTML uses the block's font; with no font set, the spec inside is
        // blank.
        String font = String.format("{{font %s}}", ((TextBlock) block).stringFontSpec());
        String styledHtml = RenderTextUtil.getHtmlFromTextMarkup(String.format("%s %s", font, orgText));
        mLabel.setText(Html.fromHtml(styledHtml, mDefaultTextFontSize));
      }
    }
  }

  private void setViewTreeObserver() {
    // Once laid out, limit the line count to what fits in the label's height
    ViewTreeObserver vto = mLabel.getViewTreeObserver();
    vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
      @Override
      public void onGlobalLayout() {
        // Also cap off the value if maxLines is set.
        int newMaxLines = mLabel.getHeight() / mLabel.getLineHeight();
        int maxLines = ((TextBlock) block).getMaxLines();
        if (maxLines > 0 && newMaxLines > maxLines) {
          newMaxLines = maxLines;
        }
        if (newMaxLines > 0) {
          mLabel.setMaxLines(newMaxLines);
        }

        // Removing itself stops recomputation on every later layout pass; each refresh adds a
        // fresh listener.
        mLabel.getViewTreeObserver().removeGlobalOnLayoutListener(this);
      }
    });
  }
}
