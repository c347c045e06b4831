/*
 * Runs one live evaluation by tying the recorder to a websocket session. The constructor builds
 * the WebsocketHelper and attaches the network callbacks, but nothing connects until start. start
 * registers the recorder callbacks, starts recording and only then connects. Each finished audio
 * slice goes out through the helper. A recorder finish or a call to stop sends the end marker, and
 * server results and failures go to the TAIListener. isRecognizeDone is shared by stop and cancel
 * so that teardown happens once.
 */
package com.tencent.cloud.soe.task;

import android.util.Log;

import com.tencent.cloud.soe.auth.AbsCredentialProvider;
import com.tencent.cloud.soe.entity.ClientException;
import com.tencent.cloud.soe.entity.ClientExceptionType;
import com.tencent.cloud.soe.entity.HttpConfig;
import com.tencent.cloud.soe.entity.OralEvaluationRequest;
import com.tencent.cloud.soe.entity.ServerException;
import com.tencent.cloud.soe.entity.UserInfo;
import com.tencent.cloud.soe.listener.OralEvaluationBufferListener;
import com.tencent.cloud.soe.listener.OralEvaluationListener;
import com.tencent.cloud.soe.listener.OralEvaluationStateListener;
import com.tencent.cloud.soe.listener.TAIListener;
import com.tencent.cloud.soe.log.AAILogger;
import com.tencent.cloud.soe.task.net.WebsocketHelper;

import java.util.concurrent.atomic.AtomicBoolean;

public class OralEvaluationTaskV2 {
    private static final String TAG = OralEvaluationTaskV2.class.getName();

    private final OralEvaluationRequest audioRecognizeRequest;
    private final OralEvaluationer mAudioRecognizer;
    private TAIListener taiListener;
    WebsocketHelper websocketHelper;
    private long lastGetResponseTime;

    /**
     * Set by the first stop or cancel, so later calls do not stop the recorder or end the socket a
     * second time.
     */
    private final AtomicBoolean isRecognizeDone;
    private final AtomicBoolean isCancel;
    private long currentSilentTime;
    private OralEvaluationStateListener oralEvaluationStateListener;
    /**
     * Set only in onOpen; stop sends the end marker only after the socket has opened.
     */
    private boolean isWebsocketOpened;

    /**
     * Network callbacks from WebsocketHelper; they run whenever the helper reports, independent of
     * the recorder callbacks below.
     */
    WebsocketHelper.NetworkListener networkListener = new WebsocketHelper.NetworkListener() {
        @Override
        public void onFailure(OralEvaluationRequest request, ClientException clientException, ServerException serverException, String message) {
            if (taiListener != null) {
                Log.e(TAG, "onFailure error clientException");
                // stop runs before onError, so recording has already stopped and any end marker
                // has been sent by the time the caller sees the error.
                stop();
                taiListener.onError(request, clientException, serverException, message);
            }
        }

        @Override
        public void onMessage(String result) {
            if (taiListener != null) {
                taiListener.onMessage(result);
            }


        }

        @Override
        public void onServiceCancel() {
            // Stops the recorder directly rather than through stop, so isRecognizeDone is left
            // unchanged here.
            mAudioRecognizer.stop();
            if (websocketHelper != null) {
                websocketHelper.websocketCloseNow();
            }
        }

        @Override
        public void onAllMessage(String message) {
            taiListener.onFinish(message);
        }

        @Override
        public void onOpen() {
            isWebsocketOpened = true;
        }
    };

