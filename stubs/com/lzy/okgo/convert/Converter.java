// Stand-in for OkGo (com.lzy, not served). See README.
package com.lzy.okgo.convert;

public interface Converter<T> {
    T convertResponse(okhttp3.Response response) throws Throwable;
}
