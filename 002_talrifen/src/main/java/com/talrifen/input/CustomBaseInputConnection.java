/*
 * Turns Android input-method callbacks into Windows-style message calls on TalrifenView.imeAction.
 * The status field records which callback came last. commitText, setComposingText,
 * deleteSurroundingText and setComposingRegion store text and a pending delete count, and
 * sendKeyEvent reads status to choose what it sends: a key down/char/up set, a composition update
 * (271), or nothing. The host reads composingText and resultText through getCompStr, getCompAttr
 * and getResultStr, and getResultStr empties the result once read. Several branches also depend on
 * the keyboard id given to setKeyboardName and on the device product type.
 */
package com.talrifen.input;

import android.os.Build;
import android.view.KeyEvent;
import android.view.inputmethod.BaseInputConnection;

import com.talrifen.common.SystemManager;
import com.talrifen.util.Log;
import com.talrifen.view.TalrifenView;

import java.util.HashMap;

// imeAction uses Windows-style message ids:
// 256 WM_KEYDOWN, 257 WM_KEYUP, 258 WM_CHAR, 269 WM_IME_STARTCOMPOSITION, 271 WM_IME_COMPOSITION
public class CustomBaseInputConnection extends BaseInputConnection
{
	private static String LOG_TAG = "CustomBaseInputConnection";
	private TalrifenView targetView;
	private String keyboardName = "";
	/**
	 * Finished text waiting for getResultStr. It is set when a composition ends, or when text is
	 * committed during a composition or after a deletion, and it is emptied on each read.
	 */
	private String resultText = "";
	/**
	 * Text of the composition in progress; its length is what getCompAttr reports.
	 */
	private String composingText = "";
	/**
	 * Last text passed to commitText outside a composition; sendKeyEvent sends its first character
	 * in place of the key's own code.
	 */
	private String commitText = "";
	/**
	 * Number of characters to replace, sent as the wParam of message 271 and set back to 0 after
	 * each send.
	 */
	private int deleteCount = 0;
	/**
	 * Key code from the previous sendKeyEvent call, checked so that a key following a shift key
	 * keeps its status.
	 */
	private int lastPrevSendkeycode = 0;
	/**
	 * Composition sent by the last setComposingText; after setComposingRegion its length is added
	 * to deleteCount so the old text is replaced.
	 */
	private String lastComposingText = "";
	/**
	 * Set by setComposingRegion and cleared at the end of every setComposingText call that sends
	 * messages.
	 */
	private boolean enterComposingRegion = false;
	
	public enum Status {CommitText, SendKeyEvent, SetComposingText, FinishComposingText, DeleteSurroundingText, ComposingRegion, NONE};
	/**
	 * Starts as NONE; every public callback below reads or moves it, and sendKeyEvent branches on
	 * it.
	 */
	Status status = Status.NONE;
	
	/**
	 * Key values for digits, punctuation and space. A shifted symbol shares the value of its
	 * unshifted key, e.g. '!' and '1' both give 49, ':' and ';' both give 186.
	 */
	private static final HashMap<Character, Integer> keycodeMap = new HashMap<Character, Integer>()
	{
		{
			put(';', 186);
			put(':', 186);
			put('=', 187);
			put('+', 187);
			put('~', 192);
			put('!', 49);
			put('@', 50);
			put('#', 51);
			put('$', 52);
			put('%', 53);
			put('^', 54);
			put('&', 55);
			put('*', 56);
			put('(', 57);
			put(')', 48);
			put('_', 189);
			put('<', 188);
			put('-', 189);
			put('>', 190);
			put('/', 191);
			put('?', 191);
			put('`', 192);
			put('[', 219);
			put('{', 219);
			put('\\', 220);
			put('|', 220);
			put(']', 221);
			put('}', 221);
			put('"', 222);
			put('\'', 222);
			put(',', 188);
			put('.', 190);
			put('0', 48);
			put('1', 49);
			put('2', 50);
			put('3', 51);
			put('4', 52);
			put('5', 53);
			put('6', 54);
			put('7', 55);
			put('8', 56);
			put('9', 57);
			put(' ', 32);
		}
	};
	
	/**
	 * @Method : CustomBaseInputConnection
	 * @Constructor
	 *
	 * @param targetView
	 * @param fullEditor
	 */
	CustomBaseInputConnection(TalrifenView targetView, boolean fullEditor)
	{
		super(targetView, fullEditor);
		// targetView receives every imeAction call made by this class.
		this.targetView = targetView;
	}

