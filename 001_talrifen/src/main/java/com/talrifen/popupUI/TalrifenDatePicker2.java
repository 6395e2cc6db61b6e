/*
 * Opens a traditional-theme date picker on a context passed in at construction and keeps the
 * picked date in its own fields. The constructor stores the context and seeds the date with today.
 * show builds the dialog through onCreateDialog and displays it. The listener copies the chosen
 * date back into mYear, mMonth and mDay, so the next show opens on the last pick.
 */
package com.talrifen.popupUI;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.Context;
import android.widget.DatePicker;

import com.talrifen.util.Log;

import java.util.Calendar;

/**
 * Builds the dialog on the caller's context. show() calls
 * onCreateDialog(int) below directly.
 */
public class TalrifenDatePicker2 extends Activity {

	private String LOG_TAG = TalrifenDatePicker2.class.getSimpleName();
	/**
	 * The field is static, so every instance uses the context of the most recently constructed
	 * one.
	 */
	private static Context mContext = null;
	
	int mYear = 0;
	int mMonth = 0;
	int mDay = 0;

	static final int TIME_DIALOG_ID = 0;
	static final int DATE_DIALOG_ID = 1;
	
	public TalrifenDatePicker2(Context context){
		super();
		mContext = context;
		
//		Use the current date as the default date in the picker
		final Calendar c = Calendar.getInstance();
		 
		mYear = c.get(Calendar.YEAR);
		mMonth = c.get(Calendar.MONTH);
		mDay = c.get(Calendar.DATE);
		Log.e(LOG_TAG, "TalrifenDatePicker2  mYear : "+mYear+" mMonth : "+mMonth+" mDay : "+mDay);
	}
	
	// the callback received when the user "sets" the date in the dialog
    private DatePickerDialog.OnDateSetListener mDateSetListener = new DatePickerDialog.OnDateSetListener() {
            // The picked values are stored and logged only; nothing else is notified here.
            public void onDateSet(DatePicker view, int year,
                            int monthOfYear, int dayOfMonth) {
                    mYear = year;
                    mMonth = monthOfYear;
                    mDay = dayOfMonth;
            		Log.e(LOG_TAG, "onDateSet  year : "+year+" month : "+monthOfYear+" day : "+dayOfMonth);
            }
    };
    
    /**
     * Builds a new dialog on each call from the current fields. Any id other than DATE_DIALOG_ID
     * returns null, and show does not check for that.
     */
    protected DatePickerDialog onCreateDialog(int id) {
        switch (id) {
        case DATE_DIALOG_ID:
        	Log.e(LOG_TAG, "this : "+this+" mDateSetListener : "+mDateSetListener+" mYear : "+mYear);
            DatePickerDialog dialog = new DatePickerDialog(mContext, android.app.AlertDialog.THEME_TRADITIONAL,
                            mDateSetListener,
                            mYear, mMonth, mDay);
            return dialog;
        }
        return null;
	}

	public void show() {
		Log.e(LOG_TAG, "show ");
		onCreateDialog(DATE_DIALOG_ID).show();
	}
}
