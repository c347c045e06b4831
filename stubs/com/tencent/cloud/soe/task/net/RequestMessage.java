// Stand-in for the speech-evaluation SDK's outgoing frame: audio bytes and the end flag.
package com.tencent.cloud.soe.task.net;

public class RequestMessage {

    private byte[] audioData;
    private boolean end;

    public byte[] getAudioData() {
        return audioData;
    }

    public void setAudioData(byte[] audioData) {
        this.audioData = audioData;
    }

    public boolean getEnd() {
        return end;
    }

    public void setEnd(boolean end) {
        this.end = end;
    }
}
