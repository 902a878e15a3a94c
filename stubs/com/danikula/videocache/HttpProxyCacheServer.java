// Stand-in for AndroidVideoCache's HttpProxyCacheServer (not served): no cache, the player reads the source URL itself. See README.
package com.danikula.videocache;

import android.content.Context;

public class HttpProxyCacheServer {
    /**
     * Setting: the system property videocache.origin (e.g. http://127.0.0.1:8080) stands in for
     * every URL's scheme and host, so runs read the videos from a local server.
     */
    public static final String ORIGIN = "videocache.origin";

    private HttpProxyCacheServer() {
    }

    public String getProxyUrl(String url) {
        String origin = System.getProperty(ORIGIN);
        return origin == null ? url : url.replaceFirst("^[a-zA-Z]+://[^/]+", origin);
    }

    public boolean isCached(String url) {
        return false;
    }

    public static class Builder {
        public Builder(Context context) {
        }

        public Builder maxCacheSize(long maxSize) {
            return this;
        }

        public HttpProxyCacheServer build() {
            return new HttpProxyCacheServer();
        }
    }
}
