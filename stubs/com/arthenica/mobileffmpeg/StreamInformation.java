/* Stand-in for mobile-ffmpeg's StreamInformation: one stream of a file as ffprobe reports it. */
package com.arthenica.mobileffmpeg;

import org.json.JSONArray;
import org.json.JSONObject;

public class StreamInformation {
    private final JSONObject stream;

    public StreamInformation(JSONObject stream) {
        this.stream = stream;
    }

    public String getType() {
        return stream.optString("codec_type", null);
    }

    public Long getWidth() {
        return stream.has("width") ? stream.optLong("width") : null;
    }

    public Long getHeight() {
        return stream.has("height") ? stream.optLong("height") : null;
    }

    /** For example "30000/1001". */
    public String getAverageFrameRate() {
        return stream.optString("avg_frame_rate", null);
    }

    public String getRealFrameRate() {
        return stream.optString("r_frame_rate", null);
    }

    /** Clockwise rotation in degrees (0, 90, 180 or 270) from the rotate tag or the display matrix. */
    public int getRotation() {
        int rotation = 0;
        JSONObject tags = stream.optJSONObject("tags");
        if (tags != null && tags.has("rotate")) {
            rotation = tags.optInt("rotate");
        }
        JSONArray sideData = stream.optJSONArray("side_data_list");
        for (int i = 0; sideData != null && i < sideData.length(); i++) {
            JSONObject data = sideData.optJSONObject(i);
            if (data != null && data.has("rotation")) {
                // The display matrix counts counter-clockwise.
                rotation = -data.optInt("rotation");
            }
        }
        return ((rotation % 360) + 360) % 360;
    }
}
