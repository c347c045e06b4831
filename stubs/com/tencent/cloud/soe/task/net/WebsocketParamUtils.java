// Stand-in for the speech-evaluation SDK's request URL builder: API parameters signed with HMAC-SHA1.
package com.tencent.cloud.soe.task.net;

import android.util.Base64;

import com.tencent.cloud.soe.auth.AbsCredentialProvider;
import com.tencent.cloud.soe.entity.OralEvaluationRequest;
import com.tencent.cloud.soe.entity.UserInfo;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.Map;
import java.util.TreeMap;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public final class WebsocketParamUtils {

    /** System property with the service's base address (scheme, host and port). */
    public static final String SERVER_URL_PROPERTY = "soe.server.url";
    private static final String DEFAULT_SERVER_URL = "wss://soe.cloud.tencent.com";
    private static final String PATH = "/soe/api/";
    /** Seconds a signed URL stays valid. */
    private static final long SIGN_VALIDITY = 24 * 60 * 60;

    private static final SecureRandom random = new SecureRandom();

    private WebsocketParamUtils() {
    }

    public static Map<String, String> buildWebsocketParams(String voiceId, OralEvaluationRequest request, UserInfo userInfo) {
        Map<String, String> params = new TreeMap<>();
        if (request.getApiParams() != null) {
            for (Map.Entry<String, Object> entry : request.getApiParams().entrySet()) {
                params.put(entry.getKey(), String.valueOf(entry.getValue()));
            }
        }
        long now = System.currentTimeMillis() / 1000;
        params.put("secretid", userInfo.getSecretId());
        params.put("timestamp", String.valueOf(now));
        params.put("expired", String.valueOf(now + SIGN_VALIDITY));
        params.put("nonce", String.valueOf(random.nextInt(Integer.MAX_VALUE)));
        params.put("voice_id", voiceId);
        return params;
    }

    /**
     * The signature is the base64 HMAC-SHA1, under the secret key, of host + path + "?" + the
     * parameters sorted by name as name=value joined by '&', values not encoded.
     */
    public static String buildServerUrl(Map<String, String> params, UserInfo userInfo, AbsCredentialProvider credentialProvider)
            throws UnsupportedEncodingException {
        String base = System.getProperty(SERVER_URL_PROPERTY, DEFAULT_SERVER_URL);
        String path = PATH + userInfo.getAppId();
        StringBuilder plain = new StringBuilder();
        StringBuilder encoded = new StringBuilder();
        for (Map.Entry<String, String> entry : new TreeMap<>(params).entrySet()) {
            if (plain.length() > 0) {
                plain.append('&');
                encoded.append('&');
            }
            plain.append(entry.getKey()).append('=').append(entry.getValue());
            encoded.append(entry.getKey()).append('=').append(encode(entry.getValue()));
        }
        String source = base.substring(base.indexOf("://") + 3) + path + "?" + plain;
        String signature = sign(source, credentialProvider.getSecretKey());
        return base + path + "?" + encoded + "&signature=" + encode(signature);
    }

    private static String encode(String value) throws UnsupportedEncodingException {
        return URLEncoder.encode(value, "UTF-8").replace("+", "%20");
    }

    private static String sign(String source, String secretKey) {
        try {
            Mac mac = Mac.getInstance("HmacSHA1");
            mac.init(new SecretKeySpec(secretKey.getBytes(StandardCharsets.UTF_8), "HmacSHA1"));
            return Base64.encodeToString(mac.doFinal(source.getBytes(StandardCharsets.UTF_8)), Base64.NO_WRAP);
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }
}
