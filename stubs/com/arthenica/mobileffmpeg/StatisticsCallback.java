/* Stand-in for mobile-ffmpeg's StatisticsCallback: receives ffmpeg's progress. */
package com.arthenica.mobileffmpeg;

public interface StatisticsCallback {
    void apply(Statistics statistics);
}
