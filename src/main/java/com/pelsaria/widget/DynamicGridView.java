package com.pelsaria.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.GridView;
import android.widget.ListAdapter;

/**
 * GridView whose tiles can be dragged to a new place after a long press. Taps stay ordinary item
 * clicks. Position 0 (the add entry) never moves and never takes a drop.
 */
public class DynamicGridView extends GridView {

	public interface OnReorderingListener {
		void onReordering(int fromPosition, int toPosition);
	}

	private OnReorderingListener onReorderingListener;
	// adapter position of the lifted tile, INVALID_POSITION when no drag runs
	private int dragPosition = INVALID_POSITION;
	private Bitmap dragBitmap;
	private int downX, downY, lastX, lastY, offsetX, offsetY;
	private final Runnable longPress = new Runnable() {
		@Override
		public void run() {
			startDrag();
		}
	};

	public DynamicGridView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setOnReorderingListener(OnReorderingListener listener) {
		onReorderingListener = listener;
	}

	@Override
	public void setAdapter(ListAdapter adapter) {
		stopDrag();
		super.setAdapter(adapter);
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		int x = (int) ev.getX();
		int y = (int) ev.getY();
		if (dragPosition != INVALID_POSITION) {
			// the drag owns the gesture, so the drop gives no item click
			if (ev.getActionMasked() == MotionEvent.ACTION_MOVE) {
				lastX = x;
				lastY = y;
				int to = pointToPosition(x, y);
				if (to > 0 && to != dragPosition) {
					int from = dragPosition;
					dragPosition = to;
					onReorderingListener.onReordering(from, to);
				}
				invalidate();
			} else if (ev.getActionMasked() == MotionEvent.ACTION_UP
					|| ev.getActionMasked() == MotionEvent.ACTION_CANCEL) {
				stopDrag();
			}
			return true;
		}
		switch (ev.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			downX = lastX = x;
			downY = lastY = y;
			if (onReorderingListener != null && pointToPosition(x, y) > 0) {
				postDelayed(longPress, ViewConfiguration.getLongPressTimeout());
			}
			break;
		case MotionEvent.ACTION_MOVE:
			lastX = x;
			lastY = y;
			int slop = ViewConfiguration.get(getContext()).getScaledTouchSlop();
			if (Math.abs(x - downX) > slop || Math.abs(y - downY) > slop) {
				removeCallbacks(longPress);
			}
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			removeCallbacks(longPress);
			break;
		}
		return super.onTouchEvent(ev);
	}

	private void startDrag() {
		int position = pointToPosition(lastX, lastY);
		if (position <= 0) {
			return;
		}
		View child = getChildAt(position - getFirstVisiblePosition());
		dragBitmap = Bitmap.createBitmap(child.getWidth(), child.getHeight(), Bitmap.Config.ARGB_8888);
		child.draw(new Canvas(dragBitmap));
		offsetX = lastX - child.getLeft();
		offsetY = lastY - child.getTop();
		dragPosition = position;
		// end the grid's own press so no click or scroll follows
		MotionEvent cancel = MotionEvent.obtain(0, 0, MotionEvent.ACTION_CANCEL, lastX, lastY, 0);
		super.onTouchEvent(cancel);
		cancel.recycle();
		if (getParent() != null) {
			getParent().requestDisallowInterceptTouchEvent(true);
		}
		invalidate();
	}

	private void stopDrag() {
		removeCallbacks(longPress);
		dragPosition = INVALID_POSITION;
		dragBitmap = null;
		invalidate();
	}

	@Override
	protected boolean drawChild(Canvas canvas, View child, long drawingTime) {
		// the lifted tile's own cell stays empty while its copy follows the finger
		if (dragPosition != INVALID_POSITION && getPositionForView(child) == dragPosition) {
			return false;
		}
		return super.drawChild(canvas, child, drawingTime);
	}

	@Override
	protected void dispatchDraw(Canvas canvas) {
		super.dispatchDraw(canvas);
		if (dragBitmap != null) {
			canvas.drawBitmap(dragBitmap, lastX - offsetX, lastY - offsetY, null);
		}
	}
}
