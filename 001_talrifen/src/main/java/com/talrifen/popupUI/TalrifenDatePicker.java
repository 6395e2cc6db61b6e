/*
 * Shows a date picker dialog fragment that starts from a date string parsed at construction and
 * sends the chosen date to native code. setDate fills mYear, a zero-based mMonth and mDay, falling
 * back to today's date. onCreateDialog builds either CustomDatePickerDialog or a plain
 * DatePickerDialog, depending on the accessibility checks. onDateSet formats the pick with
 * toDateString and passes it to Native.SendPopupUIEvent. After a pick or a cancel, accessibility
 * focus goes back to the focused window's view.
 */
package com.talrifen.popupUI;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.widget.DatePicker;

import com.talrifen.Native;
import com.talrifen.common.SystemManager;
import com.talrifen.util.Log;
import com.talrifen.view.TalrifenView;
import com.talrifen.view.TalrifenViewAccessHelper;
import com.talrifen.view.TalrifenWindow;
import com.talrifen.view.TalrifenWindowManager;

import java.util.Calendar;

public class TalrifenDatePicker extends DialogFragment implements DatePickerDialog.OnDateSetListener {

	private String LOG_TAG = TalrifenDatePicker.class.getSimpleName();
	
	private int mYear = 0;
	private int mMonth = 0;
	private int mDay = 0;
	
