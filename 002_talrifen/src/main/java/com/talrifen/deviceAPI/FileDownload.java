/*
 * Downloads files through the Android DownloadManager and reports failed and successful downloads
 * to native code through sendEvent. download escapes the URL and takes the file name from a HEAD
 * request's Content-Disposition header, or else from the URL's last path segment. It then enqueues
 * the request into the public Downloads folder and records the queue id against the caller's
 * original URL in queueIds. mCompleteReceiver is registered when the singleton is built. For each
 * completion it finds the id in queueIds, reads status and reason from the DownloadManager, sends
 * an event carrying the original URL, and drops the entry. getInstance returns null until
 * createInstance has run.
 */
package com.talrifen.deviceAPI;

import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.util.Log;

import com.talrifen.Native;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;

import org.json.JSONException;
import org.json.JSONObject;

public class FileDownload {

    private static String LOG_TAG = "FileDownload";

    /**
     * Set by the first createInstance call and returned by every later call.
     */
    private static FileDownload INSTANCE;

    /**
     * Used to look up the DownloadManager service and to register and unregister both receivers.
     */
    private static Context context = null;

    /**
     * Maps each queue id enqueued by download to the strUrl the caller passed, before any
     * escaping. The completion receiver uses it to skip ids it did not enqueue and to report the
     * caller's own URL. It removes an entry after a failure, or after a success with reason 0.
     */
    protected Map <Long, String> queueIds = new HashMap<Long, String>();

    /**
     * Registers the completion receiver at once, so a download enqueued right after construction
     * still gets its completion handled.
     */
    private FileDownload(Context context) {
        this.context = context;
        downloadComplete_registerReceiver();
    }

    /**
     * Synchronized so that concurrent first calls still build a single instance; the context
     * passed to any later call is ignored.
     */
    public static synchronized FileDownload createInstance (Context context) {
        if (INSTANCE == null) {
            INSTANCE = new FileDownload(context);
        }
        return INSTANCE;
    }

    public static synchronized FileDownload getInstance () {
        return INSTANCE;
    }

    /**
     * 파일 다운로드 기능
     * strUrl : 다운로드 url
     * strCookie : 세션 유지 정보값
     * destPath : 다운로드 경로
     */
    public void download(String strUrl, String strCookie, String destPath){
        Log.d(LOG_TAG,"strUrl : "+strUrl + " strCookie : " +strCookie + " destPath : " +destPath);
        // A null or empty URL returns without enqueuing anything or sending an event, so the
        // caller gets no callback.
        if(strUrl == null || strUrl.isEmpty()) {
            return;
        }
        String url = strUrl;
        // Spaces and brackets are escaped first because java.net.URI rejects them in a path. On
        // that exception URLEncoder returns the URL unchanged.
        url = url.replace(" ", "%20");
        url = url.replace("[", "%5B");
        url = url.replace("]", "%5D");
        url = URLEncoder(url);//한글 퍼센트인코딩 처리
        url = url.replace("+", "%20");//한글 퍼센트 인코딩 후 공백이 +로 변환되서 %20으로 재변환 처리
        List<String> params = new ArrayList<>();
        String destFile = null;

        Uri urlToDownload = Uri.parse(url);

        // This blocks on a network HEAD request (10 s connect, 15 s read timeouts) before anything
        // is enqueued. getBaseName keeps only the text after the last slash or backslash, so a
        // header name cannot add folders under Downloads.
        destFile = getBaseName(getFilenameFromUri(url, strCookie)); //응답헤더에서 파일이름 조회
        if(destFile == null){
            // destFile remains null here when the URL has no last segment, or when that segment is
            // empty, "." or "..".
            destFile = getBaseName(urlToDownload.getLastPathSegment()); //get file name at end of the url;
        }

        Log.d(LOG_TAG,"destFile :"+destFile);

        DownloadManager dm = (DownloadManager)context.getSystemService(Context.DOWNLOAD_SERVICE);
        DownloadManager.Request req = new DownloadManager.Request(urlToDownload);

        //알림에 표시할 설명과 제목(파일이름)을 설정한다.
        req.setDescription("File Downloader");
        req.setTitle(destFile);

        //네트워크 타입을 설정한다. TYPE_WIFI : 와이파이, TYPE_MOBILE : 셀룰러
        req.setAllowedNetworkTypes(DownloadManager.Request.NETWORK_WIFI | DownloadManager.Request.NETWORK_MOBILE);

        //로밍을 허용을 한다. true : 허용, false : 비허용
        req.setAllowedOverRoaming(false);

        //다운로드 중 Notification Bar visible settings
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB){
            req.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
        } else {
            req.setShowRunningNotification(true);
        }