	/**
	 * @Method : setKeyboardName
	 *
	 * @param name
	 */
	public void setKeyboardName(String name)
	{
		// Compared later by exact string equality; the initial empty name matches none of the
		// keyboard ids checked below.
		this.keyboardName = name;
	}
	
	/**
	 * @Method : getStatus
	 *
	 * @return
	 */
	public Status getStatus()
	{
		return this.status;
	}
	
	/**
	 * @Method : reset
	 */
	public void reset()
	{
		deleteCount = 0;
		// A composition still open gets its closing 271 message (lParam 2048). Unlike close, reset
		// also clears deleteCount and always moves status to NONE.
		if(status == Status.SetComposingText)
			this.targetView.imeAction(271, 0, 2048);
		status = Status.NONE;
	}
	
	/**
	 * @Method : close
	 */
	public void close()
	{
		Log.i(LOG_TAG, "Enter close()");
		// Acts only during a composition; any other status is left unchanged.
		if(status == Status.SetComposingText)
		{
			this.targetView.imeAction(271, 0, 2048);
			status = Status.NONE;
		}
	}	
	
	/**
	 * @Method : getCompAttr
	 *
	 * @return
	 */
	public int[] getCompAttr()
	{
		// Both entries are the composition length, putting the range at the end of the text, e.g.
		// "ab" gives {2, 2}.
		int[] pos = new int[2];
		pos[0] = composingText.length();
		pos[1] = composingText.length();
		return pos;
	}	
	
	/**
	 * @Method : getCompStr
	 *
	 * @return
	 */
	public String getCompStr()
	{
		return composingText;
	}

	/**
	 * @Method : getResultStr
	 *
	 * @return
	 */
	public String getResultStr()
	{
		// Read-once: a second call returns "" until a callback stores a new result.
		String endCompositionText = resultText;
		resultText = "";
		return endCompositionText;
	}

	/**
	 * @Method : getCursorPos
	 *
	 * @return
	 */
	public int getCursorPos()
	{
		// Always 0, whatever has been composed.
		return 0;
	}	
	
	/**
	 * @Method : completeCompositeChar
	 */
	public void completeCompositeChar()
	{
		Log.d(LOG_TAG, "completeCompositeChar");
		// Drops the status without sending any message, then empties the editable buffer;
		// clearEditable also restarts input.
		status = Status.NONE;
		KeypadManager.getInstance().clearEditable();
	}

	/* (non-Javadoc)
	 * @see android.view.inputmethod.BaseInputConnection#commitText(java.lang.CharSequence, int)
	 */
	@Override
	public boolean commitText(CharSequence text, int newCursorPosition)
	{
		boolean ret = false;
		// During a composition the committed text becomes both result and composition. An empty
		// commit closes the composition with VK_PROCESSKEY down, 271 with lParam 24 and
		// VK_PROCESSKEY up.
		if(this.status == Status.SetComposingText)
		{
			resultText = composingText = text.toString();
			// for SetComposingText -> commitText
			if(text.length() < 1)
			{
				this.targetView.imeAction(256, 229/*VK_PROCESSKEY*/, 0);
				this.targetView.imeAction(271, 0, 24);
				this.targetView.imeAction(257, 229/*VK_PROCESSKEY*/, 0);
				status = Status.NONE;
			}
		}
		else if(this.status == Status.DeleteSurroundingText)
		{
			// After a deletion only the result is recorded; the status stays DeleteSurroundingText
			// so that the next sendKeyEvent sends the deletion.
			resultText = text.toString();
		}
		else
		{
			// Outside a composition the text waits for sendKeyEvent, which replaces the next key's
			// value with this text's first character.
			commitText = text.toString();
			status = Status.CommitText;
		}
		printStatus("1commitText", text.toString());
		try
		{
			// The base class updates its editable; an IndexOutOfBoundsException is logged and the
			// method returns false.
			ret = super.commitText(text, newCursorPosition);
		}
		catch (IndexOutOfBoundsException e)
		{
			Log.e(LOG_TAG, "IndexOutOfBoundsException!!!");
		}
		printStatus("2commitText", text.toString());
		
		return ret;
	}

