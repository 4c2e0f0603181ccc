/*
 * Builds and drives the view for a ButtonBlock: a FrameLayout stacking an image button, an
 * optional rounded border and a text label. It adds press and toggle behaviour that swaps between
 * default and selected image and text, and fires the block's "tap", "buttonDown" and "buttonUp"
 * events. refreshView writes into mImageButton and mButtonLabelTextView, which only getViewLayout
 * creates, so getViewLayout must run first. refreshView loads bitmaps and parsed label texts into
 * fields that the touch listener reads later, so a press shows whatever the last refresh stored.
 * Toggle state lives in mToggleState and is set back to off on each refresh.
 */
package com.es.customblocks.button.v540;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.text.Spanned;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.elrevio.AppViewControllerActivity;
import com.elrevio.controllers.blocks.BlockViewController;
import com.elrevio.managers.LogMgr;
import com.elrevio.models.blocks.Block;
import com.elrevio.models.other.FontSpec;
import com.elrevio.util.AppImage;
import com.elrevio.util.Html;
import com.elrevio.util.RenderTextUtil;
import com.elrevio.views.EllipsizingTextView;
import com.elrevio.views.ImageButton2;

public class ButtonController extends BlockViewController
{
    private final String TAG = ButtonController.class.getSimpleName();
    /**
     * Size passed to Html.fromHtml when a label is built through font markup rather than used as
     * plain HTML.
     */
    protected final int DEFAULT_FONT_SIZE = 14;

    protected Bitmap mDefaultImageBmp;
    protected Bitmap mOptionalSelectedImageBmp;
    /**
     * Flipped on every finger-up of a toggle button and reset to false by refreshView.
     */
    protected boolean mToggleState;
    protected Spanned mDefaultText = null;
    protected Spanned mSelectedText = null;
    protected ImageButton2 mImageButton;
    protected TextView mButtonLabelTextView = null;

    public ButtonController(Block inBlock)
    {
        super(inBlock);
    }

    @Override
    public ButtonBlock getBlock()
    {
        return (ButtonBlock)super.getBlock();
    }

    /**
     * Non-toggle buttons get a state-list drawable made from the default bitmap, with the selected
     * bitmap's drawable (or null) passed for both remaining states. Toggle buttons show only the
     * default bitmap and keep the selected one in a field for the touch listener to swap in.
     */
    @Override
    public void refreshView()
    {
        // refresh text label
        refreshViewForTextLabel();

        // refresh images
        mToggleState = false;
        mDefaultImageBmp = null;
        mOptionalSelectedImageBmp = null;
        String upImg = getBlock().getDefaultImage();

        if (!TextUtils.isEmpty(upImg))
        {
            mDefaultImageBmp = AppImage.getImageWithPath(upImg);
            String tmpSelectedImgString = getBlock().getSelectedImage();
            if (!getBlock().toggles())
            {
                // A non-toggle button whose default image fails to load returns here, keeping its
                // previous drawable and skipping the missing-images log below.
                if (mDefaultImageBmp == null) {
                     return;
                }
                mOptionalSelectedImageBmp = AppImage.getImageWithPath(tmpSelectedImgString);
                BitmapDrawable downState = null;

                if (mOptionalSelectedImageBmp != null) {
                    downState = new BitmapDrawable(mContext.getResources(), mOptionalSelectedImageBmp);
                }
                Drawable res = AppImage.getStateListDrawableButton402(mContext, new BitmapDrawable(mContext.getResources(), mDefaultImageBmp), downState, downState);

                mImageButton.setImageDrawable(res);
                mImageButton.setCropGravity(getBlock().getDefaultImageCrop(), getBlock().getDefaultImageGravity());
            }
            else
            {
                // Toggle
                if(!TextUtils.isEmpty(tmpSelectedImgString)){
                    mOptionalSelectedImageBmp = AppImage.getImageWithPath(tmpSelectedImgString);
                }
                else{
                    // With no selected image configured, the default path is loaded again as the
                    // on-state bitmap, so a toggle whose image loads always has something to swap
                    // in.
                    mOptionalSelectedImageBmp = AppImage.getImageWithPath(upImg);
                }
                if (mDefaultImageBmp != null)
                {
                    mImageButton.setCropGravity(getBlock().getDefaultImageCrop(), getBlock().getDefaultImageGravity());
                    mImageButton.setImageBitmap(mDefaultImageBmp);
                }
            }
            if ((mDefaultImageBmp == null) && (mOptionalSelectedImageBmp == null)) {
                LogMgr.error(TAG, "Missing up and down images");
            }
        }
        else{
            LogMgr.warn(TAG, "Up Image should never be empty");
        }
    }

