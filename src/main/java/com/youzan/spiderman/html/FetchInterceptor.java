/*
 * Rebuilds a cached HTML response from disk using two files named by the data's hash: a JSON
 * header file and a body file in the content directory. A missing header file, unreadable or
 * unparsable JSON, or a failed body read all return null instead of throwing, so callers can treat
 * null as a cache miss.
 */
package com.youzan.spiderman.html;

import L6.CacheFile;
import L6.CacheInputStream;

import com.google.gson.JsonParseException;
import com.youzan.spiderman.cache.FilePath;
import com.youzan.spiderman.utils.FileUtil;
import com.youzan.spiderman.utils.Logger;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

public class FetchInterceptor {

    private static final String TAG = "FetchInterceptor";

    public static HtmlResponse fetchLocal(HtmlData data, HtmlUrl htmlUrl) {
        // load html header
        File file = new CacheFile(FilePath.getHtmlHeaderPath(), data.getHash());
        if (!file.exists()) {
            return null;
        }

        HtmlHeader header = null;
        try {
            String json = FileUtil.getFileContent(file);
            header = HtmlHeader.fromJson(json);
        } catch (IOException e) {
            e.printStackTrace();
        } catch (JsonParseException e) {
            e.printStackTrace();
        }

        // The IO and parse failures both leave header null, so this one check covers them.
        if (header == null) {
            return null;
        }

        CacheFile htmlCache = new CacheFile(FilePath.getHtmlContentPath(), data.getHash());
        InputStream inputStream = null;
        try {
            inputStream = new CacheInputStream(htmlCache);
            // A null result from the stream read also falls through to the final null; otherwise
            // the raw bytes go out with the charset stored in the HtmlData.
            byte[] html = FetchHelper.readRemoteStream(inputStream);
            if (html != null) {
                return new HtmlResponse(header.getHeaders(), html, data.getCharset());
            }
        } catch (IOException e) {
            Logger.e(TAG, e);
        }
        return null;
    }
}
