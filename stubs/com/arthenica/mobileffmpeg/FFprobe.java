/*
 * Stand-in for mobile-ffmpeg's FFprobe (not served by any registry): runs the machine's ffprobe
 * on a file and returns its streams, or null for a file ffprobe can't read.
 */
package com.arthenica.mobileffmpeg;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

public class FFprobe {

    public static MediaInformation getMediaInformation(String path) {
        try {
            Process process = new ProcessBuilder("ffprobe", "-v", "quiet", "-print_format", "json", "-show_format", "-show_streams", path)
                    .redirectError(ProcessBuilder.Redirect.DISCARD).start();
            ByteArrayOutputStream json = new ByteArrayOutputStream();
            try (InputStream in = process.getInputStream()) {
                byte[] buffer = new byte[8192];
                for (int n; (n = in.read(buffer)) > 0; ) {
                    json.write(buffer, 0, n);
                }
            }
            if (process.waitFor() != 0) {
                return null;
            }
            JSONObject result = new JSONObject(new String(json.toByteArray(), StandardCharsets.UTF_8));
            JSONArray streams = result.optJSONArray("streams");
            JSONObject format = result.optJSONObject("format");
            if (streams == null || format == null) {
                return null;
            }
            List<StreamInformation> list = new ArrayList<>();
            for (int i = 0; i < streams.length(); i++) {
                list.add(new StreamInformation(streams.getJSONObject(i)));
            }
            // Only the duration and the streams are kept. mobile-ffmpeg's MediaInformation also
            // gives the format, size, bitrate, tags and all raw properties.
            return new MediaInformation(format.optString("duration", null), list);
        } catch (Exception e) {
            return null;
        }
    }
}
