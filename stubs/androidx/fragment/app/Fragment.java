// Stand-in for androidx.fragment's Fragment (served only as an AAR): the platform's fragments do the work. See README.
package androidx.fragment.app;

import android.view.View;

public class Fragment extends android.app.Fragment {
    public final View requireView() {
        View view = getView();
        if (view == null) throw new IllegalStateException("Fragment " + this + " did not return a View from onCreateView()");
        return view;
    }
}
