// Stand-in for OkGo (com.lzy, not served). See README.
package com.lzy.okgo.adapter;

import com.lzy.okgo.request.base.Request;

/** Turns a request into another kind of call, such as an Rx Single. */
public interface CallAdapter<T, R> {
    R adapt(Request<T, ?> request);
}
