/*
 * Background job that matches the three LRU indexes against the files on disk. For the script,
 * image and HTML content directories it lists the file names, keeps those the matching cache does
 * not contain, records each with its file length, and hands the batch to LruCacheWrapper. Files on
 * disk that were missing from an index thus come under size accounting and eviction; index entries
 * with no file are left alone. onRun does the three passes in order, and anything thrown is logged
 * by onThrowable.
 */
package com.youzan.spiderman.lru;

import L6.CacheFile;

import com.youzan.spiderman.cache.FilePath;
import com.youzan.spiderman.job.Job;
import com.youzan.spiderman.utils.Logger;

import java.util.LinkedHashMap;

class CheckCacheJob extends Job {

    private static final String TAG = "CheckCacheJob";

    public CheckCacheJob() {
    }

    @Override
    public void onRun() throws Throwable {
        diffScript();
        diffImage();
        diffHtmlData();
    }

    private void diffScript() {
        ScriptLruCache scriptLruCache = ScriptLruCache.instance();
        // A LinkedHashMap keeps the directory listing order, which becomes the order the entries
        // are handed to putCacheMap.
        LinkedHashMap<String, Long> cacheMap = new LinkedHashMap<>();
        CacheFile cacheFile = new CacheFile(FilePath.getScriptPath());
        if (cacheFile.exists() && cacheFile.isDirectory()) {
            String[] files = cacheFile.list();
            // list() returns null on an I/O error, so the scan is skipped rather than failing.
            if (files != null) {
                for (String fileName : files) {
                    if (!scriptLruCache.contain(fileName)) {
                        // add it
                        cacheMap.put(fileName, new CacheFile(cacheFile, fileName).length());
                    }
                }
            }
        }
        // With nothing new the wrapper is not called, so ifNeedSaved is not set by this pass.
        if (!cacheMap.isEmpty()) {
            LruCacheWrapper.getInstance().pushScriptCache(cacheMap);
        }
    }

    private void diffImage() {
        ImageLruCache imageLruCache = ImageLruCache.instance();
        LinkedHashMap<String, Long> cacheMap = new LinkedHashMap<>();
        CacheFile cacheFile = new CacheFile(FilePath.getImagePath());
        if (cacheFile.exists() && cacheFile.isDirectory()) {
            String[] files = cacheFile.list();
            if (files != null) {
                for (String fileName : files) {
                    if (!imageLruCache.contain(fileName)) {
                        // add it
                        cacheMap.put(fileName, new CacheFile(cacheFile, fileName).length());
                    }
                }
            }
        }
        if (!cacheMap.isEmpty()) {
            LruCacheWrapper.getInstance().pushImageCache(cacheMap);
        }
    }

    private void diffHtmlData() {
        HtmlDataLruCache htmlDataLruCache = HtmlDataLruCache.instance();
        LinkedHashMap<String, Long> cacheMap = new LinkedHashMap<>();
        // Only the content directory is scanned; header files use the same names and are deleted
        // with the content on eviction.
        CacheFile cacheFile = new CacheFile(FilePath.getHtmlContentPath());
        if (cacheFile.exists() && cacheFile.isDirectory()) {
            String[] files = cacheFile.list();
            if (files != null) {
                for (String fileName : files) {
                    if (!htmlDataLruCache.contain(fileName)) {
                        // add it
                        cacheMap.put(fileName, new CacheFile(cacheFile, fileName).length());
                    }
                }
            }
        }
        if (!cacheMap.isEmpty()) {
            LruCacheWrapper.getInstance().pushHtmlDataCache(cacheMap);
        }
    }

    @Override
    public void onThrowable(Throwable t) {
        Logger.e(TAG, t);
    }
}
