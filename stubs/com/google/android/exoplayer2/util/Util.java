// Stand-in for ExoPlayer 2 (not served; a renderer): a plain player that keeps time and states but decodes nothing. See README.
package com.google.android.exoplayer2.util;

import android.content.Context;
import android.os.Build;
import com.google.android.exoplayer2.C;

public final class Util {
    /** The stream type from a file name's extension. */
    public static int inferContentType(String fileName) {
        String name = fileName == null ? "" : fileName.toLowerCase();
        if (name.endsWith(".mpd")) return C.TYPE_DASH;
        if (name.endsWith(".m3u8")) return C.TYPE_HLS;
        if (name.endsWith(".ism") || name.endsWith(".isml")) return C.TYPE_SS;
        return C.TYPE_OTHER;
    }

    public static String getUserAgent(Context context, String applicationName) {
        return applicationName + " (Linux;Android " + Build.VERSION.RELEASE + ") ExoPlayerLib";
    }
}
