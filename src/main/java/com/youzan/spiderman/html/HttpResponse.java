/*
 * Wraps a network response for the HTML cache. The constructor copies the headers into an
 * HtmlHeader, reads the body's charset and creates HtmlData stamped with the current time, the
 * URL's hash and its string form. getInputStream then exposes the body, unzipped when
 * Content-Encoding is gzip, as an HtmlInputStream that also carries the header, the data and the
 * caller's cache writer.
 */
package com.youzan.spiderman.html;

import okhttp3.Headers;
import okhttp3.Response;
import okhttp3.ResponseBody;

import com.youzan.spiderman.utils.Logger;
import com.youzan.spiderman.utils.OkHttpUtil;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.util.zip.GZIPInputStream;

public class HttpResponse {

    private static final String TAG = "HttpResponse";

    private HtmlData mHtmlData;
    private Response mResponse;
    private ResponseBody mResponseBody;
    private HtmlHeader mResponseHeader;

    private HtmlUrl mHtmlUrl;
    private Headers mHeaders;

    public HttpResponse(HtmlUrl htmlUrl, Headers headers, Response response) {
        mHtmlUrl = htmlUrl;
        mResponseHeader = HtmlHeader.fromMapList(headers.toMultimap());
        mHeaders = headers;
        mResponse = response;
        mResponseBody = response.body();
        Charset charset = OkHttpUtil.getContentCharset(mResponseBody);
        // The timestamp is taken at construction, not when the body is later read.
        mHtmlData = new HtmlData(System.currentTimeMillis(), mHtmlUrl.getHash(),
                mHtmlUrl.getStrUrl(), null, charset.name());
    }

    public HtmlData getHtmlData() {
        return mHtmlData;
    }

    public HtmlInputStream getInputStream(HtmlCacheWriter htmlCacheWriter) {
        if (mResponseBody == null) {
            return null;
        }
        InputStream is = mResponseBody.byteStream();
        if (is == null) {
            return null;
        }

        BufferedInputStream bis = null;
        // A missing header gives null, which equalsIgnoreCase on the constant rejects, so the body
        // is then read as is.
        String contentEncoding = mHeaders.get("Content-Encoding");
        if ("gzip".equalsIgnoreCase(contentEncoding)) {
            try {
                // GZIPInputStream reads the gzip header in its constructor, so a body that is not
                // valid gzip fails here, bis stays null and the method returns null.
                bis = new BufferedInputStream(new GZIPInputStream(is));
            } catch (IOException e) {
                Logger.e(TAG, e);
            }
        } else {
            bis = new BufferedInputStream(is);
        }

        if (bis != null) {
            return new HtmlInputStream(mResponseHeader, mHtmlData, bis, htmlCacheWriter);
        }
        return null;
    }

    public HtmlHeader getResponseHeader() {
        return mResponseHeader;
    }

    /**
     * Delegates to OkHttp's status check, which is true for the redirect codes such as 301, 302,
     * 307 and 308.
     */
    public boolean isRedirect() {
        return mResponse.isRedirect();
    }
}
