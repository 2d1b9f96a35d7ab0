/*
 * Runs FFmpeg commands in a background WorkManager job while it drives a progress dialog and
 * end-of-processing messages on a CommonActivity, and it probes media with FFprobe. The string
 * execute overloads split a command and fill in source and destination paths. Every overload then
 * funnels into the array form, with defaults for duration, index and count. That form holds a CPU
 * wake lock and registers global statistics and log callbacks in Config. It runs FFmpeg
 * synchronously inside the worker, then on the UI thread turns the return code into listener calls
 * and PROCESS_END messages on the activity's handler. The activity's isRunning flag is the state
 * shared between the caller, the progress callback and the result handling.
 */
package com.simple.apps.video.editor.util;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.ParcelFileDescriptor;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import androidx.work.Data;
import androidx.work.ListenableWorker;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkInfo;

import com.arthenica.mobileffmpeg.Config;
import com.arthenica.mobileffmpeg.FFmpeg;
import com.arthenica.mobileffmpeg.FFprobe;
import com.arthenica.mobileffmpeg.Level;
import com.arthenica.mobileffmpeg.LogCallback;
import com.arthenica.mobileffmpeg.LogMessage;
import com.arthenica.mobileffmpeg.MediaInformation;
import com.arthenica.mobileffmpeg.Statistics;
import com.arthenica.mobileffmpeg.StatisticsCallback;
import com.arthenica.mobileffmpeg.StreamInformation;
import com.simple.apps.video.editor.MyApplication;
import com.simple.apps.video.editor.R;
import com.simple.apps.video.editor.activity.CommonActivity;
import com.simple.apps.video.editor.util.media.MediaStoreItem;
import com.simple.apps.video.editor.util.media.MediaStoreUtil;
import com.simple.apps.video.editor.worker.BaseWorker;
import com.simple.apps.video.editor.worker.WorkerUtil;

import java.io.File;
import java.util.Arrays;
import java.util.Locale;

public class FFmpegUtil {

    private static final String TAG = "FFmpegUtil";

