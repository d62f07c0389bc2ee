package smtb.owa;

import android.view.MotionEvent;
import android.view.View;

/**
 * What GestureHelper reports. Each screen overrides the ones it needs; the others do nothing.
 */
public interface GestureCallback {
    // Sees each event first; true consumes it
    default boolean onTouch(View v, MotionEvent event) {
        return false;
    }

    default void onPress(View v) {
    }

    default void onTap(View v) {
    }

    default void onSwipeLeft(View v) {
    }

    default void onSwipeRight(View v) {
    }

    default void onSwipeUp(View v) {
    }

    default void onSwipeDown(View v) {
    }
}
