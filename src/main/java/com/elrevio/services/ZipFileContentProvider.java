/*
 * Maps content uris to entries of the expansion zip, which it gets from ObbMgr on every request
 * rather than keeping open. The authority lives in the static ZIP_FILE_CONTENT_PROVIDER format.
 * The static initializer sets it from the package name, and attachInfo then sets it from the
 * authority the manifest declares. openAssetFile and openFile both resolve the entry through
 * findEntry. They then hand out either a descriptor over the stored bytes or a copy that extract
 * unpacks into the cache. Inserts, deletes and updates change nothing.
 */
package com.elrevio.services;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.pm.ProviderInfo;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.text.TextUtils;
import android.webkit.MimeTypeMap;

import com.android.vending.expansion.zipfile.ZipResourceFile;
import com.android.vending.expansion.zipfile.ZipResourceFile.ZipEntryRO;
import com.elrevio.AppResource;
import com.elrevio.managers.LogMgr;
import com.elrevio.managers.ObbMgr;
import com.elrevio.util.Util;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Locale;

/**
 * Serves files out of the app's expansion (.obb) zip: content://&lt;package&gt;.ZipFileContentProvider/&lt;path in zip&gt;.
 * Stored (uncompressed) entries are handed out as a descriptor over their bytes inside the zip;
 * compressed entries are unpacked once into the cache folder and served from there. query() lists
 * the entries (all, or those under the uri's path).
 */
public class ZipFileContentProvider extends ContentProvider {
    private static final String TAG = ZipFileContentProvider.class.getSimpleName();

    /** The provider's authority is the app package followed by this. */
    public static final String AUTHORITY_SUFFIX = ".ZipFileContentProvider";

    /** Format of a content uri for a path in the expansion zip: String.format(ZIP_FILE_CONTENT_PROVIDER, path). */
    public static String ZIP_FILE_CONTENT_PROVIDER = "content://" + ZipFileContentProvider.class.getName() + "/%s";

    /**
     * The cursor's columns, in the order query fills each row: row number, entry name, zip file
     * name, modified time, CRC, compressed length, uncompressed length and method.
     */
    public static final String[] ENTRY_COLUMNS = {
            "_id", "ZPFN", "ZFIL", "ZMOD", "ZCRC", "ZCOL", "ZUNL", "ZTYP" };

    /**
     * Subfolder of the app's cache directory that holds unpacked entries. An entry's name becomes
     * its relative path inside this folder.
     */
    private static final String CACHE_DIR = "zipfilecontentprovider";

    static {
        // Runs when the class is first loaded, so the format already carries the package-based
        // authority before a caller formats a uri. Without an AppResource instance, the class-name
        // default stays.
        initialize();
    }

    /**
     * Sets ZIP_FILE_CONTENT_PROVIDER from the app's package (the authority the manifest declares).
     */
    public static void initialize() {
        AppResource app = AppResource.getInstance();
        if (app != null) {
            String packageName = app.getPackageName();
            if (!TextUtils.isEmpty(packageName)) {
                setAuthority(packageName + AUTHORITY_SUFFIX);
            }
        }
    }

    /**
     * Replaces the shared static format, so every later String.format call on it uses this
     * authority.
     */
    private static void setAuthority(String authority) {
        ZIP_FILE_CONTENT_PROVIDER = "content://" + authority + "/%s";
    }

    @Override
    public void attachInfo(Context context, ProviderInfo info) {
        super.attachInfo(context, info);
        if (info != null && !TextUtils.isEmpty(info.authority)) {
            String authority = info.authority.split(";")[0];
            setAuthority(authority);
        }
    }

    @Override
    public boolean onCreate() {
        // Nothing is opened here, because every request fetches the zip through getZipFile.
        return true;
    }

    /**
     * Both kinds of failure are logged and turned into null. findEntry reports that null as
     * FileNotFoundException, and query returns an empty cursor for it.
     */
    private ZipResourceFile getZipFile() {
        try {
            return ObbMgr.getInstance().getAPKExpansionZipFile();
        } catch (IOException e) {
            LogMgr.error(TAG, "Can't open the expansion file", e);
            return null;
        } catch (RuntimeException e) {
            LogMgr.error(TAG, "Can't open the expansion file", e);
            return null;
        }
    }

    /**
     * The path inside the zip that a uri names (its path without the leading slash, decoded).
     */
    private static String getZipPath(Uri uri) {
        String path = uri.getPath();
        if (path == null) {
            return "";
        }
        // Strips every leading slash, so a uri path of "//img/a.png" looks up "img/a.png".
        while (path.startsWith("/")) {
            path = path.substring(1);
        }
        return path;
    }

    /** The expansion-file entry the uri names; FileNotFoundException when there is none. */
    private ZipEntryRO findEntry(ZipResourceFile zip, Uri uri) throws FileNotFoundException {
        if (zip == null) {
            throw new FileNotFoundException("No expansion file for " + uri);
        }
        ZipEntryRO entry = zip.getEntry(getZipPath(uri));
        if (entry == null) {
            throw new FileNotFoundException("Not in expansion file: " + getZipPath(uri));
        }
        return entry;
    }

