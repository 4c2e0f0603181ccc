/*
 * Lets the user take a camera photo or pick a gallery image, then stores a Uri to the result under
 * a dictionary key. exec shows a camera-or-gallery dialog when the device has a camera, otherwise
 * it goes straight to the gallery. startIntent launches the picker and registers this action with
 * the activity as its result handler. With a positive maxDimension, saveImage decodes the image
 * scaled toward it on a background thread and writes a PNG temp file. It then sets the key to that
 * file's Uri and fires selectPhotoDone, or selectPhotoCancel on an I/O error.
 */
package com.elrevio.models.other.scripts;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;

import com.elrevio.AppResource;
import com.elrevio.AppViewControllerActivity;
import com.elrevio.R;
import com.elrevio.binder.annotations.ESModuleElementType;
import com.elrevio.binder.annotations.ESRegisterComponent;
import com.elrevio.controllers.blocks.BlockViewController;
import com.elrevio.managers.DictMgr;
import com.elrevio.managers.LogMgr;
import com.elrevio.util.Util;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;

@ESRegisterComponent(componentType = ESModuleElementType.ACTION)
public class SelectPhotoAction extends ESAction {

	private static final String SELECT_PHOTO = "photo_select";
	private static final String TAG = SelectPhotoAction.class.getSimpleName();
	private static final int DIALOG_CHOICE = 89234;
	private static final int DIALOG_PROGRESS = 819023;

	/**
	 * The gallery path is a prefix that saveImage extends with a random number and .png; the
	 * camera path is where the capture intent is told to write.
	 */
	private static final String mTmpImgPath = AppResource.getTempPathForFile("photoFromGallery");

	private static final String mTmpImgPathCamera = AppResource.getInstance().getExternalFilesDir(null)+ "/photoFromCamera.png";

	private AppViewControllerActivity mContext;

	public String getType() {
		return SELECT_PHOTO;
	}

