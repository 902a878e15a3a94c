// Stand-in for OkGo (com.lzy, not served). See README.
package com.lzy.okgo.model;

/** How far a download has come. */
public class Progress {
    public static final int LOADING = 2;
    public static final int FINISH = 5;

    public int status;
    public float fraction;
    public long currentSize;
    public long totalSize;

    @Override
    public String toString() {
        return "Progress{status=" + status + ", fraction=" + fraction + ", " + currentSize + "/" + totalSize + "}";
    }
}
