/*
 * Single entry point to the three LRU indexes. Every task it queues runs on one single-thread
 * executor, so restore, single-file pushes and save run one at a time in the order submitted. init
 * restores the indexes from preferences, marks them ready and starts a CheckCacheJob; pushCache
 * and pushHtmlCache record newly written files; unInit saves the indexes only if something set
 * ifNeedSaved since the last save.
 */
package com.youzan.spiderman.lru;

import L6.CacheFile;

import com.youzan.spiderman.cache.CacheUrl;
import com.youzan.spiderman.cache.FilePath;
import com.youzan.spiderman.job.SpiderJobManager;

import java.io.File;
import java.util.LinkedHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class LruCacheWrapper {

    private static final String TAG = "LruCacheWrapper";

    private static LruCacheWrapper sInstance;
    /**
     * Set only after all three restores finish; single-file pushes and saves that see it false do
     * nothing.
     */
    private boolean isCacheReady = false;
    /**
     * Set by every push and by startCheckCache; saveLruCachePref clears it once a save is queued.
     */
    private boolean ifNeedSaved = false;
    /**
     * True while a save task runs; pushes that see it are dropped, not deferred.
     */
    private boolean isSaving = false;

    private ScriptLruCache scriptLruCache;
    private ImageLruCache imageLruCache;
    private HtmlDataLruCache htmlDataLruCache;

    /**
     * One thread keeps tasks in order, so a push queued after init runs after the restore.
     */
    private ExecutorService executor = Executors.newFixedThreadPool(1);

    private LruCacheWrapper() {
        scriptLruCache = ScriptLruCache.instance();
        imageLruCache = ImageLruCache.instance();
        htmlDataLruCache = HtmlDataLruCache.instance();
    }

    public static LruCacheWrapper getInstance() {
        if (sInstance == null) {
            sInstance = new LruCacheWrapper();
        }
        return sInstance;
    }

    private void initLruCache() {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                imageLruCache.restoreCacheMap();
                scriptLruCache.restoreCacheMap();
                htmlDataLruCache.restoreCacheMap();
                // Ready is set before startCheckCache, which returns early otherwise.
                isCacheReady = true;
                startCheckCache();
            }
        });
    }

    private void saveLruCachePref() {
        if (!ifNeedSaved) {
            return;
        }

        executor.execute(new Runnable() {
            @Override
            public void run() {
                if (!isCacheReady) {
                    return;
                }

                isSaving = true;
                try {
                    imageLruCache.saveCacheMap();
                    scriptLruCache.saveCacheMap();
                    htmlDataLruCache.saveCacheMap();
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    isSaving = false;
                }
            }
        });
        // Cleared when the task is queued, not when it finishes.
        ifNeedSaved = false;
    }

    public void init() {
        // Returns early only once a restore has finished; each call before that queues another
        // restore.
        if (isCacheReady) {
            return;
        }
        initLruCache();
    }

    public void pushCache(final CacheUrl cacheUrl, final File cacheFile) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                if (!isCacheReady || isSaving) {
                    return;
                }

                // Only image and script URLs are indexed; any other kind is ignored.
                if (cacheUrl.isImg()) {
                    pushImageCache(cacheUrl.getMd5(), cacheFile);
                } else if (cacheUrl.isScript()) {
                    pushScriptCache(cacheUrl.getMd5(), cacheFile);
                }
            }
        });
    }

    public void pushHtmlCache(final String hash) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                if (!isCacheReady || isSaving) {
                    return;
                }

                CacheFile htmlCacheFile = new CacheFile(FilePath.getHtmlContentPath(), hash);
                pushHtmlDataCache(hash, htmlCacheFile);
            }
        });
    }

    private void pushHtmlDataCache(String hash, File htmlCacheFile) {
        ifNeedSaved = true;
        // A hash already present keeps its stored length; only new hashes are added, with the
        // file's current length.
        if (htmlDataLruCache.get(hash) == null) {
            htmlDataLruCache.put(hash, htmlCacheFile.length());
        }
    }

    private void pushImageCache(String md5, File file) {
        ifNeedSaved = true;
        if (imageLruCache.get(md5) == null) {
            imageLruCache.put(md5, file.length());
        }
    }

    private void pushScriptCache(String md5, File file) {
        ifNeedSaved = true;
        if (scriptLruCache.get(md5) == null) {
            scriptLruCache.put(md5, file.length());
        }
    }

    /**
     * Batch form used by CheckCacheJob; it runs on the caller's thread, not the executor, and
     * checks only isSaving.
     */
    public void pushHtmlDataCache(LinkedHashMap<String, Long> htmlCacheMap) {
        if (isSaving) {
            return;
        }
        ifNeedSaved = true;
        htmlDataLruCache.putCacheMap(htmlCacheMap);
    }

    public void pushImageCache(LinkedHashMap<String, Long> imageCacheMap) {
        if (isSaving) {
            return;
        }
        ifNeedSaved = true;
        imageLruCache.putCacheMap(imageCacheMap);
    }

    public void pushScriptCache(LinkedHashMap<String, Long> scriptCacheMap) {
        if (isSaving) {
            return;
        }
        ifNeedSaved = true;
        scriptLruCache.putCacheMap(scriptCacheMap);
    }

    public void startCheckCache() {
        if (!isCacheReady) {
            return;
        }

        // The job is queued with SpiderJobManager; the flag makes the next unInit save whatever
        // the job adds.
        SpiderJobManager.getInstance().add(new CheckCacheJob());
        ifNeedSaved = true;
    }

    public void unInit() {
        saveLruCachePref();
    }
}
