/*
 * Builds a vertical layout holding an optional prompt label above a single-line EditText, styling
 * both from the TextInputBlock getters. getViewLayout must run before refreshView, which uses the
 * field it creates and copies the block's text into it. Entered text is stored in the dictionary
 * under resultKey whenever the field loses focus and on every edit when saveOnChange is set. It is
 * also stored on Done, Enter or D-pad center through handleEvent, which then fires the block's
 * "done" event, or shows an alert instead when the field is empty.
 */
package com.es.customblocks.textinput.v420;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.StateListDrawable;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextWatcher;
import android.text.method.PasswordTransformationMethod;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.elrevio.AppViewControllerActivity;
import com.elrevio.R;
import com.elrevio.controllers.blocks.BlockViewController;
import com.elrevio.managers.DictMgr;
import com.elrevio.models.blocks.Block;
import com.elrevio.models.other.FontSpec;
import com.elrevio.util.AppImage;
import com.elrevio.util.Util;

/**
 * TextInputController. Handles View portion of TextInputBlock using an EditText with an optional label.
 */
public class TextInputController extends BlockViewController {

	/**
	 * Identifier handed to showDialog for the empty-input alert.
	 */
	private static final int DIALOG_ALERT = 500;

	protected TextInputBlock mBlock;

	protected TextView mLabelTextView;
	protected EditText mUserInputFieldEditTextView;

	/**
	 * Creates the controller for the given block.
	 * 
	 * @param block
	 */
	public TextInputController(Block block) {
		super(block);
        // The cast fails with ClassCastException for any block that is not a TextInputBlock.
        mBlock = (TextInputBlock) block;
	}

	@Override
	public Class getBlockClass() {
		return TextInputBlock.class;
	}

