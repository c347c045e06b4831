/*
 * Runs one oral-evaluation session. It starts the recorder, opens a WebSocket to the evaluation
 * server, and on its own thread sends each recorded PCM slice as a binary frame, then a text frame
 * of type end. Recorder callbacks fill a blocking queue with AudioMessage items, and when
 * recording finishes a marker with end 1 is queued after them; run() drains this queue while a
 * socket is open. Server text frames are parsed as JSON, and a final result or a non-zero code
 * ends the session through cancel(). The recorder, socket and worker threads share the flags
 * socketEnd, isCancel, isRecordStop and isNetworkReqDone to decide when to stop and when to fire
 * onStopRecord.
 */
package com.tencent.cloud.soe.task;

import android.text.TextUtils;
import android.util.Log;

import com.tencent.cloud.soe.auth.AbsCredentialProvider;
import com.tencent.cloud.soe.entity.ClientException;
import com.tencent.cloud.soe.entity.ClientExceptionType;
import com.tencent.cloud.soe.entity.OralEvaluationRequest;
import com.tencent.cloud.soe.entity.ServerException;
import com.tencent.cloud.soe.entity.UserInfo;
import com.tencent.cloud.soe.listener.OralEvaluationBufferListener;
import com.tencent.cloud.soe.listener.OralEvaluationListener;
import com.tencent.cloud.soe.listener.OralEvaluationStateListener;
import com.tencent.cloud.soe.listener.TAIListener;
import com.tencent.cloud.soe.log.AAILogger;
import com.tencent.cloud.soe.task.net.RequestMessage;
import com.tencent.cloud.soe.task.net.VoiceIdFactory;
import com.tencent.cloud.soe.task.net.WebsocketParamUtils;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.TimeUnit;

import okio.ByteString;

import org.json.JSONException;
import org.json.JSONObject;

public class OralEvaluationTask implements Runnable {

    private static final String TAG = OralEvaluationTask.class.getName();
    private final AbsCredentialProvider credentialProvider;
    private boolean isCancel = false;
    /**
     * Set by readyDisConnectWebsocket and never reset. Once true, socket failures and server
     * errors are no longer reported, a socket that opens late is closed at once, and a slice task
     * built with no message carries the end flag.
     */
    private boolean socketEnd = false;
    private volatile boolean isExit = false;
    private final OralEvaluationRequest oralEvaluationRequest;
    private long lastGetResponseTime = 0;

    private final OralEvaluationer mOralEvaluationer;
    private Map<String, String> orderVoiceIdMap;
    private WebSocket mSocket;

    /**
     * Static, so each constructor call replaces the client that every instance uses for its later
     * connection.
     */
    private static OkHttpClient okHttpClient;
    private OralEvaluationStateListener oralEvaluationStateListener;
    private TAIListener taiListener;
    private final UserInfo userInfo;
    /**
     * Unbounded hand-off from the recorder callbacks to run(). Slices carry end 0, and the
     * end-of-recording marker carries end 1 and no audio.
     */
    private final BlockingQueue<AudioMessage> blockingQueue;
    private volatile boolean isRecordStop = false;//实时录音结束标志
    private volatile boolean isNetworkReqDone = false;//网络请求完成标志

    private final Object syncObject = new Object();// 同步标志

    public OralEvaluationTask(OralEvaluationRequest oralEvaluationRequest, OralEvaluationer mOralEvaluationer, UserInfo userInfo, OkHttpClient client, AbsCredentialProvider credentialProvider) {
        this.oralEvaluationRequest = oralEvaluationRequest;
        this.mOralEvaluationer = mOralEvaluationer;
        this.userInfo = userInfo;
        okHttpClient = client;
        this.credentialProvider = credentialProvider;
        this.orderVoiceIdMap = new HashMap<>();
        blockingQueue = new LinkedBlockingDeque<>();
    }

