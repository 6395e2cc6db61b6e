/*
 * Gathers device and environment facts (OS release, brand, model, Wi-Fi MAC, phone number, screen
 * and bar sizes, storage paths, accessibility state, account user name and Bluetooth name), mostly
 * through static methods. Every context-dependent static method reads the static _ctx that the
 * constructor stores, so createInstance must run before them. createInstance keeps the first
 * instance and never replaces _ctx on later calls. getTaskBarSize and getScreenInfo cast _ctx to
 * Activity, so they need an Activity context. Where a method catches SecurityException, it logs
 * the trace and returns its default.
 */
package com.talrifen.common;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Point;
import android.graphics.Rect;
import android.net.wifi.WifiManager;
import android.telephony.TelephonyManager;
import android.view.Display;
import android.view.Window;
import android.view.accessibility.AccessibilityManager;

import com.talrifen.TalrifenResourceManager;
import com.talrifen.util.Log;

import java.util.LinkedList;
import java.util.List;

public class SystemManager extends Activity {
	private static SystemManager INSTANCE = null; 
	private static String LOG_TAG = "SystemManager"; 
	private static Context _ctx = null;
	
    /**
     * Only OSVERSION, DEVICEMODELNAME and PRODUCTTYPE are mapped; every other enum value reaches
     * the default branch and yields null. DEVICEMODELNAME returns the brand, matching
     * getDeviceModelName.
     */
    public String getSysInfoType(SysInfoType sysInfoType) {
    	String value = null;
        switch(sysInfoType)
        {
            case OSVERSION:
            	value  = android.os.Build.VERSION.RELEASE;
            	break;
            case DEVICEMODELNAME:
            	value  = android.os.Build.BRAND;
            	break;
            case PRODUCTTYPE:
        		value  = android.os.Build.MODEL;
            	break;
            default:
            	break;
        }
        
        return value;
    }

    public enum SysInfoType
    {
        OSVERSION,
        DEVICEMODELNAME,
        PRODUCTTYPE, 
        UNIQUEID, 
        TASKBARSIZE, 
        PHONENUMBER, 
        SCREENINFO, 
        USERAPP_PATH, 
        SDCARD_PATH,  
    }

    public SystemManager(Context c)
    {
        _ctx = c;
    }

    /**
     * Synchronized, so two threads calling this first still share one instance. A second call with
     * a different context returns the old instance and leaves _ctx pointing at the first context.
     */
    public static synchronized SystemManager createInstance(Context c)
    {
        if (INSTANCE == null)
        {
            INSTANCE = new SystemManager(c);
        }
        return INSTANCE;
    }

    /**
     * Returns null until createInstance has run.
     */
    public static synchronized SystemManager getInstance()
    {
        return INSTANCE;
    }

    public static String getOsVersion()
    {
        return android.os.Build.VERSION.RELEASE;
    }

    public static String getDeviceModelName()
    {

        return android.os.Build.BRAND;
    }

    public static String getProductType()
    {
        return android.os.Build.MODEL;
    }

    
    /**
     * "unknown" is kept only when a SecurityException is thrown; other exceptions propagate to the
     * caller.
     */
    public static String getPhoneUniqueID()
    {
    	String macAddress = "unknown";
		try {
			WifiManager wfManager= (WifiManager)_ctx.getApplicationContext().getSystemService(Context.WIFI_SERVICE);                

			macAddress = wfManager.getConnectionInfo().getMacAddress();
		} catch (SecurityException e) {
			e.printStackTrace();
		}
		return macAddress;  
    }

    
    /**
     * Takes the top edge of the window's visible display frame as the bar height. For example, a
     * frame starting at y=48 returns 48 pixels.
     */
    public static int getTaskBarSize()
    {
        Rect r = new Rect();
        Window window = ((Activity) _ctx).getWindow();
        window.getDecorView().getWindowVisibleDisplayFrame(r);
        return r.top;
    }
    
    public static int getStatusBarSize() {
    	Resources resources =  _ctx.getResources();    	     
    	// Looks the dimension up by name in the platform "android" package. An id of 0 means no
    	// such resource, so the method returns 0.
    	int resourceId = resources.getIdentifier("status_bar_height", "dimen", "android"); 
    	if (resourceId > 0) { 
    		return resources.getDimensionPixelSize(resourceId); 
    	}
    	return 0; 
       }
    
