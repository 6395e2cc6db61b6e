/*
 * Exposes one SQLite database to the native side as a plugin driven by method-name strings, and
 * reports every outcome back as an event. execute maps "begin", "closeDB", "commit",
 * "isConnected", "asyncOpen" and "rollback" to methods of the same purpose. Each success sends
 * "_onsuccess" with a "reason" number (1 begin, 2 close, 3 commit, 4 isConnected, 5 open, 6
 * rollback). Failures go through dbExceptionSend as "_onerror". The handle db and the isClosed
 * flag are shared by all of them. open must succeed before the others; otherwise dbException
 * rejects the call.
 */
package com.talrifen.deviceAPI;

import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.os.Environment;

import com.talrifen.Native;
import com.talrifen.plugin.TalrifenPlugin;
import com.talrifen.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;

public class SQLConnection extends TalrifenPlugin	{	
	private static String LOG_TAG = "SQLConnection";
	/**
	 * Stays null until open succeeds; a failed open leaves the previous value, since the
	 * assignment never happens.
	 */
	private SQLiteDatabase db = null;	
	/**
	 * Set only by close and read by dbException, so a handle closed here is refused by every later
	 * command.
	 */
	private boolean isClosed = false;
	public String datasource, busytimeout, EnvironmentPath;
	
	public SQLiteDatabase getDatabase() { return db; }
	
	public SQLConnection(String sObjectId) 
	{
		super(sObjectId);
	}
	
	@Override
	public void init(JSONObject param) {
		Log.d("Tobe", "======SQLConnection start ======");
	}

	@Override
	public void release(JSONObject param)
	{
	}
	
	@Override
	public void execute(String sMethod, JSONObject oParam) {
		// Unknown method names fall through every branch and send no event.
		if(sMethod.equals("begin")) {
			
			begin();
			
		} else if(sMethod.equals("closeDB")) {
			
			close();
			
		} else if(sMethod.equals("commit")) {
			
			commit();
			
		} else if(sMethod.equals("isConnected")) {
			
			isConnected();
			
		} else if(sMethod.equals("asyncOpen")) {

			try {

				// All four keys are required; a missing one throws JSONException, which is only
				// printed, so open is never called and no event is sent.
				JSONObject JSObj = oParam.getJSONObject("params");
				
				String datasource = JSObj.getString("datasource");
				String openflag = JSObj.getString("openflag");
				
				String EnvironmentPath = JSObj.getString("EnvironmentPath");
				String busytimeout = JSObj.getString("busytimeout");
				
				open(datasource, openflag, EnvironmentPath, busytimeout);				
				
				} catch (JSONException e) {
					e.printStackTrace();
				}
		
		} else if(sMethod.equals("rollback")) {
			
			rollback();
			
		}
	}
	
	//-------------------------- start - Database Control ---------------------------------
	
	public void begin()
	{	
		
		// The error codes are per operation: 1202 begin, 1203 close, 1204 commit, 1205
		// isConnected, 1206 open, 1207 rollback.
		boolean flag = dbException(db, 1202, "AsyncLiteDBConnection asyncBegin Fail");
		
		if(!flag)
		{
			return;
		}
		
		// A transaction already open on this handle is refused instead of nested, and the caller
		// gets error 1202 with an empty low-level message.
		if(!db.inTransaction())
		{			
			
			JSONObject JSObj = new JSONObject();
			
			db.beginTransaction();				

			try {
				
				JSObj.put("reason", 1);
				JSObj.put("returnvalue", "");
				
				Log.w(LOG_TAG, "Begin onsuccess before");
				Native.SendDeviceEvent(getObjectId(), "_onsuccess", JSObj.toString());
				Log.w(LOG_TAG, "Begin onsuccess after ");
				
			} catch (JSONException e) {
				
				Log.d("tobe", "begin json error :  " + e.toString());
				
			} catch(Exception e) {
					
				// Catches failures from building or sending the success event; the transaction has
				// already been started by this point.
				dbExceptionSend(-1, e.toString(), 1202, "AsyncLiteDBConnection asyncBegin Fail");				
				
			}
		}		
		else			//트랜젝션 충돌
		{
			dbExceptionSend(-1, "", 1202, "AsyncLiteDBConnection asyncBegin Fail");
		}
	}
	
