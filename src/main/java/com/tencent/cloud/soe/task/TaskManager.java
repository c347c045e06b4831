/*
 * Starts, stops and cancels oral evaluation tasks for one caller, and shares one OkHttpClient
 * across every TaskManager instance. The client is stored in a static field that is built lazily
 * under the class lock and reference-counted by OkHttpClientCount; each constructor adds one and
 * each release removes one. startOralEvaluation builds an OralEvaluationer from the configuration
 * and, depending on TAIOralController.SELECT_MODE, either starts an OralEvaluationTaskV2 directly
 * or submits an OralEvaluationTask to a single-thread executor. File evaluation goes to that same
 * executor. stopOralEvaluation and cancelOralEvaluation act only on the first non-null task field,
 * checked in a fixed order, and then clear it.
 */
package com.tencent.cloud.soe.task;

import com.tencent.cloud.soe.TAIOralController;
import com.tencent.cloud.soe.audio.data.TAIPcmDataSource;
import com.tencent.cloud.soe.auth.AbsCredentialProvider;
import com.tencent.cloud.soe.entity.ClientException;
import com.tencent.cloud.soe.entity.ClientExceptionType;
import com.tencent.cloud.soe.entity.HttpConfig;
import com.tencent.cloud.soe.entity.OralEvaluationConfiguration;
import com.tencent.cloud.soe.entity.OralEvaluationRequest;
import com.tencent.cloud.soe.entity.UserInfo;
import com.tencent.cloud.soe.listener.OralEvaluationStateListener;
import com.tencent.cloud.soe.listener.TAIListener;

import okhttp3.OkHttpClient;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSession;

/**
 * Manages oral evaluation tasks
 */
public final class TaskManager
{
    private final static String TAG = TaskManager.class.getName();

    // client for HTTP communication
    private static volatile OkHttpClient okHttpClient;

    private final AbsCredentialProvider credentialProvider;

    /**
     * Single-thread executor, so submitted tasks run one at a time in submission order; after
     * release shuts it down, a further submit is rejected with RejectedExecutionException.
     */
    private final ExecutorService taskExecutors ;

    private UserInfo userInfo;

    private HttpConfig httpConfig;

    /**
     * Holds the listener from the most recent start call, so cancelOralEvaluation can report the
     * cancellation to it.
     */
    private  TAIListener taiListener;

    /**
     * Counts managers constructed and not yet released; for example two managers give 2, releasing
     * one leaves 1 and keeps the client, and releasing the second gives 0 and drops the shared
     * reference.
     */
    private static volatile int OkHttpClientCount  = 0;

    OralEvaluationTask oralEvaluationTask;
    RecordFileOralEvaluationTask recordFileOralEvaluationTask;
    private OralEvaluationTaskV2 oralEvaluationTaskV2;

    public TaskManager( UserInfo userInfo , HttpConfig httpConfig , AbsCredentialProvider credentialProvider)
    {
        this.userInfo = userInfo;
        this.httpConfig = httpConfig;
        this.credentialProvider = credentialProvider;
        // The constructor increments the shared counter through getOkHttpClient, so each
        // construction must be matched by exactly one release.
        okHttpClient = getOkHttpClient();
        taskExecutors = Executors.newSingleThreadExecutor();
    }

    /**
     * 获取当前 OkHttpClient
     */
    private OkHttpClient getOkHttpClient(){
        // Lock on the class rather than the instance, because the client field and the counter are
        // static and shared by all managers.
        synchronized (TaskManager.class){
            OkHttpClientCount++;

            // Only the first manager, or the first one after the client was dropped, builds a
            // client; later managers reuse it, and their own httpConfig timeouts have no effect.
            if (okHttpClient == null) {
                OkHttpClient.Builder builder = new OkHttpClient.Builder()
                        .followRedirects(false)
                        .followSslRedirects(false)
                        .retryOnConnectionFailure(true)
                        .cache(null)
                        .hostnameVerifier(new HostnameVerifier() {
                            @Override
                            public boolean verify(String hostname, SSLSession sslSession) {
                                return HttpsURLConnection.getDefaultHostnameVerifier().verify("soe.cloud.tencent.com", sslSession);
                            }
                        });
                // Timeouts are read in milliseconds from the httpConfig of whichever manager
                // builds the client.
                builder.connectTimeout(httpConfig.getHttpConnectTimeout(), TimeUnit.MILLISECONDS)
                .readTimeout(httpConfig.getHttpWriteTimeout(),TimeUnit.MILLISECONDS)
                .writeTimeout(httpConfig.getHttpWriteTimeout() , TimeUnit.MILLISECONDS);
                okHttpClient = builder.build();
            }
            return okHttpClient;
        }
    }

    public boolean cancelOralEvaluation()
    {
        synchronized (TaskManager.this)
        {
            // The listener gets an ORAL_EVALUATION_CANCEL error before any task is checked, so it
            // is notified even when no task is active and the method returns false.
            if(taiListener != null){
                taiListener.onError(null, new ClientException(ClientExceptionType.ORAL_EVALUATION_CANCEL, "Oral evaluation is cancelled"), null,null);
            }
            // Only the first non-null task in this order is cancelled; any other task field is
            // left untouched.
            if (oralEvaluationTask != null)
            {
                oralEvaluationTask.cancel();
                oralEvaluationTask = null;
                return true;
            }
            if (recordFileOralEvaluationTask != null)
            {
                recordFileOralEvaluationTask.cancel();
                recordFileOralEvaluationTask = null;
                return true;
            }
            if (oralEvaluationTaskV2 != null) {
                oralEvaluationTaskV2.cancel();
                oralEvaluationTaskV2 = null;
                return true;
            }
            return false;
        }
    }

