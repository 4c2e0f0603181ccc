package com.android.vending.expansion.zipfile;

import android.content.Context;
import android.os.Environment;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the Play APK Expansion zip library's APKExpansionSupport: finds an app's expansion
 * files, "<external storage>/Android/obb/<package>/main.<mainVersion>.<package>.obb" and
 * "patch.<patchVersion>.<package>.obb" (a version of 0 or less leaves that file out; missing files
 * are left out), and opens them as one ZipResourceFile in which patch entries replace main ones.
 */
public final class APKExpansionSupport
{
    private static final String OBB_DIRECTORY_FORMAT = "%s/Android/obb/%s";
    private static final String OBB_FILE_FORMAT = "%s/%s.%d.%s.obb";

    private APKExpansionSupport()
    {
    }

    public static String[] getAPKExpansionFiles(Context ctx, int mainVersion, int patchVersion)
    {
        String packageName = ctx.getPackageName();
        List<String> files = new ArrayList<String>();
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
        {
            String obbDirectory = String.format(OBB_DIRECTORY_FORMAT, Environment.getExternalStorageDirectory(), packageName);
            if (mainVersion > 0)
            {
                String main = String.format(OBB_FILE_FORMAT, obbDirectory, "main", mainVersion, packageName);
                if (new File(main).isFile())
                {
                    files.add(main);
                }
            }
            if (patchVersion > 0)
            {
                String patch = String.format(OBB_FILE_FORMAT, obbDirectory, "patch", patchVersion, packageName);
                if (new File(patch).isFile())
                {
                    files.add(patch);
                }
            }
        }
        return files.toArray(new String[files.size()]);
    }

    /** The given zip files as one ZipResourceFile, later files' entries replacing earlier ones. */
    public static ZipResourceFile getResourceZipFile(String[] expansionFiles) throws IOException
    {
        ZipResourceFile zipFile = new ZipResourceFile();
        for (String path : expansionFiles)
        {
            zipFile.addPatchFile(path);
        }
        return zipFile;
    }

    /** The app's expansion files for these versions as one ZipResourceFile (empty when none exist). */
    public static ZipResourceFile getAPKExpansionZipFile(Context ctx, int mainVersion, int patchVersion) throws IOException
    {
        return getResourceZipFile(getAPKExpansionFiles(ctx, mainVersion, patchVersion));
    }
}
