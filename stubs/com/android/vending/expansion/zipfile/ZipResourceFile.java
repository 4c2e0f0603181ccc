package com.android.vending.expansion.zipfile;

import android.content.res.AssetFileDescriptor;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * Stand-in for the Play APK Expansion zip library's ZipResourceFile, on java.util.zip: one or more
 * zip files read as one set of entries, an entry of a file added later replacing the entry of the
 * same name from an earlier one (a patch over the main file). Entries are read through
 * getInputStream(path); a stored (uncompressed) entry can also be opened as an AssetFileDescriptor
 * over its bytes inside the zip file.
 */
public class ZipResourceFile
{
    private static final int LOCAL_HEADER_SIGNATURE = 0x04034b50;
    private static final int LOCAL_HEADER_LENGTH = 30;

    /** Entries by name, in the order first seen. */
    private final Map<String, ZipEntryRO> mEntries = new LinkedHashMap<String, ZipEntryRO>();
    private final Map<File, ZipFile> mZipFiles = new HashMap<File, ZipFile>();

    ZipResourceFile()
    {
    }

    /** Adds a zip file whose entries replace those of the same name already here. */
    public synchronized void addPatchFile(String zipFileName) throws IOException
    {
        File file = new File(zipFileName);
        ZipFile zip = new ZipFile(file);
        ZipFile old = mZipFiles.put(file, zip);
        if (old != null)
        {
            old.close();
        }
        List<? extends ZipEntry> entries = Collections.list(zip.entries());
        for (ZipEntry entry : entries)
        {
            mEntries.put(entry.getName(), new ZipEntryRO(file, entry));
        }
    }

    public synchronized ZipEntryRO[] getAllEntries()
    {
        return mEntries.values().toArray(new ZipEntryRO[mEntries.size()]);
    }

    /**
     * The entries whose names start with the given folder path ("" or null for all); a path without
     * a trailing '/' gets one.
     */
    public synchronized ZipEntryRO[] getEntriesAt(String path)
    {
        String prefix = (path == null) ? "" : path;
        if (prefix.length() > 0 && !prefix.endsWith("/"))
        {
            prefix = prefix + "/";
        }
        List<ZipEntryRO> found = new ArrayList<ZipEntryRO>();
        for (ZipEntryRO entry : mEntries.values())
        {
            if (entry.mFileName.startsWith(prefix))
            {
                found.add(entry);
            }
        }
        return found.toArray(new ZipEntryRO[found.size()]);
    }

    public synchronized ZipEntryRO getEntry(String assetPath)
    {
        return mEntries.get(assetPath);
    }

    /** The entry's contents, or null when there is no such entry. */
    public synchronized InputStream getInputStream(String assetPath) throws IOException
    {
        ZipEntryRO entry = mEntries.get(assetPath);
        if (entry == null)
        {
            return null;
        }
        ZipFile zip = mZipFiles.get(entry.mFile);
        return zip.getInputStream(zip.getEntry(entry.mFileName));
    }

    /** A descriptor over a stored entry's bytes, or null when the entry is missing or compressed. */
    public synchronized AssetFileDescriptor getAssetFileDescriptor(String assetPath)
    {
        ZipEntryRO entry = mEntries.get(assetPath);
        return (entry == null) ? null : entry.getAssetFileDescriptor();
    }

    /**
     * The offset of an entry's data in its zip file, read from the entry's local header, which
     * is found by walking the local headers from the start of the file.
     */
    static long findDataOffset(File file, String entryName) throws IOException
    {
        RandomAccessFile raf = new RandomAccessFile(file, "r");
        ZipFile zip = new ZipFile(file);
        try
        {
            long position = 0;
            while (position + LOCAL_HEADER_LENGTH <= raf.length())
            {
                raf.seek(position);
                byte[] header = new byte[LOCAL_HEADER_LENGTH];
                raf.readFully(header);
                if (readInt(header, 0) != LOCAL_HEADER_SIGNATURE)
                {
                    break;
                }
                int flags = readShort(header, 6);
                int nameLength = readShort(header, 26);
                int extraLength = readShort(header, 28);
                byte[] nameBytes = new byte[nameLength];
                raf.readFully(nameBytes);
                String name = new String(nameBytes, "UTF-8");
                long dataOffset = position + LOCAL_HEADER_LENGTH + nameLength + extraLength;
                if (name.equals(entryName))
                {
                    return dataOffset;
                }
                ZipEntry entry = zip.getEntry(name);
                if (entry == null || entry.getCompressedSize() < 0)
                {
                    break;
                }
                position = dataOffset + entry.getCompressedSize();
                if ((flags & 0x8) != 0)
                {
                    // A data descriptor follows the data, with or without its signature.
                    raf.seek(position);
                    byte[] descriptor = new byte[4];
                    raf.readFully(descriptor);
                    position += (readInt(descriptor, 0) == 0x08074b50) ? 16 : 12;
                }
            }
        }
        finally
        {
            zip.close();
            raf.close();
        }
        throw new FileNotFoundException("No local header for " + entryName + " in " + file);
    }

    private static int readShort(byte[] bytes, int offset)
    {
        return (bytes[offset] & 0xff) | ((bytes[offset + 1] & 0xff) << 8);
    }

    private static int readInt(byte[] bytes, int offset)
    {
        return readShort(bytes, offset) | (readShort(bytes, offset + 2) << 16);
    }

    /** One entry of a ZipResourceFile: its name, the zip file it is in, and its sizes. */
    public static final class ZipEntryRO
    {
        public final File mFile;
        public final String mFileName;
        public final String mZipFileName;
        public final int mMethod;
        public final long mCompressedLength;
        public final long mUncompressedLength;
        public final long mWhenModified;
        public final long mCRC32;
        private long mOffset = -1;

        ZipEntryRO(File file, ZipEntry entry)
        {
            mFile = file;
            mZipFileName = file.getPath();
            mFileName = entry.getName();
            mMethod = entry.getMethod();
            mCompressedLength = entry.getCompressedSize();
            mUncompressedLength = entry.getSize();
            mWhenModified = entry.getTime();
            mCRC32 = entry.getCrc();
        }

        public String getZipFileName()
        {
            return mZipFileName;
        }

        public boolean isUncompressed()
        {
            return mMethod == ZipEntry.STORED;
        }

        /** Where the entry's data starts in its zip file. */
        public synchronized long getOffset() throws IOException
        {
            if (mOffset < 0)
            {
                mOffset = findDataOffset(mFile, mFileName);
            }
            return mOffset;
        }

        /** A descriptor over the stored bytes, or null for a compressed entry or on a read error. */
        public AssetFileDescriptor getAssetFileDescriptor()
        {
            if (!isUncompressed())
            {
                return null;
            }
            try
            {
                ParcelFileDescriptor pfd = ParcelFileDescriptor.open(mFile, ParcelFileDescriptor.MODE_READ_ONLY);
                return new AssetFileDescriptor(pfd, getOffset(), mUncompressedLength);
            }
            catch (IOException e)
            {
                return null;
            }
        }
    }
}
