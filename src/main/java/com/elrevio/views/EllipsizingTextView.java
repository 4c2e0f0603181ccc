package com.elrevio.views;

import android.content.Context;
import android.graphics.Canvas;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextUtils;
import android.widget.TextView;

/**
 * TextView that ends text cut off by its line limit with an ellipsis, also for more than one line
 * (platforms before ICS only ellipsize single lines). The full text is kept; before drawing, the
 * shown text is trimmed word by word, then character by character, until it and the ellipsis fit
 * in the maximum number of lines.
 */
public class EllipsizingTextView extends TextView {
    private static final String ELLIPSIS = "\u2026";

    private boolean mIsStale;
    private boolean mProgrammaticChange;
    private CharSequence mFullText;
    private int mMaxLines = -1;
    private float mLineSpacingMultiplier = 1.0f;
    private float mLineAdditionalVerticalPadding = 0.0f;

    public EllipsizingTextView(Context context) {
        super(context);
    }

    @Override
    public void setMaxLines(int maxLines) {
        super.setMaxLines(maxLines);
        mMaxLines = maxLines;
        mIsStale = true;
    }

    @Override
    public int getMaxLines() {
        return mMaxLines;
    }

    @Override
    public void setSingleLine(boolean singleLine) {
        super.setSingleLine(singleLine);
        if (singleLine) {
            mMaxLines = 1;
        }
        mIsStale = true;
    }

    @Override
    public void setLineSpacing(float add, float mult) {
        mLineAdditionalVerticalPadding = add;
        mLineSpacingMultiplier = mult;
        super.setLineSpacing(add, mult);
        mIsStale = true;
    }

    @Override
    protected void onTextChanged(CharSequence text, int start, int before, int after) {
        super.onTextChanged(text, start, before, after);
        if (!mProgrammaticChange) {
            mFullText = text;
            mIsStale = true;
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        if (w != oldw) {
            mIsStale = true;
        }
    }

    @Override
    public void setPadding(int left, int top, int right, int bottom) {
        super.setPadding(left, top, right, bottom);
        mIsStale = true;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (mIsStale) {
            resetText();
        }
        super.onDraw(canvas);
    }

    /**
     * Puts the (possibly trimmed) full text into the view.
     */
    private void resetText() {
        mIsStale = false;
        if (mFullText == null) {
            return;
        }
        CharSequence workingText = mFullText;
        boolean ellipsized = false;
        int maxLines = getMaxLines();
        int width = getWidth() - getCompoundPaddingLeft() - getCompoundPaddingRight();
        if (maxLines > 0 && width > 0) {
            Layout layout = createWorkingLayout(workingText, width);
            if (layout.getLineCount() > maxLines) {
                String text = mFullText.toString();
                // Cut at the end of the last allowed line, then drop words until the ellipsis fits.
                text = text.substring(0, layout.getLineEnd(maxLines - 1)).trim();
                while (createWorkingLayout(text + ELLIPSIS, width).getLineCount() > maxLines) {
                    int lastSpace = text.lastIndexOf(' ');
                    if (lastSpace > 0) {
                        text = text.substring(0, lastSpace).trim();
                    } else if (text.length() > 0) {
                        text = text.substring(0, text.length() - 1);
                    } else {
                        break;
                    }
                }
                workingText = text + ELLIPSIS;
                ellipsized = true;
            }
        }
        if (ellipsized || !TextUtils.equals(workingText, getText())) {
            mProgrammaticChange = true;
            try {
                setText(workingText);
            } finally {
                mProgrammaticChange = false;
            }
        }
    }

    @SuppressWarnings("deprecation")
    private Layout createWorkingLayout(CharSequence workingText, int width) {
        return new StaticLayout(workingText, getPaint(), width, Layout.Alignment.ALIGN_NORMAL,
                mLineSpacingMultiplier, mLineAdditionalVerticalPadding, false);
    }
}
