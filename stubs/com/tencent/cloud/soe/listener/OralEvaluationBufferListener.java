// Stand-in for the speech-evaluation SDK's audio slice listener.
package com.tencent.cloud.soe.listener;

import com.tencent.cloud.soe.task.AudioPcmData;

public interface OralEvaluationBufferListener {

    /** Returns whether the slice was taken. */
    boolean onSliceComplete(AudioPcmData audioPcmData);
}
