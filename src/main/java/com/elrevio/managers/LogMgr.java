/*
 * Static logging front end over Android logcat and a file in the SD card temp directory. verbose,
 * info and debug write straight to logcat when their level passes a build-dependent threshold.
 * warn and error go through log, which re-checks the card on each call, lazily opening a file
 * handler and java.util.logging Logger when mounted and closing the handler when not. While the
 * Logger exists entries go to it; otherwise severe and warning entries fall back to logcat.
 */
package com.elrevio.managers;

import android.util.Log;

import com.elrevio.AppResource;

import java.io.File;
import java.io.IOException;
import java.util.logging.FileHandler;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * A safe logger that stores logs in a file on the SDCard or outputs to logcat.
 * All logcat entries use APPLICATION_LOG_PREFIX as their tag.
 */
public class LogMgr {
    private static final String TAG = LogMgr.class.getSimpleName();
    private static final String ERROR_DELIMITER = ": ";
    private static final boolean SHOW_FILE_LINE = false;

    /**
     * Log prefix built from the last dot-delimited segment of the package name.
     */
    public static final String APPLICATION_LOG_PREFIX = "log_" + getLastPackageString();

    // DEBUG level for ad-hoc builds, WARN otherwise
    private static final int LOG_LEVEL =
            AppResource.getInstance().isAdHocBuild() ?
                    Log.DEBUG : Log.WARN;


    /**
     * Both stay null until a mounted card is first seen; the logger is never reset, so after an
     * unmount entries still go to it though its file handler was removed.
     */
    private static FileHandler fileHandler = null;
    private static Logger logger = null;

    /**
     * Reads APPLICATION_LOG_PREFIX, so it must stay declared after that field; static initialisers
     * run in order and the prefix would otherwise still be null here.
     */
    private static final String SD_LOG_PATH_FILE =
            AppResource.getSDCardTmpPath() + "/" + AppResource.getInstance().getPackageName() +
                    "." + APPLICATION_LOG_PREFIX;

    /**
     * Returns the text after the last dot: "com.example.app" gives "app"; with no dot, lastIndexOf
     * is -1 and the whole name is returned.
     */
    private static String getLastPackageString() {
        String packageName = AppResource.getInstance().getPackageName();
        int lastPeriod = packageName.lastIndexOf(".");

        return packageName.substring(lastPeriod + 1, packageName.length());
    }

    /**
     * Android level constants rise from VERBOSE to ERROR, so a level passes when at least
     * LOG_LEVEL; outside ad-hoc builds INFO (4) is below WARN (5) and dropped.
     */
    public static boolean isLoggable(int theLevel) {
        return theLevel >= LOG_LEVEL;
    }

    /**
     * Write a verbose log entry.
     */
    public static void verbose(String theCaller, String theMessage) {
        // VERBOSE is below both possible thresholds, so this writes nothing.
        if (isLoggable(Log.VERBOSE)) {
            Log.v(APPLICATION_LOG_PREFIX, theCaller + ERROR_DELIMITER +
                    theMessage);
        }
    }

    /**
     * Write an info log entry.
     */
    public static void info(String theCaller, Exception theException) {
        if (isLoggable(Log.INFO)) {
            Log.i(APPLICATION_LOG_PREFIX, theCaller + ERROR_DELIMITER +
                    Log.getStackTraceString(theException));
        }
    }

    /**
     * Write an info log entry.
     */
    public static void info(String theCaller, String theMessage) {
        if (isLoggable(Log.INFO)) {
            Log.i(APPLICATION_LOG_PREFIX, theCaller + ERROR_DELIMITER +
                    theMessage);
        }
    }

    /**
     * Write a warning log entry.
     */
    public static void warn(String theCaller, String theMessage) {
        log(Level.WARNING, theCaller + ERROR_DELIMITER +
                theMessage);
    }