    /**
     * Labels of length 0 or 1 are skipped, leaving mDefaultText and mSelectedText as they were.
     * When getHtmlFromTextMarkup leaves the text unchanged, it is parsed as plain HTML. Otherwise
     * a {{font ...}} prefix from the block's font spec is added before converting, and the result
     * is parsed with DEFAULT_FONT_SIZE. Only the default text is put into the label here; the
     * selected text waits for the touch listener.
     */
    private void refreshViewForTextLabel()
    {
        // refresh default text label
        String tmpDefaultTextLabel = ((ButtonBlock)block).getDefaultText(getCurrentPositionFromEventListener());
        if (null != tmpDefaultTextLabel && (tmpDefaultTextLabel.length() > 1))
        {
            fixEllipsisBug();
            String formatText = RenderTextUtil.getHtmlFromTextMarkup(tmpDefaultTextLabel);
            if (tmpDefaultTextLabel.equals(formatText))
            {
                mButtonLabelTextView.setText(tmpDefaultTextLabel);
                mDefaultText = Html.fromHtml(tmpDefaultTextLabel);
            }
            else
            {
                // String.format uses the FontSpec's toString, so the markup depends on how
                // FontSpec prints itself.
                String font = (String.format("{{font %s}}", ((ButtonBlock) block).getDefaultFontSpec()));
                mDefaultText = Html.fromHtml(RenderTextUtil.getHtmlFromTextMarkup(String.format("%s %s", font, tmpDefaultTextLabel)), DEFAULT_FONT_SIZE);
                mButtonLabelTextView.setText(mDefaultText);
            }
        }

        // refresh selected text label
        String tmpSelectedTextLabel = ((ButtonBlock)block).getSelectedText(getCurrentPositionFromEventListener());
        if (null != tmpSelectedTextLabel && (tmpSelectedTextLabel.length() > 1))
        {
            fixEllipsisBug();
            String formatSelectedText = RenderTextUtil.getHtmlFromTextMarkup(tmpSelectedTextLabel);
            if (tmpSelectedTextLabel.equals(formatSelectedText))
            {
                mSelectedText = Html.fromHtml(tmpSelectedTextLabel);
            }
            else{
                String font = (String.format("{{font %s}}", ((ButtonBlock) block).getSelectedFontSpec()));
                mSelectedText = Html.fromHtml(RenderTextUtil.getHtmlFromTextMarkup(String.format("%s %s", font, tmpSelectedTextLabel)), DEFAULT_FONT_SIZE);
            }
        }
    }

