package com.talrifen.view;

import android.graphics.Point;
import android.graphics.Rect;
import android.os.Bundle;
import android.support.v4.view.accessibility.AccessibilityNodeInfoCompat;
import android.support.v4.view.accessibility.AccessibilityNodeProviderCompat;
import android.support.v4.widget.ExploreByTouchHelper;
import android.view.View;

import com.talrifen.util.Log;
import com.talrifen.util.TalrifenElementUtils;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * TalkBack support for the surface the engine draws: the engine's accessible nodes become virtual
 * views. A virtual view id is the node's index in the list read from the engine.
 */
public class TalrifenViewAccessHelper extends ExploreByTouchHelper {
	private static final String LOG_TAG = "TalrifenViewAccessHelper";

	private final View host;
	private final List<Long> nodes = new ArrayList<Long>();
	private boolean restoreEditFocus = false;

	public TalrifenViewAccessHelper(View host) {
		super(host);
		this.host = host;
	}

	private TalrifenView getMainView() {
		return ((TalrifenView.TalrifenSurfaceView) host).getMainView();
	}

	private long getWindowHandle() {
		TalrifenView view = getMainView();
		return view != null ? view.getHandle() : 0;
	}

	private int toId(long handle) {
		if (handle == 0) {
			return INVALID_ID;
		}
		int id = nodes.indexOf(handle);
		if (id < 0) {
			nodes.add(handle);
			id = nodes.size() - 1;
		}
		return id;
	}

	private long toHandle(int id) {
		return id >= 0 && id < nodes.size() ? nodes.get(id) : 0;
	}

	public boolean performActionForVirtualViewId(int virtualViewId, int action, Bundle args) {
		AccessibilityNodeProviderCompat provider = getAccessibilityNodeProvider(host);
		return provider != null && provider.performAction(virtualViewId, action, args);
	}

	/** Handles an event the engine sends about one of its nodes: {"handle": node, "text": announcement}. */
	public void parseAndExcute(int eventType, String json) {
		try {
			JSONObject event = new JSONObject(json);
			int id = toId(event.optLong("handle", 0));
			if (event.has("text")) {
				host.announceForAccessibility(event.getString("text"));
			}
			if (id != INVALID_ID) {
				sendEventForVirtualView(id, eventType);
			} else {
				invalidateRoot();
			}
		} catch (JSONException e) {
			Log.e(LOG_TAG, "invalid accessibility event: " + json, e);
		}
	}

	/** Moves accessibility focus to the engine's focused element; with restoreEditFocus, keyboard focus too. */
	public void requestAccessibilityFocus() {
		int id = requestAccessibilityFocusOnly();
		if (restoreEditFocus && id != INVALID_ID) {
			requestKeyboardFocusForVirtualView(id);
		}
		restoreEditFocus = false;
	}

	public int requestAccessibilityFocusOnly() {
		int id = toId(TalrifenElementUtils.getFocusedElementHandle(getWindowHandle()));
		if (id != INVALID_ID) {
			performActionForVirtualViewId(id, AccessibilityNodeInfoCompat.ACTION_ACCESSIBILITY_FOCUS, null);
		}
		return id;
	}

	/** Lets the engine scroll back to the accessibility-focused element. */
	public void resetScroll() {
		TalrifenView view = getMainView();
		long handle = toHandle(getAccessibilityFocusedVirtualViewId());
		if (view != null && handle != 0) {
			view.resetScroll(TalrifenElementUtils.getElementId(handle));
		}
	}

	public void setRestoreEditFocus(boolean restore) {
		restoreEditFocus = restore;
	}

	@Override
	protected int getVirtualViewAt(float x, float y) {
		long window = getWindowHandle();
		return toId(TalrifenElementUtils.hitTest(window, 0, new Point((int) x, (int) y)));
	}

	@Override
	protected void getVisibleVirtualViews(List<Integer> virtualViewIds) {
		for (Long node : TalrifenElementUtils.getAccessibilityNodes(getWindowHandle())) {
			if (TalrifenElementUtils.isRealVisible(node)) {
				virtualViewIds.add(toId(node));
			}
		}
	}

	@Override
	protected void onPopulateNodeForVirtualView(int virtualViewId, AccessibilityNodeInfoCompat node) {
		long handle = toHandle(virtualViewId);
		Rect bounds = handle != 0 ? TalrifenElementUtils.getBoundRect(handle) : null;
		node.setBoundsInParent(bounds != null ? bounds : new Rect());
		String elementId = handle != 0 ? TalrifenElementUtils.getElementId(handle) : null;
		node.setContentDescription(elementId != null ? elementId : "");
		node.setEnabled(handle != 0 && TalrifenElementUtils.isEnable(handle));
		node.addAction(AccessibilityNodeInfoCompat.ACTION_CLICK);
	}

	@Override
	protected boolean onPerformActionForVirtualView(int virtualViewId, int action, Bundle arguments) {
		long handle = toHandle(virtualViewId);
		TalrifenView view = getMainView();
		if (action != AccessibilityNodeInfoCompat.ACTION_CLICK || handle == 0 || view == null) {
			return false;
		}
		Rect bounds = TalrifenElementUtils.getBoundRect(handle);
		view.nativeAccessibilityHover(handle, bounds != null ? new Point(bounds.centerX(), bounds.centerY()) : new Point());
		view.nativeAccessibilityGesture(0);
		return true;
	}
}
