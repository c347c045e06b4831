/*
 * Wraps one OkHttp WebSocket session that streams PCM audio to the evaluation service and passes
 * the service's replies to a NetworkListener. websocketConnect builds a new client, a voice id, a
 * signed URL and headers, then opens the socket, and the listener callbacks parse each JSON text
 * frame by its final flag and code. sendMessage and sendEnd queue sends on one single-thread
 * executor, so frames leave in call order. sendEnd and websocketCloseNow shut that executor down,
 * so one helper serves one session. isWebsocketClosed is shared by the OkHttp callback thread, the
 * sender thread and callers; it blocks further sends and silences failure reports once the session
 * is ending.
 */
package com.tencent.cloud.soe.task.net;

import android.text.TextUtils;
import android.util.Log;

import com.tencent.cloud.soe.auth.AbsCredentialProvider;
import com.tencent.cloud.soe.entity.ClientException;
import com.tencent.cloud.soe.entity.ClientExceptionType;
import com.tencent.cloud.soe.entity.HttpConfig;
import com.tencent.cloud.soe.entity.OralEvaluationRequest;
import com.tencent.cloud.soe.entity.ServerException;
import com.tencent.cloud.soe.entity.UserInfo;
import com.tencent.cloud.soe.log.AAILogger;
import com.tencent.cloud.soe.task.AudioMessage;
import com.tencent.cloud.soe.task.OralEvaluationer;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;

import java.io.UnsupportedEncodingException;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSession;

import okio.ByteString;

import org.json.JSONObject;

public class WebsocketHelper {
    private static final  String TAG = WebsocketHelper.class.getSimpleName();


    /**
     * Serialises every outgoing frame on one thread; it is shut down when the session ends and is
     * never recreated.
     */
    private  final ExecutorService executorService;
    /**
     * Built afresh by each websocketConnect call, separate from the client shared in TaskManager;
     * websocketCloseNow shuts down its dispatcher.
     */
    private OkHttpClient okHttpClient = null;
    private WebSocket mSocket;
    private NetworkListener networkListener ;
    private OralEvaluationRequest audioRecognizeRequest ;
    private boolean websocketClosed = false;
    private final OralEvaluationer audioRecognizeConfiguration;

    private final UserInfo userInfo;
    private final HttpConfig httpConfig;
    private final AbsCredentialProvider credentialProvider;


    /**
     * Atomic because it is set from OkHttp callback threads, the sender thread and the caller; no
     * shown code resets it to false.
     */
    private final AtomicBoolean isWebsocketClosed = new AtomicBoolean(false);

