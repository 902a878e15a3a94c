/*
 * Singleton LRU index of cached script files, keyed by file name with the file length as value.
 * Entries are weighed by that length against the Config limit, and when one leaves the cache its
 * file is deleted from the script directory. The map is restored from and saved to CacheMapPref.
 */
package com.youzan.spiderman.lru;

import L6.CacheFile;

import com.youzan.spiderman.cache.FilePath;
import com.youzan.spiderman.utils.Logger;

import java.io.File;
import java.util.LinkedHashMap;

class ScriptLruCache extends ZanLruCache<String, Long> {

    private static final String TAG = "ScriptLruCache";

    private static ScriptLruCache scriptLruCache;
    private String cachePath = FilePath.getScriptPath();

    @Override
    public long sizeOf() {
        return 0;
    }

    @Override
    public long sizeOf(String key, Long value) {
        return value;
    }

    private ScriptLruCache(int maxCacheSize) {
        super(maxCacheSize);
    }

    /**
     * Created lazily on the first call with the configured limit; later calls return the same
     * object.
     */
    public static ScriptLruCache instance() {
        if (scriptLruCache == null) {
            int maxCache = Config.getMaxScriptCacheSize();
            scriptLruCache = new ScriptLruCache(maxCache);
        }
        return scriptLruCache;
    }

    public void restoreCacheMap() {
        putCacheMap((LinkedHashMap) CacheMapPref.getScriptCacheMap());
    }

    public void saveCacheMap() {
        CacheMapPref.setScriptCacheMap(getCacheMap());
    }

    @Override
    public void entryRemoved(boolean evicted, String key, Long oldValue, Long newValue) {
        super.entryRemoved(evicted, key, oldValue, newValue);

        File file = new CacheFile(cachePath, key);
        if (file.exists() && !file.delete()) {
            Logger.e(TAG, "delete return false, file:" + file);
        }
    }

}
