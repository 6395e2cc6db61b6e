/*
 * Stores two booleans in a private SharedPreferences file. The first-run flag reads true until it
 * is set, and the auto-update flag reads false until it is set. The constructor fills the static
 * pref and edit fields, so an instance must exist before any call, and every instance shares those
 * fields. Each setter and reset commits synchronously. reset clears both keys, so isFirstExe then
 * reads true again.
 */
package com.talrifen.util;

import android.content.Context;
import android.content.SharedPreferences;

public class FirstExecution {
	static SharedPreferences pref = null;
	static SharedPreferences.Editor edit = null;
	
	private static final String NAME = "com.talrifen.exe";
	private static final String KEY = "com.talrifen.exe.key";
	private static final String ENABLE_KEY = "enableautoUpdate.key";
	public FirstExecution(final Context context) {
		 pref = context.getSharedPreferences(NAME, Context.MODE_PRIVATE);  // Activity 에서 호출이 아니라서
		 edit = pref.edit();
	}
	
	public boolean isFirstExe(){
		return pref.getBoolean(KEY, true);
	}
	
	public boolean isFirstExe_enableAutoUpdate() {
		return pref.getBoolean(ENABLE_KEY, false);
	}
	
	public void setFirstExe(final boolean bFirst){
		edit.putBoolean(KEY, bFirst);
		edit.commit();
	}
	
	public void setFirstExe_enableAutoUpdate(final boolean bEanbledAutoUpdate) {
		edit.putBoolean(ENABLE_KEY, bEanbledAutoUpdate);
		edit.commit();
	}
	
	public void reset(){
		edit.clear();
		edit.commit();
	}
	
	public void reset_enableAutoUpdate() {
		edit.putBoolean(ENABLE_KEY, false);
		edit.commit();
	}
}
