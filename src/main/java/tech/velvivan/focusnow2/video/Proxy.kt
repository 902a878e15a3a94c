/*
 * Rewrites remote video URLs to go through one shared local caching proxy server.
 */
package tech.velvivan.focusnow2.video

import android.net.Uri
import com.danikula.videocache.HttpProxyCacheServer
import tech.velvivan.commonlib.util.Utils

/**
 * The server is built on first use, and its disk cache is capped at 1 GiB (1024 * 1024 * 1024
 * bytes).
 */
val proxyServer: HttpProxyCacheServer by lazy {
    HttpProxyCacheServer.Builder(Utils.app)
        .maxCacheSize(1024 * 1024 * 1024)
        .build()
}

fun String.proxy(): String {
    return proxyServer.getProxyUrl(this)
}

fun String.proxyUri(): Uri {
    return Uri.parse(this.proxy())
}