    /**
     * A plain click listener is used only when the button neither toggles nor handles buttonDown
     * or buttonUp; any one of those switches to the raw touch listener below.
     */
    @Override
    public View getViewLayout(final AppViewControllerActivity inViewControllerActivity)
    {
        mImageButton = new ImageButton2(inViewControllerActivity);
        mImageButton.setPadding(0, 0, 0, 0);
        mImageButton.setScaleType(ImageView.ScaleType.CENTER);
        mImageButton.setCropGravity(getBlock().getDefaultImageCrop(), getBlock().getDefaultImageGravity());
        mImageButton.setBackgroundDrawable(null);

        // If there is special functionality for this button then add touch handling
        if (!getBlock().toggles() &&
                !getBlock().handlesEvent("buttonDown") &&
                !getBlock().handlesEvent("buttonUp"))
        {
            mImageButton.setOnClickListener(new View.OnClickListener()
            {
                public void onClick(View inView)
                {
                	// In both listeners eventTriggered runs before each handleEvent call.
                	eventTriggered();
                	getBlock().handleEvent(mContext, "tap", inView, getBlock().isDisableDoubleTap());
                }
            });
        } else {
            // onTouch returns false, so the event is not consumed and the button's own touch
            // handling still runs after this listener.
            mImageButton.setOnTouchListener(new View.OnTouchListener()
            {
                public boolean onTouch(View inView, MotionEvent inMotionEvent)
                {
                    // pointer events are handled too for multi-touch
                    switch (inMotionEvent.getAction())
                    {
                        case MotionEvent.ACTION_DOWN :
                        case MotionEvent.ACTION_POINTER_DOWN :
                        {
                            // Non-toggle buttons show the selected state only while the finger is
                            // down; toggle buttons ignore the down event and act on release.
                            if (!getBlock().toggles())
                            {
                                if (mOptionalSelectedImageBmp != null) {
                                    mImageButton.setImageBitmap(mOptionalSelectedImageBmp);
                                    mImageButton.setCropGravity(getBlock().getSelectedImageCrop(), getBlock().getSelectedImageGravity());
                                }

                                if (mSelectedText != null)
                                {
                                    setTextViewToFontSpec(mButtonLabelTextView, getBlock().getSelectedFontSpec());
                                    mButtonLabelTextView.setText(mSelectedText);
                                }
                                //fire button event
                                if (getBlock().handlesEvent("buttonDown"))
                                {
                                	eventTriggered();
                                    getBlock().handleEvent(mContext, "buttonDown", inView);
                                }
                            }
                            break;
                        }
                        case MotionEvent.ACTION_UP :
                        case MotionEvent.ACTION_POINTER_UP :
                        {
                            if (getBlock().toggles())
                            {
                                // Each release flips the toggle. Off to on shows the selected
                                // image and text and fires buttonDown; on to off restores the
                                // defaults and fires buttonUp. So one tap fires only one of the
                                // two events, and a toggle alternates them.
                                mToggleState = !mToggleState;
                                if (mToggleState)
                                {
                                    // Text and font switch only together with the image, so a
                                    // toggle with no loaded selected bitmap changes neither on the
                                    // way on.
                                    if(mOptionalSelectedImageBmp != null)
                                    {
                                        mImageButton.setImageBitmap(mOptionalSelectedImageBmp);
                                        setTextViewToFontSpec(mButtonLabelTextView, getBlock().getSelectedFontSpec());
                                        mButtonLabelTextView.setText(mSelectedText);
                                        mImageButton.setCropGravity(getBlock().getSelectedImageCrop(), getBlock().getSelectedImageGravity());
                                    }
                                    //fire button event
                                    if (getBlock().handlesEvent("buttonDown"))
                                    {
                                    	eventTriggered();
                                        getBlock().handleEvent(mContext, "buttonDown", inView);
                                    }
                                }
                                else
                                {
                                    if (mDefaultImageBmp != null)
                                    {
                                        mImageButton.setImageBitmap(mDefaultImageBmp);
                                        mImageButton.setCropGravity(getBlock().getDefaultImageCrop(), getBlock().getDefaultImageGravity());
                                    }
                                    if (null != mDefaultText)
                                    {
                                        setTextViewToFontSpec(mButtonLabelTextView, getBlock().getDefaultFontSpec());
                                        mButtonLabelTextView.setText(mDefaultText);
                                    }
                                    //fire button event
                                    if (getBlock().handlesEvent("buttonUp"))
                                    {
                                    	eventTriggered();
                                        getBlock().handleEvent(mContext, "buttonUp", inView);
                                    }
                                }
                            }
                            else
                            {
                                if (mDefaultImageBmp != null)
                                {
                                    mImageButton.setImageBitmap(mDefaultImageBmp);
                                    mImageButton.setCropGravity(getBlock().getDefaultImageCrop(), getBlock().getDefaultImageGravity());
                                }
                                if (mDefaultText != null)
                                {
                                    setTextViewToFontSpec(mButtonLabelTextView, getBlock().getDefaultFontSpec());
                                    mButtonLabelTextView.setText(mDefaultText);
                                }
                                //fire button event
                                if (getBlock().handlesEvent("buttonUp"))
                                {
                                	eventTriggered();
                                    getBlock().handleEvent(mContext, "buttonUp", inView);
                                }
                            }
                            break;
                        }
                    }
                    return false;
                }
            });
        }
        // FrameLayout draws later children on top, so the stacking order is image button, then
        // border, then label.
        final FrameLayout layout = new FrameLayout(inViewControllerActivity);
        layout.addView(mImageButton);

        setLayoutBackground(inViewControllerActivity, layout, getBlock());

        // The fill is transparent so only the stroke shows, using the scaled width and corner
        // radius and the parsed border color.
        if (getBlock().getBorderWidth() > 0)
        {
            GradientDrawable borderDrawable = new GradientDrawable();
            borderDrawable.setShape(GradientDrawable.RECTANGLE);
            borderDrawable.setStroke(getBlock().getBorderWidth(), getBlock().getBorderColor());
            borderDrawable.setCornerRadius(getBlock().getCornerRadius());
            borderDrawable.setColor(Color.TRANSPARENT);
            View borderView = new View(inViewControllerActivity);
            borderView.setBackgroundDrawable(borderDrawable);
            layout.addView(borderView);
        }

        mButtonLabelTextView = createTextView(inViewControllerActivity);
        layout.addView(mButtonLabelTextView);

        // Accessibility text starts as the selected text, is replaced by the default text when
        // that is non-empty, and by the block's ADA text when it has one; e.g. default "Play",
        // selected "Pause" and no ADA text give "Play".
        String tmpTalkBackString = getBlock().getSelectedText(getCurrentPositionFromEventListener());
        if (!"".equals(getBlock().getDefaultText(getCurrentPositionFromEventListener())))
        {
            tmpTalkBackString = getBlock().getDefaultText(getCurrentPositionFromEventListener());
        }
        if (block.hasADAText())
        {
            tmpTalkBackString = getBlock().getADAText();
        }

        // only the layout's content description is read by accessibility services
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
        {
            if (mImageButton != null)
            {
                mButtonLabelTextView.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
            }

            if (mButtonLabelTextView != null)
            {
                mImageButton.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
            }
        }
        layout.setContentDescription(tmpTalkBackString);
        return layout;
    }

