// Stand-in for the speech-evaluation SDK's audio slice: 16-bit PCM samples.
package com.tencent.cloud.soe.task;

public class AudioPcmData {

    private final short[] data;

    public AudioPcmData(short[] data) {
        this.data = data;
    }

    public short[] getData() {
        return data;
    }
}