	/**
	 * Builds the view for this block.
	 * 
	 * @param context
	 * @return View
	 */
	@Override
	public View getViewLayout(AppViewControllerActivity context) {

		// Kept for handleEvent and the change watcher, which run later and need the activity.
		mContext = context;
		mUserInputFieldEditTextView = new EditText(context);
		mUserInputFieldEditTextView.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.FILL_PARENT, FrameLayout.LayoutParams.FILL_PARENT));
		mUserInputFieldEditTextView.setImeOptions(EditorInfo.IME_ACTION_DONE);
		mUserInputFieldEditTextView.setSingleLine();

		// set font
		FontSpec fontSpec = mBlock.getFontSpec();
		int iMaxHt = 0;
		if (fontSpec != null) {
			mUserInputFieldEditTextView.setTextSize(fontSpec.getPointSize());
			mUserInputFieldEditTextView.setTypeface(fontSpec.getTypeface(), fontSpec.getStyle());
			int tmpColor = fontSpec.getColor();
			// A font color of 0 is taken as unset and replaced by opaque black.
			if (tmpColor == 0) {
				mUserInputFieldEditTextView.setTextColor(Color.BLACK);
			} else {
				mUserInputFieldEditTextView.setTextColor(fontSpec.getColor());
			}
			// Pinning both the layout height and the maximum height to the measured font height
			// keeps the single-line field from growing; getLayoutParams is non-null because params
			// were set just above.
			iMaxHt = Util.calculateFontHeight(mUserInputFieldEditTextView);
			mUserInputFieldEditTextView.getLayoutParams().height = iMaxHt;
			mUserInputFieldEditTextView.setMaxHeight(iMaxHt);
		} else {
			// Do a "default" font calculation
			iMaxHt = getDefaultTextBoxTextHeight();
			mUserInputFieldEditTextView.getLayoutParams().height = iMaxHt;
			mUserInputFieldEditTextView.setMaxHeight(iMaxHt);
		}

		// set background image
		String imagePath = mBlock.getPromptBackgroundImage();
		if (imagePath != null) {
			String selectedImagePath = mBlock.getPromptBackgroundImageSelected();

			StateListDrawable d;
			// With no selected image the single-drawable overload is used; otherwise the selected
			// image is passed for both remaining state drawables.
			if (selectedImagePath == null) {
				d = AppImage.getStateListDrawable(context, AppImage.getImageWithPath(imagePath), imagePath);
			} else {
				d = AppImage.getStateListDrawable(context, new BitmapDrawable(AppImage.getImageWithPath(imagePath)), new BitmapDrawable(
						AppImage.getImageWithPath(selectedImagePath)), new BitmapDrawable(AppImage.getImageWithPath(selectedImagePath)));
			}
			mUserInputFieldEditTextView.setBackgroundDrawable(d);
		}

		// set placeholder text
		mUserInputFieldEditTextView.setHint(mBlock.getPlaceHolder());
		FontSpec placeholderFontSpec = mBlock.getPlaceholderFontSpec();
		if (placeholderFontSpec != null) {
			mUserInputFieldEditTextView.setHintTextColor(placeholderFontSpec.getColor());
		}

		// set Numeric decimal Keyboard
		if (mBlock.hasNumericKeyboard()) {
			mUserInputFieldEditTextView.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
		}

		// password field
		if (mBlock.isPasswordField()) {
			// Runs after the numeric branch, so when both options are set this setInputType
			// replaces the numeric input type.
			mUserInputFieldEditTextView.setTransformationMethod(new PasswordTransformationMethod());
			mUserInputFieldEditTextView.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS
					| InputType.TYPE_TEXT_VARIATION_PASSWORD);
		}

		// set max char length
		int nMax = ((TextInputBlock) block).getMaximumLength();
		// setFilters replaces any existing filters; with a limit of 5, typing or pasting beyond 5
		// characters is truncated.
		if (nMax > 0) {
			InputFilter[] filterArray = new InputFilter[1];
			filterArray[0] = new InputFilter.LengthFilter(nMax);
			mUserInputFieldEditTextView.setFilters(filterArray);
		}

		// Adding event listeners
		mUserInputFieldEditTextView.setOnKeyListener(new View.OnKeyListener() {
			@Override
			public boolean onKey(View textBox, int keyCode, KeyEvent event) {
				// Enter and D-pad center submit the input once, on the key's release; the press is
				// taken without effect. Returning false for other keys lets the field handle them
				// normally.
				if ((keyCode == KeyEvent.KEYCODE_ENTER) || (keyCode == KeyEvent.KEYCODE_DPAD_CENTER)) {
					// For a press the expression is true, so the key is consumed without effect;
					// for the release it returns handleEvent's result, which is false when the
					// field is empty.
					return event.getAction() != KeyEvent.ACTION_UP || handleEvent((TextView) textBox);
				} else {
					return false;
				}
			}
		});

		mUserInputFieldEditTextView.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			public void onFocusChange(View textBox, boolean hasFocus) {
				// Unlike handleEvent, losing focus stores the text even when it is empty.
				if (hasFocus == false) { // lost focus
					// dismiss keyboard
					Util.dismissKeyboard(textBox);
					// store the entered string
					DictMgr.getInstance().setDictValue(mBlock.getResultKey(), ((TextView) textBox).getText().toString());
				} else { // acquired Focus, show the keyboard
					Util.showKeyboard(textBox);
				}
			}
		});

		mUserInputFieldEditTextView.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			public boolean onEditorAction(TextView textBox, int actionId, KeyEvent event) {
				// Matches the IME_ACTION_DONE option set on the field, so the keyboard's Done
				// button submits the input.
				if (actionId == EditorInfo.IME_ACTION_DONE) {
					return handleEvent(textBox);
				} else {
					return false;
				}
			}
		});

		// The watcher is only added when one of the two features is on; both flags are read again
		// on every change.
		if (mBlock.handlesEvent("change") || mBlock.saveOnChange()) {
			mUserInputFieldEditTextView.addTextChangedListener(new TextWatcher() {
				@Override
                public void afterTextChanged(Editable s) {
                    if (mBlock.saveOnChange()) {
                        DictMgr.getInstance().setDictValue(mBlock.getResultKey(), mUserInputFieldEditTextView.getText().toString());
                    }
                    if (mBlock.handlesEvent("change")) {
                        TextInputController.this.block.handleEvent(mContext, "change", mUserInputFieldEditTextView);
                    }
                }

                @Override
				public void beforeTextChanged(CharSequence s, int start, int count, int after) {
				}

				@Override
				public void onTextChanged(CharSequence s, int start, int before, int count) {
				}
			});
		}

		LinearLayout layout = new LinearLayout(context);
		layout.setOrientation(LinearLayout.VERTICAL);
		setLayoutBackground(context, layout, mBlock);

		// Set default keyboard state
		if (mBlock.showsKeyboard() == false) {
			// Letting the container take focus in touch mode is meant to keep focus, and so the
			// focus listener's keyboard, off the field.
			layout.setFocusable(true);
			layout.setFocusableInTouchMode(true);
		}
		// set the Label
		if (mBlock.getPrompt().length() > 0) {
			mLabelTextView = createLabelField(context, mBlock);
			mLabelTextView.setBackgroundColor(mBlock.getPromptBackgroundColor());
			// Add TextView element
			layout.addView(mLabelTextView);
		}

		// Add EditText element
		layout.addView(mUserInputFieldEditTextView);

		return layout;
	}

	/**
	 * Follows the same font, black-fallback and fixed-height rules as the input field, but uses
	 * the prompt font.
	 */
	static TextView createLabelField(Context inCtx, TextInputBlock inBlock) {
		TextView retLabel;
		FontSpec labelFmt;

		retLabel = new TextView(inCtx);
		retLabel.setText(inBlock.getPrompt());

		// set font
		retLabel.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.FILL_PARENT, FrameLayout.LayoutParams.FILL_PARENT));

		retLabel.setImeOptions(EditorInfo.IME_ACTION_DONE);
		retLabel.setSingleLine();

		labelFmt = inBlock.getPromptFontSpec();
		int intMaxHt = 0;
		if (labelFmt != null) {
			retLabel.setTextSize(labelFmt.getPointSize());
			retLabel.setTypeface(labelFmt.getTypeface(), labelFmt.getStyle());
			int tmpColor = labelFmt.getColor();
			if (tmpColor == 0) {
				retLabel.setTextColor(Color.BLACK);
			} else {
				retLabel.setTextColor(labelFmt.getColor());
			}

			// calculate maximum text height
			intMaxHt = Util.calculateFontHeight(retLabel);
			retLabel.getLayoutParams().height = intMaxHt;
			retLabel.setMaxHeight(intMaxHt);

		} else {
			// Do a "default" font calculation
			int iMaxHtNoFmt = getDefaultTextBoxTextHeight();
			retLabel.getLayoutParams().height = iMaxHtNoFmt;
			retLabel.setMaxHeight(iMaxHtNoFmt);
		}

		return retLabel;
	}

	/**
	 * Refresh view
	 */
	@Override
	public void refreshView() {

		// show soft keyboard
		if (mBlock.showsKeyboard()) {
			// Taking focus triggers the focus listener, which shows the keyboard.
			mUserInputFieldEditTextView.requestFocus();
			mUserInputFieldEditTextView.requestFocusFromTouch();
		}

		String text = mBlock.getText();
		Editable editable = mUserInputFieldEditTextView.getText();
		String curText;
		if (editable == null) {
			curText = "";
		} else {
			curText = editable.toString();
		}
		// The text is only replaced when it differs, because setText resets the cursor and, with a
		// watcher installed, fires "change" and the saveOnChange store.
		if (curText.equals(text) == false) {
			mUserInputFieldEditTextView.setText(text);
			if (text.length() > 0) {
				// Moves the cursor to the end; for "abc" the selection becomes 3.
				mUserInputFieldEditTextView.setSelection(text.length());
			}
		}
	}

	private boolean handleEvent(final TextView textBox) {

		// The result goes back to the key and editor listeners; true marks the action as consumed.
		boolean retVal = true;

		// empty input shows an alert
		if (textBox.getText().length() > 0) {
			// store input into resultKey
			DictMgr.getInstance().setDictValue(mBlock.getResultKey(), textBox.getText().toString());

			// The value is stored first, so a "done" handler that reads resultKey from the
			// dictionary sees the new text.
			mBlock.handleEvent(mContext, "done", textBox);

            Util.dismissKeyboard(textBox);
		} else {
			AlertDialog alert = new AlertDialog.Builder(mContext, AlertDialog.THEME_DEVICE_DEFAULT_LIGHT).setMessage("Please input some text.")
					.setPositiveButton(R.string.alert_dialog_ok, new DialogInterface.OnClickListener() {

						public void onClick(DialogInterface dialog, int whichButton) {
							dialog.dismiss();
							Util.dismissKeyboard(textBox);
						}
					}).create();

			// The empty-input branch leaves the dictionary untouched and returns false.
			showDialog(mContext, DIALOG_ALERT, alert);
			// set return flag
			retVal = false;
		}

		return retVal;
	}
}
