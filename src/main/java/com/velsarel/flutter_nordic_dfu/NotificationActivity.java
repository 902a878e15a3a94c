/*
 * Notification trampoline: if this activity is alone in its task, it launches the app's launcher
 * activity, and in every case it finishes itself.
 */
package com.velsarel.flutter_nordic_dfu;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

public class NotificationActivity extends Activity {

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    if (isTaskRoot()) {
      Intent startAppIntent = getApplication().getPackageManager()
          .getLaunchIntentForPackage(getApplication().getPackageName());
      startActivity(startAppIntent);
    }
    finish();
  }
}
