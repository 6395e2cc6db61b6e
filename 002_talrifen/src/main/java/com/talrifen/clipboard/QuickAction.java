package com.talrifen.clipboard;

import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.PopupWindow;

/**
 * Popup menu of clipboard actions, built from the app's layout clipboard_view: one button per
 * action item is added to its view "tracks".
 */
public class QuickAction {

	public interface OnActionItemClickListener {
		void onItemClick(QuickAction source, int pos, int actionId);
	}

	public interface OnDismissListener {
		void onDismiss();
	}

	private final Context context;
	private final View root;
	private final ViewGroup tracks;
	private final PopupWindow popup;
	private int itemCount = 0;
	private OnActionItemClickListener itemClickListener;
	private OnDismissListener dismissListener;

	public QuickAction(Context context) {
		this.context = context;
		String pkg = context.getPackageName();
		root = LayoutInflater.from(context).inflate(context.getResources().getIdentifier("clipboard_view", "layout", pkg), null);
		tracks = (ViewGroup) root.findViewById(context.getResources().getIdentifier("tracks", "id", pkg));
		popup = new PopupWindow(root, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		popup.setOnDismissListener(new PopupWindow.OnDismissListener() {
			@Override
			public void onDismiss() {
				if (dismissListener != null) {
					dismissListener.onDismiss();
				}
			}
		});
	}

	public void addActionItem(final ActionItem item) {
		final int pos = itemCount++;
		Button button = new Button(context);
		button.setText(item.getTitle());
		button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (itemClickListener != null) {
					itemClickListener.onItemClick(QuickAction.this, pos, item.getActionId());
				}
				dismiss();
			}
		});
		tracks.addView(button);
	}

	public void setOnActionItemClickListener(OnActionItemClickListener listener) {
		itemClickListener = listener;
	}

	public void setOnDismissListener(OnDismissListener listener) {
		dismissListener = listener;
	}

	/** The popup's height, measured before it shows. */
	public int getHeight() {
		root.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
		return root.getMeasuredHeight();
	}

	public void show(View anchor, int x, int y) {
		popup.showAtLocation(anchor, Gravity.NO_GRAVITY, x, y);
	}

	public void dismiss() {
		popup.dismiss();
	}
}
