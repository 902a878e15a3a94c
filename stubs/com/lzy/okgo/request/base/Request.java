// Stand-in for OkGo (com.lzy, not served): the request goes out through okhttp. See README.
package com.lzy.okgo.request.base;

import android.os.Handler;
import android.os.Looper;
import com.lzy.okgo.OkGo;
import com.lzy.okgo.adapter.CallAdapter;
import com.lzy.okgo.callback.Callback;
import com.lzy.okgo.convert.Converter;
import com.lzy.okgo.model.Response;
import java.io.IOException;

public abstract class Request<T, R extends Request> {
    protected final String url;
    private Converter<T> converter;

    protected Request(String url) {
        this.url = url;
    }

    @SuppressWarnings("unchecked")
    public R converter(Converter<T> converter) {
        this.converter = converter;
        return (R) this;
    }

    public <E> E adapt(CallAdapter<T, E> adapter) {
        return adapter.adapt(this);
    }

    /** Runs the request on the calling thread and converts its body. */
    public Response<T> call(Converter<T> with) {
        try (okhttp3.Response response = OkGo.client.newCall(new okhttp3.Request.Builder().url(url).build()).execute()) {
            if (!response.isSuccessful()) {
                throw new IOException("HTTP " + response.code() + " for " + url);
            }
            return new Response<>(with.convertResponse(response), null);
        } catch (Throwable e) {
            return new Response<>(null, e);
        }
    }

    public Response<T> call() {
        return call(converter);
    }

    /** Runs the request in the background; the callback hears of it on the main thread. */
    public void execute(final Callback<T> callback) {
        final Handler main = new Handler(Looper.getMainLooper());
        callback.onStart(this);
        new Thread(() -> {
            final Response<T> response = call(callback);
            main.post(() -> {
                if (response.isSuccessful()) {
                    callback.onSuccess(response);
                } else {
                    callback.onError(response);
                }
                callback.onFinish();
            });
        }, "okgo").start();
    }
}
