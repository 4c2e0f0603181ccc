package com.elrevio.models.other.scripts;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Intent;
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
import com.elrevio.managers.DictMgr;
import com.elrevio.managers.LogMgr;
import com.elrevio.managers.TrackingMgr;
import com.elrevio.reporting.ReportingMgr;
import com.elrevio.util.Util;

/**
 * Action of type "share": opens a system chooser with subject and body text, plus an image when
 * the "block" key names an on-screen block that currently has one.
 */
@ESRegisterComponent( componentType = ESModuleElementType.ACTION )
public class ShareAction extends ESAction
{
    private static final String SHARE = "share";

    @Override
    public String getType()
    {
        return ShareAction.SHARE;
    }

    @Override
    public boolean exec(Activity inContext, View inView)
    {
        // Logged as Requested before any lookup, so the share is counted even when the image
        // cannot be found or the chooser is dismissed.
        TrackingMgr.getInstance().logShare(SHARE, getReportingValue(), ReportingMgr.ReportingLogResult.Requested);

        // If the block keyword is present, then we will attempt to retrieve the image must belong to a BVC
        // which is currently on-screen, otherwise there will be no way to retrieve it from the ImageView and
        // any attempt to do so will be a Hail Mary pass.
        Bitmap image = null;

        // Any exception during the image lookup is logged and swallowed; the share then goes ahead
        // as text only.
        try
        {
            // 1. Does the bundle contain a reference to the desired block ID?
            String blockId = expandKey("block");

            if (blockId != null)
            {
                // 1a. Is this Activity one with a set of BlockViewControllers?
                if (inContext instanceof AppViewControllerActivity)
                {
                    // 2. Is there indeed a BVC with such an id on-screen?
                    AppViewControllerActivity activity = (AppViewControllerActivity) inContext;
                    BlockViewController controller = activity.getControllerForBlock(blockId);

                    // 2a. If not, maybe we can apologize to the user & log the error
                    if (controller == null)
                    {
                        // Ad hoc builds also show a toast; every build logs the error.
                        if (AppResource.getInstance().isAdHocBuild())
                        {
                            Toast.makeText(inContext, "Only on-screen images may be shared", Toast.LENGTH_LONG).show();
                            LogMgr.error("Production Error?", "Trying to share an image that's not currently on-screen");
                        }
                        else
                        {
                            LogMgr.error("Production Error?", "Trying to share an image that's not currently on-screen or is not derived from a BlockViewController");
                        }
                    }
                    else
                    {
                        // 3. If so, now let's see if that block's current image exists....
                        image = controller.getCurrentImage();

                        // 3a. ...it may not (e.g. if the block is a component)
                        if (image == null)
                        {
                            if (AppResource.getInstance().isAdHocBuild())
                            {
                                Toast.makeText(inContext, "The chosen block doesn't appear to have an image available to share", Toast.LENGTH_LONG).show();
                                LogMgr.error("Production Error?", "Trying to share an object that doesn't have an image");
                            }
                            else
                            {
                                LogMgr.error("Production Error?", "Trying to share an object that doesn't have an image");
                            }
                        }
                    }
                }
            }
        }
        catch (Exception e)
        {
            LogMgr.error("EXCEPTION ES-4932: ", e.toString());
        }

        // Begin first by setting up the intent and adding subject + body to the stream)
        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.setType("text/plain");
        shareIntent.putExtra(Intent.EXTRA_SUBJECT, getSubject());
        shareIntent.putExtra(Intent.EXTRA_TEXT, getBody());

        // If there's a non-null Bitmap available, store it to Media content store
        if (image != null)
        {
            // 1. We have to use the MediaStore to store the image.
            // 1b. We're NOT using the sdcard cache to store this image, only to supply the URI to the Share intent
            ContentResolver contentResolver = AppResource.getInstance().getContentResolver();
            // insertImage returns the new content URI as a string, or null if the insert failed;
            // the subject and body become the image's title and description.
            String imageUriString = MediaStore.Images.Media.insertImage(contentResolver, image, getSubject(), getBody());

            // On failure the intent stays text/plain and is sent without a stream.
            if (imageUriString == null)
            {
                if (AppResource.getInstance().isAdHocBuild())
                {
                    Toast.makeText(inContext, "The image could not be stored to MediaStore.Images.Media", Toast.LENGTH_LONG).show();
                    LogMgr.error("SHARE ACTION ERROR", "Could not store image to temporary storage location using MediaStore");
                }
                else
                {
                    LogMgr.error("SHARE ACTION ERROR", "Could not store image to temporary storage location using MediaStore");
                }
            }
            else
            {
                shareIntent.setType("image/*");
                Uri imageUri = Uri.parse(imageUriString);

                /*
                 * New concept.  Before adding the URI to the current Intent, we should check the Preferences object to
                 * see if there's an existing value with key "__SHARE_SCRIPT_PreviouslySharedMediaUri__".  If so, then
                 * we should proceed to delete this prior stuff via
                 * 1. URI is parsed from String value read from Preferences
                 * 2. contentResolver.delete(<URI>, null, null)
                 *
                 */
                String previousUriString = DictMgr.getInstance().getDictValueForKey("__SHARE_SCRIPT_PreviouslySharedMediaUri__");
                // Only one shared image is kept at a time. The one recorded by the previous share
                // is deleted here, after the new one has been inserted, so repeated shares do not
                // pile up in the media store.
                if (previousUriString != null)
                {
                    LogMgr.info("Previously stored media exists for this app [" + previousUriString + "]", "Initiating cleanup before saving new image to share");

                    Uri previousUri = Uri.parse(previousUriString);
                    AppResource.getInstance().getContentResolver().delete(previousUri, null, null);

                    // Then erase the record of this file from the preferences object.
                    DictMgr.getInstance().removePreferenceForKey("__SHARE_SCRIPT_PreviouslySharedMediaUri__");
                }

                // Re-record new URI for future deletion and add to intent
                DictMgr.getInstance().setDictValue("__SHARE_SCRIPT_PreviouslySharedMediaUri__", imageUri.toString());
                // Saved so that the next share, including one in a later run, can find and delete
                // this image.
                DictMgr.getInstance().savePreferenceForKey("__SHARE_SCRIPT_PreviouslySharedMediaUri__");
                shareIntent.putExtra(Intent.EXTRA_STREAM, imageUri);
            }
        }

        // Returns true even when no image could be attached.
        inContext.startActivity(Intent.createChooser(shareIntent, getChooserTitle()));
        return true;
    }

    private String getChooserTitle()
    {
        // Only a missing key falls back to "Share via"; an empty title is passed through as is.
        String title = expandKey("title");
        if (title == null)
        {
            title = "Share via";
        }
        return title;
    }

    private String getSubject()
    {
        // Never null: a missing subject or body becomes an empty string, both in the intent extras
        // and in insertImage.
        return Util.blankIfNull(expandKey("subject"));
    }

    private String getBody()
    {
        return Util.blankIfNull(expandKey("body"));
    }

}
