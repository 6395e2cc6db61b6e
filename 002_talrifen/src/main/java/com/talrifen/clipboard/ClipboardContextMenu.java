/*
 * Shows the copy, cut, paste and select-all popup for a TalrifenView and sends the chosen action
 * to that view. If a "clipboard_view" layout resource exists it uses a QuickAction popup placed
 * near the selection handles, and otherwise it uses an AlertDialog list. Both item lists follow
 * the same rules: copy and cut need a selection with neither the password flag nor the prevent
 * flag set, paste needs non-empty system clipboard content, and select all is always shown. isShow
 * blocks repeated show calls until a click, dismiss, back key or cancel clears it. getClipdata and
 * setClipdata read and write the system clipboard, through the modern ClipboardManager on API 11
 * and later and the legacy text manager before that.
 */
package com.talrifen.clipboard;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Build;
import android.view.KeyEvent;
import android.view.View;

import com.talrifen.common.SystemManager;
import com.talrifen.input.SelectionHandles;
import com.talrifen.view.TalrifenView;
import com.talrifen.view.TalrifenWindowManager;

import java.util.ArrayList;

@SuppressLint("NewApi")
public class ClipboardContextMenu
{
    private static final String LOG_TAG = new String("ClipboardContextMenu");
    /**
     * Receives every clipboardAction call and supplies the selection handles used to place the
     * popup.
     */
    final private TalrifenView linkedView;
    
    /**
     * Holds the last string passed to setClipdata, and is cleared to "" after an item click or a
     * dismiss.
     */
    private String mSelectedText = "";
    private QuickAction mQuickAction;
    /**
     * True from the moment a popup is shown until a listener clears it; both show overloads return
     * early while it is set.
     */
    private boolean isShow = false;
    private boolean isPassword = false;
    private boolean isSelected = false;
    /**
     * Only the three-argument show changes this flag, so a later two-argument show keeps the
     * previous value.
     */
    private boolean isPreventClipboard = false;
    /**
     * Context supplied to this instance's constructor.
     */
    private Context mContext;

    // MenuItem id 값
    private static final int ID_COPY = 1;
    private static final int ID_CUT = 2;
    private static final int ID_PASTE = 3;
    private static final int ID_SELECTALL = 4;
    private static final int ID_SELECTWROD = 5;

    public ClipboardContextMenu(Context context, TalrifenView linkView) {
        mContext = context;
        this.linkedView = linkView;
    }

    /**
     * Clipboard UI를 보여준다.
     * 
     * @param isSelected
     *            문자열이 선택되어 있는지 여부
     * @param isPassword
     *            문자열이 password인지 여부
     * @param isPreventClipboard
     *            복사/잘라내기 메뉴를 막을지 여부
     */
    public void show(boolean isSelected, boolean isPassword, boolean isPreventClipboard) {
        if (isVisible()) {
            return;
        }
        // Stored before the call below, because building the items reads this field.
        this.isPreventClipboard = isPreventClipboard;
        show(isSelected, isPassword);
    }

    public void show(boolean isSelected, boolean isPassword) {
        if (isVisible()) {
            return;
        }
        this.isPassword = isPassword;
        this.isSelected = isSelected;

        // getIdentifier returns 0 when the layout is absent, and that result chooses which UI is
        // used.
        int resID = mContext.getResources().getIdentifier("clipboard_view", "layout", mContext.getPackageName());
        if (resID != 0) {
            showQuickactionUI();
        } else {
            showContextMenuUI();
        }
    }

    /* quickaction layout를 적용할 경우 UI */
    private void showQuickactionUI() {
        QuickAction quickAction = new QuickAction(mContext);

        for (ActionItem item : getClipboardActionItem()) {
            quickAction.addActionItem(item);
        }

        quickAction.setOnActionItemClickListener(new QuickAction.OnActionItemClickListener() {
            @Override
            public void onItemClick(QuickAction source, int pos, int actionId) {
                // Uses the same action codes as the dialog path. Copy also cancels the native
                // selection after sending its action.
                if (actionId == ID_CUT) {
                    linkedView.clipboardAction(40004, 0L);
                } else if (actionId == ID_PASTE) {
                    linkedView.clipboardAction(40006, 0L);
                } else if (actionId == ID_SELECTALL) {
                    linkedView.clipboardAction(40008, 0L);
                } else if (actionId == ID_COPY) {
                    linkedView.clipboardAction(40005, 0L);
                    linkedView.nativeCancelSelectionText();
                }
                // Clears the visibility flag so the next show call is not blocked.
                mSelectedText = "";
                isShow = false;
            }
        });

        quickAction.setOnDismissListener(new QuickAction.OnDismissListener() {
            @Override
            public void onDismiss() {
                mSelectedText = "";
                isShow = false;
            }
        });

        if (isShow) {
            close();
        }

        // The x and y positions are worked out from the handle positions before the popup is
        // shown.
        int clipboardPopupX = calcPositionX();
        int clipboardPopupY = calcPositionY(quickAction);

        quickAction.show((View) TalrifenWindowManager.getInstance().getFocusedWindow(), clipboardPopupX, clipboardPopupY);
        mQuickAction = quickAction;
        isShow = true;
    }