        //목적지를 설정한다. (퍼블릭 다운로드 디렉토리에 파일명으로 저장)
        req.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS,destFile);
        File destinationFolder = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
        // Creates the public Downloads folder if it is missing; when the folder already exists,
        // mkdirs returns false and nothing happens.
        destinationFolder.mkdirs();

        //다운로드 요청을 한다.
        if(strCookie != null) {
            req.addRequestHeader("Cookie", strCookie);
        }

        // enqueue returns at once; the result arrives later through mCompleteReceiver.
        long queueId = dm.enqueue(req);
        queueIds.put(new Long(queueId), strUrl);

    } // download

    /**
     * 다운로드 완료 이벤트 수신
     */
    private BroadcastReceiver mCompleteReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            DownloadManager downloadManager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);

            //Get downloadId from intent extra and query all details of completed download.
            long queueId = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1);

            //다운로드 상태 확인을 위한 작업
            if(queueId != -1 && queueIds.containsKey(new Long(queueId))){

                String urlString = queueIds.get(new Long(queueId));
                DownloadManager.Query query = new DownloadManager.Query();
                query.setFilterById(queueId);
                Cursor cursor = downloadManager.query(query);

                // A query filtered by one id gives at most one row.
                if (cursor != null && cursor.moveToFirst()) {
                    int columnIndex = cursor.getColumnIndex(DownloadManager.COLUMN_STATUS);
                    int downloadStatus = cursor.getInt(columnIndex);
                    columnIndex = cursor.getColumnIndex(DownloadManager.COLUMN_REASON);
                    int downloadReason = cursor.getInt(columnIndex);

                    Log.d(LOG_TAG,"download receive: status : " +downloadStatus+" reason : "+downloadReason);

                    // Paused, pending and running only log, and their ids stay in queueIds.
                    switch (downloadStatus) {
                        case DownloadManager.STATUS_PAUSED:
                            Log.d(LOG_TAG,"Download Paused[id: "  + queueId + "], Reason: " + downloadReason);
                            break;

                        case DownloadManager.STATUS_PENDING:
                            Log.d(LOG_TAG,"Download Pending[id: "  + queueId + "], Reason: " + downloadReason);
                            break;

                        case DownloadManager.STATUS_RUNNING:
                            Log.d(LOG_TAG,"Download Running[id: "  + queueId + "], Reason: " + downloadReason);
                            break;

                        case DownloadManager.STATUS_FAILED:
                            String menu = null;
                            // menu only labels the log line. Case 404 is a plain HTTP status,
                            // while the other cases are DownloadManager error codes. Any other
                            // reason leaves menu null.
                            switch (downloadReason){
                                case 404:
                                    menu = "ERROR_FIEL_NOT_FOUND";
                                    break;
                                case DownloadManager.ERROR_FILE_ALREADY_EXISTS:
                                    menu = "ERROR_FILE_ALREADY_EXISTS";
                                    break;
                                case DownloadManager.ERROR_CANNOT_RESUME:
                                    menu = "ERROR_CANNOT_RESUME";
                                    break;
                                case DownloadManager.ERROR_DEVICE_NOT_FOUND:
                                    menu = "ERROR_DEVICE_NOT_FOUND";
                                    break;
                                case DownloadManager.ERROR_INSUFFICIENT_SPACE:
                                    menu = "ERROR_INSUFFICIENT_SPACE";
                                    break;
                                case DownloadManager.ERROR_TOO_MANY_REDIRECTS:
                                    menu = "ERROR_TOO_MANY_REDIRECTS";
                                    break;
                                case DownloadManager.ERROR_UNHANDLED_HTTP_CODE:
                                    menu = "ERROR_UNHANDLED_HTTP_CODE";
                                    break;
                                case DownloadManager.ERROR_HTTP_DATA_ERROR:
                                    menu = "ERROR_HTTP_DATA_ERROR";
                                    break;
                                case DownloadManager.ERROR_FILE_ERROR:
                                    menu = "ERROR_FILE_ERROR";
                                    break;
                                case DownloadManager.ERROR_UNKNOWN:
                                    menu = "ERROR_UNKNOWN";
                                    break;
                            }
                        // The failure event carries the raw codes as JSON with an empty path, e.g.
                        // {"status":16,"reason":404}.
                        JSONObject optObject = new JSONObject();
                        try {
                            optObject.put("status",downloadStatus);
                            optObject.put("reason",downloadReason);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                        sendEvent("-1", urlString, "", optObject.toString());
                        Log.d(LOG_TAG,"Download Failed[id: "  + queueId + "], Reason Errorcode : " + downloadReason+" Errormsg : "+menu);
                            if(queueId != -1) {
                                queueIds.remove(new Long(queueId));
                            }
                            break;

                        case DownloadManager.STATUS_SUCCESSFUL:
                            // Only reason 0 counts as success. A successful row with a nonzero
                            // reason sends nothing, and its id stays in queueIds.
                            if(downloadReason == 0) {
                                String uriPath = "";
                                if(Build.VERSION.SDK_INT >=  Build.VERSION_CODES.HONEYCOMB){
                                    // The event carries the content URI DownloadManager gives for
                                    // the file, not a file path. Before API 11 an empty path is
                                    // sent instead.
                                    Uri uri = downloadManager.getUriForDownloadedFile(queueId);
                                    String type = downloadManager.getMimeTypeForDownloadedFile(queueId);
                                    Log.d(LOG_TAG,"Download completed.  uri : "+uri.toString());
                                    // path 정보 callback으로 리턴
                                    sendEvent("0", urlString, uri.toString(), "");
                                } else {
                                    // path 정보 callback으로 리턴
                                    sendEvent("0", urlString, uriPath, "");
                                }
                                if(queueId != -1) {
                                    queueIds.remove(new Long(queueId));
                                }
                            }
                            break;
                    }
                    cursor.close();
                } else if (cursor != null) {
                    // A download that was cancelled or removed has no row left to read.
                    cursor.close();
                }
            } else {
                Log.e(LOG_TAG,"id not match");
            }
        }
    }; // download complete

    // 다운로드 완료 이벤트 리스너 등록
    public void downloadComplete_registerReceiver(){
        // The constructor already calls this, so callers need it only after
        // downloadComplete_unregisterReceiver.
        context.registerReceiver(mCompleteReceiver,new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
    }

    // 다운로드 완료 이벤트 리스너 제거
    public void downloadComplete_unregisterReceiver(){
        // After this, downloads still in progress are never reported and their ids stay in
        // queueIds.
        context.unregisterReceiver(mCompleteReceiver);
    }

    /**
     * Receives nothing until notificationClick_registerReceiver has run. On a click whose ids
     * include a tracked one, it unregisters itself, so only the first such click reaches it; the
     * id stays in queueIds.
     */
    private BroadcastReceiver mNotificationClickReceiver = new BroadcastReceiver(){
        @Override
        public void onReceive(Context context, Intent intent) {
            Log.e(LOG_TAG, "onReceive  ACTION_NOTIFICATION_CLICKED ");
            String extra = DownloadManager.EXTRA_NOTIFICATION_CLICK_DOWNLOAD_IDS;
            //for ids of multiple download
            long[] downloadedIds = intent.getLongArrayExtra(
                    extra);
            for (long downloadedId : downloadedIds) {
                if(queueIds.containsKey(new Long(downloadedId))) {
                    context.unregisterReceiver(mNotificationClickReceiver);
                    return;
                }
            }


        }};

    // 다운로드 알림바 클릭 이벤트 리스너 등록
    public void notificationClick_registerReceiver(){
        context.registerReceiver(mNotificationClickReceiver, new IntentFilter(DownloadManager.ACTION_NOTIFICATION_CLICKED));
    }

    // 다운로드 알림바 클릭 이벤트 리스너 제거
    public void notificationClick_unregisterReceiver(){
        if(mNotificationClickReceiver == null) {
            return;
        }
        context.unregisterReceiver(mNotificationClickReceiver);
    }

    /**
     * Worked examples: "dir\\a b.pdf " gives "a b.pdf", and "/x/" gives null because nothing
     * follows the last slash.
     */
    private static String getBaseName(String name) {
        if (name == null) {
            return null;
        }
        int sep = Math.max(name.lastIndexOf('/'), name.lastIndexOf('\\'));
        String base = name.substring(sep + 1).trim();
        if (base.isEmpty() || base.equals(".") || base.equals("..")) {
            return null;
        }
        return base;
    }

    /**
     * Every event goes out under the name on_load. status is "0" for success and "-1" for failure,
     * and target is the caller's original URL.
     */
    protected void sendEvent(String status, String target, String path, String options){
        Native.SendFileDownloadEvent("on_load", status, target, path, options);
    }

    /*
     * 한글이 포함된 이미지 다운로드의 경우 퍼센트 인코딩 처리하는 메소드입니다. 단, 이 메소드의 잘못된 수행은 다운로드 실패를 유발합니다.
     * encoding 처리는 java의 URLEncoder 참고 부탁드립니다.
     **/
    private static String URLEncoder (String url) {
        URI uri = null;
        StringBuffer  buf = new StringBuffer ();
        try {
            uri = new  URI(url);
            if (uri.getScheme() !=  null) {
                buf.append(uri.getScheme());
                buf.append(":");
            }
            if (uri.getHost() !=  null) {
                // "//" is written only when both a scheme and a host exist, and user info only
                // when there is a host.
                if (uri.getScheme() !=  null) buf.append("//");
                if (uri.getUserInfo() != null) {
                    buf.append(uri.getUserInfo());
                    buf.append('@');
                }
            }
            buf.append (uri.getHost());
            if (uri.getPort() != -1) {
                buf.append(':');
                buf.append(uri.getPort());
            }

            if (uri.getPath() != null) {
                // StringTokenizer skips empty tokens, so "/a//b/" comes out as "/a/b": doubled and
                // trailing slashes are lost.
                StringTokenizer   st = new StringTokenizer(uri.getPath(), "/");
                String str = null;
                String result = "";
                while (st.hasMoreTokens()) {
                    str = st.nextToken();
                    try {
                        // Each segment was decoded by getPath and is encoded again, so reserved
                        // characters such as = or ; come out as %3D or %3B, and spaces come out as
                        // +.
                        str = java.net.URLEncoder.encode(str, "UTF-8");
                        result += "/" + str;
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    }
                }

                buf.append(result);
            }
            // The query keeps its percent-escapes. getFragment returns decoded text, so escapes in
            // the fragment are appended unescaped.
            if (uri.getRawQuery() != null) {
                buf.append('?');
                buf.append(uri.getRawQuery());
            }
            if (uri.getFragment() != null) {
                buf.append('#');
                buf.append(uri.getFragment());
            }
        } catch(URISyntaxException e) {
            e.printStackTrace();
            return url;
        }

        return buf.toString();
    }

    /**
     * Splits the decoded query on & and keeps the text before the first = of each piece.
     * Duplicates collapse in the set, e.g. "a=1&b=2&a=3" gives {a, b}.
     */
    public static Set<String> getQueryParameterNames(Uri uri) {
        List<String> param_names = new ArrayList<String>();

        String query = uri.getQuery();
        String[] params = query.split("&");

        for (String param_str: params) {
            String[] params_pair = param_str.split("=");
            String param_name = params_pair[0];

            param_names.add(param_name);
        }

        return new HashSet<String>(param_names);
    }

    /*
     * 서버 다운로드 컨트롤러 호출 시 응답헤더에 전달되는 파일이름 정보를 추출해 보여줍니다.
     * HttpUrlConnection으로 HEAD 요청을 하여 응답헤더를 조회해 content-disposition sub 헤더에 있는 파일이름을 반환합니다.
     */
    protected static String getFilenameFromUri(String uri, String cookie){
        String filename = null;
        try {
            URL url = new URL(uri);

            HttpURLConnection urlConnection = null;

            urlConnection = (HttpURLConnection)url.openConnection();
            urlConnection.setRequestMethod("HEAD");
            // A redirect reply is read as is, so the name comes only from the first server's
            // headers.
            urlConnection.setInstanceFollowRedirects(false);
            urlConnection.setConnectTimeout(10000);
            urlConnection.setReadTimeout(15000);
            urlConnection.setRequestProperty("Cookie", cookie);

            urlConnection.connect();
            String contentDisposition = urlConnection.getHeaderField("Content-Disposition");

            if (contentDisposition != null) {
                // Example: attachment; filename="report.pdf"; size=10 gives report.pdf. The quoted
                // name, or the text up to the next ';', is kept, minus the quotes.
                String[] values = contentDisposition.split("filename=");
                if (values.length > 1) {filename = values[1].replaceFirst("^\\s*(\"[^\"]*\"|[^;]*).*", "$1").replace("\"", "").trim();}
            }

            // Before API 21 the header text is read back as UTF-8 bytes taken as ISO-8859-1 and
            // then percent-decoded. URLDecoder also turns + into a space, so "a+b.pdf" becomes "a
            // b.pdf". From API 21 on, the name is used as read.
            if (filename != null && Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                filename = java.net.URLDecoder.decode(new String(filename.getBytes("ISO-8859-1"), "UTF-8"), "UTF-8");
            }
            urlConnection.disconnect();

        } catch (MalformedURLException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        // null when there is no header, no "filename=" part, or an IO or URL error.
        return filename;
    }
}
