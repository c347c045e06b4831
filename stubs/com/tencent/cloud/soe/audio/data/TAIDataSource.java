// Stand-in for the speech-evaluation SDK's microphone source (android.media.AudioRecord).
package com.tencent.cloud.soe.audio.data;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;

import com.tencent.cloud.soe.entity.ClientException;
import com.tencent.cloud.soe.entity.ClientExceptionType;

public class TAIDataSource implements TAIPcmDataSource {

    private final boolean voiceRecognition;
    private AudioRecord audioRecord;

    /** @param voiceRecognition record from the source tuned for speech instead of the raw microphone */
    public TAIDataSource(boolean voiceRecognition) {
        this.voiceRecognition = voiceRecognition;
    }

    @Override
    public synchronized void start() throws ClientException {
        if (audioRecord != null) {
            throw new ClientException(ClientExceptionType.AUDIO_RECORD_MULTIPLE_START);
        }
        int minSize = AudioRecord.getMinBufferSize(SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);
        AudioRecord record;
        try {
            record = new AudioRecord(voiceRecognition ? MediaRecorder.AudioSource.VOICE_RECOGNITION : MediaRecorder.AudioSource.MIC,
                    SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, Math.max(minSize, SAMPLE_RATE / 5));
        } catch (RuntimeException e) {
            throw new ClientException(ClientExceptionType.AUDIO_RECORD_INIT_FAILED, e.toString());
        }
        if (record.getState() != AudioRecord.STATE_INITIALIZED) {
            record.release();
            throw new ClientException(ClientExceptionType.AUDIO_RECORD_INIT_FAILED);
        }
        record.startRecording();
        if (record.getRecordingState() != AudioRecord.RECORDSTATE_RECORDING) {
            record.release();
            throw new ClientException(ClientExceptionType.AUDIO_RECORD_START_FAILED);
        }
        audioRecord = record;
    }

    @Override
    public int read(short[] buffer, int length) {
        AudioRecord record = audioRecord;
        return record == null ? AudioRecord.ERROR_INVALID_OPERATION : record.read(buffer, 0, length);
    }

    @Override
    public synchronized void stop() {
        if (audioRecord != null) {
            audioRecord.stop();
            audioRecord.release();
            audioRecord = null;
        }
    }
}
