/*
 * Sends the app's HTTP requests through one shared OkHttp client. getAsyn and postAsyn resolve the
 * url; send adds the stored token, calls onBefore on the caller's thread, queues the call, and
 * posts either onResponse, with the body parsed into the callback's type, or onError to the main
 * looper, each followed by onAfter. downloadAsyn instead streams a file to disk and reports its
 * progress to a Handler through message codes.
 */
package com.meldenix.rentcar.net;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.google.gson.Gson;
import com.meldenix.rentcar.common.PreferencesUtil_;
import com.squareup.okhttp.Callback;
import com.squareup.okhttp.MediaType;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.RequestBody;
import com.squareup.okhttp.Response;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;

/**
 * 网络请求: relative urls go to the server named by the system property rentcar.host
 * (default Urls.IMG_HOST); the stored token goes along as a header, bodies as JSON, and every
 * callback runs on the main thread.
 */
public class OkHttp {
    private static final MediaType JSON = MediaType.parse("application/json; charset=utf-8");
    private static final OkHttpClient client = new OkHttpClient();
    private static final Gson gson = new Gson();

    public static String url(String path) {
        if (path.startsWith("http://") || path.startsWith("https://")) {
            return path;
        }
        // With rentcar.host unset, a/b.json becomes the IMG_HOST value, a slash, then a/b.json;
        // the property is read on each call, so changing it redirects later requests.
        return System.getProperty("rentcar.host", Urls.IMG_HOST) + "/" + path;
    }

    public static <T> void getAsyn(Context context, String url, ResultCallback<T> callback) {
        send(context, new Request.Builder().url(url(url)), callback);
    }

    public static <T> void postAsyn(Context context, String url, Object body, ResultCallback<T> callback) {
        // A null body still posts an empty JSON object.
        String json = body == null ? "{}" : gson.toJson(body);
        send(context, new Request.Builder().url(url(url)).post(RequestBody.create(JSON, json)), callback);
    }

    private static <T> void send(Context context, Request.Builder builder, final ResultCallback<T> callback) {
        final Handler main = new Handler(Looper.getMainLooper());
        // The token is read from preferences for each request, so a refreshed token goes with the
        // next call.
        Request request = builder.header("token", PreferencesUtil_.getInstance_(context).getString("token")).build();
        // Runs on the calling thread before the call is queued; each of the three completion paths
        // below ends with onAfter.
        callback.onBefore();
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(final Request request, final IOException e) {
                main.post(new Runnable() {
                    @Override
                    public void run() {
                        callback.onError(request, e);
                        callback.onAfter();
                    }
                });
            }

            @Override
            public void onResponse(Response response) {
                final Request request = response.request();
                try {
                    // A non-2xx status becomes an error, so onError receives a message such as
                    // HTTP 500.
                    if (!response.isSuccessful()) {
                        throw new IOException("HTTP " + response.code());
                    }
                    String body = response.body().string();
                    @SuppressWarnings("unchecked")
                    final T result = callback.type == String.class ? (T) body : (T) gson.fromJson(body, callback.type);
                    main.post(new Runnable() {
                        @Override
                        public void run() {
                            callback.onResponse(result);
                            callback.onAfter();
                        }
                    });
                } catch (final Exception e) {
                    main.post(new Runnable() {
                        @Override
                        public void run() {
                            callback.onError(request, e);
                            callback.onAfter();
                        }
                    });
                }
            }
        });
    }

    /**
     * Downloads url into dir, telling handler: 0 started, 1 progress (arg1 total, arg2 done bytes),
     * 2 finished (obj the file's path), 4 failed.
     */
    public static void downloadAsyn(final String url, final String dir, final Handler handler) {
        // Message 0 is sent before the call is queued.
        handler.sendEmptyMessage(0);
        client.newCall(new Request.Builder().url(url(url)).build()).enqueue(new Callback() {
            @Override
            public void onFailure(Request request, IOException e) {
                handler.sendEmptyMessage(4);
            }

            @Override
            public void onResponse(Response response) {
                // Names the file after the url's last path segment, so a url ending in app.apk
                // saves dir/app.apk. The file is opened before the status check, so a failed
                // response creates it and the catch then deletes it.
                File file = new File(dir, response.request().httpUrl().pathSegments()
                        .get(response.request().httpUrl().pathSize() - 1));
                try (InputStream in = response.body().byteStream(); OutputStream out = new FileOutputStream(file)) {
                    if (!response.isSuccessful()) {
                        throw new IOException("HTTP " + response.code());
                    }
                    // contentLength is -1 when the server sends no length; then no progress
                    // messages go out, only 2 or 4 at the end.
                    int total = (int) response.body().contentLength();
                    int done = 0;
                    byte[] buffer = new byte[4096];
                    for (int n; (n = in.read(buffer)) != -1; ) {
                        out.write(buffer, 0, n);
                        done += n;
                        if (total > 0) {
                            handler.sendMessage(Message.obtain(handler, 1, total, done));
                        }
                    }
                } catch (IOException e) {
                    file.delete();
                    handler.sendEmptyMessage(4);
                    return;
                }
                // Sent only after try-with-resources has closed both streams, so the file is
                // complete when the handler reads its path.
                handler.sendMessage(Message.obtain(handler, 2, file.getAbsolutePath()));
            }
        });
    }

    public static abstract class ResultCallback<T> {
        final Type type;

        public ResultCallback() {
            // Reads T from the generic superclass, so a callback must be a direct subclass with a
            // concrete type argument, such as new ResultCallback<Common>() {...}; otherwise the
            // cast or the lookup fails.
            type = ((ParameterizedType) getClass().getGenericSuperclass()).getActualTypeArguments()[0];
        }

        public void onBefore() {
        }

        public void onAfter() {
        }

        public abstract void onError(Request request, Exception e);

        public abstract void onResponse(T response);
    }
}
