// Stand-in for AVLoadingIndicatorView (not served): a turning arc that fades in and out. See README.
package com.wang.avi;

import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.LinearInterpolator;

public class AVLoadingIndicatorView extends View {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final ObjectAnimator spin = ObjectAnimator.ofFloat(this, "rotation", 0f, 360f);

    public AVLoadingIndicatorView(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(6f);
        // The colour is fixed white; the library's indicatorColor and indicatorName attributes are
        // not read here.
        paint.setColor(Color.WHITE);
        spin.setRepeatCount(ValueAnimator.INFINITE);
        spin.setInterpolator(new LinearInterpolator());
        spin.setDuration(1000);
    }

    public void smoothToShow() {
        setVisibility(VISIBLE);
        animate().alpha(1f).setDuration(200).start();
        spin.start();
    }

    public void smoothToHide() {
        animate().alpha(0f).setDuration(200).withEndAction(() -> {
            setVisibility(GONE);
            spin.cancel();
        }).start();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float inset = paint.getStrokeWidth();
        canvas.drawArc(inset, inset, getWidth() - inset, getHeight() - inset, 0f, 270f, false, paint);
    }
}
