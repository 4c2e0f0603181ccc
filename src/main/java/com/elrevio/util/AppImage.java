package com.elrevio.util;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.text.TextUtils;

import com.elrevio.AppResource;
import com.elrevio.managers.LogMgr;
import com.elrevio.models.other.scripts.ESImageMap;
import com.elrevio.views.AnimatedImageView;

import java.io.File;
import java.io.InputStream;

/**
 * Loads the app's images by the names the app description uses.
 * <p>
 * A name is first mapped to its file name through ESImageMap (names not listed are used as they
 * are), then looked for in the app's documents folder (where a downloaded app keeps its files),
 * then in the assets, then as a drawable resource of that name without its extension. An absolute
 * path or a "file://" URL is read directly.
 */
public final class AppImage {

	private static final String TAG = AppImage.class.getSimpleName();

	/** Time each frame of an image list ("a.png,b.png") shows. */
	private static final int FRAME_DURATION_MS = 100;

	private AppImage() {
	}

	/**
	 * The image for a name or path, or null when it is empty or cannot be found or read.
	 */
	public static Bitmap getImageWithPath(String path) {
		if (TextUtils.isEmpty(path)) {
			return null;
		}
		String name = path.trim();
		if (name.length() == 0) {
			return null;
		}
		try {
			if (name.startsWith("file://")) {
				return decodeFile(name.substring("file://".length()));
			}
			if (name.startsWith("/") && new File(name).isFile()) {
				return decodeFile(name);
			}

			String fileName = getFileName(name);
			Bitmap bmp = loadLocal(fileName);
			if (bmp == null && !fileName.equals(name)) {
				bmp = loadLocal(name);
			}
			if (bmp == null) {
				LogMgr.warn(TAG, String.format("Image not found: [%s]", path));
			}
			return bmp;
		} catch (OutOfMemoryError e) {
			LogMgr.error(TAG, e);
		} catch (Exception e) {
			LogMgr.error(TAG, "Could not load image " + path, e);
		}
		return null;
	}

	/**
	 * The file name ESImageMap gives for an image name, or the name itself when it is not listed.
	 */
	public static String getFileName(String name) {
		String mapped = ESImageMap.ImageNameToFileNameMap.get(name);
		return TextUtils.isEmpty(mapped) ? name : mapped;
	}

	private static Bitmap loadLocal(String fileName) {
		AppResource app = AppResource.getInstance();

		// 1. documents folder
		File doc = new File(AppResource.getDocumentsPathForFile(fileName));
		if (doc.isFile()) {
			Bitmap bmp = decodeFile(doc.getAbsolutePath());
			if (bmp != null) {
				return bmp;
			}
		}

		// 2. assets
		InputStream is = null;
		try {
			is = app.getAssets().open(fileName);
			Bitmap bmp = BitmapFactory.decodeStream(is);
			if (bmp != null) {
				return bmp;
			}
		} catch (Exception e) {
			// not in the assets
		} finally {
			if (is != null) {
				try {
					is.close();
				} catch (Exception ignore) {
				}
			}
		}

		// 3. drawable resource named like the file without its extension
		String resName = fileName;
		int slash = resName.lastIndexOf('/');
		if (slash >= 0) {
			resName = resName.substring(slash + 1);
		}
		int dot = resName.lastIndexOf('.');
		if (dot > 0) {
			resName = resName.substring(0, dot);
		}
		resName = resName.toLowerCase(java.util.Locale.US).replace('-', '_').replace(' ', '_');
		Resources res = app.getResources();
		int id = res.getIdentifier(resName, "drawable", app.getPackageName());
		if (id != 0) {
			return BitmapFactory.decodeResource(res, id);
		}
		return null;
	}

	private static Bitmap decodeFile(String path) {
		if (!new File(path).isFile()) {
			return null;
		}
		return BitmapFactory.decodeFile(path);
	}