	public boolean exec(Activity context, View view) {
		// The cast requires an AppViewControllerActivity; the dialogs, the intent launch and the
		// background thread all share this field.
		mContext = (AppViewControllerActivity)context;
		boolean canStartCamera =  context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA);
		if (canStartCamera) {
			showChoiceDialog();
		}
		else {
			startIntent(SELECT_PHOTO_REQUEST_CODE);
		}
		return true;
	}

	private void startIntent(int intentType) {
		Intent photoPickerIntent = null;
		if (intentType == CAPTURE_PICTURE_REQUEST_CODE) {
			photoPickerIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
			photoPickerIntent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(new File(mTmpImgPathCamera)));
		}
		else {
			photoPickerIntent = new Intent();
			photoPickerIntent.setType("image/*");
			photoPickerIntent.setAction(Intent.ACTION_GET_CONTENT);
		}

		mContext.startActivityForResult(photoPickerIntent, intentType);

		mContext.setResultsHandleAction(this);
	}

	/**
	 * resultCode is compared with CAPTURE_PICTURE_REQUEST_CODE: when equal the image is read from
	 * the camera temp file, otherwise from the Intent's data Uri.
	 */
	public void saveImage(Intent data, final int resultCode) {
		final Random generator = new Random();
		final String photoKey = getSelectedPhotoKey();			
		final int maxDimension = getMaxDimension();			

		if (maxDimension > 0) {

			String msg = null;

			if (CAPTURE_PICTURE_REQUEST_CODE == resultCode) {
				msg = "Saving image...";
			}
			else {
				msg = "Retrieving image...";
			}
			ProgressDialog progressDialog = new ProgressDialog(mContext);
			progressDialog.setCancelable(false);
			progressDialog.setMessage(msg);
			showDialog(mContext, DIALOG_PROGRESS, progressDialog);
			final Intent imageData = data;

			new Thread(new Runnable(){					
				public void run() {
					try {
						ContentResolver cr = mContext.getContentResolver();
						BitmapFactory.Options o = new BitmapFactory.Options();
						o.inPurgeable = true;
						o.inInputShareable = true;
						o.inTempStorage = new byte[4 * 1024];							
						o.inJustDecodeBounds = true;
						InputStream is = null; 

						File f = null;
						Uri selectedImageUri = null;

						if (CAPTURE_PICTURE_REQUEST_CODE == resultCode) {
							f = new File(mTmpImgPathCamera);
							is = new FileInputStream(f);
						}
						else {
							selectedImageUri = imageData.getData();
							is = cr.openInputStream(selectedImageUri);
						}

						// The first pass decodes bounds only, filling outWidth and outHeight; it
						// consumes the stream, so the stream is reopened for the real decode.
						BitmapFactory.decodeStream(is, null, o);
						is.close();

						// Integer sample factor: a 4000x3000 image with maxDimension 1280 gives
						// max(3, 2) = 3; a factor of 1 or less keeps full size.
						int scale = Math.max(o.outWidth/maxDimension, o.outHeight/maxDimension);
						if (scale > 1)
							o.inSampleSize = scale;
						o.inJustDecodeBounds = false;

						if (CAPTURE_PICTURE_REQUEST_CODE == resultCode) {
							is = new FileInputStream(f);
						}
						else {
							is = cr.openInputStream(selectedImageUri);
						}
						Bitmap bm = BitmapFactory.decodeStream(is, null, o);

						is.close();

						// The camera temp file is deleted once decoded; gallery sources are left
						// alone.
						if (f != null) {
							f.delete();
						}
						// A file that is not an image decodes to null, and ends as a cancel.
						if (bm == null)
							throw new IOException("Not an image");

						// Temp prefix plus a number from 0 to 98 plus .png, e.g. prefix42.png.
						String fileName = String.format( "%s%d%s", mTmpImgPath, generator.nextInt(99), ".png");
						File dest = new File(fileName);
						BufferedOutputStream ostream = new BufferedOutputStream(new FileOutputStream(dest));
						bm.compress(Bitmap.CompressFormat.PNG, 100, ostream);
						ostream.close();
						bm.recycle();

						DictMgr.getInstance().setDictValue(photoKey, Uri.fromFile(dest).toString());

						// The dialog removal and the view event are posted to the UI thread.
						mContext.runOnUiThread(new Runnable(){
							public void run() {
								mContext.removeDialog(DIALOG_PROGRESS);
								mContext.handleESViewEvent("selectPhotoDone");
							}
						});
					}
					catch(IOException ioe) {
						LogMgr.warn(TAG, ioe);
						mContext.runOnUiThread(new Runnable(){
							public void run() {
								mContext.removeDialog(DIALOG_PROGRESS);
								mContext.handleESViewEvent("selectPhotoCancel");
							}
						});
					}							
				}
			}).start();
		}
		else {
			// Reached only when maxDimension is not positive: the picked Uri is stored unscaled
			// and uncopied, on the calling thread.
			Uri selectedImageUri = data.getData();
			DictMgr.getInstance().setDictValue(photoKey, selectedImageUri.toString());
			mContext.handleESViewEvent("selectPhotoDone");	
		}

	}

	private void showChoiceDialog() {
		final Dialog dialog = new Dialog(mContext);
		dialog.getWindow().setLayout(BlockViewController.getMaxButtonWidth(), ViewGroup.LayoutParams.WRAP_CONTENT);
		dialog.setTitle(R.string.selectPhotoSource);
		dialog.setContentView(R.layout.select_photo_dialog);
		dialog.findViewById(R.id.ButtonCamera).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				startIntent(CAPTURE_PICTURE_REQUEST_CODE);				
				dialog.cancel();
			}
		});
		dialog.findViewById(R.id.ButtonPhotoGallery).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				startIntent(SELECT_PHOTO_REQUEST_CODE);
				dialog.cancel();
			}
		});
		dialog.findViewById(R.id.ButtonCancel).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				dialog.cancel();
			}
		});
		showDialog(mContext, DIALOG_CHOICE, dialog);
	}				

	private String getSelectedPhotoKey() {
		return expandKey("selectedPhotoKey");
	}

	/**
	 * A parsed 0 falls back to the larger screen side, e.g. 1920 for a 1080x1920 screen.
	 */
	private int getMaxDimension() {
		int result = Util.zeroIfNotValid(expandKey("maxDimension"));
		if (result == 0) {			
			result = Math.max(AppResource.getInstance().getHeight(), AppResource.getWidth());
		}
		return result;
	}
}
