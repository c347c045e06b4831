// Stand-in for the speech-evaluation SDK's request: API parameters plus live audio source or recorded file.
package com.tencent.cloud.soe.entity;

import com.tencent.cloud.soe.audio.data.TAIPcmDataSource;

import java.util.Map;

public class OralEvaluationRequest {

    private final Map<String, Object> apiParams;
    private TAIPcmDataSource pcmAudioDataSource;
    private byte[] recordFileAudioData;

    public OralEvaluationRequest(Map<String, Object> apiParams) {
        this.apiParams = apiParams;
    }

    public Map<String, Object> getApiParams() {
        return apiParams;
    }

    public TAIPcmDataSource getPcmAudioDataSource() {
        return pcmAudioDataSource;
    }

    public void setPcmAudioDataSource(TAIPcmDataSource pcmAudioDataSource) {
        this.pcmAudioDataSource = pcmAudioDataSource;
    }

    public byte[] getRecordFileAudioData() {
        return recordFileAudioData;
    }

    public void setRecordFileAudioData(byte[] recordFileAudioData) {
        this.recordFileAudioData = recordFileAudioData;
    }
}
