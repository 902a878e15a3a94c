// Stand-in for the Umeng analytics SDK (an analytics service, not served). See README.
package com.umeng.commonsdk;

import android.content.Context;

public class UMConfigure {
    /** Takes the user's answer to the privacy policy; nothing is sent anywhere. */
    public static void submitPolicyGrantResult(Context context, boolean granted) {
    }
}
