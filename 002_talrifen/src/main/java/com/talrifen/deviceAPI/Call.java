/*
 * Places or prepares a phone call for a sendCall request, gated on the CALL_PHONE permission.
 * execute hands this plugin and its JSON to the permission manager. It runs the request at once
 * when the permissions are held and otherwise asks the manager to request them.
 * onPermissionGranted resumes a request from the method key in its JSON, and sendCall starts a
 * call or dialer intent on the UI thread.
 */
package com.talrifen.deviceAPI;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;

import com.talrifen.permission.TalrifenPermissionListener;
import com.talrifen.permission.TalrifenPermissnionManager;
import com.talrifen.plugin.TalrifenPlugin;
import com.talrifen.util.Log;
import com.talrifen.util.ThreadUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class Call extends TalrifenPlugin implements TalrifenPermissionListener
{
    private static String LOG_TAG = "Call";

    public Call()
    {
        super("0");
    }
            
    public Call(String objectId)
    {
        super(objectId);

        // Only this constructor registers CALL_PHONE; the no-argument constructor adds no
        // permission.
        addPermission("android.permission.CALL_PHONE");
    }
    
    @Override
    public void init(JSONObject paramObject)
    {
    }

    @Override
    public void release(JSONObject paramObject)
    {
    }

    @Override
    public void execute(String method, JSONObject paramObject)
    {
        TalrifenPermissnionManager npm = TalrifenPermissnionManager.getInstance();
        npm.setTargetPlugin(this, paramObject);
        
        if(npm.hasPermissions())
        {
            // 권한이 있을 경우 바로 처리
            execute_internal(method, paramObject);
        }
        else
        {
            // 권한이 없을 경우 권한 확인 Dialog가 출력되도록 동작
            npm.permissionrunUiThread();
        }
        
    }
    /**
     * Takes the method name from paramObject itself; a missing key is swallowed, and no call is
     * made.
     */
    @Override
    public void onPermissionGranted(JSONObject paramObject)
    {
        Log.d(LOG_TAG, "onPermissionGranted()");
        
        try 
        {
            String method = paramObject.getString("method");
            execute_internal(method, paramObject);
        }
        catch (JSONException e)
        {
        }
    }
    
    private void execute_internal(String method, JSONObject paramObject)
    {
        String telNo = "";
        boolean bAuto = false;
        try
        {
            // Only sendCall is handled, and other method names do nothing. params needs telNo and
            // bAuto, and a missing or non-boolean bAuto stops the call with a printed stack trace.
            if(method.equals("sendCall"))
            {
                JSONObject param = paramObject.getJSONObject("params");
                telNo = param.getString("telNo");
                bAuto = param.getBoolean("bAuto");
                sendCall(telNo, bAuto);
            }
        }
        catch (JSONException e)
        {
            e.printStackTrace();
        }    
    }
    /**
     * auto true uses ACTION_CALL, which places the call at once and needs CALL_PHONE; false uses
     * ACTION_DIAL, which opens the dialer with the number filled in for the user to confirm.
     */
    private void sendCall(final String number, final boolean auto)
    {
        ThreadUtils.runOnUiThread(new Runnable()
        {
            public void run()
            {
                if (auto)
                {
                    try
                    {
                        Intent callIntent = new Intent(Intent.ACTION_CALL);
                        // Uri.encode escapes characters such as #, so *123# becomes tel:*123%23,
                        // and the # stays part of the number instead of being read as a URI
                        // fragment.
                        callIntent.setData(Uri.parse("tel:" + Uri.encode(number)));
                        getManager().getActivity().startActivity(callIntent);                    
                        
                    }
                    catch (ActivityNotFoundException activityException)
                    {
                        Log.d(LOG_TAG, number, activityException);
                    }
                }
                else
                {
                    try
                    {
                        Intent callIntent = new Intent(Intent.ACTION_DIAL);
                        callIntent.setData(Uri.parse("tel:" + Uri.encode(number)));
                        getManager().getActivity().startActivity(callIntent);
                    }
                    catch (ActivityNotFoundException activityException)
                    {
                        Log.d(LOG_TAG, number, activityException);
                    }
                }
            }
        });
    }      
}
