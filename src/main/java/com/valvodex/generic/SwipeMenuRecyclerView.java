/*
 * Turns sideways drags on SwipeMenuLayout rows into row drags, and leaves every other gesture to
 * RecyclerView. onInterceptTouchEvent records the DOWN point and the row under it, and closes a
 * different open row. startSwipe is called from both onInterceptTouchEvent and onTouchEvent and
 * decides on a MOVE whether the gesture becomes a swipe. onTouchEvent then feeds each move step to
 * the row and settles it on UP or CANCEL. The swiping flag, touchedRow and openRow carry state
 * between these calls, so each gesture's DOWN must pass through onInterceptTouchEvent first.
 */
package com.valvodex.generic;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.animation.Interpolator;

import androidx.recyclerview.widget.RecyclerView;

/**
 * A RecyclerView whose SwipeMenuLayout rows open their menu by a horizontal drag. It keeps the
 * interpolators the rows take and tells its listener when a row's swipe starts and ends. One row
 * is open at a time: touching another row closes it.
 */
public class SwipeMenuRecyclerView extends RecyclerView {

    /**
     * Positions come from getChildAdapterPosition, so a row with no bound adapter item reports
     * RecyclerView.NO_POSITION.
     */
    public interface OnSwipeListener {
        void onSwipeStart(int pos);
        void onSwipeEnd(int pos);
    }

    /**
     * Held only for the rows to read through the getters; nothing in this class applies them.
     */
    private Interpolator openInterpolator;
    private Interpolator closeInterpolator;
    private OnSwipeListener onSwipeListener;
    /**
     * Horizontal distance, in pixels scaled for the screen, that a drag must cover before it can
     * become a swipe.
     */
    private final int touchSlop;
    /**
     * Where the gesture's DOWN landed, in this view's coordinates; startSwipe measures the drag
     * from here.
     */
    private float downX;
    private float downY;
    /**
     * X of the last step applied to the row, so each MOVE drags by the step since the previous
     * one, not since the DOWN.
     */
    private float lastX;
    /**
     * Row under the last DOWN, or null when the touch landed on a gap or on a child that is not a
     * SwipeMenuLayout.
     */
    private SwipeMenuLayout touchedRow;
    /**
     * Row left open by the last settled swipe; it is cleared when another row is touched or when a
     * swipe settles closed.
     */
    private SwipeMenuLayout openRow;
    /**
     * Set from the MOVE that starts a swipe until UP or CANCEL; while it is set, onTouchEvent
     * handles every event itself.
     */
    private boolean swiping;

    public SwipeMenuRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        // A row handed over to another item starts closed.
        addRecyclerListener(new RecyclerListener() {
            @Override
            public void onViewRecycled(ViewHolder holder) {
                if (holder.itemView instanceof SwipeMenuLayout) {
                    ((SwipeMenuLayout)holder.itemView).reset();
                }
            }
        });
    }

    public void setOpenInterpolator(Interpolator interpolator) {
        openInterpolator = interpolator;
    }

    public Interpolator getOpenInterpolator() {
        return openInterpolator;
    }

    public void setCloseInterpolator(Interpolator interpolator) {
        closeInterpolator = interpolator;
    }

    public Interpolator getCloseInterpolator() {
        return closeInterpolator;
    }

    public void setOnSwipeListener(OnSwipeListener listener) {
        onSwipeListener = listener;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
            downX = ev.getX();
            downY = ev.getY();
            View child = findChildViewUnder(downX, downY);
            touchedRow = child instanceof SwipeMenuLayout ? (SwipeMenuLayout)child : null;
            // Touching the open row itself leaves it open, so the same drag can push it shut.
            if (openRow != null && openRow != touchedRow) {
                openRow.close();
                // Only a row that is still a direct child of this list has a position to look up
                // and report.
                if (openRow.getParent() == this) {
                    notifySwipeEnd(openRow);
                }
                openRow = null;
            }
        }
        // Returning true takes the gesture from the child, which gets a CANCEL, and sends the rest
        // to onTouchEvent; otherwise RecyclerView decides, so vertical scrolling keeps working.
        return startSwipe(ev) || super.onInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // A gesture that no child took arrives here without passing interception, so startSwipe
        // gets another chance before the list scrolls.
        if (!swiping && !startSwipe(ev)) {
            return super.onTouchEvent(ev);
        }
        int action = ev.getActionMasked();
        if (action == MotionEvent.ACTION_MOVE) {
            // A drag to the left gives a positive step: lastX 200 and a new X of 180 drag the row
            // by 20.
            touchedRow.dragBy((int)(lastX - ev.getX()));
            lastX = ev.getX();
        } else if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
            swiping = false;
            // The row settles before isOpen is read, so openRow reflects where the row came to
            // rest.
            touchedRow.settle();
            openRow = touchedRow.isOpen() ? touchedRow : null;
            // The end is reported whether the row settled open or closed.
            notifySwipeEnd(touchedRow);
        }
        return true;
    }

    /**
     * A drag on a swipeable row that goes sideways more than up or down becomes its swipe.
     */
    private boolean startSwipe(MotionEvent ev) {
        // With touchSlop 8, a move from (100,100) to (112,105) has dx 12, which is at least 8 and
        // at least 5, so it starts a swipe; a move to (106,100) does not, since 6 is below 8.
        float dx = Math.abs(ev.getX() - downX);
        if (swiping || ev.getActionMasked() != MotionEvent.ACTION_MOVE || touchedRow == null
                || !touchedRow.isSwipeEnable() || getScrollState() != SCROLL_STATE_IDLE
                || dx < touchSlop || dx < Math.abs(ev.getY() - downY)) {
            return false;
        }
        swiping = true;
        // Starting the steps here keeps the distance already covered by the slop from being
        // applied as one jump.
        lastX = ev.getX();
        if (onSwipeListener != null) {
            // The start is reported once per gesture, because swiping makes later calls return
            // early.
            onSwipeListener.onSwipeStart(getChildAdapterPosition(touchedRow));
        }
        return true;
    }

    private void notifySwipeEnd(SwipeMenuLayout row) {
        if (onSwipeListener != null) {
            onSwipeListener.onSwipeEnd(getChildAdapterPosition(row));
        }
    }
}
