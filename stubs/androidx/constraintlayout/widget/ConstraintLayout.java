// Stand-in for androidx.constraintlayout's ConstraintLayout (served only as an AAR): children are placed with RelativeLayout's rules. See README.
package androidx.constraintlayout.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

public class ConstraintLayout extends RelativeLayout {
    public ConstraintLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
