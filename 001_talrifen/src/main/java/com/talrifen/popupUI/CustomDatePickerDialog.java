/*
 * Subclasses the platform date picker dialog so that a button click first takes focus away from
 * the embedded picker and only then runs the parent's click handling. Both constructors pass their
 * arguments straight to the parent.
 */
package com.talrifen.popupUI;

import android.annotation.TargetApi;
import android.app.DatePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.widget.DatePicker;

@TargetApi(11)
public class CustomDatePickerDialog extends DatePickerDialog {
	
	public CustomDatePickerDialog(Context context, int theme, OnDateSetListener listener , int year, int monthOfYear, int dayOfMonth){
		super(context, theme, listener, year, monthOfYear, dayOfMonth);
	}

	public CustomDatePickerDialog(Context context, OnDateSetListener listener, int year, int monthOfYear, int dayOfMonth) { 
		super(context, listener, year, monthOfYear, dayOfMonth); 
	}	
		
	/**
	 * Clearing focus before super.onClick makes a picker field that is still being edited give up
	 * focus before the parent handles the click. The null check covers a dialog with no picker.
	 */
	public void onClick(DialogInterface dialog, int which){
		DatePicker datePicker = getDatePicker();
		if(datePicker != null){
			datePicker.clearFocus();
		}
		super.onClick(dialog, which);
	}


}
