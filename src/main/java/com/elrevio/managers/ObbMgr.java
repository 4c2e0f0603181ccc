/*
 * Finds and manages this app's expansion (OBB) files on external storage: a main file and a patch
 * file whose names carry the package's version code. A lazily created singleton computes those
 * paths in its constructor. refreshPatchLevel then reads patch level strings from patchlevel.txt
 * inside the expansion zips and builds the patch URL format from the App's settings. downloadObb
 * either installs locally placed main.obb and patch.obb files or clears the OBB directory and asks
 * a Handler to start a download. checkIfNewPatchAvailable probes the patch URL on a background
 * thread, and the shared ZipResourceFile also feeds the entry-name cache behind contains.
 */
package com.elrevio.managers;

import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;

import com.android.vending.expansion.zipfile.APKExpansionSupport;
import com.android.vending.expansion.zipfile.ZipResourceFile;
import com.android.vending.expansion.zipfile.ZipResourceFile.ZipEntryRO;
import com.elrevio.AppResource;
import com.elrevio.SplashScreenActivity;
import com.elrevio.models.other.App;
import com.elrevio.services.ZipFileContentProvider;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashSet;
import java.util.Scanner;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ObbMgr
{

    /**
     * Static so callers can read the main file path without the instance, but it is assigned only
     * in the constructor, so it is null until getInstance has run.
     */
    public static String OBB_PATH;
    private final String APP_OBB_DIRECTORY_PATH;
    private final String OBB_PATCH_PATH;
    private static ObbMgr obbMgr;
    /**
     * Names of the entries in the expansion zip, filled by populateList on the first contains
     * call.
     */
    private Set<String> mCache;
    /** Download URL of the base expansion file **/
    private String expansionDownloadUrl;
    
    /**
     * Version code from the package manager, or -1 if that lookup threw; it goes into both OBB
     * file names and is passed to APKExpansionSupport as the main and patch version.
     */
    private int versionCode;
    
    /**
     * Built in refreshPatchLevel: the app's patch URL with %patchlevel% turned into %s and
     * "?from=%s" appended, so getPatchDownloadUrl fills in the target level first and the original
     * level second.
     */
    private String patchUrlFormat;
    
    // TODO should we grab ApkExpansion every time? 
    private static volatile ZipResourceFile zipResourceFile;

    /**
     * Storage root, then package name: root R and package a.b give R/Android/obb/a.b.
     */
    private static final String obbDirectoryPathFormat = "%s/Android/obb/%s";
    /**
     * Directory, type, version code, package: type main, version 12 and package a.b give
     * DIR/main.12.a.b.obb.
     */
    private static final String expansionStringFormat = "%s/%s.%d.%s.obb";
    private static final String TAG = ObbMgr.class.getSimpleName();
    
    /**
     * Level read with the patch file included; set to null when no patch file exists.
     */
    private String currentPatchLevel;
    /**
     * Level read from the main file alone; stays null until a main file exists.
     */
    private String originalPatchLevel;

    
    /**
     * Retries refreshPatchLevel on every call while the download URL is still null, which happens
     * when no App was available at an earlier refresh.
     */
    public static ObbMgr getInstance()
    {
        if(obbMgr == null)
            obbMgr = new ObbMgr();
        if (obbMgr.getExpansionDownloadUrl() == null)
        {
            obbMgr.refreshPatchLevel();
        }
        return obbMgr;
    }

    private ObbMgr()
    {
    	
		try {
			versionCode = AppResource.getInstance().getPackageManager().getPackageInfo(AppResource.getInstance().getPackageName(), 0).versionCode;
		} catch (Exception e) {
			LogMgr.error(App.class.getSimpleName(), e);
			// With -1 the paths below can still be formatted, with -1 in the version position.
			versionCode = -1;
		}
		
		ZipFileContentProvider.initialize();
    	String packageName = AppResource.getInstance().getPackageName();
        File root = Environment.getExternalStorageDirectory();
        APP_OBB_DIRECTORY_PATH = String.format(obbDirectoryPathFormat,
                root.toString(), packageName);
        ObbMgr.OBB_PATH = String.format(expansionStringFormat,
                APP_OBB_DIRECTORY_PATH, "main",
                versionCode, packageName);
        OBB_PATCH_PATH = String.format(expansionStringFormat,
                APP_OBB_DIRECTORY_PATH, "patch",
                versionCode, packageName);
        refreshPatchLevel();


    }
    
    /**
     * Does nothing without an App. Without a main file on disk it updates only the URLs and keeps
     * the old levels.
     */
    private void refreshPatchLevel() {
    	App app = AppResource.getInstance().getApp();
    	if(app != null)
    	{
            // An app URL of X/%patchlevel% becomes X/%s?from=%s.
            patchUrlFormat = app.getExpansionPatchUrl().replace("%patchlevel%", "%s") + "?from=%s";
            expansionDownloadUrl = app.getExpansionBaseUrl();
            File expansionFile = new File(OBB_PATH);
            if (expansionFile.exists())
            {
                // Passing true opens the zips with patch version 0, which APKExpansionSupport
                // treats as no patch, so the level comes from the main file.
                originalPatchLevel = getPatchLevel(true);
                File patchFile = new File(OBB_PATCH_PATH);
                if(patchFile.exists())
                {
                	currentPatchLevel = getPatchLevel(false);
                }
                else
                {
                	// A patch removed with its base leaves no level behind.
                	currentPatchLevel = null;
                }
            }
    	}
    }

  


    public String getExpansionDownloadUrl()
    {
        return expansionDownloadUrl;
    }
    
	/**
	 * Prefers the patch level and falls back to the main file's level. With current "7" and
	 * original "3", the URL asks for level 7 from 3. With neither level known, it returns null.
	 */
	public String getPatchDownloadUrl() 
	{
		String patchLvl = currentPatchLevel;
		if (currentPatchLevel == null)
			patchLvl = originalPatchLevel;
		if (patchLvl == null)
			return null;
		else
			return String.format(patchUrlFormat, patchLvl, originalPatchLevel);

	}
    
    public String getLocalObbPath() { return ObbMgr.OBB_PATH; }
    
    public String getLocalObbPatchPath() { return OBB_PATCH_PATH; }
    
    /**
     * The second null check inside the lock stops two threads that both passed the first check
     * from each opening the zip.
     */
    public ZipResourceFile getAPKExpansionZipFile() throws IOException
    {
    	if(zipResourceFile == null)
    	{
        	synchronized (ObbMgr.class)
        	{
        		if (zipResourceFile == null)
        		{
                    zipResourceFile  = APKExpansionSupport.getAPKExpansionZipFile(
                            AppResource.getInstance(), versionCode, versionCode);
        		}
        	}
    	}
    	
        return zipResourceFile;
    }
    
    /**
     * If the zip fails to open, the cache stays an empty set and later calls return false without
     * retrying, because mCache is no longer null.
     */
    public boolean contains(String filename) 
    {
    	if (mCache == null)
    		populateList();
    	
        return mCache.contains(filename);
    }
    
    /**
     * Decides if the obb files need to be downloaded. This method should not block, if
     * the obb files need to be downloaded it will send a message to the handler.
     * If the obb files already exist it will return false.
     * @param app The app to download the obb for.
     * @param handler the handler to receive the download message on.
     * @return true if we had to download something, false otherwise
     */
    public boolean downloadObb(final App app, Handler handler)
    {
    	// Stays false on every early return; it becomes true only after a download message was
    	// posted.
    	boolean needToInvokeSplashDialog = false;
        
    	if(app == null || !app.usesExpansionFile())
    		return needToInvokeSplashDialog;
        

        File expPath = new File(OBB_PATH);

        // Renames installed files to the current-version names, moves in any local main.obb or
        // patch.obb, then rereads levels because the files may have changed. This branch never
        // posts a download message.
        if (app.usesOfflineContentManagement())
        {
            migrateInstalledContent();
            installNewContent();
            refreshPatchLevel();
        }
        else
        {
            // A size equal to the App's declared base size is the only test, so a main file of any
            // other size counts as missing and leads to a download.
            if (expPath.exists() && expPath.length() == app.getExpansionBaseSize()) {
                refreshPatchLevel(); // the file may have come in since this manager was made
                return needToInvokeSplashDialog; // We already have the things we need, bail now.
            }

            if (Environment.getExternalStorageState().equals(
                    Environment.MEDIA_MOUNTED))
            {
                // Creates the path down to the OBB directory so the listing below has a directory
                // to read.
                expPath.mkdirs();
                // Switches to the directory holding the main file; every entry in it is deleted
                // before the download starts.
                expPath = new File(OBB_PATH.substring(0,OBB_PATH.lastIndexOf("/")));
                // Delete everything in the directory.
                File[] files = expPath.listFiles();
                for (File f : files)
                {
                    f.delete();
                }
            }
            // Invoke download manager process here
            Message m = new Message();
            // The splash screen handles this code; handler must be non-null on this path.
            m.what = SplashScreenActivity.EXTERNAL_OBB_DOWNLOAD;
            handler.sendMessage(m);

            needToInvokeSplashDialog = true;
        }

        return needToInvokeSplashDialog;
    }
    
    /**
     * Moves new content from local storage onto the proper locations in the
     * OBB directory. Will trigger an updateVersion call if new content is detected.
     *
     */
    private void installNewContent()
    {
        if (Environment.getExternalStorageState().equals(
                Environment.MEDIA_MOUNTED))
        {
            // Base content is handled before patch content. Installing a base deletes the old
            // patch, so a patch.obb placed beside main.obb is moved in afterwards and kept.
            boolean hasNewContent = false;
            
            if (hasNewLocalBaseContent()) {
                hasNewContent = true;
                updateFromLocalBaseContent();
            }
    
            if (hasNewLocalPatchContent()) {
                hasNewContent = true;
                updateFromLocalPatchContent();
            }
            
            if (hasNewContent) {
            	try
            	{
            		// Called at most once per call, even when both files were installed.
            		UpdateMgr.getInstance().updateVersion(); 
            	}
            	catch (Exception e) {
					// Failures of the version update are ignored.
				}
            }
        }
    }
    
    private void migrateInstalledContent()
    {
        if (Environment.getExternalStorageState().equals(
                Environment.MEDIA_MOUNTED))
        {
            File dir = new File(APP_OBB_DIRECTORY_PATH);
            if (dir.exists() && dir.isDirectory()) 
            {
                // Look for the current installed files and fix their names to match our internal versioning
                migrateObb(dir, "main");
                migrateObb(dir, "patch");
            }
        }
    }
    
    /**
     * Renames the first matching file to the current-version name and deletes any file already
     * there. With versionCode 12, main.11.a.b.obb becomes main.12.a.b.obb.
     */
    private void migrateObb(File obbDirectory, String type) 
    {
        File installedObb = getInstalledObb(obbDirectory, type);
        if (installedObb != null && installedObb.exists()) 
        {
            File obbFile = new File(getPathForObbType(type));
            if (!installedObb.equals(obbFile)) 
            {
                if (obbFile.exists()) 
                    obbFile.delete();
                installedObb.renameTo(obbFile);
            }   
        }
    }
    
    private File getInstalledObb(File obbDirectory, String type) {
        // Matches the type, dot, digits, a dotted name of two or more parts each starting with a
        // letter, then .obb. So "main.11.a.b.obb" matches and "main.obb" does not. With several
        // matches, the pick depends on listing order.
        Pattern obbPattern = Pattern.compile(type + "\\.\\d+\\.[A-Za-z][\\w\\d]*(?:\\.[A-Za-z][\\w\\d]*)+\\.obb");
        for (String name : obbDirectory.list()) {
            Matcher m = obbPattern.matcher(name);
            if (m.matches()) {
                return new File(obbDirectory, name);
            }
        }
        return null;
    }
    
    /**
     * Types other than main and patch get a path in the same naming scheme.
     */
    private String getPathForObbType(String type) {
        if (type.equals("main")) {
            return OBB_PATH;
        } else if (type.equals("patch")) {
            return OBB_PATCH_PATH;
        } else {
            String packageName = AppResource.getInstance().getPackageName();
            return String.format(expansionStringFormat,APP_OBB_DIRECTORY_PATH, type,versionCode, packageName);
        }
    }
    
    private void updateFromLocalPatchContent() {
        // Called only after hasNewLocalPatchContent found this file.
        String newPatchPath = obbPathForFilename("patch.obb");
        File newPatch = new File(newPatchPath);
        File installedPatch = new File(OBB_PATCH_PATH);
        if (installedPatch.exists()) 
            installedPatch.delete();
        newPatch.renameTo(installedPatch);

    	
    }

    private void updateFromLocalBaseContent() {
        String newContentPath = obbPathForFilename("main.obb");
        File newContent = new File(newContentPath);
        File installedContent = new File(OBB_PATH);
        if (newContent.exists())
        {
            if (installedContent.exists()) 
                installedContent.delete();
            newContent.renameTo(installedContent);
        }
        // The installed patch is deleted whether or not a new main file was moved in, so it does
        // not stay beside a replaced base.
        File old_patch = new File(OBB_PATCH_PATH);
        if (old_patch.exists()) 
            old_patch.delete();
    }
    
    private boolean hasNewLocalBaseContent() {
        File newContent = new File(obbPathForFilename("main.obb"));
        return newContent.exists();
    }

    private boolean hasNewLocalPatchContent() {
        File newPatch = new File(obbPathForFilename("patch.obb"));
        return newPatch.exists();
    }

    
    /**
     * Resolves a name against the main file's directory, so "patch.obb" becomes DIR/patch.obb.
     * These drop-in names do not match the versioned pattern, so migrateObb leaves them alone.
     */
    private String obbPathForFilename(String filename) {
        return ObbMgr.OBB_PATH.substring(0,ObbMgr.OBB_PATH.lastIndexOf('/')) + "/" + filename;
    }
    
    /**
     * Reports through the listener. It answers false on the calling thread when no main file level
     * is known; otherwise it answers on a new thread after a HEAD request, so the listener must
     * accept background-thread calls.
     */
    public void checkIfNewPatchAvailable(final PatchCheckListener listener) 
    {
    	refreshPatchLevel();
    	
    	if (originalPatchLevel == null) {
    		listener.hasNewPatch(false);
    	} else {

	        Thread thr = new Thread() {
	            public void run() {
	            	
	                final String patchDownloadUrl = getPatchDownloadUrl();
	                if (patchDownloadUrl == null)
	                {
	                    listener.hasNewPatch(false);
	                    LogMgr.error(TAG, "Patch DownloadUrl can't be retrieved");
	                }
	                else
	                {
                        try {    
	                	    	int response = 0;
	                	        URL url = new URL(patchDownloadUrl);
	                	        HttpURLConnection con = (HttpURLConnection) url.openConnection();
	                	        // The server's redirect to a newer patch is the answer, not to be followed
	                	        con.setInstanceFollowRedirects(false);
	                	        //Headers options
	                	        con.setRequestProperty("Accept-Encoding", "");
	                	        //Head method call
	                	        con.setRequestMethod("HEAD");
	                	        // get the response code for the server
	                	        response = con.getResponseCode();
	                	        con.disconnect();
	                	        // Only a 302 counts as a new patch; a 200, a 404 or another
	                	        // redirect code reports false.
	                	        listener.hasNewPatch(response == HttpURLConnection.HTTP_MOVED_TEMP);
                        } catch (Exception e) {        
                                listener.hasNewPatch(false);
                                LogMgr.error(TAG, e);
                        }

	                }
	            }
	        };
	        thr.start();
    	}
    }
    
    private String getPatchLevel(boolean originalLevel)
    {
    	// versionCode makes the library open the patch file together with the main file; 0 leaves
    	// the patch out.
    	int patchLevel = versionCode;
    	if (originalLevel)
    		patchLevel = 0;
    	
    	Scanner s = null;
        try {
			InputStream is = APKExpansionSupport.getAPKExpansionZipFile(AppResource.getInstance(), versionCode, patchLevel).getInputStream("patchlevel.txt");
			s = new Scanner(is);

            // The \A delimiter makes next() return the whole stream as one token, so surrounding
            // whitespace is kept.
            return s.useDelimiter("\\A").next();
        } catch (IOException e) {
        	LogMgr.error(TAG, e);
        	return null;
        } finally {
        	if (s != null)
        		s.close();
        }
        
    }

    private void populateList() 
    {
    	if (mCache == null)
    		mCache = new HashSet<String>();

        try 
        {
        	ZipResourceFile expansionFile = getAPKExpansionZipFile();
			ZipEntryRO[] entries = expansionFile.getAllEntries();
	    		
			int j = entries.length;
	        for (int i = 0; i < j; i++) {
	            ZipEntryRO entry = entries[i];
	            mCache.add(entry.mFileName);        		
	        }
		} 
        catch (IOException e) 
        {
        	LogMgr.error(TAG, e);
		}
    }

    public String getCurrentPatchLevel()
    {
        // Yields the patch level if known, else the main file's level, else an empty string; it
        // never returns null.
        String retString = new String("");
        if(!TextUtils.isEmpty(originalPatchLevel))
            retString = originalPatchLevel;
        if(!TextUtils.isEmpty(currentPatchLevel))
            retString = currentPatchLevel;
        return retString;
    }
    
    /**
     * Custom PatchListener Callback
     */
    public interface PatchCheckListener      
    {
         /**
          * Receives false on any failure, and true only when the server answered the HEAD request
          * with a 302.
          */
         void hasNewPatch(boolean hasNewPatch);
    }

}
