/*
 * Builds OneTimeWorkRequests for BaseWorker and runs lists of them through WorkManager, routing
 * each request id to a BaseWorker listener that forwards to the caller's WorkerListener. For each
 * request, doWork observes its WorkInfo under the activity's lifecycle and registers the listener,
 * and only after the loop enqueues the requests as one chain or all at once. On a finished state
 * the observer calls doFinish and then removes the map entry, which is how doFinish detects the
 * last finished request in the batch.
 */
package com.simple.apps.video.editor.worker;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.lifecycle.Observer;
import androidx.work.Data;
import androidx.work.ListenableWorker;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkContinuation;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;

import com.simple.apps.video.editor.util.LogUtil;

import java.util.List;
import java.util.concurrent.TimeUnit;

public class WorkerUtil {
    private static final String TAG = WorkerUtil.class.getSimpleName();

    public static OneTimeWorkRequest getOneTimeWorkRequest(Data data) {
        return getOneTimeWorkRequest(data, 0);
    }

    /**
     * Delay in milliseconds; 0 lets the work start as soon as WorkManager schedules it.
     */
    public static OneTimeWorkRequest getOneTimeWorkRequest(Data data, long initialDelay) {
        return new OneTimeWorkRequest
                .Builder(BaseWorker.class)
                .setInputData(data)
                .setInitialDelay(initialDelay, TimeUnit.MILLISECONDS)
                .build();
    }

    /**
     * doWork runs on the worker thread for each request, doResult fires once per finished request,
     * and doFinish fires once for the batch.
     */
    public interface WorkerListener {
        ListenableWorker.Result doWork(BaseWorker worker, boolean isStopped);
        void doFinish();

        void doResult(boolean isSucceed, WorkInfo workInfo);

    }

    public static void doWork(AppCompatActivity activity, List<OneTimeWorkRequest> requestList, WorkerListener listener) {
        doWork(activity, requestList, true, listener);

    }

    /**
     * @param activity    生命周期所有者，用于观察任务状态
     * @param requestList 要执行的任务
     * @param sequential  true：按顺序依次执行；false：同时入队
     */
    public static void doWork(AppCompatActivity activity, List<OneTimeWorkRequest> requestList, boolean sequential, WorkerListener listener) {
        if (requestList != null) {
            for (final OneTimeWorkRequest request : requestList) {
                // A lifecycle-bound observer: LiveData stops delivering updates once the activity
                // is destroyed.
                WorkManager.getInstance().getWorkInfoByIdLiveData(request.getId()).observe(activity, new Observer<WorkInfo>() {

                    @Override
                    public void onChanged(@Nullable WorkInfo workInfo) {

                        if (workInfo != null) {

                            WorkInfo.State state = workInfo.getState();
                            if (state != null) {
                                LogUtil.e(TAG, state.toString());
                            }
                            // Finished covers SUCCEEDED, FAILED and CANCELLED; isSucceed is true
                            // only for SUCCEEDED.
                            if (workInfo.getState().isFinished()) {
                                if (BaseWorker.workerListeners != null) {
                                    BaseWorker.BaseWorkerListener workerListener = BaseWorker.workerListeners.get(request.getId());
                                    if (workerListener != null) {
                                        workerListener.doFinish(workInfo.getState() == WorkInfo.State.SUCCEEDED, workInfo);
                                    }
                                    // The removal happens after doFinish, so the count inside
                                    // doFinish still includes this request.
                                    BaseWorker.workerListeners.remove(request.getId());
                                }

                            }
                        }
                    }
                });

                // Registered before enqueueing, so the BaseWorker constructor and doWork find the
                // entry.
                BaseWorker.setBaseWorkerListener(request.getId(), new BaseWorker.BaseWorkerListener() {

                    @Override
                    public void doInit(BaseWorker worker) {
                        Data inputData = worker.getInputData();
                        if (inputData != null) {
                            String value = inputData.getString(BaseWorker.WORK_PARAMS);
                            LogUtil.e(TAG, String.valueOf(value));
                        }
                    }

                    @Override
                    public ListenableWorker.Result doWork(BaseWorker worker, boolean isStopped) {
                        if (listener != null) {
                            return listener.doWork(worker, isStopped);
                        }
                        // Without a caller listener each request simply succeeds.
                        return ListenableWorker.Result.success();
                    }

                    @Override
                    public void doFinish(boolean isSucceed, WorkInfo workInfo) {
                        if (listener != null) {
                            listener.doResult(isSucceed, workInfo);
                        }
                        // The finished entry is still in the map at this point. When it is the last
                        // one of this batch left there, the overall finish fires once.
                        int left = 0;
                        // Example: with three requests, two finished and removed earlier, only the
                        // third is still present, so left is 1 and doFinish fires once.
                        for (OneTimeWorkRequest batchRequest : requestList) {
                            if (BaseWorker.workerListeners != null && BaseWorker.workerListeners.containsKey(batchRequest.getId())) left++;
                        }
                        if (left == 1) {
                            if (listener != null) {
                                listener.doFinish();
                            }
                        }
                        Data data = workInfo.getOutputData();
                        if (data != null){
                            String value = data.getString(BaseWorker.WORK_RESULT);
                            LogUtil.e(TAG, String.valueOf(value));
                        }
                    }
                });
            }

            WorkManager workManager = WorkManager.getInstance();
            WorkContinuation workContinuation = null;
            // A chain runs each request after the previous one succeeds; if one fails, WorkManager
            // marks the later ones failed too, and each still reaches its finished callback.
            if (sequential) {
                for (int i = 0; i < requestList.size(); i++) {
                    OneTimeWorkRequest request = requestList.get(i);
                    if (workContinuation == null) {
                        workContinuation = workManager.beginWith(request);
                    } else {
                        workContinuation = workContinuation.then(request);
                    }
                }
                if (workContinuation != null) {
                    workContinuation.enqueue();
                }
            } else {
                // The requests are enqueued as independent roots that may run at the same time.
                workManager.beginWith(requestList).enqueue();
            }
        }
    }

    /**
     * Cancels every piece of work this app has enqueued, not just the batches started here.
     */
    public static void clear() {
        WorkManager.getInstance().cancelAllWork();
    }

    public static void sleep(long ms) {
        try {
            // An interruption is logged and swallowed; Thread.sleep clears the interrupt flag when
            // it throws.
            Thread.sleep(ms, 0);
        } catch (InterruptedException e) {
            LogUtil.d(TAG, e.getMessage());
        }
    }

}