	/* (non-Javadoc)
	 * @see android.view.inputmethod.BaseInputConnection#setComposingText(java.lang.CharSequence, int)
	 */
	@Override
	public boolean setComposingText(CharSequence text, int newCursorPosition)
	{
		boolean ret = false;
		// Taken before the base call so the check below can tell when the buffer was empty both
		// before and after.
		int preEditBufferLen = getEditable().length();
		printStatus("1setComposingText", text.toString());
		
		try 
		{
			ret = super.setComposingText(text, newCursorPosition);
		}
		catch (IndexOutOfBoundsException e) 
		{
			Log.e(LOG_TAG, "IndexOutOfBoundsException!!!");
		}
		
		printStatus("2setComposingText", text.toString());
		
		// Empty before and after means there is nothing to compose: no composition message is
		// sent, and for one keyboard id a backspace down/char/up set is sent instead.
		if(preEditBufferLen == 0 && getEditable().length() == 0) {
			
			if (this.keyboardName.equals("com.google.android.inputmethod.korean/.KoreanIme")) 
			{
				this.targetView.imeAction(256, 8, 0);
				this.targetView.imeAction(258, 8, 0);
				this.targetView.imeAction(257, 8, 0);
				status = Status.NONE;
			}
			return ret;
		}
		
		// after a composing region was entered, the previous composing text is replaced too
		if(this.enterComposingRegion)
			this.deleteCount += lastComposingText.length();
		
		// Example: setComposingRegion(3, 5) after a key event leaves deleteCount 2, so lParam
		// becomes 24 | 0x200 = 536 and wParam is 2.
		long lParam = 24;		
		if(this.deleteCount > 0)
			lParam |= 0x200;
		
		// The order is VK_PROCESSKEY down, then 269 only when no composition is open yet, then 271
		// carrying the delete count, then VK_PROCESSKEY up.
		composingText = text.toString();
		this.targetView.imeAction(256, 229/*VK_PROCESSKEY*/, 0);
		if(status != Status.SetComposingText)
			this.targetView.imeAction(269, 0, 0);
		this.targetView.imeAction(271, this.deleteCount, lParam);

		this.targetView.imeAction(257, 229/*VK_PROCESSKEY*/, 0);
		
		// An empty composition ends the composition state instead of keeping it open.
		if(this.composingText.length() > 0)
			status = Status.SetComposingText;
		else
			status = Status.NONE;
		
		// Per-update state is cleared; the text is kept so that a later composing region can
		// replace it.
		deleteCount = 0;
		lastComposingText = composingText;
		this.enterComposingRegion = false;
		
		return ret;
	}

	@Override
	public boolean deleteSurroundingText(int beforeLength, int afterLength)
	{
		boolean ret = false;
		
		try 
		{
			// The base deletion runs first; an IndexOutOfBoundsException is logged and the method
			// returns false.
			ret = super.deleteSurroundingText(beforeLength, afterLength);
		}
		catch (IndexOutOfBoundsException e) 
		{
			Log.e(LOG_TAG, "IndexOutOfBoundsException!!!");
		}	
		
		// The count is the characters before the cursor, e.g. (2, 0) and (2, 1) give 2; a count of
		// 0 leaves bit 0x200 unset in sendKeyEvent.
		deleteCount = beforeLength;
		// The deletion itself is sent by the next sendKeyEvent as a 271 message with deleteCount
		// as wParam.
		status = Status.DeleteSurroundingText;
			
		// On API 14 and later, for the two keyboard ids matched here, the deletion is sent at once
		// as a backspace and the count is cleared, but the status stays DeleteSurroundingText.
		if ((Build.VERSION.SDK_INT >= 14) && ((keyboardName.equals("com.google.android.inputmethod.latin/com.android.inputmethod.latin.LatinIME") || (keyboardName.equals("com.android.inputmethod.latin/.LatinIME"))))) {
			// Latin IME: send the deletion as a backspace key
			this.deleteCount = 0;
			this.targetView.imeAction(256, 8, 0);
			this.targetView.imeAction(258, 8, 0);
			this.targetView.imeAction(257, 8, 0);
			// Returns false here whatever the base deletion returned.
			ret = false;
		}

		return ret;
	}

