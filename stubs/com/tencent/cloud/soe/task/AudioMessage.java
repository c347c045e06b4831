// Stand-in for the speech-evaluation SDK's queued message: an audio slice, or the end mark (end == 1).
package com.tencent.cloud.soe.task;

public class AudioMessage {

    public final int end;
    private final AudioPcmData audioPcmData;

    public AudioMessage(int end, AudioPcmData audioPcmData) {
        this.end = end;
        this.audioPcmData = audioPcmData;
    }

    /** The slice as little-endian bytes, or null for the end mark. */
    public byte[] getBytePcmData() {
        if (audioPcmData == null) {
            return null;
        }
        short[] samples = audioPcmData.getData();
        byte[] bytes = new byte[samples.length * 2];
        for (int i = 0; i < samples.length; i++) {
            bytes[i * 2] = (byte) samples[i];
            bytes[i * 2 + 1] = (byte) (samples[i] >> 8);
        }
        return bytes;
    }
}
