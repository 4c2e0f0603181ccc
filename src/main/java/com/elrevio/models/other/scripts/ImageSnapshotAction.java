/*
 * Saves the current image of a configured block as a PNG in the app's temporary directory and
 * reports the outcome through app events. exec first checks for storage and shows a non-cancelable
 * alert if there is none. Otherwise it finds the block's controller, shows a progress dialog and
 * hands the bitmap to a background thread. That thread writes the file and removes the dialog. It
 * raises imageSaveSuccess or imageSaveFailure when the activity is not finishing, and on success
 * stores the file path under the configured dictionary key.
 */
package com.elrevio.models.other.scripts;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.view.View;

import com.elrevio.AppResource;
import com.elrevio.AppViewControllerActivity;
import com.elrevio.binder.annotations.ESModuleElementType;
import com.elrevio.binder.annotations.ESRegisterComponent;
import com.elrevio.controllers.blocks.BlockViewController;
import com.elrevio.managers.DictMgr;
import com.elrevio.managers.LogMgr;
import com.elrevio.util.Util;

import java.io.File;
import java.io.FileOutputStream;

@ESRegisterComponent(componentType = ESModuleElementType.ACTION)
public class ImageSnapshotAction extends ESAction {

    private static final String CLASS_TAG = ImageSnapshotAction.class.getSimpleName();

    private static final String IMAGE_SNAPSHOT = "image_snapshot";

    /**
     * Ids passed to showDialog; DIALOG_PROGRESS is also the id used to remove the progress dialog
     * once the write ends.
     */
    private static final int DIALOG_NO_STORAGE = 100;
    private static final int DIALOG_PROGRESS = 101;

    /**
     * A fixed path, so each snapshot overwrites the previous one.
     */
    protected static final String TMP_SNAPSHOT_PATH = AppResource.getTempDir() + "snapshot.png";

    /**
     * Kept in a field so the background thread can reach the activity after exec has returned.
     */
    private Activity mContext;

    private boolean mIsSuccess;

    @Override
    public String getType() {
        return IMAGE_SNAPSHOT;
    }

    @Override
    public boolean exec(Activity context, View v) {
        mContext = context;
        mIsSuccess = true;
        if (!Util.hasStorage(true)) {
            // Tell them to mount the SD Card and return
            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            builder.setIcon(android.R.drawable.ic_dialog_alert).setTitle("Cannot Save Image").setMessage(
                "SD Card is required for images to be saved. Please make sure it's mounted and try again.")
                .setCancelable(false).setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                });
            showDialog(context, DIALOG_NO_STORAGE, builder.create());
        } else {
            // Casts the context to AppViewControllerActivity; the block id is read from the block
            // key.
            BlockViewController controller = ((AppViewControllerActivity)context).getControllerForBlock(getBlockId());
            if (controller == null) {
                AppResource.getInstance().handleAppEventUsingHandler("imageSaveFailure");
            } else {
                // Right now, we are only interested in getting the image
                saveImage(controller.getCurrentImage());
                // Returned while the write may still be running; the outcome of the save is
                // delivered later as an app event.
                return mIsSuccess;
            }
        }
        // Reached when storage is missing or no controller exists for the block.
        return false;
    }

    private String getBlockId() {
        return expandKey("block");
    }

    private void saveImage(final Bitmap image) {
        final ProgressDialog dialog = new ProgressDialog(mContext);
        // Non-cancelable, so it stays up until the worker thread removes it.
        dialog.setCancelable(false);
        dialog.setMessage("Saving ...");
        showDialog(mContext, DIALOG_PROGRESS, dialog);
        new Thread() {
            @Override
            public void run() {
                try {
                    File file = new File(TMP_SNAPSHOT_PATH);
                    FileOutputStream out = new FileOutputStream(file);
                    try {
                        // The quality argument of 100 has no effect for PNG, which is lossless.
                        image.compress(Bitmap.CompressFormat.PNG, 100, out);
                        out.flush();
                    } finally {
                        // Closed in finally so the stream is released even if compress or flush
                        // throws; that failure still reaches the outer catch.
                        out.close();
                    }
                    mContext.removeDialog(DIALOG_PROGRESS);
                    if (!mContext.isFinishing()) {
                        AppResource.getInstance().handleAppEventUsingHandler("imageSaveSuccess");
                    }
                    // The path is stored only after a successful write, and after the success
                    // event has been raised.
                    DictMgr.getInstance().setDictValue(getImageLocationKey(), TMP_SNAPSHOT_PATH);
                } catch (Exception e) {
                    LogMgr.error(CLASS_TAG, "exception while writing image", e);
                    mContext.removeDialog(DIALOG_PROGRESS);
                    if (!mContext.isFinishing()) {
                        AppResource.getInstance().handleAppEventUsingHandler("imageSaveFailure");
                    }
                } finally {
                    // The bitmap is recycled on every path, so the controller's image cannot be
                    // drawn again after this action.
                    image.recycle();
                }
            }
        }.start();
    }

    protected String getImageLocationKey() {
        // Gives blank instead of null when the key is unset.
        return Util.blankIfNull(expandKey("imageLocationKey"));
    }

}