    /* quickaction layout를 적용하지 않는 경우 */
    private void showContextMenuUI() {
        // The labels are fixed when the dialog is built. The click handler below matches an item
        // by comparing its label, ignoring case, with the resource strings, so the four labels
        // must differ.
        final String[] items = getClipboardStringItem().toArray(new String[getClipboardStringItem().size()]);

        // Begin building a dialog.
        AlertDialog.Builder builder = new AlertDialog.Builder(mContext);

        /* ContextMenu Item들을 설정 */
        builder.setItems(items, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                if (items[which].equalsIgnoreCase(getStringFromResourceName("copy"))) {
                    linkedView.clipboardAction(40005, 0L);
                } else if (items[which].equalsIgnoreCase(getStringFromResourceName("paste"))) {
                    linkedView.clipboardAction(40006, 0L);
                } else if (items[which].equalsIgnoreCase(getStringFromResourceName("cut"))) {
                    linkedView.clipboardAction(40004, 0L);
                } else if (items[which].equalsIgnoreCase(getStringFromResourceName("selectall"))) {
                    linkedView.clipboardAction(40008, 0L);
                }

                mSelectedText = "";
                isShow = false;
            }
        });

        builder.setOnKeyListener(new DialogInterface.OnKeyListener() {
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                // Only a key-up of Back that was not canceled closes the dialog. Returning true
                // consumes the event.
                if ((keyCode == KeyEvent.KEYCODE_BACK) && event.getAction() == KeyEvent.ACTION_UP
                        && !event.isCanceled()) {
                    isShow = false;
                    dialog.dismiss();
                    return true;
                }
                return false;
            }
        });

        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
            public void onCancel(DialogInterface dialog) {
                dialog.dismiss();
                isShow = false;
            }
        });
        builder.create();
        builder.show();

        isShow = true;
    }

    /**
     * Builds the labels in the order copy, cut, paste, select all, using the same rules as
     * getClipboardActionItem.
     */
    private ArrayList<String> getClipboardStringItem() {
        ArrayList<String> stringItemList = new ArrayList<String>();

        if (!isPreventClipboard && !isPassword && isSelected) {
            stringItemList.add(getStringFromResourceName("copy"));
            stringItemList.add(getStringFromResourceName("cut"));
        }

        // getClipdata returns "" when the clipboard has nothing usable, which leaves paste out of
        // the list.
        if (getClipdata().length() > 0) {
            stringItemList.add(getStringFromResourceName("paste"));
        }

        stringItemList.add(getStringFromResourceName("selectall"));
        return stringItemList;
    }

    /**
     * Pairs each label with the ID_ constant that the QuickAction click listener switches on.
     */
    private ArrayList<ActionItem> getClipboardActionItem() {

        ArrayList<ActionItem> clipboardIconItemList = new ArrayList<ActionItem>();
        if (!isPreventClipboard && !isPassword && isSelected) {
            clipboardIconItemList.add(new ActionItem(ID_COPY, getStringFromResourceName("copy")));
            clipboardIconItemList.add(new ActionItem(ID_CUT, getStringFromResourceName("cut")));
        }

        if (getClipdata().length() > 0) {
            clipboardIconItemList.add(new ActionItem(ID_PASTE, getStringFromResourceName("paste")));
        }
        clipboardIconItemList.add(new ActionItem(ID_SELECTALL, getStringFromResourceName("selectall")));

        return clipboardIconItemList;
    }

    /**
     * The name must exist as a string resource; otherwise resID is 0 and Context.getString throws
     * Resources.NotFoundException.
     */
    private String getStringFromResourceName(String resName) {
        int resID = mContext.getResources().getIdentifier(resName, "string", mContext.getPackageName());
        return mContext.getString(resID);
    }

    /**
     * Reads only the first clip item, preferring its text, then its URI, then its intent, then
     * HTML on API 16 and later. It returns "" when there is no clip or none of these is present.
     */
    public String getClipdata() {
        String strClipdata = "";

        if (Build.VERSION.SDK_INT >= 11) {
            ClipboardManager clipboardManager = (ClipboardManager) mContext
                    .getSystemService(Context.CLIPBOARD_SERVICE);
            ClipData clipData = clipboardManager.getPrimaryClip();
            if (clipData != null) {
                ClipData.Item clipItem = clipData.getItemAt(0);

                if (clipItem.getText() != null) {
                    strClipdata = clipItem.getText().toString();
                } else if (clipItem.getUri() != null) {
                    strClipdata = clipItem.getUri().toString();
                } else if (clipItem.getIntent() != null) {
                    strClipdata = clipItem.getIntent().toString();
                } else if (Build.VERSION.SDK_INT >= 16 && clipItem.getHtmlText() != null) {
                    strClipdata = clipItem.getHtmlText();
                }
            }
        } else {
            android.text.ClipboardManager clipboardManager = (android.text.ClipboardManager) mContext
                    .getSystemService(Context.CLIPBOARD_SERVICE);
            if (clipboardManager.getText() != null) {
                strClipdata = clipboardManager.getText().toString();
            }
        }

        return strClipdata;
    }

    /**
     * Also keeps the text in mSelectedText. On API 11 and later it replaces the primary clip with
     * a plain-text clip labeled "text".
     */
    public void setClipdata(String strClipData) {
        mSelectedText = strClipData;

        if (Build.VERSION.SDK_INT >= 11) {
            ClipboardManager clipboardManager = (ClipboardManager) mContext
                    .getSystemService(Context.CLIPBOARD_SERVICE);
            ClipData clipData = ClipData.newPlainText("text", mSelectedText);
            clipboardManager.setPrimaryClip(clipData);
        } else {
            android.text.ClipboardManager clipboardManager = (android.text.ClipboardManager) mContext
                    .getSystemService(Context.CLIPBOARD_SERVICE);
            clipboardManager.setText(mSelectedText);
        }
    }

    public boolean isVisible() {
        return isShow;
    }

    /**
     * Acts only on a QuickAction; the AlertDialog path never sets mQuickAction. isShow is not
     * cleared here directly.
     */
    public void close() {
        if (mQuickAction == null) {
            return;
        }

        mQuickAction.dismiss();
        mQuickAction = null;
    }

    /**
     * Uses the left edge of the left handle while a selection is being dragged, and otherwise the
     * left edge of the caret handle.
     */
    private int calcPositionX() {
        SelectionHandles selectionHandles = linkedView.getSelectionHandles();
        int x = 0;

        if (selectionHandles.isSelectionMode()) {
            // 드래그모드에서는 선택된 영역 왼쪽 handle의 위치를 기준으로 한다.
            x = selectionHandles.getSelectionHandleLeft().getLeft();
        } else {
            // 드래그모드가 아닌 경우 캐럿 위치를 기준으로 한다.
            x = selectionHandles.getSelectionHandleCenter().getLeft();
        }

        return x;
    }

    /**
     * Tries to place the popup above the reference handle, offset by the caret height plus 1.3
     * times the popup height. For example, a handle top of 500, a caret of 40 and a popup of 100
     * give 500 - 40 - 130 = 330. That value is kept if it is below the taskbar size threshold and
     * the selection is single-line. Otherwise the popup goes below the handle, at its bottom plus
     * 130.
     */
    private int calcPositionY(QuickAction quickAction) {
        SelectionHandles selectionHandles = linkedView.getSelectionHandles();
        int y = 0;
        int quickActionHeight = quickAction.getHeight();
        int caretHeight = selectionHandles.getCaretHeight();
        int taskbarSize = SystemManager.getTaskBarSize();
        boolean isLowerSide = false;

        if (selectionHandles.isSelectionMode()) {
            // 드래그모드에서는 선택된 영역 handle의 위치를 기준으로 한다. (여러 줄 선택 시 오른쪽 handle)
            if (selectionHandles.isMultilineSelected()) {
                y = selectionHandles.getSelectionHandleRight().getTop() - caretHeight - (int) (quickActionHeight * 1.3);
                isLowerSide = true;
            } else {
                y = selectionHandles.getSelectionHandleLeft().getTop() - caretHeight - (int) (quickActionHeight * 1.3);
            }
        } else {
            // 드래그모드가 아닌 경우 캐럿 위치를 기준으로 한다.
            y = selectionHandles.getSelectionHandleCenter().getTop() - caretHeight - (int) (quickActionHeight * 1.3);
        }

        // A multi-line selection always falls through to the lower placement under the right
        // handle, because isLowerSide skips the upper one.
        if (y > taskbarSize && !isLowerSide) {
            // ContextMenu가 Taskbar에 가려지지 않으면 selHandle 위에 Quickaction을 위치
            return y;
        } else {
            if (selectionHandles.isSelectionMode()) {
                // handle 아래쪽에 위치
                if (isLowerSide) {
                    y = selectionHandles.getSelectionHandleRight().getBottom()
                            + (int) (quickActionHeight * 1.3);
                } else {
                    y = selectionHandles.getSelectionHandleLeft().getBottom()
                            + (int) (quickActionHeight * 1.3);
                }
            } else { // 캐럿 handle 아래쪽에 위치
                y = selectionHandles.getSelectionHandleCenter().getBottom()
                        + (int) (quickActionHeight * 1.3);
            }
        }
        return y;
    }

    public boolean isPassword() {
        return isPassword;
    }

    /**
     * Takes effect only the next time the items are built in show.
     */
    public void setPassword(boolean isPassword) {
        this.isPassword = isPassword;
    }

}