    /**
     * A max-lines value of 0 or an invalid value leaves the line count and ellipsis untouched. A
     * value of 1 gives a single line, and larger values allow that many lines. In both cases an
     * end ellipsis is added unless the block disables it. The initial text is the selected text
     * for the current position; refreshViewForTextLabel puts in the default text when it finds
     * one.
     */
    private TextView createTextView(AppViewControllerActivity inViewControllerActivity)
    {
        TextView tmpDefaultTextView = new TextView(inViewControllerActivity);

        // EllipsizingTextView is used only on devices older than Ice Cream Sandwich that have
        // ellipsis enabled.
        if (getBlock().disableEllipsis() || Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH)
        {
            tmpDefaultTextView = new TextView(inViewControllerActivity);
        } else {
            // need to simulate textView with ellipsis for pre ICS devices
            tmpDefaultTextView = new EllipsizingTextView(inViewControllerActivity);
        }

        tmpDefaultTextView.setGravity(getBlock().getAlignment());
        int maxLines = getBlock().getMaxLines();
        if (maxLines > 0)
        {
            if (maxLines == 1)
            {
                tmpDefaultTextView.setSingleLine();
            }
            else
            {
                tmpDefaultTextView.setSingleLine(false);
                tmpDefaultTextView.setMaxLines(maxLines);
            }
            if (getBlock().disableEllipsis() == false)
            {
                tmpDefaultTextView.setEllipsize(TextUtils.TruncateAt.END);
            }
        }
        setTextViewToFontSpec(tmpDefaultTextView, getBlock().getDefaultFontSpec());
        int shadowColor = getBlock().getShadowColor();
        // A shadow color of 0 (transparent) means no shadow; any other color draws one with radius
        // 1 and the block's offsets, which are not scaled, unlike the border sizes.
        if (shadowColor != Color.TRANSPARENT){
            tmpDefaultTextView.setShadowLayer(1.0f, getBlock().getShadowOffsetX(), getBlock().getShadowOffsetY(), shadowColor);
        }
        tmpDefaultTextView.setText(getBlock().getSelectedText(getCurrentPositionFromEventListener()));
        setLayoutBackground(inViewControllerActivity, tmpDefaultTextView, getBlock());

        return tmpDefaultTextView;
    }

    /**
     * A null spec or view leaves the text unstyled, with only a log entry.
     */
    private void setTextViewToFontSpec(TextView inOutTextView, FontSpec inFontSpec)
    {
        if (inFontSpec == null)
            LogMgr.info("inFontSpec is null", "Won't attempt to change TextView font");
        else if (inOutTextView == null)
            LogMgr.error("inOutTextView is null", "Aborting");
        else
        {
            // --- point size
            int tmpFontSize = inFontSpec.getPointSize();
            // setTextSize with a plain number uses scaled pixels, so the spec's point size is
            // applied as sp. A spec color of 0 becomes white below.
            inOutTextView.setTextSize(tmpFontSize);

            // --- font
            inOutTextView.setTypeface(inFontSpec.getTypeface(), inFontSpec.getStyle());

            // --- color
            int tmpFontColor = inFontSpec.getColor() == 0? Color.WHITE : inFontSpec.getColor();
            inOutTextView.setTextColor(tmpFontColor);
        }
    }

    // After layout, limits the label's max lines to what fits into its height
    private void fixEllipsisBug()
    {
        // Adds a one-shot layout listener that runs after the next layout pass; each call adds
        // another listener, so a refresh that finds both labels registers two.
        ViewTreeObserver vto = mButtonLabelTextView.getViewTreeObserver();
        vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener()
        {
            @Override
            public void onGlobalLayout()
            {
                // Integer division keeps only whole lines: height 100 and line height 30 give 3. A
                // positive block maximum of 2 then caps this to 2. A result of 0, such as for a
                // zero-height view, leaves max lines unchanged. The listener then removes itself.
                int newMaxLines = mButtonLabelTextView.getHeight() / mButtonLabelTextView.getLineHeight();

                int maxLines = getBlock().getMaxLines();
                if (maxLines > 0)
                {
                    if (newMaxLines > maxLines)
                        newMaxLines = maxLines;
                }
                if (newMaxLines > 0)
                {
                    mButtonLabelTextView.setMaxLines(newMaxLines);
                }

                mButtonLabelTextView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
            }
        });
    }
}
