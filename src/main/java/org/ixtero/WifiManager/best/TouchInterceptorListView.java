/*
 * Lets a row be dragged by its handle and dropped somewhere else. onInterceptTouchEvent claims a
 * down event that lands on a draggable row's handle, onTouchEvent follows the finger through
 * dragTo, and on up or cancel the move is reported to the drop listener. A dragFrom of
 * INVALID_POSITION means no drag is running, and without a drop listener a drag never starts.
 */
package org.ixtero.WifiManager.best;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;

import org.ixtero.WifiManager.R;

/**
 * A ListView whose rows can be dragged by their handle to another place. Touches elsewhere stay
 * ordinary clicks.
 */
public class TouchInterceptorListView extends ListView {

	public interface SourceListener {
		boolean canDrag(int position);
	}

	public interface DragListener {
		boolean canHover(int from, int to);
	}

	public interface DropListener {
		void drop(int from, int to);
	}

	private SourceListener sourceListener;
	private DragListener dragListener;
	private DropListener dropListener;

	/**
	 * Both hold list positions; dragTo only changes to positions the drag listener allows, so it
	 * ends at the last allowed one.
	 */
	private int dragFrom = INVALID_POSITION;
	private int dragTo = INVALID_POSITION;

	public TouchInterceptorListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setSourceListener(SourceListener listener) {
		sourceListener = listener;
	}

	public void setDragListener(DragListener listener) {
		dragListener = listener;
	}

	public void setDropListener(DropListener listener) {
		dropListener = listener;
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		// Only a down event can start a drag; returning true takes the rest of the gesture from
		// the rows, so they get no click.
		if (ev.getAction() == MotionEvent.ACTION_DOWN && dropListener != null) {
			int x = (int) ev.getX();
			int y = (int) ev.getY();
			int position = pointToPosition(x, y);
			if (position != INVALID_POSITION && onHandle(position, x, y)
					&& (sourceListener == null || sourceListener.canDrag(position))) {
				dragFrom = position;
				dragTo = position;
				return true;
			}
		}
		return super.onInterceptTouchEvent(ev);
	}

	/** True when the point lies inside the grab handle of the row at this position. */
	private boolean onHandle(int position, int x, int y) {
		// Children are counted from the first visible position, so position 12 with 10 first
		// visible is child 2; a row that is not on screen gives null and no drag.
		View row = getChildAt(position - getFirstVisiblePosition());
		View handle = row != null ? row.findViewById(R.id.priority_network_list_item_image) : null;
		if (handle == null) {
			return false;
		}
		Rect bounds = new Rect();
		handle.getHitRect(bounds);
		// getHitRect is relative to the row, so the offset moves the rectangle into list
		// coordinates before it is compared with the touch point.
		bounds.offset(row.getLeft(), row.getTop());
		return bounds.contains(x, y);
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		if (dragFrom == INVALID_POSITION) {
			return super.onTouchEvent(ev);
		}
		switch (ev.getAction()) {
			case MotionEvent.ACTION_MOVE: {
				int position = pointToPosition((int) ev.getX(), (int) ev.getY());
				if (position != INVALID_POSITION && (dragListener == null || dragListener.canHover(dragFrom, position))) {
					dragTo = position;
				}
				break;
			}
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL: {
				int from = dragFrom;
				// dragFrom is reset before drop runs, so later events go back to normal list
				// handling; a cancel still drops at dragTo.
				dragFrom = INVALID_POSITION;
				dropListener.drop(from, dragTo);
				break;
			}
		}
		return true;
	}
}
