/*
 * Saves the image currently shown by a block into the media store as a PNG, after asking for
 * external-storage write permission. exec looks up the block's controller from the hosting
 * activity, then dispatches a permission request whose callback runs saveImageExec only on a grant
 * with the matching request code. saveImageExec checks storage, shows a progress dialog and hands
 * the controller's bitmap to a background thread, which writes it, removes the dialog and fires an
 * imageSaveSuccess or imageSaveFailure app event. The activity and controller live in fields, so
 * exec and saveImageExec must assign them before the helpers read them.
 */
package com.elrevio.models.other.scripts;

import android.Manifest.permission;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.widget.Toast;

import com.elrevio.AppResource;
import com.elrevio.AppViewControllerActivity;
import com.elrevio.binder.annotations.ESModuleElementType;
import com.elrevio.binder.annotations.ESRegisterComponent;
import com.elrevio.controllers.blocks.BlockViewController;
import com.elrevio.managers.LogMgr;
import com.elrevio.permissions.ESPermissionRequest;
import com.elrevio.permissions.ESPermissionsHelper;
import com.elrevio.util.Util;

import java.io.OutputStream;

@ESRegisterComponent(componentType = ESModuleElementType.ACTION)
public class SaveImageAction extends ESAction {

	private static final String IMAGE_SAVE = "image_save";
	private static final String TAG = SaveImageAction.class.getSimpleName();
	
	private static final int DIALOG_NO_STORAGE = 100;
	private static final int DIALOG_PROGRESS = 101;
	
	/**
	 * Assigned only in saveImageExec; both dialog helpers and the background thread read it
	 * afterwards.
	 */
	private Activity mContext;
	/**
	 * Stays null when exec gets an activity that is not an AppViewControllerActivity, and
	 * saveImageExec then reports failure without saving.
	 */
	private BlockViewController controller;

	public String getType() {
		return IMAGE_SAVE;
	}

	public boolean exec(Activity context, View view) {
		if (context instanceof AppViewControllerActivity) {
			controller = ((AppViewControllerActivity) context).getControllerForBlock(getBlockId());
		}
		saveImageIfEnabled(context);
		// Returns true at once; the save's outcome arrives later as an app event, not through this
		// value.
		return true;
	}

	private boolean saveImageExec(Activity context) {
		boolean success = false;
		if (context instanceof AppViewControllerActivity) {
			mContext = context;
			// With no writable storage this shows the dialog and returns before the failure event
			// below is raised.
			if (!Util.canWriteToStorage()) {
				showSDRequiredDialog();
				return false;
			} else if (controller != null) {
				showSavingDialog();
				Bitmap bitmap = controller.getCurrentImage();
				if (bitmap != null) {
					saveImageInBackground(bitmap);
					success = true;
				} else {
					success = false;
					mContext.removeDialog(DIALOG_PROGRESS);
					LogMgr.warn(TAG, "This block doesn't seem to be compatible with the save image action."); 
				}
			}
		}
		// Raised for a wrong activity type, a null controller or a null bitmap; a started
		// background save reports its own outcome.
		if (!success) {
			AppResource.getInstance().handleAppEventUsingHandler("imageSaveFailure");
		}
		return success;
	}

	private void saveImageIfEnabled(final Activity context) {
		ESPermissionRequest request = new ESPermissionRequest.ESPermissionRequestBuilder()
		    .activity(context)
		    .permission(permission.WRITE_EXTERNAL_STORAGE)
		    .requestCode(463)
		    .rationaleMessage("This app requires access to external storage to save media files.")
		    .callback(new ESPermissionsHelper.ESPermissionHelperCallback() {
                @Override
                public void onRequestPermissionsResult(int requestCode, String permissions, int grantResults) {
                    // Only a callback carrying request code 463 with a granted result saves;
                    // anything else logs an error, with a toast only in ad hoc builds.
                    if (requestCode == 463 && grantResults == PackageManager.PERMISSION_GRANTED) {
                        boolean success = saveImageExec(context);
                        LogMgr.debug(TAG, "Save image success? " + success);
                        LogMgr.info(TAG, "Permission for external storage was granted");
                    } else {
                        if (AppResource.getInstance().isAdHocBuild()) {
                            Toast.makeText(context, "Save Image requires external storage access.", Toast.LENGTH_LONG).show();
                        }
                        LogMgr.error(TAG, "permission for external storage was NOT granted");
                    }
                }
            }).build();
		
		ESPermissionsHelper.dispatchPermissionRequest(request);
	}
	
	private String getBlockId() {
		return expandKey("block");
	}
	
	/**
	 * Inserts a media-store row typed image/png, opens a stream to its Uri and compresses at
	 * quality 100; a null Uri or stream leaves success false. The finally block recycles the
	 * bitmap on every path, so it must not be used after this call.
	 */
	private boolean saveImage(Bitmap bitmap) {
		
		try {
			
			boolean success = false;
			try {
				ContentValues values = new ContentValues(1);
	            values.put(MediaStore.Images.Media.MIME_TYPE, "image/png");
	            Uri uri = mContext.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
	            
	            if (uri != null) {
	            	OutputStream outstream = mContext.getContentResolver().openOutputStream(uri);
	            	if (outstream != null) {
	            		try {
	            			success = bitmap.compress(Bitmap.CompressFormat.PNG, 100, outstream);
	            		} finally {
	            			outstream.close();
	            		}
	            	}
	            }

			} catch (Exception e) {
				// Any exception from insert, open, compress or close lands here and yields false.
				LogMgr.error(TAG, "Failed when attempting to create a file to save the image on. ", e);
				return false;
			}
			return success;
		} finally {
			bitmap.recycle();
		}
	}
	
	private void saveImageInBackground(final Bitmap bitmap) {
		new Thread() {
			@Override
			public void run() {
				
				boolean success = saveImage(bitmap);
				mContext.removeDialog(DIALOG_PROGRESS);
				
				String event = success ? "imageSaveSuccess" : "imageSaveFailure";
				// The event is skipped while the activity is finishing, so a closing screen gets
				// neither success nor failure.
				if (!mContext.isFinishing()) {
					AppResource.getInstance().handleAppEventUsingHandler(event);
				}
			}
		}.start();
	}
		
	private void showSDRequiredDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(mContext, AlertDialog.THEME_DEVICE_DEFAULT_LIGHT);
		builder.setIcon(android.R.drawable.ic_dialog_alert)
			.setTitle("Cannot Save Image")
			.setMessage(
				"SD Card is required for images to be saved. Please make sure it's mounted and try again.")
			.setCancelable(false)
			.setPositiveButton("OK", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					dialog.cancel();
				}
			});
		showDialog(mContext, DIALOG_NO_STORAGE, builder.create());
	}
	
	/**
	 * Non-cancelable so the user can't dismiss it mid-write; it is removed by its id when the save
	 * ends.
	 */
	private void showSavingDialog() {
		ProgressDialog progressDialog = new ProgressDialog(mContext);
		progressDialog.setCancelable(false);
		progressDialog.setMessage("Saving ...");
		showDialog(mContext, DIALOG_PROGRESS, progressDialog);
	}
}
