package com.talrifen.permission;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.os.ConditionVariable;
import android.util.Log;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.PermissionChecker;

import com.talrifen.Talrifen;
import com.talrifen.TalrifenApplication;
import com.talrifen.TalrifenExAPIVariantArray;
import com.talrifen.TalrifenExtendedAPI;
import com.talrifen.common.SystemManager;
import com.talrifen.component.FileDownload;
import com.talrifen.component.FileUpload;
import com.talrifen.plugin.TalrifenPlugin;
import com.talrifen.util.ThreadUtils;
import com.talrifen.view.googlemap.TalrifenMapManager;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds the state of one pending request at a time: the feature class, its parameters and its
 * callback object. A new request overwrites the previous one before its result arrives.
 */
public class TalrifenPermissionManager {

    // Log Tag.
    private static final String LOG_TAG = "NXPermissionManager";

    //request Code
    private int REQUEST_CODE = 0;
    /**
     * Codes 1 to 21 identify the feature that asked. They must stay distinct from 100 and 200.
     */
    private static final int REQUEST_AUDIOHANDLER = 1;
    private static final int REQUEST_CALL = 2;
    private static final int REQUEST_CAMERA = 3;
    private static final int REQUEST_CONTACT = 4;
    private static final int REQUEST_FILEDIALOG = 5;
    private static final int REQUEST_IMAGEPICKER = 6;
    private static final int REQUEST_SMS = 7;
    private static final int REQUEST_GEOLOCATION = 8;
    private static final int REQUEST_FILEDOWNLOAD = 9;
    private static final int REQUEST_FILEUPLOAD = 10;
    private static final int REQUEST_GOOGLEMAP = 11;
    private  static final int REQUEST_VIBRATE = 12;
    private  static final int REQUEST_BROWSER = 13;
    private  static final int REQUEST_EXTERNAL = 14;
    private  static final int REQUEST_NETWORKCHECK = 15;
    private  static final int REQUEST_GETSDCARD = 16;
    private  static final int REQUEST_BLUETOOTHLE = 17;
    private  static final int REQUEST_SPEECHTOTEXT = 18;
    private  static final int REQUEST_TEXTTOSPEECH = 19;
    private  static final int REQUEST_EXAPI = 20;
    private  static final int REQUEST_FILEDOWNLOADTASK = 21;

    /**
     * 100 is used by requestPermissions, and 200 by the device-permission API, whose results are
     * handled on their own path.
     */
    private static final int REQUEST_USER = 100;
    private static final int REQUEST_API = 200;

    private String[] manifestPermission = null;

    //권한
    private final static String[] AudioHandlerPermission = {Manifest.permission.RECORD_AUDIO, Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE};
    private final static String[] CallManiPermission = {Manifest.permission.CALL_PHONE};
    private final static String[] CameraManiPermission = {Manifest.permission.CAMERA, Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE};
    private final static String[] ContactManiPermission = {Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_CONTACTS};
    private final static String[] FileDialogPermission = {Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA};
    private final static String[] ImagePickerManiPermission = {Manifest.permission.CAMERA, Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE};
    private final static String[] SMSManiPermission = {Manifest.permission.READ_SMS, Manifest.permission.SEND_SMS, Manifest.permission.RECEIVE_SMS};
    private final static String[] GeoLocationPermission = {Manifest.permission.ACCESS_FINE_LOCATION};
    private final static String[] FileDownloadPermission = {Manifest.permission.WRITE_EXTERNAL_STORAGE};
    private final static String[] FileUploadPermission = {Manifest.permission.CAMERA, Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE};
    private final static String[] GoogleMapPermission = {Manifest.permission.ACCESS_FINE_LOCATION};
    private final static String[] VibratePermission = {Manifest.permission.VIBRATE};
    private final static String[] BluetoothPermission = {Manifest.permission.BLUETOOTH, Manifest.permission.BLUETOOTH_ADMIN, Manifest.permission.ACCESS_COARSE_LOCATION};
    private final static String[] BrowserPermission = {Manifest.permission.INTERNET};

