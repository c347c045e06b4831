// Stand-in for the speech-evaluation SDK's recording state listener.
package com.tencent.cloud.soe.listener;

import com.tencent.cloud.soe.entity.OralEvaluationRequest;

public interface OralEvaluationStateListener {

    void onStartRecord(OralEvaluationRequest request);

    void onStopRecord(OralEvaluationRequest request);

    /** The first length samples of buffer were just recorded. */
    void onAudioData(short[] buffer, int length);
}
