/*
 * Embeds a natively drawn window in an Android view tree. TalrifenView holds a TalrifenRenderer (a
 * ScrollView), which holds a TalrifenContainer (a FrameLayout), which holds a TalrifenSurfaceView;
 * the holder's Surface is handed to native code on the platform thread whenever it changes and
 * cleared when it is destroyed. Touches reach the container, pass through a GestureDetector whose
 * listener copies, clamps and queues them for native methods, while keys become numbered keypad
 * messages. Container size changes travel through resize to sendViewSize, and native callbacks
 * drive the selection handles, clipboard menu, soft keypad and date picker, with view work posted
 * to the UI thread through ThreadUtils.
 */
package com.talrifen.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.graphics.Rect;
import android.os.Build;
import android.os.ConditionVariable;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewCompat;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.KeyCharacterMap;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.accessibility.AccessibilityEvent;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RemoteViews;
import android.widget.ScrollView;

import com.talrifen.clipboard.ClipboardContextMenu;
import com.talrifen.common.SystemManager;
import com.talrifen.input.KeypadManager;
import com.talrifen.input.SelectionHandles;
import com.talrifen.plugin.TalrifenPluginException;
import com.talrifen.plugin.TalrifenPluginView;
import com.talrifen.popupUI.TalrifenDatePicker;
import com.talrifen.util.Log;
import com.talrifen.util.TalrifenElementUtils;
import com.talrifen.util.ThreadUtils;

@RemoteViews.RemoteView
@SuppressLint("NewApi")
public class TalrifenView extends FrameLayout implements TalrifenWindow {
	@SuppressWarnings("hiding")
	private static String LOG_TAG = new String("TalrifenView");
	/**
	 * Lets only the first renderer created in the process choose its pixel format by SDK level;
	 * every later renderer uses RGBA_8888.
	 */
	private static boolean firstView = true;

	/**
	 * Built in initPlatformView and fed only by TalrifenContainer.onTouchEvent; its
	 * GestureListener turns recognised gestures into native motion and gesture events.
	 */
	protected GestureDetector detector;
	protected TalrifenRenderer renderer = null;
	/**
	 * Assigned by TalrifenSurfaceView.initView only when accessibility is on and the SDK is Jelly
	 * Bean or later, so it stays null otherwise and every use in this class checks for null first.
	 */
	private TalrifenViewAccessHelper accessibilityHelper;

	/**
	 * Scrollable middle layer that lets the surface stay larger than the visible area, scrolls to
	 * keep the focused native element in view, and relays SurfaceHolder lifecycle calls to the
	 * owning TalrifenView.
	 */
	public class TalrifenRenderer extends ScrollView implements SurfaceHolder.Callback2 {
		protected TalrifenView talrifenView;
		protected TalrifenContainer container;

		/**
		 * Intercept state: the pointer id from the last ACTION_DOWN (reset to -1 when a gesture
		 * ends in onTouchEvent) and the coordinates move distances are measured from.
		 */
		private int touchSlop = 0;
		private int activePointerId = -1;
		private int lastMotionX = 0;
		private int lastMotionY = 0;

		public TalrifenRenderer(Context context) {
			super(context);
		}

		public TalrifenRenderer(Context context, AttributeSet attrs) {
			super(context, attrs);
		}

		public TalrifenRenderer(Context context, AttributeSet attrs, int defStyleAttr) {
			super(context, attrs, defStyleAttr);
		}

		/**
		 * Builds the container and surface view in order: the container must exist before the
		 * surface view is stored in it, and the holder callback must be registered so
		 * surfaceChanged and surfaceDestroyed reach native code.
		 */
		protected void initRenderer(TalrifenView talrifenView) {
			this.talrifenView = talrifenView;

			ViewConfiguration vc = ViewConfiguration.get(getContext());
			touchSlop = vc.getScaledTouchSlop();

			setFillViewport(true);
			setSmoothScrollingEnabled(true);
			setVerticalScrollBarEnabled(true);
			setScrollbarFadingEnabled(true);
			setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);

			container = new TalrifenContainer(getContext());
			container.initContainer(this);

			container.surfaceView = new TalrifenSurfaceView(getContext());
			container.surfaceView.initView(this);

			SurfaceHolder holder = container.surfaceView.getHolder();
			// Before SDK 14 the first view uses RGBX_8888, which has no alpha channel; the flag is
			// cleared here so the choice happens once per process.
			if (firstView) {
				if (Build.VERSION.SDK_INT >= 14) {
					holder.setFormat(PixelFormat.RGBA_8888);
				} else {
					holder.setFormat(PixelFormat.RGBX_8888);
				}
				firstView = false;
			} else {
				holder.setFormat(PixelFormat.RGBA_8888);
			}
			holder.addCallback(this);

			// Both layers fill their parent and are anchored top left, so this ScrollView's scroll
			// offset maps directly onto surface coordinates.
			FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.FILL_PARENT, FrameLayout.LayoutParams.FILL_PARENT);
			params.gravity = Gravity.TOP | Gravity.LEFT;

			container.addView(container.surfaceView, params);