    /**
     * Unlike stop and cancel, this cancels every task field and shuts down the executor, so the
     * manager cannot start new executor-based tasks afterwards.
     */
    public void release(){
        synchronized (TaskManager.this)
        {
            if (oralEvaluationTask != null)
            {
                oralEvaluationTask.cancel();
                oralEvaluationTask = null;
            }
            if (recordFileOralEvaluationTask != null)
            {
                recordFileOralEvaluationTask.cancel();
                recordFileOralEvaluationTask = null;
            }
            if (oralEvaluationTaskV2 != null) {
                oralEvaluationTaskV2.cancel();
                oralEvaluationTaskV2 = null;
            }
            taskExecutors.shutdown();
        }

        // The class lock is taken only after the instance lock is released, so the two locks are
        // never held together here.
        synchronized (TaskManager.class){
            OkHttpClientCount--;
            if(okHttpClient != null){
                // The shared reference is cleared only when no other manager still counts on it;
                // the client object itself is simply dropped, not shut down.
                if(OkHttpClientCount < 1){
                    okHttpClient = null;
                }
            }
        }

    }

    public void startOralEvaluation(final OralEvaluationRequest req, final TAIListener listener, OralEvaluationStateListener oralEvaluationStateListener, OralEvaluationConfiguration config)
    {
        // The listener is stored before the lock is taken, so a concurrent cancel may see it
        // before the task field is set.
        taiListener = listener;
        synchronized (TaskManager.this)
        {
            // A null request or null data source is reported through the listener's onError, and
            // no task is created.
            if (req == null) {
                listener.onError(req, new ClientException(ClientExceptionType.AUDIO_EVALUTION_REQUEST_NULL), null, null);
                return;
            }

            TAIPcmDataSource dataSource = req.getPcmAudioDataSource();
            if (dataSource == null) {
                listener.onError(req, new ClientException(ClientExceptionType.AUDIO_SOURCE_DATA_NULL), null, null);
                return;
            }
            // Every evaluation setting comes from config, whose getters are called directly, so
            // config must be non-null.
            OralEvaluationer oralEvaluationer = new OralEvaluationer.Builder().minVolumeCallbackTime(config.getMinVolumeCallbackTime())
                    .silentDetectTimeOut(config.getSilentDetectTimeOut())
                    .sliceTime(config.getSliceTime())
                    .setSilentDetectTimeOutAutoStop(config.isSilentDetectTimeOutAutoStop())
                    .setVadDBThreshold(config.getVadDBThreshold())
                    .setVadInerval(config.getVadInterval())
                    .pcmAudioDataSource(dataSource).build();
            // When SELECT_MODE is 1, the V2 task is started directly and given httpConfig rather
            // than the shared client; any other value runs the older task on the executor.
            if (TAIOralController.SELECT_MODE == 1) {
                oralEvaluationTaskV2 = new OralEvaluationTaskV2(listener, req, oralEvaluationer, userInfo, httpConfig, credentialProvider);
                oralEvaluationTaskV2.setOralEvaluationStateListener(oralEvaluationStateListener);
                oralEvaluationTaskV2.start();
            } else {
                oralEvaluationTask = new OralEvaluationTask(req, oralEvaluationer, userInfo, okHttpClient, credentialProvider);
                oralEvaluationTask.setTAIListener(listener);
                oralEvaluationTask.setOralEvaluationStateListener(oralEvaluationStateListener);
                taskExecutors.submit(oralEvaluationTask);
            }

        }
    }

    public void startRecordFileOralEvaluation(OralEvaluationRequest request, TAIListener listener){
        taiListener = listener;
        synchronized (TaskManager.this)
        {
            // No null checks run on the request here; the new task is queued behind any task
            // already on the single executor thread.
            recordFileOralEvaluationTask = new RecordFileOralEvaluationTask(request, userInfo, okHttpClient, credentialProvider);
            recordFileOralEvaluationTask.setTAIListener(listener);
            taskExecutors.submit(recordFileOralEvaluationTask);
        }
    }


    /**
     * 结束当前任务
     */
    public boolean stopOralEvaluation()
    {
        // Unlike cancel, stop calls stop() on the task and sends no error to the listener.
        synchronized (TaskManager.this)
        {
            if (oralEvaluationTask != null)
            {
                oralEvaluationTask.stop();
                oralEvaluationTask = null;
                return true;
            }
            if(recordFileOralEvaluationTask != null){
                recordFileOralEvaluationTask.stop();
                recordFileOralEvaluationTask = null;
                return true;
            }
            if (oralEvaluationTaskV2 != null) {
                oralEvaluationTaskV2.stop();
                oralEvaluationTaskV2 = null;
                return true;
            }
            return false;
        }
    }

}