    public WebsocketHelper(UserInfo userInfo, HttpConfig httpConfig, OralEvaluationer audioRecognizeConfiguration, AbsCredentialProvider credentialProvider) {
        this.userInfo = userInfo;
        this.httpConfig = httpConfig;
        this.credentialProvider = credentialProvider;
        this.audioRecognizeConfiguration = audioRecognizeConfiguration;
        executorService = Executors.newSingleThreadExecutor();
    }
    /**
     * These callbacks run on OkHttp's threads, not on the thread that called websocketConnect.
     */
    WebSocketListener webSocketListener = new WebSocketListener() {
        @Override
        public void onClosed(WebSocket webSocket, int code, String reason) {
            super.onClosed(webSocket, code, reason);
            AAILogger.d(TAG, "onClosed");
        }

        @Override
        public void onClosing(WebSocket webSocket, int code, String reason) {
            super.onClosing(webSocket, code, reason);
            AAILogger.d(TAG, "onClosing");

            // The socket is cancelled as soon as the server starts closing, so the close handshake
            // is not completed.
            webSocket.cancel();
        }

        @Override
        public void onFailure(WebSocket webSocket, Throwable t, Response response) {
            super.onFailure(webSocket, t, response);

            // Once the flag is set by sendEnd, websocketCloseNow or an earlier failure, later
            // failures are not reported, so the listener gets at most one failure from this
            // callback.
            if(isWebsocketClosed.get()){
                //当前webSocket关闭引起的连接中断异常，直接返回
                return;
            }
            AAILogger.d(TAG, "onFailure" + Log.getStackTraceString(t));
            // The flag is set before the listener is notified, so sends that arrive during the
            // notification are already ignored.
            isWebsocketClosed.set(true);
            // With a response, its message text goes into the exception; without one, the
            // throwable's text is used.
            if (response != null) {
                AAILogger.e(TAG, "WebSocketListener onFailure" + response.message() + ":" + Log.getStackTraceString(t));


                if(networkListener != null){
                    networkListener.onFailure(null, new ClientException(ClientExceptionType.WEBSOCKET_NETWORK_FAILED, response.message()),null, null);

                }
            } else {
                AAILogger.e(TAG, "WebSocketListener onFailure throwable" + Log.getStackTraceString(t));
                if(networkListener != null){
                    networkListener.onFailure(null, new ClientException(ClientExceptionType.WEBSOCKET_NETWORK_FAILED, t.toString()),null, null);
                }
            }
            // The response is closed to release its resources once the failure has been reported.
            if (response != null) {
                response.close();
            }
        }

        @Override
        public void onMessage(WebSocket webSocket, String text) {
            super.onMessage(webSocket, text);
            AAILogger.d(TAG, "WebSocketListener onMessage String" + text);

            try {
                JSONObject jsonObject = new JSONObject(text);
                // code and message are required; if either is missing, a JSONException is thrown
                // and the catch below reports WEBSOCKET_NETWORK_FAILED.
                int code = jsonObject.getInt("code");
                String message = jsonObject.getString("message");
                // The final flag is checked before code; a frame whose final is "1" triggers
                // onAllMessage and then onServiceCancel, and returns without onMessage or
                // onFailure whatever its code.
                if (jsonObject.has("final") && TextUtils.equals(jsonObject.getString("final"),"1")) {
                    //final为true说明此次请求的最终结果拿到了
                    if(networkListener != null){
                        networkListener.onAllMessage(text);
                        networkListener.onServiceCancel();
                    }
                    return;
                }


                // Code 0 is passed on as an intermediate result; any other code becomes a
                // ServerException that carries the request and the raw frame text.
                switch (code) {
                    case 0:
                        if(networkListener != null){
                            networkListener.onMessage(text);
                        }
                        break;
                    default:
                        if(networkListener != null){
                            networkListener.onFailure(audioRecognizeRequest, null, new ServerException(code, message),text);
                        }
                }

            } catch (Exception e) {
                AAILogger.e(TAG, "result json Parse json test=" + text + "| error=" + Log.getStackTraceString(e));
                if(networkListener != null){
                    networkListener.onFailure(null, new ClientException(ClientExceptionType.WEBSOCKET_NETWORK_FAILED, e.toString()),null, null);
                }
            }

        }

        @Override
        public void onOpen(WebSocket webSocket, Response response) {
            super.onOpen(webSocket, response);
            AAILogger.d(TAG, "onOpen");
            if(networkListener != null){
                networkListener.onOpen();
            }
        }
    };

    public void sendEnd(){
        AAILogger.d(TAG, "send end");
        if (mSocket != null && !isWebsocketClosed.get()) {
            try {
                // The end frame goes through the same executor as the audio frames, so it is sent
                // only after every chunk queued before it.
                executorService.submit(() -> {
                    try {
                        mSocket.send("{\"type\": \"end\"}");
                    } catch (Exception e) {
                        AAILogger.e(TAG, "Send end message failed: " + e.getMessage());
                        //如果负责接收的onFailure操作未进行，手动进行关闭
                        if (!isWebsocketClosed.get()) {
                            mSocket.close(4102, "send end message failed");
                        }
                    } finally {
                        //将websocket关闭状态置为true
                        isWebsocketClosed.set(true);
                        // Whether or not the send succeeded, the flag is set and the executor shut
                        // down, so later sendMessage and sendEnd calls do nothing.
                        executorService.shutdown();
                    }
                });
            } catch (Exception e) {
                // Submitting can fail if the executor is already shut down; the socket is then
                // closed directly instead.
                AAILogger.e(TAG, "Send message error:" + Log.getStackTraceString(e));
                isWebsocketClosed.set(true);
                mSocket.close(4103, "submit send end task failed");
                executorService.shutdown();
            }
        }
    }

    public void sendMessage(AudioMessage audioMessage){
        if (mSocket != null && !isWebsocketClosed.get()) {
            try {
                executorService.submit(() -> {
                    // Thread.interrupted also clears the interrupt flag; a chunk is skipped only
                    // if the sender thread was interrupted.
                    if(!Thread.interrupted()){
                        // Each call sends the whole PCM buffer of the message as one binary frame.
                        ByteString byteString = ByteString.of(audioMessage.getBytePcmData());
                        mSocket.send(byteString);
                        AAILogger.d(TAG, "send message,size:" + byteString.size());
                    }
                });
            } catch (Exception e) {
                // A failed submit is only logged, so that audio chunk is lost and the session
                // continues.
                AAILogger.e(TAG, "Send message error:" + Log.getStackTraceString(e));
            }
        }
    }

