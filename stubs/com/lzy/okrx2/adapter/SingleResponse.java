// Stand-in for okrx2 (com.lzy, not served): OkGo requests as RxJava 2 Singles. See README.
package com.lzy.okrx2.adapter;

import com.lzy.okgo.adapter.CallAdapter;
import com.lzy.okgo.model.Response;
import com.lzy.okgo.request.base.Request;
import io.reactivex.Single;

/** A Single of the whole response; a failed request ends the Single in its error. */
public class SingleResponse<T> implements CallAdapter<T, Single<Response<T>>> {
    @Override
    public Single<Response<T>> adapt(Request<T, ?> request) {
        return Single.fromCallable(() -> {
            Response<T> response = request.call();
            if (!response.isSuccessful()) {
                throw new Exception(response.getException());
            }
            return response;
        });
    }
}
