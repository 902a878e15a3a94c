package tech.velvivan.libfusi;

import android.os.Handler;
import android.os.Looper;

/** Runs native-thread events on the main thread. */
class MainThreadHandler {
    static void run(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }
}