    public static int getNavigationBarSize() {
    	Resources resources = _ctx.getResources(); 
    	int resourceId = resources.getIdentifier("navigation_bar_height", "dimen", "android"); 
    	if (resourceId > 0) { 
              return resources.getDimensionPixelSize(resourceId); 
        }
    	return 0; 
    }
    
    public static int[] getScreenInfo()
    {
        // Index 0 holds the width and index 1 the height, both in pixels.
        int[] info = new int[2];

        Point OutSize = new Point();
        Display display = ((Activity)_ctx).getWindowManager().getDefaultDisplay();
        OutSize.x = display.getWidth();
        OutSize.y = display.getHeight();

        info[0] = OutSize.x;
        info[1] = OutSize.y;

        Log.i(LOG_TAG, "getScreenInfo() width : " + info[0] + " height : " + info[1]);

        return info;
    }

    public static String getPhonenumber()
    {
    	String phoneNum = "unknown";
    	TelephonyManager telManager =null;
    	try {
    		telManager = (TelephonyManager)_ctx.getSystemService(_ctx.TELEPHONY_SERVICE);            
    		phoneNum = telManager.getLine1Number();
		} catch (SecurityException e) {
			e.printStackTrace();
		}
    	
    	return phoneNum;
    }

    public static String getsdCardPath()
    {
        String extstate = android.os.Environment.getExternalStorageState();

        // Returns the external storage path for any state not in this list, including a read-only
        // mount. Returns null for the listed unusable states.
        if (!extstate.equals("removed") && !extstate.equals("unmounted") && !extstate.equals("unmountable")
                && !extstate.equals("unknown") && !extstate.equals("nofs") && !extstate.equals("bad_removal"))
        {
            return android.os.Environment.getExternalStorageDirectory().getAbsolutePath();
        }

        return null;
    }

    public static String getUserAppPath()
    {
    		// Delegates to the TalrifenResourceManager singleton, which must already exist.
    		return TalrifenResourceManager.getInstance().getAppPath();
    }
    
    @SuppressLint("NewApi")
	public static boolean getAccessbilityStatus() {
 
    	boolean accessbilitystatus = false;
        boolean isExploreByTouchEnabled=false;
        AccessibilityManager am = (AccessibilityManager) _ctx.getSystemService(Context.ACCESSIBILITY_SERVICE);
        boolean isAccessibilityEnabled = am.isEnabled();
        // Touch exploration is only queried on API 14 and above. Below that level it stays false,
        // so the method returns false.
        if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.ICE_CREAM_SANDWICH)
        {
            isExploreByTouchEnabled = am.isTouchExplorationEnabled();
        }
        // True only when accessibility and touch exploration are both on.
        if(isAccessibilityEnabled && isExploreByTouchEnabled) accessbilitystatus = true;
        else accessbilitystatus = false;
 
        return accessbilitystatus;
    }
    
    public static boolean isSupportedAccessibilityApi() {
    	return (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN);
    }
    
    public static String getUserName(){
    	try 
    	{
    		AccountManager manager = AccountManager.get(_ctx); 
    		// Only the first Google account is used. For a name of the form local@domain it
    		// returns local; a name without '@' gives a single part and falls through to null.
    		Account[] accounts = manager.getAccountsByType("com.google"); 
    		List<String> possibleEmails = new LinkedList<String>();

    		for (Account account : accounts) 
    		{ 
    		 possibleEmails.add(account.name);    		 
    		} 

    		if(!possibleEmails.isEmpty() && possibleEmails.get(0) != null)
    		{ 
    			String email = possibleEmails.get(0);
    			String[] parts = email.split("@");

    			if(parts.length > 1)
    				return parts[0]; 
    		}
		} catch ( SecurityException e) 
		{
			e.printStackTrace();
			return null;
		}
    		return null;
    	
    }
    
    
    public static String getDevicename(){
    	BluetoothAdapter myDevice; 
    	String deviceName = "unknown";
		try {
			// "unknown" remains only if a SecurityException is caught.
			myDevice = BluetoothAdapter.getDefaultAdapter();
			deviceName = myDevice.getName(); 
    	} catch (SecurityException e) {
			e.printStackTrace();
		}
    	return deviceName;   	
    }
    
}
