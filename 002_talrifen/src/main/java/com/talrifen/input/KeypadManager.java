/*
 * Owns the one CustomBaseInputConnection and drives the system input method for the linked
 * TalrifenView. showSoftInputKeypad sets the input type at once, removes any pending request of
 * the opposite kind and posts a show or hide message after MESSAGE_DELAY ms. KeypadToggleHandler
 * then calls toggleKeypad, which restarts input and shows or hides the keyboard. The connection
 * reaches this manager through the static INSTANCE to clear or reset input. Composition queries
 * are passed straight to the connection, so createInputConnection must have run first.
 */
package com.talrifen.input;

import android.content.Context;
import android.graphics.Rect;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.text.InputType;
import android.util.Log;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;

import com.talrifen.view.TalrifenView;

import java.lang.ref.WeakReference;

public class KeypadManager
{
	private static String LOG_TAG = "KeypadManager"; 
	private Context _ctx;
	private TalrifenView linkedView;

	private CustomBaseInputConnection customBaseInputConnection =  null;
	/**
	 * Input type reported by createInputConnection; setKeypadProperty rebuilds it on each show or
	 * hide request.
	 */
	private int keypadProperty = InputType.TYPE_NULL;
	
	/**
	 * Delay in milliseconds before a posted show or hide request is handled.
	 */
	private static int MESSAGE_DELAY = 100;
	private static int KEYPAD_SHOW_MESSAGE = 0;
	private static int KEYPAD_HIDE_MESSAGE = 1;
	
	/**
	 * The manager built most recently; null until a constructor runs.
	 */
	private static KeypadManager  INSTANCE;
	/**
	 * Static and set when the request is made, not when it is handled, so it records the last
	 * request rather than whether the keyboard is actually shown.
	 */
	private static boolean bToggle = false;
	
	private static class KeypadToggleHandler extends Handler 
	{
		/**
		 * A weak reference, so a queued message does not keep the manager alive; once the manager
		 * is collected, its messages are ignored.
		 */
		private final WeakReference<KeypadManager> mActivity;

		public KeypadToggleHandler(KeypadManager activity) 
		{
			mActivity = new WeakReference<KeypadManager>(activity);
		}

		@Override
		public void handleMessage(Message msg) 
		{
			KeypadManager activity = mActivity.get();
			if (activity == null)
				return;
			// arg1 of 1 asks for the keyboard to be shown as well as input to be enabled.
			if (msg.what == KEYPAD_SHOW_MESSAGE) 
				activity.toggleKeypad(true, msg.arg1==1?true:false);
			 else if (msg.what == KEYPAD_HIDE_MESSAGE) 
				activity.toggleKeypad(false, false);
		}
	};
	/**
	 * Built without a Looper argument, so messages run on the thread that constructed the manager.
	 */
	private final KeypadToggleHandler mHandler = new KeypadToggleHandler(this);	
	
	/**
	 * @Constructor : KeypadManager
	 * 
	 * @param context
	 * @param view 
	 */
	public KeypadManager(Context context, TalrifenView view)
	{
		_ctx = context;
		this.linkedView = view;
		// Each new manager replaces the previous one as the shared instance.
		INSTANCE =  this;
	}
	
	/**
	 * @Method : getInstance
	 * 
	 * @return
	 */
	public static KeypadManager getInstance()
	{
		return INSTANCE;
	}
	
	/**
	 * @Method : createInputConnection
	 *
	 * @param outAttrs
	 * @return
	 */
	public CustomBaseInputConnection createInputConnection(EditorInfo outAttrs)
	{
		// The default keyboard id is read again on each call.
		String keyboardName = getKeypadName();
		// this keypad always gets the phone input type
		if (keyboardName.equals("com.android.hsm.sip/.SIPSoftKeyboard")) {
			outAttrs.inputType = EditorInfo.TYPE_CLASS_PHONE;
		} else {
			outAttrs.inputType = getKeypadProperty();
		}
		// All action bits are set, and the full-screen extract UI is turned off.
		outAttrs.imeOptions = EditorInfo.IME_MASK_ACTION | EditorInfo.IME_FLAG_NO_EXTRACT_UI;
		
		// Created once and reused, while the EditorInfo values are filled again on every call.
		if(customBaseInputConnection == null) {
			customBaseInputConnection = new CustomBaseInputConnection(this.linkedView, false);
		}	
		return customBaseInputConnection;
	}
	
