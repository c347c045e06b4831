// Stand-in for the speech-evaluation SDK's recorder events listener.
package com.tencent.cloud.soe.listener;

import com.tencent.cloud.soe.entity.ClientException;

public interface OralEvaluationListener {

    void audioDatas(short[] buffer, int length);

    void onError(ClientException clientException);

    /** Recording ended; every slice has been handed on. */
    void onFinish();

    void onStart();

    /** Silence lasted the configured interval. */
    void onVad();

    void onVoiceDb(float db);
}
