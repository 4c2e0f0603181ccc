package com.elrevio.models.other.scripts;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.text.Html;
import android.view.View;

import com.elrevio.AppResource;
import com.elrevio.AppViewControllerActivity;
import com.elrevio.binder.annotations.ESModuleElementType;
import com.elrevio.binder.annotations.ESRegisterComponent;
import com.elrevio.controllers.blocks.BlockViewController;
import com.elrevio.managers.LogMgr;
import com.elrevio.managers.TrackingMgr;
import com.elrevio.reporting.ReportingMgr;
import com.elrevio.util.Util;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Random;

@ESRegisterComponent(componentType = ESModuleElementType.ACTION)
public class SendEmailAction extends ESAction {

    private static final String TAG = SendEmailAction.class.getSimpleName();

    /**
     * swapImgSrc splits on this marker, which removes it, so each chunk after the first starts
     * inside an img tag's attributes.
     */
    private static final String IMG_TAG = "<img";
    private static final String EMAIL = "email";

    @Override
    public String getType() {
        return EMAIL;
    }

    @Override
    public boolean exec(final Activity context, View view) {
        Intent sendIntent = new Intent(android.content.Intent.ACTION_SEND);
        
        // Both the MIME type and the branch below read the same html flag, so the declared type
        // matches the body format.
        sendIntent.setType(getMimeType());
        sendIntent.putExtra(Intent.EXTRA_SUBJECT, getSubject());
        
        String body = getBody();
        // In HTML mode, images are replaced by their src text before Html.fromHtml, so EXTRA_TEXT
        // holds a Spanned rather than a plain String.
        if (isHtmlFormatting()) {
            sendIntent.putExtra(Intent.EXTRA_TEXT, Html.fromHtml(swapImgSrc(body)));
        } else {
            sendIntent.putExtra(Intent.EXTRA_TEXT, body);
        }

        String[] toAddresses = getToAddresses();
        // EXTRA_EMAIL is added only when a 'to' attribute exists, and getToAddresses never yields
        // more than one address because it does not split the value.
        if (toAddresses != null && toAddresses.length > 0) {
            sendIntent.putExtra(Intent.EXTRA_EMAIL, toAddresses);
        }

        // Both storage checks must pass for an attachment to be made; otherwise the email goes out
        // with text only.
        if (Util.canWriteToStorage() && Util.hasStorage()) {
            AppViewControllerActivity appActivity = (AppViewControllerActivity) context;
            // A blank block id is still looked up, and a null controller simply skips the
            // attachment.
            final BlockViewController controller = appActivity.getControllerForBlock(getImageBlockId());
            if (controller != null) {
                // nextInt(99) appends 0 to 98, so with no filename attribute the name could be
                // 'attachment-' + 42 + '.png', which gives 'attachment-42.png'.
                String imageFileName = getImageFileName() + new Random().nextInt(99) + ".png";
                final String url = AppResource.getTempDirSDCard() + "/" + imageFileName;

                final File file = new File(url);
                try {
                    File tempDir = new File(AppResource.getTempDirSDCard());
                    // mkdirs makes sure the temp folder exists before createNewFile, and its
                    // boolean result is ignored. createNewFile throws IOException when the folder
                    // is still missing, which lands in the catch below and drops the attachment.
                    tempDir.mkdirs();
                    file.createNewFile();

                    // Let's not leave unused files around on device.
                    file.deleteOnExit();

                    // The bitmap is written on a separate thread, so exec does not wait for it;
                    // the chooser below starts without waiting for the write to finish.
                    new Thread() {
                        public void run() {
                            Bitmap image = controller.getCurrentImage();
                            if (image != null) {
                                try {
                                    BufferedOutputStream bos = new BufferedOutputStream(new FileOutputStream(file), 8096);
                                    try {
                                        // For PNG the quality argument is ignored because the
                                        // format is lossless.
                                        image.compress(Bitmap.CompressFormat.PNG, 100, bos);
                                        bos.flush();
                                    } finally {
                                        bos.close();
                                    }

                                } catch (IOException e) {
                                    LogMgr.warn(TAG, e);
                                } finally {
                                    // The bitmap is recycled after the write whether it succeeded
                                    // or failed, so it cannot be drawn afterwards.
                                    image.recycle();
                                }
                            }
                        }
                    }.start();

                    // The URI is added as soon as the empty file exists, independent of whether
                    // the background write succeeds.
                    sendIntent.putExtra(Intent.EXTRA_STREAM, Uri.parse("file://" + url));
                } catch (IOException e) {
                    // just don't add the attachment if it fails
                    LogMgr.warn(TAG, e);
                }
            }
        }

        // The result comes back to the activity with EMAIL_REQUEST_CODE.
        context.startActivityForResult(Intent.createChooser(sendIntent, "Select email application."), EMAIL_REQUEST_CODE);
        // This logs Requested right after the chooser is started, because the user's choice is not
        // known at this point.
        TrackingMgr.getInstance().logShare(EMAIL, getReportingValue(), ReportingMgr.ReportingLogResult.Requested);
        return true;
    }

