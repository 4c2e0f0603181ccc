/*
 * Supplies the text input block's configuration from its attributes, each getter reading one key
 * through expandKey and converting it in one of four ways: strings are blanked when missing, fonts
 * become null, flags go through Util.getBool, and the length goes through Util.zeroIfNotValid.
 * Values are read on every call, so TextInputController sees the current attribute value each time
 * it asks.
 */
package com.es.customblocks.textinput.v420;

import com.elrevio.models.blocks.Block;
import com.elrevio.models.other.FontSpec;
import com.elrevio.util.Util;

/**
 * TextInputBlock. Used by Text Input Block to represent block configuration details.
 */
public class TextInputBlock extends Block {

    /*
     * "keyboardType" is compared against "Numeric" to select the numeric keyboard.
     * Other attributes may be any string or a dictionary value specified like this "{key}".
     */

    @Override
    public String getType() {
        return "textInputV4.20";
    }

    @Override
    public Class getSettingClass() {
        return null;
    }

    public String getPrompt() {
        return Util.blankIfNull(expandKey("prompt"));
    }

    public FontSpec getPromptFontSpec() {
        String promptFontSpecString = expandKey("promptFont");
		// A missing promptFont yields null instead of a FontSpec, and the controller's
		// createLabelField takes that as the cue to use the default text height.
		return promptFontSpecString != null ? new FontSpec(promptFontSpecString) : null;
	}

	public int getPromptBackgroundColor() {

		return Util.parseColor(expandKey("promptBackgroundColor"));
	}

	public String getPromptBackgroundImage() {
        return expandKey("promptBackgroundImage");
    }

    public String getPromptBackgroundImageSelected() {
        return expandKey("promptBackgroundImageSelected");
    }

    public boolean getRequiresInput() {
        return Util.getBool(expandKey("requireInput"));
    }

    public String getText() {
        return Util.blankIfNull(expandKey("text"));
    }

    public FontSpec getFontSpec() {
        String fontSpecString = expandKey("textFont");
		return fontSpecString != null ? new FontSpec(fontSpecString) : null;
	}

    public String getPlaceHolder() {
        return Util.blankIfNull(expandKey("placeholder"));
    }

    public FontSpec getPlaceholderFontSpec() {
        String fontSpecString = expandKey("placeholderFont");
		return fontSpecString != null ? new FontSpec(fontSpecString) : null;
	}

    public int getMaximumLength() {
        // A missing or non-numeric maximumLength gives 0, which the controller reads as "no length
        // limit" and installs no filter.
        return Util.zeroIfNotValid(expandKey("maximumLength"));
    }

    public String getResultKey() {
        return Util.blankIfNull(expandKey("resultKey"));
    }

    public boolean showsKeyboard() {
        return Util.getBool(expandKey("showKeyboard"));
    }

    public boolean hasNumericKeyboard() {
        // The match is case-sensitive, so "numeric" keeps the standard keyboard; blankIfNull stops
        // a missing keyboardType from causing a null dereference.
        return Util.blankIfNull(expandKey("keyboardType")).equals("Numeric");
    }

    public boolean isPasswordField() {
        return Util.getBool(expandKey("passwordInput"));
    }

    public boolean saveOnChange() {
        return Util.getBool(expandKey("saveOnChange"));
    }
}