    private final static String[] ExternalPermission = {Manifest.permission.GET_TASKS};
    private final static String[] NetworkPermission = {Manifest.permission.INTERNET};
    private final static String[] SDCARDPathPermission = {Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE};

    private final static String[] SpeechToTextPermission = {Manifest.permission.RECORD_AUDIO, Manifest.permission.INTERNET};

    //permission Message
    private static final String permissionError = "해당 기능을 사용 하려면 권한을 허용 하세요.";
    private static final String manifestError = "Manifest파일에 권한 추가하거나 권한을 허용 하세요.";
    private static final String otherError = "추가 권한 인증이 필요합니다.";

    /**
     * These select which of the three messages above showError displays.
     */
    private static final int permissionErrorType = 0;
    private static final int manifestErrorType = 1;
    private static final int otherErrorType = 2;

    private Context mContext;
    private Class<?> clazz = null;

    //유저의 객체
    private String objectId;
    private TalrifenPlugin pluginObject;
    private TalrifenExtendedAPI exAPIObject;
    private JSONObject paramObject;
    private TalrifenExAPIVariantArray exAPIVariantArray;
    private ConditionVariable cv;

    //GoogleMap
    private TalrifenMapManager mapManager = null;
    /**
     * Set when any requested permission needs a rationale. It is read only when a result is not
     * granted.
     */
    private boolean isRuntimePermi = false;
    private PermissionType currentPermissionType;

    private static TalrifenPermissionManager INSTANCE;
    private String[] PermissionStringExAPI;

    //PermissionType
    private enum PermissionType {
        AUDIOHANDLER,
        CALL,
        CAMERA,
        CONTACT,
        FILEDIALOG,
        IMAGEPICKER,
        SMSMANAGER,
        GEOLISTENER,
        FILEDOWNLOADTASK,
        FILEDOWNLOAD,
        FILEUPLOAD,
        NEXACROMAPMANAGER,
        VIBRATE,
        BROWSER,
        EXTERNALAPI,
        NETWORKCHECK,
        SYSTEMMANAGER,
        BLUETOOTHLE,
        SPEECHTOTEXT,
        TEXTTOSPEECHIMP,
        NEXACROEXTENDEDAPI
    }

    ;


    private TalrifenPermissionManager(Context context) {
        mContext = context;

    }

    /**
     * Replaces any earlier instance. getInstance returns null until this has run.
     */
    public static synchronized TalrifenPermissionManager createInstance(Context context) {
        INSTANCE = new TalrifenPermissionManager(context);
        return INSTANCE;
    }

    public static synchronized TalrifenPermissionManager getInstance() {
        return INSTANCE;
    }

    /**
     * Resolves the permission set from clazz as a side effect. It returns true when there is no
     * context or no set to check.
     */
    public boolean hasPermissions() {

        getManifestPermission();

        if (mContext != null && manifestPermission != null) {


            for (String permission : this.manifestPermission) {

                // A single denied permission makes the whole set count as missing.
                if (ContextCompat.checkSelfPermission(mContext, permission) == PackageManager.PERMISSION_DENIED) {

                    return false;
                }
            }
        }

        return true;
    }

    /**
     * This records whether any permission was denied before, so a later denial can add the
     * rationale text. It then fires the system request with the code for currentPermissionType.
     */
    private void shouldShowRequestPermissionRationale() {
        Activity mainActivity = Talrifen.getInstance().getMainApplication().getMainActivity();

        // This relies on manifestPermission having been filled by an earlier hasPermissions call.
        for (String permission : this.manifestPermission) {
            //이전에 거부되어 다시 묻는 권한이 있는지 확인
            if (ActivityCompat.shouldShowRequestPermissionRationale(mainActivity, permission)) {
                // Stops at the first permission that needs a rationale, so the flag means "any",
                // not "all".
                isRuntimePermi = true;
                break;
            } else {
                isRuntimePermi = false;
            }
        }

        ActivityCompat.requestPermissions(mainActivity, manifestPermission, getRequestCode());
    }

