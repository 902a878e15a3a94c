// Stand-in for OkGo (com.lzy, not served): requests handed on to okhttp, which does the work. See README.
package com.lzy.okgo;

import com.lzy.okgo.request.GetRequest;
import okhttp3.OkHttpClient;

public class OkGo {
    public static final OkHttpClient client = new OkHttpClient();

    public static <T> GetRequest<T> get(String url) {
        return new GetRequest<>(url);
    }
}