    /**
     * Write a warning log entry.
     */
    public static void warn(String theCaller, Exception theException) {
        // Recorded at SEVERE rather than WARNING, so without a file logger it reaches logcat as an
        // error.
        log(Level.SEVERE, theCaller + ERROR_DELIMITER +
                Log.getStackTraceString(theException));
    }

    /**
     * Write a debug log entry.
     */
    public static void debug(String theCaller, String theMessage) {
        if (isLoggable(Log.DEBUG)) {
            Log.d(APPLICATION_LOG_PREFIX, theCaller + ERROR_DELIMITER +
                    theMessage);
        }
    }

    /**
     * Write a debug log entry.
     */
    public static void debug(String theCaller, Exception theException) {
        if (isLoggable(Log.DEBUG)) {
            Log.d(APPLICATION_LOG_PREFIX, theCaller + ERROR_DELIMITER +
                    Log.getStackTraceString(theException));
        }
    }

    /**
     * Write an error log entry.
     */
    public static void error(String theCaller, OutOfMemoryError theError) {
        log(Level.SEVERE, theCaller + ERROR_DELIMITER +
                Log.getStackTraceString(theError));
    }

    /**
     * Write an error log entry.
     */
    public static void error(String theCaller, String theMessage, Exception theException) {
        log(Level.SEVERE, theCaller + ":  " + theMessage + ":  StackTrace: " +
                Log.getStackTraceString(theException));
    }

    /**
     * Write an error log entry.
     */
    public static void error(String theCaller, Exception theException) {
        log(Level.SEVERE, theCaller + ERROR_DELIMITER +
                Log.getStackTraceString(theException));
    }

    /**
     * Write an error log entry.
     */
    public static void error(String theCaller, String theMessage) {
        log(Level.SEVERE, theCaller + ERROR_DELIMITER +
                theMessage);
    }

    /**
     * Write a log entry to the SDCard log file if available, otherwise to logcat.
     */
    public static void log(Level theLevel, String theMessage) {
        // Exceptions raised while configuring or writing go to info, which prints them only in
        // ad-hoc builds.
        try {
            configureSDCard();

            if (logger != null) {
                logger.log(theLevel, theMessage);
            } else if (theLevel == Level.SEVERE) {
                Log.e(APPLICATION_LOG_PREFIX, theMessage);
            } else if (theLevel == Level.WARNING) {
                Log.w(APPLICATION_LOG_PREFIX, theMessage);
            }
        } catch (Exception e) {
            // Swallow exception
            info(TAG, e);
        }
    }

    private static void configureSDCard() {
        if (AppResource.getInstance().isSDCardMounted()) {
            handleSDCardMount();
        } else {
            handleSDCardUnMount();
        }
    }

    /**
     * Does nothing once a handler exists. The file opens in append mode as a single file capped
     * near 65000 bytes, and the handler ignores anything below WARNING.
     */
    private static void handleSDCardMount() {
        try {
            // configure log system
            if (fileHandler == null) {
                String path = AppResource.getSDCardTmpPath();
                File dir = new File(path);
                if (!dir.exists() && !dir.mkdirs()) {
                    LogMgr.error(TAG, "Could not create directory in " + path);
                    return;
                } else {
                    fileHandler = new FileHandler(SD_LOG_PATH_FILE, 65000, 1, true);
                    fileHandler.setLevel(Level.WARNING);

                    if (logger == null) {
                        logger = Logger.getLogger(SD_LOG_PATH_FILE);
                    }

                    if (fileHandler != null) {
                        logger.addHandler(fileHandler);
                    }
                }
            }
        } catch (IOException e) {
            // A failed open leaves fileHandler null, so the next log call tries again.
            LogMgr.info(TAG, "Cannot open file handler: " + SD_LOG_PATH_FILE);
        }
    }

    private static void handleSDCardUnMount() {
        // Removing before closing keeps the logger off a closed handler; nulling it lets a later
        // mount open a fresh one.
        if (fileHandler != null) {
            logger.removeHandler(fileHandler);
            fileHandler.close();
            fileHandler = null;
        }
    }
}