    ///////////////////////////////////////////////////////////////////////////////////////////////////////////

    private List<String> getRequiredPermission_internal(String permissionType)
    {
        // Unknown or misspelled types return an empty list. Matching ignores case, so "Camera"
        // equals "camera".
        List<String> permissions = new ArrayList();

        if (permissionType.equalsIgnoreCase("calendar")) {
            permissions.add(Manifest.permission.READ_CALENDAR);
            permissions.add(Manifest.permission.WRITE_CALENDAR);
        } else if (permissionType.equalsIgnoreCase("camera")) {
            permissions.add(Manifest.permission.CAMERA);
        } else if (permissionType.equalsIgnoreCase("contacts")) {
            permissions.add(Manifest.permission.READ_CONTACTS);
            permissions.add(Manifest.permission.WRITE_CONTACTS);
            permissions.add(Manifest.permission.GET_ACCOUNTS);
        } else if (permissionType.equalsIgnoreCase("location")) {
            permissions.add(Manifest.permission.ACCESS_FINE_LOCATION);
            permissions.add(Manifest.permission.ACCESS_COARSE_LOCATION);
        } else if (permissionType.equalsIgnoreCase("microphone")) {
            permissions.add(Manifest.permission.RECORD_AUDIO);
        } else if (permissionType.equalsIgnoreCase("phone")) {
            permissions.add(Manifest.permission.READ_PHONE_STATE);
            permissions.add(Manifest.permission.CALL_PHONE);
            permissions.add(Manifest.permission.READ_CALL_LOG);
            permissions.add(Manifest.permission.WRITE_CALL_LOG);
            permissions.add(Manifest.permission.ADD_VOICEMAIL);
            permissions.add(Manifest.permission.USE_SIP);
            permissions.add(Manifest.permission.PROCESS_OUTGOING_CALLS);
        } else if (permissionType.equalsIgnoreCase("sms")) {
            permissions.add(Manifest.permission.SEND_SMS);
            permissions.add(Manifest.permission.RECEIVE_SMS);
            permissions.add(Manifest.permission.READ_SMS);
            permissions.add(Manifest.permission.RECEIVE_WAP_PUSH);
            permissions.add(Manifest.permission.RECEIVE_MMS);
        } else if (permissionType.equalsIgnoreCase("storage")) {
            permissions.add(Manifest.permission.READ_EXTERNAL_STORAGE);
            permissions.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        }

        return permissions;
    };