	/* (non-Javadoc)
	 * @see android.view.inputmethod.BaseInputConnection#finishComposingText()
	 */
	@Override
	public boolean finishComposingText()
	{
		// The status is not changed, so the next sendKeyEvent still takes the composition branch.
		if(status == Status.SetComposingText) 
			resultText = composingText;
		deleteCount = 0;
		return super.finishComposingText();
	}

	/**
	 * @Method : sendKeyEvent
	 *
	 * @param event
	 * @return
	 */
	public boolean sendKeyEvent(KeyEvent event)
	{
		// The branch depends on the status left by the previous callback, not only on the key, and
		// every path returns true.
		int code = event.getKeyCode();

		// after setComposingRegion, swallow the next key event
		if (status == Status.ComposingRegion) {
			// The key is consumed with no message. lastPrevSendkeycode is not updated because the
			// method returns early.
			this.status = Status.SendKeyEvent;
			return true;
		}

		if(this.status == Status.SetComposingText)
		{
			// Unshifted key during a composition. When the composition starts with a character
			// below U+10000, it becomes the result and is closed with 271 (lParam 2048); otherwise
			// digit keys are sent directly.
			if((event.getMetaState() & KeyEvent.META_SHIFT_ON) <= 0 && code != KeyEvent.KEYCODE_SHIFT_LEFT && code != KeyEvent.KEYCODE_SHIFT_RIGHT) {
				if (composingText.length() > 0 && composingText.codePointAt(0) < 0x10000) {					
					resultText = composingText;
					this.targetView.imeAction(271, 0, 2048);			
				}
				else {
					 if (code >= 7 && code <= 16) { // digit keys 0-9
						 if (event.getAction() == KeyEvent.ACTION_DOWN)
						 {
							 // code + 41 turns Android digit codes into ASCII digits: KEYCODE_0
							 // (7) gives 48 ('0') and KEYCODE_9 (16) gives 57.
							 this.targetView.imeAction(256, code+41, 0);
							 this.targetView.imeAction(258, code+41, 0);
						 }
						 else if (event.getAction() == KeyEvent.ACTION_UP)
						 {
							 this.targetView.imeAction(257, code+41, 0);						
						 }		 					 
		             }
					 else if (composingText.equals("\u119e") || composingText.equals("\u11a2")) {
						 // For the two one-character compositions listed here, the keyboard is
						 // reset instead of a key being sent.
						 KeypadManager.getInstance().resetSoftInputKeyboard();	
					 }
				}
				
				 // Enter is still forwarded after the composition has been handled.
				 if (code == KeyEvent.KEYCODE_ENTER) {
					 if (event.getAction() == KeyEvent.ACTION_DOWN)
					 {
						 this.targetView.imeAction(256, 0xD/*K_ENTER*/, 0);
						 this.targetView.imeAction(258, 0xD/*K_ENTER*/, 0);
					 }
					 else if (event.getAction() == KeyEvent.ACTION_UP)
					 {
						 this.targetView.imeAction(257, 0xD, 0);						
					 }
				 }
				 // on these LG models with the LG keypad, digit key downs are sent directly
				if ((SystemManager.getProductType().contains("LG-F240")||SystemManager.getProductType().contains("LG-F320")) && keyboardName.equals("com.lge.ime/.LgeImeImpl") && code >= 7 && code <= 16) {
					 if (event.getAction() == KeyEvent.ACTION_DOWN) {
						 this.targetView.imeAction(256, code+41, 0);
						 this.targetView.imeAction(258, code+41, 0);
					 }
				 }
				// Whatever the key, this path leaves the composition cleared and the status set to
				// SendKeyEvent.
				status = Status.SendKeyEvent;
				composingText = "";
			}
			else if (code != KeyEvent.KEYCODE_SHIFT_LEFT && code != KeyEvent.KEYCODE_SHIFT_RIGHT)
			{
				// Shifted non-shift key during a composition: on key down the composition becomes
				// the result and is closed with 271; the status stays SetComposingText.
				if(event.getAction() == KeyEvent.ACTION_DOWN)
				{
					if(this.status != Status.SetComposingText) 
					{
						this.targetView.imeAction(256, ascii2keycode(commitText.charAt(0)), 0);
						this.targetView.imeAction(258, commitText.codePointAt(0), 0);
					}
					else
					{
						resultText = composingText;
						this.targetView.imeAction(271, 0, 2048);
					}
				}
				else if(event.getAction() == KeyEvent.ACTION_UP)
				{
					if(this.status != Status.SetComposingText) 
					{
						this.targetView.imeAction(257, ascii2keycode(commitText.charAt(0)), 0);
					}
				}
			}
		}
		else if (status == Status.CommitText)
		{
			// After commitText, Delete, Enter and Tab are sent with fixed values 8, 0xD and 9
			// instead of the committed text.
			if(code == KeyEvent.KEYCODE_DEL)
			{
				if(event.getAction() == KeyEvent.ACTION_DOWN) 
				{
					this.targetView.imeAction(256, 0x8/*VK_BACK*/, 0);
					this.targetView.imeAction(258, 0x8/*VK_BACK*/, 0);
				}
				else if(event.getAction() == KeyEvent.ACTION_UP)
				{
					this.targetView.imeAction(257, 0x8/*VK_BACK*/, 0);
				}
			}
			else if (code == KeyEvent.KEYCODE_ENTER)
			{
				if(event.getAction() == KeyEvent.ACTION_DOWN) 
				{
					this.targetView.imeAction(256, 0xD/*K_ENTER*/, 0);
					this.targetView.imeAction(258, 0xD/*K_ENTER*/, 0);						
				}
				else if(event.getAction() == KeyEvent.ACTION_UP)
				{
					this.targetView.imeAction(257, 0xD, 0);
				}
			}
			else if (code == KeyEvent.KEYCODE_TAB)
			{
				if(event.getAction() == KeyEvent.ACTION_DOWN) 
				{
					this.targetView.imeAction(256, 0x9, 0);
					this.targetView.imeAction(258, 0x9, 0);
				}
				else if(event.getAction() == KeyEvent.ACTION_UP)
				{
					this.targetView.imeAction(257, 0x9, 0);
				}
			}
			else if (code != KeyEvent.KEYCODE_SHIFT_LEFT && code != KeyEvent.KEYCODE_SHIFT_RIGHT)
			{
				if (code != 0) {
					if(event.getAction() == KeyEvent.ACTION_DOWN) 
					{
						// The key value comes from the committed text when there is any, e.g. a
						// commit of "a" gives key 65 and char 97; with empty text the Android code
						// itself is used.
						this.targetView.imeAction(256, commitText.length() > 0 ? ascii2keycode(commitText.charAt(0)) : code, 0);
						this.targetView.imeAction(258, commitText.length() > 0 ? commitText.codePointAt(0) : code, 0);
					}
					else if(event.getAction() == KeyEvent.ACTION_UP)
					{
						this.targetView.imeAction(257, commitText.length() > 0 ? ascii2keycode(commitText.charAt(0)) : code, 0);
					}
				} else {
						// Code 0 means the event carries text rather than a key code.
						boolean samsungKeypad = false;
						if (keyboardName.equals("com.sec.android.inputmethod/.SamsungKeypad")) {					   	
							samsungKeypad = true;
						}						
						// For ACTION_MULTIPLE (outside the keyboard id above), each committed
						// character gets a down and a char message with no up. Otherwise the text
						// becomes the result and is sent as down, 269 and 271.
						if (samsungKeypad == false && event.getAction() == KeyEvent.ACTION_MULTIPLE) {
							if (commitText.length() > 0 && commitText.codePointAt(0) < 0x10000) {
								for (int i = 0; i < commitText.length(); i++) {
									this.targetView.imeAction(256, ascii2keycode(commitText.charAt(i)), 0);
									this.targetView.imeAction(258, commitText.length() > 0 ? commitText.codePointAt(i) : code, 0);
								}
							}							
							this.status = Status.SendKeyEvent;
						}
						else {
							resultText = commitText;
							if (commitText.length() > 0 && commitText.codePointAt(0) < 0x10000) {
								this.targetView.imeAction(256, ascii2keycode(commitText.charAt(0)), 0);							
								this.targetView.imeAction(269, 0, 0);
								this.targetView.imeAction(271, 0, 2048);
							}
							this.status = Status.SendKeyEvent;
						}
				}

			}
		}
		else if (status == Status.DeleteSurroundingText)
		{
			// Deletion: 269 is sent twice, then 271 with wParam deleteCount and lParam 0x800, plus
			// 0x200 when the count is positive; a count of 2 gives lParam 0xA00 = 2560.
			this.targetView.imeAction(269, 0, 0);
			long lParam = 0;
			if(deleteCount > 0)
				lParam |= 0x200;		
			lParam |= 0x800;
			
			this.targetView.imeAction(269, 0, 0);
			this.targetView.imeAction(271, deleteCount , lParam);
			deleteCount = 0;
			status = Status.SendKeyEvent;
		}
		else if (status != Status.NONE && status != Status.SendKeyEvent
				&& ((event.getMetaState() & KeyEvent.META_SHIFT_ON) > 0 || code == KeyEvent.KEYCODE_SHIFT_LEFT || code == KeyEvent.KEYCODE_SHIFT_RIGHT))
		{
			if (code != KeyEvent.KEYCODE_SHIFT_LEFT && code != KeyEvent.KEYCODE_SHIFT_RIGHT)
			{
				if(event.getAction() == KeyEvent.ACTION_DOWN)
				{
					if (commitText.length() > 0)
					{
						this.targetView.imeAction(256, ascii2keycode(commitText.charAt(0)), 0);
						this.targetView.imeAction(258, commitText.codePointAt(0), 0);
					}
					else
					{
						int unicodeChar = event.getUnicodeChar();
						if (unicodeChar != 0) {
							if(event.getAction() == KeyEvent.ACTION_DOWN) 
							{
								this.targetView.imeAction(256, unicodeChar, 0);
								this.targetView.imeAction(258, unicodeChar, 0);
							}
							else if(event.getAction() == KeyEvent.ACTION_UP)
							{
								this.targetView.imeAction(257, unicodeChar, 0);
							}
						}
					}
				}
				else if(event.getAction() == KeyEvent.ACTION_UP && this.status != Status.SetComposingText && commitText.length() > 0)
				{
					this.targetView.imeAction(257, ascii2keycode(commitText.charAt(0)), 0);
				}
			}
		}
		else
		{
			// Default path for NONE and SendKeyEvent: Backspace is forwarded only when no
			// composition text is left, and Enter and Space use fixed values.
			if(code == KeyEvent.KEYCODE_DEL && composingText.length() == 0)
			{
				if(event.getAction() == KeyEvent.ACTION_DOWN) 
				{
					this.targetView.imeAction(256, 0x8/*VK_BACK*/, 0);
					this.targetView.imeAction(258, 0x8/*VK_BACK*/, 0);							
				}
				else if(event.getAction() == KeyEvent.ACTION_UP)
				{
					this.targetView.imeAction(257, 0x8/*VK_BACK*/, 0);
				}
			}
			else if (code == KeyEvent.KEYCODE_ENTER)
			{
				if(event.getAction() == KeyEvent.ACTION_DOWN) 
				{
					this.targetView.imeAction(256, 0xD/*K_ENTER*/, 0);
					this.targetView.imeAction(258, 0xD/*K_ENTER*/, 0);						
				}
				else if(event.getAction() == KeyEvent.ACTION_UP)
				{
					this.targetView.imeAction(257, 0xD, 0);
				}
			}
			else if (code == KeyEvent.KEYCODE_SPACE)
			{
				if(event.getAction() == KeyEvent.ACTION_DOWN) 
				{
					this.targetView.imeAction(256, 0x20, 0);
					this.targetView.imeAction(258, 0x20, 0);						
				}
				else if(event.getAction() == KeyEvent.ACTION_UP)
				{
					this.targetView.imeAction(257, 0x20, 0);
				}
			}
			else if (code == KeyEvent.KEYCODE_DPAD_LEFT || code == KeyEvent.KEYCODE_DPAD_RIGHT || code == KeyEvent.KEYCODE_DPAD_UP || code == KeyEvent.KEYCODE_DPAD_DOWN) {
				
				// Unread result text resets the keyboard before the arrow is sent.
				if (this.resultText.length() > 0) {
					KeypadManager.getInstance().resetSoftInputKeyboard();
				}
				// Arrows send only down and up messages, with no char message.
				int keycode = arrowkey2keycode(code);	
				if(event.getAction() == KeyEvent.ACTION_DOWN) 
				{
					this.targetView.imeAction(256, keycode, 0);
				}
				else if(event.getAction() == KeyEvent.ACTION_UP)
				{
					this.targetView.imeAction(257, keycode, 0);						
				}
			}
			else
			{
				// Any other key sends its Unicode character as both key and char value; keys with
				// no character (0) send nothing.
				int unicodeChar = event.getUnicodeChar();
				if (unicodeChar != 0) {					
					if(event.getAction() == KeyEvent.ACTION_DOWN) 
					{
						this.targetView.imeAction(256, unicodeChar, 0);
						this.targetView.imeAction(258, unicodeChar, 0);
					}
					else if(event.getAction() == KeyEvent.ACTION_UP)
					{
						this.targetView.imeAction(257, unicodeChar, 0);
					}
					// on these LG models with the LG keypad, the editable is cleared after each key
					if ((SystemManager.getProductType().contains("LG-F240")||SystemManager.getProductType().contains("LG-F320")) && keyboardName.equals("com.lge.ime/.LgeImeImpl") && getEditable().length() > 0) {
						KeypadManager.getInstance().clearEditable();
					}
				}
			}
			// Every key on the default path clears the composition text.
			composingText="";
		}
		
		// On key up with no shift involved, the status returns to SendKeyEvent. This keeps the
		// next key from being replaced by commitText.
		if(this.lastPrevSendkeycode != KeyEvent.KEYCODE_SHIFT_LEFT && this.lastPrevSendkeycode != KeyEvent.KEYCODE_SHIFT_RIGHT
				&& event.isShiftPressed() == false && event.getAction() == KeyEvent.ACTION_UP)
		{
			status = Status.SendKeyEvent;
		}
		// Remembered so the next call can tell whether a shift key preceded it.
		this.lastPrevSendkeycode = code;
		
		// For Korean Composing  						
		if (code == KeyEvent.KEYCODE_ENTER && event.getAction() == KeyEvent.ACTION_UP) {
			// Whatever the status, releasing Enter empties the editable buffer and restarts input.
			KeypadManager.getInstance().clearEditable();
		}
		
		// The event is always reported as consumed.
		return true;
	}

