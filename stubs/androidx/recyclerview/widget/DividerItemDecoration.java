// Stand-in for androidx.recyclerview's DividerItemDecoration (served only as an AAR). See README.
package androidx.recyclerview.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.view.View;

/** Draws the drawable along the bottom of each item (VERTICAL lists). */
public class DividerItemDecoration extends RecyclerView.ItemDecoration {
    public static final int VERTICAL = RecyclerView.VERTICAL;
    private Drawable divider;

    public DividerItemDecoration(Context context, int orientation) {
    }

    public void setDrawable(Drawable drawable) {
        divider = drawable;
    }

    @Override
    public void onDraw(Canvas canvas, RecyclerView parent) {
        if (divider == null) return;
        for (int i = 0; i < parent.getChildCount() - 1; i++) {
            View child = parent.getChildAt(i);
            int height = Math.max(divider.getIntrinsicHeight(), 1);
            divider.setBounds(child.getLeft(), child.getBottom() - height, child.getRight(), child.getBottom());
            divider.draw(canvas);
        }
    }
}
