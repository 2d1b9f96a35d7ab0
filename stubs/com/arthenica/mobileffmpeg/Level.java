/* Stand-in for mobile-ffmpeg's log levels; the value is ffmpeg's -loglevel number. */
package com.arthenica.mobileffmpeg;

public enum Level {
    AV_LOG_QUIET(-8), AV_LOG_ERROR(16), AV_LOG_WARNING(24), AV_LOG_INFO(32), AV_LOG_DEBUG(48);

    private final int value;

    Level(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
