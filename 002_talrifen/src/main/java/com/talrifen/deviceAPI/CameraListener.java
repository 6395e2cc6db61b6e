/*
 * Launches the system camera or image picker for a native caller, then turns the returned image
 * into a rotated, resized JPEG or PNG under the app's pics folder and reports it through
 * Native.SendDeviceEvent. A doTakePhotoAction or doTakeAlbumAction call stores the request
 * settings in static fields and starts an activity. The matching onActivityResult resolves the
 * image path on an AsyncTask and passes it to imageProcessing, which reads EXIF data, decodes with
 * sampling retries, transforms, saves through FileNameMake and builds the JSON result. Failures
 * and cancellations go to CameraManager.errorSend, with 8000-range codes for camera requests and
 * 1300-range codes for album requests. All request state is static, so a new request overwrites
 * the settings that an earlier pending result would read.
 */
package com.talrifen.deviceAPI;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;

import com.talrifen.Native;
import com.talrifen.TalrifenResourceManager;
import com.talrifen.util.BitmapUtils;
import com.talrifen.util.Log;
import com.talrifen.util.NetworkUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CameraListener{
	public interface CameraSend{
		void onActivityResult(int requestCode, int resultCode, Intent data);
	}
	
	public static final String TAG = "CameraListener";
	
	/**
	 * Receives error reports and supplies m_strId, the target of every success event.
	 */
	private CameraManager m_ClassCameraManager;
	
	/**
	 * Points at the DCIM file the camera writes; after processing that file is either scanned into
	 * the gallery or deleted.
	 */
	private static Uri m_ImageCaptureUri;
	/**
	 * Static so the static URI helpers can reach the content resolver; each constructor call
	 * replaces it for every instance.
	 */
	private static Context m_Ctx;
	
	public static final int PICK_FROM_ALBUM = 2;
	public static final int CROP_FROM_CAMERA = 3;

	/**
	 * Requested output size: 0 on one side keeps the aspect ratio from the other side, and 0 on
	 * both leaves the size unchanged. imageProcessing swaps m_nWidth and m_nHeight in place for
	 * rotated images.
	 */
	private static int m_nWidth = 0;
	private static int m_nHeight = 0;
	private static int m_nQuality = 0;
	/**
	 * Nonzero asks for the saved file's bytes as base64 under "imagedata".
	 */
	private static int m_nGetType = 0;
	private static boolean m_bUseGallery = true;

	private static String m_strEncodingType = "";
	/**
	 * Holds the DCIM capture path until FileNameMake replaces it with the path of the saved output
	 * file.
	 */
	private static String m_strFileName = "";
	/**
	 * The "%USERAPP%pics/<millis>.<ext>" form reported as "url".
	 */
	private static String m_strSaveImage = "";

	/**
	 * Each doTake call sets exactly one of these; they pick the error codes and the event name.
	 */
	private static boolean m_bCameraEnable = false;
	private static boolean m_bAlbumEnable = false;
	
	private static AsyncTask<Void, Integer, Void> m_Task;
		
	CameraListener(Context context, CameraManager CameraManager) {
		m_Ctx = context;
		m_ClassCameraManager = CameraManager;
	}
	
	public void doTakePhotoAction(String strQuality, String strWidth, String strHeight, String EncodingType, String GetType, boolean useGallery){
		m_bCameraEnable = true;
		m_bAlbumEnable = false;	
		// Integer.valueOf throws NumberFormatException on non-numeric text, after the mode flags
		// are already set.
		m_nWidth = Integer.valueOf(strWidth);
		m_nHeight = Integer.valueOf(strHeight);
		m_nQuality = Integer.valueOf(strQuality);
		m_strEncodingType = EncodingType;
		m_nGetType = Integer.valueOf(GetType);
		m_bUseGallery = useGallery;
				
		Intent intent = new Intent();
		intent.setAction( MediaStore.ACTION_IMAGE_CAPTURE );
		
		// A millisecond timestamp names the capture file so that successive shots get distinct
		// names.
		m_strFileName = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM) + "/" + String.valueOf(System.currentTimeMillis()) + ".jpg";
		
		m_ImageCaptureUri = Uri.fromFile( new File(m_strFileName) );
		
		intent.putExtra(MediaStore.EXTRA_OUTPUT, m_ImageCaptureUri);
		
		// The cast requires that the constructor was given an Activity.
		Activity main = (Activity) m_Ctx;
		main.startActivityForResult(intent, CROP_FROM_CAMERA);	
	}
	
	/**
	 * Leaves m_bUseGallery as the last camera request set it.
	 */
	public void doTakeAlbumAction(String strQuality, String strWidth, String strHeight, String EncodingType, String GetType){
		m_bCameraEnable = false;
		m_bAlbumEnable = true;
		m_nWidth = Integer.valueOf(strWidth);
		m_nHeight = Integer.valueOf(strHeight);
		m_nQuality = Integer.valueOf(strQuality);
		m_strEncodingType = EncodingType;
		m_nGetType = Integer.valueOf(GetType);
								
		Intent intent = new Intent(Intent.ACTION_PICK,
				android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
		
		Activity main = (Activity) m_Ctx;
		main.startActivityForResult(intent, PICK_FROM_ALBUM);									
	}
	
	protected void onActivityResult(int requestCode, int resultCode, final Intent data) {
		if( resultCode == Activity.RESULT_OK ){
			// Decoding, saving and encoding run off the UI thread; onActivityResult returns at
			// once and results arrive later as device events.
			m_Task = new AsyncTask<Void, Integer, Void>(){
				protected Void doInBackground(Void... params){
				    Uri uriPath = null;				    
				    String oriFilePath = m_strFileName;

					// A camera given EXTRA_OUTPUT may return no intent, so the file named in the
					// request is read directly.
					if (data == null) {
						imageProcessing(m_strFileName);
					} else {
						uriPath = data.getData();
						if (uriPath != null) {
							// For Google Photos URIs this resolves to a fresh media store copy,
							// not to the original image.
							oriFilePath = CameraListener.getFilepathByUri(uriPath);
							if (oriFilePath == null && isGooglePhotosUri(uriPath)) {
								imageProcessingMemoryError();
								return null;
							}
						}

						if (oriFilePath == null) {
							oriFilePath = m_strFileName;
						}

						// On these two models a camera result reads the EXTRA_OUTPUT file and
						// ignores any returned URI; all other cases use the resolved path.
						if ((Build.MODEL.equals("SH-02E") || Build.MODEL.equals("N-01D")) && m_bCameraEnable == true) {
							imageProcessing(m_strFileName);
						} else if ((Build.MODEL.equals("SH-02E") || Build.MODEL.equals("N-01D")) && m_bAlbumEnable == true) {
							imageProcessing(oriFilePath);
						} else {
							imageProcessing(oriFilePath);
						}
					}

					// Removes the media store copy that getFilepathByUri created while resolving a
					// Google Photos URI.
					if (uriPath != null && m_bAlbumEnable && isGooglePhotosUri(uriPath)) {
						tempFileDelete(oriFilePath);
					}
					
					// m_ImageCaptureUri still names the DCIM file even though FileNameMake has
					// reassigned m_strFileName by now.
					if (m_bCameraEnable && m_ImageCaptureUri != null) {
						// Either register the captured file with the gallery or remove it
						if (m_bUseGallery) {
							MediaScannerConnection.scanFile(m_Ctx, new String[] {	m_ImageCaptureUri.getPath() }, new String[] { "image/jpeg", "image/png" }, null);
						} else {
							tempFileDelete(m_ImageCaptureUri.getPath());
						}
					}					
					
				    return null;    
				}    
				protected void onPostExecute(Void result) {
				}
				protected void onCancelled(){
				}	
			};
			m_Task.execute();
		}
		else if(resultCode == Activity.RESULT_CANCELED){
			// Cancelling the camera reports 8001 and cancelling the picker reports 1301; other
			// result codes are ignored.
			if(requestCode == CROP_FROM_CAMERA)	m_ClassCameraManager.errorSend("8001", "Camera Application Cancel");
			else if(requestCode == PICK_FROM_ALBUM)	m_ClassCameraManager.errorSend("1301", "Image Picker Application Cancel");
		} 
	}
	
	/**
	 * Runs on the AsyncTask thread and ends either by sending a device event or through
	 * imageProcessingMemoryError, except that a JSONException returns without any report.
	 */
	public void imageProcessing(String imgPath){
		Bitmap originalBmp = null;		
		Bitmap convertedBmp = null;
		boolean needConvert = false;
		boolean error = false;
		
		JSONObject imagemetadata = null; 	
		imagemetadata = createMetadata(imgPath);
		
		int imgDegree = getExifOrientation(imgPath);
		Matrix matrix = new Matrix();	
				
		// The stored target fields themselves are swapped, so they stay swapped until the next
		// doTake call resets them.
		if(imgDegree != 0) {
			matrix.setRotate(imgDegree);
			
			int temp = m_nWidth;
			m_nWidth = m_nHeight;
			m_nHeight = temp;
			needConvert = true;
		}

		// getInputStream also accepts http addresses, so the same decoding path serves remote
		// images.
		InputStream is = getInputStream(imgPath);
		
		if (is == null) {
			imageProcessingMemoryError();
			return;
		}

		originalBmp = BitmapUtils.decodeStream(is);
		if (is != null) {
			try {
				is.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		
		// Retry decoding with a growing sample size until it fits in memory
		int loopCnt = 1;
		// Sample sizes 2, 4, 8 and 16 are tried in turn; when loopCnt reaches 5, after four failed
		// retries, a memory error is reported.
		while (originalBmp == null) {
			if (loopCnt == 5) {
				imageProcessingMemoryError();
				return;
			}
			is = getInputStream(imgPath);
			BitmapFactory.Options opts = new BitmapFactory.Options();
			opts.inSampleSize = (int) Math.pow(2, loopCnt++);
			originalBmp = BitmapUtils.decodeStream(is, opts);
			if (is != null) {
				try {
					is.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		
		int width = originalBmp.getWidth();
		int height = originalBmp.getHeight();
		
		// Negative values, or both at 0, skip scaling; a rotation alone still sets needConvert.
		if( (m_nWidth > 0 && m_nHeight > 0) || (m_nWidth == 0 && m_nHeight > 0) || (m_nWidth > 0 && m_nHeight == 0)){
			float scaleWidth = 1;
			float scaleHeight = 1;
			
			// Example: a 1600x1200 bitmap with target 800x0 takes the width-only branch, giving
			// 0.5 on both axes and an 800x600 result.
			if(m_nWidth > 0 && m_nHeight > 0){
				scaleWidth = (float)m_nWidth/width;
				scaleHeight = ((float)m_nHeight/height);
			}
			else if(m_nWidth == 0&& m_nHeight > 0){
				scaleWidth = ((float)m_nHeight/height);
				scaleHeight = scaleWidth;
			}
			else if(m_nWidth > 0 && m_nHeight == 0){
				scaleWidth = ((float)m_nWidth/width);
				scaleHeight = scaleWidth;
			}
			// Example: a request for 300x800 on a 1600x1200 image rotated 90 becomes 800x300 after
			// the swap, giving scales 0.5 and 0.25; swapping those gives 0.25 and 0.5, which turn
			// the rotated 1200x1600 into 300x800.
			if(imgDegree != 0){
				float temp = scaleWidth;
				scaleWidth = scaleHeight;
				scaleHeight = temp;
			}
			
			Log.i(TAG, "scaleWidth value: " + scaleWidth + "scaleHeight value: " + scaleHeight);
							
			// postScale runs after the rotation, so the scales apply to the rotated axes, which is
			// why the factors were swapped above.
			matrix.postScale(scaleWidth, scaleHeight);
			

			needConvert = true;
		}

		if (needConvert) {
			convertedBmp = BitmapUtils.createBitmap(originalBmp, matrix);
			
			loopCnt = 1;
			// The matrix keeps scales computed from the first decode, so a retry at inSampleSize 2
			// turns the 800x600 example into 400x300.
			while (convertedBmp == null) {
				if (loopCnt == 5) {
					error = true;
					break;
				}
				is = getInputStream(imgPath);
				BitmapFactory.Options opts = new BitmapFactory.Options();
				opts.inSampleSize = (int) Math.pow(2, loopCnt++);
				originalBmp = BitmapUtils.decodeStream(is, opts);
				if (is != null) {
					try {
						is.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
				if (originalBmp != null) {
					convertedBmp = BitmapUtils.createBitmap(originalBmp, matrix);					
					// Recycled at once because the next iteration or the null assignment drops its
					// only reference.
					originalBmp.recycle();
				}
				originalBmp = null;
			}

			if (error) {
				imageProcessingMemoryError();
				return;
			}
			// FileNameMake saves the bitmap and reassigns m_strFileName to the saved file, which
			// the base64 step then reads.
			FileNameMake(convertedBmp);
			
			width = convertedBmp.getWidth();
			height = convertedBmp.getHeight();
		}
		else{
			FileNameMake(originalBmp);
		}		
		if (error) {
			imageProcessingMemoryError();
			originalBmp.recycle();
			originalBmp = null;
			return;
		}
		Log.d(TAG, "output bitmap w: " + width + ", h: " + height + "");

		JSONObject parames = new JSONObject();
		
		String js_out = null;
		
		// Base64 is reached by reflection, so a missing commons-codec class ends in the generic
		// catch and a memory error report.
		if (m_nGetType != 0) {
			File convertedImgFile = new File(m_strFileName);
			byte[] buf = null;
			
			try {
				Class Base64 = Class.forName("org.apache.commons.codec.binary.Base64");
				Class[] parameterTypes = {byte[].class};
				Method encodeBase64 = Base64.getMethod("encodeBase64",parameterTypes);
				buf = (byte[])(byte[]) encodeBase64.invoke(Base64,new Object[] { (byte[]) getBytesFromFile(convertedImgFile) });
				js_out = new String (buf);
				buf = null;
			} catch (java.lang.OutOfMemoryError e) {
				e.printStackTrace();
				error = true;
			} catch (Exception e) {
				e.printStackTrace();
				error = true;
			} 
		}
		
		// Both bitmaps are released before the JSON is built, so only the base64 string stays
		// large in memory.
		if (originalBmp != null) {
			originalBmp.recycle();
			originalBmp = null;
		}

		if (convertedBmp != null) {
			convertedBmp.recycle();
			convertedBmp = null;
		}
		
		if (error) {
			imageProcessingMemoryError();
			return;
		}
		
		try {
			// Only camera results carry "reason" and the output dimensions.
			if (m_bCameraEnable) {
				parames.put("reason", "0");
				parames.put("imagewidth", width);
				parames.put("imageheight", height);
			}
			
			parames.put("url", m_strSaveImage);
			
			if (js_out != null) {
				parames.put("imagedata", js_out);
				js_out = null;
			}

			JSONArray jsonArray = new JSONArray();

			JSONObject obj = new JSONObject();
			
			String _filename = null;
			String _fullpath = m_strSaveImage;
			String _path = null;
			
			int nPos = 0;
			String pathText = _fullpath;
			// The filename is the text after the last slash, e.g. "<millis>.JPEG".
			nPos = pathText.lastIndexOf("/");
			_path = pathText.substring(0, nPos);
			_filename = pathText.substring(nPos + 1, pathText.length());

			obj.put("filename", _filename);
			obj.put("fullpath", _fullpath);
			// The first nine characters are the "%USERAPP%" prefix written by FileNameMake; this
			// replaces the directory derived above.
			_path = _fullpath.substring(0, 9);
			obj.put("path", _path);

			jsonArray.put(obj);
			
			parames.put("imagefile", jsonArray);
	        parames.put("imagemetadata", imagemetadata);

			// Serialising a large base64 payload can run out of memory; jsonToString then returns
			// null, which is reported as a memory error.
			String jsonString = jsonToString(parames);

			if (jsonString == null) {
				imageProcessingMemoryError();
				return;
			}
			// Album results go to the "_onsuccess" event and camera results to "_oncapture", both
			// addressed by the manager's id.
			if(m_bAlbumEnable)	Native.SendDeviceEvent(m_ClassCameraManager.m_strId, "_onsuccess", jsonString);
			else Native.SendDeviceEvent(m_ClassCameraManager.m_strId, "_oncapture", jsonString);
		} catch (JSONException e) {
			e.printStackTrace();
			return;
		} finally {
			System.gc();
		}
	}

	public void imageProcessingMemoryError() {
		// If neither mode flag is set, no error is sent.
		if (m_bCameraEnable) {
			m_ClassCameraManager.errorSend("8003", "IO Exception File Memory Error");
		} else if (m_bAlbumEnable) {
			m_ClassCameraManager.errorSend("1303", "IO Exception File Memory Error");
		}
	}
	
	private void tempFileDelete(String path){
		boolean result = false;
		File delFile = new File(path);
		// The media store row whose _data column matches the path is removed only after the file
		// itself was deleted.
		if(delFile.exists()){
			result = delFile.delete();
			if(result){
				String selection = "_data =?";
				String[] selectionArgs = new String[] { path };

				Uri uri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
				int count = m_Ctx.getContentResolver().delete(uri, selection, selectionArgs);
				Log.i(TAG,"Delete temp image file path: " +  path + " provider delete count : " + count);
			}
		}
	}

	public String jsonToString(JSONObject jsonObj) {
        String json = null;
        
        try {
        	json = jsonObj.toString();
		} catch (java.lang.OutOfMemoryError e) {
			Log.e(TAG, "jsonToString() OOM!");
			json = null;
		}
        
        return json;
	}
	
	/**
	 * Always returns true; collisions and write failures are reported through errorSend instead.
	 */
	public boolean FileNameMake(Bitmap Src){
		TalrifenResourceManager nrm = TalrifenResourceManager.getInstance();
		boolean state = false;
		boolean Savertype = setEncodingtype(m_strEncodingType);

		String fileName = String.valueOf(System.currentTimeMillis());
				
		String appPath = nrm.getAppPath();
		// Adds a separator only when the app path lacks a trailing one.
		m_strFileName = appPath.charAt(appPath.length()-1) == File.separatorChar ? (appPath + "pics/") : (appPath + "/pics/");
		// DirectoryCheck uses mkdir, so the app path itself must already exist for pics to be
		// created.
		DirectoryCheck(m_strFileName);

		if(Savertype){
			m_strFileName = m_strFileName + fileName + ".JPEG";
			m_strSaveImage = "%USERAPP%pics/" + fileName + ".JPEG";
		}
		else{
			m_strFileName = m_strFileName + fileName + ".PNG";
			m_strSaveImage = "%USERAPP%pics/" + fileName + ".PNG";
		}
		// An existing file at the new path sends an error and skips saving, but both path fields
		// are already set and processing carries on.
		state = FileCheck(m_strFileName);
		
		if(state) FileSave(Src,Savertype);
		Log.w("", "m_strFileName : " + m_strFileName + " m_strSaveImage : "  + m_strSaveImage);

		return true;
	}
	
	public boolean FileSave(Bitmap bitmap, boolean gettype){
		File fileCacheItem = new File(m_strFileName);
		OutputStream out = null;
		try {
			fileCacheItem.createNewFile();
			out = new FileOutputStream(fileCacheItem);

			// Android ignores the quality value for PNG, which is lossless.
			if(gettype) bitmap.compress(Bitmap.CompressFormat.JPEG, m_nQuality, out);
			else bitmap.compress(Bitmap.CompressFormat.PNG, m_nQuality, out);
			out.close();
			return true;
		}catch(Exception e){
			// The false return is not checked by FileNameMake, so processing continues after this
			// error report.
			if(m_bCameraEnable) m_ClassCameraManager.errorSend("8003", "IO Exception File Memory Error");
			else if(m_bAlbumEnable) m_ClassCameraManager.errorSend("1303", "IO Exception File Memory Error");
			e.printStackTrace();
		}
		return false;
	}
	public void DirectoryCheck(String dirpath){	
		File files = new File(dirpath);
		if(!files.exists() || !files.isDirectory()){
			// Creates only the last path level, and its result is not checked.
			files.mkdir();
		}
	}
	
	public boolean FileCheck(String filepath){
		File files = new File(filepath);
		// Returns true only when nothing is at the path; an existing regular file sends the 8002
		// or 1302 error.
		if(files.exists() && files.isFile()){
			if(m_bCameraEnable) m_ClassCameraManager.errorSend("8002", "IO Exception File does not exist");
			else if(m_bAlbumEnable) m_ClassCameraManager.errorSend("1302", "IO Exception File does not exist");
			return false;
		}
		else{
			return true;
		}
	}
	
	public boolean setEncodingtype(String type){
		// Only these four spellings select JPEG; anything else, including "Jpg" or an empty
		// string, falls through to PNG, and null throws.
		if(type.equals("jpg")) return true;
		else if(type.equals("JPG")) return true;
		else if(type.equals("jpeg")) return true;
		else if(type.equals("JPEG")) return true;
		else if(type.equals("PNG")) return false;
		else if(type.equals("png")) return false;
		return false;
	}	
	
	public static byte[] encodeBase64(byte[] binaryData) {	    
	    byte[] buf = null;
		try {
			// encodeBase64 is a static method, so invoke ignores the Class object passed as the
			// receiver; any failure returns null.
			Class Base64 = Class.forName("org.apache.commons.codec.binary.Base64");
			Class[] parameterTypes = {byte[].class};
			Method encodeBase64 = Base64.getMethod("encodeBase64",parameterTypes);
			buf = (byte[])(byte[]) encodeBase64.invoke(Base64,new Object[] { binaryData });
		} catch (Exception e) {
			e.printStackTrace();
		}
	    return buf;
	  }
	  
	public static byte[] decodeBase64(byte[] base64Data) {
		byte[] buf = null;
		try {
			Class Base64 = Class.forName("org.apache.commons.codec.binary.Base64");
			Class[] parameterTypes = {byte[].class};
			Method decodeBase64 = Base64.getMethod("decodeBase64",parameterTypes);
			buf = (byte[])(byte[]) decodeBase64.invoke(Base64,new Object[] { base64Data });
		} catch (Exception e) {
			e.printStackTrace();
		}
	    return buf;
	  }
	
	public void AsynctaskCanel(){
		// cancel(false) does not interrupt a running doInBackground; the task finishes its work
		// and onCancelled runs instead of onPostExecute. m_Task is assigned only in
		// onActivityResult.
		m_Task.cancel(false);
	}

	private static JSONObject createMetadata(String path) {
		JSONObject metadata = new JSONObject();
        ExifInterface exif = null;
        try {
            // An unreadable file yields an empty metadata object rather than an error.
            exif = new ExifInterface(path);
        } catch (IOException e) {
            Log.e(TAG, "cannot read exif", e);
            return metadata;
        }

        String datetime = exif.getAttribute(ExifInterface.TAG_DATETIME);
        String datetimeDigitized = datetime;
        String datetimeOriginal  = datetime;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            datetimeDigitized = exif.getAttribute(ExifInterface.TAG_DATETIME_DIGITIZED);
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            datetimeOriginal = exif.getAttribute(ExifInterface.TAG_DATETIME_ORIGINAL);
        }
        
        try {
            // Only "datetime" is stored; org.json drops a key whose value is null, so a missing
            // tag leaves the object empty.
            metadata.put("datetime", datetime);
        } catch (JSONException e) {
            Log.e(TAG, "json error", e);
        }

	    return metadata;
    }


	public static int getExifOrientation(String filepath)
	{
		int degree = 0;
		ExifInterface exif = null;

		try {
			exif = new ExifInterface(filepath);
		} catch (IOException ex) {
			Log.e("Camera", "cannot read exif");
		}

		if (exif != null) {
			// Mirrored, transposed and unknown orientations all map to 0, so no rotation is
			// applied for them.
			int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, -1);
			if (orientation != -1) {
				Log.e("Camera", "orientation not -1: " + orientation);
				switch(orientation) {
				case ExifInterface.ORIENTATION_ROTATE_90:
					degree = 90;
					break;
				case ExifInterface.ORIENTATION_ROTATE_180:
					degree = 180;
					break;
				case ExifInterface.ORIENTATION_ROTATE_270:
					degree = 270;
					break;
				}
			}
		}

		Log.i("Camera", "degree: " + degree);

		return degree;
	}

	public static byte[] getBytesFromFile(File file) throws IOException
	{
		InputStream is = new FileInputStream(file);

		// Get the size of the file
		long length = file.length();

		// You cannot create an array using a long type. It needs to be an int type.
		byte[] bytes = new byte[(int) length];

		// Read in the bytes
		int offset = 0;
		int numRead = 0;

		// read may return fewer bytes than asked, so the loop advances offset until the array is
		// full or read returns -1 at end of stream.
		while (offset < bytes.length && (numRead = is.read(bytes, offset, bytes.length - offset)) >= 0) {
			offset += numRead;
		}

		// Ensure all the bytes have been read in
		if (offset < bytes.length) {
			throw new IOException("Could not completely read file "+file.getName());
		}

		is.close();
		return bytes;
	}

	public static String getFileNameByUri(Uri uri)
	{		
		String fileName = "unknown";//default fileName
		String _url = null;

		Uri filePathUri = uri;

		// Google Photos content is swapped for the URI of a media store copy, since its provider
		// is queried through that copy.
		if (Build.VERSION.SDK_INT >= 19
				&&"content".equalsIgnoreCase(uri.getScheme())
				&& isGooglePhotosUri(uri))
		{
			_url = getDataColumnWithAuthority(uri, null, null);
			if (_url == null) {
				return fileName;
			}
			filePathUri = Uri.parse(_url);
		}

		// The scheme test uses the original URI, but the query runs on filePathUri, which may be
		// the copy.
		if (uri.getScheme().toString().compareTo("content") == 0) {

			Cursor cursor = m_Ctx.getContentResolver().query(filePathUri, null, null, null, null);
			if (cursor.moveToFirst()) {
				int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
				fileName = cursor.getString(column_index);
			}
			cursor.close();
		}
		else if (uri.getScheme().compareTo("file") == 0) {
			fileName = filePathUri.getLastPathSegment().toString();
		}
		else {
			// Schemes other than content and file yield "unknown_" followed by the last path
			// segment.
			fileName = fileName + "_" + filePathUri.getLastPathSegment().toString();
		}

		Log.i(TAG, "URI path: " + uri.toString());
		Log.i(TAG, "Real path: " + fileName);

		return fileName;
	}

	/**
	 * Returns null when a content query has no rows, a Google Photos stream cannot be opened or a
	 * non-content URI does not parse.
	 */
	public static String getFilepathByUri(Uri uri)
	{		
		String filepath = null;

		Uri filePathUri = uri;

		if (Build.VERSION.SDK_INT >= 19
				&&"content".equalsIgnoreCase(uri.getScheme())
				&& isGooglePhotosUri(uri))
		{
			String _url = getDataColumnWithAuthority(uri, null, null);
			if (_url == null) {
				return null;
			}
			filePathUri = Uri.parse(_url);
		}

		if (uri.getScheme().toString().compareTo("content") == 0) {

			// The path comes from the DATA column of the first row; an empty cursor leaves
			// filepath null.
			Cursor cursor = m_Ctx.getContentResolver().query(filePathUri, null, null, null, null);
			if (cursor.moveToFirst()) {
				int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
				filepath = cursor.getString(column_index);
			}
			cursor.close();
		}
		else{
			try {
				// File(URI) accepts only absolute file-scheme URIs.
				filepath = new File(new URI(filePathUri.toString())).getAbsolutePath();
			} catch (URISyntaxException e) {
				e.printStackTrace();
			}
		}

		return filepath;
	}

	public static boolean isGooglePhotosUri(Uri uri)
	{
		// A null authority compares unequal and returns false.
		return "com.google.android.apps.photos.contentprovider".equals(uri
				.getAuthority());
	}

	/**
	 * Decodes the image from the provider and inserts a copy into the media store. The URI of that
	 * copy is returned, not the original. Returns null when the URI has no authority or its stream
	 * cannot be opened.
	 */
	public static String getDataColumnWithAuthority(Uri	uri, String selection, String[] selectionArgs) {
		InputStream is = null;
		if (uri.getAuthority() != null) {
			try {
				is = m_Ctx.getContentResolver().openInputStream(uri); 
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			}
			if (is == null) {
				return null;
			}
			// The whole image is decoded at full resolution, with no sampling.
			Bitmap bmp = BitmapFactory.decodeStream(is); 
			String imageUri = getImageUri(bmp).toString();
			try {
				is.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
			bmp.recycle();
			return imageUri; 
		} 
		return null;
	} 

	public static Uri getImageUri(Bitmap inImage)
	{
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		inImage.compress(Bitmap.CompressFormat.JPEG,	100, bytes);

		// insertImage stores a new image entry titled "Title" and returns its content URI as a
		// string; the input bitmap is recycled right after.
		String path = MediaStore.Images.Media.insertImage(m_Ctx.getContentResolver(), inImage,  "Title", null); 
		inImage.recycle();
		
		try {
			bytes.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return Uri.parse(path);
	}

	private static InputStream getInputStream(String imgPath) {
		InputStream is = null;
		
		// The "http" prefix also matches https addresses; any failure leaves the stream null.
		if(imgPath.startsWith("http")) {
		    try
	        {
		        is = NetworkUtils.getStreamFromWebAddress(imgPath);
				
	        } catch (MalformedURLException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
		} else {			    
		    try {
				is = new FileInputStream(imgPath);
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			}
		}
		return is;
	}
}