    /**
     * Only asks the socket to close; the flag and the executor are unchanged, so queued sends
     * still run.
     */
    public void websocketClose(int code , String message){
        if(mSocket != null ){
            mSocket.close(code, message);
        }
    }

    public void websocketCloseNow(){
        AAILogger.d(TAG, "websocket close now");
        if (mSocket != null) {
            // The flag is set before closing, so any onFailure caused by this close returns
            // silently.
            isWebsocketClosed.set(true);
            try {
                mSocket.close(4101, "user cancel recognize");
            } finally {
                // cancel() in finally drops the connection even if close() throws. mSocket is then
                // cleared and the sender stopped, so later sends and sendEnd do nothing.
                if (mSocket != null) {
                    mSocket.cancel();
                }
                mSocket = null;
                executorService.shutdown();
                if (okHttpClient != null) {
                    // Stopping the dispatcher's executor ends this client's worker threads;
                    // websocketConnect builds a new client, so this one is not reused.
                    okHttpClient.dispatcher().executorService().shutdown();
                }
            }
        }
    }


    public void websocketConnect(OralEvaluationRequest recognizeRequest){

        this.audioRecognizeRequest = recognizeRequest;

        AAILogger.d(TAG, "Websocket connection initializing");
        // A new client with timeouts in milliseconds from httpConfig is built for each connection.
        OkHttpClient.Builder builder = new OkHttpClient.Builder()
                .followRedirects(false)
                .followSslRedirects(false)
                .retryOnConnectionFailure(true)
                .cache(null)
                .hostnameVerifier(new HostnameVerifier() {
                    @Override
                    public boolean verify(String hostname, SSLSession sslSession) {
                        return HttpsURLConnection.getDefaultHostnameVerifier().verify("soe.cloud.tencent.com", sslSession);
                    }
                });
        builder.connectTimeout(httpConfig.getHttpConnectTimeout(), TimeUnit.MILLISECONDS)
                .readTimeout(httpConfig.getHttpWriteTimeout(),TimeUnit.MILLISECONDS)
                .writeTimeout(httpConfig.getHttpWriteTimeout() , TimeUnit.MILLISECONDS);
        okHttpClient = builder.build();


        String voiceId = VoiceIdFactory.voiceId();
        AAILogger.i(TAG , "voiceId = "+voiceId);
        // Query parameters come from the new voice id, the request and userInfo; buildServerUrl
        // then produces the signed URL with the credential provider.
        Map<String, String> webSocketParamMap = WebsocketParamUtils.buildWebsocketParams(voiceId , audioRecognizeRequest  , userInfo);

        String url;
        try {
            url = WebsocketParamUtils.buildServerUrl(webSocketParamMap , userInfo , credentialProvider );
        } catch (UnsupportedEncodingException e) {
            // An encoding failure is reported as UNKNOWN_ERROR; mSocket stays null, so later sends
            // and sendEnd do nothing.
            if(networkListener != null){
                networkListener.onFailure(null, new ClientException(ClientExceptionType.UNKNOWN_ERROR, e.toString()),null, null);
            }
            return;
        }

        Request.Builder requestBuilder = new Request.Builder();
        requestBuilder.url(
                url
        );
        // The token header is added only when userInfo holds a token.
        if(userInfo.getToken() != null){
            requestBuilder.header("X-TC-Token", userInfo.getToken());
        }
        String userAgentByVersion = String.format("Android-sdk-%s", "v2.0.10_8f3257c");
        // The existing User-Agent header is removed first, so only this value is sent.
        requestBuilder.removeHeader("User-Agent").addHeader("User-Agent", userAgentByVersion);

        Request request = requestBuilder.build();
        AAILogger.d(TAG, "prepare send websocket connect." + url);

        // newWebSocket returns at once and the handshake runs in the background; the listener's
        // onOpen marks when the socket is connected.
        mSocket = okHttpClient.newWebSocket(request, webSocketListener);
    }

    /**
     * Must be set before websocketConnect to receive onOpen and early failures; each callback
     * skips the listener while it is null.
     */
    public void setNetworkListener(NetworkListener networkListener){
        this.networkListener = networkListener;
    }


    /**
     * In onFailure, exactly one of clientException or serviceException is non-null; server errors
     * also carry the request and the raw frame text.
     */
    public interface NetworkListener{
        public void onOpen();

        public void onMessage(String message);

        public void onAllMessage(String message);

        public void onServiceCancel();

        public void onFailure(OralEvaluationRequest request, ClientException clientException, ServerException serviceException, String orgMessage);
    }
}
