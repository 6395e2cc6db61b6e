package com.talrifen.input;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.OvalShape;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.talrifen.util.AndroidDisplayUtils;
import com.talrifen.util.Constant;
import com.talrifen.util.ThreadUtils;
import com.talrifen.view.TalrifenView;

/**
 * The caret handle and the two selection handles drawn over the engine's surface. The engine
 * places them (caret and selection notifications, from its own thread: the views change on the UI
 * thread); dragging one reports the new text position.
 */
public class SelectionHandles {
	private static final int HANDLE_DIP = 22;

	private final ImageView center;
	private final ImageView left;
	private final ImageView right;
	private final int size;

	private TalrifenView view;
	private boolean enabledCenter = false;
	private boolean enabledLeftRight = false;
	private boolean multiline = false;
	private int caretHeight = 0;
	private ImageView dragged = null;

	public SelectionHandles(Context context) {
		size = AndroidDisplayUtils.dipToPixel(context, HANDLE_DIP);
		center = createHandle(context, Color.rgb(0x21, 0x96, 0xF3));
		left = createHandle(context, Color.rgb(0x4C, 0xAF, 0x50));
		right = createHandle(context, Color.rgb(0xFF, 0x98, 0x00));
	}

	private ImageView createHandle(Context context, int color) {
		ShapeDrawable shape = new ShapeDrawable(new OvalShape());
		shape.getPaint().setColor(color);
		shape.setIntrinsicWidth(size);
		shape.setIntrinsicHeight(size);
		ImageView handle = new ImageView(context);
		handle.setImageDrawable(shape);
		handle.setLayoutParams(new FrameLayout.LayoutParams(size, size));
		handle.setVisibility(View.GONE);
		return handle;
	}

	public void setupHandlesEvent(TalrifenView talrifenView) {
		this.view = talrifenView;
		setupHandle(center, Constant.SELECTION_HANDLE_MIDDLE);
		setupHandle(left, Constant.SELECTION_HANDLE_LEFF);
		setupHandle(right, Constant.SELECTION_HANDLE_RIGHT);
	}

	private void setupHandle(final ImageView handle, final int type) {
		handle.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				switch (event.getActionMasked()) {
				case MotionEvent.ACTION_DOWN:
					dragged = handle;
					if (type == Constant.SELECTION_HANDLE_MIDDLE) {
						view.selectionHandleCenterDragging(true);
					}
					return true;
				case MotionEvent.ACTION_MOVE:
					handle.setX(handle.getX() + event.getX() - size / 2f);
					handle.setY(handle.getY() + event.getY() - size / 2f);
					float offsetX = handle == left ? size : handle == right ? 0f : size / 2f;
					view.selectionHandleMovedPos((int) (handle.getX() + offsetX), (int) (handle.getY() - caretHeight / 2f), type);
					return true;
				case MotionEvent.ACTION_UP:
				case MotionEvent.ACTION_CANCEL:
					endDrag();
					return true;
				default:
					return false;
				}
			}
		});
	}

	private void endDrag() {
		if (dragged == center) {
			view.selectionHandleCenterDragging(false);
		}
		dragged = null;
	}

	/** Every touch of the container; a drag ends with the touch that ends there. */
	public void parentEvent(MotionEvent event) {
		int action = event.getActionMasked();
		if (dragged != null && (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL)) {
			endDrag();
		}
	}

	public ImageView getSelectionHandleCenter() {
		return center;
	}

	public ImageView getSelectionHandleLeft() {
		return left;
	}

	public ImageView getSelectionHandleRight() {
		return right;
	}

	public boolean isEnabledCenterHandle() {
		return enabledCenter;
	}

	public boolean isEnabledSelectionHandle() {
		return enabledLeftRight;
	}

	public boolean isSelectionMode() {
		return enabledLeftRight;
	}

	public boolean isMultilineSelected() {
		return multiline;
	}

	public int getCaretHeight() {
		return caretHeight;
	}

	public void setEnableSelectionHandleCenter(boolean enable) {
		enabledCenter = enable;
	}

	public void setEnableSelectionHandleLeftRight(boolean enable) {
		enabledLeftRight = enable;
	}

	public void setVisibilitySelectionHandleCenter(boolean visible) {
		setVisibility(center, visible);
	}

	public void setVisibilitySelectionHandleLeft(boolean visible) {
		setVisibility(left, visible);
	}

	public void setVisibilitySelectionHandleRight(boolean visible) {
		setVisibility(right, visible);
	}

	private void setVisibility(final ImageView handle, final boolean visible) {
		ThreadUtils.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				handle.setVisibility(visible ? View.VISIBLE : View.GONE);
			}
		});
	}

	private void place(final ImageView handle, final float x, final float y) {
		ThreadUtils.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				handle.setX(x);
				handle.setY(y);
			}
		});
	}

	/** Places the caret handle under the caret at (x, y) of height h. */
	public void updateMiddleMarker(int x, int y, int h, boolean multiline) {
		this.caretHeight = h;
		this.multiline = multiline;
		place(center, x - size / 2f, y + h);
		setVisibilitySelectionHandleCenter(enabledCenter);
	}

	/** Places the selection handles under the selection's start (x, y) and end (x2, y2). */
	public void updateSelectionHandle(int x, int y, int x2, int y2, int h, boolean multiline) {
		this.caretHeight = h;
		this.multiline = multiline;
		place(left, x - size, y + h);
		place(right, x2, y2 + h);
		setVisibilitySelectionHandleLeft(enabledLeftRight);
		setVisibilitySelectionHandleRight(enabledLeftRight);
	}
}
