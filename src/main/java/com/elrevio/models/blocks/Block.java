package com.elrevio.models.blocks;

import android.app.Activity;
import android.graphics.Color;
import android.os.SystemClock;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;

import com.elrevio.controllers.blocks.AudioPlayerBlock;
import com.elrevio.managers.LogMgr;
import com.elrevio.models.other.EventHandler;
import com.elrevio.models.other.settings.Setting;
import com.elrevio.util.Template;
import com.elrevio.util.Util;
import com.es.customblocks.button.v540.ButtonBlock;
import com.es.customblocks.iteratinghtml.v410.IteratingHTMLBlock;
import com.es.customblocks.stack.v43.StackBlock;
import com.es.customblocks.text.v450.TextBlock;
import com.es.customblocks.textinput.v420.TextInputBlock;
import com.es.customlayouts.pattern.v428.PatternBlock;
import com.es.customlayouts.reveal.RevealBlock;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * A block of app.xml: a piece of a view (text, button, list ...) described by its attributes, its
 * settings (child entries) and its events. Each block type is a subclass naming its type in
 * getType(); the block's view is made by the controller of the same name in the same package
 * (XxxBlock -> XxxController, see BlockViewController.getControllerWithBlock).
 */
public class Block extends EventHandler {

	private static final String TAG = Block.class.getSimpleName();

	/**
	 * Events of a block that disables double taps are dropped when they come within this time of
	 * the last one handled.
	 */
	public static final long DOUBLE_TAP_INTERVAL_MS = 1000;

	/**
	 * The block classes getBlockWithAttributes chooses from, by their getType().
	 */
	private static final ArrayList<Class<? extends Block>> sBlockClasses = new ArrayList<Class<? extends Block>>();
	private static HashMap<String, Class<? extends Block>> sBlockClassesByType;

	static {
		sBlockClasses.add(TextBlock.class);
		sBlockClasses.add(ButtonBlock.class);
		sBlockClasses.add(TextInputBlock.class);
		sBlockClasses.add(StackBlock.class);
		sBlockClasses.add(IteratingHTMLBlock.class);
		sBlockClasses.add(PatternBlock.class);
		sBlockClasses.add(RevealBlock.class);
		sBlockClasses.add(MasterDetailBlock.class);
		sBlockClasses.add(ActionSheetBlock.class);
		sBlockClasses.add(DialogBlock.class);
		sBlockClasses.add(AudioPlayerBlock.class);
	}

	protected HashMap<String, String> mAttributesMap = new HashMap<String, String>();
	protected ArrayList<Setting> settings = new ArrayList<Setting>();
	private long mLastEventTime;

	public Block() {
	}

	private static synchronized HashMap<String, Class<? extends Block>> getBlockClassesByType() {
		if (sBlockClassesByType == null) {
			HashMap<String, Class<? extends Block>> byType = new HashMap<String, Class<? extends Block>>();
			for (Class<? extends Block> blockClass : sBlockClasses) {
				try {
					String type = blockClass.newInstance().getType();
					if (type != null) {
						byType.put(type, blockClass);
					}
				} catch (Exception e) {
					LogMgr.error(TAG, "Failed to load block class " + blockClass.getName(), e);
				}
			}
			sBlockClassesByType = byType;
		}
		return sBlockClassesByType;
	}

	/**
	 * Builds the block for an app.xml block element: the class whose getType() equals the "type"
	 * attribute (compared exactly, then ignoring case). An unknown type gives a plain Block, which
	 * has no controller and so shows nothing.
	 */
	public static Block getBlockWithAttributes(HashMap<String, String> attributesMap) {
		String type = (attributesMap == null) ? null : attributesMap.get("type");
		Class<? extends Block> blockClass = null;
		if (type != null) {
			HashMap<String, Class<? extends Block>> byType = getBlockClassesByType();
			blockClass = byType.get(type);
			if (blockClass == null) {
				for (String known : byType.keySet()) {
					if (known.equalsIgnoreCase(type.trim())) {
						blockClass = byType.get(known);
						break;
					}
				}
			}
		}
		Block block = null;
		if (blockClass != null) {
			try {
				block = blockClass.newInstance();
			} catch (Exception e) {
				LogMgr.error(TAG, "Failed to create block of type " + type, e);
			}
		} else {
			LogMgr.warn(TAG, String.format("Unknown block type: %s", type));
		}
		if (block == null) {
			block = new Block();
		}
		block.setAttributes(attributesMap);
		return block;
	}

	/**
	 * The given map itself is kept, not a copy.
	 */
	public void setAttributes(HashMap<String, String> attributesMap) {
		mAttributesMap = (attributesMap != null) ? attributesMap : new HashMap<String, String>();
	}

	/**
	 * The block type this class stands for, matched against the "type" attribute. The plain Block
	 * gives the attribute itself.
	 */
	public String getType() {
		return Util.blankIfNull(mAttributesMap.get("type"));
	}

	/**
	 * The class built for each of this block's setting elements (constructor taking the attribute
	 * HashMap); null when the block takes none.
	 */
	public Class getSettingClass() {
		return Setting.class;
	}

	public String getAttribute(String key) {
		return mAttributesMap.get(key);
	}

