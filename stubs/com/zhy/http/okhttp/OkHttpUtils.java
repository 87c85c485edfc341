// Stand-in for the okhttputils library (no registry here serves it): only what the app calls, on OkHttp 3.14.9.
package com.zhy.http.okhttp;

import com.zhy.http.okhttp.callback.FileCallBack;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class OkHttpUtils {
    private static final OkHttpClient CLIENT = new OkHttpClient();

    public static GetBuilder get() {
        return new GetBuilder();
    }

    public static class GetBuilder {
        private String url;

        public GetBuilder url(String url) {
            this.url = url;
            return this;
        }

        public RequestCall build() {
            // A null url makes OkHttp's Request.Builder throw a NullPointerException, where the
            // library throws its own IllegalArgumentException.
            return new RequestCall(CLIENT.newCall(new Request.Builder().url(url).build()));
        }
    }

    public static class RequestCall {
        private final Call call;

        RequestCall(Call call) {
            this.call = call;
        }

        // Runs the call on OkHttp's threads; the callback's methods run on the main thread
        public void execute(FileCallBack callback) {
            // No onBefore or onAfter calls surround the request, unlike the library's execute.
            call.enqueue(new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    callback.post(() -> callback.onError(call, e, 0));
                }

                @Override
                public void onResponse(Call call, Response response) {
                    try (Response r = response) {
                        if (!r.isSuccessful()) {
                            throw new IOException("HTTP " + r.code());
                        }
                        callback.saveFile(r);
                    } catch (Exception e) {
                        callback.post(() -> callback.onError(call, e, 0));
                    }
                }
            });
        }
    }
}
