/*
 * Bridges a camera or photo-album request to the listener and reports each outcome to native code
 * as a device event keyed by m_strId. callCamera or callAlbum first sets the shared static mode
 * flag and registers this object with the activity, and only then starts the listener's action.
 * Later, getImageFile, getImageData or errorSend turn the result into a JSON string for
 * Native.SendDeviceEvent, and onActivityResult passes activity results back to the listener. The
 * context and mode flag are static, so the most recent constructor and call set them for every
 * instance.
 */
package com.talrifen.deviceAPI;

import android.content.Context;
import android.content.Intent;

import com.talrifen.Native;
import com.talrifen.TalrifenActivity;

import org.json.JSONException;
import org.json.JSONObject;

public class CameraManager implements CameraListener.CameraSend
{
    /**
     * Static, so each new CameraManager replaces the context that all instances use, including for
     * the activity cast in callCamera and callAlbum.
     */
    private static Context m_Ctx;
    /**
     * Shared mode flag: callCamera sets it false and callAlbum sets it true. The result methods
     * read it to choose between "_oncapture" and "_onsuccess".
     */
    private static boolean m_bAulme = false;
    private CameraListener m_ClassCameralistener;
    public String m_strId;

    public CameraManager(Context ctx, String id)
    {
        m_Ctx = ctx;
        m_strId = id;
        m_ClassCameralistener = new CameraListener(ctx, this);
    }
    /**
     * m_Ctx must be a TalrifenActivity; the cast throws ClassCastException otherwise.
     */
    public void callCamera(String strQuality, String strWidth, String strHeight, String EncodingType, String GetType, boolean useGallery)
    {
        m_bAulme = false;
        ((TalrifenActivity)m_Ctx).setCameraSendInteface(this);
        m_ClassCameralistener.doTakePhotoAction(strQuality, strWidth, strHeight, EncodingType, GetType, useGallery);
    }
    public void callAlbum(String strQuality, String strWidth, String strHeight, String EncodingType, String GetType)
    {
        m_bAulme = true;
        ((TalrifenActivity)m_Ctx).setCameraSendInteface(this);
        m_ClassCameralistener.doTakeAlbumAction(strQuality, strWidth, strHeight, EncodingType, GetType);
    }
    public void getImageFile(String Url, int width, int height)
    {
        JSONObject parames = new JSONObject();
        try
        {
            // Only camera mode adds reason "0" and the image size. An album result carries just
            // url and imagedata, here with imagedata set to "".
            if(!m_bAulme)
            {
                parames.put("reason", "0");
                parames.put("imagewidth", width);
                parames.put("imageheight", height);
            }
            parames.put("url", Url);
            parames.put("imagedata", "");
            if(m_bAulme) Native.SendDeviceEvent(m_strId, "_onsuccess", parames.toString());
            else Native.SendDeviceEvent(m_strId, "_oncapture", parames.toString());
        }
        catch (JSONException e)
        {
            e.printStackTrace();
        }
    }
    /**
     * Same payload and event choice as getImageFile, except the image travels inline as imagedata
     * and url is "".
     */
    public void getImageData(String Data, int width, int height)
    {
        JSONObject parames = new JSONObject();
        try
        {
            if(!m_bAulme)
            {
                parames.put("reason", "0");
                parames.put("imagewidth", width);
                parames.put("imageheight", height);
            }
            parames.put("url", "");
            parames.put("imagedata", Data);

            if(m_bAulme) Native.SendDeviceEvent(m_strId, "_onsuccess", parames.toString());
            else Native.SendDeviceEvent(m_strId, "_oncapture", parames.toString());
        }
        catch (JSONException e)
        {
            e.printStackTrace();
        }
    }
    public void errorSend(String errcode, String msg)
    {
        JSONObject paramsObj = new JSONObject();
        try
        {
            // putOpt skips a null value, so a null errcode or msg leaves that key out of the
            // payload instead of sending it empty.
            paramsObj.putOpt("errorcode", errcode);
            paramsObj.putOpt("errormsg", msg);
        }
        catch (JSONException e)
        {
            e.printStackTrace();
        }
        // Sent even when building the JSON threw, in which case the payload may lack one or both
        // fields.
        Native.SendDeviceEvent(m_strId, "_onerror", paramsObj.toString());

    }
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        m_ClassCameralistener.onActivityResult(requestCode, resultCode, data);
    }
}
