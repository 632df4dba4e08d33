/*
 * Sends a JSON object as a blocking POST and returns the reply as text. The call runs on the
 * calling thread, so it must not be made from Android's main thread. Each call builds its own
 * client without a cache and uses the server timeout from MainActivity.
 */
package com.jalmevik.edtradepad;

import java.util.Objects;
import java.util.concurrent.TimeUnit;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONObject;

class HttpPost{

    final static private MediaType JSON = MediaType.parse("application/json; charset=utf-8");

    static String httpPost(JSONObject json, String urlString, String token) {

        OkHttpClient client = new OkHttpClient.Builder()
                .connectTimeout(MainActivity.serverCallTimeout, TimeUnit.SECONDS)
                .writeTimeout(MainActivity.serverCallTimeout, TimeUnit.SECONDS)
                .readTimeout(MainActivity.serverCallTimeout, TimeUnit.SECONDS)
                .build();

        try {
            RequestBody body = RequestBody.create(json.toString(), JSON);

            Request request;

            // With a token, the request carries an "Authorization: Token <token>" header; with a
            // null token, no Authorization header is sent.
            if (token != null) {
                request = new Request.Builder()
                        .url(HttpUtil.serverUrl(urlString))
                        .header("Authorization", "Token " + token)
                        .header("Connection", "close")
                        .post(body)
                        .build();
            } else {
                request = new Request.Builder()
                        .url(HttpUtil.serverUrl(urlString))
                        .header("Connection", "close")
                        .post(body)
                        .build();
            }

            Response response = client.newCall(request).execute();

            String result = "";
            if (response.body() != null) {
                result = Objects.requireNonNull(response.body()).string();
            }
            // A 2xx status returns the body, which is empty when there is none. Any other status
            // returns "error", and any exception returns "error_network". A server body that is
            // exactly one of these words can't be told apart from them.
            if (response.isSuccessful()) {
                return result;
            } else {
                return "error";
            }
        } catch (Exception e){
            e.printStackTrace();
            return "error_network";
        }
    }
}
