// Stand-in for the speech-evaluation SDK's recorder: reads the PCM source, reports volume, silence and audio, cuts slices.
package com.tencent.cloud.soe.task;

import com.tencent.cloud.soe.audio.data.TAIPcmDataSource;
import com.tencent.cloud.soe.entity.ClientException;
import com.tencent.cloud.soe.entity.ClientExceptionType;
import com.tencent.cloud.soe.listener.OralEvaluationBufferListener;
import com.tencent.cloud.soe.listener.OralEvaluationListener;

import java.util.Arrays;

public class OralEvaluationer {

    /** 40 ms of audio per read. */
    private static final int FRAME_SAMPLES = TAIPcmDataSource.SAMPLE_RATE / 25;

    private final int minVolumeCallbackTime;
    private final boolean silentDetectTimeOut;
    private final int sliceTime;
    private final boolean silentDetectTimeOutAutoStop;
    private final int vadDBThreshold;
    private final long vadInterval;
    private final TAIPcmDataSource dataSource;

    private OralEvaluationListener oralEvaluationListener;
    private OralEvaluationBufferListener oralEvaluationBufferListener;
    private volatile boolean recording = false;

    private OralEvaluationer(Builder builder) {
        minVolumeCallbackTime = builder.minVolumeCallbackTime;
        silentDetectTimeOut = builder.silentDetectTimeOut;
        sliceTime = builder.sliceTime;
        silentDetectTimeOutAutoStop = builder.silentDetectTimeOutAutoStop;
        vadDBThreshold = builder.vadDBThreshold;
        vadInterval = builder.vadInterval;
        dataSource = builder.dataSource;
    }

    public void setOralEvaluationListener(OralEvaluationListener listener) {
        oralEvaluationListener = listener;
    }

    public void setOralEvaluationBufferListener(OralEvaluationBufferListener listener) {
        oralEvaluationBufferListener = listener;
    }

    public boolean isSilentDetectTimeOutAutoStop() {
        return silentDetectTimeOutAutoStop;
    }

    /** Opens the source and records on a thread of its own until stop(). */
    public synchronized void start() throws ClientException {
        if (recording) {
            throw new ClientException(ClientExceptionType.AUDIO_RECORD_MULTIPLE_START);
        }
        dataSource.start();
        recording = true;
        new Thread(this::record, "OralEvaluationer").start();
    }

    /** Recording ends after the current read; the last slice and onFinish follow. */
    public void stop() {
        recording = false;
    }

    private void record() {
        oralEvaluationListener.onStart();
        short[] frame = new short[FRAME_SAMPLES];
        int sliceSamples = Math.max(1, sliceTime * TAIPcmDataSource.SAMPLE_RATE / 1000);
        short[] slice = new short[sliceSamples];
        int sliceFill = 0;
        long lastVolumeTime = 0;
        long silentMillis = 0;
        while (recording) {
            int read = dataSource.read(frame, frame.length);
            if (read < 0) {
                recording = false;
                dataSource.stop();
                oralEvaluationListener.onError(new ClientException(ClientExceptionType.AUDIO_RECORD_START_FAILED, "AudioRecord read returned " + read));
                return;
            }
            if (read == 0) {
                continue;
            }
            oralEvaluationListener.audioDatas(frame, read);

            float db = decibels(frame, read);
            long now = System.currentTimeMillis();
            if (now - lastVolumeTime >= minVolumeCallbackTime) {
                lastVolumeTime = now;
                oralEvaluationListener.onVoiceDb(db);
            }
            if (silentDetectTimeOut) {
                silentMillis = db < vadDBThreshold ? silentMillis + read * 1000L / TAIPcmDataSource.SAMPLE_RATE : 0;
                if (silentMillis >= vadInterval) {
                    silentMillis = 0;
                    oralEvaluationListener.onVad();
                }
            }

            for (int i = 0; i < read; ) {
                int count = Math.min(read - i, sliceSamples - sliceFill);
                System.arraycopy(frame, i, slice, sliceFill, count);
                sliceFill += count;
                i += count;
                if (sliceFill == sliceSamples) {
                    oralEvaluationBufferListener.onSliceComplete(new AudioPcmData(slice.clone()));
                    sliceFill = 0;
                }
            }
        }
        if (sliceFill > 0) {
            oralEvaluationBufferListener.onSliceComplete(new AudioPcmData(Arrays.copyOf(slice, sliceFill)));
        }
        dataSource.stop();
        oralEvaluationListener.onFinish();
    }

    /** Mean power of the samples in dB over one unit of amplitude, 0 for silence. */
    private static float decibels(short[] samples, int length) {
        double sum = 0;
        for (int i = 0; i < length; i++) {
            sum += samples[i] * (double) samples[i];
        }
        double mean = sum / length;
        return mean <= 1 ? 0f : (float) (10 * Math.log10(mean));
    }

    public static class Builder {
        private int minVolumeCallbackTime;
        private boolean silentDetectTimeOut;
        private int sliceTime;
        private boolean silentDetectTimeOutAutoStop;
        private int vadDBThreshold;
        private long vadInterval;
        private TAIPcmDataSource dataSource;

        public Builder minVolumeCallbackTime(int millis) {
            minVolumeCallbackTime = millis;
            return this;
        }

        public Builder silentDetectTimeOut(boolean enabled) {
            silentDetectTimeOut = enabled;
            return this;
        }

        public Builder sliceTime(int millis) {
            sliceTime = millis;
            return this;
        }

        public Builder setSilentDetectTimeOutAutoStop(boolean autoStop) {
            silentDetectTimeOutAutoStop = autoStop;
            return this;
        }

        public Builder setVadDBThreshold(int db) {
            vadDBThreshold = db;
            return this;
        }

        public Builder setVadInerval(long millis) {
            vadInterval = millis;
            return this;
        }

        public Builder pcmAudioDataSource(TAIPcmDataSource source) {
            dataSource = source;
            return this;
        }

        public OralEvaluationer build() {
            return new OralEvaluationer(this);
        }
    }
}