	public void close()
	{		
		
		boolean flag = dbException(db, 1203, "AsyncLiteDBConnection asyncClose Fail");
		
		if(!flag)
		{
			return;
		}
		
		// The flag is set before closing so that dbException can tell this deliberate close apart
		// from a handle that is merely not open.
		isClosed = true;
		JSONObject JSObj = new JSONObject();
		
		Log.d("Tobe", "DB isOpen : " + db.isOpen());
		db.close();
		Log.d("Tobe", "DB Close : " + db);		
		Log.d("Tobe", "DB isOpen : " + db.isOpen());

		try {
			
			JSObj.put("reason", 2);
			JSObj.put("resultvalue", "");
		
			Native.SendDeviceEvent(getObjectId(), "_onsuccess", JSObj.toString());		
		
		} catch (JSONException e) {
			
			e.printStackTrace();
		
		} catch(Exception e) {
			
			dbExceptionSend(-1, e.toString(), 1203, "AsyncLiteDBConnection asyncClose Fail");			
			
		}		
	}

	public void commit()
	{		
		
		boolean flag = dbException(db, 1204, "AsyncLiteDBConnection asyncCommit Fail");
		
		if(!flag)
		{
			return;
		}		
		
		JSONObject JSObj = new JSONObject();

		try {

			// A transaction marked successful here is committed by endTransaction in the finally
			// block.
			db.setTransactionSuccessful();
			JSObj.put("reason", 3);
			Native.SendDeviceEvent(getObjectId(), "_onsuccess", JSObj.toString());
			
		} catch(Exception e) {
			
			Log.d("CM", "Exception : ");
			dbExceptionSend(-1, e.toString(), 1204, "AsyncLiteDBConnection asyncCommit Fail");
			
		} finally {
			
			// endTransaction runs even when marking fails, so the transaction always ends. Its own
			// failure sends a separate 1204 error, so one call can produce two error events.
			try {
				
				db.endTransaction();
				
			} catch(Exception e) {
				
				Log.d("CM", "Exception : ");
				dbExceptionSend(-1, e.toString(), 1204, "AsyncLiteDBConnection asyncCommit Fail");
			}			
		}		
	}

	public void isConnected()
	{
				
		boolean flag = dbException(db, 1205, "AsyncLiteDBConnection asyncIsConnected Fail");
		
		if(!flag)
		{
			return;
		}
		
		JSONObject JSObj = new JSONObject();		
		
		try {
			
			JSObj.put("reason", 4);
			JSObj.put("returnvalue", "");
			
		} catch (JSONException e) {

			e.printStackTrace();
		}
		
		// The event is still sent when building the JSON fails; only the stack trace records that
		// failure.
		Native.SendDeviceEvent(getObjectId(), "_onsuccess", JSObj.toString());
	}
	
	public void open(String datasource, String openflag, String EnvironmentPath, String busytimeout)
	{		
		String basePath = getEnvironmentPath(EnvironmentPath);
		// The base already ends in "/", so the path is a plain concatenation. For example,
		// EnvironmentPath "1" with datasource "app.db" gives the files directory plus
		// "/TALRIFEN/app.db".
		String DB_PATH = basePath + datasource;

		Log.d("Tobe", "DB Path : " + DB_PATH);

		// An empty base also ends up here, from an unknown EnvironmentPath or unmounted storage,
		// and produces error 1206 before any file is touched.
		if(!isInsideBase(basePath, DB_PATH))
		{
			dbExceptionSend(-1, "", 1206, "AsyncLiteDBConnection asyncOpen Fail");
			return;
		}

		
		try {
			
			// With "0" the file must already exist and is opened read-write; any other value
			// creates the file when it is missing.
			if(openflag.equals("0")) 
			{				
				db = SQLiteDatabase.openDatabase(DB_PATH, null, SQLiteDatabase.OPEN_READWRITE);				
			} else {				
				db = SQLiteDatabase.openDatabase(DB_PATH, null, SQLiteDatabase.CREATE_IF_NECESSARY);				
			}
			
			Log.d("Tobe", "DB Open : " + db);				
		
			JSONObject JSObj = new JSONObject();
			JSObj.put("reason", 5);
			JSObj.put("returnvalue", "");
			Native.SendDeviceEvent(getObjectId(), "_onsuccess", JSObj.toString());

		}	catch(SQLiteException e1) {
			
			Log.d("CM", "SQLiteException exception : " + e1.toString());
			dbExceptionSend(-1, e1.toString(), 1206, "AsyncLiteDBConnection asyncOpen Fail");
			
		} catch (Exception e) {
			// Exceptions other than SQLiteException are only printed, so the caller receives
			// neither a success nor an error event.
			e.printStackTrace();
		}		
	}
	
