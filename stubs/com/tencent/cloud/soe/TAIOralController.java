// Stand-in for the speech-evaluation SDK's entry point: turns a TAIConfig into work for TaskManager.
package com.tencent.cloud.soe;

import com.tencent.cloud.soe.auth.AbsCredentialProvider;
import com.tencent.cloud.soe.entity.HttpConfig;
import com.tencent.cloud.soe.entity.OralEvaluationConfiguration;
import com.tencent.cloud.soe.entity.OralEvaluationRequest;
import com.tencent.cloud.soe.entity.TAIConfig;
import com.tencent.cloud.soe.entity.UserInfo;
import com.tencent.cloud.soe.listener.OralEvaluationStateListener;
import com.tencent.cloud.soe.listener.TAIListener;
import com.tencent.cloud.soe.task.TaskManager;

public class TAIOralController {

    /** 1: live evaluation through OralEvaluationTaskV2 and WebsocketHelper; any other value: OralEvaluationTask. */
    public static int SELECT_MODE = 1;

    /** Least milliseconds between two volume reports. */
    private static final int VOLUME_CALLBACK_TIME = 100;
    /** Milliseconds of audio per slice sent, so audio goes out at the rate it is recorded. */
    private static final int SLICE_TIME = 40;

    private final TAIConfig config;
    private final TaskManager taskManager;

    public TAIOralController(TAIConfig config) {
        this.config = config;
        UserInfo userInfo = new UserInfo(config.getAppID(), config.getSecretID(), config.getToken());
        HttpConfig httpConfig = new HttpConfig(config.getConnectTimeout(), config.getConnectTimeout());
        taskManager = new TaskManager(userInfo, httpConfig, new AbsCredentialProvider() {
            @Override
            public String getSecretKey() {
                return config.getSecretKey();
            }
        });
    }

    public void startOralEvaluation(TAIListener listener, OralEvaluationStateListener stateListener) {
        OralEvaluationRequest request = new OralEvaluationRequest(config.getApiParams());
        request.setPcmAudioDataSource(config.getDataSource());
        OralEvaluationConfiguration configuration = new OralEvaluationConfiguration(VOLUME_CALLBACK_TIME,
                config.isEnableVAD(), SLICE_TIME, config.isStopOnVadDetected(), config.getVadDBThreshold(), config.getVadInterval());
        taskManager.startOralEvaluation(request, listener, stateListener, configuration);
    }

    /** Ends recording; the final result still arrives through the listener. */
    public boolean stopOralEvaluation() {
        return taskManager.stopOralEvaluation();
    }

    public boolean cancelOralEvaluation() {
        return taskManager.cancelOralEvaluation();
    }

    public void release() {
        taskManager.release();
    }
}
