/*
 * A WorkManager worker that hands its lifecycle to a listener kept in a static map keyed by the
 * work request id. WorkerUtil puts entries in before enqueueing and removes them once the work
 * finishes. The constructor calls doInit and doWork delegates to the listener. Without an entry,
 * doWork logs the input and succeeds only when the work is not stopped and
 * MyApplication.hasReferenceActivity() returns true.
 */
package com.simple.apps.video.editor.worker;

import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.content.Context;

import androidx.annotation.NonNull;
import androidx.work.Data;
import androidx.work.ListenableWorker;
import androidx.work.WorkInfo;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.simple.apps.video.editor.MyApplication;
import com.simple.apps.video.editor.util.LogUtil;

import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

@SuppressLint("RestrictedApi")
public class BaseWorker extends Worker {

    private String TAG = BaseWorker.class.getSimpleName();
    public static final String WORK_PARAMS = "WORK_PARAMS";

    public static final String WORK_RESULT = "WORK_RESULT";

    /**
     * Static and in memory only, shared by the main thread and worker threads, hence the
     * concurrent map; a worker run in a fresh process finds no entry and takes the built-in path.
     */
    public static Map<UUID, BaseWorkerListener> workerListeners = new ConcurrentHashMap<>();

    /**
     * A later call with the same id replaces the earlier listener.
     */
    public static void setBaseWorkerListener(UUID uuid, BaseWorkerListener workerListener) {
        if (workerListeners == null) {
            workerListeners = new ConcurrentHashMap<>();
        }
        workerListeners.put(uuid, workerListener);
    }

    public interface BaseWorkerListener {
        void doInit(BaseWorker worker);

        ListenableWorker.Result doWork(BaseWorker worker, boolean isStopped);

        void doFinish(boolean isSucceed, WorkInfo workInfo);
    }

    /**
     * WorkManager builds the worker just before running it, so doInit sees the request's input
     * data.
     */
    public BaseWorker(@NonNull Context context, @NonNull WorkerParameters workerParams) {
        super(context, workerParams);

        if (workerListeners != null) {
            BaseWorkerListener workerListener = workerListeners.get(getId());
            if (workerListener != null) {
                workerListener.doInit(this);
            }
        }
    }

    /**
     * @return value 指定我们的任务（work）结果
     * Result.success()：工作成功
     * Result.failure()：工作失败
     * Result.retry()：工作失败，需要根据重试策略在其他时间尝试执行
     */
    @NonNull
    @Override
    @SuppressLint("CheckResult")
    public ListenableWorker.Result doWork() {
        if (workerListeners != null) {
            BaseWorkerListener workerListener = workerListeners.get(getId());
            if (workerListener != null) {
                // Work already stopped returns failure without calling the listener.
                if (isStopped()) {
                    return ListenableWorker.Result.failure();
                }
                return workerListener.doWork(this, isStopped());
            }
        }
        boolean isRunning = isRunningTask(getApplicationContext());
        isRunning = MyApplication.hasReferenceActivity();
        LogUtil.e(TAG, "doWork: isRunning: " + isRunning);
        // The built-in path returns success carrying WORK_RESULT in its output, and failure
        // otherwise.
        if (!isStopped() && isRunning) {
            Data inputData = getInputData();

            if (inputData != null) {
                String value = inputData.getString(WORK_PARAMS);
                LogUtil.e(TAG, String.valueOf(value));
            }

            Data output = new Data.Builder().putString(WORK_RESULT, "Work Finished").build();

            return ListenableWorker.Result.success(output);
        }
        return ListenableWorker.Result.failure();
    }

    //检查应用是否有正在运行的任务
    private boolean isRunningTask(Context context) {
        boolean isRunning = false;
        ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningTaskInfo> list = activityManager.getRunningTasks(Integer.MAX_VALUE);
        if (list != null) {
            for (ActivityManager.RunningTaskInfo info : list) {
                if (context.getPackageName().equalsIgnoreCase(info.baseActivity.getPackageName())) {
                    isRunning = true;
                    break;
                }
            }
        }
        return isRunning;
    }
}