    /**
     * Requests go out with code 100 (REQUEST_USER), which has no case in the result switch. A full
     * grant is ignored and a denial throws.
     */
    public void requestPermissions(@NonNull String[] permissions) {

        List<String> grantedPermissions = new ArrayList();
        List<String> deniedPermissions = new ArrayList();
        List<String> deniedOpPermissions = new ArrayList();
        for(String permission : permissions) {
            int permissionStatus = PermissionChecker.checkSelfPermission(mContext, permission);
            switch(permissionStatus) {
                case PermissionChecker.PERMISSION_GRANTED: {
                    grantedPermissions.add(permission);
                } break;
                // The manifest permission is held, but the matching app-op is denied, so a runtime
                // request is not made for it.
                case PermissionChecker.PERMISSION_DENIED_APP_OP: {
                    deniedOpPermissions.add(permission);
                } break;
                default: {
                    deniedPermissions.add(permission);
                } break;
            };
        }

        List<String> requestPermissions = new ArrayList();
        List<String> rationalPermissions = new ArrayList();

        if(deniedPermissions.size()>0) {
            requestPermissions.addAll(deniedPermissions);
        }

        Activity mainActivity = Talrifen.getInstance().getMainApplication().getMainActivity();
        for(String permission : requestPermissions) {
            if(ActivityCompat.shouldShowRequestPermissionRationale(mainActivity, permission)) {
                rationalPermissions.add(permission);
            }
        }

        if(requestPermissions.size()>0) {
            ActivityCompat.requestPermissions(mainActivity, requestPermissions.toArray(new String[0]), 100);
        }
    }

    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permission, @NonNull int[] grantResults) throws TalrifenPermissionException {


        // Requests from the device-permission API (code 200) skip the grant check and report the
        // current status to every application, whatever the user chose.
        if(requestCode == REQUEST_API) {
            // A fixed set of eight types is reported after a request, not only the types that were
            // asked for.
            final String[] permissionTypes = {"calendar", "camera", "contacts", "location",
                    "microphone", "phone", "sms", "storage"};
            JSONObject status = new JSONObject();
            for(String permissionType : permissionTypes) {
                try {
                    status.put(permissionType, checkDevicePermission_internal(permissionType)?1:0);
                } catch (JSONException e) {
                    Log.e(LOG_TAG,"JSON error", e);
                }
            }
            Map<String, TalrifenApplication> applications = Talrifen.getInstance().getApplications();
            Iterator<String> iter = applications.keySet().iterator();

            while(iter.hasNext()){
                String key = iter.next();
                TalrifenApplication application = applications.get(key);
                // Sends, for example, {"reason":200,"status":{"calendar":0,"camera":1,...}}, with
                // 1 when at least one permission of that type is granted.
                application.sendEnvironmentEvent("on_fire_ondevicepermission", "{\"reason\":200,\"status\":"+status.toString()+"}");
            }
            return;
        }

        Activity mainActivity = Talrifen.getInstance().getMainApplication().getMainActivity();
        String grantResult = "";
        StringBuilder reqPermission = new StringBuilder("require permission : ");

        // A request counts as granted only if every entry is granted and there is one result
        // per permission.
        if (grantResults.length > 0 && allGranted(grantResults) && grantResults.length == permission.length) {
            for (int i = 0; i < permission.length; i++) {
                String pms = permission[i];
                Log.d(LOG_TAG, "requestCode : " + requestCode + " permission : " + pms);
            }
            try {
                switch (requestCode) {
                    case REQUEST_AUDIOHANDLER:
                    case REQUEST_CAMERA:
                    case REQUEST_CONTACT:
                    case REQUEST_FILEDIALOG:
                    case REQUEST_IMAGEPICKER:
                    case REQUEST_SMS:
                    case REQUEST_GEOLOCATION:
                    case REQUEST_VIBRATE:
                    case REQUEST_EXTERNAL:
                    case REQUEST_NETWORKCHECK:
                    case REQUEST_BLUETOOTHLE:
                    case REQUEST_SPEECHTOTEXT:
                    case REQUEST_FILEDOWNLOADTASK:
                        pluginObject.onPermissionGranted(paramObject);
                        break;
                    case REQUEST_CALL:
                        // The class must have a public constructor taking an Activity and must
                        // declare onPermissionGranted(JSONObject) itself. Inherited methods are
                        // not found by getDeclaredMethod.
                        if (clazz != null) {

                            @SuppressWarnings({"unchecked", "rawtypes"})
                            Constructor<?> con = clazz.getConstructor(Activity.class);
                            Object obj = con.newInstance(mainActivity);
                            Method m = clazz.getDeclaredMethod("onPermissionGranted", JSONObject.class);
                            m.invoke(obj, paramObject);
                        }
                        break;
                    case REQUEST_FILEDOWNLOAD:
                        // Here clazz only gates the call. The FileDownload singleton receives the
                        // parameters, not an instance of clazz.
                        if (clazz != null) {
                            FileDownload.getInstance().onPermissionGranted(paramObject);
                        }
                        break;
                    case REQUEST_FILEUPLOAD:
                        if (clazz != null) {

                            FileUpload.getInstance().onPermissionGranted(paramObject);
                        }
                        break;
                    case REQUEST_GOOGLEMAP:
                        mapManager.onPermissionGranted(paramObject);
                        break;
                    case REQUEST_GETSDCARD:
                        SystemManager.getInstance().onPermissionGranted(paramObject);
                        break;
                    case REQUEST_EXAPI:
                        exAPIObject.onPermissionGranted(exAPIVariantArray);
                        break;

                    default:
                        break;
                }
            } catch (NoSuchMethodException | IllegalArgumentException | IllegalAccessException |
                     InvocationTargetException | InstantiationException e) {
                throw new TalrifenPermissionException(e);
            }
        } else {
            for (int i = 0; i < permission.length; i++) {
                String pms = permission[i];
                reqPermission.append(pms);
                if (i < permission.length - 1) {
                    reqPermission.append("\n");
                }
            }
            // The message is appended straight after the last permission name, with no separator.
            if (this.isRuntimePermi) {
                reqPermission.append(permissionError);
            }
            // The first permission was granted but a later one was not, or the result count did not
            // match, so only a toast is shown.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                grantResult = "PERMISSION_GRANTED";
                showError(permissionErrorType);
            } else if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_DENIED) {
                grantResult = "PERMISSION_DENIED";
                // Throwing here skips the logging loop below, so a denial is not logged.
                throw new TalrifenPermissionException(mContext, reqPermission.toString());
            } else if (grantResults.length > 0) {
                grantResult = Integer.toString(grantResults[0]);
                showError(otherErrorType);
            }
            for (String pms : permission) {
                Log.e(LOG_TAG, "grantResults.length : " + grantResults.length + " grantResult : " + grantResult + " permission : " + pms);
            }
        }
    }

    ///////////////////////////////////////////////////////////////////////////////////////////////////////////

    private boolean checkDevicePermission_internal(List<String> permissions) {
        // An unknown type yields an empty list, which is reported as not granted (0).
        if(permissions.size() <= 0) return false;

        List<String> grantedPermissions = new ArrayList();
        List<String> deniedPermissions = new ArrayList();
        List<String> deniedOpPermissions = new ArrayList();
        for(String permission : permissions) {
            int permissionStatus = PermissionChecker.checkSelfPermission(mContext, permission);
            switch(permissionStatus) {
                case PermissionChecker.PERMISSION_GRANTED: {
                    grantedPermissions.add(permission);
                } break;
                case PermissionChecker.PERMISSION_DENIED_APP_OP: {
                    deniedOpPermissions.add(permission);
                } break;
                default: {
                    deniedPermissions.add(permission);
                } break;
            };
        }

        // One granted permission is enough. For example, location with fine granted and coarse
        // denied reports 1.
        return (grantedPermissions.size() > 0)?true:false;
    }

    private boolean checkDevicePermission_internal(String permissionType) {
        return checkDevicePermission_internal(getRequiredPermission_internal(permissionType));
    }

    /**
     * This only reports the current status and never prompts. The event carries reason 100, for
     * example {"reason":100,"status":{"camera":1}}.
     */
    protected void checkDevicePermission(List<String> permissionTypes) {
        JSONObject status = new JSONObject();
        for(String permissionType : permissionTypes) {
            try {
                status.put(permissionType, checkDevicePermission_internal(permissionType)?1:0);
            } catch (JSONException e) {
                Log.e(LOG_TAG,"JSON error", e);
            }
        }
        Map<String, TalrifenApplication> applications = Talrifen.getInstance().getApplications();
        Iterator<String> iter = applications.keySet().iterator();

        while(iter.hasNext()){
            String key = iter.next();
            TalrifenApplication application = applications.get(key);
            application.sendEnvironmentEvent("on_fire_ondevicepermission", "{\"reason\":100,\"status\":"+status.toString()+"}");
        }
    }

    /**
     * Only permissions in the plain denied state are requested. Granted ones and those denied by
     * app-op are left out of the dialog.
     */
    private void requestDevicePermisions_internal(List<String> permissions, String description, int requestCode) {
        List<String> grantedPermissions = new ArrayList();
        List<String> deniedPermissions = new ArrayList();
        List<String> deniedOpPermissions = new ArrayList();
        for(String permission : permissions) {
            int permissionStatus = PermissionChecker.checkSelfPermission(mContext, permission);
            switch(permissionStatus) {
                case PermissionChecker.PERMISSION_GRANTED: {
                    grantedPermissions.add(permission);
                } break;
                case PermissionChecker.PERMISSION_DENIED_APP_OP: {
                    deniedOpPermissions.add(permission);
                } break;
                default: {
                    deniedPermissions.add(permission);
                } break;
            };
        }

        List<String> requestPermissions = new ArrayList();
        List<String> rationalPermissions = new ArrayList();

        if(deniedPermissions.size()>0) {
            requestPermissions.addAll(deniedPermissions);
        }

        Activity mainActivity = Talrifen.getInstance().getMainApplication().getMainActivity();
        for(String permission : requestPermissions) {
            if(ActivityCompat.shouldShowRequestPermissionRationale(mainActivity, permission)) {
                rationalPermissions.add(permission);
            }
        }

        // The explanation dialog is shown only when a permission was denied before and a non-empty
        // description was given. Otherwise the system request goes out directly.
        if(rationalPermissions.size()>0 && description != null && description.length() > 0) {
            AlertDialog.Builder ab = new AlertDialog.Builder(mainActivity);
            ab.setMessage(description);
            // A string resource named "ok" must exist in the app package. If it does not,
            // getIdentifier returns 0 and getString throws.
            ab.setPositiveButton(getStringFromResourceName("ok"), new Handler(mainActivity, requestPermissions));

            AlertDialog alertDialog = ab.create();
            // Touching outside does not dismiss the dialog, but the back key does. Dismissing it
            // sends no request and fires no event.
            alertDialog.setCanceledOnTouchOutside(false);
            alertDialog.setCancelable(true);
            alertDialog.show();
        } else if(requestPermissions.size()>0) {
            ActivityCompat.requestPermissions(mainActivity, requestPermissions.toArray(new String[0]), requestCode);
        }
    }
    private void requestDevicePermisions_internal(List<String> permissions, String description) {
        requestDevicePermisions_internal(permissions, description, REQUEST_API);
    }

    /**
     * Unknown types add nothing, and a type listed twice adds its permissions twice. If nothing
     * remains to request, no request is made and no event fires.
     */
    protected void requestDevicePermission(List<String> permissionTypes, String description) {
        List<String> permissions = new ArrayList();
        for(String permissionType : permissionTypes) {
            List<String> requiredPermissions = getRequiredPermission_internal(permissionType);
            if( requiredPermissions.size() > 0) {
                permissions.addAll(getRequiredPermission_internal(permissionType));
            }
        }
        requestDevicePermisions_internal(permissions, description);
    }

    /**
     * The click listener for the rationale dialog. It always requests with code 200, matching the
     * only request code its caller uses.
     */
    private static class Handler implements DialogInterface.OnClickListener {
        private Context context;
        private List<String> requestPermissions;

        Handler(Context context, List<String> requestPermissions) {
            this.context = context;
            this.requestPermissions = requestPermissions;
        }

        @Override
        public void onClick(DialogInterface dialog, int which) {
            // The main activity is looked up at click time, so the stored context is not used for
            // the request.
            Activity mainActivity = Talrifen.getInstance().getMainApplication().getMainActivity();

            if(requestPermissions.size() > 0) {
                ActivityCompat.requestPermissions(mainActivity, requestPermissions.toArray(new String[0]), 200);
            }
        }
    }
    ///////////////////////////////////////////////////////////////////////////////////////////////////////////
    private class Permissionrun extends Thread {
        @Override
        public void run() {
            shouldShowRequestPermissionRationale();

            super.run();
        }
    }

    /**
     * Call this after hasPermissions returns false, so the type and permission set are already
     * resolved.
     */
    public void permissionrunUiThread() {
        ThreadUtils.runOnUiThread(new Permissionrun());
    }

    public Class<?> getClazz() {
        return clazz;
    }

    public void setClazz(Class<?> clazz) {
        this.clazz = clazz;
    }

    /**
     * Unknown types show nothing.
     */
    private void showError(int type) {
        switch (type) {
            case permissionErrorType:
                Toast.makeText(mContext, permissionError, Toast.LENGTH_LONG).show();
                break;
            case manifestErrorType:
                Toast.makeText(mContext, manifestError, Toast.LENGTH_LONG).show();
                break;
            case otherErrorType:
                Toast.makeText(mContext, otherError, Toast.LENGTH_LONG).show();
                break;
        }
    }

    private void getManifestPermission() {
        String className = null;
        if (this.clazz != null) {
            className = this.clazz.getName();
        }

        // The class's simple name, upper-cased, must match a PermissionType constant exactly. For
        // example, a class named "Camera" in any package becomes CAMERA. Any other name makes
        // valueOf throw IllegalArgumentException.
        String _className = className.substring(className.lastIndexOf(".") + 1, className.length());
        PermissionType type = currentPermissionType;
        // This sets the type that getRequestCode and onRequestPermissionsResult depend on, so
        // setClazz must run before hasPermissions.
        currentPermissionType = PermissionType.valueOf(_className.toUpperCase());
        Log.d(LOG_TAG, "PermissionType : " + currentPermissionType);

        switch (currentPermissionType) {
            case AUDIOHANDLER:
                this.manifestPermission = AudioHandlerPermission;
                break;
            case CALL:
                this.manifestPermission = CallManiPermission;
                break;
            case CAMERA:
                this.manifestPermission = CameraManiPermission;
                break;
            case CONTACT:
                this.manifestPermission = ContactManiPermission;
                break;
            case FILEDIALOG:
                this.manifestPermission = FileDialogPermission;
                break;
            case IMAGEPICKER:
                this.manifestPermission = ImagePickerManiPermission;
                break;
            case SMSMANAGER:
                this.manifestPermission = SMSManiPermission;
                break;
            case GEOLISTENER:
                this.manifestPermission = GeoLocationPermission;
                break;
            // This case uses the same permission set as FILEDOWNLOAD.
            case FILEDOWNLOADTASK:
                this.manifestPermission = FileDownloadPermission;
                this.REQUEST_CODE = REQUEST_FILEDOWNLOADTASK;
                break;
            case FILEDOWNLOAD:
                this.manifestPermission = FileDownloadPermission;
                break;
            case FILEUPLOAD:
                this.manifestPermission = FileUploadPermission;
                break;
            case NEXACROMAPMANAGER:
                this.manifestPermission = GoogleMapPermission;
                break;
            case VIBRATE:
                this.manifestPermission = VibratePermission;
                break;
            case BLUETOOTHLE:
                this.manifestPermission = BluetoothPermission;
                break;
            case EXTERNALAPI:
                this.manifestPermission = ExternalPermission;
                break;
            case NETWORKCHECK:
                this.manifestPermission = NetworkPermission;
                break;
            case SYSTEMMANAGER:
                this.manifestPermission = SDCARDPathPermission;
                break;
            case SPEECHTOTEXT:
                this.manifestPermission = SpeechToTextPermission;
                break;
            // This uses the array from setPermissionStringExAPI, which must be set first. If it is
            // null, hasPermissions returns true without checking anything.
            case NEXACROEXTENDEDAPI:
                this.manifestPermission = PermissionStringExAPI;
                break;

        }
    }

    /**
     * Types without a case here, such as BROWSER and TEXTTOSPEECHIMP, keep the previous request
     * code.
     */
    private int getRequestCode() {
        switch (currentPermissionType) {
            case AUDIOHANDLER:
                REQUEST_CODE = REQUEST_AUDIOHANDLER;
                break;
            case CALL:
                REQUEST_CODE = REQUEST_CALL;
                break;
            case CAMERA:
                REQUEST_CODE = REQUEST_CAMERA;
                break;
            case CONTACT:
                REQUEST_CODE = REQUEST_CONTACT;
                break;
            case FILEDIALOG:
                REQUEST_CODE = REQUEST_FILEDIALOG;
                break;
            case IMAGEPICKER:
                REQUEST_CODE = REQUEST_IMAGEPICKER;
                break;
            case SMSMANAGER:
                REQUEST_CODE = REQUEST_SMS;
                break;
            case GEOLISTENER:
                REQUEST_CODE = REQUEST_GEOLOCATION;
                break;
            // FILEDOWNLOADTASK has its own code, so its result is routed to the plugin object.
            case FILEDOWNLOADTASK:
                REQUEST_CODE = REQUEST_FILEDOWNLOADTASK;
                break;
            case FILEDOWNLOAD:
                REQUEST_CODE = REQUEST_FILEDOWNLOAD;
                break;
            case FILEUPLOAD:
                REQUEST_CODE = REQUEST_FILEUPLOAD;
                break;
            case NEXACROMAPMANAGER:
                REQUEST_CODE = REQUEST_GOOGLEMAP;
                break;
            case VIBRATE:
                REQUEST_CODE = REQUEST_VIBRATE;
                break;
            case BLUETOOTHLE:
                REQUEST_CODE = REQUEST_BLUETOOTHLE;
                break;
            case EXTERNALAPI:
                REQUEST_CODE = REQUEST_EXTERNAL;
                break;
            case NETWORKCHECK:
                REQUEST_CODE = REQUEST_NETWORKCHECK;
                break;
            case SYSTEMMANAGER:
                REQUEST_CODE = REQUEST_GETSDCARD;
                break;
            case SPEECHTOTEXT:
                REQUEST_CODE = REQUEST_SPEECHTOTEXT;
                break;
            case NEXACROEXTENDEDAPI:
                REQUEST_CODE = REQUEST_EXAPI;
                break;
        }

        return this.REQUEST_CODE;
    }

    /**
     * Stores the parameters passed back on grant and keeps the plugin object from an earlier call.
     */
    public void execute(JSONObject jsonObj) {
        this.paramObject = jsonObj;
    }

    public void execute(TalrifenPlugin pluginObject, JSONObject jsonObj) {
        this.pluginObject = pluginObject;
        this.paramObject = jsonObj;
    }

    /**
     * Only the extended-API result path (REQUEST_EXAPI) reads these two fields.
     */
    public void execute(TalrifenExtendedAPI exAPIObject, TalrifenExAPIVariantArray exAPIVariantArray) {
        this.exAPIObject = exAPIObject;
        this.exAPIVariantArray = exAPIVariantArray;
    }

    public void setMapManager(TalrifenMapManager mapManager) {
        this.mapManager = mapManager;
    }

    /**
     * This becomes the permission set for NEXACROEXTENDEDAPI the next time hasPermissions runs.
     */
    public void setPermissionStringExAPI(String[] permissionString) {
        this.PermissionStringExAPI = permissionString;
    }

    private String getStringFromResourceName(String name) {
        return mContext.getString(mContext.getResources().getIdentifier(name, "string", mContext.getPackageName()));
    }

    private static boolean allGranted(int[] grantResults) {
        for (int result : grantResults) {
            if (result != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }
}
