/*
 * Each callApi call copies the caller's non-null fields into a sorted map on the caller's thread,
 * then runs post on a new thread of its own. post encodes the form, adds the signature, sends it
 * and turns the JSON answer into a map. The map is handed back through mainHandler. Calls share
 * only the immutable app id, api key and handler, so concurrent calls are independent and their
 * callbacks may arrive in any order. Any failure along the way, such as network, HTTP error
 * status, bad JSON or signing, ends as a null result rather than an exception.
 */
package com.galriren.ingameaar;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * Calls the platform's server: each call POSTs its fields with the app id to R.string.ingame_host
 * + suffix, signed ("sign") with HMAC-SHA256 of the api key over "key=value" pairs in key order
 * joined by '&'; the key itself is never sent. The answer, a flat JSON object, reaches the callback
 * on the main thread as a map, or null when there is none.
 */
public class ApiClient {
    private final String appId;
    private final String apiKey;
    /**
     * Bound to the main looper when the client is built, so callbacks run on the UI thread
     * whichever thread called callApi.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    private ApiClient(int appId, String apiKey) {
        this.appId = String.valueOf(appId);
        this.apiKey = apiKey;
    }

    /**
     * No caching: each call builds a separate client with its own handler.
     */
    public static ApiClient create(int appId, String apiKey) {
        return new ApiClient(appId, apiKey);
    }

    public String getAppId() {
        return appId;
    }

    public void callApi(Context context, final String suffix, final ingame_api_cb callback, Map<String, String> postData) {
        // Plain concatenation, so suffix is a bare call name such as "login_anno" appended to the
        // host resource.
        final String url = context.getString(R.string.ingame_host) + suffix;
        // A TreeMap keeps keys sorted, so the form body and the signature walk the fields in the
        // same order. Copying also means later changes to postData do not reach the request.
        final TreeMap<String, String> fields = new TreeMap<String, String>();
        for (Map.Entry<String, String> field : postData.entrySet()) {
            // Null values are dropped, so unset ChargeOrder fields are neither sent nor signed.
            // URLEncoder.encode would throw on a null value.
            if (field.getValue() != null) fields.put(field.getKey(), field.getValue());
        }
        // Put after the copy, so it replaces any "appid" the caller passed, and it is covered by
        // the signature.
        fields.put("appid", appId);
        new Thread(new Runnable() {
            @Override
            public void run() {
                final Map<String, String> result = post(url, fields);
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // result is null on any failure, so every callback has to handle null.
                        callback.onApiResult(result);
                    }
                });
            }
        }).start();
    }

    private Map<String, String> post(String url, TreeMap<String, String> fields) {
        try {
            String body = "";
            for (Map.Entry<String, String> field : fields.entrySet()) {
                // Each pair ends with '&', so "sign" comes last with no trailing separator. For
                // example, {appid=7, token=ab} gives "appid=7&token=ab&sign=…".
                body += URLEncoder.encode(field.getKey(), "UTF-8") + "=" + URLEncoder.encode(field.getValue(), "UTF-8") + "&";
            }
            // The signature is taken over the raw values while the body carries them URL-encoded.
            // The receiver must decode before checking it.
            body += "sign=" + sign(fields, apiKey);
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            OutputStream out = connection.getOutputStream();
            out.write(body.getBytes("UTF-8"));
            out.close();
            // HttpURLConnection throws here for an error status such as 404 for an unknown call
            // name, which lands in the catch and yields null.
            InputStream in = connection.getInputStream();
            ByteArrayOutputStream answer = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            for (int n; (n = in.read(buffer)) > 0; ) answer.write(buffer, 0, n);
            in.close();
            // The answer must be one JSON object. Values go through Android's getString, which
            // coerces numbers and booleans to their text.
            JSONObject json = new JSONObject(answer.toString("UTF-8"));
            Map<String, String> data = new HashMap<String, String>();
            for (Iterator<String> keys = json.keys(); keys.hasNext(); ) {
                String key = keys.next();
                data.put(key, json.getString(key));
            }
            return data;
        } catch (Exception e) {
            // The failure is only logged; the caller learns of it solely through the null result.
            Log.e("ApiClient", url + ": " + e);
            return null;
        }
    }

    /** Hex HMAC-SHA256 of key over "k1=v1&k2=v2..." in key order. */
    private static String sign(TreeMap<String, String> fields, String key) throws Exception {
        String text = "";
        for (Map.Entry<String, String> field : fields.entrySet()) {
            // The separator goes only between pairs. For example, {a=1, b=2} signs "a=1&b=2", with
            // no leading or trailing '&'.
            text += (text.isEmpty() ? "" : "&") + field.getKey() + "=" + field.getValue();
        }
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec(key.getBytes("UTF-8"), "HmacSHA256"));
        String hex = "";
        // %02x on a byte prints its unsigned value as two lowercase digits, so the 32-byte HMAC
        // becomes 64 hex characters.
        for (byte b : mac.doFinal(text.getBytes("UTF-8"))) hex += String.format("%02x", b);
        return hex;
    }
}
