/*
 * Evaluates a prerecorded audio file in one pass over an OkHttp websocket, meant to run on a
 * worker thread. run starts an asynchronous connection and then spins until onOpen stores the
 * socket. It then sends the whole file as one binary frame followed by a JSON end message. Server
 * text frames are passed to the TAIListener. A frame with final "1" triggers onFinish, a nonzero
 * code triggers onError, and both cancel the task. stop only sets socketEnd, which makes a late
 * onOpen discard its socket and silences failure reports. cancel does that too, and also ends
 * run's wait and closes any open socket.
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
import com.tencent.cloud.soe.listener.TAIListener;
import com.tencent.cloud.soe.log.AAILogger;
import com.tencent.cloud.soe.task.net.VoiceIdFactory;
import com.tencent.cloud.soe.task.net.WebsocketParamUtils;

import okhttp3.Request;
import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;
import okhttp3.OkHttpClient;

import java.io.UnsupportedEncodingException;
import java.util.Map;

import okio.ByteString;

import org.json.JSONException;
import org.json.JSONObject;

public class RecordFileOralEvaluationTask implements Runnable {
    private static final String TAG = RecordFileOralEvaluationTask.class.getName();
    private final OralEvaluationRequest oralEvaluationRequest;
    private final UserInfo userInfo;
    private final AbsCredentialProvider credentialProvider;
    /**
     * Static and assigned in each constructor, so every instance uses the client passed to the
     * most recent constructor.
     */
    private static OkHttpClient okHttpClient;
    /**
     * Set by stop and cancel and never reset, so one task object supports a single evaluation.
     */
    private boolean socketEnd = false;
    private TAIListener taiListener;


    /**
     * volatile so the loop in run sees a cancel made on another thread, such as an OkHttp
     * callback.
     */
    private volatile boolean isExit = false;
    /**
     * Makes connecting and each check-and-send pass in run exclusive of each other.
     */
    private final Object syncObject = new Object();

    /**
     * 保存返回的websocket对象
     */
    private WebSocket mSocket;

    public RecordFileOralEvaluationTask(OralEvaluationRequest oralEvaluationRequest, UserInfo userInfo, OkHttpClient client,
                                        AbsCredentialProvider credentialProvider) {
        this.oralEvaluationRequest = oralEvaluationRequest;
        this.userInfo = userInfo;
        okHttpClient = client;
        this.credentialProvider = credentialProvider;
    }

    /**
     * Marks the end first, so a socket opening afterwards is dropped in onOpen, and ends run's
     * wait for a socket (a failed connection cancels too), then tears down the current one.
     * Always returns true.
     */
    public boolean cancel() {
        readyDisConnectWebsocket();
        isExit = true;
        AAILogger.i(TAG, "the audio evaluation is on cancel..");
        disConnectWebsocket();
        AAILogger.d(TAG, "the cancel is over..");
        return true;
    }

    /**
     * 断开websocket
     */
    public void disConnectWebsocket() {
        // The listener is cleared first, so callbacks that read it afterwards find null and report
        // nothing more.
        taiListener = null;
        synchronized (this) {
            if (mSocket != null) {
                // close sends code 4101 and cancel drops the connection immediately; nulling the
                // field makes a second call do nothing.
                mSocket.close(4101, "user cancel evaluation");
                mSocket.cancel();
                mSocket = null;
                AAILogger.i(TAG, "disConnectWebsocket socket is close");
            }
        }
    }

    /**
     * 开始多线程连接websocket
     */
    @Override
    public void run() {
        AAILogger.i(TAG, "current thread id = " + Thread.currentThread().getId());

        // The connect request is queued and returns at once; the socket appears later on OkHttp's
        // thread through onOpen.
        startConnect();

        // Polls until onOpen stores the socket, or cancel ends the wait. The file bytes then go
        // out as one ByteString, followed by the JSON end message, and the loop exits.
        while (!isExit) {
            synchronized (syncObject) {
                // Read once, because a cancel on another thread may clear mSocket meanwhile.
                WebSocket socket = mSocket;
                if (socket != null) {
                    byte[] data = oralEvaluationRequest.getRecordFileAudioData();
                    ByteString byteString = ByteString.of(data);
                    socket.send(byteString);
                    AAILogger.i(TAG, "websocket send record file data" + data.length);
                    socket.send("{\"type\": \"end\"}");
                    isExit = true;
                }
            }
        }
    }

    /**
     * 开始连接
     */
    public void startConnect() {
        synchronized (syncObject) {
            websocketConnect(oralEvaluationRequest);
        }
    }


    /**
     * websocket connect
     *
     * @param audioRecognizeRequest
     */
    public void websocketConnect(OralEvaluationRequest audioRecognizeRequest) {
        // Each call draws a fresh voiceId, builds the request parameters and signs the server URL
        // with the credential provider.
        Request request = null;
        String voiceId = VoiceIdFactory.voiceId();
        AAILogger.i(TAG, "voiceId = " + voiceId);
        // 1. 构造请求参数
        Map<String, String> params = WebsocketParamUtils.buildWebsocketParams(voiceId, audioRecognizeRequest, userInfo);

        // 2. 构造服务端URL
        String url = null;
        try {
            url = WebsocketParamUtils.buildServerUrl(params, userInfo, credentialProvider);
        } catch (UnsupportedEncodingException e) {
            if (taiListener != null) {
                taiListener.onError(null, new ClientException(ClientExceptionType.UNKNOWN_ERROR, e.toString()), null, null);
            }
            // cancel sets isExit here, so run's loop ends instead of waiting for a socket that
            // will never open.
            cancel();
            e.printStackTrace();
            return;
        }

        AAILogger.i(TAG, url);
        Request.Builder requestBuilder = new Request.Builder();
        requestBuilder.url(url);
        // The token header is added only when the user info carries one.
        if (userInfo.getToken() != null) {
            requestBuilder.header("X-TC-Token", userInfo.getToken());
        }
        String versionName = String.format("Android-sdk-%s", "v2.0.10_8f3257c");
        // Removing first ensures the request carries a single User-Agent value.
        requestBuilder.removeHeader("User-Agent").addHeader("User-Agent", versionName);
        request = requestBuilder.build();

        AAILogger.i(TAG, "prepare send websocket connect." + url);
        // These callbacks run on OkHttp's threads, concurrently with the loop in run.
        okHttpClient.newWebSocket(request, new WebSocketListener() {
            @Override
            public void onClosed(WebSocket webSocket, int code, String reason) {
                super.onClosed(webSocket, code, reason);
                AAILogger.i(TAG, "WebSocketListener onClosed" + reason);
            }

            @Override
            public void onClosing(WebSocket webSocket, int code, String reason) {
                super.onClosing(webSocket, code, reason);
                AAILogger.i(TAG, "WebSocketListener onClosing" + reason);
            }

            @Override
            public void onFailure(WebSocket webSocket, Throwable t, Response response) {
                super.onFailure(webSocket, t, response);

                // After stop or cancel has set socketEnd, failures are not reported, but cancel
                // below still runs so run stops waiting.
                if (!socketEnd) {
                    if (taiListener != null) {
                        if (response != null) {
                            AAILogger.i(TAG, "WebSocketListener onFailure" + response.message());
                            taiListener.onError(oralEvaluationRequest, new ClientException(ClientExceptionType.WEBSOCKET_NETWORK_FAILED, response.message()), null, null);
                        } else {
                            AAILogger.i(TAG, "WebSocketListener onFailure throwable" + t);
                            // With neither a response nor a throwable, the error message is null.
                            taiListener.onError(oralEvaluationRequest, new ClientException(ClientExceptionType.WEBSOCKET_NETWORK_FAILED, (t != null) ? t.toString() : null), null, null);
                        }
                    }
                }

                cancel();

                // 错误情况，需要释放
                if (response != null) {
                    response.close();
                }
            }

            @Override
            public void onMessage(WebSocket webSocket, String text) {
                // Every text frame is forwarded raw before parsing. For example, code 0 with final
                // "1" calls onFinish and cancels. Code 4001 without final calls onError with
                // ServerException(4001, message) and cancels. Code 0 without final is only logged,
                // and the task keeps waiting.
                super.onMessage(webSocket, text);

                // Read once, because a cancel on another thread may clear taiListener meanwhile.
                TAIListener listener = taiListener;
                if (listener != null) {
                    listener.onMessage(text);
                }

                AAILogger.i(TAG, "WebSocketListener onMessage String" + text);
                try {
                    JSONObject jsonObject = new JSONObject(text);
                    Log.d(TAG, "jsonObject: " + jsonObject.toString());
                    // Both code and message are required; if either is missing, getInt or
                    // getString throws JSONException before final is checked, and the frame is
                    // only logged.
                    int code = jsonObject.getInt("code");
                    String message = jsonObject.getString("message");

                    if (jsonObject.has("final") && TextUtils.equals(jsonObject.getString("final"), "1")) {
                        if (listener != null) {
                            listener.onFinish(text);
                        }
                        cancel();
                    } else {
                        if (code != 0) {
                            if (listener != null) {
                                listener.onError(oralEvaluationRequest, null, new ServerException(code, message), text);
                            }
                            cancel();
                        } else {
                            AAILogger.w(TAG, "result json Parse error| json test=" + text);
                        }
                    }
                } catch (JSONException e) {
                    AAILogger.w(TAG, "result json Parse error" + e + "| json test=" + text);
                    e.printStackTrace();
                }
            }

            @Override
            public void onOpen(WebSocket webSocket, Response response) {
                super.onOpen(webSocket, response);
                // stop or cancel came first, so the new socket is closed with code 4102 and the
                // task is cancelled without sending the file.
                if (socketEnd) {
                    AAILogger.w(TAG, "evaluation is stopped before socket open");
                    // mSocket is only assigned below, so close the socket that just opened
                    webSocket.close(4102, "evaluation is stopped before socket open");
                    synchronized (RecordFileOralEvaluationTask.this) {
                        mSocket = null;
                        response.close();
                        cancel();
                        return;
                    }
                }
                // Storing the socket here is what the loop in run is waiting for before it sends
                // the file.
                mSocket = webSocket;
                AAILogger.i(TAG, "WebSocketListener onOpen" + response.message());
            }
            @Override
            public void onMessage(WebSocket webSocket, ByteString bytes) {
                super.onMessage(webSocket, bytes);
                // Binary frames from the server are only logged and never reach the listener.
                AAILogger.i(TAG, "WebSocketListener onMessage ByteString" + bytes.hex());
            }
        });
    }

    public void readyDisConnectWebsocket() {
        socketEnd = true;
    }


    /**
     * Only marks the end; it neither closes an open socket nor ends run's wait, so an active
     * exchange continues until a final frame, an error or cancel. Always returns true.
     */
    public boolean stop() {
        readyDisConnectWebsocket();
        AAILogger.i(TAG, "the audio evaluation task is ready to finish.");
        return true;
    }

    /**
     * Set before run so connection errors and results are delivered; cancel clears it.
     */
    public void setTAIListener(TAIListener taiListener) {
        this.taiListener = taiListener;
    }
}
