// Stand-in for florent37's ViewAnimator (not served). See README.
package com.github.florent37.viewanimator;

import android.view.View;

public class ViewAnimator {
    public static AnimationBuilder animate(View view) {
        return new AnimationBuilder(view);
    }
}
