/* Stand-in for mobile-ffmpeg's MediaInformation: what ffprobe reports of a file. */
package com.arthenica.mobileffmpeg;

import java.util.List;

public class MediaInformation {
    private final String duration;
    private final List<StreamInformation> streams;

    public MediaInformation(String duration, List<StreamInformation> streams) {
        this.duration = duration;
        this.streams = streams;
    }

    /** The duration in seconds, as ffprobe prints it, or null. */
    public String getDuration() {
        return duration;
    }

    public List<StreamInformation> getStreams() {
        return streams;
    }
}
