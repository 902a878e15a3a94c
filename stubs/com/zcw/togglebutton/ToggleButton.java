// Stand-in for the ToggleButton switch view (not served): a track and a knob, tapped to switch. See README.
package com.zcw.togglebutton;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

public class ToggleButton extends View {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private boolean on;
    private OnToggleChanged listener;

    public ToggleButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOnClickListener(v -> {
            if (on) toggleOff(); else toggleOn();
        });
    }

    /** Switches on and tells the listener. */
    public void toggleOn() {
        setToggleOn(true);
        if (listener != null) listener.onToggle(true);
    }

    public void toggleOff() {
        setToggleOff(true);
        if (listener != null) listener.onToggle(false);
    }

    /** Shows the on state without telling the listener. */
    public void setToggleOn(boolean animate) {
        // The animate argument is ignored here, so the knob jumps at once; the library animates
        // the knob when it is true.
        on = true;
        invalidate();
    }

    public void setToggleOff(boolean animate) {
        on = false;
        invalidate();
    }

    public void setOnToggleChanged(OnToggleChanged listener) {
        this.listener = listener;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float h = getHeight(), w = getWidth(), r = h / 2f;
        paint.setColor(on ? Color.parseColor("#4EBA6A") : Color.parseColor("#D5D5D5"));
        canvas.drawRoundRect(0f, 0f, w, h, r, r, paint);
        paint.setColor(Color.WHITE);
        canvas.drawCircle(on ? w - r : r, r, r - 3f, paint);
    }

    public interface OnToggleChanged {
        void onToggle(boolean on);
    }
}
