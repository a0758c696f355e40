package com.valvodex.generic;

import android.animation.ObjectAnimator;
import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Interpolator;
import android.widget.FrameLayout;

/**
 * A list row whose content (first child) slides sideways to show its menu (second child), which
 * waits beside the content. SwipeMenuRecyclerView hands the row its horizontal drags.
 */
public class SwipeMenuLayout extends FrameLayout {

    private boolean swipeEnable = true;
    // 1: the content slides left and the menu shows on the right; -1: the other way round.
    private int swipeDirection = 1;
    private Interpolator openInterpolator;
    private Interpolator closeInterpolator;
    private ObjectAnimator animator;
    private boolean open;

    public SwipeMenuLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setSwipeEnable(boolean swipeEnable) {
        this.swipeEnable = swipeEnable;
    }

    public boolean isSwipeEnable() {
        return swipeEnable;
    }

    public void setSwipeDirection(int swipeDirection) {
        this.swipeDirection = swipeDirection;
    }

    public void setOpenInterpolator(Interpolator interpolator) {
        openInterpolator = interpolator;
    }

    public void setCloseInterpolator(Interpolator interpolator) {
        closeInterpolator = interpolator;
    }

    public boolean isOpen() {
        return open;
    }

    public View getContentView() {
        return getChildAt(0);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        View menu = getChildAt(1);
        int menuLeft = swipeDirection == 1 ? right - left : -menu.getMeasuredWidth();
        menu.layout(menuLeft, 0, menuLeft + menu.getMeasuredWidth(), menu.getMeasuredHeight());
    }

    public void open() {
        open = true;
        slideTo(swipeDirection * getChildAt(1).getWidth(), openInterpolator);
    }

    public void close() {
        open = false;
        slideTo(0, closeInterpolator);
    }

    /**
     * Follows a drag of dx pixels (positive leftwards), between closed and fully open.
     */
    void dragBy(int dx) {
        if (animator != null) {
            animator.cancel();
        }
        int openX = swipeDirection * getChildAt(1).getWidth();
        scrollTo(Math.max(Math.min(0, openX), Math.min(Math.max(0, openX), getScrollX() + dx)), 0);
    }

    /**
     * Ends a drag: opens when more than half of the menu shows, else closes.
     */
    void settle() {
        if (Math.abs(getScrollX()) * 2 > getChildAt(1).getWidth()) {
            open();
        } else {
            close();
        }
    }

    /**
     * Closes at once, for a row that the list hands over to another item.
     */
    void reset() {
        if (animator != null) {
            animator.cancel();
        }
        open = false;
        scrollTo(0, 0);
    }

    private void slideTo(int scrollX, Interpolator interpolator) {
        if (animator != null) {
            animator.cancel();
        }
        animator = ObjectAnimator.ofInt(this, "scrollX", scrollX).setDuration(250);
        animator.setInterpolator(interpolator);
        animator.start();
    }
}
