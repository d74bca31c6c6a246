/*
 * Stand-in for the gesture lock library's view, which no registry serves. A 3x3 grid of points
 * numbered 1 to 9: a drag joins the points it passes over, and lifting the finger reports the
 * joined points as a string of their numbers to onSuccess, or calls onError when fewer than 4 are
 * joined.
 */
package com.github.leondevlifelog.gesturelockview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

public class GestureLockView extends View {
    private static final int MIN_POINTS = 4;

    private final List<Integer> joined = new ArrayList<>();
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private OnCheckPasswordListener onCheckPasswordListener;

    public interface OnCheckPasswordListener {
        void onSuccess(String psd);

        void onError(String meg);
    }

    public GestureLockView(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setStrokeWidth(6 * getResources().getDisplayMetrics().density);
    }

    public void setOnCheckPasswordListener(OnCheckPasswordListener listener) {
        this.onCheckPasswordListener = listener;
    }

    private float centerX(int point) {
        return getWidth() * (point % 3 * 2 + 1) / 6f;
    }

    private float centerY(int point) {
        return getHeight() * (point / 3 * 2 + 1) / 6f;
    }

    private float radius() {
        return Math.min(getWidth(), getHeight()) / 10f;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                joined.clear();
                // fall through: the touch-down point may already be on a point
            case MotionEvent.ACTION_MOVE:
                for (int point = 0; point < 9; point++) {
                    if (!joined.contains(point)
                            && Math.hypot(event.getX() - centerX(point), event.getY() - centerY(point)) < radius()) {
                        joined.add(point);
                    }
                }
                break;
            case MotionEvent.ACTION_UP:
                report();
                joined.clear();
                break;
            case MotionEvent.ACTION_CANCEL:
                joined.clear();
                break;
        }
        invalidate();
        return true;
    }

    private void report() {
        if (onCheckPasswordListener == null) {
            return;
        }
        if (joined.size() < MIN_POINTS) {
            onCheckPasswordListener.onError("Connect at least " + MIN_POINTS + " points");
            return;
        }
        StringBuilder psd = new StringBuilder();
        for (int point : joined) {
            psd.append(point + 1);
        }
        onCheckPasswordListener.onSuccess(psd.toString());
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        paint.setColor(Color.rgb(0x62, 0x00, 0xEE));
        for (int i = 1; i < joined.size(); i++) {
            int from = joined.get(i - 1);
            int to = joined.get(i);
            canvas.drawLine(centerX(from), centerY(from), centerX(to), centerY(to), paint);
        }
        for (int point = 0; point < 9; point++) {
            paint.setColor(joined.contains(point) ? Color.rgb(0x62, 0x00, 0xEE) : Color.GRAY);
            canvas.drawCircle(centerX(point), centerY(point), radius() / 2, paint);
        }
    }
}
