/*
 * Singleton that fetches a zip over HTTP on a background thread, unpacks it into one shared pack
 * folder and resolves local paths against that folder. downloadExpansionPack starts a thread
 * running download, which streams the body into a temp file beside the pack folder and counts
 * bytes in an AtomicLong that a timer task samples every 500 ms, then calls unzip. Every status,
 * size and progress value goes through publish, which posts to the main looper, so property
 * updates run on the UI thread in the order they were posted. Path lookups go through getFile,
 * which rejects blank paths and anything that resolves outside the pack folder.
 */
package com.es.core.expansionpacks;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.elrevio.AppResource;
import com.elrevio.AppViewControllerActivity;
import com.elrevio.managers.KeyValueChangeMgr;
import com.elrevio.managers.LogMgr;
import com.elrevio.util.Util;
import com.es.core.expansionpacks.scripts.ExpansionPackScript;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.atomic.AtomicLong;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Expansion packs: zip files of extra content an app downloads on request (the
 * download_expansion_pack action) from its expansionPackBaseUrl. Each pack is unpacked into one
 * expansion pack folder (on external storage when there is some, else in the app's files), where
 * local file names (e.g. audio sources) are then looked up before the bundled resources.
 * <p>
 * While a pack downloads, the request's status, total size and progress keys are set as app
 * properties ([[prop:...]]): status "downloading", "installing", then "complete" or "failed";
 * sizes in bytes.
 */
public class ExpansionPackWrapper {
    private static final String TAG = ExpansionPackWrapper.class.getSimpleName();

    /** The download action; the plug-in counts as installed when the app carries it. */
    private static final String PLUGIN_CLASS = "com.es.core.expansionpacks.scripts.ExpansionPackScript";
    private static final String PACKS_DIR = "expansion_packs";

    /**
     * Statuses are published in the order downloading, installing, then complete or failed; an
     * empty download url skips straight to failed.
     */
    public static final String STATUS_DOWNLOADING = "downloading";
    public static final String STATUS_INSTALLING = "installing";
    public static final String STATUS_COMPLETE = "complete";
    public static final String STATUS_FAILED = "failed";

    /**
     * Connect and read timeouts in milliseconds; a read that stalls past 60 s throws, and the
     * download ends as failed.
     */
    private static final int CONNECT_TIMEOUT_MS = 30000;
    private static final int READ_TIMEOUT_MS = 60000;
    /**
     * Delay before the first progress sample and the gap between samples, so the progress key
     * changes at most about twice a second plus one final exact value.
     */
    private static final long PROGRESS_PERIOD_MS = 500;

    /**
     * Created lazily; getInstance is synchronized so that concurrent first calls share one
     * instance.
     */
    private static ExpansionPackWrapper sInstance;

    /**
     * publish posts here, so KeyValueChangeMgr and the activity are only touched on the main
     * thread, whichever thread publishes.
     */
    private final Handler mMainHandler = new Handler(Looper.getMainLooper());
    /**
     * Null until the first check, then the cached answer, so the class lookup runs at most once
     * per successful check.
     */
    private Boolean mPlugInInstalled;

    public static synchronized ExpansionPackWrapper getInstance() {
        if (sInstance == null) {
            sInstance = new ExpansionPackWrapper();
        }
        return sInstance;
    }

    private ExpansionPackWrapper() {
    }

    public boolean isExpansionPlugInInstalled() {
        if (mPlugInInstalled == null) {
            boolean installed;
            try {
                // Loading the class by name succeeds only when it is present in the app;
                // ClassNotFoundException means absent.
                Class.forName(PLUGIN_CLASS);
                installed = true;
            } catch (ClassNotFoundException e) {
                installed = false;
            }
            mPlugInInstalled = installed;
        }
        return mPlugInInstalled;
    }

    /**
     * Folder the packs are unpacked into.
     */
    public File getExpansionPackDirectory() {
        Context context = AppResource.getInstance();
        File base = null;
        try {
            // This may return null, for example when no external storage is mounted, and any
            // exception is logged, so both cases fall back to internal files.
            base = context.getExternalFilesDir(null);
        } catch (Exception e) {
            LogMgr.warn(TAG, "No external files folder: " + e.getMessage());
        }
        if (base == null) {
            base = context.getFilesDir();
        }
        return new File(base, PACKS_DIR);
    }

    /**
     * True when an installed pack holds this local file.
     */
    public boolean containsFile(String path) {
        // Without the plug-in this is false even if pack files exist on disk.
        if (!isExpansionPlugInInstalled()) {
            return false;
        }
        File file = getFile(path);
        return file != null && file.isFile();
    }

    /**
     * A file uri of this local file in the installed packs.
     */
    public String getExpansionPackContentPath(String path) {
        File file = getFile(path);
        if (file == null) {
            return path;
        }
        return "file://" + file.getAbsolutePath();
    }

    private File getFile(String path) {
        String relative = relativePath(path);
        if (TextUtils.isEmpty(relative)) {
            return null;
        }
        File dir = getExpansionPackDirectory();
        File file = new File(dir, relative);
        if (!isInside(dir, file)) {
            return null;
        }
        return file;
    }

    private static String relativePath(String path) {
        if (path == null) {
            return null;
        }
        String p = path.trim();
        if (p.startsWith("file://")) {
            p = p.substring("file://".length());
        }
        while (p.startsWith("/")) {
            p = p.substring(1);
        }
        return p;
    }

    private static boolean isInside(File dir, File file) {
        try {
            // The separator is appended so that a sibling such as "expansion_packs2/a" or the
            // folder itself does not count as inside; "../x" canonicalizes outside and is
            // rejected. Failing to resolve counts as outside.
            return file.getCanonicalPath().startsWith(dir.getCanonicalPath() + File.separator);
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Deletes every installed pack (e.g. when the app's documents are cleared).
     */
    public void deleteExpansionPacks() {
        try {
            // The pack folder itself is removed along with every pack in it.
            File dir = getExpansionPackDirectory();
            if (dir.exists()) {
                deleteRecursively(dir);
                LogMgr.info(TAG, "Deleted expansion packs in " + dir);
            }
        } catch (Exception e) {
            LogMgr.error(TAG, "Can't delete expansion packs", e);
        }
    }

    private static void deleteRecursively(File file) {
        // listFiles returns null for a plain file, which ends the recursion; children go first
        // because a directory must be empty before delete can remove it. Delete results are
        // ignored.
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                deleteRecursively(child);
            }
        }
        file.delete();
    }

    /**
     * Downloads the request's pack on a background thread and unpacks it into the pack folder,
     * publishing status, total size and progress under the request's keys.
     */
    public void downloadExpansionPack(final ExpansionPackScript.ExpansionPackRequest request) {
        // A null request is ignored without publishing anything; an empty url publishes failed
        // from the caller's thread via the main handler.
        if (request == null) {
            return;
        }
        if (TextUtils.isEmpty(request.getDownloadUrl())) {
            LogMgr.error(TAG, "No expansion pack download url (expansionPackBaseUrl)");
            publish(request.getStatusKey(), STATUS_FAILED);
            return;
        }
        new Thread(new Runnable() {
            public void run() {
                download(request);
            }
        }, "ExpansionPackDownload").start();
    }

    private void download(final ExpansionPackScript.ExpansionPackRequest request) {
        // progress counts bytes written to the temp file; total stays -1 until a length is known.
        final AtomicLong progress = new AtomicLong(0);
        final AtomicLong total = new AtomicLong(-1);
        Timer timer = new Timer("ExpansionPackProgress", true);
        TimerTask task = new TimerTask() {
            // Publishes only when the count has changed since the last sample, so a stalled
            // download does not repost the same value.
            private long mLastProgress = -1;

            @Override
            public void run() {
                long now = progress.get();
                if (now != mLastProgress) {
                    mLastProgress = now;
                    publish(request.getProgressKey(), String.valueOf(now));
                }
            }
        };
        request.setTimerTask(task);

        File packDir = getExpansionPackDirectory();
        // The temp file sits in the parent of the pack folder, so lookups that must stay inside
        // the pack folder never see it; the millisecond timestamp keeps its name distinct from
        // earlier temp files.
        File tmp = new File(packDir.getParentFile(), "expansion_pack_" + System.currentTimeMillis() + ".zip.tmp");
        HttpURLConnection connection = null;
        InputStream in = null;
        OutputStream out = null;
        boolean success = false;
        try {
            // Status and a zero progress are posted before connecting; the timer's first sample
            // comes 500 ms later.
            publish(request.getStatusKey(), STATUS_DOWNLOADING);
            publish(request.getProgressKey(), "0");
            timer.schedule(task, PROGRESS_PERIOD_MS, PROGRESS_PERIOD_MS);

            LogMgr.info(TAG, "Downloading expansion pack " + request.getDownloadUrl());
            connection = (HttpURLConnection) new URL(request.getDownloadUrl()).openConnection();
            connection.setConnectTimeout(CONNECT_TIMEOUT_MS);
            connection.setReadTimeout(READ_TIMEOUT_MS);
            connection.setInstanceFollowRedirects(true);
            int code = connection.getResponseCode();
            // Any non-2xx code throws into the catch below, so the final status is failed.
            if (code < 200 || code >= 300) {
                throw new IOException("HTTP " + code + " for " + request.getDownloadUrl());
            }
            // getContentLength is -1 when the server sends no length (or it exceeds an int), and
            // that -1 is still published as the total.
            total.set(connection.getContentLength());
            publish(request.getTotalSizeKey(), String.valueOf(total.get()));

            packDir.getParentFile().mkdirs();
            in = new BufferedInputStream(connection.getInputStream());
            out = new BufferedOutputStream(new FileOutputStream(tmp));
            byte[] buf = new byte[8192];
            int read;
            while ((read = in.read(buf)) >= 0) {
                out.write(buf, 0, read);
                progress.addAndGet(read);
            }
            // Closing flushes the buffered bytes before unzip reads the file; nulling the stream
            // keeps finally from closing it twice.
            out.close();
            out = null;
            // An unknown total is replaced by the bytes actually read, e.g. -1 becomes 5242880
            // after a 5 MiB body.
            if (total.get() < 0) {
                total.set(progress.get());
                publish(request.getTotalSizeKey(), String.valueOf(total.get()));
            }
            // Stops the periodic samples, then publishes the exact count, since the last sample
            // may lag by up to 500 ms.
            task.cancel();
            publish(request.getProgressKey(), String.valueOf(progress.get()));

            publish(request.getStatusKey(), STATUS_INSTALLING);
            // All packs unpack into the same folder, so an entry with an existing name replaces
            // that file.
            int count = unzip(tmp, packDir);
            LogMgr.info(TAG, String.format("Installed expansion pack [%s]: %d files", request.getFilterValue(), count));
            success = true;
        } catch (Exception e) {
            LogMgr.error(TAG, "Expansion pack download failed", e);
        } finally {
            // Runs on every path: the timer stops, streams close, the temp zip is deleted, and the
            // status becomes complete only if unzip returned. Files extracted before a failure
            // stay in the pack folder.
            task.cancel();
            timer.cancel();
            Util.closeQuietly(in);
            Util.closeQuietly(out);
            if (connection != null) {
                connection.disconnect();
            }
            tmp.delete();
            publish(request.getStatusKey(), success ? STATUS_COMPLETE : STATUS_FAILED);
        }
    }

    /**
     * Unpacks every file of the zip into the folder (entries leaving the folder are skipped).
     */
    private static int unzip(File zipFile, File dir) throws IOException {
        dir.mkdirs();
        // count includes file entries only, not directories or skipped entries.
        int count = 0;
        ZipInputStream zin = new ZipInputStream(new BufferedInputStream(new java.io.FileInputStream(zipFile)));
        try {
            ZipEntry entry;
            byte[] buf = new byte[8192];
            while ((entry = zin.getNextEntry()) != null) {
                File target = new File(dir, entry.getName());
                // Entry names such as "../x" or absolute-looking paths that resolve outside the
                // folder are skipped with a warning, not written.
                if (!isInside(dir, target)) {
                    LogMgr.warn(TAG, "Skipping expansion pack entry " + entry.getName());
                    continue;
                }
                if (entry.isDirectory()) {
                    target.mkdirs();
                    continue;
                }
                File parent = target.getParentFile();
                if (parent != null) {
                    parent.mkdirs();
                }
                OutputStream out = new BufferedOutputStream(new FileOutputStream(target));
                try {
                    int read;
                    // On a ZipInputStream, read returns -1 at the end of the current entry, so
                    // this copies just one entry.
                    while ((read = zin.read(buf)) >= 0) {
                        out.write(buf, 0, read);
                    }
                } finally {
                    out.close();
                }
                count++;
            }
        } finally {
            // Closing the zip stream also closes the file stream under it.
            zin.close();
        }
        return count;
    }

    /**
     * Sets an app property on the main thread (nothing for a blank key) and tells the current
     * view about it.
     */
    private void publish(final String key, final String value) {
        // A request without one of its keys simply publishes nothing for that value.
        if (TextUtils.isEmpty(key)) {
            return;
        }
        // Posting keeps updates in the order they were made. The value is stored first; the
        // current activity is then notified only if it is an AppViewControllerActivity.
        mMainHandler.post(new Runnable() {
            public void run() {
                KeyValueChangeMgr.setKeyValue(key, value);
                Activity activity = AppResource.getInstance().getCurrentActivity();
                if (activity instanceof AppViewControllerActivity) {
                    ((AppViewControllerActivity) activity).notifyKeyChanged(key, value);
                }
            }
        });
    }
}
