package com.talrifen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DatePickerDialog;
import android.content.Context;
import android.graphics.Rect;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceView;
import android.view.View;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityManager;
import android.view.accessibility.AccessibilityNodeInfo;
import android.view.accessibility.AccessibilityNodeProvider;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.widget.Button;
import android.widget.PopupWindow;

import com.talrifen.view.TalrifenView;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.Calendar;

/** What the main TalrifenView passes from the user to the engine, and the popups it shows. */
public class InputTest extends EngineTestCase {

	/** Starts the runtime and lets the engine make its main window, as it does first. */
	private TalrifenView mainWindow() throws Exception {
		return startRuntime().createPlatformView(1, 0, new Rect(0, 0, 320, 470), true);
	}

	private static MotionEvent touch(long down, int action, float x, float y) {
		return MotionEvent.obtain(down, SystemClock.uptimeMillis(), action, x, y, 0);
	}

	@Test
	public void touchesAndGesturesReachTheEngine() throws Exception {
		TalrifenView view = mainWindow();
		assertEquals("the laid-out size", "sendViewSize 320 470", awaitEngine("sendViewSize"));
		clearEngine();
		long t = SystemClock.uptimeMillis();
		view.dispatchTouchEvent(touch(t, MotionEvent.ACTION_DOWN, 50, 60));
		view.dispatchTouchEvent(touch(t, MotionEvent.ACTION_MOVE, 80, 90));
		view.dispatchTouchEvent(touch(t, MotionEvent.ACTION_CANCEL, 80, 90));
		assertTrue(waitFor(() -> engine("nativeSendMotionEvent").size() + engine("nativeSendGestureEvent").size() >= 3));

		clearEngine();
		idle(1000);
		t = SystemClock.uptimeMillis();
		view.dispatchTouchEvent(touch(t, MotionEvent.ACTION_DOWN, 50, 60));
		view.dispatchTouchEvent(touch(t, MotionEvent.ACTION_UP, 50, 60));
		idle(50);
		long t2 = SystemClock.uptimeMillis();
		view.dispatchTouchEvent(touch(t2, MotionEvent.ACTION_DOWN, 52, 61));
		view.dispatchTouchEvent(touch(t2, MotionEvent.ACTION_UP, 52, 61));
		assertNotNull(awaitEngine("nativeSendGestureEvent 4353"));

		idle(1000);
		view.dispatchTouchEvent(touch(SystemClock.uptimeMillis(), MotionEvent.ACTION_DOWN, 100, 100));
		idle(1000);
		assertNotNull(awaitEngine("nativeSendGestureEvent 4354"));
	}

	@Test
	public void keysBecomeKeyEventsOrImeActions() throws Exception {
		TalrifenView view = mainWindow();
		clearEngine();
		assertTrue(view.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
		assertNotNull(awaitEngine("nativeSendKeyEvent"));
		view.onKeyDown(KeyEvent.KEYCODE_ENTER, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
		view.onKeyDown(KeyEvent.KEYCODE_DEL, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DEL));
		view.onKeyDown(KeyEvent.KEYCODE_SHIFT_LEFT, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_SHIFT_LEFT));
		assertTrue(waitFor(() -> engine("nativeSendKeypadEvent").size() >= 4));
		assertEquals("nativeSendKeypadEvent 256 13 0", engine("nativeSendKeypadEvent").get(0));
		assertEquals("nativeSendKeypadEvent 258 13 0", engine("nativeSendKeypadEvent").get(1));
		assertEquals("nativeSendKeypadEvent 256 8 0", engine("nativeSendKeypadEvent").get(2));
		assertEquals("nativeSendKeypadEvent 256 16 0", engine("nativeSendKeypadEvent").get(3));
	}