	/**
	 * Parses the string at once, so the three fields are set before onCreateDialog reads them.
	 */
	public TalrifenDatePicker(String strDate){

		setDate(strDate);
	}
	
//	신규 생성자.
	public TalrifenDatePicker(){
		// With null, setDate skips parsing, and its finally block then sets today's date.
		setDate(null);
		
	}
	
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState){
		
//		Use the current date as the default date in the picker 날짜가 없는 경우의 기본값.
		final Calendar c = Calendar.getInstance();
		
		// The no-argument constructor starts from today's date. If the dialog rejects the
		// stored date with an IllegalArgumentException, it is rebuilt with today's date.
		try{
			
		    // The custom dialog, which clears picker focus on a click, is used only when
		    // accessibility is reported as both on and supported. Otherwise the stock dialog gets
		    // the same theme and date.
		    if(SystemManager.getAccessbilityStatus() && SystemManager.isSupportedAccessibilityApi()) {
		        return new CustomDatePickerDialog(getActivity(), AlertDialog.THEME_HOLO_LIGHT, this, mYear, mMonth, mDay);
		    } else {
		        return new DatePickerDialog(getActivity(), AlertDialog.THEME_HOLO_LIGHT, this, mYear, mMonth, mDay);
		    }
		}
		catch (IllegalArgumentException ex){
		
		    if(SystemManager.getAccessbilityStatus() && SystemManager.isSupportedAccessibilityApi()) {
                Log.e(LOG_TAG, "CustomDatePickerDialog error", ex);
                return new CustomDatePickerDialog(getActivity(), AlertDialog.THEME_HOLO_LIGHT, this,
                        c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DATE));
            } else {
                Log.e(LOG_TAG, "DatePickerDialog error", ex);
                return new DatePickerDialog(getActivity(), AlertDialog.THEME_HOLO_LIGHT, this, 
    					c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DATE));
            }
		}
	}
	
	@Override
	public void onDateSet(DatePicker view, int year,
			int monthOfYear, int dayOfMonth) {
		
		Log.d(LOG_TAG, "onDateSet year : "+year+" monthOfYear : "+monthOfYear+" dayOfMonth : "+dayOfMonth);
		String jsonValue = null;
		
		// toDateString adds one to the month and pads it, so year 1234, month index 8 and day 5
		// become "12340905".
		jsonValue = toDateString(year, monthOfYear, dayOfMonth);
		
		
		Native.SendPopupUIEvent("_setValue", jsonValue);
		//접근성 포커스 유지를 위해.
		restoreAccessibilityFocusOnly();
	}
	
	//접근성. 날자 선택 환경에서 최초에 접근성 포커스가 이동하도록. 
	@Override
	public void onCancel(DialogInterface dialog) {
		
		Log.d(LOG_TAG, "onCancel");
		// Focus is restored on cancel as well as on a pick, so a dismissed dialog also returns
		// accessibility focus to the focused window.
		restoreAccessibilityFocusOnly();
		
	    super.onCancel(dialog);
	}
	
	//onDateSet 과 구분.
	private void restoreAccessibilityFocusOnly() {
	    // Does nothing unless accessibility is on and supported, or when no window is focused. The
	    // focused window is cast to TalrifenView, so it must be one.
	    if(SystemManager.getAccessbilityStatus() && SystemManager.isSupportedAccessibilityApi()) {
    	    TalrifenWindow focusedView = TalrifenWindowManager.getInstance().getFocusedWindow();
            if (null != focusedView)
            {
                TalrifenViewAccessHelper accessHelper = ((TalrifenView) focusedView).getTalrifenViewAccessHelper();
                accessHelper.requestAccessibilityFocusOnly();
            }
	    }
	}

	/**
	 * Removes '-' and '_', so "1234-09-05" and "12340905" both give year 1234, month index 8 and
	 * day 5; anything after the eighth character is ignored. Rejected markers, fewer than eight
	 * characters or non-numeric parts end parsing early. Every exit, including the early returns,
	 * passes through the finally block. That block replaces all three fields with today's date
	 * when the year or day is not positive or the month is negative.
	 */
	private void setDate(String strDate){
		final int YEARLEN = 4;
		final int MONTHLEN = 2;
		final int DAYLEN = 2;
		
		try{
			if(!isValidValue(strDate))
				return;
			
			String strYear, strMonth, strDay;
			
//			날짜 형식으로 왔지만 0000-00-00 이런식 아니라 00000000 이런형식일 수 있음 변환.
			strDate = strDate.replaceAll("-", "");
//			형식이 맞지 않으면 default 로 설정.
			strDate = strDate.replaceAll("_", "");
			if(strDate.length() < 8){
				return;
			}
			
			strYear = strDate.substring(0, 4);
			strMonth = strDate.substring(4, 6);
			strDay = strDate.substring(6, 8);
			mYear = Integer.parseInt(strYear);
			mMonth = Integer.parseInt(strMonth)-1;
			mDay = Integer.parseInt(strDay);
		}
		catch(NumberFormatException e){
//			날짜의 형식이 맞지 않으면 default 로 설정.
			if(mYear <= 0 || mMonth < 0 || mDay <= 0){
				final Calendar c = Calendar.getInstance();
					 
				mYear = c.get(Calendar.YEAR);
				mMonth = c.get(Calendar.MONTH);
				mDay = c.get(Calendar.DATE);
			}
			return;
		}
		catch(Throwable e){
			throw e;
		}
		finally{
			if(mYear <= 0 || mMonth < 0 || mDay <= 0){
				final Calendar c = Calendar.getInstance();
					 
				mYear = c.get(Calendar.YEAR);
				mMonth = c.get(Calendar.MONTH);
				mDay = c.get(Calendar.DATE);
			}
		}
	}
	
	/**
	 * The year is not padded, so year 987 with month index 0 and day 1 gives the seven-character
	 * "9870101".
	 */
	private static String toDateString(int nYear, int nMonth, int nDay){
		
		String strYear = String.valueOf(nYear);
		String strMonth = null;
		String strDay = null;
		
		nMonth = nMonth+1;
		
		if(nMonth < 10)
			strMonth = "0"+String.valueOf(nMonth);
		else
			strMonth = String.valueOf(nMonth);
	
		if(nDay < 10)
			strDay = "0"+String.valueOf(nDay);
		else
			strDay = String.valueOf(nDay);
		
		return (strYear+strMonth+strDay);
	}
	
	/**
	 * Rejects null, the empty string, and "undefined" or "null" in any letter case.
	 */
	private static boolean isValidValue(String value) {
		if(value == null || value.isEmpty() || value.equalsIgnoreCase("undefined") || value.equals("") || value.equalsIgnoreCase("null")) {
			return false;
		} else {
			return true;
		}
	}
}