	/**
	 * The attribute with its templates expanded; null when the attribute is missing.
	 */
	public String expandKey(String key) {
		return Template.expand(mAttributesMap.get(key));
	}

	/**
	 * As expandKey, but data templates read the record at currentPosition (a block shown for one
	 * row of a list); a null or empty position is the plain expandKey.
	 */
	public String expandKey(String key, String currentPosition) {
		if (TextUtils.isEmpty(currentPosition)) {
			return expandKey(key);
		}
		return Template.expand(mAttributesMap.get(key), currentPosition);
	}

	public String getBlockID() {
		return mAttributesMap.get("id");
	}

	public String getName() {
		return Util.blankIfNull(mAttributesMap.get("name"));
	}

	public void addSetting(Setting setting) {
		if (setting != null) {
			settings.add(setting);
		}
	}

	public ArrayList<Setting> getSettings() {
		return settings;
	}

	/**
	 * AppParser marks the blocks of middle segments; nothing reads the mark.
	 */
	public void setIsMiddleBlock(boolean isMiddleBlock) {
	}

	/**
	 * The "height" attribute in scaled pixels; 0 when not given.
	 */
	public int getHeight() {
		return Util.getHeight(expandKey("height"));
	}

	/**
	 * The "width" attribute in scaled pixels; 0 when not given.
	 */
	public int getWidth() {
		return Util.getWidth(expandKey("width"));
	}

	/**
	 * The height used in a top or bottom segment when the block gives none.
	 */
	public int getDefaultHeight() {
		return ViewGroup.LayoutParams.WRAP_CONTENT;
	}

	/**
	 * The height to lay the block out with: its own height, else its default height.
	 */
	public int getLayoutHeight() {
		int height = getHeight();
		return height != 0 ? height : getDefaultHeight();
	}

	public boolean isHidden() {
		return Util.getBool(expandKey("hidden"));
	}

	// ---- background and look

	public int getFillColor() {
		return Util.parseColor(expandKey("fillColor"));
	}

	/**
	 * A fill colour that is set but not fully opaque.
	 */
	public boolean hasAlphaFillColor() {
		int color = getFillColor();
		return color != 0 && Color.alpha(color) < 255;
	}

	public int getRowBackgroundColor() {
		return Util.parseColor(expandKey("rowBackgroundColor"));
	}

	/**
	 * The background image path; null when none.
	 */
	public String getBackgroundImage() {
		String image = expandKey("backgroundImage");
		return TextUtils.isEmpty(image) ? null : image;
	}

	public int getPaddingLeft() {
		return getPadding("paddingLeft");
	}

	public int getPaddingTop() {
		return getPadding("paddingTop");
	}

	public int getPaddingRight() {
		return getPadding("paddingRight");
	}

	public int getPaddingBottom() {
		return getPadding("paddingBottom");
	}

	/**
	 * A side's own padding, else the general "padding"; scaled pixels.
	 */
	private int getPadding(String key) {
		String value = expandKey(key);
		if (TextUtils.isEmpty(value)) {
			value = expandKey("padding");
		}
		return Util.getWidth(value);
	}

	public boolean hasPadding() {
		return getPaddingLeft() != 0 || getPaddingTop() != 0 || getPaddingRight() != 0 || getPaddingBottom() != 0;
	}

	/**
	 * Image shown while pulling a list down to refresh it; "" when the block has none.
	 */
	public String getPullDowntoRefreshImage() {
		return Util.blankIfNull(expandKey("pullDownToRefreshImage"));
	}

	public String getPullDowntoRefreshText() {
		return Util.blankIfNull(expandKey("pullDownToRefreshText"));
	}

	// ---- accessibility

	public String getADAText() {
		String text = expandKey("adaText");
		if (TextUtils.isEmpty(text)) {
			text = expandKey("accessibilityLabel");
		}
		return Util.blankIfNull(text);
	}

	public boolean hasADAText() {
		return getADAText().length() > 0;
	}

	// ---- events

	public boolean isDisableDoubleTap() {
		return Util.getBool(expandKey("disableDoubleTap"));
	}

	/**
	 * Raises the event; with disableDoubleTap an event coming within DOUBLE_TAP_INTERVAL_MS of the
	 * last one this block handled is dropped (false).
	 */
	public boolean handleEvent(Activity context, String eventName, View view, boolean disableDoubleTap) {
		if (disableDoubleTap) {
			long now = SystemClock.elapsedRealtime();
			if (mLastEventTime != 0 && now - mLastEventTime < DOUBLE_TAP_INTERVAL_MS) {
				LogMgr.debug(TAG, String.format("Double tap on block %s ignored", getBlockID()));
				return false;
			}
			mLastEventTime = now;
		}
		return handleEvent(context, eventName, view);
	}

	@Override
	public String getDescription() {
		String desc = "BLOCK " + getClass().getSimpleName() + " id=\"" + getBlockID() + "\"";
		for (String key : mAttributesMap.keySet()) {
			if (!key.equals("id")) {
				desc += " " + key + "=\"" + mAttributesMap.get(key) + "\"";
			}
		}
		desc += super.getDescription();
		for (Setting setting : settings) {
			desc += "\n  " + setting.getDescription();
		}
		return desc;
	}
}
