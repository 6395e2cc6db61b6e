/*
 * Checks and requests Android runtime permissions for script-driven features and plugins, then
 * either reports results to script through Native.SendApplicationEvent or resumes a deferred
 * plugin call. One shared instance holds the context given to createInstance; each request method
 * casts it to Activity, and that Activity must forward its onRequestPermissionsResult here. Three
 * flows share that callback and are told apart by request code: named permission groups
 * (REQUEST_API), one pending plugin or plugin-view call kept in pluginHandler (REQUEST_PLUGIN),
 * and caller-chosen permissions (REQUEST_USER). A fourth flow first calls setTargetPlugin, which
 * fixes permissionType and manifestPermission, and then calls permissionrunUiThread, which
 * requests that fixed set under a per-feature code from 1 to 8.
 */
package com.talrifen.permission;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.ConditionVariable;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.PermissionChecker;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.widget.Toast;

import com.talrifen.Native;
import com.talrifen.plugin.TalrifenIPlugin;
import com.talrifen.plugin.TalrifenPlugin;
import com.talrifen.plugin.TalrifenPluginException;
import com.talrifen.plugin.TalrifenPluginView;
import com.talrifen.util.ThreadUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class TalrifenPermissnionManager {
    private static final String LOG_TAG = "NXPermissnionManager";
    private Context context = null;
    /**
     * Written by getRequestCode each time it runs and holds the code for the current
     * permissionType; it is 0 before the first call.
     */
    private int REQUEST_CODE = 0;
    /**
     * Codes 1 to 8 pair one to one with the PermissionType constants through getRequestCode.
     * onRequestPermissionsResult treats any of them as a target-plugin result, so they must stay
     * distinct from 100, 200 and 255.
     */
    private static final int REQUEST_AUDIOHANDLER = 1;
    private static final int REQUEST_CALL = 2;
    private static final int REQUEST_CAMERA = 3;
    private static final int REQUEST_CONTACT = 4;
    private static final int REQUEST_FILEDIALOG = 5;
    private static final int REQUEST_IMAGEPICKER = 6;
    private static final int REQUEST_SMS = 7;
    private static final int REQUEST_GEOLISTENER = 8;
    /**
     * Codes for the other three flows. onRequestPermissionsResult returns from its branch for each
     * of these, so a result with one of them never reaches the target-plugin handling.
     */
    private static final int REQUEST_USER = 100;
    private static final int REQUEST_API = 200;
    private static final int REQUEST_PLUGIN = 255;
    /**
     * Set by getManifestPermission to one of the static arrays below. It stays null until
     * setTargetPlugin runs, and hasPermissions treats null as nothing to check.
     */
    private String[] manifestPermission = null;
    /**
     * Fixed permission set for each feature. manifestPermission is pointed at these arrays
     * themselves, not at copies.
     */
    private static final String[] AudioHandlerPermission = {Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.RECORD_AUDIO};
    private static final String[] CallManiPermission = {Manifest.permission.CALL_PHONE};
    private static final String[] CameraManiPermission = {Manifest.permission.CAMERA, Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE};
    private static final String[] ContactManiPermission = {Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_CONTACTS};
    private static final String[] FileDialogPermission = {Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE};
    private static final String[] ImagePickerManiPermission = {Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE};
    private static final String[] SMSManiPermission = {Manifest.permission.READ_SMS, Manifest.permission.SEND_SMS, Manifest.permission.RECEIVE_SMS};
    private static final String[] GeoManiPermission = {Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION};

    private static final String permissionError = "해당 기능을 사용 하려면 권한을 허용 하세요.";
    private static final String manifestError = "Manifest파일에 권한 추가하거나 권한을 허용 하세요.";
    private static final String otherError = "추가 권한 인증이 필요합니다.";
    /**
     * Keys for showError; any other value shows nothing.
     */
    private static final int permissionErrorType = 0;
    private static final int manifestErrorType = 1;
    private static final int otherErrorType = 2;

    /**
     * Argument object handed to the target plugin's onPermissionGranted once every permission in
     * its result comes back granted.
     */
    private JSONObject paramObject;
    /**
     * Holds at most one pending plugin call. A new requestPluginPermission or
     * requestPluginViewPermission replaces any earlier one, and the REQUEST_PLUGIN result clears
     * it.
     */
    private IPluginHandler pluginHandler;

    /**
     * Each constant name must equal the upper-cased simple class name of a target plugin, because
     * getManifestPermission looks it up with valueOf.
     */
    public enum PermissionType {
        AUDIOHANDLER,
        CALL,
        CAMERA,
        CONTACT,
        FILEDIALOG,
        IMAGEPICKER,
        SMSMANAGER,
        GEOLISTENER,
    }

    private ConditionVariable cv;

    private TalrifenPermissnionManager(Context context) {
        this.context = context;
    }

    private static TalrifenPermissnionManager INSTANCE;

    /**
     * Returns the one shared instance. Only the context from the first call is kept, and later
     * contexts are ignored.
     */
    public static synchronized TalrifenPermissnionManager createInstance(Context context) {
        if (INSTANCE == null) {
            INSTANCE = new TalrifenPermissnionManager(context);
        }

        return INSTANCE;
    }

    /**
     * Returns null until createInstance has run.
     */
    public static synchronized TalrifenPermissnionManager getInstance() {
        return INSTANCE;
    }

    /**
     * Reports whether every entry in manifestPermission is granted; one missing grant returns
     * false. Below API 23, or with a null context or no target set, it returns true without
     * checking.
     */
    public boolean hasPermissions() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (context != null && manifestPermission != null) {
                for (String pms : manifestPermission) {
                    if (ContextCompat.checkSelfPermission(context, pms) != PackageManager.PERMISSION_GRANTED) {
                        return false;
                    }
                }
            }
        }
        return true;
    }

    /**
     * This requests the whole manifestPermission set whatever pms is. Permissionrun calls it once,
     * with the first entry that needs a rationale, or else the first entry. The toast is shown
     * only when the system reports that a rationale is due.
     */
    private void shouldShowRequestPermissionRationale(String pms) {
        if (ActivityCompat.shouldShowRequestPermissionRationale((Activity) context, pms)) {
            Log.d(LOG_TAG, "사용자가 임의로 권한 취소");
            ActivityCompat.requestPermissions((Activity) context, manifestPermission, getRequestCode());
            showError(permissionErrorType);
        } else {
            Log.d(LOG_TAG, "최초 실행");
            ActivityCompat.requestPermissions((Activity) context, manifestPermission, getRequestCode());
        }
    }

    /**
     * Maps a group name, matched ignoring case, to its permissions. For example, "Location" yields
     * fine and coarse location. An unknown name yields an empty list, which
     * checkDevicePermission_internal reports as not granted.
     */
    private List<String> getRequiredPermission_internal(String permissionType) {
        ArrayList<String> requiredPermissions = new ArrayList<>();

        if (permissionType.equalsIgnoreCase("calendar")) {
            requiredPermissions.add(Manifest.permission.READ_CALENDAR);
            requiredPermissions.add(Manifest.permission.WRITE_CALENDAR);
        } else if (permissionType.equalsIgnoreCase("camera")) {
            requiredPermissions.add(Manifest.permission.CAMERA);
        } else if (permissionType.equalsIgnoreCase("contacts")) {
            requiredPermissions.add(Manifest.permission.READ_CONTACTS);
            requiredPermissions.add(Manifest.permission.WRITE_CONTACTS);
            requiredPermissions.add(Manifest.permission.GET_ACCOUNTS);
        } else if (permissionType.equalsIgnoreCase("location")) {
            requiredPermissions.add(Manifest.permission.ACCESS_FINE_LOCATION);
            requiredPermissions.add(Manifest.permission.ACCESS_COARSE_LOCATION);
        } else if (permissionType.equalsIgnoreCase("microphone")) {
            requiredPermissions.add(Manifest.permission.RECORD_AUDIO);
        } else if (permissionType.equalsIgnoreCase("phone")) {
            requiredPermissions.add(Manifest.permission.READ_PHONE_STATE);
            requiredPermissions.add(Manifest.permission.CALL_PHONE);
            requiredPermissions.add(Manifest.permission.READ_CALL_LOG);
            requiredPermissions.add(Manifest.permission.WRITE_CALL_LOG);
            requiredPermissions.add("com.android.voicemail.permission.ADD_VOICEMAIL");
            requiredPermissions.add(Manifest.permission.USE_SIP);
            requiredPermissions.add(Manifest.permission.PROCESS_OUTGOING_CALLS);
        } else if (permissionType.equalsIgnoreCase("sms")) {
            requiredPermissions.add(Manifest.permission.SEND_SMS);
            requiredPermissions.add(Manifest.permission.RECEIVE_SMS);
            requiredPermissions.add(Manifest.permission.READ_SMS);
            requiredPermissions.add(Manifest.permission.RECEIVE_WAP_PUSH);
            requiredPermissions.add(Manifest.permission.RECEIVE_MMS);
        } else if (permissionType.equalsIgnoreCase("storage")) {
            requiredPermissions.add(Manifest.permission.READ_EXTERNAL_STORAGE);
            requiredPermissions.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        }

        return requiredPermissions;
    }

    /**
     * Returns true when at least one listed permission is granted, not all of them. For example,
     * fine location granted with coarse denied gives true. An empty list returns false, and app-op
     * denials count as not granted.
     */
    private boolean checkDevicePermission_internal(List<String> requiredPermissions) {
        if (requiredPermissions.size() <= 0) {
            return false;
        }

        List<String> grantedPermissions = new ArrayList<>();
        List<String> deniedPermissions = new ArrayList<>();
        List<String> deniedPermissionsAppOps = new ArrayList<>();

        for (String pms : requiredPermissions) {
            int checkResult = PermissionChecker.checkSelfPermission(context, pms);
            switch (checkResult) {
                case PermissionChecker.PERMISSION_DENIED_APP_OP: {
                    deniedPermissionsAppOps.add(pms);
                } break;
                case PermissionChecker.PERMISSION_DENIED: {
                    deniedPermissions.add(pms);
                } break;
                case PermissionChecker.PERMISSION_GRANTED: {
                    grantedPermissions.add(pms);
                } break;
                default: {
                    deniedPermissions.add(pms);
                } break;
            }
        }

        return grantedPermissions.size() > 0;
    }

    private boolean checkDevicePermission_internal(String permissionType) {
        List<String> requiredPermissions = getRequiredPermission_internal(permissionType);
        return checkDevicePermission_internal(requiredPermissions);
    }

    /**
     * Sends reason 100 with 1 or 0 for each named group. For example, ["camera","sms"] with only
     * camera granted sends a status of {"camera":1,"sms":0}. A JSONException only drops that one
     * key.
     */
    protected void checkDevicePermission(List<String> permissionTypes) {
        JSONObject jsonObject = new JSONObject();
        for (String permissionType : permissionTypes) {
            try {
                jsonObject.put(permissionType, checkDevicePermission_internal(permissionType) ? 1 : 0);
            } catch (JSONException e) {
                Log.e(LOG_TAG, "JSON error", e);
            }
        }

        Native.SendApplicationEvent("on_fire_ondevicepermission",
                "{\"reason\":100,\"status\":" + jsonObject.toString() + "}");
    }

    /**
     * Requests only permissions in the plain denied state or with an unknown result; granted and
     * app-op-denied ones are left out. If nothing qualifies, no request is made and no callback
     * follows.
     */
    private void requestDevicePermisions_internal(List<String> requiredPermissions, String rationale, int requestCode) {
        List<String> grantedPermissions = new ArrayList<>();
        List<String> deniedPermissions = new ArrayList<>();
        List<String> deniedPermissionsAppOps = new ArrayList<>();

        for (String pms : requiredPermissions) {
            int checkResult = PermissionChecker.checkSelfPermission(context, pms);
            switch (checkResult) {
                case PermissionChecker.PERMISSION_DENIED_APP_OP: {
                    deniedPermissionsAppOps.add(pms);
                } break;
                case PermissionChecker.PERMISSION_DENIED: {
                    deniedPermissions.add(pms);
                } break;
                case PermissionChecker.PERMISSION_GRANTED: {
                    grantedPermissions.add(pms);
                } break;
                default: {
                    deniedPermissions.add(pms);
                } break;
            }
        }

        List<String> needToRequestPermissions = new ArrayList<>();
        List<String> needToShowRationalePermissions = new ArrayList<>();

        if (deniedPermissions.size() > 0) {
            needToRequestPermissions.addAll(deniedPermissions);
        }

        for (String pms : needToRequestPermissions) {
            if (ActivityCompat.shouldShowRequestPermissionRationale((Activity) this.context, pms)) {
                needToShowRationalePermissions.add(pms);
            }
        }

        // When some permission needs a rationale and a non-empty text is given, a dialog comes
        // first and the request runs from its OK button. A null rationale, which the plugin
        // callers pass, always goes straight to the direct request.
        if (needToShowRationalePermissions.size() > 0 && rationale != null && rationale.length() > 0) {
            AlertDialog.Builder ab = new AlertDialog.Builder(this.context);
            ab.setMessage(rationale);

            // The button label comes from a string resource named ok in the app package.
            ab.setPositiveButton(getStringFromResourceName("ok"), new Handler(this.context, needToRequestPermissions));

            AlertDialog alertDialog = ab.create();
            // Touches outside do not dismiss the dialog, but back does. A dismissed dialog sends
            // no request, so no result callback follows.
            alertDialog.setCanceledOnTouchOutside(false);
            alertDialog.setCancelable(true);
            alertDialog.show();

        } else if (needToRequestPermissions.size() > 0) {
            ActivityCompat.requestPermissions((Activity) this.context, needToRequestPermissions.toArray(new String[needToRequestPermissions.size()]), requestCode);
        }
    }

    private void requestDevicePermisions_internal(List<String> requiredPermissions, String rationale) {
        requestDevicePermisions_internal(requiredPermissions, rationale, REQUEST_API);
    }


    /**
     * Joins the permissions of each named group in order and skips unknown names. A group repeated
     * in the list adds its permissions again. The result comes back under REQUEST_API.
     */
    protected void requestDevicePermission(List<String> permissionTypes, String rationale) {
        List<String> requiredPermissions = new ArrayList<>();
        for (String permissionType : permissionTypes) {
            List<String> permissions = getRequiredPermission_internal(permissionType);
            if (permissions.size() > 0) {
                requiredPermissions.addAll(getRequiredPermission_internal(permissionType));
            }
        }

        requestDevicePermisions_internal(requiredPermissions, rationale);
    }

    /**
     * A plugin with no required permissions passes. Otherwise it passes once any one of those
     * permissions is granted.
     */
    public boolean checkPluginPermission(TalrifenIPlugin plugin) {
        List<String> requiredPermissions = plugin.requiredPermissions();
        if(requiredPermissions == null || requiredPermissions.size() <= 0) {
            return true;
        } else {
            return checkDevicePermission_internal(plugin.requiredPermissions());
        }
    }



    /**
     * Returns false when the plugin needs no permissions, so the caller can run it at once.
     * Otherwise it stores the call in pluginHandler, starts the request on the UI thread and
     * returns true; the call then runs later from onRequestPermissionsResult. The stored call runs
     * only from a REQUEST_PLUGIN result.
     */
    public synchronized boolean requestPluginPermission(TalrifenPlugin plugin, String name, JSONObject arg) {
        List<String> requiredPermissions = plugin.requiredPermissions();
        if(requiredPermissions == null || requiredPermissions.size() <= 0) {
            return false;
        }

        pluginHandler = new PluginHandler(plugin, name, arg);

        if(ThreadUtils.isUiThread()) {
            requestDevicePermisions_internal(pluginHandler.getRequestPermissions(), null, REQUEST_PLUGIN);
        } else {
            // The list is read here, while the lock is held. That way the posted Runnable uses
            // this call's permissions even if pluginHandler is replaced before it runs.
            final List<String> requestPermissions = pluginHandler.getRequestPermissions();
            ThreadUtils.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    requestDevicePermisions_internal(requestPermissions, null, REQUEST_PLUGIN);
                }
            });
        }

        return true;
    }

    /**
     * Follows the same flow as requestPluginPermission for a plugin view. The deferred call later
     * passes the argument string to callMethod.
     */
    public synchronized boolean requestPluginViewPermission(TalrifenPluginView plugin, String name, String arg) {
        List<String> requiredPermissions = plugin.requiredPermissions();
        if(requiredPermissions == null || requiredPermissions.size() <= 0) {
            return false;
        }

        pluginHandler = new PluginViewHandler(plugin, name, arg);

        if (ThreadUtils.isUiThread()) {
            requestDevicePermisions_internal(pluginHandler.getRequestPermissions(), null, REQUEST_PLUGIN);
        } else {
            final List<String> requestPermissions = pluginHandler.getRequestPermissions();
            ThreadUtils.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    requestDevicePermisions_internal(requestPermissions, null, REQUEST_PLUGIN);
                }
            });
        }

        return true;
    }

    // 사용자가 추가 필요한 권한 요청
    // 콜백 메소드는 onRequestPermissionsResult 연결
    public void requestPermisions(@NonNull String[] requestedPermissions) {
        // Sorts the given permissions by state and requests only the plain denials, under
        // REQUEST_USER. Nothing is requested when all are granted or app-op denied.
        List<String> grantedPermissions = new ArrayList<>();
        List<String> deniedPermissions = new ArrayList<>();
        List<String> deniedPermissionsAppOps = new ArrayList<>();

        for (String pms : requestedPermissions) {
            int checkResult = PermissionChecker.checkSelfPermission(context, pms);
            switch (checkResult) {
                case PermissionChecker.PERMISSION_DENIED_APP_OP: {
                    deniedPermissionsAppOps.add(pms);
                } break;
                case PermissionChecker.PERMISSION_DENIED: {
                    deniedPermissions.add(pms);
                } break;
                case PermissionChecker.PERMISSION_GRANTED: {
                    grantedPermissions.add(pms);
                } break;
                default: {
                    deniedPermissions.add(pms);
                } break;
            }
        }

        List<String> needToRequestPermissions = new ArrayList<>();
        List<String> needToShowRationalePermissions = new ArrayList<>();

        if (deniedPermissions.size() > 0) {
            needToRequestPermissions.addAll(deniedPermissions);
        }

        for (String pms : needToRequestPermissions) {
            if (ActivityCompat.shouldShowRequestPermissionRationale((Activity) this.context, pms)) {
                needToShowRationalePermissions.add(pms);
            }
        }

        if (needToRequestPermissions.size() > 0) {
            ActivityCompat.requestPermissions((Activity) this.context,
                                              needToRequestPermissions.toArray(new String[needToRequestPermissions.size()]),
                                              REQUEST_USER);
        }
    }

    // 권한 체크 콜백함수
    // 사용자가 추가 권한요청시 응답은 콜백으로 전달요청코드값 100
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) throws TalrifenPermissionException {
        // Ignores the returned arrays and rechecks all eight groups, sending reason 200. A group
        // counts as 1 when any of its permissions is granted.
        if (requestCode == REQUEST_API) {
            String[] permissionTypes = new String[] {"calendar", "camera", "contacts",
                                                     "location", "microphone", "phone",
                                                     "sms", "storage"};

            JSONObject jsonObject = new JSONObject();
            for (String permissionType : permissionTypes) {
                try {
                    jsonObject.put(permissionType, checkDevicePermission_internal(permissionType) ? 1 : 0);
                } catch (JSONException e) {
                    Log.e(LOG_TAG, "JSON error", e);
                }
            }

            Native.SendApplicationEvent("on_fire_ondevicepermission",
                                        "{\"reason\":200,\"status\":" + jsonObject.toString() + "}");

            return;
        } else if (requestCode == REQUEST_PLUGIN) {
            // Uses the same lock as the request methods, so the handler cannot be swapped between
            // the check and the call.
            synchronized (this) {
                // Null when no plugin call is pending, for example on a second result for the same
                // code.
                if (pluginHandler == null) {
                    return;
                }

                // Rechecks the stored list instead of reading grantResults, and one granted entry
                // is enough to run the call. The handler is dropped either way, so a denied call
                // is not retried.
                if(checkDevicePermission_internal(pluginHandler.getRequestPermissions())) {
                    pluginHandler.onPermissionGranted();
                }

                pluginHandler = null;
            }

            return;

        } else if (requestCode == REQUEST_USER) {
            // Only READ_PHONE_STATE is acted on. On grant, the line-1 number is pushed to script
            // as talrifen.System.mobilephonenumber, skipping a null number. On denial, a toast is
            // shown.
            for (int i = 0; i < permissions.length; i++) {
                String permission = permissions[i];
                int grantResult = grantResults[i];

                if (permission.equals("android.permission.READ_PHONE_STATE")) {
                    if (grantResult == PackageManager.PERMISSION_GRANTED) {
                        try {
                            TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
                            String stLinephoneNumber = telephonyManager.getLine1Number();
                            if (stLinephoneNumber != null) {
                                Native.SendApplicationEvent("_callscript", "(function() { talrifen.System.mobilephonenumber = \"" + stLinephoneNumber + "\"; })();");
                            }
                        } catch (SecurityException e) {
                            e.printStackTrace();
                        }
                    } else {
                        showError(otherErrorType);
                    }
                }
            }

            return;
        }

        // This counts as success when every result is granted and both arrays have the same
        // length.
        if (grantResults.length > 0 && allGranted(grantResults) && grantResults.length == permissions.length) {

            for (String pms : permissions) {
                Log.d(LOG_TAG, "requestCode : " + requestCode + " permission : " + pms);
            }
            // Codes 1 to 8 all resume the target plugin with paramObject. A fully granted result
            // with any other code does nothing beyond the log above.
            switch (requestCode) {
                case REQUEST_AUDIOHANDLER:
                case REQUEST_CALL:
                case REQUEST_CAMERA:
                case REQUEST_CONTACT:
                case REQUEST_FILEDIALOG:
                case REQUEST_IMAGEPICKER:
                case REQUEST_SMS:
                case REQUEST_GEOLISTENER:
                    // pluginObject must have been set by setTargetPlugin before the request began.
                    this.pluginObject.onPermissionGranted(paramObject);
                    break;
            }
        } else {
            // The toast is chosen from the first result alone. For example, [GRANTED, DENIED]
            // shows permissionError and [DENIED, GRANTED] shows manifestError. An empty result, as
            // when the request is interrupted, shows no toast and logs an empty grantResult.
            String grantResult = "";
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                grantResult = "PERMISSION_GRANTED";
                showError(permissionErrorType);
            } else if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_DENIED) {
                grantResult = "PERMISSION_DENIED";
                showError(manifestErrorType);
            } else if (grantResults.length > 0) {
                grantResult = Integer.toString(grantResults[0]);
                showError(otherErrorType);
            }
            for (String pms : permissions) {
                Log.e(LOG_TAG, "grantResults.length : " + grantResults.length + " grantResult : " + grantResult + " permission : " + pms);
            }
        }
    }

    /**
     * Posted to the UI thread through runOnUiThread as a plain Runnable, so no separate thread is
     * started. It needs setTargetPlugin first, because it reads manifestPermission and
     * permissionType.
     */
    private class Permissionrun extends Thread {
        @Override
        public void run() {
            // Reading index 0 requires a non-empty set; each of the fixed arrays has at least one
            // entry.
            String target = manifestPermission[0];
            for (String pms : manifestPermission) {
                if (ActivityCompat.shouldShowRequestPermissionRationale((Activity) context, pms)) {
                    target = pms;
                    break;
                }
            }
            shouldShowRequestPermissionRationale(target);
            super.run();
        }
    }

    /**
     * Returns true for an empty array, so callers check the length separately.
     */
    private static boolean allGranted(int[] grantResults) {
        for (int result : grantResults) {
            if (result != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }

    /**
     * Starts the target-plugin request. Its result comes back with one of codes 1 to 8.
     */
    public void permissionrunUiThread() {
        ((Activity) this.context).runOnUiThread(new Permissionrun());
    }

    // 권한 에러 메시지 띄우기
    private void showError(int type) {
        // Each message is shown as a long toast on the stored Activity.
        switch (type) {
            case permissionErrorType:
                Toast.makeText((Activity) this.context, permissionError, Toast.LENGTH_LONG).show();
                break;
            case manifestErrorType:
                Toast.makeText((Activity) this.context, manifestError, Toast.LENGTH_LONG).show();
                break;
            case otherErrorType:
                Toast.makeText((Activity) this.context, otherError, Toast.LENGTH_LONG).show();
                break;
        }
    }

    // Plugin 권한 설정 추가 시 해당 배열에 넣을 것!
    private void getManifestPermission() {

        // Derives the enum from the simple class name; for example, a.b.GeoListener becomes
        // GEOLISTENER. A name with no matching constant makes valueOf throw
        // IllegalArgumentException, which setTargetPlugin passes on.
        String pluginObjectName = this.pluginObject.getClass().getName();
        pluginObjectName = pluginObjectName.substring(pluginObjectName.lastIndexOf(".") + 1, pluginObjectName.length());
        this.permissionType = PermissionType.valueOf(pluginObjectName.toUpperCase());

        switch (this.permissionType) {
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
                this.manifestPermission = GeoManiPermission;
                break;
        }
    }

    // Plugin 권한 설정 추가 시 해당 코드 넘버 추가 할 것!
    private int getRequestCode() {

        // Switching on a null permissionType throws NullPointerException, so setTargetPlugin must
        // run first. Every constant has its own case, so afterward the result is always from 1 to
        // 8.
        switch (this.permissionType) {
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
                REQUEST_CODE = REQUEST_GEOLISTENER;
                break;
        }
        return REQUEST_CODE;
    }

    // 매니페스트 권한을 체크할 플러그인 객체
    public void setTargetPlugin(TalrifenPlugin pluginImplements, JSONObject jobj) {
        // Must run before permissionrunUiThread. The stored argument object is what the plugin's
        // onPermissionGranted later receives.
        this.pluginObject = pluginImplements;
        this.paramObject = jobj;
        getManifestPermission();
    }

    private TalrifenPlugin pluginObject;

    public PermissionType permissionType;

    /**
     * Looks up a string resource by name. If none exists, getIdentifier yields 0 and getString
     * throws Resources.NotFoundException.
     */
    private String getStringFromResourceName(String resourceName) {
        return context.getString(context.getResources()
                .getIdentifier(resourceName, "string", context.getPackageName()));
    }

    /**
     * Button listener for the rationale dialog. It keeps its own context and permission list,
     * captured when the dialog was built.
     */
    private class Handler implements DialogInterface.OnClickListener {
        private Context context;
        private List<String> requestPermissions;

        public Handler(Context context, List<String> requestPermissions) {
            this.context = context;
            this.requestPermissions = requestPermissions;
        }

        @Override
        public void onClick(DialogInterface dialog, int which) {
            if (requestPermissions.size() > 0) {
                // Always uses REQUEST_API, whatever code the caller of
                // requestDevicePermisions_internal passed.
                ActivityCompat.requestPermissions((Activity) this.context,
                                                  requestPermissions.toArray(new String[requestPermissions.size()]),
                                                  REQUEST_API);
            }
        }
    }

    /**
     * Lets the REQUEST_PLUGIN result resume a plugin or a plugin view in the same way.
     */
    private interface IPluginHandler {
        List<String> getRequestPermissions();
        void onPermissionGranted();
    }

    private class PluginHandler implements IPluginHandler {
        private TalrifenPlugin plugin;
        private String method;
        private JSONObject parameters;
        private List<String> requestPermissions;

        public PluginHandler(TalrifenPlugin plugin, String method, JSONObject parameters) {
            this.plugin = plugin;
            this.method = method;
            this.parameters = parameters;
            // The permission list is taken once, here, and reused for both the request and the
            // later recheck.
            this.requestPermissions = plugin.requiredPermissions();
        }

        public List<String> getRequestPermissions() {
            return requestPermissions;
        }

        public void onPermissionGranted() {
            // Runs the deferred call with its original method name and arguments.
            plugin.execute(method, parameters);
        }
    }

    private class PluginViewHandler implements IPluginHandler {
        private TalrifenPluginView plugin;
        private String method;
        private String parameters;
        private List<String> requestPermissions;

        public PluginViewHandler(TalrifenPluginView plugin, String method, String parameters) {
            this.plugin = plugin;
            this.method = method;
            this.parameters = parameters;
            this.requestPermissions = plugin.requiredPermissions();
        }

        public List<String> getRequestPermissions() {
            return requestPermissions;
        }

        public void onPermissionGranted() {
            try {
                // A failure from the view call is only printed and does not reach
                // onRequestPermissionsResult.
                plugin.callMethod(method, parameters);
            } catch (TalrifenPluginException e) {
                e.printStackTrace();
            }
        }
    }
}