    /**
     * Wraps the single expanded 'to' value in a one-element array, or returns null when the value
     * is unset, which exec treats as no recipient.
     */
    private String[] getToAddresses() {
        String to = expandKey("to");
        if (to != null) {
            return new String[] {to};
        }
        return null;
    }

    private String getSubject() {
        // blankIfNull means subject, body and block id are never null, so a missing subject is
        // sent as an empty string.
        return Util.blankIfNull(expandKey("subject"));
    }

    private String getBody() {
        return Util.blankIfNull(expandKey("body"));
    }

    private String getImageBlockId() {
        return Util.blankIfNull(expandKey("block"));
    }

    private boolean isHtmlFormatting() {
        // This is read again on each call, and exec and getMimeType each call it.
        return Util.getBool((expandKey("html")));
    }

    private String getMimeType() {
        if (isHtmlFormatting()) {
            return "text/html";
        }
        return "message/rfc822";
    }

    private String getImageFileName() {
        String posImageName = expandKey("filename");
        // A null or empty filename falls back to 'attachment', and the trailing '-' separates the
        // name from the random number that exec appends.
        if (posImageName == null || posImageName.length() == 0) {
            posImageName = "attachment";
        }
        return posImageName + "-";
    }

    // Replaces each <img> tag (after the first chunk) with the text of its src attribute
    public static String swapImgSrc(String articleString){
        //check if there are images
        String[] imgArr = articleString.split(IMG_TAG);
        // A single chunk means no '<img' was found, or it appeared only at the very end, since
        // split drops trailing empty strings; in that case the input is returned unchanged.
        if(imgArr.length > 1){
            StringBuilder articleBuilder = new StringBuilder();
            // isFirst marks chunk 0, the text before the first '<img', which is copied unchanged
            // even if it contains 'src='.
            boolean isFirst = true;


            for(int i = 0; i <imgArr.length; i++){
                String imgLine = imgArr[i];
                int index = imgLine.indexOf("src=");

                if( !(isFirst) && index != -1){
                    //grab the src value, quoted or not
                    index += 4;
                    // A single or double quote right after "src=" is the delimiter; an unquoted
                    // value ends at a space or '>'.
                    String quoteChar = imgLine.substring(index, index + 1);
                    // Example: the chunk ' src="a.png" alt="x">after' has quote '"', so usedSrc is
                    // 'a.png'. The unquoted chunk ' src=b.png>tail' is split on whitespace or '>'
                    // and gives 'b.png'.
                    String usedSrc = quoteChar.equals("\"") || quoteChar.equals("'")
                            ? imgLine.substring(index + 1, imgLine.indexOf(quoteChar, index + 1))
                            : imgLine.substring(index).split("[\\s>]")[0];
                    // Everything up to the chunk's first '>' is dropped, which removes the rest of
                    // the tag, so the example above appends 'a.png' then 'after'. If there is no
                    // '>', indexOf returns -1 and endIndex becomes 0.
                    int endIndex = imgLine.indexOf(">") + 1;
                    articleBuilder.append(usedSrc);
                    articleBuilder.append(imgLine.substring(endIndex));
                }else{
                    // Later chunks without 'src=' are appended unchanged, so their attribute text
                    // stays in the body without the '<img' prefix.
                    articleBuilder.append(imgLine);
                    isFirst = false;
                }

            }
            articleString = articleBuilder.toString();
        }
        return articleString;
    }
}
