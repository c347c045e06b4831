// Stand-in for the speech-evaluation SDK's recorder settings (volume, silence detection, slices).
package com.tencent.cloud.soe.entity;

public class OralEvaluationConfiguration {

    private final int minVolumeCallbackTime;
    private final boolean silentDetectTimeOut;
    private final int sliceTime;
    private final boolean silentDetectTimeOutAutoStop;
    private final int vadDBThreshold;
    private final long vadInterval;

    /**
     * @param minVolumeCallbackTime least milliseconds between two volume reports
     * @param silentDetectTimeOut   whether silence is detected at all
     * @param sliceTime             milliseconds of audio in one slice sent to the service
     * @param silentDetectTimeOutAutoStop whether detected silence ends the recording
     * @param vadDBThreshold        volume in dB below which a frame counts as silent
     * @param vadInterval           milliseconds of silence that count as a detection
     */
    public OralEvaluationConfiguration(int minVolumeCallbackTime, boolean silentDetectTimeOut, int sliceTime,
                                       boolean silentDetectTimeOutAutoStop, int vadDBThreshold, long vadInterval) {
        this.minVolumeCallbackTime = minVolumeCallbackTime;
        this.silentDetectTimeOut = silentDetectTimeOut;
        this.sliceTime = sliceTime;
        this.silentDetectTimeOutAutoStop = silentDetectTimeOutAutoStop;
        this.vadDBThreshold = vadDBThreshold;
        this.vadInterval = vadInterval;
    }

    public int getMinVolumeCallbackTime() {
        return minVolumeCallbackTime;
    }

    public boolean getSilentDetectTimeOut() {
        return silentDetectTimeOut;
    }

    public int getSliceTime() {
        return sliceTime;
    }

    public boolean isSilentDetectTimeOutAutoStop() {
        return silentDetectTimeOutAutoStop;
    }

    public int getVadDBThreshold() {
        return vadDBThreshold;
    }

    public long getVadInterval() {
        return vadInterval;
    }
}