	@Test
	public void theSoftKeypadSendsCommittedAndComposedText() throws Exception {
		// The device's keyboard, as a device names it.
		Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(),
				Settings.Secure.DEFAULT_INPUT_METHOD, "com.example.keyboard/.Ime");
		TalrifenView view = mainWindow();
		view.showSoftInputKeypad(true, 0, 0, true);
		idle(10);
		InputConnection input = view.onCreateInputConnection(new EditorInfo());
		clearEngine();
		input.commitText("a", 1);
		assertTrue(waitFor(() -> !engine("nativeSendKeypadEvent 258 97").isEmpty()));
		clearEngine();
		input.setComposingText("ㅎ", 1);
		assertTrue(waitFor(() -> !engine("nativeSendKeypadEvent 269").isEmpty() || !engine("nativeSendKeypadEvent 271").isEmpty()));
		assertTrue(waitFor(() -> engine("nativeSendKeypadEvent").size() >= 4));
		assertEquals("nativeSendKeypadEvent 269 0 0", engine("nativeSendKeypadEvent").get(1));
		assertEquals("a composition string with its attributes", "nativeSendKeypadEvent 271 0 24", engine("nativeSendKeypadEvent").get(2));
		assertEquals("ㅎ", view.getCompStr());
		view.resetSoftInputKeypad();
		idle(10);
	}

	@Test
	public void selectionHandlesFollowTheEngineAndReportDrags() throws Exception {
		TalrifenView view = mainWindow();
		view.showSoftInputKeypad(true, 0, 0, true);
		idle(10);
		// The soft keypad takes 300 px of the window: the root stands taller than the visible frame.
		View root = view.getRootView();
		root.layout(0, 0, root.getWidth(), root.getHeight() + 300);
		fromEngineThread(() -> view.caretInfoNotification(40, 30, 20, false));
		fromEngineThread(() -> view.selectionInfoNotification(20, 60, 120, 70, 20, false));
		idle(10);
		View center = view.getSelectionHandleCenter();
		View left = view.getSelectionHandleLeft();
		View right = view.getSelectionHandleRight();
		assertEquals(View.VISIBLE, center.getVisibility());
		assertEquals(50f, center.getY(), 0);
		assertEquals(View.VISIBLE, left.getVisibility());
		assertEquals(80f, left.getY(), 0);
		assertEquals(View.VISIBLE, right.getVisibility());
		assertEquals(120f, right.getX(), 0);
		assertEquals(90f, right.getY(), 0);
		assertTrue(left.getWidth() > 0);
		clearEngine();
		long t = SystemClock.uptimeMillis();
		left.dispatchTouchEvent(touch(t, MotionEvent.ACTION_DOWN, 11, 11));
		left.dispatchTouchEvent(touch(t, MotionEvent.ACTION_MOVE, 30, 11));
		left.dispatchTouchEvent(touch(t, MotionEvent.ACTION_UP, 30, 11));
		assertTrue(awaitEngine("sendSelectionHandleMovedPos").matches("sendSelectionHandleMovedPos \\d+ \\d+ 1"));
		view.hideSelectionHandles(3);
		idle(10);
		assertEquals(View.GONE, view.getSelectionHandleLeft().getVisibility());
	}

	/** Runs a call as the engine makes it, on its own thread. */
	private static void fromEngineThread(Runnable call) throws InterruptedException {
		Thread engine = new Thread(call);
		engine.start();
		engine.join();
	}

	@Test
	public void theClipboardMenuSendsItsCommands() throws Exception {
		TalrifenView view = mainWindow();
		view.setClipboard("copied text");
		assertEquals("copied text", view.getClipboard());

		view.selectionInfoNotification(20, 60, 120, 60, 20, false);
		idle(600);
		PopupWindow menu = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		assertNotNull(menu);
		assertTrue(menu.isShowing());
		clearEngine();
		find(menu.getContentView(), Button.class, "Copy").performClick();
		assertNotNull(awaitEngine("sendOnCommand 40005 0"));
		assertNotNull(awaitEngine("nativeCancelSelectionText"));
		assertFalse(menu.isShowing());
	}

	@Test
	public void theDatePickerSendsThePickedDate() throws Exception {
		TalrifenView view = mainWindow();
		view.showCalendar("2026-12-16");
		idle(10);
		DatePickerDialog dialog = (DatePickerDialog) ShadowDialog.getLatestDialog();
		assertEquals(2026, dialog.getDatePicker().getYear());
		assertEquals(11, dialog.getDatePicker().getMonth());
		assertEquals(16, dialog.getDatePicker().getDayOfMonth());
		clearEngine();
		dialog.updateDate(2026, 11, 24);
		dialog.getButton(DatePickerDialog.BUTTON_POSITIVE).performClick();
		idle(10);
		assertEquals("SendPopupUIEvent _setValue 20261224", awaitEngine("SendPopupUIEvent"));

		view.showCalendar("null");
		idle(10);
		Calendar today = Calendar.getInstance();
		assertEquals(today.get(Calendar.YEAR), ((DatePickerDialog) ShadowDialog.getLatestDialog()).getDatePicker().getYear());
		view.dismissCalendar();
		idle(10);
		assertNull(runtime.get().getSupportFragmentManager().findFragmentByTag("datePicker"));
	}

	@Test
	public void talkBackReadsTheEnginesNodesAndSendsItsActions() throws Exception {
		AccessibilityManager am = (AccessibilityManager) RuntimeEnvironment.getApplication().getSystemService(Context.ACCESSIBILITY_SERVICE);
		shadowOf(am).setEnabled(true);
		shadowOf(am).setTouchExplorationEnabled(true);
		TalrifenView view = mainWindow();
		SurfaceView surface = find(view, SurfaceView.class, null);
		clearEngine();
		MotionEvent hover = MotionEvent.obtain(0, 0, MotionEvent.ACTION_HOVER_MOVE, 40, 50, 0);
		hover.setSource(InputDevice.SOURCE_TOUCHSCREEN);
		view.dispatchGenericMotionEvent(hover);
		assertEquals("hitTest 1 0", awaitEngine("hitTest"));

		// The engine reports its node 77 focused; TalkBack reads it, focuses and clicks it.
		view.notifyAccessibilityEvent(AccessibilityEvent.TYPE_VIEW_FOCUSED, "{\"handle\":77,\"text\":\"Saved\"}");
		AccessibilityNodeProvider provider = surface.getAccessibilityNodeProvider();
		assertEquals("", provider.createAccessibilityNodeInfo(0).getContentDescription().toString());
		assertTrue(provider.performAction(0, AccessibilityNodeInfo.ACTION_ACCESSIBILITY_FOCUS, null));
		clearEngine();
		assertTrue(provider.performAction(0, AccessibilityNodeInfo.ACTION_CLICK, null));
		assertEquals("nativeAccessibilityHover 77", awaitEngine("nativeAccessibilityHover"));
		assertEquals("nativeAccessibilityGesture 0", awaitEngine("nativeAccessibilityGesture"));
		assertFalse("a node the engine never named", provider.performAction(5, AccessibilityNodeInfo.ACTION_CLICK, null));
	}
}