	/* (non-Javadoc)
	 * @see android.view.inputmethod.BaseInputConnection#setComposingRegion(int, int)
	 */
	public boolean setComposingRegion(int start, int end) {
		// Makes the next setComposingText add the previous composition's length to its delete
		// count.
		this.enterComposingRegion = true;
		if (status == Status.SetComposingText) {
			// An open composition is finished as the result and closed with 271 before the region
			// takes over.
			this.resultText = composingText;
			composingText = "";
			this.targetView.imeAction(271, 0, 2048);
		} else if (status == Status.SendKeyEvent) {
			// After a key event, the region length becomes the delete count, e.g. (3, 5) gives 2,
			// and the previous composition is forgotten.
			this.lastComposingText = "";
			deleteCount = end - start;
		}
		// The next sendKeyEvent is swallowed because of this status.
		status = Status.ComposingRegion;
		// The base method is not called, and false is returned.
		return false;
	}

	/**
	 * @Method : ascii2keycode
	 *
	 * @param asciiCode
	 * @return
	 */
	public static int ascii2keycode(Character asciiCode)
	{
		// Letters map to their uppercase code ('a', 97, gives 65; 'Q' stays 81) and other
		// characters go through keycodeMap; anything unmapped gives 229 (VK_PROCESSKEY).
		int keycode = 0;
		if (asciiCode >= 'A' && asciiCode <= 'Z')
			keycode = asciiCode;
		else if (asciiCode >= 'a' && asciiCode <= 'z')
			keycode = asciiCode-32;
		else
		{
			if(keycodeMap.get(asciiCode) != null)
				keycode = keycodeMap.get(asciiCode);
			
		}
		
		if(keycode == 0)
			keycode = 229;
		
		return keycode;
	}
	
	private int arrowkey2keycode(int keycode) {
		// Each of the four D-pad codes has a fixed value; any other code gives 0.
		if (keycode == KeyEvent.KEYCODE_DPAD_LEFT) return 0x25;
		else if (keycode == KeyEvent.KEYCODE_DPAD_RIGHT) return 0x27;		
		else if (keycode == KeyEvent.KEYCODE_DPAD_UP) return 0x26;
		else if (keycode == KeyEvent.KEYCODE_DPAD_DOWN) return 0x28;
		return 0;
	}
	
	
	/**
	 * @Method : printStatus
	 *
	 * @param from
	 * @param text
	 */
	private void printStatus(String from, String text)
	{
		String editableStr = "";
		if(getEditable().length() > 0)
			editableStr = getEditable().toString();
	}
	
}