    /**
     * Sets the temp path of the item to a readable source file, copying the source
     * into the external files directory when it cannot be read directly.
     */
    public static void setSourceMediaStoreItem(Context context, MediaStoreItem mediaStoreItem) {
        // A null item is ignored, so the caller gets no temp path set and no copy attempt.
        if (mediaStoreItem == null) {
            return;
        }

        // An empty or null file path is passed through unchanged as the temp path, and no copy is
        // attempted because there is nothing to read.
        String filePath = mediaStoreItem.getFilePath();
        if (TextUtils.isEmpty(filePath)) {
            mediaStoreItem.setTempPath(filePath);
            return;
        }

        // The direct path is preferred. When getReadableFilePath yields a non-empty path that
        // File.canRead accepts, that path becomes the temp path and nothing is copied. An
        // exception from the lookup is logged and falls through to the copy.
        try {
            filePath = FileUtil.getReadableFilePath(context, filePath);
            if (!TextUtils.isEmpty(filePath) && new File(filePath).canRead()) {
                mediaStoreItem.setTempPath(filePath);
                return;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Fallback: copy the media into a new location under the app's external files directory,
        // keeping the extension taken from filePath. filePath is the value left by the attempt
        // above.
        String dstFilePath = CommonUtil.getExternalFilesDir(context, FileUtil.getFileExtensionFromUrl(filePath));
        // The temp path points at the destination before the write. On success the file path is
        // also moved there, so later reads use the copy.
        mediaStoreItem.setTempPath(dstFilePath);
        if (MediaStoreUtil.write(context, mediaStoreItem, dstFilePath)) {
            mediaStoreItem.setFilePath(dstFilePath);
        } else {
            // When the copy fails, the temp path is set back to filePath, and the item's file path
            // is left as it was.
            mediaStoreItem.setTempPath(filePath);
            LogUtil.e("File copy failed...");
        }
    }

    /**
     * Defaults: duration 0 turns off percentage text, and index 0 with count 1 marks a single-part
     * job.
     */
    public static void execute(final CommonActivity context, final String fFmpegCmdQueue, final String srcFilePath, final String desFilePath, FFmpegExecuteListener fFmpegListener) {
        execute(context, fFmpegCmdQueue, srcFilePath, desFilePath, 0f, 0, 1, fFmpegListener);
    }

    public static void execute(final CommonActivity context, final String fFmpegCmdQueue, final String srcFilePath, final String desFilePath, final float duration, FFmpegExecuteListener fFmpegListener) {
        execute(context, fFmpegCmdQueue, srcFilePath, desFilePath, duration, 0, 1, fFmpegListener);
    }

    public static void execute(final CommonActivity context, final String fFmpegCmdQueue, final String srcFilePath, final String desFilePath, final int index, final int count, FFmpegExecuteListener fFmpegListener) {
        execute(context, fFmpegCmdQueue, srcFilePath, desFilePath,  0f, index, count, fFmpegListener);
    }

    /**
     * Splits the command string on spaces and fills in the __SRC_PATH__ and __DES_PATH__ placeholders.
     */
    public static void execute(final CommonActivity context, final String fFmpegCmdQueue, final String srcFilePath, final String desFilePath,  final float duration, final int index, final int count, FFmpegExecuteListener fFmpegListener) {
        // Runs of spaces collapse to one before the split, so doubled spaces between words do not
        // yield empty arguments. Placeholders are replaced after the split, so a path that
        // contains spaces still stays one argument.
        String[] paramCmd = fFmpegCmdQueue.replace("   ", " ").replace("  ", " ").replaceAll(" +", " ").split(" ");
        for (int i = 0; i < paramCmd.length; i++) {
            // A null path leaves its placeholder in place rather than inserting the text null.
            if (srcFilePath != null) {
                paramCmd[i] = paramCmd[i].replace("__SRC_PATH__", srcFilePath);
            }
            if (desFilePath != null) {
                paramCmd[i] = paramCmd[i].replace("__DES_PATH__", desFilePath);
            }
        }
        execute(context, paramCmd, duration, index, count, fFmpegListener);
    }

    public static void execute(final CommonActivity activity, final String[] fFmpegCmdQueue, FFmpegExecuteListener fFmpegListener) {
        execute(activity, fFmpegCmdQueue, 0f, 0, 1, fFmpegListener);
    }


    public static void execute(final CommonActivity activity, final String[] fFmpegCmd, final float maximumDuration, FFmpegExecuteListener fFmpegListener) {
        execute(activity, fFmpegCmd, maximumDuration, 0, 1, fFmpegListener);
    }

    public static void execute(final CommonActivity activity, final String[] fFmpegCmd, final int index, final int count, FFmpegExecuteListener fFmpegListener) {
        execute(activity, fFmpegCmd, 0f, index, count, fFmpegListener);
    }

    /**
     * duration enables progress text only when positive. index and count label a job that is one
     * step of a multi-part sequence, with index 0-based.
     */
    public static void execute(final CommonActivity activity, final String[] fFmpegCmd, final float duration, final int index, final int count, final FFmpegExecuteListener listener) {

        // The joined string is used only for logging. FFmpeg receives the array itself.
        String strCmd = "";
        for (int i = 0; i < fFmpegCmd.length; i++) {
            strCmd += " " + fFmpegCmd[i];
        }
        LogUtil.e("FFmpeg Command", strCmd);

        // The work request carries only a fixed parameter. The real command reaches the worker
        // through the listener closure, not through the Data.
        final Data param = new Data.Builder().putString(BaseWorker.WORK_PARAMS, "data").build();
        final OneTimeWorkRequest oneTimeWorkRequest = WorkerUtil.getOneTimeWorkRequest(param, 0);

        // The wake lock keeps the CPU running while the command runs with the screen off. It is
        // released only at the end of the UI-thread result handling below.
        WakeLockUtil.acquireCpuWakeLock(activity, activity.getWindow());

        // doWork runs on the worker's thread, so onStart is called off the UI thread. Views are
        // touched only through runOnUiThread.
        WorkerUtil.doWork(activity, Arrays.asList(oneTimeWorkRequest), new WorkerUtil.WorkerListener() {
            @Override
            public ListenableWorker.Result doWork(BaseWorker worker, boolean isStopped) {
                if (listener != null) {
                    listener.onStart();
                }

                // Posts PROCESS_START after 100 ms. Cancellation is requested by clearing
                // isRunning, which is polled below.
                activity.isRunning = true;
                activity.m_CommonHandler.sendMessageDelayed(Message.obtain(activity.m_CommonHandler, CommonActivity.PROCESS_START), 100);

                // The statistics callback is a global setting in Config, so registering it
                // replaces any callback set by an earlier run. Each update is moved to the UI
                // thread before views are touched.
                Config.enableStatisticsCallback(new StatisticsCallback() {
                    @Override
                    public void apply(final Statistics newStatistics) {
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // With duration 0 no progress text is written. The cancel check
                                // below still runs on every update.
                                if (duration > 0) {
                                    TextView textView = null;
                                    try {
                                        // The progress view is looked up on each update because
                                        // the dialog may be missing or replaced. A null dialog or
                                        // view means the update is skipped.
                                        if (activity.m_ProcessDialog != null) {
                                            textView = activity.m_ProcessDialog.findViewById(R.id.ProgressText);
                                        }
                                        if (textView != null) {
                                            // Progress is statistics time divided by duration,
                                            // truncated. For example, time 15000 with duration
                                            // 60000 gives 25. Values above 100 are not clamped.
                                            int progress = (int) ((newStatistics.getTime() / duration) * 100);
                                            LogUtil.e("message", String.format(Locale.US, "%d%%", progress));
                                            if (count == 1) {
                                                // A progress of 0 or below shows the generic
                                                // processing message instead of 0%.
                                                if (progress > 0) {
                                                    textView.setText(String.format(Locale.US, "%d%%", progress));
                                                } else {
                                                    textView.setText(R.string.popup_msg_processing);
                                                }
                                            } else {
                                                // Multi-part jobs show a 1-based step. For example,
                                                // progress 25 with index 1 and count 3 reads 25% (2
                                                // / 3).
                                                textView.setText(String.format(Locale.US, "%d%% (%d / %d)", progress, (index + 1), count));
                                            }
                                            textView.setVisibility(View.VISIBLE);
                                        }
                                    } catch (Exception e) {
                                        // Any failure while formatting or updating falls back to
                                        // the generic processing message if the view was found.
                                        e.printStackTrace();
                                        if (textView != null) {
                                            textView.setText(R.string.popup_msg_processing);
                                        }
                                    }
                                }

                                // Cancellation takes effect only when a statistics update arrives.
                                // It then posts PROCESS_END after about 200 ms.
                                if (!activity.isRunning) {
                                    FFmpeg.cancel();
                                    new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                                        @Override
                                        public void run() {
                                            activity.m_CommonHandler.sendMessageDelayed(Message.obtain(activity.m_CommonHandler, CommonActivity.PROCESS_END), 100);
                                        }
                                    }, 100);
                                }
                            }
                        });
                    }
                });

                // FFmpeg log lines are forwarded to the app log. The level set next limits them to
                // errors.
                Config.enableLogCallback(new LogCallback() {
                    @Override
                    public void apply(LogMessage message) {
                        LogUtil.i("mobile-ffmpeg", message.getText());
                    }
                });

                Config.setLogLevel(Level.AV_LOG_ERROR);
                // This call blocks the worker thread until the command ends or is cancelled. Its
                // result is read afterwards through Config.getLastReturnCode rather than from the
                // return value.
                FFmpeg.execute(fFmpegCmd);

                activity.runOnUiThread(new Runnable() {

                    @Override
                    public void run() {
                        try {
                            // Dumps the last command's output to the error log, and a failure here
                            // does not stop the result handling.
                            Config.printLastCommandOutput(Log.ERROR);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                        // Success calls onSuccess. Cancel calls neither onSuccess nor onFailure.
                        // Any other code calls onFailure. Both of the latter clear isRunning and
                        // post PROCESS_END.
                        int resultCode = Config.getLastReturnCode();

                        try {
                            if (resultCode == Config.RETURN_CODE_SUCCESS) {
                                LogUtil.e("ExecuteFFmpeg", "onSuccess");
                                if (activity.m_ProcessDialog != null) {
                                    TextView textView = activity.m_ProcessDialog.findViewById(R.id.ProgressText);
                                    // 100% is written only when progress text was enabled by a
                                    // positive duration, which matches the update rule above.
                                    if (textView != null && duration > 0) {
                                        if (count == 1) {
                                            textView.setText("100%");
                                        } else {
                                            textView.setText(String.format(Locale.US,"100%% (%d / %d)", (index + 1), count));
                                        }
                                    }
                                }
                                if (listener != null) {
                                    listener.onSuccess();
                                }
                            } else if (resultCode == Config.RETURN_CODE_CANCEL) {
                                LogUtil.e("ExecuteFFmpeg", "onCancel");
                                activity.isRunning = false;
                                new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        activity.m_CommonHandler.sendMessageDelayed(Message.obtain(activity.m_CommonHandler, CommonActivity.PROCESS_END), 100);
                                    }
                                }, 100);
                            } else {
                                // A failure clears isRunning and schedules PROCESS_END before
                                // onFailure runs. The end message therefore arrives after the
                                // listener returns, because it is posted with a delay.
                                LogUtil.e("ExecuteFFmpeg", "onFailure result code is " + resultCode);
                                activity.isRunning = false;
                                new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        activity.m_CommonHandler.sendMessageDelayed(Message.obtain(activity.m_CommonHandler, CommonActivity.PROCESS_END), 100);
                                    }
                                }, 100);

                                if (listener != null) {
                                    listener.onFailure();
                                }
                            }
                        } catch (Exception e) {
                            // An exception thrown by a listener is logged here so that the wake
                            // lock is still released and onFinish is still called.
                            e.printStackTrace();
                        }
                        WakeLockUtil.releaseCpuLock();

                        if (listener != null) {
                            // onFinish receives true only for a cancel. Returning false clears
                            // isRunning and posts PROCESS_END, and returning true skips that.
                            if (!listener.onFinish(resultCode == Config.RETURN_CODE_CANCEL)) {
                                activity.isRunning = false;
                                new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        activity.m_CommonHandler.sendMessageDelayed(Message.obtain(activity.m_CommonHandler, CommonActivity.PROCESS_END), 100);
                                    }
                                }, 100);
                            }
                        }

                        // Once the activity is finishing or gone, the background notification is
                        // skipped.
                        if (CommonUtil.isActivityFinished(activity)) {
                            LogUtil.e(TAG, "isActivityFinished");
                            return;
                        }

                        // isForeground stays false when the application is not MyApplication or
                        // the query throws, so those cases are treated as background and get a
                        // notification.
                        boolean isForeground = false;
                        try {
                            if (activity.getApplication() instanceof MyApplication) {
                                isForeground = ((MyApplication) activity.getApplication()).isForeground();
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        try {
                            if (isForeground) {
                                LogUtil.e(TAG, "isForeground");
                            } else {
                                LogUtil.e(TAG, "isBackground");

                                // The notification reopens the same activity class. SINGLE_TOP
                                // reuses the instance already on top instead of stacking a new
                                // one, and FLAG_ONE_SHOT makes the pending intent usable only
                                // once.
                                Class<?> cls = activity.getClass();
                                Intent intent = new Intent(activity.getApplicationContext(), cls);

                                intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                                PendingIntent pendingIntent = PendingIntent.getActivity(
                                        activity.getApplicationContext(),
                                        0,
                                        intent,
                                        PendingIntent.FLAG_ONE_SHOT);

                                CommonUtil.makeStatusNotification(
                                        activity.getApplicationContext(),
                                        activity.getString(R.string.app_name),
                                        activity.getString(R.string.toast_msg_save_video),
                                        pendingIntent);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                });
                // The worker always reports success, whatever FFmpeg returned. The real outcome
                // reaches callers only through the listener.
                return ListenableWorker.Result.success();
            }

            @Override
            public void doResult(boolean success, WorkInfo workInfo) {
                if (success) {
                    workInfo.getId().equals(oneTimeWorkRequest.getId());
                }
            }

            @Override
            public void doFinish() {
            }
        });
    }

    /**
     * Retrieves media information for the path of the given uri
     *
     * @param uri uri of the media file
     * @return resulting media information
     */
    public static MediaInformation getMediaInformation(Context context, final Uri uri) {
        // Returns null when the uri is null or when opening or probing it throws.
        MediaInformation mediaInformation = null;
        if (uri != null) {
            try {
                // A content Uri names no file, so the media is read through a descriptor on it.
                try (ParcelFileDescriptor pfd = context.getContentResolver().openFileDescriptor(uri, "r")) {
                    // The /proc/self/fd path names the open descriptor within this process, so
                    // FFprobe can read content it has no file path for. The probe has to finish
                    // before try-with-resources closes the descriptor.
                    mediaInformation = FFprobe.getMediaInformation("/proc/self/fd/" + pfd.getFd());
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return mediaInformation;
    }

    /**
     * Retrieves media information via String uri path to the file
     *
     * @param uriPath absolute path to the media file
     * @return resulting media information
     */
    public static MediaInformation getMediaInformation(Context context, final String uriPath) {
        // Probing the path directly is tried first. The content-Uri route runs when that gives
        // null or throws, and also when the path is empty.
        MediaInformation mediaInformation = null;
        try {
            if (!TextUtils.isEmpty(uriPath)) {
                mediaInformation = FFprobe.getMediaInformation(uriPath);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (mediaInformation == null) {
            mediaInformation = getMediaInformation(context, MediaStoreUtil.getContentUri(context, uriPath));
        }

        return mediaInformation;
    }

    /**
     * Returns the first stream whose type is video, ignoring case. It returns null for null input,
     * when there is no such stream, or when iterating the streams throws.
     */
    public static StreamInformation getVideoStreamInformation(MediaInformation mediaInformation) {
        if (mediaInformation != null) {
            try {
                for (StreamInformation streamInformation : mediaInformation.getStreams()) {
                    if ("video".equalsIgnoreCase(streamInformation.getType())) {
                        return streamInformation;
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return null;
    }

    /**
     * Same rule as the video lookup, matching the audio type instead.
     */
    public static StreamInformation getAudioStreamInformation(MediaInformation mediaInformation) {
        if (mediaInformation != null) {
            try {
                for (StreamInformation streamInformation : mediaInformation.getStreams()) {
                    if ("audio".equalsIgnoreCase(streamInformation.getType())) {
                        return streamInformation;
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return null;
    }

    /**
     * onStart is called on the worker thread, while onSuccess, onFailure and onFinish are called
     * on the UI thread. onFinish is called once per run after the result branch, and its return
     * value decides whether the caller or this class ends the processing state.
     */
    public interface FFmpegExecuteListener {

        void onStart();

        void onSuccess();

        void onFailure();

        boolean onFinish(boolean pCancel);
    }

}
