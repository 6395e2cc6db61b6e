/*
 * Queues file downloads through Android's DownloadManager and reports each result to native code
 * through Native.SendFileUpDownEvent. The single instance is built by createInstance, which stores
 * the context and registers the completion receiver; getInstance returns null until then. download
 * escapes the URL and asks the server for a Content-Disposition file name, falling back to the
 * last path segment. It keeps only the base name, enqueues a request into the public Downloads
 * folder, and records the download id against the caller's original URL in queueIds. When the
 * system broadcasts completion, the receiver checks that id, reads its status, and sends "0" or
 * "-1" with that URL before forgetting the id.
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
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;

import javax.net.ssl.HttpsURLConnection;

public class FileDownload {
	
	private static String LOG_TAG = "FileDownload";
	private static FileDownload INSTANCE;
	/**
	 * Static, but replaced by the constructor, so it holds the context that was passed to the
	 * first createInstance call.
	 */
	private static Context context = null;
	
	/**
	 * Maps a DownloadManager id to the unescaped URL the caller passed in. Entries are removed
	 * only after a successful completion with reason 0, or after a failure.
	 */
	protected Map<Long, String> queueIds = new HashMap<Long, String>();
	
	/**
	 * Registers the completion receiver straight away, so the instance hears broadcasts from the
	 * moment it is built.
	 */
	private FileDownload(Context context) {		
		this.context = context;
		downloadComplete_registerReceiver();
	}
	
	/**
	 * Only the first call builds the instance; any context passed in a later call is ignored.
	 */
	public static synchronized FileDownload createInstance(Context context) {
		if (INSTANCE == null) {
			INSTANCE = new FileDownload(context);
		}
		return INSTANCE;
	}
	
	public static synchronized FileDownload getInstance(){
		return INSTANCE;
	}
	
	/**
	 * Does nothing for a null or empty URL. It makes a blocking network request on the calling
	 * thread before it enqueues the download.
	 */
	public void download(String strUrl, String strCookie, String destPath){
		Log.d(LOG_TAG, "strUrl : " + strUrl + " destPath : " + destPath);
		String destFile = null;
		
		if (strUrl != null && !"".equals(strUrl)) {
			String url = strUrl;
            // encode blank spaces and brackets in the url
            url = url.replace(" ","%20");
            // These characters are escaped first because java.net.URI rejects them raw, and
            // URLEncoder would then return the URL unchanged.
            url = url.replace("[","%5B");
            url = url.replace("]","%5D");
		    url = URLEncoder(url);
            url = url.replace("+","%20");

			Uri uri = Uri.parse(url);
			
			destFile = getFilenameFromUri(url, strCookie);
			if (destFile == null) {//httpurlconnection으로 destfile 받지 못한 경우
				// Used when there is no header file name or the probe request failed.
				destFile = uri.getLastPathSegment();
			}
			// Drops any directory part so the file stays directly in Downloads; a null name passes
			// through as null.
			destFile = toFileName(destFile);
			
			Log.d(LOG_TAG, "destFile :" +destFile);
			
			DownloadManager downloadmanager = (DownloadManager)context.getSystemService(Context.DOWNLOAD_SERVICE);
			DownloadManager.Request request = new DownloadManager.Request(uri); // 파일 다운로드
			
				// 다운로드 요구에 대해 값을 세팅한다(헤더 제목, 설명 등등)
				request.setDescription("File Downloader");
				request.setTitle(destFile);
				request.setAllowedNetworkTypes(DownloadManager.Request.NETWORK_MOBILE | DownloadManager.Request.NETWORK_WIFI);
				request.setAllowedOverRoaming(false); // 로밍 금지
				if (Build.VERSION.SDK_INT >= 11) {
					request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED); // 알림창 등장 및 영구적으로 보여지게 함
				} else {
					request.setShowRunningNotification(true); 
				}
				request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, destFile);
				File path =Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
				// Creates the public Downloads directory if it is missing; the boolean result is
				// not checked.
				path.mkdirs();
					
				if (strCookie != null) {
					request.addRequestHeader("Cookie", strCookie);
				}

				long queue = downloadmanager.enqueue(request);
				// Stores the original strUrl rather than the escaped one, so events report the URL
				// exactly as the caller gave it.
				queueIds.put(new Long(queue), strUrl);
		}
	}
	
	private BroadcastReceiver mCompleteReceiver = new BroadcastReceiver() {

	    @Override
	    public void onReceive(Context context, Intent intent) {
	        DownloadManager dm = (DownloadManager) 
	        		context.getSystemService(Context.DOWNLOAD_SERVICE);
	        
	        long queueId = intent.getLongExtra(
	                DownloadManager.EXTRA_DOWNLOAD_ID, -1);
	        String urlString = null;
	        // Ids that this instance did not enqueue fall through to the "id not match" log
	        // without any event.
	        if (queueId != -1 && queueIds.containsKey(new Long(queueId))) {
	        	urlString = queueIds.get(new Long(queueId));
	        	DownloadManager.Query query = new DownloadManager.Query();
	        	query.setFilterById(new long[] {queueId});
	        	
	        	Cursor c = dm.query(query);
	        	if (c != null && c.moveToFirst()) {
	        		int statusColumnIndex = c.getColumnIndex(DownloadManager.COLUMN_STATUS);
	        		int status = c.getInt(statusColumnIndex);
	        		int reasonColumnIndex = c.getColumnIndex(DownloadManager.COLUMN_REASON);
	        		int reason = c.getInt(reasonColumnIndex);
	        		
	        		Log.d(LOG_TAG,"download receive: status : " + status + " reason : " + reason);

	        		switch (status) {
	        			case DownloadManager.STATUS_SUCCESSFUL: //다운로드가 완료 되면
	        			{
	        				// A successful download whose reason is not 0 sends no event, and its
	        				// entry stays in queueIds.
	        				if (reason == 0) {
	        					if (Build.VERSION.SDK_INT >= 11) {
	        						Uri uri = dm.getUriForDownloadedFile(queueId);
	        						Log.d(LOG_TAG, "Download completed.  uri : " + uri.toString());
	        					}
	        					sendEvent("0", urlString);
	        					if (queueId != -1) {
	        						queueIds.remove(new Long(queueId));
	        					}
	        				}
	        			}
	        			break;
	        			case DownloadManager.STATUS_RUNNING:
	        				Log.d(LOG_TAG, "Download Running[id: " + queueId + "], Reason: " + reason);
	        				break;
	        			case DownloadManager.STATUS_PAUSED :
	        				Log.d(LOG_TAG, "Download Paused[id: "+queueId+"], Reason: " + reason);
	        	            break;
	        	        case DownloadManager.STATUS_PENDING :
	        	        	Log.d(LOG_TAG, "Download Pending[id: "+queueId+"], Reason: " + reason);
	        	            break;
	        	        case DownloadManager.STATUS_FAILED:
	        	        {
	        	            String nErrorReason = null;
	        	            switch(reason) {
	        	            // For HTTP errors, DownloadManager puts the HTTP status code in
	        	            // COLUMN_REASON, so a 404 appears here as a plain number.
	        	            case 404:
	        	            	nErrorReason = "ERROR_FIEL_NOT_FOUND";
	        	            	break;
	        	            case DownloadManager.ERROR_DEVICE_NOT_FOUND:
	        	            	nErrorReason = "ERROR_DEVICE_NOT_FOUND";
	        	            	break;
	        	            case DownloadManager.ERROR_FILE_ALREADY_EXISTS:
	        	            	nErrorReason = "ERROR_FILE_ALREADY_EXISTS";
	        	            	break;
	        	            case DownloadManager.ERROR_FILE_ERROR:
	        	            	nErrorReason = "ERROR_FILE_ERROR";
	        	            	break;
	        	            case DownloadManager.ERROR_HTTP_DATA_ERROR:
	        	            	nErrorReason = "ERROR_HTTP_DATA_ERROR";
	        	            	break;
	        	            case DownloadManager.ERROR_INSUFFICIENT_SPACE:
	        	            	nErrorReason = "ERROR_INSUFFICIENT_SPACE";
	        	            	break;
	        	            case DownloadManager.ERROR_CANNOT_RESUME:
	        	            	nErrorReason = "ERROR_CANNOT_RESUME";
	        	            	break;
	        	            case DownloadManager.ERROR_TOO_MANY_REDIRECTS:
	        	            	nErrorReason = "ERROR_TOO_MANY_REDIRECTS";
	        	            	break;
	        	            case DownloadManager.ERROR_UNHANDLED_HTTP_CODE:
	        	            	nErrorReason = "ERROR_UNHANDLED_HTTP_CODE";
	        	            	break;
	        	            case DownloadManager.ERROR_UNKNOWN:
	        	            	nErrorReason = "ERROR_UNKNOWN";
	        	            	break;
	        	            }
	        	            
	        	            // Every failure sends "-1", whatever the reason; nErrorReason is used
	        	            // only in the log line below.
	        	            sendEvent("-1", urlString);
	        	            
	        	            Log.d(LOG_TAG, "Download Failed[id: " + queueId + "], Reason Errorcode : " + reason+" Errormsg : "+nErrorReason);
	        	            if (queueId != -1) {
		        	            queueIds.remove(new Long(queueId));
	        	            }
	        	            break;
	        	        	}
	        		}
	        		c.close();
	        	} else if (c != null) {
	        		// A download that was cancelled or removed has no row left to read.
	        		c.close();
	        	}
	        } else {
	        	Log.e(LOG_TAG, "id not match");
	        }
	    }

	};
	
	public void downloadComplete_registerReceiver() {
		context.registerReceiver(mCompleteReceiver, new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
	}
	
	public void downloadComplete_unregisterReceiver() {
		context.unregisterReceiver(mCompleteReceiver);
	}
	
	/**
	 * Unregisters itself on the first click whose ids include one of ours. It must be registered
	 * again with notificationClick_registerReceiver before it can hear another click.
	 */
	private BroadcastReceiver mNotificationClickReceiver = new BroadcastReceiver() {
		
	    @Override
	    public void onReceive(Context context, Intent intent) {
	        Log.e(LOG_TAG, "onReceive  ACTION_NOTIFICATION_CLICKED ");
	        String extraId = DownloadManager.EXTRA_NOTIFICATION_CLICK_DOWNLOAD_IDS;
	        long[] references = intent.getLongArrayExtra(extraId);
	        for (long reference : references) {
	        	if (queueIds.containsKey(new Long(reference))) {
			    	context.unregisterReceiver(mNotificationClickReceiver);
			    	return;
	        	}
	        }   
	    }

	};
	
	public void notificationClick_registerReceiver() {
		context.registerReceiver(mNotificationClickReceiver, new IntentFilter(DownloadManager.ACTION_NOTIFICATION_CLICKED));
	}
	
	/**
	 * Android throws IllegalArgumentException when it is asked to unregister a receiver that is
	 * not registered, so call this only while the click receiver is registered.
	 */
	public void notificationClick_unregisterReceiver() {
		if (mNotificationClickReceiver == null) {
			return;
		}
		context.unregisterReceiver(mNotificationClickReceiver);
	}
	
	/**
	 * Keeps the text after the last '/' or '\' and turns "." or ".." into "_" or "__". For
	 * example, "x/y\\..\\c.txt" gives "c.txt", and "a/.." gives "__".
	 */
	private static String toFileName(String name) {
		if (name == null) {
			return null;
		}
		int sep = Math.max(name.lastIndexOf('/'), name.lastIndexOf('\\'));
		String fileName = name.substring(sep + 1);
		if (".".equals(fileName) || "..".equals(fileName)) {
			fileName = fileName.replace('.', '_');
		}
		return fileName;
	}
	
	/**
	 * Sends "on_load" with status "0" for success or "-1" for failure, together with the caller's
	 * original URL.
	 */
	protected void sendEvent(String status, String url)
	{
		Native.SendFileUpDownEvent("on_load", status, url);
	}
	
	/**
	 * Rebuilds the URL and form-encodes each path segment as UTF-8. Empty segments from "//" or a
	 * trailing '/' are dropped. The query keeps its escapes and the fragment is appended decoded.
	 * If parsing fails, the URL is returned unchanged.
	 */
	private static String URLEncoder(String url){
		URI uri=null;
		StringBuffer buf = new StringBuffer();
		
		try {
			uri = new URI(url);
			
			if(uri.getScheme()!=null) {
				buf.append(uri.getScheme());
				buf.append(":");
			}
			
			if(uri.getHost()!=null) {
				if(uri.getScheme()!=null) buf.append("//");
				
				if(uri.getUserInfo()!=null) {
					buf.append(uri.getUserInfo());
					buf.append('@');
				}
			}
			
			buf.append(uri.getHost());
			
			if(uri.getPort()!=-1) {
				buf.append(':');
				buf.append(uri.getPort());
			}
			
			if (uri.getPath()!=null) {
				// uri.getPath() returns the decoded path, so escapes added earlier in download are
				// decoded here and then encoded again, and no '/' can end up inside an encoded
				// segment.
				StringTokenizer tokenizer = new StringTokenizer(uri.getPath(), "/"); 
				String token = null;
				String temp="";
				while (tokenizer.hasMoreTokens()) {
				  token = tokenizer.nextToken();
				  try {
					token = java.net.URLEncoder.encode(token,"UTF-8");
					temp += "/"+token;
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}  	
				}
				buf.append(temp);
			}
			
			// The raw query is used so its existing escapes are not encoded a second time.
			if(uri.getRawQuery()!=null) {
				buf.append('?');
				buf.append(uri.getRawQuery());
			}
			
			if(uri.getFragment() != null) {
				buf.append('#');
				buf.append(uri.getFragment());
			}
		} catch (URISyntaxException e) {
			e.printStackTrace();
			return url;
		}
		
		return buf.toString();
	}
	
    /**
     * Collects the text before the first '=' in each '&'-separated pair. The set removes
     * duplicates, so "a=1&b&a=2" gives {a, b}. getQuery() returns decoded text, so an escaped '&'
     * inside a value also splits a pair.
     */
    public static Set<String> getQueryParameterNames(Uri uri) {

        List<String> nameslist = new ArrayList<String>();

        String query = uri.getQuery();
        String pairs[] = query.split("&");
        for (String pair : pairs) {
            String kv[] = pair.split("=");
            String key = kv[0];          
            nameslist.add(key);
        }
        return new HashSet<String>(nameslist);
    }	
	/**
	 * Returns the file name from the Content-Disposition header, or null when there is no header,
	 * no "filename=", or an IOException.
	 */
	protected static String getFilenameFromUri(String strUrl, String strCookie) {
		String contentDisposition = null;
		String sFileName = null;
		HttpURLConnection urlConnection = null;
		try {
			URL url = new URL(strUrl);
			
			// HTTPS probes with GET and HTTP probes with HEAD; the GET response body is never
			// read.
			if (url.getProtocol().toLowerCase().equals("https")) {
				HttpsURLConnection https = (HttpsURLConnection) url.openConnection();
				urlConnection = https;
				urlConnection.setRequestMethod("GET");
			} else {
				urlConnection = (HttpURLConnection) url.openConnection();
				urlConnection.setRequestMethod("HEAD");
			}
			
			// Redirects are not followed, so for a 3xx response the headers come from the redirect
			// itself, not from the file it points to.
			urlConnection.setInstanceFollowRedirects(false);
			urlConnection.setConnectTimeout(10 * 1000);
			urlConnection.setReadTimeout(15000);
			
			urlConnection.setRequestProperty("Cookie", strCookie);

			urlConnection.connect();

			contentDisposition = urlConnection.getHeaderField("Content-Disposition");
			if (contentDisposition != null ) {
				// Takes the quoted name, or the text up to the next ';', after the first "filename="
				// with the quotes stripped: 'attachment; filename="a b.pdf"; size=9' gives "a b.pdf".
				String valuesOfContentDisposition[] = contentDisposition.split("filename=");
				
				if (valuesOfContentDisposition.length > 1 ) {
				    sFileName = valuesOfContentDisposition[1].replaceFirst("^\\s*(\"[^\"]*\"|[^;]*).*", "$1").replace("\"", "").trim();
				}
			}
			
			if (sFileName != null) {
				if (Build.VERSION.SDK_INT < 21) {
					// Below API 21 the header text is treated as ISO-8859-1 bytes and decoded as
					// UTF-8, then percent-decoded. URLDecoder also turns '+' into a space, so
					// "a+b.pdf" becomes "a b.pdf".
					sFileName = URLDecoder.decode(new String(sFileName.getBytes("ISO-8859-1"), "UTF-8"), "UTF-8");
				}
			}			
			// Reached only when no exception is thrown; on an exception the method returns
			// whatever name was found so far, usually null.
			urlConnection.disconnect();
            } catch (MalformedURLException e1) {
                    e1.printStackTrace();
            } catch (IOException e) {
                    e.printStackTrace();
            }
		
		return sFileName;
	}
	
}
