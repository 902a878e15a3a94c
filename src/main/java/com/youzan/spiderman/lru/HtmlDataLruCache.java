/*
 * Singleton LRU index of cached HTML pages, keyed by hash with the content length as value. When
 * an entry leaves the cache, entryRemoved deletes both the content file and the header file stored
 * under that key. The map is restored from and saved to CacheMapPref, and its limit comes from
 * Config.
 */
package com.youzan.spiderman.lru;

import L6.CacheFile;

import com.youzan.spiderman.cache.FilePath;
import com.youzan.spiderman.utils.Logger;

import java.io.File;
import java.util.LinkedHashMap;

class HtmlDataLruCache extends ZanLruCache<String, Long> {

    private static final String TAG = "HtmlDataLruCache";

    private static HtmlDataLruCache htmlLruCache;

    private String htmlHeaderCachePath = FilePath.getHtmlHeaderPath();
    private String htmlContentCachePath = FilePath.getHtmlContentPath();

    @Override
    public long sizeOf() {
        return 0;
    }

    @Override
    public void entryRemoved(boolean evicted, String key, Long oldValue, Long newValue) {
        super.entryRemoved(evicted, key, oldValue, newValue);

        File htmlContentFile = new CacheFile(htmlContentCachePath, key);
        File htmlHeaderFile = new CacheFile(htmlHeaderCachePath, key);

        if (htmlContentFile.exists() && !htmlContentFile.delete()) {
            Logger.e(TAG, "delete return false, file: " + htmlContentFile);
        }

        if (htmlHeaderFile.exists() && !htmlHeaderFile.delete()) {
            Logger.e(TAG, "delete return false, file: " + htmlHeaderFile);
        }
    }

    private HtmlDataLruCache(long maxCacheSize) {
        super(maxCacheSize);
    }

    /**
     * Built lazily on the first call with the configured limit; later calls return the same
     * object.
     */
    public static HtmlDataLruCache instance() {
        if (htmlLruCache == null) {
            long maxCache = Config.getYzHtmlDataCacheSize();
            htmlLruCache = new HtmlDataLruCache(maxCache);
        }
        return htmlLruCache;
    }

    public void restoreCacheMap() {
        // Raw cast: the stored map is passed as a LinkedHashMap without checking its key and value
        // types.
        putCacheMap((LinkedHashMap) CacheMapPref.getHtmlDataCacheMap());
    }

    public void saveCacheMap() {
        CacheMapPref.setHtmlDataCacheMap(getCacheMap());
    }
}