    @Override
    public AssetFileDescriptor openAssetFile(Uri uri, String mode) throws FileNotFoundException {
        String path = getZipPath(uri);
        ZipResourceFile zip = getZipFile();
        ZipEntryRO entry = findEntry(zip, uri);
        // A stored entry can be served in place, as a range of the zip file. If the zip gives no
        // descriptor for it, the code falls through and serves an unpacked copy.
        if (entry.isUncompressed()) {
            AssetFileDescriptor afd = zip.getAssetFileDescriptor(path);
            if (afd != null) {
                return afd;
            }
        }
        File file = extract(zip, entry);
        ParcelFileDescriptor pfd = ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
        // The unpacked file is served whole, from offset 0 to its full length.
        return new AssetFileDescriptor(pfd, 0, file.length());
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        ZipResourceFile zip = getZipFile();
        ZipEntryRO entry = findEntry(zip, uri);
        // A plain descriptor has no offset, so the entry is always served from its own file.
        File file = extract(zip, entry);
        return ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
    }

    /**
     * Unpacks an entry into the cache folder (once: a file of the right size is reused).
     */
    private File extract(ZipResourceFile zip, ZipEntryRO entry) throws FileNotFoundException {
        Context context = getContext();
        File cacheRoot = new File(context.getCacheDir(), CACHE_DIR);
        // The canonical-path check refuses any entry name that resolves outside the cache folder,
        // e.g. "../x", with FileNotFoundException.
        File file = new File(cacheRoot, entry.mFileName);
        try {
            if (!file.getCanonicalPath().startsWith(cacheRoot.getCanonicalPath() + File.separator)) {
                throw new FileNotFoundException("Bad entry name: " + entry.mFileName);
            }
        } catch (IOException e) {
            throw new FileNotFoundException(e.getMessage());
        }
        // An earlier copy is reused only when its length matches the entry's uncompressed length
        // and it is not older than the entry's modified time. Any other copy is unpacked again
        // over the old one.
        if (file.exists() && file.length() == entry.mUncompressedLength
                && file.lastModified() >= entry.mWhenModified) {
            return file;
        }
        File parent = file.getParentFile();
        if (parent != null && !parent.exists()) {
            // Creates the folders that a nested entry name such as "img/icons/a.png" needs.
            parent.mkdirs();
        }
        InputStream in = null;
        OutputStream out = null;
        try {
            in = zip.getInputStream(entry.mFileName);
            if (in == null) {
                throw new FileNotFoundException("Not in expansion file: " + entry.mFileName);
            }
            out = new FileOutputStream(file);
            byte[] buf = new byte[8192];
            int read;
            // Copies in 8 KB chunks until read returns -1 at the end of the entry.
            while ((read = in.read(buf)) >= 0) {
                out.write(buf, 0, read);
            }
        } catch (FileNotFoundException e) {
            throw e;
        } catch (IOException e) {
            // Deleting the partly written file means no broken copy is left in the cache.
            file.delete();
            throw new FileNotFoundException("Can't unpack " + entry.mFileName + ": " + e.getMessage());
        } finally {
            // Runs on every path, and also when a stream was never opened and is still null.
            Util.closeQuietly(in);
            Util.closeQuietly(out);
        }
        return file;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
            String sortOrder) {
        MatrixCursor cursor = new MatrixCursor(ENTRY_COLUMNS);
        ZipResourceFile zip = getZipFile();
        if (zip == null) {
            return cursor;
        }
        String path = getZipPath(uri);
        // An empty path lists every entry in the zip; otherwise only the entries at that path are
        // listed. A null result gives an empty cursor.
        ZipEntryRO[] entries = TextUtils.isEmpty(path) ? zip.getAllEntries() : zip.getEntriesAt(path);
        if (entries == null) {
            return cursor;
        }
        // _id is the entry's position in the list, starting at 0.
        int id = 0;
        for (ZipEntryRO entry : entries) {
            cursor.addRow(new Object[] { id++, entry.mFileName, entry.getZipFileName(),
                    entry.mWhenModified, entry.mCRC32, entry.mCompressedLength,
                    entry.mUncompressedLength, entry.mMethod });
        }
        return cursor;
    }

    @Override
    public String getType(Uri uri) {
        String path = getZipPath(uri);
        // The extension after the last dot is lowercased before lookup, so "img/Logo.PNG" gives
        // "png" and MimeTypeMap's type for it. No dot, or an extension MimeTypeMap does not know,
        // gives the octet-stream default.
        int dot = path.lastIndexOf('.');
        if (dot >= 0) {
            String type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(
                    path.substring(dot + 1).toLowerCase(Locale.US));
            if (type != null) {
                return type;
            }
        }
        return "application/octet-stream";
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        // The expansion file is read-only.
        return null;
    }

    /**
     * Nothing can be removed or changed, so both delete and update report 0 rows.
     */
    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }
}
