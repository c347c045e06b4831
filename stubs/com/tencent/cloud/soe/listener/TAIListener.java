// Stand-in for the speech-evaluation SDK's result listener.
package com.tencent.cloud.soe.listener;

import com.tencent.cloud.soe.entity.ClientException;
import com.tencent.cloud.soe.entity.OralEvaluationRequest;
import com.tencent.cloud.soe.entity.ServerException;

public interface TAIListener {

    void onVad();

    void onVolumeDb(float volume);

    /** Every text reply of the service, interim ones included. */
    void onMessage(String result);

    void onError(OralEvaluationRequest request, ClientException clientException, ServerException serverException, String response);

    /** The final reply of the service. */
    void onFinish(String result);
}
