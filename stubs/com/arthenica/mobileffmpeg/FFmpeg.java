/*
 * Stand-in for mobile-ffmpeg's FFmpeg (not served by any registry): hands each command to the
 * machine's ffmpeg and blocks until it ends, feeding the statistics callback with the encoded time
 * in milliseconds as ffmpeg reports progress, and the log callback with each line it logs. cancel()
 * stops the running command, whose return code is then RETURN_CODE_CANCEL.
 */
package com.arthenica.mobileffmpeg;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class FFmpeg {
    private static final Pattern TIME = Pattern.compile("^out_time_us=(\\d+)$");
    private static volatile Process process;
    private static volatile boolean cancelled;

    public static int execute(String[] arguments) {
        List<String> command = new ArrayList<>(Arrays.asList("ffmpeg", "-hide_banner", "-nostdin", "-loglevel", "level+" + Config.logLevel.getValue(), "-nostats", "-progress", "pipe:1"));
        command.addAll(Arrays.asList(arguments));
        StringBuilder output = new StringBuilder();
        int code;
        // Each call keeps its own process, so calls from several threads do not mix; cancel()
        // stops the newest.
        Process own = null;
        try {
            synchronized (FFmpeg.class) {
                cancelled = false;
                process = own = new ProcessBuilder(command).redirectErrorStream(true).start();
            }
            readLog(own.getInputStream(), output);
            code = own.waitFor();
        } catch (IOException | InterruptedException e) {
            output.append(e);
            code = 1;
        } finally {
            synchronized (FFmpeg.class) {
                if (process == own) process = null;
            }
        }
        if (cancelled) {
            code = Config.RETURN_CODE_CANCEL;
        }
        Config.lastCommandOutput = output.toString();
        Config.lastReturnCode = code;
        return code;
    }

    public static synchronized void cancel() {
        if (process != null) {
            cancelled = true;
            process.destroy();
        }
    }

    /** ffmpeg's log and its "-progress" report (key=value lines) share this stream. */
    private static void readLog(InputStream stream, StringBuilder output) throws IOException {
        Reader reader = new InputStreamReader(stream, StandardCharsets.UTF_8);
        StringBuilder line = new StringBuilder();
        int c;
        while ((c = reader.read()) != -1) {
            if (c != '\r' && c != '\n') {
                line.append((char) c);
                continue;
            }
            if (line.length() == 0) {
                continue;
            }
            String text = line.toString();
            line.setLength(0);
            Matcher time = TIME.matcher(text);
            StatisticsCallback statistics = Config.statisticsCallback;
            if (time.find()) {
                if (statistics != null) {
                    statistics.apply(new Statistics((int) (Long.parseLong(time.group(1)) / 1000)));
                }
                continue;
            }
            if (text.matches("^[a-z_0-9]+=.*")) {
                continue; // the other fields of the progress report
            }
            output.append(text).append('\n');
            LogCallback log = Config.logCallback;
            if (log != null) {
                log.apply(new LogMessage(Config.logLevel, text));
            }
        }
    }
}