	/**
	 * Both paths are made canonical, so ".." and symlinks are resolved before comparing. With base
	 * "/files/TALRIFEN/", datasource "../x.db" becomes "/files/x.db" and is rejected. An
	 * IOException also rejects the path.
	 */
	private static boolean isInsideBase(String basePath, String targetPath)
	{
		try {
			// An empty base, from an unknown or unmounted location, is refused.
			if(basePath.length() == 0)
				return false;
			String base = new File(basePath.length() == 0 ? "." : basePath).getCanonicalPath();
			String target = new File(targetPath).getCanonicalPath();
			// The trailing separator keeps a sibling such as "/files/TALRIFEN2/a.db" from matching
			// base "/files/TALRIFEN".
			String prefix = base.endsWith(File.separator) ? base : base + File.separator;
			return target.startsWith(prefix);
		} catch (IOException e) {
			return false;
		}
	}
	
	public void rollback()
	{	
		
		boolean flag = dbException(db, 1207, "AsyncLiteDBConnection asyncRollback Fail");
		
		if(!flag)
		{
			return;
		}
		
		JSONObject JSObj = new JSONObject();	
		
		try {
			
			// Ending the transaction without setTransactionSuccessful discards its changes.
			db.endTransaction();				
			JSObj.put("reason", 6);
			Native.SendDeviceEvent(getObjectId(), "_onsuccess", JSObj.toString());
			
		} catch( JSONException e ){
			
			e.printStackTrace();
		
		} catch( Exception e ){
			
			dbExceptionSend(-1, e.toString(), 1207, "AsyncLiteDBConnection asyncRollback Fail");
			
		}		
	}
	
	//------------------------start - Database Exception Control--------------------------
	
	public boolean dbException(SQLiteDatabase db, int errorCode, String errorMsg)
	{
				
		try {			
			
			// No open has succeeded yet, so the caller receives the operation's error code and the
			// command stops.
			if (db == null) {  //DB Open을 안했을 경우
				
				throw new NullPointerException();
			}
			
		} catch(NullPointerException e) { 
			
			dbExceptionSend(-1, "", errorCode, errorMsg);
			
			return false;
		}
		
		try {
			
			if (!db.isOpen()) {  // DB가 Open이 아닐경우	
				
				throw new IllegalStateException();
			}			
			
		} catch (IllegalStateException e1) {
			
			// A handle that is not open passes this check unless close set isClosed; only a closed
			// handle returns false here.
			if(isClosed ==  true)  // DB Close일 경우
			{
				dbExceptionSend(-1, "", errorCode, errorMsg);
				return false;				
			}
		}

		return true;		
	}
	
	public void dbExceptionSend(int LDBErrorCode, String LDBErrormsg, int errorCode, String errorMsg)
	{
		Log.e("Tobe", "isConnectedError : " + LDBErrormsg);
		
		JSONObject JSObj = new JSONObject();					
		
		try {
			
			JSObj.put("errorcode", errorCode);
			JSObj.put("errormsg", errorMsg);
		
			// A value of -1 becomes an empty string in the event. Every caller shown passes -1, so
			// "ldberrorcode" is always empty here.
			JSObj.put("ldberrorcode", LDBErrorCode != -1 ? LDBErrorCode : "");
			JSObj.put("ldberrormsg", LDBErrormsg);			
			
			// "_onerror" is the only failure channel; the command that failed does not throw to
			// its caller.
			Native.SendDeviceEvent(getObjectId(), "_onerror", JSObj.toString());
			
		} catch (JSONException e1) {
			
			e1.printStackTrace();
		}		
	}
	
	//------------------------end - Database Exception Control--------------------------
	
	//------------------------ start - OfficeFile Path Check  --------------------------
	
	@Override
	public String getEnvironmentPath(String EnvironmentPath)
	{
		String ret = "";
		
		// "1" and "3" map to the app's files directory plus "TALRIFEN/". "2" maps to external
		// storage only when it is mounted. Anything else returns "".
		if(EnvironmentPath.equals("1") || EnvironmentPath.equals("3"))
		{
			ret = getManager().getActivity().getFilesDir() + "/TALRIFEN/";
			Log.d("Tobe", "1 or 3: " + ret);
		}
		else if(EnvironmentPath.equals("2"))
		{
			String ext = Environment.getExternalStorageState();
			if ( ext.equals(Environment.MEDIA_MOUNTED) )
			{
				// Unlike choices "1" and "3", this base has no subdirectory; datasource is
				// resolved directly under the external storage root.
				ret = Environment.getExternalStorageDirectory().getAbsolutePath()+"/";
				Log.d("Tobe", "2 : " + ret);
			}
			else
			{
				Log.d("Tobe", "외장 sdcard 가 마운트되지 않았습니다.    : ");
			}				
		}
		
		return ret;
	}	
	
	//------------------------ end - OfficeFile Path Check  --------------------------
}
