/*
 * Stand-in for mobile-ffmpeg's Config (the library is not served by any registry): the callbacks,
 * log level and last result of the commands that FFmpeg runs through Debian's ffmpeg.
 */
package com.arthenica.mobileffmpeg;

import android.util.Log;

public class Config {
    public static final int RETURN_CODE_SUCCESS = 0;
    public static final int RETURN_CODE_CANCEL = 255;

    static volatile StatisticsCallback statisticsCallback;
    static volatile LogCallback logCallback;
    static volatile Level logLevel = Level.AV_LOG_INFO;
    static volatile int lastReturnCode;
    static volatile String lastCommandOutput = "";

    public static void enableStatisticsCallback(StatisticsCallback callback) {
        statisticsCallback = callback;
    }

    public static void enableLogCallback(LogCallback callback) {
        logCallback = callback;
    }

    public static void setLogLevel(Level level) {
        logLevel = level;
    }

    public static int getLastReturnCode() {
        return lastReturnCode;
    }

    public static String getLastCommandOutput() {
        return lastCommandOutput;
    }

    public static void printLastCommandOutput(int logPriority) {
        Log.println(logPriority, "mobile-ffmpeg", lastCommandOutput);
    }
}
