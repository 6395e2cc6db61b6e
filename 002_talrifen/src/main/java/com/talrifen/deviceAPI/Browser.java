/*
 * Opens a URL given in plugin JSON by starting an Android activity, choosing the intent by the
 * URL's scheme. execute takes params.url from the JSON and passes it to execBrowser, which does
 * all its work on the UI thread. Local files and content URIs are launched with a MIME type,
 * intent and android-app URIs are parsed into intents, and anything else becomes a plain view
 * intent. When no app can handle a typed or parsed intent, the intent is replaced by a store link
 * where one can be formed.
 */
package com.talrifen.deviceAPI;

import android.content.ActivityNotFoundException;
import android.content.ContentResolver;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.util.Log;
import android.webkit.MimeTypeMap;

import com.talrifen.plugin.TalrifenPlugin;
import com.talrifen.plugin.TalrifenPluginManager;
import com.talrifen.util.ThreadUtils;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.URISyntaxException;
import java.net.URLConnection;

import org.json.JSONException;
import org.json.JSONObject;

public class Browser extends TalrifenPlugin
{
    private static String LOG_TAG = "Browser";

    public Browser()
    {
        super("0");
    }    
    
    public Browser(String objectId)
    {
        super(objectId);

        // need not add permission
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
        Log.w(LOG_TAG, "execute");

        String url = "";
        JSONObject param;
        
        try
        {
            method = paramObject.getString("method");
            param = paramObject.getJSONObject("params");
            url = param.getString("url");

            execBrowser(url);
        }
        catch (JSONException e1)
        {
            e1.printStackTrace();
        }
        
    }
    
    
    
