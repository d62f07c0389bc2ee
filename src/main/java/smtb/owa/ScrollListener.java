/*
 * Callback given a MyScrollView with its new and previous x and y scroll positions.
 */
package smtb.owa;

public interface ScrollListener {
    void onScroll(MyScrollView scrollView, int x, int y, int oldx, int oldy);
}