	/**
	 * Button states: pressed and focused show the "down" drawable, selected the "selected" one,
	 * every other state the default. A null state drawable falls back to the default.
	 */
	public static Drawable getStateListDrawableButton402(Context context, BitmapDrawable defaultState,
			BitmapDrawable downState, BitmapDrawable selectedState) {
		StateListDrawable states = new StateListDrawable();
		if (downState != null) {
			states.addState(new int[] { android.R.attr.state_pressed }, downState);
			states.addState(new int[] { android.R.attr.state_focused }, downState);
		}
		if (selectedState != null) {
			states.addState(new int[] { android.R.attr.state_selected }, selectedState);
		}
		if (defaultState != null) {
			states.addState(new int[] {}, defaultState);
		}
		return states;
	}

	/**
	 * Normal, pressed/focused and selected states from three drawables; a null one falls back to
	 * the normal drawable.
	 */
	public static StateListDrawable getStateListDrawable(Context context, BitmapDrawable normal,
			BitmapDrawable pressed, BitmapDrawable selected) {
		StateListDrawable states = new StateListDrawable();
		Drawable p = (pressed != null && pressed.getBitmap() != null) ? pressed : normal;
		Drawable s = (selected != null && selected.getBitmap() != null) ? selected : normal;
		if (p != null) {
			states.addState(new int[] { android.R.attr.state_pressed }, p);
			states.addState(new int[] { android.R.attr.state_focused }, p);
		}
		if (s != null) {
			states.addState(new int[] { android.R.attr.state_selected }, s);
		}
		if (normal != null) {
			states.addState(new int[] {}, normal);
		}
		return states;
	}

	/**
	 * Every state from one image. The pressed/focused/selected states use the image named like
	 * this one with "_selected" before its extension when the app has it (e.g. "field.png" and
	 * "field_selected.png"), else the same image.
	 */
	public static StateListDrawable getStateListDrawable(Context context, Bitmap image, String imagePath) {
		Resources res = (context != null) ? context.getResources() : AppResource.getInstance().getResources();
		BitmapDrawable normal = (image != null) ? new BitmapDrawable(res, image) : null;
		BitmapDrawable selected = null;
		if (!TextUtils.isEmpty(imagePath)) {
			int dot = imagePath.lastIndexOf('.');
			String selectedPath = (dot > 0) ? imagePath.substring(0, dot) + "_selected" + imagePath.substring(dot)
					: imagePath + "_selected";
			Bitmap selectedBmp = getImageWithPathQuietly(selectedPath);
			if (selectedBmp != null) {
				selected = new BitmapDrawable(res, selectedBmp);
			}
		}
		return getStateListDrawable(context, normal, selected, selected);
	}

	private static Bitmap getImageWithPathQuietly(String path) {
		try {
			String fileName = getFileName(path);
			Bitmap bmp = loadLocal(fileName);
			if (bmp == null && !fileName.equals(path)) {
				bmp = loadLocal(path);
			}
			return bmp;
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * Shows the named image in the view, placed by crop and gravity. A comma-separated list of
	 * names becomes a frame animation (for loading indicators). Leaves the view's image alone when
	 * nothing can be loaded.
	 */
	public static void setCropGravity(AnimatedImageView view, String imagePath, String crop, String gravity) {
		if (view == null) {
			return;
		}
		view.setCropGravity(crop, gravity);
		if (TextUtils.isEmpty(imagePath)) {
			return;
		}
		Resources res = view.getResources();
		String[] names = imagePath.split(",");
		if (names.length > 1) {
			AnimationDrawable frames = new AnimationDrawable();
			frames.setOneShot(false);
			for (String n : names) {
				Bitmap bmp = getImageWithPath(n.trim());
				if (bmp != null) {
					frames.addFrame(new BitmapDrawable(res, bmp), FRAME_DURATION_MS);
				}
			}
			if (frames.getNumberOfFrames() > 0) {
				view.setImageDrawable(frames);
			}
		} else {
			Bitmap bmp = getImageWithPath(imagePath);
			if (bmp != null) {
				view.setImageDrawable(new BitmapDrawable(res, bmp));
			}
		}
	}
}