    /**
     * Returns before any activity starts because the work is posted to the UI thread; an
     * ActivityNotFoundException from any branch is caught at the end and only logged.
     */
    public void execBrowser(final String url)
    {
        ThreadUtils.runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                try
                {                    
                    final TalrifenPluginManager manager = TalrifenPluginManager.getInstance();                                 
                    
                    Uri uri = Uri.parse(url);
                    String scheme = uri.getScheme();

                    // A bare path such as /sdcard/a.txt parses with a null scheme and is handled
                    // like a file URI, and uri.getPath() gives the same path for reading the file.
                    if (scheme == null || scheme.equalsIgnoreCase("file")) 
                    {
                        String mimeType = null;                 
                        
                        // The extension is lowercased before lookup, so an upper-case extension is
                        // looked up the same way as its lower-case form.
                        String  extension = MimeTypeMap.getFileExtensionFromUrl(uri.toString());
                        
                        if (extension != null) 
                        {
                            mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension.toLowerCase());
                        }
                        
                        boolean market = true;
                        
                        if (mimeType == null || mimeType.isEmpty()) 
                        {
                            // 확장자로 알 수 없으면 파일 내용으로 mime type 추정
                            try
                            {
                                // The file is opened from the URI path and its leading bytes are
                                // sniffed; BufferedInputStream is needed because
                                // guessContentTypeFromStream relies on mark and reset. A missing
                                // or unreadable file is only logged, and the type stays unknown.
                                FileInputStream fis = new FileInputStream(new File(uri.getPath()));
                               
                                mimeType = URLConnection.guessContentTypeFromStream(new BufferedInputStream(fis));
                                fis.close();                                
                            }
                            catch (IOException e)
                            {
                                Log.d(LOG_TAG, "execBrowser: url = " + url, e);
                            }

                            if (mimeType == null || mimeType.isEmpty()) 
                            {
                                // default mime type
                                mimeType = "application/*";
                                market = false;
                            }
                        }                    
                        
                        Intent intent = new Intent(Intent.ACTION_VIEW);
                        intent.setDataAndType(uri, mimeType);            

                        if(market == true)
                        {
                            PackageManager packageManager = manager.getActivity().getPackageManager();
                            if (intent.resolveActivity(packageManager) == null) 
                            {
                                intent = new Intent(Intent.ACTION_VIEW);
                                intent.setData(Uri.parse("market://search?q=" + mimeType));
                            }
                        }

                        manager.getActivity().startActivity(intent);            

                    }
                    else if (scheme.equalsIgnoreCase("content"))
                    {
                        String mimeType = null;
                        boolean market = true;
                        
                        ContentResolver contentResolver = manager.getActivity().getContentResolver();
                        mimeType = contentResolver.getType(uri);
                        
                        if (mimeType == null || mimeType.isEmpty())
                        {
                            mimeType = "application/*";
                            market = false;
                        }

                        Intent intent = new Intent(Intent.ACTION_VIEW);
                        intent.setDataAndType(uri, mimeType);

                        if(market == true)
                        {
                            PackageManager packageManager = manager.getActivity().getPackageManager();
                            if (intent.resolveActivity(packageManager) == null) 
                            {
                                intent = new Intent(Intent.ACTION_VIEW);
                                intent.setData(Uri.parse("market://search?q=" + mimeType));
                            }
                        }

                        manager.getActivity().startActivity(intent);
                    }
                    else if (scheme.equalsIgnoreCase("intent") || 
                             Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1 && scheme.equalsIgnoreCase("android-app")) 
                    {
                        // The && binds tighter than ||, so intent: URIs are parsed on any API
                        // level, while android-app: URIs enter this branch only on API 22 and up;
                        // below that they fall through to the plain view intent at the end.
                        Intent intent = null;
                        
                        try 
                        {                            
                            int flags = Intent.URI_INTENT_SCHEME;
                            
                            // Android 5.1(API 22)부터 android-app scheme 해석 지원
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) 
                            {
                                flags |= Intent.URI_ANDROID_APP_SCHEME;
                            }

                            // parseUri builds the intent from the action, package, component and
                            // extras written into the URI; a malformed URI throws
                            // URISyntaxException, which is logged, and nothing starts.
                            intent = Intent.parseUri(url, flags);

                            // 외부에서 전달된 URI이므로 브라우저와 같은 방식으로 implicit intent로만 실행
                            intent.addCategory(Intent.CATEGORY_BROWSABLE);
                            intent.setComponent(null);
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1)
                            {
                                intent.setSelector(null);
                            }
                            // Clearing the grant flags means the launched activity gets no read or
                            // write access to URIs through this app, whatever flags the URI
                            // carried.
                            intent.setFlags(intent.getFlags() & ~(Intent.FLAG_GRANT_READ_URI_PERMISSION
                                    | Intent.FLAG_GRANT_WRITE_URI_PERMISSION
                                    | Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION
                                    | Intent.FLAG_GRANT_PREFIX_URI_PERMISSION));

                            // 실행할 앱이 없으면 Market의 해당 패키지 페이지로 이동
                            PackageManager packageManager = manager.getActivity().getPackageManager();
                            if (intent.resolveActivity(packageManager) == null) 
                            {
                                String package_name = intent.getPackage();
                                if (package_name != null) 
                                {
                                    String marketUrl = "market://details?id=" + package_name;
                                    intent = new Intent(Intent.ACTION_VIEW, Uri.parse(marketUrl));
                                }
                            }

                            manager.getActivity().startActivity(intent);
                        }
                        catch (URISyntaxException e) 
                        {                                
                            Log.d(LOG_TAG, "syntax error", e);
                        }                        
                    }
                    else
                    {
                        // Other schemes, such as http, https or tel, go straight to a view intent
                        // with no type and no store fallback.
                        Intent intent = new Intent(Intent.ACTION_VIEW, uri); 
                        manager.getActivity().startActivity(intent);                        
                    }
                }
                catch (ActivityNotFoundException e)
                {
                    Log.d(LOG_TAG, "activity not found (uri = " + url + ")", e);
                }
            }
        });
    }
    
}