	/**
	 * @Method : showSoftInputKeypad
	 *
	 * @param enableInput
	 * @param imeMode
	 * @param inputType
	 */
	public void showSoftInputKeypad(boolean enableInput, int imeMode,  int inputType)
	{
		// The keyboard is shown exactly when input is enabled.
		showSoftInputKeypad(enableInput, imeMode, inputType, enableInput);
	}
	
	
	/**
	 * @Method : showSoftInputKeypad
	 *
	 * @param enableInput
	 * @param imeMode
	 * @param inputType
	 */
	public void showSoftInputKeypad(boolean enableInput, int imeMode,  int inputType, boolean showKeyboard)
	{
		// The input type is updated at once, before the delayed message restarts input.
		setKeypadProperty(imeMode, inputType);		
		
		Message msg = new Message();
		
		if (enableInput) {
			bToggle = true;
			
			msg.what = KEYPAD_SHOW_MESSAGE;
			msg.arg1 = showKeyboard ? 1:0;
			
			// Hide 메시지가 들어와 있다면 지워준다.
			if (mHandler.hasMessages(KEYPAD_HIDE_MESSAGE)) {
				// Removing the opposite request means the last call made within the delay wins.
				mHandler.removeMessages(KEYPAD_HIDE_MESSAGE);
			}
			// Show 메시지를 딜레이후 보낸다.
			mHandler.sendMessageDelayed(msg, MESSAGE_DELAY);
		} else {
			bToggle = false;
			
			msg.what = KEYPAD_HIDE_MESSAGE;
			msg.arg1 = showKeyboard ? 1:0;
			
			// Show 메시지가 큐에 있다면 지워준다.
			if (mHandler.hasMessages(KEYPAD_SHOW_MESSAGE)) {
				mHandler.removeMessages(KEYPAD_SHOW_MESSAGE);
			}
			// Hide 메시지를 보낸다.
			mHandler.sendMessageDelayed(msg, MESSAGE_DELAY);
			
			// Hiding also resets the connection at once, which closes an open composition.
			resetSoftInputKeyboard();
		}
	}
	
	
	/**
	 * @Method : toggleKeypad
	 *
	 * @param enableInput
	 */
	private void toggleKeypad(boolean enableInput, boolean showKeyboard)
	{
		InputMethodManager imm = (InputMethodManager) _ctx.getSystemService(Context.INPUT_METHOD_SERVICE);
		
		if(enableInput)
		{
			if(customBaseInputConnection != null)
				customBaseInputConnection.setKeyboardName(getKeypadName());
			// Restarting input applies the new input type.
			imm.restartInput(this.linkedView);
			
			if (showKeyboard) {
				imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.HIDE_IMPLICIT_ONLY | InputMethodManager.HIDE_NOT_ALWAYS);
			} else { 
				// Input stays enabled, but the keyboard is kept hidden.
				imm.hideSoftInputFromWindow(linkedView.getWindowToken(), 0);
			}
			
		}
		else
		{
			if(customBaseInputConnection != null)
				customBaseInputConnection.close();
			imm.hideSoftInputFromWindow(this.linkedView.getWindowToken(), 0);
		}
	}
	
	/**
	 * @Method : getKeypadName
	 *
	 * @return
	 */
	private String getKeypadName()
	{
		String keyboard_name = Settings.Secure.getString(_ctx.getContentResolver(), Settings.Secure.DEFAULT_INPUT_METHOD);
		Log.d(LOG_TAG, "Keyboard name: " + keyboard_name);
		return keyboard_name;
	}
	
	/**
	 * @Method : setKeypadName
	 *
	 */
	public void setKeypadName()
	{
		if(customBaseInputConnection != null)
		{
			customBaseInputConnection.setKeyboardName(getKeypadName());
		}
	}
	
	/**
	 * @Method : setKeypadProperty
	 *
	 * @param imeMode
	 * @param inputType
	 */
	private void setKeypadProperty(int imeMode, int inputType)
	{
		// imeMode 2, 3 and 10 give password text, and inputType 2 overrides this with the phone
		// class. Example: imeMode 10 with inputType 2 gives TYPE_CLASS_PHONE |
		// TYPE_TEXT_FLAG_NO_SUGGESTIONS.
		if(imeMode == 2 || imeMode == 3)
		{
			keypadProperty = InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD;
		}
		else if(imeMode == 10)
		{
			keypadProperty = InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD;
		}
		else
		{
			keypadProperty = InputType.TYPE_CLASS_TEXT;
		}
		
		// Only imeMode 10 marks the clipboard menu as password; modes 2 and 3 do not.
		if(imeMode == 10) 
			linkedView.getClipboardContextMenu().setPassword(true);
		else
			linkedView.getClipboardContextMenu().setPassword(false);

		if(inputType == 2)
		{
			keypadProperty = InputType.TYPE_CLASS_PHONE;
		}
		
		// The no-suggestions flag is added in every case.
		keypadProperty = keypadProperty | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS;
	}
	
	/**
	 * @Method : getKeypadProperty
	 *
	 * @return
	 */
	private int getKeypadProperty()
	{
		return keypadProperty;
	}
	
	/**
	 * @Method : forceFinishIfComposing
	 *
	 */
	public void forceFinishIfComposing()
	{
		if(isComposing()) {
			// The composition is finished into result text first, and the reset then closes it and
			// restarts input.
			endComposing();
			resetSoftInputKeyboard();
		}
	}
	
	/**
	 * @Method : resetSoftInputKeyboard
	 *
	 */
	public void resetSoftInputKeyboard()
	{
		if (customBaseInputConnection != null)
			customBaseInputConnection.reset();
		
		InputMethodManager imm = (InputMethodManager) _ctx.getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.restartInput(this.linkedView);
	}	
	
	public void clearEditable()
	{
		if (customBaseInputConnection != null)
			customBaseInputConnection.getEditable().clear();
		InputMethodManager imm = (InputMethodManager) _ctx.getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.restartInput(this.linkedView);
	}	
		
	/**
	 * @Method : isComposing
	 *
	 * @return
	 */
	public boolean isComposing()
	{
		if(customBaseInputConnection != null)
		{
			// Only SetComposingText counts as composing.
			if(customBaseInputConnection.getStatus() == CustomBaseInputConnection.Status.SetComposingText)
			{
				return true;
			}
		}
		
		return false;
	}
	
	/**
	 * @Method : endComposing
	 *
	 */
	public void endComposing()
	{
		// Copies the composition into the result text; the connection's status is not changed.
		customBaseInputConnection.finishComposingText();
	}
	
	/**
	 * @Method : isVisible
	 *
	 * @return
	 */
	public boolean isVisible()
	{
		int rootViewHeight = this.linkedView.getRootView().getHeight();
		Rect rect = new Rect();
		this.linkedView.getWindowVisibleDisplayFrame(rect);
		// The keyboard counts as visible when the root view is more than 200 px taller than the
		// visible frame, e.g. 1920 - 1100 = 820 gives true.
		int diffHeight = rootViewHeight - rect.height();
		if(diffHeight > 200)
			return true;
		
		return false;
	}
	
	/**
	 * @Method : getCompAttr
	 *
	 * @return
	 */
	public int[] getCompAttr()
	{
		// This and the delegates below use the connection built only by createInputConnection.
		return customBaseInputConnection.getCompAttr();
	}
	
	/**
	 * @Method : getCompStr
	 *
	 * @return
	 */
	public String getCompStr()
	{
		return customBaseInputConnection.getCompStr();
	}
	
	/**
	 * @Method : getResultStr
	 *
	 * @return
	 */
	public String getResultStr()
	{
		return customBaseInputConnection.getResultStr();
	}
	
	/**
	 * @Method : getCursorPos
	 *
	 * @return
	 */
	public int getCursorPos()
	{
		return customBaseInputConnection.getCursorPos();
	}
	
	/**
	 * @Method : completeCompositeChar
	 *
	 */
	public void completeCompositeChar()
	{
		customBaseInputConnection.completeCompositeChar();
	}	
	
	/**
	 * @Method : getToggle
	 *
	 * @return
	 */
	public boolean getToggle() {
		// Static, so every instance shares the same value.
		return bToggle;
	}	
	
	/**
	 * @Method : setToggle
	 *
	 * @param toggle
	 */
	public void setToggle(boolean toggle) {
		bToggle = toggle;
	}		
}
