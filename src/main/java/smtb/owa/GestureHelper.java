package smtb.owa;

import android.content.Context;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

/**
 * Passes each event to the callback first, then reports taps, presses and swipes. A swipe is a
 * move from down to up longer than sensitivity times the view's width (left, right) or height
 * (up, down).
 */
public class GestureHelper implements View.OnTouchListener {
    private final GestureCallback callback;
    private final float sensitivity;
    private final GestureDetector detector;
    private View view;
    private float downX;
    private float downY;

    public GestureHelper(Context context, GestureCallback callback, float sensitivity) {
        this.callback = callback;
        this.sensitivity = sensitivity;
        this.detector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public void onShowPress(MotionEvent e) {
                GestureHelper.this.callback.onPress(view);
            }

            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                GestureHelper.this.callback.onTap(view);
                return false;
            }
        });
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        if (callback.onTouch(v, event)) {
            return true;
        }
        view = v;
        detector.onTouchEvent(event);
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                downX = event.getX();
                downY = event.getY();
                // A view that takes no clicks gets the rest of the gesture only when the down is
                // consumed here
                return !v.isClickable() && !v.isLongClickable();

            case MotionEvent.ACTION_UP:
                float dx = event.getX() - downX;
                float dy = event.getY() - downY;
                if (Math.abs(dx) >= Math.abs(dy) && Math.abs(dx) > sensitivity * v.getWidth()) {
                    if (dx < 0) {
                        callback.onSwipeLeft(v);
                    } else {
                        callback.onSwipeRight(v);
                    }
                    return true;
                }
                if (Math.abs(dy) > Math.abs(dx) && Math.abs(dy) > sensitivity * v.getHeight()) {
                    if (dy < 0) {
                        callback.onSwipeUp(v);
                    } else {
                        callback.onSwipeDown(v);
                    }
                    return true;
                }
                break;
        }
        return false;
    }
}