    /**
     * Recorder callbacks, registered in start before the recorder begins so its first events reach
     * this task.
     */
    OralEvaluationListener oralEvaluationListener = new OralEvaluationListener() {
        @Override
        public void audioDatas(short[] shortArray, int size) {
            if (oralEvaluationStateListener != null) {
                oralEvaluationStateListener.onAudioData(shortArray, size);
            }
        }
        @Override
        public void onError(ClientException clientException) {
            AAILogger.e(TAG, "handle on error:" + clientException.toString());
            if (taiListener != null) {
                taiListener.onError(audioRecognizeRequest, clientException, null, null);
                AAILogger.d(TAG, "handle stop record");
                if (oralEvaluationStateListener != null) {
                    try {
                        // Waits 100 ms before reporting onStopRecord; if interrupted, the wait is
                        // only logged and the callback still runs.
                        Thread.sleep(100);
                    } catch (InterruptedException e) {
                        AAILogger.e(TAG, "onStopRecord sleep 100ms error:" + Log.getStackTraceString(e));
                    }
                    oralEvaluationStateListener.onStopRecord(audioRecognizeRequest);
                }
            }
            // Runs even when no taiListener is set, so every recorder error stops recording and
            // closes the socket unless stop or cancel already ran.
            cancel();
        }

        @Override
        public void onFinish() {

            // Unlike stop, this sends the end marker without checking isWebsocketOpened.
            if (websocketHelper != null) {
                //发送终止标识
                websocketHelper.sendEnd();
            }
            if (oralEvaluationStateListener != null) {
                try {
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                    AAILogger.e(TAG, "onFinish sleep 100ms error:" + Log.getStackTraceString(e));
                }
                oralEvaluationStateListener.onStopRecord(audioRecognizeRequest);
            }

        }

        @Override
        public void onStart() {
            if (oralEvaluationStateListener != null) {
                oralEvaluationStateListener.onStartRecord(audioRecognizeRequest);
            }
        }

        @Override
        public void onVad() {
            if (taiListener != null) {
                taiListener.onVad();
            }
            // A VAD event always reaches the listener, but it ends the session only when the
            // recorder is set to auto-stop on silence timeout.
            if (mAudioRecognizer.isSilentDetectTimeOutAutoStop()) {
                stop();
            }
        }

        @Override
        public void onVoiceDb(float db) {
            if (taiListener != null) {
                taiListener.onVolumeDb(db);
            }
        }

    };
    /**
     * Each completed slice is wrapped as an AudioMessage with first argument 0 and sent at once;
     * the callback always returns false.
     */
    OralEvaluationBufferListener oralEvaluationBufferListener = new OralEvaluationBufferListener() {
        @Override
        public boolean onSliceComplete(AudioPcmData pcmData) {
            websocketHelper.sendMessage(new AudioMessage(0, pcmData));
            return false;
        }
    };

    public OralEvaluationTaskV2(TAIListener taiListener, OralEvaluationRequest audioRecognizeRequest, OralEvaluationer audioRecognizer, UserInfo userInfo, HttpConfig httpConfig, AbsCredentialProvider credentialProvider) {
        AAILogger.d(TAG, "init OralEvaluationTaskV2");
        this.taiListener = taiListener;
        this.audioRecognizeRequest = audioRecognizeRequest;
        this.mAudioRecognizer = audioRecognizer;
        websocketHelper = new WebsocketHelper(userInfo, httpConfig, audioRecognizer, credentialProvider);
        websocketHelper.setNetworkListener(networkListener);
        isRecognizeDone = new AtomicBoolean(false);
        isCancel = new AtomicBoolean(false);
    }

    public void cancel() {
        isCancel.set(true);
        mAudioRecognizer.stop();
        if (!isRecognizeDone.get()) {
            isRecognizeDone.set(true);
            if (websocketHelper != null) {
                websocketHelper.websocketCloseNow();
            }
        }

    }

    /**
     * Returns 0 on success, or the AUDIO_RECORD_START_FAILED code if the recorder throws, in which
     * case no connection is attempted.
     */
    public int start() {
        AAILogger.d(TAG, "start OralEvaluationTaskV2");
        mAudioRecognizer.setOralEvaluationListener(oralEvaluationListener);
        mAudioRecognizer.setOralEvaluationBufferListener(oralEvaluationBufferListener);
        try {
            mAudioRecognizer.start();
        } catch (ClientException e) {
            AAILogger.e(TAG, "start record error:" + Log.getStackTraceString(e));
            if (taiListener != null) {
                taiListener.onError(audioRecognizeRequest,
                        new ClientException(ClientExceptionType.AUDIO_RECORD_START_FAILED, "AudioRecord start failed"), null, null);
            }
            return ClientExceptionType.AUDIO_RECORD_START_FAILED.code;
        }
        // Connecting only after recording started means a failed recorder start never opens a
        // socket.
        websocketHelper.websocketConnect(audioRecognizeRequest);
        return 0;
    }


    public void stop() {
        // compareAndSet lets only the first caller across threads act, and does nothing after
        // cancel has marked the task done.
        if (isRecognizeDone.compareAndSet(false, true)) {
            try {
                mAudioRecognizer.stop();
            } finally {
                if (isWebsocketOpened) {
                    if (websocketHelper != null) {
                        //发送终止标识
                        websocketHelper.sendEnd();
                    }
                }
            }
        }
    }

    public void setOralEvaluationStateListener(OralEvaluationStateListener oralEvaluationStateListener) {
        this.oralEvaluationStateListener = oralEvaluationStateListener;
    }
}