			params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.FILL_PARENT, FrameLayout.LayoutParams.FILL_PARENT);
			params.gravity = Gravity.TOP | Gravity.LEFT;
			addView(container, params);
		}

		protected SurfaceView getSurfaceView() {
			return container.surfaceView;
		}

		/**
		 * Reacts to the visible area changing. A height gain above 200 pixels while the keypad
		 * manager's toggle is set restores accessibility edit focus and clears the toggle. If the
		 * surface still fits, plugin views are repositioned; otherwise the scroll is chosen so the
		 * focused element sits no lower than two thirds of the visible height.
		 */
		@Override
		protected void onSizeChanged(int w, int h, int oldw, int oldh) {
			if (container != null && container.surfaceView != null) {
				if (container.surfaceView.getAccessibilityHelper() != null) {
					int diffHeight = h - oldh;
					if (talrifenView.keypadManager.getToggle() && diffHeight > 200) {
						container.surfaceView.getAccessibilityHelper().setRestoreEditFocus(true);
						container.surfaceView.getAccessibilityHelper().requestAccessibilityFocus();
						talrifenView.keypadManager.setToggle(false);
					}
					// oldw is 0 on the first layout, so accessibility scrolling is reset only on a
					// real width change after that.
					if (oldw != 0 && w != oldw) {
						container.surfaceView.getAccessibilityHelper().resetScroll();
					}
				}

				// Nothing of the surface is hidden when the renderer is at least as large in both
				// directions, so only plugin positions need updating.
				if (getWidth() >= container.surfaceView.getWidth() && getHeight() >= container.surfaceView.getHeight()) {
					updatePluginView();
				} else {
					// In this branch the renderer is smaller in some direction; equal heights mean
					// only the width overflows, so the vertical scroll returns to the top.
					if (container == null || container.surfaceView == null || getHeight() == container.surfaceView.getHeight()) {
						renderer.smoothScrollTo(getScrollX(), 0);
					} else {
						int offset = 0;
						long focusedElementHandle = TalrifenElementUtils.getFocusedElementHandle(TalrifenView.this.getHandle());

						if (focusedElementHandle != 0) {
							Rect rect = TalrifenElementUtils.getRealBoundRect(focusedElementHandle);

							// Integer division is applied before multiplying: a height of 1000
							// gives 1000 / 3 * 2 = 666, so an element whose top is at 800 yields
							// an offset of 134, then capped at the surface height minus 1000 so
							// the scroll never passes the surface end.
							if (rect != null && rect.top > (getHeight() / 3 * 2)) {
								offset = (rect.top - (getHeight() / 3 * 2));

								if (offset > ((container.surfaceView.getHeight()) - getHeight())) {
									offset = container.surfaceView.getHeight() - getHeight();
								}
							}
							// Scrolls only when a focused element exists; the offset stays 0 (top)
							// when its bounds are null or lie above the two-thirds line.
							int scroll_y = offset;
							renderer.smoothScrollTo(getScrollX(), scroll_y);
						}
					}
					// Native scroll state is reset in every overflow case, queued 200 ms later on
					// the platform thread by resetScroll.
					talrifenView.resetScroll(null);
				}
			}

			// Runs even when the container is missing, but only while the soft keypad is visible.
			if (talrifenView.keypadManager != null && isVisibleSoftInputKeypad()) {
				talrifenView.keypadManager.setKeypadName();
			}

			super.onSizeChanged(w, h, oldw, oldh);
		}

		/**
		 * Lets the focused native element scroll itself rather than this ScrollView. When a move
		 * passes the touch slop along an axis this view can scroll and the element reports it can
		 * scroll that way, interception is refused and parents are told not to intercept. With no
		 * scroll range at all, plain ScrollView behaviour applies.
		 */
		@Override
		public boolean onInterceptTouchEvent(MotionEvent ev) {
			int action = ev.getAction() & MotionEvent.ACTION_MASK;

			// Range is content size minus visible size; 0 on both axes means this ScrollView has
			// nothing to scroll.
			int hrange = computeHorizontalScrollRange() - computeHorizontalScrollExtent();
			int vrange = computeVerticalScrollRange() - computeVerticalScrollExtent();
			if (hrange == 0 && vrange == 0) {
				return super.onInterceptTouchEvent(ev);
			}

			boolean canScrollElement = false;
			switch (action) {
				case MotionEvent.ACTION_DOWN: {
					activePointerId = ev.getPointerId(0);
					lastMotionX = (int)ev.getX();
					lastMotionY = (int)ev.getY();
				} break;
				case MotionEvent.ACTION_MOVE: {
					if (activePointerId == -1) {
						break;
					}

					int pointerIndex = ev.findPointerIndex(activePointerId);
					if (pointerIndex < 0) {
						break;
					}

					int x = (int)ev.getX(pointerIndex);
					int y = (int)ev.getY(pointerIndex);
					// lastMotionX and lastMotionY are not updated on moves, so the distance is
					// measured from ACTION_DOWN; a finger moving up gives a positive yDiff, which
					// is passed as the scroll direction.
					int xDiff = lastMotionX - x;
					int yDiff = lastMotionY - y;

					// The vertical axis is tested first; the horizontal one only when the vertical
					// move is within the slop or there is no vertical range.
					if (vrange > 0 && Math.abs(yDiff) > touchSlop) {
						if (TalrifenElementUtils.canScrollVertically(TalrifenElementUtils.getFocusedElementHandle(renderer.talrifenView.getHandle()), yDiff, true)) {
							canScrollElement = true;
						}
					} else if (hrange > 0 && Math.abs(xDiff) > touchSlop) {
						if (TalrifenElementUtils.canScrollHorizontally(TalrifenElementUtils.getFocusedElementHandle(renderer.talrifenView.getHandle()), xDiff, true)) {
							canScrollElement = true;
						}
					}
				} break;
				case MotionEvent.ACTION_UP:
				case MotionEvent.ACTION_CANCEL: {
				} break;

			}
			if (canScrollElement) {
				// The request made on the container propagates up through this ScrollView, so
				// later events of the gesture reach the container without being taken over here.
				container.requestDisallowInterceptTouchEvent(true);
				return false;
			} else {
				return super.onInterceptTouchEvent(ev);
			}
		}

		/**
		 * ScrollView still scrolls with the event, but false is returned so it counts as
		 * unconsumed; clearing the pointer id on UP or CANCEL makes the next intercept wait for a
		 * new ACTION_DOWN.
		 */
		@Override
		public boolean onTouchEvent(MotionEvent event) {
			int action = event.getAction() & MotionEvent.ACTION_MASK;
			switch (action) {
				case MotionEvent.ACTION_UP:
				case MotionEvent.ACTION_CANCEL: {
					activePointerId = -1;
				} break;
				case MotionEvent.ACTION_MOVE:
				case MotionEvent.ACTION_DOWN:
				default: {
				} break;
			}

			super.onTouchEvent(event);
			return false;
		}

		/**
		 * Each format or size change hands the current Surface to native code on the platform
		 * thread; surfaceDestroyed sends null in its place.
		 */
		@Override
		public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
			talrifenView.setSurface(holder.getSurface());
		}

		@Override
		public void surfaceRedrawNeeded(SurfaceHolder holder) {
			// Redraw requests are ignored once setDestoryed(true) has been called.
			if (!talrifenView.isDestoryed()) {
				talrifenView.drawWindow(null);
			}
		}

		/**
		 * Nothing here; the surface reaches native code through surfaceChanged, which the holder
		 * calls after creation.
		 */
		@Override
		public void surfaceCreated(SurfaceHolder holder) {
		}

		@Override
		public void surfaceDestroyed(SurfaceHolder holder) {
			talrifenView.setSurface(null);
		}

	}

	private boolean destroyed = false;
	/**
	 * Native handles for this window and its parent, both 0 until setup; setFocus compares them to
	 * decide whether to notify native focus.
	 */
	private long handle;
	private long parentHandle;
	private SelectionHandles selectionHandles;
	private KeyCharacterMap keyMap;
	/**
	 * Created in initPlatformView and used for soft input, composition strings and the
	 * onSizeChanged keypad checks.
	 */
	private KeypadManager keypadManager = null;
	private ClipboardContextMenu clipboardContextMenu = null;
	/**
	 * showCalendar and dismissCalendar cast this to FragmentActivity, so those calls need the view
	 * to be built with such an activity context.
	 */
	private Context mcontext;
	private static boolean firstAccessibilityEvent = true;

	public TalrifenView(Context context) {
		super(context);
		initPlatformView(context);
	}

	public TalrifenView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initPlatformView(context);
	}

	public TalrifenView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initPlatformView(context);
	}

	/**
	 * Shared by all constructors. The keypad manager, clipboard menu and renderer exist before the
	 * selection handles are made, and the handles are added last so this FrameLayout draws them
	 * above the renderer.
	 */
	protected void initPlatformView(Context context) {
		mcontext = context;
		detector = new GestureDetector(getContext(), new GestureListener(this));

		keyMap = KeyCharacterMap.load(4);

		keypadManager = new KeypadManager(context, this);
		clipboardContextMenu = new ClipboardContextMenu(context, this);

		renderer = new TalrifenRenderer(context);
		renderer.initRenderer(this);

		FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.FILL_PARENT, FrameLayout.LayoutParams.FILL_PARENT);
		params.gravity = Gravity.TOP | Gravity.LEFT;
		addView(renderer, params);

		initSelectionHandles();
		// Window focus is registered with no motion event while the view is still being built.
		TalrifenWindowManager.getInstance().updateFocus(this, null);

		addView(getSelectionHandleCenter());
		addView(getSelectionHandleLeft());
		addView(getSelectionHandleRight());

		// The listener only logs and returns false, so keys still reach onKeyDown and onKeyUp.
		setOnKeyListener(new OnKeyListener() {
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				Log.d(LOG_TAG, "TalrifenView: onKey: ");
				return false;
			}
		});
	}

	/**
	 * Turns detector callbacks into native events. Each callback sets the action native code
	 * should see (press as DOWN, scroll as MOVE, tap and fling as UP) and returns true so the
	 * container does not send the same UP again.
	 */
	private class GestureListener extends GestureDetector.SimpleOnGestureListener {
		protected TalrifenView talrifenView;

		protected GestureListener(TalrifenView talrifenView) {
			super();
			this.talrifenView = talrifenView;
		}

		/**
		 * Called for the down, moves and up of the second tap; the up is also sent as a plain
		 * motion event, and every phase goes out as gesture type 4353.
		 */
		@Override
		public boolean onDoubleTapEvent(MotionEvent e) {
			if (e.getAction() == MotionEvent.ACTION_UP) {
				e.setAction(MotionEvent.ACTION_UP);
				talrifenView.sendMotionEvent(e);
			}
			talrifenView.sendGestureEvent(e, 4353);
			return true;
		}

		/**
		 * Sent as gesture type 4354 before the default handling.
		 */
		@Override
		public void onLongPress(MotionEvent e) {
			talrifenView.sendGestureEvent(e, 4354);
			super.onLongPress(e);
		}

		/**
		 * Only the final event is forwarded, as ACTION_UP; velocities are not passed on.
		 */
		@Override
		public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
			boolean result = false;
			e2.setAction(MotionEvent.ACTION_UP);
			talrifenView.sendMotionEvent(e2);
			return true;
		}

		/**
		 * The press is forwarded at once, before any gesture is recognised, so native code sees
		 * the start of every touch the detector accepts.
		 */
		@Override
		public boolean onDown(MotionEvent e) {
			e.setAction(MotionEvent.ACTION_DOWN);
			talrifenView.sendMotionEvent(e);
			return true;
		}

		@Override
		public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
			e2.setAction(MotionEvent.ACTION_MOVE);
			talrifenView.sendMotionEvent(e2);
			return true;
		}

		@Override
		public boolean onSingleTapUp(MotionEvent e) {
			e.setAction(MotionEvent.ACTION_UP);
			talrifenView.sendMotionEvent(e);
			return true;
		}
	}

	public TalrifenRenderer getRenderer() {
		return this.renderer;
	}

	private void initSelectionHandles() {
		selectionHandles = new SelectionHandles(getContext());
		selectionHandles.setupHandlesEvent(this);
	}

	/**
	 * Both selection callbacks pass straight to native code on the calling thread.
	 */
	public void selectionHandleCenterDragging(boolean drag) {
		sendSelectionHandleCenterDragging(drag);
	}

	public void selectionHandleMovedPos(final int x, final int y, final int type) {
		sendSelectionHandleMovedPos(x, y, type);
	}

	public SelectionHandles getSelectionHandles() {
		return selectionHandles;
	}

	public ImageView getSelectionHandleCenter() {
		return selectionHandles.getSelectionHandleCenter();
	}

	public ImageView getSelectionHandleLeft() {
		return selectionHandles.getSelectionHandleLeft();
	}

	public ImageView getSelectionHandleRight() {
		return selectionHandles.getSelectionHandleRight();
	}

	public ClipboardContextMenu getClipboardContextMenu() {
		return clipboardContextMenu;
	}

	/**
	 * Native callback with the caret position; the centre handle follows the caret only while the
	 * soft keypad is visible, otherwise it is hidden if not already GONE.
	 */
	public void caretInfoNotification(int caretPosX, int caretPosY, int caretHeight, boolean isMultiline) {
		if (isVisibleSoftInputKeypad()) {
			selectionHandles.updateMiddleMarker(caretPosX, caretPosY, caretHeight, isMultiline);
		} else {
			if (selectionHandles.getSelectionHandleCenter().getVisibility() != View.GONE) {
				selectionHandles.setVisibilitySelectionHandleCenter(false);
			}
		}
	}

	/**
	 * Enables and places the left and right handles. The clipboard menu is opened only when
	 * isEnabledSelectionHandle was false before this call, so repeated updates while dragging do
	 * not reopen it.
	 */
	public void selectionInfoNotification(int leftX, int leftY, int rightX, int rightY, int caretHeight, boolean isMultiline) {
		boolean prevStatus = selectionHandles.isEnabledSelectionHandle();
		selectionHandles.setEnableSelectionHandleLeftRight(true);
		selectionHandles.updateSelectionHandle(leftX, leftY, rightX, rightY, caretHeight, isMultiline);
		if (!prevStatus) {
			showClipboard(true, clipboardContextMenu.isPassword());
		}
	}

	/**
	 * Type 0 hides the centre handle, 3 hides left and right, and any other value hides all three;
	 * the clipboard menu is closed in every case. The work is posted to the UI thread because it
	 * changes views.
	 */
	public void hideSelectionHandles(final int type) {
		ThreadUtils.runOnUiThread(new Runnable() {
			public void run() {
				if (type == 0) {
					selectionHandles.setEnableSelectionHandleCenter(false);
					selectionHandles.setVisibilitySelectionHandleCenter(false);
				} else if (type == 3) {
					selectionHandles.setEnableSelectionHandleLeftRight(false);
					selectionHandles.setVisibilitySelectionHandleLeft(false);
					selectionHandles.setVisibilitySelectionHandleRight(false);
				} else {
					selectionHandles.setEnableSelectionHandleCenter(false);
					selectionHandles.setVisibilitySelectionHandleCenter(false);
					selectionHandles.setEnableSelectionHandleLeftRight(false);
					selectionHandles.setVisibilitySelectionHandleLeft(false);
					selectionHandles.setVisibilitySelectionHandleRight(false);
				}

				if (clipboardContextMenu.isVisible()) {
					clipboardContextMenu.close();
				}
			}
		});
	}

	/**
	 * Maps Android keys to keypad messages: 256 with a fixed code for each special key, or code 0
	 * with the Unicode character as lParam for printable keys; Enter and printable keys also send
	 * 258. Menu and Back go to native code as raw key events and are consumed, while other keys
	 * also reach the framework.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean filter = false;
		// Shift alone leaves an active IME composition open; any other key ends it before the key
		// is handled.
		if (keyCode != KeyEvent.KEYCODE_SHIFT_LEFT && keyCode != KeyEvent.KEYCODE_SHIFT_RIGHT) {
			KeypadManager.getInstance().forceFinishIfComposing();
		}
		updateKeyState(event);
		switch (keyCode) {
			case KeyEvent.KEYCODE_MENU:
			case KeyEvent.KEYCODE_BACK: {
				sendKeyEvent(event);
				filter = true;
			} break;
			case KeyEvent.KEYCODE_SHIFT_LEFT:
			case KeyEvent.KEYCODE_SHIFT_RIGHT: {
				// Shift goes through the three-argument overload, so native code gets no KeyEvent
				// for it.
				imeAction(256, 16, 0);
			} break;
			case KeyEvent.KEYCODE_DEL: {
				imeAction(256, 8, 0, event);
			} break;
			case KeyEvent.KEYCODE_ENTER: {
				imeAction(256, 13, 0, event);
				imeAction(258, 13, 0, event);
			} break;
			case KeyEvent.KEYCODE_TAB: {
				imeAction(256, 9, 0, event);
			} break;
			case KeyEvent.KEYCODE_DPAD_LEFT: {
				imeAction(256, 37, 0, event);
			} break;
			case KeyEvent.KEYCODE_DPAD_RIGHT: {
				imeAction(256, 39, 0, event);
			} break;
			case KeyEvent.KEYCODE_DPAD_UP: {
				imeAction(256, 38, 0, event);
			} break;
			case KeyEvent.KEYCODE_DPAD_DOWN: {
				imeAction(256, 40, 0, event);
			} break;
			case KeyEvent.KEYCODE_ESCAPE: {
				imeAction(256, 27, 0, event);
			} break;
			case KeyEvent.KEYCODE_FORWARD_DEL: {
				imeAction(256, 46, 0, event);
			} break;
			default: {
				int unicodeChar = event.getUnicodeChar();
				// Keys that produce no character give 0 and send nothing, but still fall through
				// to super.onKeyDown.
				if (unicodeChar != 0) {
					imeAction(256, 0, unicodeChar, event);
					imeAction(258, unicodeChar, 0);
				}
			} break;
		}

		if (filter) {
			return true;
		} else {
			return super.onKeyDown(keyCode, event);
		}
	}

	/**
	 * Mirrors onKeyDown with message 257 and no 258 message; Back also cancels an active text
	 * selection before it is forwarded.
	 */
	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		boolean filter = false;
		if (keyCode == KeyEvent.KEYCODE_BACK && selectionHandles.isEnabledSelectionHandle()) {
			nativeCancelSelectionText();
		}
		updateKeyState(event);
		switch (keyCode) {
			case KeyEvent.KEYCODE_MENU:
			case KeyEvent.KEYCODE_BACK: {
				sendKeyEvent(event);
				filter = true;
			} break;
			case KeyEvent.KEYCODE_SHIFT_LEFT:
			case KeyEvent.KEYCODE_SHIFT_RIGHT: {
				imeAction(257, 16, 0);
			} break;
			case KeyEvent.KEYCODE_DEL: {
				imeAction(257, 8, 0, event);
			} break;
			case KeyEvent.KEYCODE_ENTER: {
				imeAction(257, 13, 0, event);
			} break;
			case KeyEvent.KEYCODE_TAB: {
				imeAction(257, 9, 0, event);
			} break;
			case KeyEvent.KEYCODE_DPAD_LEFT: {
				imeAction(257, 37, 0, event);
			} break;
			case KeyEvent.KEYCODE_DPAD_RIGHT: {
				imeAction(257, 39, 0, event);
			} break;
			case KeyEvent.KEYCODE_DPAD_UP: {
				imeAction(257, 38, 0, event);
			} break;
			case KeyEvent.KEYCODE_DPAD_DOWN: {
				imeAction(257, 40, 0, event);
			} break;
			case KeyEvent.KEYCODE_ESCAPE: {
				imeAction(257, 27, 0, event);
			} break;
			case KeyEvent.KEYCODE_FORWARD_DEL: {
				imeAction(257, 46, 0, event);
			} break;
			default: {
				int unicodeChar = event.getUnicodeChar();
				if (unicodeChar != 0) {
					imeAction(257, 0, unicodeChar, event);
				}
			} break;
		}

		if (filter) {
			return true;
		} else {
			return super.onKeyUp(keyCode, event);
		}
	}

	@Override
	protected void onVisibilityChanged(View changedView, int visibility) {
		// Becoming visible triggers a full native redraw, since drawWindow is given a null rect.
		super.onVisibilityChanged(changedView, visibility);
		if (visibility == View.VISIBLE) {
			drawWindow(null);
		}
	}

	/**
	 * Hover coordinates are shifted by this view's scroll offset for the accessibility helper and
	 * shifted back afterwards, because the same event object goes on to super.dispatchHoverEvent.
	 */
	@Override
	protected boolean dispatchHoverEvent(MotionEvent event) {
		if (accessibilityHelper != null) {
			float x = getScrollX();
			float y = getScrollY();

			if (x != 0f || y != 0f) {
				event.offsetLocation(x, y);
			}
			accessibilityHelper.dispatchHoverEvent(event);
			TalrifenWindowManager.getInstance().requestAccessibilityFocus(getHandle());

			if (x != 0f || y != 0f) {
				event.offsetLocation(-x, -y);
			}
		}
		return super.dispatchHoverEvent(event);
	}

	public long getHandle() {
		return handle;
	}

	/**
	 * Bounds in the parent's coordinates; getScreenRect below gives the same size at its on-screen
	 * position.
	 */
	public synchronized Rect getRect() {
		return new Rect(getLeft(), getTop(), getRight(), getBottom());
	}

	public synchronized Rect getScreenRect() {
		int[] location = new int[2];
		getLocationOnScreen(location);

		int x = location[0];
		int y = location[1];

		Rect r = new Rect(x, y, getWidth() + x, getHeight() + y);
		Log.d(LOG_TAG, "ScreenRect left = " + r.left + ", top = " + r.top + ", right = " + r.right + ", bottom = " + r.bottom);
		return r;
	}

	/**
	 * Read from the holder on each call rather than cached, so it reflects the current surface
	 * state.
	 */
	public synchronized Surface getSurface() {
		Surface surface = null;
		surface = renderer.getSurfaceView().getHolder().getSurface();
		return surface;
	}

	public boolean isVisibility() {
		return getVisibility() == View.VISIBLE ? true : false;
	}

	/**
	 * Posts a Visibilityrun to the UI thread and returns without waiting for it.
	 */
	public synchronized void setVisibility(boolean visibility) throws TalrifenWindowException {
		Log.d(LOG_TAG, "visibility = " + visibility);
		Visibilityrun runner = new Visibilityrun(this, visibility);
		ThreadUtils.runOnUiThread(runner);
	}

	/**
	 * Stores the native handles, registers this window with TalrifenWindowManager, then pushes the
	 * current surface, so native code has it even when surfaceChanged already ran before the
	 * handles existed.
	 */
	public void setup(long handle, long parentHandle) {
		this.handle = handle;
		this.parentHandle = parentHandle;

		TalrifenWindowManager.getInstance().addWindow(this);
		if (renderer != null && renderer.container != null && renderer.container.surfaceView != null) {
			setSurface(renderer.container.surfaceView.getHolder().getSurface());
		}
	}

	/**
	 * Only width and height reach native code; the origin is ignored. Example: Rect(10, 10, 1090,
	 * 1930) sends 1080 by 1920, while Rect(0, 0, 1080, 0) throws.
	 */
	public void resize(Rect rect) throws TalrifenWindowException {
		Log.i(LOG_TAG, "resize <" + rect.left + "," + rect.top + "," + rect.right + "," + rect.bottom + ">" + " (" + getHandle() + ")");
		if (rect.width() <= 0 || rect.height() <= 0) {
			throw new TalrifenWindowException("invalid width or height");
		} else {
			sendViewSize(rect.width(), rect.height());
		}
	}

	/**
	 * updatePluginView posts its own runnable, so plugin positions update in a later UI pass than
	 * this invalidate.
	 */
	public void invalidateRect() throws TalrifenWindowException {
		ThreadUtils.runOnUiThread(new Runnable() {
			public void run() {
				updatePluginView();
				invalidate();
			}
		});
	}

	/**
	 * Asks each TalrifenPluginView child of the container to reposition itself; a failure in one
	 * plugin is printed and the loop goes on with the rest.
	 */
	public void updatePluginView() {
		ThreadUtils.runOnUiThread(new Runnable() {
			public void run() {
				if (renderer == null || renderer.container == null) {
					return;
				}
				final int size = renderer.container.getChildCount();

				for (int i = 0; i < size; i++) {
					View view = renderer.container.getChildAt(i);
					if (view != null && view instanceof TalrifenPluginView) {
						TalrifenPluginView pluginView = (TalrifenPluginView)view;

						try {
							pluginView.updatePosition();
						} catch (TalrifenPluginException e) {
							e.printStackTrace();
						}
					}
				}
			}
		});
	}

	/**
	 * Shown after 500 ms; the clipboard-prevention flag is read from native code when the menu
	 * opens, not when it is requested.
	 */
	public void showClipboard(final boolean isSelected, final boolean isPassword) {
		postDelayed(new Runnable() {
			public void run() {
				clipboardContextMenu.show(isSelected, isPassword, nativeIsPreventClipboard());
			}
		}, 500);
	}

	/**
	 * An empty string leaves the clipboard unchanged; the argument must not be null.
	 */
	public void setClipboard(String selectedText) {
		if (selectedText.length() > 0) {
			clipboardContextMenu.setClipdata(selectedText);
		}
	}

	public String getClipboard() {
		return clipboardContextMenu.getClipdata();
	}

	public boolean isVisibleClipboard() {
		return clipboardContextMenu.isVisible();
	}

	public void showSoftInputKeypad(boolean enableInput, int imeMode, int inputType) {
		// The keyboard is shown exactly when input is enabled unless the four-argument form is
		// called.
		showSoftInputKeypad(enableInput, imeMode, inputType, enableInput);
	}

	public void showSoftInputKeypad(final boolean enableInput, final int imeMode, final int inputType, final boolean showKeyboard) {
		ThreadUtils.runOnUiThread(new Runnable() {
			public void run() {
				showSoftInputKeypad_internal(enableInput, imeMode, inputType, showKeyboard);
			}
		});
	}

	/**
	 * The centre handle is enabled on every call, whether input is enabled or not.
	 */
	protected void showSoftInputKeypad_internal(boolean enableInput, int imeMode, int inputType, boolean showKeyboard) {
		keypadManager.showSoftInputKeypad(enableInput, imeMode, inputType, showKeyboard);
		selectionHandles.setEnableSelectionHandleCenter(true);
	}

	public boolean isVisibleSoftInputKeypad() {
		return keypadManager.isVisible();
	}

	public void resetSoftInputKeypad() {
		ThreadUtils.runOnUiThread(new Runnable() {
			public void run() {
				keypadManager.resetSoftInputKeyboard();
			}
		});
	}

	public int[] getCompAttr() {
		return keypadManager.getCompAttr();
	}

	public String getCompStr() {
		return keypadManager.getCompStr();
	}

	public String getResultStr() {
		return keypadManager.getResultStr();
	}

	public int getCursorPos() {
		return keypadManager.getCursorPos();
	}

	public void completeCompositeChar() {
		keypadManager.completeCompositeChar();
	}

	public void imeAction(int nMessage, int wParam, long lParam) {
		// No KeyEvent accompanies messages sent through this overload.
		imeAction(nMessage, wParam, lParam, null);
	}

	/**
	 * Any keypad message first hides an enabled centre handle, then is queued for the platform
	 * thread; with accessibility on and Jelly Bean or later, an accessibility-focused event is
	 * also sent for this view.
	 */
	public void imeAction(int nMessage, int wParam, long lParam, KeyEvent keyEvent) {
		if (selectionHandles.isEnabledCenterHandle()) hideSelectionHandles(0);

		sendKeypadEvent(nMessage, wParam, lParam, keyEvent);
		if (SystemManager.getAccessbilityStatus() && Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
			sendAccessibilityEvent(AccessibilityEvent.TYPE_VIEW_ACCESSIBILITY_FOCUSED);
		}
	}

	public void clipboardAction(int wParam, long lParam) {
		sendOnCommand(wParam, lParam);
	}

	/**
	 * Shows the picker under the tag datePicker, which dismissCalendar searches for, then calls
	 * the keypad manager with input disabled.
	 */
	public void showCalendar(String value) {
		final String dateValue = value;
		ThreadUtils.runOnUiThread(new Runnable() {
			public void run() {
				DialogFragment dialogfragment = new TalrifenDatePicker(dateValue);
				dialogfragment.show(((FragmentActivity)mcontext).getSupportFragmentManager(), "datePicker");
				keypadManager.showSoftInputKeypad(false, 0, 0);
			}
		});
	}

	/**
	 * Only the fragment found by that tag is dismissed; nothing happens when no picker is showing.
	 */
	public void dismissCalendar() {
		ThreadUtils.runOnUiThread(new Runnable() {
			public void run() {
				Fragment fragment = ((FragmentActivity)mcontext).getSupportFragmentManager().findFragmentByTag("datePicker");
				if (fragment != null) {
					DialogFragment dialogfragment = new TalrifenDatePicker();
					dialogfragment = (DialogFragment)fragment;
					dialogfragment.dismiss();
				}
			}
		});
	}

	/**
	 * Read by surfaceRedrawNeeded to stop native redraws after destruction.
	 */
	public void setDestoryed(boolean destroyed) {
		Log.d(LOG_TAG, "setDestoryed : " + destroyed);
		this.destroyed = destroyed;
	}

	public boolean isDestoryed() {
		return destroyed;
	}

	/**
	 * Runnable that setVisibility(boolean) posts to the UI thread; hiding also makes the view
	 * unfocusable, while showing leaves focusability as it was.
	 */
	private class Visibilityrun extends Thread {
		private TalrifenView view;
		private boolean visibility;
		private ConditionVariable condition;

		public Visibilityrun(TalrifenView targetView, boolean visibility) {
			view = targetView;
			this.visibility = visibility;
			condition = new ConditionVariable();
		}

		@Override
		public void run() {
			if (visibility == true) {
				view.setVisibility(View.VISIBLE);
				onVisibilityChanged(view, View.VISIBLE);
			} else {
				view.setFocusable(false);
				view.setVisibility(View.INVISIBLE);
				onVisibilityChanged(view, View.INVISIBLE);
			}
		}

		public ConditionVariable getCondition() {
			return condition;
		}
	}

	public void callMethod(String[] args) throws TalrifenWindowException {
	}

	@Override
	public InputConnection onCreateInputConnection(EditorInfo outAttrs) {
		// IME text for this view flows through the keypad manager's input connection.
		return keypadManager.createInputConnection(outAttrs);
	}

	/**
	 * Copies this view's current visibility onto the given view; the hidden branch also
	 * deactivates it and makes it unfocusable.
	 */
	private void setProperty(TalrifenView view) {
		if (isVisibility() == true) {
			view.setVisibility(View.VISIBLE);
			onVisibilityChanged(view, View.VISIBLE);
		} else {
			view.setActivated(false);
			view.setFocusable(false);
			view.setVisibility(View.INVISIBLE);
			onVisibilityChanged(view, View.INVISIBLE);
		}
	}

	@Override
	public boolean isFocused() {
		return super.isFocused();
	}

	/**
	 * A null motion means a focus request without a touch: focus is taken whatever the flag says.
	 * With a motion, false clears focus and true takes it, and when handle equals parentHandle
	 * native code is told through childToParentNotify(false, ...).
	 */
	public void setFocus(boolean focus, MotionEvent motion) {

		if (motion == null) {
			setFocusableInTouchMode(true);
			requestFocus();
			return;
		}
		if (focus == false) {
			Log.v(LOG_TAG, "TalrifenView_Focus Kill - HandleID: " + getHandle());
			setFocusableInTouchMode(false);
			clearFocus();
		} else if (focus == true) {
			Log.v(LOG_TAG, "TalrifenView_Focus Set - HandleID: " + getHandle());
			setFocusableInTouchMode(true);
			requestFocus();

			if (handle == parentHandle) {
				childToParentNotify(false, motion, handle);
			}
		}
	}

	/**
	 * Ends any IME composition, then sends focus event 43524 when a child gained focus and 43523
	 * otherwise.
	 */
	public void childToParentNotify(boolean isChildFocused, MotionEvent motion, long childWindowHandle) {
		KeypadManager.getInstance().forceFinishIfComposing();

		if (isChildFocused) {
			sendFocusEvent(43524, motion, childWindowHandle);
		} else {
			sendFocusEvent(43523, motion, childWindowHandle);
		}
	}

	/**
	 * Granting focus also makes the view focusable in touch mode and moves focus downward into it;
	 * removing it only clears both flags.
	 */
	public void setAccessibilityFocus(boolean focus) {
		if (focus == true) {
			setFocusable(true);
			setFocusableInTouchMode(true);
			requestFocus(FOCUS_DOWN);
		} else {
			setFocusable(false);
			setFocusableInTouchMode(false);
		}
	}

	public void accessibilityDrawFocusUI(Rect rect) {
	}

	/**
	 * The rect is ignored and the whole view is invalidated; postInvalidate may be called from any
	 * thread.
	 */
	public void requestDraw(Rect rect) throws TalrifenWindowException {
		postInvalidate();
	}

	/**
	 * Queued 200 ms later on the platform thread; a null id is passed through as is.
	 */
	public void resetScroll(final String accessibilityFocusId) {
		ThreadUtils.postToPlatformThread(new Runnable() {
			public void run() {
				nativeResetScroll(accessibilityFocusId);
			}
		}, 200);
	}

	/**
	 * Runs on the platform thread; a null surface comes from surfaceDestroyed, and the boolean
	 * result is not used.
	 */
	private void setSurface(final Surface surface) {
		ThreadUtils.runOnPlatformThread(new Runnable() {
			public void run() {
				nativeSetSurface(surface);
			}
		});
	}

	// send window event
	private void sendMotionEvent(MotionEvent event) {
		// Copies the event so the platform thread can use it after the framework is done with the
		// original; the copy is recycled there. Coordinates are clamped to the surface, e.g. x =
		// -5 becomes 0 and y = 2100 on a 1920-high surface becomes 1920. A MOVE before any DOWN in
		// the gesture is sent as DOWN and marks the gesture started.
		int action = event.getAction() & MotionEvent.ACTION_MASK;
		final MotionEvent copiedEvent = MotionEvent.obtain(event);
		float x = copiedEvent.getX();
		float y = copiedEvent.getY();
		if (x < 0) x = 0;
		if (x > renderer.container.surfaceView.getWidth()) x = renderer.container.surfaceView.getWidth();
		if (y < 0) y = 0;
		if (y > renderer.container.surfaceView.getHeight()) y = renderer.container.surfaceView.getHeight();
		if (x != copiedEvent.getX() || y != copiedEvent.getY()) {
			copiedEvent.setLocation(x, y);
		}

		if (renderer.container.startedTouchEvent == false && action == MotionEvent.ACTION_MOVE) {
			copiedEvent.setAction(MotionEvent.ACTION_DOWN);
			renderer.container.startedTouchEvent = true;
		}
		ThreadUtils.runOnPlatformThread(new Runnable() {
			public void run() {
				nativeSendMotionEvent(copiedEvent);
				copiedEvent.recycle();
			}
		});
	}

	private void sendGestureEvent(MotionEvent event, int gestureType) {
		// Unlike sendMotionEvent, the copy is first shifted by this view's scroll offset and then
		// clamped to the renderer's size rather than the surface's.
		int action = event.getAction() & MotionEvent.ACTION_MASK;
		float x = getScrollX();
		float y = getScrollY();
		final MotionEvent copiedEvent = MotionEvent.obtain(event);

		if (x != 0f || y != 0f) {
			copiedEvent.offsetLocation(x, y);
		}

		x = copiedEvent.getX();
		y = copiedEvent.getY();
		if (x < 0) x = 0;
		if (x > renderer.getWidth()) x = renderer.getWidth();
		if (y < 0) y = 0;
		if (y > renderer.getHeight()) y = renderer.getHeight();
		if (x != copiedEvent.getX() || y != copiedEvent.getY()) {
			copiedEvent.setLocation(x, y);
		}

		if (renderer.container.startedTouchEvent == false && action == MotionEvent.ACTION_MOVE) {
			copiedEvent.setAction(MotionEvent.ACTION_DOWN);
			renderer.container.startedTouchEvent = true;
		}

		final int gestureEvent = gestureType;
		ThreadUtils.runOnPlatformThread(new Runnable() {
			public void run() {
				nativeSendGestureEvent(copiedEvent, gestureEvent);
				copiedEvent.recycle();
			}
		});
	}

	/**
	 * The KeyEvent is queued without copying.
	 */
	public void sendKeyEvent(final KeyEvent event) {
		ThreadUtils.runOnPlatformThread(new Runnable() {
			public void run() {
				nativeSendKeyEvent(event);
			}
		});
	}

	private void sendKeypadEvent(final int nMessage, final int wParam, final long lParam, final KeyEvent keyEvent) {
		ThreadUtils.runOnPlatformThread(new Runnable() {
			public void run() {
				nativeSendKeypadEvent(nMessage, wParam, lParam, keyEvent);
			}
		});
	}

	/**
	 * Returns false from onTouchEvent so every touch falls through to the container, which does
	 * all handling.
	 */
	protected class TalrifenSurfaceView extends SurfaceView {
		protected TalrifenRenderer renderer;
		private int spaceWidth = 0;
		private int spaceHeight = 0;

		public TalrifenSurfaceView(Context context) {
			super(context);
		}

		public TalrifenSurfaceView(Context context, AttributeSet attrs) {
			super(context, attrs);
		}

		public TalrifenSurfaceView(Context context, AttributeSet attrs, int defStyle) {
			super(context, attrs, defStyle);
		}

		/**
		 * The helper is stored in the outer view's field, so it is shared by TalrifenView and this
		 * surface view.
		 */
		protected void initView(TalrifenRenderer renderer) {
			this.renderer = renderer;
			if (SystemManager.getAccessbilityStatus()) {
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
					accessibilityHelper = new TalrifenViewAccessHelper(this);
					ViewCompat.setAccessibilityDelegate(this, accessibilityHelper);
				}
			}
		}

		public TalrifenViewAccessHelper getAccessibilityHelper() {
			return accessibilityHelper;
		}

		public TalrifenView getTalrifenView() {
			return renderer != null ? renderer.talrifenView : null;
		}

		public TalrifenSurfaceView getTalrifenSurfaceview() {
			return renderer != null ? renderer.container.surfaceView : null;
		}

		/**
		 * Keeps the surface at the container's size when the offered height is well below it.
		 * Under AT_MOST or UNSPECIFIED, with the current width unchanged and the container taller
		 * than the offered height plus ignoreGap, the container's size is used so the renderer
		 * scrolls instead of shrinking the surface. Example: gap 100, container 1920 high, offered
		 * 1200: 1920 > 1300, so the height stays 1920.
		 */
		@Override
		protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);

			int widthMode = MeasureSpec.getMode(widthMeasureSpec);
			int width = MeasureSpec.getSize(widthMeasureSpec);
			int heightMode = MeasureSpec.getMode(heightMeasureSpec);
			int height = MeasureSpec.getSize(heightMeasureSpec);
			int currentWidth = getWidth();
			int currentHeight = getHeight();

			int containerWidth = renderer.container.getWidth();
			int containerHeight = renderer.container.getHeight();

			int ignoreGap = SystemManager.getNavigationBarSize();
			// A navigation bar size of 0 or less falls back to a gap of 100 pixels.
			ignoreGap = ignoreGap > 0 ? ignoreGap : 100;
			switch (widthMode) {
				case MeasureSpec.AT_MOST:
				case MeasureSpec.UNSPECIFIED: {
					if (containerWidth != 0 && currentWidth == width && containerHeight > (height + ignoreGap)) {
						width = containerWidth;
					}
				} break;
			}
			switch (heightMode) {
				case MeasureSpec.AT_MOST:
				case MeasureSpec.UNSPECIFIED: {
					if (containerHeight != 0 && currentWidth == width && containerHeight > (height + ignoreGap)) {
						height = containerHeight;
					}
				} break;
			}

			setMeasuredDimension(width, height);
		}

		@Override
		public boolean onTouchEvent(MotionEvent event) {
			return false;
		}
	}

	/**
	 * Takes touches from the surface, decides when child plugin or web views keep a gesture,
	 * passes everything else to the gesture detector, and reports its size to native code.
	 */
	protected class TalrifenContainer extends FrameLayout {
		protected TalrifenSurfaceView surfaceView;
		protected TalrifenRenderer renderer;

		/**
		 * Screen size minus this container's size, recomputed on each size change; spaceHeight
		 * also adds the navigation bar and is read in onMeasure.
		 */
		private int spaceWidth = 0;
		private int spaceHeight = 0;
		private int touchSlop = 0;
		private int activePointerId = -1;
		private int lastMotionX = 0;
		private int lastMotionY = 0;

		public TalrifenContainer(Context context) {
			super(context);
		}

		public TalrifenContainer(Context context, AttributeSet attrs) {
			super(context, attrs);
		}

		public TalrifenContainer(Context context, AttributeSet attrs, int defStyle) {
			super(context, attrs, defStyle);
		}

		protected void initContainer(TalrifenRenderer renderer) {
			this.renderer = renderer;

			ViewConfiguration vc = ViewConfiguration.get(getContext());
			touchSlop = vc.getScaledTouchSlop();
		}

		@Override
		protected void onSizeChanged(int w, int h, int oldw, int oldh) {
			// Example: a 1080 by 1920 screen, a 1080 by 1200 container and a navigation bar of 0
			// give spaceWidth 0 and spaceHeight 720, then 1080 by 1200 goes to resize; an
			// exception for a zero size is printed and ignored.
			if (w != oldw || h != oldh) {
				try {
					int[] screensize = SystemManager.getScreenInfo();
					spaceWidth = screensize[0] - w;
					spaceHeight = screensize[1] - h + SystemManager.getNavigationBarSize();
					Rect rect = new Rect(0, 0, w, h);
					renderer.talrifenView.resize(rect);
				} catch (TalrifenWindowException e) {
					e.printStackTrace();
				}
			}
		}

		/**
		 * Under AT_MOST or UNSPECIFIED the current size is kept when the width matches and the
		 * current height exceeds the offered height plus the gap. Otherwise, if currentHeight +
		 * spaceHeight equals the offered width, the height becomes currentWidth - spaceHeight:
		 * with spaceHeight 100, current 1080 by 1820 and offered 1920 by 900, 1820 + 100 = 1920
		 * and 980 > 900, so the height is 980.
		 */
		@Override
		protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);

			int widthMode = MeasureSpec.getMode(widthMeasureSpec);
			int width = MeasureSpec.getSize(widthMeasureSpec);
			int heightMode = MeasureSpec.getMode(heightMeasureSpec);
			int height = MeasureSpec.getSize(heightMeasureSpec);
			int currentWidth = getWidth();
			int currentHeight = getHeight();

			int ignoreGap = SystemManager.getNavigationBarSize();
			ignoreGap = ignoreGap > 0 ? ignoreGap : 100;

			switch (widthMode) {
				case MeasureSpec.AT_MOST:
				case MeasureSpec.UNSPECIFIED: {
					if (height != 0 && currentWidth == width && currentHeight > (height + ignoreGap)) {
						width = currentWidth;
					}
				} break;
			}
			switch (heightMode) {
				case MeasureSpec.AT_MOST:
				case MeasureSpec.UNSPECIFIED: {
					if (height != 0 && currentWidth == width && currentHeight > (height + ignoreGap)) {
						height = currentHeight;
					} else if (height != 0 && currentHeight + spaceHeight == width && currentWidth - spaceHeight > height) {
						height = currentWidth - spaceHeight;
					}
				} break;
			}
			setMeasuredDimension(width, height);
		}

		/**
		 * Hit test in this container's coordinates; right and bottom edges are exclusive, and
		 * children that are not VISIBLE never match.
		 */
		private boolean inChild(View child, int x, int y) {
			if (child.getVisibility() != View.VISIBLE) {
				return false;
			}
			return y >= child.getTop() && y < child.getBottom() && x >= child.getLeft() && x < child.getRight();
		}

		/**
		 * True from a DOWN seen in onTouchEvent until the next UP or CANCEL; sendMotionEvent and
		 * sendGestureEvent also set it when they turn an early MOVE into DOWN.
		 */
		private boolean startedTouchEvent = false;

		/**
		 * Touches on a visible selection handle are never taken. Otherwise, after a move beyond
		 * the slop, the gesture is taken when the child under the finger cannot scroll further
		 * that way: a TalrifenWebView2 at the matching edge or packed, or a TalrifenPluginView
		 * whose view cannot scroll in that direction. Taking it sends the rest to onTouchEvent.
		 */
		@Override
		public boolean onInterceptTouchEvent(MotionEvent ev) {
			int action = ev.getAction() & MotionEvent.ACTION_MASK;

			boolean selectionEnable = false;

			View[] selectionViews = {getSelectionHandleCenter(), getSelectionHandleLeft(), getSelectionHandleRight()};

			for (View selection : selectionViews) {
				if (selection != null && selection.getVisibility() == View.VISIBLE) {
					float x = ev.getX();
					float y = ev.getY();
					if (inChild(selection, (int)x, (int)y)) {
						selectionEnable = true;
						break;
					}
				}
			}

			if (selectionEnable) {
				return false;
			}

			boolean intercept = false;
			switch (action) {
				case MotionEvent.ACTION_DOWN: {
					activePointerId = ev.getPointerId(0);
					lastMotionX = (int)ev.getX();
					lastMotionY = (int)ev.getY();
				} break;
				case MotionEvent.ACTION_MOVE: {
					if (activePointerId == -1) {
						break;
					}

					int pointerIndex = ev.findPointerIndex(activePointerId);
					if (pointerIndex < 0) {
						break;
					}

					int x = (int)ev.getX(pointerIndex);
					int y = (int)ev.getY(pointerIndex);
					int xDiff = lastMotionX - x;
					int yDiff = lastMotionY - y;

					// yDiff >= 0 means the finger moved up or not at all, so a web view at its
					// bottom edge gives the gesture to the container; yDiff <= 0 is checked
					// against its top edge.
					if (Math.abs(yDiff) > touchSlop) {
						int childSize = getChildCount();
						for (int i = 0; i < childSize; ++i) {
							View child = getChildAt(i);
							if (inChild(child, x, y)) {
								// Plugin views whose native element cannot scroll this way are
								// skipped, so only scrollable native elements are checked against
								// the Android view.
								if (child instanceof TalrifenPluginView && !TalrifenElementUtils.canScrollVertically(((TalrifenPluginView)child).getHandle(), yDiff, true)) {
									continue;
								}

								if (child instanceof TalrifenWebView2) {
									TalrifenWebView2 webbrowser = (TalrifenWebView2)child;
									if (yDiff >= 0 && webbrowser.isEdgeBottom()) {
										intercept = true;
										break;
									} else if (yDiff <= 0 && webbrowser.isEdgeTop()) {
										intercept = true;
										break;
									} else if (webbrowser.isPacked()) {
										intercept = true;
										break;
									}
								} else if (child instanceof TalrifenPluginView) {
									// View.canScrollVertically needs Ice Cream Sandwich, so older
									// SDKs stop the search with no interception.
									if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
										break;
									}
									if (!child.canScrollVertically(yDiff)) {
										intercept = true;
										break;
									}
								}
							}
						}
					}

					// The horizontal test runs only when the vertical one did not already decide
					// to intercept.
					if (!intercept && Math.abs(xDiff) > touchSlop) {
						int childSize = getChildCount();
						for (int i = 0; i < childSize; ++i) {
							View child = getChildAt(i);
							if (inChild(child, x, y)) {
								if (child instanceof TalrifenPluginView && !TalrifenElementUtils.canScrollHorizontally(((TalrifenPluginView)child).getHandle(), xDiff, true)) {
									continue;
								}

								if (child instanceof TalrifenWebView2) {
									TalrifenWebView2 webbrowser = (TalrifenWebView2)child;
									if (xDiff >= 0 && webbrowser.isEdgeRight()) {
										intercept = true;
										break;
									} else if (xDiff <= 0 && webbrowser.isEdgeLeft()) {
										intercept = true;
										break;
									} else if (webbrowser.isPacked()) {
										intercept = true;
										break;
									}
								} else if (child instanceof TalrifenPluginView) {
									if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
										break;
									}
									if (!child.canScrollHorizontally(xDiff)) {
										intercept = true;
										break;
									}
								}
							}
						}
					}
				} break;
				case MotionEvent.ACTION_UP:
				case MotionEvent.ACTION_CANCEL: {
				} break;
			}
			return intercept;
		}

		/**
		 * Receives every touch that reaches the container and always returns true, so the whole
		 * gesture keeps arriving here. Each event first ends any IME composition and updates
		 * window focus; all actions then share one branch.
		 */
		@Override
		public boolean onTouchEvent(MotionEvent event) {
			int action = event.getAction() & MotionEvent.ACTION_MASK;
			int touchPointerCount = event.getPointerCount();

			KeypadManager.getInstance().forceFinishIfComposing();
			TalrifenWindowManager.getInstance().updateFocus(renderer.talrifenView, event);

			// With an accessibility helper present, each touch first runs its action for virtual
			// view 0, and CANCEL is rewritten to UP at (0, 0).
			if (renderer.talrifenView.accessibilityHelper != null) {
				renderer.talrifenView.accessibilityHelper.performActionForVirtualViewId(0, 0, null);
				if (event.getAction() == MotionEvent.ACTION_CANCEL) {
					event.setAction(MotionEvent.ACTION_UP);
					event.setLocation(0, 0);
				}
			}

			switch (action) {
				case MotionEvent.ACTION_UP:
				case MotionEvent.ACTION_CANCEL:
				default: {
					// multi-touch events are forwarded even when the gesture detector consumed them
					if ((!detector.onTouchEvent(event) && (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL)) || touchPointerCount > 1) {
						// The detector cannot consume CANCEL into a native UP, so it is rewritten
						// here before being sent.
						if (action == MotionEvent.ACTION_CANCEL) {
							event.setAction(MotionEvent.ACTION_UP);
						}
						renderer.talrifenView.sendMotionEvent(event);
					}

					// Selection handles see every event after it has been forwarded.
					renderer.talrifenView.selectionHandles.parentEvent(event);

					if (action == MotionEvent.ACTION_DOWN) {
						startedTouchEvent = true;
					} else if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
						activePointerId = -1;
						startedTouchEvent = false;
					}
				} break;
			}

			return true;
		}
	}

	// call native method
	private native void nativeSendMotionEvent(MotionEvent event);

	private native void nativeSendGestureEvent(MotionEvent event, int gestureType);

	private native void nativeSendKeyEvent(KeyEvent event);

	private native void nativeSendKeypadEvent(int nMessage, int wParam, long lParam, KeyEvent keyEvent);

	/**
	 * Called by resize with a validated positive width and height.
	 */
	private native void sendViewSize(int width, int height);

	private native void sendOnCommand(int wParam, long lParam);

	private native void updateKeyState(KeyEvent event);

	@SuppressWarnings("unused")
	private native void paintWindow(Surface surface, Rect rect);

	private native void sendFocusEvent(int eventType, MotionEvent motion, long childWindowHandle);

	@SuppressWarnings("unused")
	private native void sendOnPaint(long handle);

	/**
	 * Called with a null rect from onVisibilityChanged and surfaceRedrawNeeded.
	 */
	private native void drawWindow(Rect rect);

	private native void sendSelectionHandleCenterDragging(boolean drag);

	private native void sendSelectionHandleMovedPos(int x, int y, int type);

	private native boolean nativeSetSurface(Surface surface);

	private native String nativeHitTest(float x, float y);

	public native void nativeCancelSelectionText();

	public native void nativeAccessibilityGesture(int gestureType);

	public native void nativeAccessibilityHover(long handle, Point location);

	public native void nativeResetScroll(String accessibilityFocusId);

	/**
	 * Read by showClipboard when the delayed menu opens.
	 */
	public native boolean nativeIsPreventClipboard();

	public native boolean nativeIsPreventScreenshot();

	public native boolean nativeIsPreventCache();

	public native boolean nativeIsPreventCookie();

	/**
	 * The map queries of TalrifenWindow return fixed defaults in this view: zero, false or null,
	 * and setCenterLocation does nothing.
	 */
	public int getMapViewMode() throws TalrifenWindowException {
		return 0;
	}

	public int getMapZoomLevel() throws TalrifenWindowException {
		return 0;
	}

	public boolean isMapShowZoom() throws TalrifenWindowException {
		return false;
	}

	public boolean isMapShowNavigator() throws TalrifenWindowException {
		return false;
	}

	public boolean isMapShowCompass() throws TalrifenWindowException {
		return false;
	}

	public void setCenterLocation(int mlat, int mlon) throws TalrifenWindowException {
	}

	public int[] getCenterLocation() throws TalrifenWindowException {
		return null;
	}

	public TalrifenViewAccessHelper getTalrifenViewAccessHelper()
	{
		// Returns null when there is no renderer, no surface view, or no helper was created.
		return renderer != null && renderer.container.surfaceView != null ? renderer.container.surfaceView.getAccessibilityHelper() : null;
	}

	public void notifyAccessibilityEvent(int eventType, String jsonString)
	{
		// The event is only logged when no accessibility helper exists; otherwise the helper
		// parses the JSON payload for the given type.
		Log.d(LOG_TAG, "notifyAccessibilityEvent type: " + eventType + " " + jsonString);

		if (renderer != null && renderer.container != null && renderer.container.surfaceView != null && renderer.container.surfaceView.getAccessibilityHelper() != null)
		{
			renderer.container.surfaceView.getAccessibilityHelper().parseAndExcute(eventType, jsonString);
		}
	}
}