    /**
     * Reports the error, then marks the network side done so a pending stop-record callback can
     * fire, then cancels. With no TAI listener set, only the cancel happens.
     */
    private void handleOnError(ClientException clientException) {
        AAILogger.e(TAG, "handle on error:" + clientException.toString());
        if (taiListener != null) {
            taiListener.onError(oralEvaluationRequest, clientException, null, null);
            isNetworkReqDone = true;
            if(isRecordStop){
                realCallbackStopRecordEvent();
            }
        }
        cancel();
    }

    private void handleOnVad() {
        if (taiListener != null) {
            taiListener.onVad();
        }
        // With auto-stop on silence, the recorder is stopped and socketEnd is set, so errors
        // arriving after this point are not reported.
        if (mOralEvaluationer.isSilentDetectTimeOutAutoStop()) {
            mOralEvaluationer.stop();
            readyDisConnectWebsocket();
        }
    }

    private void handleStartRecord() {
        AAILogger.d(TAG, "handle start record");
        isCancel = false;
        if (oralEvaluationStateListener != null) {
            oralEvaluationStateListener.onStartRecord(oralEvaluationRequest);
        }
    }

    private void handleStopRecord() {
        try {
            // The marker goes behind every slice already queued, so run() sends all recorded audio
            // before the end frame.
            blockingQueue.put(new AudioMessage(1, null));
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
        isRecordStop = true;
        // With no open socket there is no exchange to wait for, so onStopRecord fires now;
        // otherwise it waits until an error or the final result sets isNetworkReqDone.
        if(isNetworkReqDone || mSocket==null){
            realCallbackStopRecordEvent();
        }
    }

    private void handleVoiceDatas(short[] buffer, int length) {
        if (oralEvaluationStateListener != null) {
            oralEvaluationStateListener.onAudioData(buffer, length);
        }
    }

    private void handleVoiceDb(float db) {
        if (taiListener != null) {
            taiListener.onVolumeDb(db);
        }
    }

    private void realCallbackStopRecordEvent(){
        AAILogger.d(TAG, "handle stop record");
        if (oralEvaluationStateListener != null) {
            try {
                // Blocks the calling thread for 100 ms before notifying; there is no delay when no
                // state listener is set.
                Thread.sleep(100) ;
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            oralEvaluationStateListener.onStopRecord(oralEvaluationRequest);
        }
    }
    /**
     * Ends the session from any thread. It marks socketEnd, stops the recorder, and sets isCancel
     * so that run() exits on its next pass and new slices are refused. It then closes the socket
     * and always returns true.
     */
    public boolean cancel() {
        readyDisConnectWebsocket();
        mOralEvaluationer.stop();
        AAILogger.d(TAG, "handle on cancel.");
        isCancel = true;
        AAILogger.i(TAG, "the audio evaluation is on cancel..");
        disConnectWebsocket();
        AAILogger.d(TAG, "the cancel is over..");
        return true;
    }

    public void disConnectWebsocket() {
        // Clearing the listener first keeps later socket callbacks from reaching the caller after
        // a cancel.
        taiListener = null;
        synchronized (this) {
            if (mSocket != null) {
                // 4101 lies in the 4000–4999 range that the WebSocket protocol leaves to
                // applications. The cancel() that follows drops the connection without waiting for
                // the server's close reply.
                mSocket.close(4101, "user cancel evaluation");
                mSocket.cancel();
                this.mSocket = null;
                AAILogger.i(TAG, "disConnectWebsocket socket is close");
            }
        }
    }

    @Override
    public void run() {
        AAILogger.i(TAG, "current thread id = " + Thread.currentThread().getId());
        // If start() fails, handleOnError has already reported the error and cancelled, so the
        // loop never runs.
        if (start() != 0) {
            AAILogger.e(TAG, "record thread start failed..");
            return;
        }
        while (!isExit) {
            AudioMessage audioMessage = null;
            // Read once, because a cancel on another thread may clear mSocket during this pass.
            WebSocket socket = mSocket;
            try {
                if (socket != null) {
                    // The queue is polled only while a socket is open. Before onOpen, audioMessage
                    // stays null and slices wait in the queue.
                    audioMessage = blockingQueue.poll(40, TimeUnit.MILLISECONDS);
                }
            } catch (InterruptedException e) {
                AAILogger.w(TAG, "the blocking queue poll() is interrupted while waiting..");
            }
            synchronized (syncObject) {
                if (audioMessage != null) {
                    if (audioMessage.end == 1) {
                        // socket is non-null here, because a message is polled only when it is.
                        socket.send("{\"type\": \"end\"}");
                    }
                }

                // A stop before the socket opened ends the task through a slice task with no
                // audio. With a socket, the end frame goes out when the end marker is dequeued.
                if (audioMessage == null || isCancel) {
                    if (socketEnd && socket == null) {// 获取最后一包数据
                        new AudioSliceOralEvaluationTask(null).start();
                    }
                } else {
                    // A slice sends its PCM bytes. For the end marker the end frame was already
                    // sent above, and getEnd() is false because a message is present.
                    new AudioSliceOralEvaluationTask(audioMessage).start();
                }
                // The loop ends once the end marker, queued after the last slice, has been sent,
                // or at once on cancel. Audio still queued at a cancel is dropped.
                if ((audioMessage != null && audioMessage.end == 1) || isCancel) {
                    isExit = true;
                    AAILogger.i(TAG, "the audio evaluation task is finished..");
                }
            }
        }
    }

    /**
     * Registers the recorder callbacks, starts the recorder and begins the asynchronous connect
     * while holding syncObject, so no pass of run()'s loop runs during setup. Returns 0 on
     * success, or -1 after a ClientException thrown inside the block has been reported.
     */
    public int start() {
        synchronized (syncObject) {
            try {
                mOralEvaluationer.setOralEvaluationListener(new OralEvaluationListener() {
                    @Override
                    public void audioDatas(short[] buffer, int length) {
                        handleVoiceDatas(buffer, length);
                    }

                    @Override
                    public void onError(ClientException clientException) {
                        handleOnError(clientException);
                    }

                    @Override
                    public void onFinish() {
                        handleStopRecord();
                    }

                    @Override
                    public void onStart() {
                        handleStartRecord();
                    }

                    @Override
                    public void onVad() {
                        handleOnVad();
                    }

                    @Override
                    public void onVoiceDb(float db) {
                        handleVoiceDb(db);
                    }
                });
                mOralEvaluationer.setOralEvaluationBufferListener(new OralEvaluationBufferListener() {
                    @Override
                    public boolean onSliceComplete(AudioPcmData audioPcmData) {
                        AudioMessage audioMessage = new AudioMessage(0, audioPcmData);
                        try {
                            // A slice is refused after a cancel and false is returned, as it also
                            // is when the put is interrupted; true means the slice was queued.
                            if (!isCancel) {
                                blockingQueue.put(audioMessage);
                                AAILogger.i(TAG, "put a slice Complete Message ");
                                return true;
                            }
                        } catch (InterruptedException e) {
                            AAILogger.w(TAG, "the blocking queue is interrupted while waiting..");
                        }
                        return false;
                    }
                });
                // The recorder starts before the socket is requested, so early slices collect in
                // the queue until onOpen sets mSocket.
                mOralEvaluationer.start();

                websocketConnect(oralEvaluationRequest);
            } catch (ClientException e) {
                handleOnError(e);
                return -1;
            }
        }
        return 0;
    }

    /**
     * A graceful stop that, unlike cancel(), leaves the socket open. When the recorder then
     * reports onFinish, the end marker is queued and run() sends the remaining audio and the end
     * frame; the server's final result later triggers the cancel.
     */
    public boolean stop() {
        readyDisConnectWebsocket();
        mOralEvaluationer.stop();
        AAILogger.i(TAG, "the audio evaluation task is ready to finish.");
        return true;
    }

    public void websocketConnect(OralEvaluationRequest evaluationRequest) {
        String voiceId = VoiceIdFactory.voiceId();
        AAILogger.i(TAG, "voiceId = " + voiceId);
        Map<String, String> params = WebsocketParamUtils.buildWebsocketParams(voiceId, evaluationRequest, userInfo);
        try {
            String url = WebsocketParamUtils.buildServerUrl(params, this.userInfo, this.credentialProvider);
            AAILogger.i(TAG, url);
            Request.Builder requestBuilder = new Request.Builder();
            requestBuilder.url(url);
            // The token header is added only when the user info carries one.
            if (userInfo.getToken() != null) {
                requestBuilder.header("X-TC-Token", userInfo.getToken());
            }

            // Replaces any default User-Agent with a fixed SDK identifier.
            String userAgent = String.format("Android-sdk-%s", "v2.0.10_8f3257c");
            requestBuilder.removeHeader("User-Agent").addHeader("User-Agent", userAgent);
            Request request = requestBuilder.build();
            AAILogger.i(TAG, "prepare send websocket connect." + url);
            okHttpClient.newWebSocket(request, new WebSocketListener() {
            @Override
            public void onClosed(WebSocket webSocket, int code, String reason) {
                super.onClosed(webSocket, code, reason);
                AAILogger.d(TAG, "WebSocketListener onClosed" + reason);
            }

            @Override
            public void onClosing(WebSocket webSocket, int code, String reason) {
                super.onClosing(webSocket, code, reason);
                AAILogger.d(TAG, "WebSocketListener onClosing" + reason);
            }

            @Override
            public void onFailure(WebSocket webSocket, Throwable t, Response response) {
                super.onFailure(webSocket, t, response);
                // A failure after socketEnd follows a local stop and is not reported. Either way,
                // the recorder stops and the session is cancelled.
                if (!socketEnd && taiListener != null) {
                    if (response != null) {
                        AAILogger.e(TAG, "WebSocketListener onFailure" + response.message());
                        taiListener.onError(oralEvaluationRequest, new ClientException(ClientExceptionType.WEBSOCKET_NETWORK_FAILED, response.message()), null, null);
                    } else {
                        AAILogger.e(TAG, "WebSocketListener onFailure throwable" + Log.getStackTraceString(t));
                        taiListener.onError(oralEvaluationRequest, new ClientException(ClientExceptionType.WEBSOCKET_NETWORK_FAILED, t != null ? t.toString() : null), null, null);
                    }
                    isNetworkReqDone = true;

                    if(isRecordStop){
                        realCallbackStopRecordEvent();
                    }
                }
                mOralEvaluationer.stop();
                cancel();
                if (response != null) {
                    response.close();
                }
            }

            @Override
            public void onMessage(WebSocket webSocket, String text) {
                super.onMessage(webSocket, text);
                // Read once, because a cancel on another thread may clear taiListener meanwhile.
                TAIListener listener = taiListener;
                if (listener != null) {
                    listener.onMessage(text);
                }
                lastGetResponseTime = System.currentTimeMillis();
                AAILogger.i(TAG, "WebSocketListener onMessage String" + text);
                try {
                    JSONObject jsonObject = new JSONObject(text);
                    Log.d(TAG, "jsonObject: " + jsonObject.toString());
                    int code = jsonObject.getInt("code");
                    String message = jsonObject.getString("message");
                    // A frame without final equal to "1" is intermediate. Example:
                    // {"code":0,"message":"ok","final":0} is only logged, while
                    // {"code":1001,"message":"x"} reports ServerException(1001, "x") and cancels.
                    if (!jsonObject.has("final") || !TextUtils.equals(jsonObject.getString("final"), "1")) {
                        if (code != 0) {
                            if (!socketEnd && listener != null) {
                                listener.onError(oralEvaluationRequest, null, new ServerException(code, message), text);
                            }
                            mOralEvaluationer.stop();
                            isNetworkReqDone = true;
                            if(isRecordStop){
                                realCallbackStopRecordEvent();
                            }
                            cancel();
                        } else {
                            AAILogger.e(TAG, "result json Parse error| json test=" + text);
                        }
                    } else {
                        if (listener != null) {
                            // isNetworkReqDone is set only when a listener received the final
                            // result.
                            listener.onFinish(text);
                            isNetworkReqDone = true;
                        }
                        if(isRecordStop){
                            realCallbackStopRecordEvent();
                        }
                        cancel();
                    }
                } catch (JSONException e) {
                    AAILogger.e(TAG, "result json Parse error" + e + "| json test=" + text);
                    e.printStackTrace();
                }
            }

            @Override
            public void onOpen(WebSocket webSocket, Response response) {
                super.onOpen(webSocket, response);
                lastGetResponseTime = System.currentTimeMillis();
                // A stop arrived while the socket was connecting, so the new socket is closed with
                // application code 4102 instead of being used.
                if (socketEnd) {
                    AAILogger.w(TAG, "evaluation is stopped before socket open");
                    // mSocket is only assigned below, so close the socket that just opened
                    webSocket.close(4102, "evaluation is stopped before socket open");
                    // Locks the task object, the same lock that disConnectWebsocket holds while it
                    // touches mSocket.
                    synchronized (OralEvaluationTask.this) {
                        mSocket = null;
                        response.close();
                        cancel();
                    }
                    return;
                }
                // From here on, run() polls the queue and slice tasks can send.
                mSocket = webSocket;
                AAILogger.i(TAG, "WebSocketListener onOpen" + response.message());
            }

            @Override
            public void onMessage(WebSocket webSocket, ByteString byteString) {
                super.onMessage(webSocket, byteString);
                // Binary server frames are only logged as hex.
                AAILogger.i(TAG, "WebSocketListener onMessage ByteString" + byteString.hex());
            }
        });
        } catch (UnsupportedEncodingException e) {
            // Building the URL failed, so the error is reported with a null request.
            if (taiListener != null) {
                taiListener.onError(null, new ClientException(ClientExceptionType.UNKNOWN_ERROR, e.toString()), null, null);
                isNetworkReqDone = true;
                if(isRecordStop){
                    realCallbackStopRecordEvent();
                }
            }
            cancel();
            e.printStackTrace();
        }
    }

    public void readyDisConnectWebsocket() {
        // Only marks the session as ending; the socket itself is closed by cancel(), which error
        // paths and the final result call.
        socketEnd = true;
    }

    public void setOralEvaluationStateListener(OralEvaluationStateListener oralEvaluationStateListener) {
        this.oralEvaluationStateListener = oralEvaluationStateListener;
    }

    public void setTAIListener(TAIListener taiListener) {
        this.taiListener = taiListener;
    }

    /**
     * Turns one dequeued message, or null for an end with no open socket, into a RequestMessage
     * and sends it on the socket read at the start of start().
     */
    class AudioSliceOralEvaluationTask {
        private final String TAG = AudioSliceOralEvaluationTask.class.getName();
        AudioMessage audioMessage;

        public AudioSliceOralEvaluationTask(AudioMessage audioMessage) {
           this.audioMessage = audioMessage;
        }

        protected RequestMessage getRequestMessage() {
            RequestMessage requestMessage = new RequestMessage();
            if(audioMessage!=null) {
                byte[] bytePcmData = audioMessage.getBytePcmData();
                if (bytePcmData != null && bytePcmData.length > 0) {
                    requestMessage.setAudioData(bytePcmData);
                }
            }

            // Only a task made without a message carries the end, so a slice dequeued after a stop
            // still sends its audio.
            requestMessage.setEnd(audioMessage == null && socketEnd);

            return requestMessage;
        }

        public void start() {
            RequestMessage requestMessage = getRequestMessage();
            AAILogger.i(TAG, "wss request start");
            byte[] audioData = requestMessage.getAudioData();
            // Read once, since cancel() may set mSocket to null on another thread.
            WebSocket socket = mSocket;
            if (requestMessage.getEnd()) {
                if (socket != null) {
                    socket.send("{\"type\": \"end\"}");
                } else {
                    AAILogger.e(TAG, "websocket is not connect...");
                    // With no socket to carry the end, the session finishes locally with an empty
                    // result, and cancel() then lets run() exit.
                    if (taiListener != null) {
                        taiListener.onFinish("");
                    }
                    cancel();
                }
            } else if (audioData != null && socket != null) {
                socket.send(ByteString.of(audioData));
                AAILogger.i(TAG, "websocket send data ..." + audioData.length);
            }
        }
    }
}
