/*
 * Singleton LRU index of cached image files, keyed by file name with the file length as value.
 * Entries are weighed by that length against the Config limit, and when one leaves the cache its
 * file is deleted from the image directory. The map is restored from and saved to CacheMapPref.
 */
package com.youzan.spiderman.lru;

import L6.CacheFile;

import com.youzan.spiderman.cache.FilePath;
import com.youzan.spiderman.utils.Logger;

import java.io.File;
import java.util.LinkedHashMap;

class ImageLruCache extends ZanLruCache<String, Long> {

    private static final String TAG = "ImageLruCache";

    private static ImageLruCache imageLruCache;
    private String cachePath = FilePath.getImagePath();

    @Override
    public long sizeOf() {
        return 0;
    }

    @Override
    public long sizeOf(String key, Long value) {
        return value;
    }

    private ImageLruCache(int maxCacheSize) {
        super(maxCacheSize);
    }

    /**
     * Created lazily on the first call; later calls return the same object.
     */
    public static ImageLruCache instance() {
        if (imageLruCache == null) {
            int maxCache = Config.getMaxImgCacheSize();
            imageLruCache = new ImageLruCache(maxCache);
        }
        return imageLruCache;
    }

    public void restoreCacheMap() {
        putCacheMap((LinkedHashMap) CacheMapPref.getImageCacheMap());
    }

    public void saveCacheMap() {
        CacheMapPref.setImageCacheMap(getCacheMap());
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
