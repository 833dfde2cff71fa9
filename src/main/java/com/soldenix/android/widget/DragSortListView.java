/*
 * Lets the user reorder rows by pressing a row's visible handle and releasing over another row. On
 * touch down, onInterceptTouchEvent claims the gesture only when the press lands inside that
 * handle. It then records the row's position and dims it. From then on onTouchEvent owns the
 * gesture until up or cancel, where endDrag undims the row and clears the drag state. The listener
 * hears drop(from, to) only on a release at a different position. Without a listener no drag ever
 * starts.
 */
package com.soldenix.android.widget;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;

import com.soldenix.android.foxtube.R;

/**
 * A ListView whose rows can be dragged by their reorder handle (R.id.video_reorder, while it is
 * shown): letting go over another row reports drop(from, to) with both positions (the list has
 * no header rows).
 */
public class DragSortListView extends ListView {
    public interface DropListener {
        void drop(int from, int to);
    }

    private DropListener dropListener;
    /**
     * INVALID_POSITION means no drag is in progress, and onTouchEvent then leaves every event to
     * ListView.
     */
    private int dragFrom = INVALID_POSITION;
    /**
     * Kept so endDrag undims the same view that was dimmed.
     */
    private View draggedRow;

    public DragSortListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setDropListener(DropListener listener) {
        dropListener = listener;
    }

    /**
     * The position whose shown handle lies under (x, y), or INVALID_POSITION.
     */
    private int handlePositionAt(int x, int y) {
        int position = pointToPosition(x, y);
        if (position == INVALID_POSITION) return INVALID_POSITION;
        // getChildAt takes an index among visible children: adapter position 7 with first visible
        // position 5 is child 2.
        View row = getChildAt(position - getFirstVisiblePosition());
        View handle = row == null ? null : row.findViewById(R.id.video_reorder);
        if (handle == null || handle.getVisibility() != VISIBLE) return INVALID_POSITION;

        Rect r = new Rect();
        // The drawing rect is in the handle's own coordinates; the offset moves it into the list's
        // coordinates so it can be compared with the touch point.
        handle.getDrawingRect(r);
        offsetDescendantRectToMyCoords(handle, r);
        // A press elsewhere on the row returns INVALID_POSITION, so ordinary taps and scrolls stay
        // with ListView.
        return r.contains(x, y) ? position : INVALID_POSITION;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (ev.getAction() == MotionEvent.ACTION_DOWN && dropListener != null) {
            dragFrom = handlePositionAt((int) ev.getX(), (int) ev.getY());
            if (dragFrom != INVALID_POSITION) {
                draggedRow = getChildAt(dragFrom - getFirstVisiblePosition());
                draggedRow.setAlpha(0.5f);
                // Returning true takes the gesture, so the rest of it goes to this view's
                // onTouchEvent.
                return true;
            }
        }
        return super.onInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (dragFrom == INVALID_POSITION) return super.onTouchEvent(ev);

        switch (ev.getAction()) {
            case MotionEvent.ACTION_UP:
                int to = pointToPosition((int) ev.getX(), (int) ev.getY());
                // above the first row or below the last one
                if (to == INVALID_POSITION) to = ev.getY() < 0 ? 0 : getCount() - 1;
                // The start position is copied before endDrag resets dragFrom, and the row is
                // undimmed before the listener runs and possibly changes the adapter.
                int from = dragFrom;
                endDrag();
                // Releasing over the row the drag started from reports nothing.
                if (to != from) dropListener.drop(from, to);
                break;
            case MotionEvent.ACTION_CANCEL:
                endDrag();
                break;
        }
        // Move events are consumed as well, so the list does not scroll while a row is held.
        return true;
    }

    private void endDrag() {
        draggedRow.setAlpha(1.0f);
        draggedRow = null;
        dragFrom = INVALID_POSITION;
    }
}
