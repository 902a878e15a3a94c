// Stand-in for RxPermissions (not served): the activity's own permission request, as Rx. See README.
package com.tbruyelle.rxpermissions2;

import android.app.Activity;
import android.app.Fragment;
import android.content.pm.PackageManager;
import io.reactivex.Observable;
import io.reactivex.subjects.PublishSubject;

/**
 * Asks the user through the platform's request dialog, from a headless fragment that receives the
 * answer. Permissions already granted are answered at once.
 */
public class RxPermissions {
    private static final String TAG = "RxPermissionsStandIn";
    private final Activity activity;

    public RxPermissions(Activity activity) {
        this.activity = activity;
    }

    /** True once every permission is granted. */
    public Observable<Boolean> request(String... permissions) {
        return requestEachCombined(permissions).map(permission -> permission.granted);
    }

    /** One combined answer: granted when all are, rationale when any refusal may be asked again. */
    public Observable<Permission> requestEachCombined(String... permissions) {
        if (allGranted(permissions)) {
            return Observable.just(new Permission(true, false));
        }
        RequestFragment fragment = new RequestFragment();
        activity.getFragmentManager().beginTransaction().add(fragment, TAG).commitNow();
        fragment.requestPermissions(permissions, 42);
        return fragment.answer.take(1);
    }

    private boolean allGranted(String... permissions) {
        for (String permission : permissions) {
            if (activity.checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }

    public static class RequestFragment extends Fragment {
        final PublishSubject<Permission> answer = PublishSubject.create();

        @Override
        public void onRequestPermissionsResult(int requestCode, String[] names, int[] grantResults) {
            boolean granted = grantResults.length > 0;
            boolean rationale = false;
            for (int i = 0; i < names.length; i++) {
                if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                    granted = false;
                    rationale |= shouldShowRequestPermissionRationale(names[i]);
                }
            }
            answer.onNext(new Permission(granted, rationale));
            getFragmentManager().beginTransaction().remove(this).commitAllowingStateLoss();
        }
    }
}
