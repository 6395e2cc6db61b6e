/*
 * Serves a script-side contacts API on Android. It reads the device contacts provider, renders
 * each raw contact as JSON text, answers query, append, update and remove requests, and reports
 * results through Native.SendDeviceEvent as _onsuccess or _onerror. Every request passes the
 * permission manager first, and execute_internal then dispatches it by method name. At init a
 * background AsyncTask runs dbOpen, which opens one cursor per data kind and fills the static
 * cache m_hmConList. That cache maps a raw contact id to the contact JSON built by getContactList
 * and the get* row helpers. Queries and removals poll the static m_Task on a Timer and start only
 * once it is null; getFine then turns filters into LIKE queries, collects matching raw ids and
 * hands each to getList, which adds photos, buffers entries and sends the array when
 * m_bContactFine is set.
 */
package com.talrifen.deviceAPI;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.provider.ContactsContract;

import com.talrifen.Native;
import com.talrifen.permission.TalrifenPermissionListener;
import com.talrifen.permission.TalrifenPermissnionManager;
import com.talrifen.plugin.TalrifenPlugin;
import com.talrifen.util.Log;
import com.talrifen.util.ThreadUtils;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.StringTokenizer;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds per-instance helpers and cursors, but keeps the cache, output buffers and operation state
 * in static fields, so every Contact instance reads and writes the same cache and the same pending
 * result.
 */
public class Contact extends TalrifenPlugin implements TalrifenPermissionListener {
	private static String LOG_TAG = "Contact";
	/**
	 * Debug switch passed to DebugLog, which prints only when given 1; at 0 every DebugLog call in
	 * the search code is silent.
	 */
	private static int DebugFuntion= 0;
	/**
	 * Application context set by init. Every content resolver query and the delete in DelContact
	 * go through it, so init must run before any other method.
	 */
	private static Context mCtx = null;	
	/**
	 * Raw contact id, as text, that is currently being rendered or sent. getContactList, every
	 * get* row helper, getList and DelContact all read this one static field, so it must be set
	 * before calling them.
	 */
	private static String m_strFine = "";
	/**
	 * Id that getList or getContactList last handled; a call for the same id is skipped. It is
	 * reset to an empty string after each batch is sent, so the next batch may start with that id
	 * again.
	 */
	private static String m_strTmpUniqueid= "";
	/**
	 * Object id of this plugin, used as the target of every SendDeviceEvent.
	 */
	private static String m_strId = "";
	/**
	 * Either OR (the all: form) or AND (name:value pairs); getFine reads it to pick how ids from
	 * several filters are combined.
	 */
	private static String m_strFineManner = "";
	/**
	 * Filter name and search text that getFine retries with, through the String overload, when a
	 * search made in the new state finds nothing.
	 */
	public static String m_strTempName = "";
	public static String m_strTempFilter = "";
	
	/**
	 * Projections filled by ContactInit. The get* helpers read columns by position, so the order
	 * in each array is part of the contract: raw contact id first, MIMETYPE last, and the data
	 * columns in between.
	 */
	private String[] strUniqueid = null;
	private String[] strPhone = null;
	private String[] strStructuredName = null;
	private String[] strNickname = null;
	private String[] strIms = null;
	private String[] strOrgan = null;
	private String[] strNote = null;
	private String[] strWeb = null;
	private String[] strEmail = null;
	private String[] strStructuredPostal = null;
	private String[] strBirthday = null;
	private String[] strPhotos = null;
	private String[] strCategoties = null;
	private String[] strCategoties2 = null;
	
	/**
	 * Cursors opened by dbOpen and closed by dataClose. The exceptions are contacts_Photo, which
	 * getList opens and closes per contact, and contacts_Categotie2, which getCategories opens and
	 * closes per group.
	 */
	private Cursor contacts_Uniqueid = null;
	private Cursor contacts_Phone = null;
	private Cursor contacts_Name = null;
	private Cursor contacts_Nickname = null;
	private Cursor contacts_Ims = null;
	private Cursor contacts_Organ = null;
	private Cursor contacts_Note = null;
	private Cursor contacts_Web = null;
	private Cursor contacts_Email = null;
	private Cursor contacts_Address = null;
	private Cursor contacts_Birthday = null;
	private Cursor contacts_Photo = null;
	private Cursor contacts_Categotie = null;
	private Cursor contacts_Categotie2 = null;

	/**
	 * Static text buffers. m_strJSAContact gathers the entries of one result batch across getList
	 * calls until it is sent. m_strJSContact and the per-section buffers hold one contact while
	 * getContactList builds it and are emptied once it is stored. The photo buffer starts larger
	 * because it holds base64 image text.
	 */
	private static StringBuilder m_strJSAContact 	= new StringBuilder(1024 * 100);
	private static StringBuilder m_strJSContact 		= new StringBuilder(1024 * 100);
	private static StringBuilder m_strJSPhone      		= new StringBuilder(1024 * 100);
	private static StringBuilder m_strJSName       		= new StringBuilder(1024 * 100);
	private static StringBuilder m_strJSNickname 	= new StringBuilder(1024 * 100);
	private static StringBuilder m_strJSIms 			= new StringBuilder(1024 * 100);
	private static StringBuilder m_strJSOrgan 		= new StringBuilder(1024 * 100);
	private static StringBuilder m_strJSNote 		= new StringBuilder(1024 * 100);
	private static StringBuilder m_strJSWeb 			= new StringBuilder(1024 * 100);
	private static StringBuilder m_strJSEmail 		= new StringBuilder(1024 * 100);
	private static StringBuilder m_strJSAddress 	= new StringBuilder(1024 * 100);
	private static StringBuilder m_strJSBirthday 	= new StringBuilder(1024 * 100);
	private static StringBuilder m_strJSPhoto 		= new StringBuilder(1024 * 1024);
	private static StringBuilder m_strJSCategotie 	= new StringBuilder(1024 * 100);
	/**
	 * Array used by FineContact for the no-match reply; it is replaced with a fresh one after each
	 * send.
	 */
	private static JSONArray Contacts_Array = null;
	private static JSONObject Contact_2 = null;

	private ContactNew conNew = null;
	private ContactUpdata conUpdata = null;
	private static ContactDefined conDefined = null;
	private static int m_nLastId = 0;
	/**
	 * Current operation, one of the states below. getList sends it as reason in every entry,
	 * FineContact sends it on no match, and getContactList adds categories only outside the init
	 * state.
	 */
	private static int m_nContactState = 0;
	/**
	 * Maximum number of contacts to send for a search; -1 means no limit.
	 */
	private int m_nResultCnt = -1;
	private int m_nFine = 0;
	/**
	 * Number of filters in the current search; contactIDCheck uses it to decide how many times an
	 * id must occur.
	 */
	private int m_nMatchidCount = 0;
	/**
	 * When true, the next getList call wraps the buffered entries in a JSON array and sends them.
	 * It is set for the last contact of a batch and cleared after sending.
	 */
	private static boolean m_bContactFine = false;
	// Contact State
	private static final int CONTACT_INIT_STATE = 0;
	private static final int CONTACT_QUERY_STATE = 1;
	private static final int CONTACT_NEW_STATE = 2;
	private static final int CONTACT_UPDATE_STATE = 3;
	private static final int CONTACT_DELETE_STATE = 4;
		
	/**
	 * Raw ids chosen by the current search, in first-found order and without duplicates; each
	 * getFine path that sends clears it at its end.
	 */
	List<String> m_strMatchID = new ArrayList<String>();
	/**
	 * Cache of raw contact id to contact JSON, without photos. dbOpen fills it, getList reads it,
	 * DelContact removes one entry, and getFine(String, String) clears it before a rebuild.
	 */
	private static HashMap<String, String> m_hmConList = new HashMap<String, String>();
	/**
	 * Non-null while a cache build is running. Fine, DelContact and getFine(String, String) wait
	 * for it to be null, and the task callbacks set it back to null when the task is done or
	 * cancelled.
	 */
	public static AsyncTask<Void, Integer, Void>	m_Task = null;
	
	public Contact(String objectId) {
		super(objectId);
	}
	
	/**
	 * Fills the cache off the UI thread. It is stored in m_Task, so the polling in Fine and
	 * DelContact waits for it.
	 */
	class AsyncTaskForDB extends AsyncTask<Void, Integer, Void>
	{
		@Override
		protected Void doInBackground(Void... params) {
			Log.e(LOG_TAG, "Async Task Start.");
			
			dbOpen();
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			// onPostExecute runs on the UI thread after dbOpen returns; clearing m_Task here is
			// what lets the waiting Timer polls go on.
			m_Task = null;
		}

		@Override
		protected void onCancelled() {
			// AsyncTask calls onCancelled instead of onPostExecute after a cancel, so m_Task must
			// be cleared here as well, or the polls would keep waiting.
			m_Task = null;
		}
	}
	
	/**
	 * Sets up the context, object id and the create and update helpers, and resets the shared
	 * array and state to init. It then routes an __init__ request through execute, so the contacts
	 * permission is checked before the first cache build starts.
	 */
	@Override
	public void init(JSONObject paramObject) {
		Log.i(LOG_TAG, "init()");
		// The application context outlives the activity; it is kept in a static field so that
		// later Timer and AsyncTask threads can reach it.
		mCtx = getManager().getActivity().getApplicationContext();
		Log.d(LOG_TAG, "1. getObjectId(): " + getObjectId());
		m_strId = getObjectId();
		conNew = new ContactNew(mCtx);
		conUpdata = new ContactUpdata(mCtx);
		conDefined = new ContactDefined();
		Contacts_Array= new JSONArray();
		Contact_2 = new JSONObject();
		// Starting in the init state means the first cache build leaves out categories, because
		// getContactList skips them in this state.
		m_nContactState = CONTACT_INIT_STATE; 
		
		Log.d(LOG_TAG, "2. getObjectId(): " + getObjectId());
		try {
			final JSONObject initObject = new JSONObject();
			initObject.put("method", "__init__");
			// Goes through execute rather than execute_internal, so the permission check happens
			// before the first cache build.
			execute("__init__", initObject);
		} catch (final JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Does nothing: the static cache, the buffers and any pending Timer outlive release.
	 */
	@Override
	public void release(JSONObject paramObject) {
	}

	/**
	 * Entry point for every request. The permission manager keeps this plugin and the request.
	 * Without permission it asks on the UI thread and the request resumes in onPermissionGranted;
	 * otherwise the request runs at once.
	 */
	@Override
	public void execute(String method, JSONObject paramObject) {
		//check permission
		TalrifenPermissnionManager npm = TalrifenPermissnionManager.getInstance();
		npm.setTargetPlugin(this, paramObject);

		if(!npm.hasPermissions())
		{
			npm.permissionrunUiThread();
		}
		else 
		{	
			execute_internal(method, paramObject);
		}
	}
	
	/**
	 * Resumes a request held during the permission prompt. The method name is read back from the
	 * request's own method key, so a request without that key is dropped silently by the empty
	 * catch.
	 */
	@Override
	public void onPermissionGranted(JSONObject paramObject) {
		Log.d(LOG_TAG, "onPermissionGranted()");
		
		try {
			String method = "";
			method = paramObject.getString("method");
			execute_internal(method, paramObject);
		} catch (JSONException e) {
		}		
	}
	
	/**
	 * Dispatches by method name. query reads strQueryInfo and nResultCnt from params; append and
	 * update hand params to the create and update helpers; remove reads strUniqueID; __init__
	 * starts the cache build. Unknown names do nothing.
	 */
	private void execute_internal(String method, JSONObject paramObject) {	
		if(method.equals("query")){
			String queryinfo = "";
			String resultcnt = "";
			int nResultCnt = 0;
	
	    	try {
	    		JSONObject params = paramObject.getJSONObject("params");
	    		queryinfo = params.getString("strQueryInfo");
	    		resultcnt = params.getString("nResultCnt");
	    	} catch (JSONException e) {
	    		Log.i(LOG_TAG, "param parsing error ["+e.toString()+"]");
	    		e.printStackTrace();
	    	}
	    	// nResultCnt arrives as a string and must parse as an integer, with -1 meaning no
	    	// limit. Integer.valueOf throws on anything else, including the empty default left
	    	// when params are missing.
	    	nResultCnt = Integer.valueOf(resultcnt);
	    	
	    	Fine(queryinfo, nResultCnt, CONTACT_QUERY_STATE);
			
		}else if(method.equals("append")){
			try {
				JSONObject params = paramObject.getJSONObject("params");
				setContactNew(params);
			} catch (JSONException e) {
	    		Log.i(LOG_TAG, "param parsing error ["+e.toString()+"]");
	    		e.printStackTrace();
	    	}
        	
		}else if(method.equals("update")){
			try{
	    		JSONObject params = paramObject.getJSONObject("params");
				setContactUpdata(params);
			} catch (JSONException e) {
	    		Log.i(LOG_TAG, "param parsing error ["+e.toString()+"]");
	    		e.printStackTrace();
	    	}
	    
        } else if(method.equals("remove")){
			Log.e(LOG_TAG,"Contact Remove!!!!");
			
			String strcontactid = "";
			int ncontactid = 0;
			
	    	try {
	    		JSONObject params = paramObject.getJSONObject("params");
	    		strcontactid = params.getString("strUniqueID");
	    	} catch (JSONException e) {
	    		Log.i(LOG_TAG, "param parsing error ["+e.toString()+"]");
	    		e.printStackTrace();
	    	}
	    	// The id must be numeric text; DelContact turns it back into a string for the cache
	    	// lookup and the delete.
	    	ncontactid = Integer.valueOf(strcontactid);

	    	DelContact(ncontactid);
        }else if(method.equals("__init__")){
        	// The AsyncTask is created and started on the UI thread, so its onPostExecute and
        	// onCancelled also run there.
        	ThreadUtils.postToUiThread(new Runnable() {
				@Override
				public void run() {					
					m_Task = new AsyncTaskForDB();
					m_Task.execute();
				}        		
        	});
        }
	}
	
	/**
	 * Requests cancellation without interrupting: a running dbOpen still finishes, and then
	 * onCancelled clears m_Task. m_Task must be non-null when this is called.
	 */
	public void AsynctaskCanel(){
		Log.e("Test", "Async Task Canel!!!");
		m_Task.cancel(false);
	}
	
	/**
	 * Builds the projections for dbOpen. Each helper that reads a cursor uses fixed column
	 * positions; for example, getIms expects raw id, data, type, protocol, custom protocol, label
	 * and mimetype, in that order.
	 */
	public void ContactInit(){
		strUniqueid = new String[] { 
			ContactsContract.Data.RAW_CONTACT_ID };
			
		strPhone = new String[] {   
			ContactsContract.Data.RAW_CONTACT_ID, 
			ContactsContract.CommonDataKinds.Phone.NUMBER, 
			ContactsContract.CommonDataKinds.Phone.TYPE, 
			ContactsContract.CommonDataKinds.Phone.LABEL, 
			ContactsContract.Data.MIMETYPE };
		
		strStructuredName = new String[] { 
			ContactsContract.Data.RAW_CONTACT_ID, 
			ContactsContract.CommonDataKinds.StructuredName.DISPLAY_NAME, 
			ContactsContract.CommonDataKinds.StructuredName.FAMILY_NAME, 
			ContactsContract.CommonDataKinds.StructuredName.GIVEN_NAME, 
			ContactsContract.CommonDataKinds.StructuredName.MIDDLE_NAME, 
			ContactsContract.CommonDataKinds.StructuredName.PREFIX, 
			ContactsContract.CommonDataKinds.StructuredName.SUFFIX, 
			ContactsContract.Data.MIMETYPE };
			
		strNickname = new String[] { 
			ContactsContract.Data.RAW_CONTACT_ID, 
			ContactsContract.CommonDataKinds.Nickname.NAME, 
			ContactsContract.Data.MIMETYPE };
			
		strIms = new String[] { 
			ContactsContract.Data.RAW_CONTACT_ID, 
			ContactsContract.CommonDataKinds.Im.DATA, 
			ContactsContract.CommonDataKinds.Im.TYPE, 
			ContactsContract.CommonDataKinds.Im.PROTOCOL, 
			ContactsContract.CommonDataKinds.Im.CUSTOM_PROTOCOL, 
			ContactsContract.CommonDataKinds.Im.LABEL, 
			ContactsContract.Data.MIMETYPE };
			
		strOrgan = new String[] { 
			ContactsContract.Data.RAW_CONTACT_ID, 
			ContactsContract.CommonDataKinds.Organization.COMPANY, 
			ContactsContract.CommonDataKinds.Organization.DEPARTMENT, 
			ContactsContract.CommonDataKinds.Organization.TITLE, 
			ContactsContract.CommonDataKinds.Organization.TYPE, 
			ContactsContract.CommonDataKinds.Organization.LABEL, 
			ContactsContract.Data.MIMETYPE };
			
		strNote = new String[] { 
			ContactsContract.Data.RAW_CONTACT_ID, 
			ContactsContract.CommonDataKinds.Note.NOTE, 
			ContactsContract.Data.MIMETYPE };
			
		strWeb = new String[] { 
			ContactsContract.Data.RAW_CONTACT_ID, 
			ContactsContract.CommonDataKinds.Website.DATA, 
			ContactsContract.CommonDataKinds.Website.TYPE, 
			ContactsContract.CommonDataKinds.Website.LABEL, 
			ContactsContract.Data.MIMETYPE };
			
		strEmail = new String[] { 
			ContactsContract.Data.RAW_CONTACT_ID, 
			ContactsContract.CommonDataKinds.Email.DATA, 
			ContactsContract.CommonDataKinds.Email.TYPE, 
			ContactsContract.CommonDataKinds.Email.LABEL, 
			ContactsContract.Data.MIMETYPE };
			
		strStructuredPostal = new String[] { 
			ContactsContract.Data.RAW_CONTACT_ID, 
			ContactsContract.CommonDataKinds.StructuredPostal.STREET, 
			ContactsContract.CommonDataKinds.StructuredPostal.CITY, 
			ContactsContract.CommonDataKinds.StructuredPostal.REGION, 
			ContactsContract.CommonDataKinds.StructuredPostal.POSTCODE, 
			ContactsContract.CommonDataKinds.StructuredPostal.COUNTRY, 
			ContactsContract.CommonDataKinds.StructuredPostal.TYPE, 
			ContactsContract.CommonDataKinds.StructuredPostal.LABEL, 
			ContactsContract.Data.MIMETYPE };
			
		strBirthday = new String[] { 
			ContactsContract.Data.RAW_CONTACT_ID, 
			ContactsContract.CommonDataKinds.Event.START_DATE, 
			ContactsContract.Data.MIMETYPE };

		strPhotos = new String[] { 
			ContactsContract.Data.RAW_CONTACT_ID, 
			ContactsContract.CommonDataKinds.Photo.PHOTO, 
			ContactsContract.Data.MIMETYPE };
			
		// Group id and title, read by getCategories as columns 0 and 1.
		strCategoties = new String[] {
			ContactsContract.Groups._ID, 
			ContactsContract.Groups.TITLE };
			
		// Group row id, contact id and mimetype, read by getCategories as columns 0, 1 and 2.
		strCategoties2 = new String[]{
			ContactsContract.CommonDataKinds.GroupMembership.GROUP_ROW_ID,
			ContactsContract.CommonDataKinds.GroupMembership.CONTACT_ID,
			ContactsContract.Data.MIMETYPE };
	}
	
	/**
	 * Closes the twelve cursors that dbOpen opens; it may only run after dbOpen has assigned all
	 * of them.
	 */
	public void dataClose(){
		contacts_Uniqueid.close();
		contacts_Phone.close();
		contacts_Name.close();
		contacts_Nickname.close();
		contacts_Ims.close();
		contacts_Organ.close();
		contacts_Note.close();
		contacts_Web.close();
		contacts_Email.close();
		contacts_Address.close();
		contacts_Birthday.close();
		contacts_Categotie.close();
	}
	
	/**
	 * Logs msg only when i is 1; callers pass DebugFuntion.
	 */
	public void DebugLog(int i, String msg){		
		if(i == 1){
			Log.e("Test", msg);	
		}
	}
	
	/**
	 * Starts a search once no cache build is running. A Timer checks m_Task every 500 ms from the
	 * start; when it finds it null, the timer is cancelled and FineContact runs on the Timer's
	 * thread, not on the caller's.
	 */
	public void Fine(final String searchStr, final int resultCnt, final int Contactstate) {
		final Timer timer = new Timer();
		
		timer.schedule(new TimerTask() {
			@Override
			public void run() {
				if(m_Task == null){
					if (timer != null) {
					timer.cancel();
					}
					FineContact(searchStr, resultCnt, Contactstate);
				}
			}			
		} , 0, 500);
	}
	
	/**
	 * Parses the query text into filter names and search values, runs getFine, and sends a
	 * one-element array holding only the reason when getFine reports no result. Results that are
	 * found are sent from getList, not from here.
	 */
	public void FineContact(String searchStr, int resultCnt, int Contactstate){
		Log.e("HJ", "Find Contact!!!!!");
		m_nContactState = Contactstate;
		String strtemp = "";
		List<String> strtemp1 = new ArrayList<String>();
		List<String> strtemp2 = new ArrayList<String>();
		List<String> strtemp3 = new ArrayList<String>();
		String[] strfilter = null;
		String[] strsearch = null;
		int i = 0;
		boolean state = false;
		
		DebugLog(DebugFuntion,  "searchStr -> " + searchStr + ", resultCnt -> " + resultCnt);
		
		m_nResultCnt = resultCnt;
		strtemp = searchStr;
		
		// all:term searches all twelve fields for the same term and combines the hits with OR. For
		// all:Kim* each strsearch entry becomes Kim*, taken after the first colon of the untrimmed
		// text.
		if(strtemp.toLowerCase().trim().startsWith("all:")){//OR Filtering 
			m_strFineManner = "OR";
			strfilter = new String[] { "uniqueid", "phonenumbers", "contactname", "nickname", "ims", "organizations", "note", "urls", "emails", "addresses", "birthday", "categories" };
			strsearch = new String[strfilter.length];
			
			for(int k = 0 ; k < strsearch.length ; k++){
				strsearch[k] = searchStr.substring(searchStr.indexOf(":") + 1);
			}
			
		}else{// AND Filtering
			m_strFineManner = "AND";
			// Otherwise the text is name:value pairs separated by semicolons and combined with
			// AND. For example, contactname:Kim*;emails:*@mail.com gives the filters contactname
			// and emails and the values Kim* and *@mail.com.
			StringTokenizer stringtokenizer = new StringTokenizer(strtemp, ";");

			while(stringtokenizer.hasMoreTokens()){
				strtemp1.add(stringtokenizer.nextToken());
				i++;
			}

			int j = 0;
			for(int k = 0 ; k < i ; k++){				
				StringTokenizer stringtokenizer1 = new StringTokenizer(strtemp1.get(k), ":");
				
				while(stringtokenizer1.hasMoreTokens()){
					
					// j runs over every token of every segment, so even positions are filter names
					// and odd ones are values. Each segment must hold exactly one colon-separated
					// pair, or the pairing shifts for all following segments.
					if(j % 2 != 0){
						strtemp2.add(stringtokenizer1.nextToken());
					}else{
						strtemp3.add(stringtokenizer1.nextToken());
					}
					j++;
				}
			}
			
			strsearch = new String[strtemp2.size()];
			strfilter = new String[strtemp3.size()];
		
			for(int k = 0; k < strtemp2.size() ; k ++){
				strsearch[k] = strtemp2.get(k);
			}
			
			for(int k = 0; k < strtemp3.size() ; k ++){
				strfilter[k] = strtemp3.get(k);
			}
		}
 							
		state = getFine(strfilter, strsearch);
		
		// No match. For a query, whose state is 1, the reply is [{"reason":1}], built on the
		// shared array; the array is then replaced and the batch markers are reset.
		if(state == false){
			try {
				Log.e(LOG_TAG, "Fine FALSE!!");
				JSONObject Contacts = new JSONObject();
				Contacts.put("reason", m_nContactState);
				
				Contacts_Array.put(Contacts);
				Contact_2 = new JSONObject();
				
				Native.SendDeviceEvent(m_strId, "_onsuccess",Contacts_Array.toString());
				Contacts_Array= new JSONArray();
				m_strTmpUniqueid= "";
				m_bContactFine = false;
				return;
			} catch (JSONException e) {
				e.printStackTrace();
			}			
		}else{
			Log.e("Test", "Fine OK!!");			
		}
	}
	
	/**
	 * Marks the new state, lets the create helper insert the contact from params, and sends the
	 * JSON that ContactResult builds for the new raw contact id. ContactResult receives this
	 * plugin, whose getContactState then reports the new state.
	 */
	public void setContactNew(JSONObject param){
		m_nContactState = CONTACT_NEW_STATE;
		conNew.setNewContact(param);

		ContactResult contactNewResult = new ContactResult(mCtx, this);
		String result = contactNewResult.toJsonString(conNew.getRawContactId());
						
		Native.SendDeviceEvent(m_strId, "_onsuccess", result);
	}
	
	/**
	 * Same flow as setContactNew, but for an update: the update helper applies params and
	 * ContactResult renders the updated raw contact id.
	 */
	public void setContactUpdata(JSONObject param){
		m_nContactState = CONTACT_UPDATE_STATE;
		conUpdata.setContactUpdata(param);		
		Native.SendDeviceEvent(m_strId, "_onsuccess", new ContactResult(mCtx, this).toJsonString(conUpdata.getRawContactId()));
	}
	
	/**
	 * Removes one raw contact once no cache build is running, polling m_Task every 100 ms. If the
	 * id is in the cache, the contact is first sent as a one-entry result with reason 4, then
	 * dropped from the cache and deleted from the raw contacts table. Otherwise an _onerror with
	 * code 9001 goes out.
	 */
	public void DelContact(final int contactid){
		m_nContactState = CONTACT_DELETE_STATE;
		// The id goes into the shared m_strFine because getList reads that field, not its
		// argument, when comparing ids and matching photos.
		m_strFine = String.valueOf(contactid); 
		
		final Timer timer = new Timer();
		
		timer.schedule(new TimerTask() {
			@Override
			public void run() {
				if(m_Task == null){
					if (timer != null) {
					timer.cancel();
					}
					

					if(m_hmConList.containsKey(m_strFine)){
						
						// Setting m_bContactFine before getList makes that single call both build
						// the entry and send it.
						m_bContactFine = true;
						getList(Integer.parseInt(m_strFine));
						m_bContactFine = false;
						m_hmConList.remove(m_strFine);
						// Deletes by raw contact id from RawContacts. The cache entry is already
						// gone, so later searches skip this contact even before any rebuild.
						mCtx.getContentResolver().delete(ContactsContract.RawContacts.CONTENT_URI, ContactsContract.RawContacts._ID + "=?", new String[] { m_strFine });
						
					}else{
						JSONObject jsonerror = new JSONObject();
						
						try {
							jsonerror.put("errorcode", "9001");
							jsonerror.put("errormsg", "database error");
							
							// An id missing from the cache is reported as error 9001, the same
							// code getList sends when memory runs low.
							Native.SendDeviceEvent(m_strId, "_onerror", jsonerror.toString());
														
						} catch (JSONException e) {
							e.printStackTrace();
						
						}
					}
				}
			}		
		} , 0, 100);
	}
	
	/**
	 * Builds the cache for every raw contact not yet in m_hmConList. It opens one Data cursor per
	 * kind, each filtered by mimetype and sorted by display name, plus one groups cursor. It then
	 * walks the id cursor and lets getContactList scan every kind cursor for the current id, so
	 * the work grows with the number of contacts times the number of data rows. Both callers run
	 * it inside an AsyncTask's doInBackground.
	 */
	public void dbOpen(){
		Log.e(LOG_TAG, "DB OPEN");
		Uri contac_Uri = null;
		Uri categorie_Uri = null;
		String[] selectionArgs = null;
		String sortOrder = ContactsContract.Data.DISPLAY_NAME + " COLLATE LOCALIZED ASC";
		String SelectWhere = null;
		contac_Uri = ContactsContract.Data.CONTENT_URI;
		categorie_Uri = ContactsContract.Groups.CONTENT_URI;

		ContactInit();

		// RAW_CONTACT_ID LIKE '%' matches any row that has an id, giving one row per data row, so
		// an id repeats once per detail. getContactList skips an id equal to the previous one, and
		// the containsKey check skips ids already cached.
		SelectWhere = ContactsContract.Data.RAW_CONTACT_ID + " LIKE '%'";
		contacts_Uniqueid = mCtx.getContentResolver().query(contac_Uri, strUniqueid, SelectWhere, selectionArgs, sortOrder);
			
		SelectWhere = ContactsContract.Data.MIMETYPE + " = '" + ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE + "'";
		contacts_Phone = mCtx.getContentResolver().query(contac_Uri, strPhone, SelectWhere, selectionArgs, sortOrder);
		
		SelectWhere = ContactsContract.Data.MIMETYPE + " = '" + ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE + "'";
		contacts_Name = mCtx.getContentResolver().query(contac_Uri, strStructuredName, SelectWhere, selectionArgs, sortOrder);
		
		SelectWhere = ContactsContract.Data.MIMETYPE + " = '" + ContactsContract.CommonDataKinds.Nickname.CONTENT_ITEM_TYPE + "'";
		contacts_Nickname = mCtx.getContentResolver().query(contac_Uri, strNickname, SelectWhere, selectionArgs, sortOrder);
		
		SelectWhere = ContactsContract.Data.MIMETYPE + " = '" + ContactsContract.CommonDataKinds.Im.CONTENT_ITEM_TYPE + "'";
		contacts_Ims = mCtx.getContentResolver().query(contac_Uri, strIms, SelectWhere, selectionArgs, sortOrder);
		
		SelectWhere = ContactsContract.Data.MIMETYPE + " = '" + ContactsContract.CommonDataKinds.Organization.CONTENT_ITEM_TYPE + "'";
		contacts_Organ = mCtx.getContentResolver().query(contac_Uri, strOrgan, SelectWhere, selectionArgs, sortOrder);
		
		SelectWhere = ContactsContract.Data.MIMETYPE + " = '" + ContactsContract.CommonDataKinds.Note.CONTENT_ITEM_TYPE + "'";
		contacts_Note = mCtx.getContentResolver().query(contac_Uri, strNote, SelectWhere, selectionArgs, sortOrder);
		
		SelectWhere = ContactsContract.Data.MIMETYPE + " = '" + ContactsContract.CommonDataKinds.Website.CONTENT_ITEM_TYPE + "'";
		contacts_Web = mCtx.getContentResolver().query(contac_Uri, strWeb, SelectWhere, selectionArgs, sortOrder);
		
		SelectWhere = ContactsContract.Data.MIMETYPE + " = '" + ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE + "'";
		contacts_Email = mCtx.getContentResolver().query(contac_Uri, strEmail, SelectWhere, selectionArgs, sortOrder);
		
		SelectWhere = ContactsContract.Data.MIMETYPE + " = '" + ContactsContract.CommonDataKinds.StructuredPostal.CONTENT_ITEM_TYPE + "'";
		contacts_Address = mCtx.getContentResolver().query(contac_Uri, strStructuredPostal, SelectWhere, selectionArgs, sortOrder);
		
		// Only birthday events are loaded; other event types never reach the cache.
		SelectWhere = ContactsContract.Data.MIMETYPE + " = '" + ContactsContract.CommonDataKinds.Event.CONTENT_ITEM_TYPE + "' AND " + ContactsContract.CommonDataKinds.Event.TYPE + " = " + ContactsContract.CommonDataKinds.Event.TYPE_BIRTHDAY;
		contacts_Birthday = mCtx.getContentResolver().query(contac_Uri, strBirthday, SelectWhere, selectionArgs, sortOrder);
		
		contacts_Categotie = mCtx.getContentResolver().query(categorie_Uri, strCategoties, null, null, ContactsContract.Groups._ID);
		
		// moveToFirst followed by do-while: with zero rows the body runs once, logs, and
		// moveToNext ends the loop, so getString is never called on an empty cursor.
		contacts_Uniqueid.moveToFirst();
		
		do {
			
			if(contacts_Uniqueid.getCount() != 0){
				m_strFine = contacts_Uniqueid.getString(0);
				if(!m_hmConList.containsKey(m_strFine)){
					getContactList();
				}
			}else{
				Log.e(LOG_TAG, "Contact Set Zero!!!!");
				}
			
		} while (contacts_Uniqueid.moveToNext()); 	
		
		dataClose();
		Log.e(LOG_TAG, "DB CLOSE");
	}	
	
	/**
	 * Renders the contact whose raw id is in m_strFine and stores it in m_hmConList. Each section
	 * starts its buffer, scans its whole cursor from the first row, and calls the row helper on
	 * rows with that id. When any row matched, the helper's trailing comma is trimmed and the
	 * section is appended with its own trailing comma. For id 7 with one mobile number 555-1234
	 * and no other data, the stored text is
	 * {"uniqueid":"7","phonenumbers":[{"value":"555-1234","label":"","type":"6"}]}.
	 */
	public boolean getContactList(){
		boolean state = false; 
		boolean webstate = false;
		String tempStringBuilder = null;
		
		// Returns false without rendering when the id equals the one just handled, which skips
		// consecutive rows of the same contact in dbOpen.
		if(m_strFine.equals(m_strTmpUniqueid)){
			return false;
		}
		
		// The uniqueid member opens the object. Setting webstate here makes the final step run for
		// every rendered id, and that step also empties every section buffer for the next contact.
		if(m_strFine != null){
			m_strJSContact.append("{\"uniqueid" + "\":\"" + m_strFine + "\",");
			state = false;
			webstate = true;
		}
		
		//Phone
		if(contacts_Phone.getCount() != 0){
			m_strJSPhone.append("[");
			contacts_Phone.moveToFirst();
			
			do {
				if(contacts_Phone.getString(0).equals(m_strFine)){
					state = getPhoneNum();
				}
			} while(contacts_Phone.moveToNext());
			
			// Each phone entry ends with },; the last comma is cut and ] added, so [{a},{b},
			// becomes [{a},{b}].
			if(state){	
				tempStringBuilder = m_strJSPhone.substring(0, m_strJSPhone.length() - 1 );
				m_strJSPhone.delete(0, m_strJSPhone.length() );
				m_strJSPhone.append(tempStringBuilder + "]");
				
				m_strJSContact.append("\"phonenumbers\":" + m_strJSPhone + ",");
				state = false;
				webstate = true;
			}			
		}
		
		//Contact Info
		if(contacts_Name.getCount() != 0){
			// Name members go straight into one object; getName writes suffix last without a
			// comma, so only the closing brace is needed.
			m_strJSName.append("{");
			contacts_Name.moveToFirst();
			
			do{
				if(contacts_Name.getString(0).equals(m_strFine)){
					state = getName();
				}			
			}while(contacts_Name.moveToNext());
						
			if(state){	
				m_strJSName.append("}");
				m_strJSContact.append("\"contactname\":" + m_strJSName + ",");
				state = false;
				webstate = true;
			}
		}
		
		//Nickname
		if(contacts_Nickname.getCount() != 0){
			contacts_Nickname.moveToFirst();
			do{
				if(contacts_Nickname.getString(0).equals(m_strFine)){
					state = getNickName();
				}
			}while(contacts_Nickname.moveToNext());
			
			if(state){	
				// Nickname and note are plain strings, so all matching rows are joined into one
				// value with no separator.
				m_strJSContact.append("\"nickname\":\"" + m_strJSNickname + "\",");
				state = false;
				webstate = true;
			}			
		}
		
		//IMS
		if(contacts_Ims.getCount() != 0){
			m_strJSIms.append("[");
			contacts_Ims.moveToFirst();
			
			do {
				if(contacts_Ims.getString(0).equals(m_strFine)){
					state = getIms();
				}
			} while(contacts_Ims.moveToNext());
			
			if(state){	
				// A buffer holding only [ means no item was written, and the section is then sent
				// as an empty string instead of an array.
				if(m_strJSIms.toString().equals("[")){
					m_strJSContact.append("\"ims" + "\"" + ":\"" + "\",");
				}else{
					tempStringBuilder = m_strJSIms.substring(0, m_strJSIms.length() - 1 );
					m_strJSIms.delete(0, m_strJSIms.length() );
					m_strJSIms.append(tempStringBuilder + "]");
					m_strJSContact.append("\"ims\":" + m_strJSIms + ",");
				}
				state = false;
				webstate = true;
			}
		}
		
		//Organization
		if(contacts_Organ.getCount() != 0){
			m_strJSOrgan.append("[");
			contacts_Organ.moveToFirst();
			
			do {
				if(contacts_Organ.getString(0).equals(m_strFine)){
					state = getOrgan();								
				}
				
			} while(contacts_Organ.moveToNext());
			
			if(state){	
				if(m_strJSOrgan.toString().equals("[")){
					m_strJSContact.append("\"organizations" + "\"" + ":\"" + "\",");
				}else{					
					tempStringBuilder = m_strJSOrgan.substring(0, m_strJSOrgan.length() - 1 );
					m_strJSOrgan.delete(0, m_strJSOrgan.length() );
					m_strJSOrgan.append(tempStringBuilder + "]");
					m_strJSContact.append("\"organizations\":" + m_strJSOrgan + ",");
				}
				state = false;
				webstate = true;
			}	
		}
		
		//Note
		if(contacts_Note.getCount() != 0){
			contacts_Note.moveToFirst();
			do{
				if(contacts_Note.getString(0).equals(m_strFine)){
					state = getNote();
				}			
			}while(contacts_Note.moveToNext());
			
			if(state){	
				m_strJSContact.append("\"note\":\"" + m_strJSNote + "\",");
				state = false;
				webstate = true;
			}
		}
		
		//Url
		if(contacts_Web.getCount() != 0){
			m_strJSWeb.append("[");
			contacts_Web.moveToFirst();
			
			do {
				if(contacts_Web.getString(0).equals(m_strFine)){
					state = getWeb();
				}
			} while(contacts_Web.moveToNext());
			
			if(state){	
				if(m_strJSWeb.toString().equals("[")){
					m_strJSContact.append("\"urls\":\"" + "\",");
				}else{
					tempStringBuilder = m_strJSWeb.substring(0, m_strJSWeb.length() - 1 );
					m_strJSWeb.delete(0, m_strJSWeb.length() );
					m_strJSWeb.append(tempStringBuilder + "]");
					m_strJSContact.append("\"urls\":" + m_strJSWeb + ",");
				}
				state = false;
				webstate = true;
			}
		}
		
		//Email
		if(contacts_Email.getCount() != 0){
			m_strJSEmail.append("[");
			contacts_Email.moveToFirst();
			
			do {
				if(contacts_Email.getString(0).equals(m_strFine)){
					state = getEmail();
				}
			} while(contacts_Email.moveToNext());
	
			if(state){	
				if(m_strJSEmail.toString().equals("[")){
					m_strJSContact.append("\"emails" + "\"" + ":\"" + "\",");
				}else{
					tempStringBuilder = m_strJSEmail.substring(0, m_strJSEmail.length() - 1 );
					m_strJSEmail.delete(0, m_strJSEmail.length() );
					m_strJSEmail.append(tempStringBuilder + "]");
					m_strJSContact.append("\"emails\":" + m_strJSEmail + ",");
				}
				
				state = false;
				webstate = true;
			}
		}
		
		//Address
		if(contacts_Address.getCount() != 0){
			m_strJSAddress.append("[");
			contacts_Address.moveToFirst();
			
			do {
				if(contacts_Address.getString(0).equals(m_strFine)){
					state = getAddress();
				}
			} while(contacts_Address.moveToNext());
			
			if(state){	
				if(m_strJSAddress.toString().equals("[")){
					m_strJSContact.append("\"addresses" + "\"" + ":\"" + "\",");
				}else{
					tempStringBuilder = m_strJSAddress.substring(0, m_strJSAddress.length() - 1 );
					m_strJSAddress.delete(0, m_strJSAddress.length() );
					m_strJSAddress.append(tempStringBuilder + "]");
					m_strJSContact.append("\"addresses\":" + m_strJSAddress + ",");
				}
				
				state = false;
				webstate = true;
			}	
		}
		
		//Birthday
		if(contacts_Birthday.getCount() != 0){
			contacts_Birthday.moveToFirst();
			do{
				if(contacts_Birthday.getString(0).equals(m_strFine)){
					state = getBirthday();
				}			
			}while(contacts_Birthday.moveToNext());
			
			if(state){	
				m_strJSContact.append("\"birthday\":\"" + m_strJSBirthday + "\",");
				state = false;
				webstate = true;
			}
		}
		
		//Categotie
		if(m_nContactState != CONTACT_INIT_STATE){
			if(contacts_Categotie.getCount() != 0){
				m_strJSCategotie.append("[");
				contacts_Categotie.moveToFirst();
				
				do{
					// getCategories is called first so that every group row is checked; once any
					// group has matched, state stays true through the remaining groups.
					state = getCategories() || state;	
				} while(contacts_Categotie.moveToNext());
				
				if(state){	
					if(m_strJSCategotie.toString().equals("[")){
						m_strJSCategotie.append("\"categories" + "\"" + ":\"" + "\",");
					}else{
						tempStringBuilder = m_strJSCategotie.substring(0, m_strJSCategotie.length() - 1 );
						m_strJSCategotie.delete(0, m_strJSCategotie.length() );
						m_strJSCategotie.append(tempStringBuilder + "]");
						m_strJSContact.append("\"categories" + "\":" + m_strJSCategotie + ",");
					}					
				state = false;
				webstate = true;
				}
			}
		}
				
		//end
		if(webstate){
			m_strTmpUniqueid = m_strFine;
			if(m_strJSContact.length() > 0){
				tempStringBuilder = m_strJSContact.substring(0, m_strJSContact.length() - 1);
				m_strJSContact.delete(0, m_strJSContact.length());
				m_strJSContact.append(tempStringBuilder + "}");
			}
			m_hmConList.put(m_strFine, m_strJSContact.toString());
			m_strJSContact.delete(0, m_strJSContact.length());
			m_strJSPhone.delete(0, m_strJSPhone.length());
			m_strJSName.delete(0, m_strJSName.length());
			m_strJSNickname.delete(0, m_strJSNickname.length());
			m_strJSIms.delete(0, m_strJSIms.length());
			m_strJSOrgan.delete(0, m_strJSOrgan.length());
			m_strJSNote.delete(0, m_strJSNote.length());
			m_strJSWeb.delete(0, m_strJSWeb.length());
			m_strJSEmail.delete(0, m_strJSEmail.length());
			m_strJSAddress.delete(0, m_strJSAddress.length());
			m_strJSBirthday.delete(0, m_strJSBirthday.length());
			m_strJSCategotie.delete(0, m_strJSCategotie.length());
		}		
		return true;			
	}
	
	/**
	 * Runs a search and hands the matching raw ids to getList, returning whether anything was sent
	 * or buffered. Each filter becomes one or more LIKE clauses on the Data table, and each clause
	 * is queried on its own to gather the raw ids of its rows. One filter keeps every id found.
	 * With several filters, OR keeps any id found, while AND keeps only ids found under every
	 * filter, via contactIDCheck. m_nResultCnt caps how many contacts are passed on.
	 */
	public boolean getFine(String[] strfilter, String[] strsearch){
			
		Log.e("HJ", "Get Fine OPEN");
		Cursor ContactFine = null;
		String select = "";	
		//Contact Fine;
		List<String> temp = new ArrayList<String>();
		String[] temp_id = null;
		List<String> select1 = new ArrayList<String>();
		List<String> strtemp = new ArrayList<String>();
		List<String> strtemp1 = new ArrayList<String>();
		Uri fine_uri = null;
		
		m_strTmpUniqueid = "";
		m_nMatchidCount = strfilter.length;
		
		// Search text follows a glob style. Quotes are doubled for the SQL literal, * becomes %
		// and ? becomes _, so Kim* turns into Kim% and O'Neil into O''Neil.
		for(int i = 0; i < strsearch.length; i++){
			if(strsearch[i] != null){
				// escape quotes so the search text stays inside the SQL literal
				strsearch[i] = strsearch[i].replace("'", "''");
				strsearch[i] = strsearch[i].replace("*", "%");
				strsearch[i] = strsearch[i].replace("?", "_");
			}
		}

		fine_uri = ContactsContract.Data.CONTENT_URI;
		
		// Only column 0, the raw contact id, is used for matching; the number column is written
		// only to the debug log.
		String[] projection = { 
				ContactsContract.Data.RAW_CONTACT_ID, 
				ContactsContract.CommonDataKinds.Phone.NUMBER, }; 
		
		for(int j = 0 ; j < strsearch.length; j++){
			Log.e("HJ", "FOR Start");
			DebugLog(DebugFuntion,  "-------------------------------------------------------");
			DebugLog(DebugFuntion,  "strfilter -> " + strfilter[j] + ", strsearch -> " + strsearch[j]);
			// uniqueid compares the raw id with LIKE, so 7 matches only 7, while 1% matches 1, 10,
			// 123 and so on.
			if(strfilter[j].equalsIgnoreCase("uniqueid")){				
				select1.clear();
				select1.add(ContactsContract.Data.RAW_CONTACT_ID + " LIKE '" + strsearch[j] + "'");
			}
			else if (strfilter[j].equalsIgnoreCase("phonenumbers")) {
				
				select1.clear();
				// Dashes are removed from the stored number before comparing, so 5551234 matches
				// 555-1234. The + before replace is SQL unary plus, which SQLite treats as a
				// no-op.
				select1.add(ContactsContract.CommonDataKinds.Phone.MIMETYPE + " = '"
				+ ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE
				+ "' AND  + replace(" + ContactsContract.CommonDataKinds.Phone.NUMBER + ",'-','') LIKE '" + strsearch[j] + "'");	
				Log.d("CM"," select : " +  select1);
			} 
			else if (strfilter[j].equalsIgnoreCase("contactname")) {
				
				// One clause per name part. A contact whose given name and display name both match
				// is found twice, and the de-duplication below absorbs the repeat.
				select1.clear();
				select1.add(ContactsContract.CommonDataKinds.Phone.MIMETYPE
				    + " = '" + ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE
					+ "' AND "
					+ ContactsContract.CommonDataKinds.StructuredName.DISPLAY_NAME
					+ " LIKE '" + strsearch[j] + "'");
				select1.add(ContactsContract.CommonDataKinds.Phone.MIMETYPE
					+ " = '" + ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE
					+ "' AND "
					+ ContactsContract.CommonDataKinds.StructuredName.FAMILY_NAME
					+ " LIKE '" + strsearch[j] + "'");
				select1.add(ContactsContract.CommonDataKinds.Phone.MIMETYPE
					+ " = '" + ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE
					+ "' AND "
					+ ContactsContract.CommonDataKinds.StructuredName.GIVEN_NAME
					+ " LIKE '" + strsearch[j] + "'");
				select1.add(ContactsContract.CommonDataKinds.Phone.MIMETYPE
					+ " = '" + ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE
					+ "' AND "
					+ ContactsContract.CommonDataKinds.StructuredName.MIDDLE_NAME
					+ " LIKE '" + strsearch[j] + "'");
				select1.add(ContactsContract.CommonDataKinds.Phone.MIMETYPE
					+ " = '" + ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE
					+ "' AND "
					+ ContactsContract.CommonDataKinds.StructuredName.PREFIX
					+ " LIKE '" + strsearch[j] + "'");
				select1.add(ContactsContract.CommonDataKinds.Phone.MIMETYPE
					+ " = '" + ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE
					+ "' AND "
					+ ContactsContract.CommonDataKinds.StructuredName.SUFFIX
					+ " LIKE '" + strsearch[j] + "'");
				
				} 
			
			else if (strfilter[j].equalsIgnoreCase("nickname")) {
				
				select1.clear();
				select1.add(
				ContactsContract.CommonDataKinds.Phone.MIMETYPE
				+ " = '" + ContactsContract.CommonDataKinds.Nickname.CONTENT_ITEM_TYPE
				+ "' AND "
				+ ContactsContract.CommonDataKinds.Nickname.NAME
				+ " LIKE '" + strsearch[j] + "'");
			} 
			else if (strfilter[j].equalsIgnoreCase("ims")) {
				
				select1.clear();
				select1.add(
				ContactsContract.CommonDataKinds.Phone.MIMETYPE
				+ " = '" + ContactsContract.CommonDataKinds.Im.CONTENT_ITEM_TYPE
				+ "' AND "
				+ ContactsContract.CommonDataKinds.Im.DATA
				+ " LIKE '" + strsearch[j] + "'");
			} 
			else if (strfilter[j].equalsIgnoreCase("organizations")) {
				
				select1.clear();
				select1.add(
				ContactsContract.CommonDataKinds.Phone.MIMETYPE
				+ " = '" + ContactsContract.CommonDataKinds.Organization.CONTENT_ITEM_TYPE
				+ "' AND "
				+ ContactsContract.CommonDataKinds.Organization.COMPANY
				+ " LIKE '" + strsearch[j] + "'");
				select1.add(
				ContactsContract.CommonDataKinds.Phone.MIMETYPE
				+ " = '" + ContactsContract.CommonDataKinds.Organization.CONTENT_ITEM_TYPE
				+ "' AND "
				+ ContactsContract.CommonDataKinds.Organization.DEPARTMENT
				+ " LIKE '" + strsearch[j] + "'");
				select1.add(
				ContactsContract.CommonDataKinds.Phone.MIMETYPE
				+ " = '" + ContactsContract.CommonDataKinds.Organization.CONTENT_ITEM_TYPE
				+ "' AND "
				+ ContactsContract.CommonDataKinds.Organization.TITLE
				+ " LIKE '" + strsearch[j] + "'");
			} 
			else if (strfilter[j].equalsIgnoreCase("note")) {
				select1.clear();
				select1.add(
				ContactsContract.CommonDataKinds.Phone.MIMETYPE
				+ " = '" + ContactsContract.CommonDataKinds.Note.CONTENT_ITEM_TYPE
				+ "' AND "
				+ ContactsContract.CommonDataKinds.Note.NOTE
				+ " LIKE '" + strsearch[j] + "'");			
			} 
			else if (strfilter[j].equalsIgnoreCase("urls")) {
				select1.clear();
				select1.add(
				ContactsContract.CommonDataKinds.Phone.MIMETYPE
				+ " = '" + ContactsContract.CommonDataKinds.Website.CONTENT_ITEM_TYPE
				+ "' AND "
				+ ContactsContract.CommonDataKinds.Website.DATA
				+ " LIKE '" + strsearch[j] + "'");
			} 
			else if (strfilter[j].equalsIgnoreCase("emails")) {
				select1.clear();
				select1.add(
				ContactsContract.CommonDataKinds.Phone.MIMETYPE
				+ " = '" + ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE
				+ "' AND "
				+ ContactsContract.CommonDataKinds.Email.DATA
				+ " LIKE '" + strsearch[j] + "'");
			} 
			else if (strfilter[j].equalsIgnoreCase("addresses")) {
				select1.clear();				
				select1.add(
				ContactsContract.CommonDataKinds.Phone.MIMETYPE
				+ " = '" + ContactsContract.CommonDataKinds.StructuredPostal.CONTENT_ITEM_TYPE
				+ "' AND "
				+ ContactsContract.CommonDataKinds.StructuredPostal.STREET
				+ " LIKE '" + strsearch[j] + "'");
				select1.add(
				ContactsContract.CommonDataKinds.Phone.MIMETYPE
				+ " = '" + ContactsContract.CommonDataKinds.StructuredPostal.CONTENT_ITEM_TYPE
				+ "' AND "
				+ ContactsContract.CommonDataKinds.StructuredPostal.CITY
				+ " LIKE '" + strsearch[j] + "'");
				select1.add(
				ContactsContract.CommonDataKinds.Phone.MIMETYPE
				+ " = '" + ContactsContract.CommonDataKinds.StructuredPostal.CONTENT_ITEM_TYPE
				+ "' AND "
				+ ContactsContract.CommonDataKinds.StructuredPostal.REGION
				+ " LIKE '" + strsearch[j] + "'");
				select1.add(
				ContactsContract.CommonDataKinds.Phone.MIMETYPE
				+ " = '" + ContactsContract.CommonDataKinds.StructuredPostal.CONTENT_ITEM_TYPE
				+ "' AND "
				+ ContactsContract.CommonDataKinds.StructuredPostal.POSTCODE
				+ " LIKE '" + strsearch[j] + "'");
				select1.add(
				ContactsContract.CommonDataKinds.Phone.MIMETYPE
				+ " = '" + ContactsContract.CommonDataKinds.StructuredPostal.CONTENT_ITEM_TYPE
				+ "' AND "
				+ ContactsContract.CommonDataKinds.StructuredPostal.COUNTRY
				+ " LIKE '" + strsearch[j] + "'");
				
			} 
			else if (strfilter[j].equalsIgnoreCase("birthday")) {
				
				select1.clear();
				
				// Eight digits without dashes are rewritten as a date, so 19900215 becomes
				// 1990-02-15, matching the stored start date format.
				if (strsearch[j].indexOf("-") == -1 && !strsearch[j].toString().equals("%") && (strsearch[j].length() == 8))
				{
					String yy = strsearch[j].substring(0, 4);
					String mm = null;
					String dd = null;
					if (strsearch[j].length() < 8)
					{
						mm = strsearch[j].substring(4, strsearch[j].length());
						strsearch[j] = yy + "-" + mm; 
					}
					else if (strsearch[j].length() < 9)
					{
						mm = strsearch[j].substring(4, 6);
						dd = strsearch[j].substring(6, strsearch[j].length());
						strsearch[j] = yy + "-" + mm + "-" + dd;					
					}							
				}
				select1.add(ContactsContract.CommonDataKinds.Phone.MIMETYPE
				+ " = '" + ContactsContract.CommonDataKinds.Event.CONTENT_ITEM_TYPE
				+ "' AND "
				+ ContactsContract.CommonDataKinds.Event.START_DATE
				+ " LIKE '" + strsearch[j] + "'");
				
			} 
			else if (strfilter[j].equalsIgnoreCase("categories")) {
				
				// Categories take two steps. Groups whose title matches are looked up first, then
				// one membership clause is added per group id, so members of any matching group
				// are found.
				select1.clear();			
				String[] strCategoties = new String[] {
						ContactsContract.Groups._ID, 
						ContactsContract.Groups.TITLE };	
				
				select = ContactsContract.Groups.TITLE
						+ " LIKE '" + strsearch[j] + "'";
				
				Cursor Categories = null;
				Categories = mCtx.getContentResolver().query(ContactsContract.Groups.CONTENT_URI, strCategoties, select, null, ContactsContract.Groups._ID);
				if(Categories.getCount() != 0){
					Categories.moveToFirst();
					
					do{
						if(Categories.getString(1) != null){							
							select1.add(
								ContactsContract.CommonDataKinds.Phone.MIMETYPE
								+ " = '" + ContactsContract.CommonDataKinds.GroupMembership.CONTENT_ITEM_TYPE
								+ "' AND "
								+ ContactsContract.CommonDataKinds.GroupMembership.GROUP_ROW_ID
								+ " LIKE '" + Categories.getString(0) + "'");
						}					
					}while(Categories.moveToNext());				
				}
				Categories.close();
				
			} 
			else if (m_strFineManner.equalsIgnoreCase("AND")){
				Log.d("HJ","search filter condition error!!");
				return false;
			}
			
			
			// Each clause is its own query, so a clause with zero rows does not stop the others; a
			// null cursor ends the search with false.
			for(int idx = 0; idx < select1.size(); idx++){
				DebugLog(DebugFuntion, "select -> " + select1.get(idx));
				String sortOrder = ContactsContract.Data.DISPLAY_NAME + " COLLATE LOCALIZED ASC";
				DebugLog(DebugFuntion,  "uri -> " + fine_uri + " sortOrder -> " + sortOrder);
				DebugLog(DebugFuntion,  " select.get(idx) -> " + select1.get(idx));
				ContactFine = mCtx.getContentResolver().query(fine_uri, projection, select1.get(idx), null, sortOrder);
				
				if(ContactFine == null)
					return false;
					
				DebugLog(DebugFuntion,  "contactFine -> " + ContactFine.getCount());
				DebugLog(DebugFuntion,  "strfilter -> " + strfilter.length);
				if (ContactFine != null && ContactFine.moveToFirst()) {
					do {
						DebugLog(DebugFuntion,  "m_nResultCnt -> " + m_nResultCnt);
						DebugLog(DebugFuntion,  "contactFine.getString(0) -> " + ContactFine.getString(0) + ", contactFine.getString(1) -> " + ContactFine.getString(1));
						DebugLog(DebugFuntion,  "strfilter.length -> " + strfilter.length);
						
						// With one filter, ids go straight to temp. With several, they are first
						// de-duplicated for this filter in strtemp1, so that temp holds each
						// filter's hits as a group.
						if(strfilter.length <= 1){
							temp.add(ContactFine.getString(0));
						}else if(strfilter.length > 1){
							strtemp.add(ContactFine.getString(0));
						}											
					} while (ContactFine.moveToNext());
				}
				if(ContactFine != null )
					ContactFine.close();						
			}
				
			Boolean state = false;
			
			// An id is added to strtemp1 unless an equal id already sits there at a different
			// index. strtemp1 is then moved into temp, and both lists are cleared for the next
			// filter.
			for(int idx = 0; idx < strtemp.size(); idx++){
				state = false;
				for(int idy = 0; idy < strtemp1.size(); idy++){
					if(idx != idy ){						
						if(strtemp.get(idx).equals(strtemp1.get(idy))){
							state = true;
						}
					}
				}
				
				if(state == false){
					strtemp1.add(strtemp.get(idx));
				}				
			}
			
			for(int i = 0; i < strtemp1.size(); i++){
			temp.add(strtemp1.get(i));
			}
			
			strtemp.clear();
			strtemp1.clear();
		}
				
		// Single filter: the ids in temp are copied into m_strMatchID once each, in first-found
		// order. matchCount always reaches at least 1 because every id matches itself, so every id
		// is considered.
		if(strfilter.length <= 1){
			int matchCount = 0;
			boolean ret = false;

			for(int idx = 0; idx < temp.size(); idx++){
				for(int idy = 0; idy < temp.size(); idy++){
					if(temp.get(idx).toString().equals(temp.get(idy).toString()))
					{
						matchCount++;							
					}
				}

				if(matchCount > 0){
					for(int c = 0; c < m_strMatchID.size(); c++){
						ret = false;
						if(temp.get(idx).toString().equals(m_strMatchID.get(c).toString())){
							ret= true;
							break;
						}
					}							

					if(!ret){
						m_strMatchID.add(temp.get(idx));						
					}								
					matchCount = 0;
				}
			}				
			ret = false;
						
			DebugLog(DebugFuntion, "Size -> " +m_strMatchID.size());
			
			// Nothing was found right after a create, so the search is repeated through
			// getFine(String, String) with the stored filter and name, which first rebuilds the
			// cache. true is returned because the result will be sent from that retry.
			if(m_strMatchID.size() == 0 && m_nContactState == CONTACT_NEW_STATE){
				getFine(m_strTempFilter, m_strTempName);									
				return true;
			}
			
			// The flag is set on the last contact to send, so that getList sends the batch then.
			// With 5 matches and a limit of 2, contact 0 is buffered, contact 1 sets the flag and
			// is sent together with contact 0, and the loop stops at 2. With -1, the flag goes on
			// the last match.
			for(int l = 0; l < m_strMatchID.size(); l++){		
				m_strFine = m_strMatchID.get(l);
			
				if(m_nResultCnt != -1){
					if(m_nResultCnt == l)
					break;
					
					if((m_nResultCnt-1) == l || l == m_strMatchID.size()-1)
						m_bContactFine = true;
					
				}else if(l == m_strMatchID.size()-1){
					m_bContactFine = true;
				}else{
					m_bContactFine = false;
				}
				
				m_strFine = m_strMatchID.get(l);
				// The id must be numeric text, since getList takes it as an int for the cache
				// lookup.
				m_nFine = Integer.valueOf(m_strFine);
				
				ret = getList(m_nFine);
			}

			m_strMatchID.clear();
			temp.clear();

			if(ret){
				return true;
			}else{
				return false;
			}
		}else{				
			DebugLog(DebugFuntion, "Check ID !!!!");
			// Several filters: OR keeps every id found by any filter, and AND keeps only ids found
			// by all of them.
			if (strfilter.length > 1) {
				if (m_strFineManner.equals("OR")) {
					Log.e("HJ", "OR");
					DebugLog(DebugFuntion,  "temp.size() -> " + temp.size());
					
					int matchCount = 0;
					boolean ret = false;
					
					for(int idx = 0; idx < temp.size(); idx++){
						for(int idy = 0; idy < temp.size(); idy++){
							if(temp.get(idx).toString().equals(temp.get(idy).toString()))
							{
								matchCount++;							
							}
						}
						if(matchCount > 0){
							for(int c = 0; c < m_strMatchID.size(); c++){
								ret = false;
								if(temp.get(idx).toString().equals(m_strMatchID.get(c).toString())){
									ret= true;
									break;
								}
							}							

							if(!ret){
								m_strMatchID.add(temp.get(idx));
							}								
							matchCount = 0;
						}
					}
					
					
					ret = false;		
					DebugLog(DebugFuntion, "Size -> " +m_strMatchID.size());
					
					for(int l = 0; l < m_strMatchID.size(); l++){	
						m_strFine = m_strMatchID.get(l);	
						
						// Reaching either the last match or the entry just before the limit sets
						// the send flag. The break comes before getList, so with a limit of 3, ids
						// 0 to 2 are processed.
						if(l ==m_strMatchID.size()-1)				
							m_bContactFine = true;
						
						if(l ==m_nResultCnt-1)				
							m_bContactFine = true;						
						
						if(l ==m_nResultCnt){
							break;
						}
						ret = getList(Integer.valueOf(m_strMatchID.get(l)));
					}
					
					m_strMatchID.clear();
					temp.clear();
					
					if(ret){
						return true;
					}else{
						return false;
					}				
					
				} else if (m_strFineManner.equals("AND")) {
					// AND: contactIDCheck picks from temp the ids present once per filter and puts
					// them into m_strMatchID, and the limit loop then sends them as above. With no
					// common id, ret stays false, so FineContact sends its no-match reply.
					DebugLog(DebugFuntion, "temp.size() -> " + temp.size());
					
					temp_id = new String[temp.size()];
					
					for(int j = 0; j < temp_id.length; j++){
						temp_id[j] = temp.get(j);
					}
					
					boolean ret = false;
					ret = contactIDCheck(temp_id);

					if(ret){
						ret = false;
						
						for(int l = 0; l < m_strMatchID.size(); l++){	
							m_strFine = m_strMatchID.get(l);

							m_nFine = Integer.valueOf(m_strFine);
							DebugLog(DebugFuntion, "m_nFine -> " + m_nFine);
							DebugLog(DebugFuntion, "m_strMatchID.size() -> " + m_strMatchID.size());
							
							if(m_nResultCnt != -1){
								if(m_nResultCnt == l)
								break;
								
								if((m_nResultCnt-1) == l)
									m_bContactFine = true;
								
							}else if(l == m_strMatchID.size()-1){
								m_bContactFine = true;
							}else{
								m_bContactFine = false;
							}
							ret = getList(m_nFine);
							}
						
						m_strMatchID.clear();
						temp.clear();
						
						if(ret){
							return true;
						}else{
							return false;
						}		
					}
				}
				return false;
			}	
		}
		return true;	
	}
	
	/**
	 * Adds to m_strMatchID, once each, every id in raw_id that has at least m_nMatchidCount-1
	 * equal entries elsewhere. count starts at 1 for the entry itself, rises with each equal
	 * entry, and is reset after a hit. With two filters and raw_id 7, 9, 7, the first 7 sees one
	 * equal entry, so count 1 equals 2-1 and 7 is added; 9 has no equal entry and is not. Always
	 * returns true.
	 */
	public boolean contactIDCheck(String[] raw_id){
		int count = 1;
		
		for(int idx = 0; idx < raw_id.length; idx++){

			for(int idy = 0; idy < raw_id.length; idy++){
				if(idx != idy){
					if(raw_id[idx].equals(raw_id[idy]))
					{
						DebugLog(DebugFuntion, "count -> " + count);
						DebugLog(DebugFuntion, "raw_id["+idx+"] -> " +raw_id[idx] +" == raw_id["+idy+"] -> " +raw_id[idy]);
										
						if(count == m_nMatchidCount-1){
							DebugLog(DebugFuntion, "count == m_nMatchidCount-1 TRUE!!!!");
							
							if(m_strMatchID.size() != 0){
								DebugLog(DebugFuntion, "TRUE!!!");
								
								boolean state = false;
								for(int k = 0; k < m_strMatchID.size(); k++){
									DebugLog(DebugFuntion, "m_strMatchID.get("+k+") -> " +m_strMatchID.get(k));
									
									if(raw_id[idx].equals(m_strMatchID.get(k))){
										DebugLog(DebugFuntion, "STATE -> TRUE!!!");
										state = true;
									}
								}
								if(!state){
									DebugLog(DebugFuntion,  "raw_id["+idx+"] -> " + raw_id[idx]);
									m_strMatchID.add(raw_id[idx]);
								}								
							}else{
								DebugLog(DebugFuntion, "FALSE!!!");
								m_strMatchID.add(raw_id[idx]);
							}
							count = 1;
						}
						count++;
					}
				}
			}
			count = 1;
		}
		return true;
	}
	
	/**
	 * Rebuilds the cache and then searches one filter. A Timer polls every 500 ms, and once m_Task
	 * is null it starts a new AsyncTask that clears m_hmConList and runs dbOpen and the array
	 * overload of getFine in the background. Returns true at once, before any of this has run.
	 */
	public boolean getFine(final String strfilter, final String strsearch){
		String[] filter = new String[1];
		String[] seacrch = new String[1];
		filter[0] = strfilter;
		seacrch[0] = strsearch;
		final Timer timer = new Timer();
 		
		timer.schedule(new TimerTask() {
			@Override
			public void run() {
				if(m_Task == null){
					// m_Task is set before the task starts, so later ticks find it non-null and
					// start no second task; the timer is cancelled from inside the task.
					m_Task = new AsyncTask<Void, Integer, Void>() {

						@Override
						protected Void doInBackground(Void... params) {
							if (timer != null) {
								timer.cancel();
							}
							
							m_hmConList.clear();
							dbOpen();
							
							getFine(filter, seacrch);
							return null;
						}
						
						@Override
						protected void onPostExecute(Void result) {
							Log.e("Test", "Async Task Success!!!");		        
					        Log.d(LOG_TAG, "5. getObjectId(): " + getObjectId());
							m_Task = null;			        
						}	
						
						@Override
						protected void onCancelled() {
							Log.e("Test", "Async Task onCancelled!!!");
							m_Task = null;	
						}
					};
					
					m_Task.execute();
				}
			}		
		} , 0, 500);
		
		return true;
	}
	
	/**
	 * Adds the contact in m_strFine to the batch and sends the batch when m_bContactFine is set. A
	 * new id is wrapped as {"reason":"<state>", "contacts":<cached JSON>}, has its photos spliced
	 * in, and is appended to m_strJSAContact followed by a comma and a space. An id equal to the
	 * last handled one is not added again. Returns true when an entry was added or the batch was
	 * sent, false otherwise. The id argument only selects the cache entry; photo rows are matched
	 * against m_strFine.
	 */
	public boolean getList(int id){
		boolean state = false;

		
		if(!m_strFine.equals(m_strTmpUniqueid))
		{
			StringBuilder strJSContacts = new StringBuilder();
			m_strTmpUniqueid = m_strFine;
			// An id missing from the cache adds nothing but still counts as handled.
			if(m_hmConList.get(String.valueOf(id)) !=null){

				String SelectWhere = ContactsContract.Data.MIMETYPE + " = '" + ContactsContract.CommonDataKinds.Photo.CONTENT_ITEM_TYPE + "'";
				contacts_Photo = mCtx.getContentResolver().query(ContactsContract.Data.CONTENT_URI, strPhotos, SelectWhere, null, ContactsContract.Data.DISPLAY_NAME + " COLLATE LOCALIZED ASC");
				strJSContacts.append("{\"reason" + "\":\"" + m_nContactState + "\", \"contacts" + "\":" + m_hmConList.get(String.valueOf(id)) );
				
				//Photo
				if(contacts_Photo.getCount() != 0){
					m_strJSPhoto.append("[");
					contacts_Photo.moveToFirst();
					
					do {
						if(contacts_Photo.getString(0).equals(m_strFine)){
							state = getPhoto();
						}
					} while(contacts_Photo.moveToNext());
					
					// To add photos, the last character, which is the cached object's closing },
					// is cut, and the photos member plus }} is appended, closing both the contact
					// and the wrapper. For example, ...{"uniqueid":"7"} becomes
					// ...{"uniqueid":"7","photos":[...]}}.
					if(state){
						String temp = strJSContacts.substring(0,strJSContacts.length() -1);
						strJSContacts.delete(0, strJSContacts.length());
						strJSContacts.append(temp);	
						if(m_strJSPhoto.toString().equals("[")){
							strJSContacts.append(",\"photos" + "\"" + ":\"" + "\"}}");
						}else{
							String tempStringBuilder = m_strJSPhoto.substring(0, m_strJSPhoto.length() - 1 );
							m_strJSPhoto.delete(0, m_strJSPhoto.length() );
							m_strJSPhoto.append(tempStringBuilder + "]");
							strJSContacts.append(",\"photos\":" + m_strJSPhoto + "}}");
						}
						state = false;
					}else{
						// This contact has no photo, so one } closes the wrapper.
						strJSContacts.append("}");
					}
				}else{
					strJSContacts.append("}");
				}
				
				//Memory Check
				if(Runtime.getRuntime().freeMemory() <= m_strJSAContact.length() * 2){
					JSONObject jsonerror =  new JSONObject() ;					
					
					try {
						jsonerror.put("errorcode", "9001");	
						jsonerror.put("errormsg", "database error");
						
						Native.SendDeviceEvent(m_strId, "_onerror",jsonerror.toString());

					} catch (JSONException e) {
						e.printStackTrace();
					}

					m_strTmpUniqueid = "";
					m_bContactFine = false;
					m_strJSAContact.delete(0, m_strJSAContact.length());
					contacts_Photo.close();
					return true;
				}else{
					m_strJSAContact.append(strJSContacts + ", ");
					m_strJSPhoto.delete(0,  m_strJSPhoto.length());
					contacts_Photo.close();
				}				
			}
			state = true;
		}

		if(m_bContactFine){
			
			Log.e("Test", "len -> " + m_strJSAContact.length());
			// The batch ends with a comma and a space; those two characters are cut and the
			// entries are wrapped in brackets, so "A, B, " becomes [A, B]. An empty batch is sent
			// as an empty string.
			if(m_strJSAContact.length() > 0){
				String temp = "[" + m_strJSAContact.substring(0, m_strJSAContact.length()-2);
				m_strJSAContact.delete(0, m_strJSAContact.length());
				m_strJSAContact.append(temp + "]");
			}			
			
			Native.SendDeviceEvent(m_strId, "_onsuccess", m_strJSAContact.toString());
			
			m_strTmpUniqueid= "";
			m_bContactFine = false;
			m_strJSAContact.delete(0, m_strJSAContact.length());
			return true;
		}
			
		if(state){
			state = false;
			return true;
		}
		
		return false;
	}
	
	/**
	 * Renders the current phone row as {"value","label","type"} with a trailing comma into
	 * m_strJSPhone. Android phone types are mapped to the code strings below. A type not listed is
	 * sent as its raw number, and a missing type is sent as 7, the same code as TYPE_OTHER.
	 */
	private boolean getPhoneNum(){
		boolean state = false;		
		
		StringBuilder strPhone = new StringBuilder();
		String temp = "";
		String type = "";
		String temp2 = "";
		
		type = contacts_Phone.getString(2);
					
		if((contacts_Phone.getString(0).equals(m_strFine))){						
			if (type != null ){
				int nselect = Integer.valueOf(type);

				switch(nselect){
					case ContactsContract.CommonDataKinds.Phone.TYPE_CUSTOM:
						type = "0";
					break;
					case ContactsContract.CommonDataKinds.Phone.TYPE_HOME:
						type = "4";
					break;
					case ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE:
						type = "6";
					break;
					case ContactsContract.CommonDataKinds.Phone.TYPE_WORK:
						type = "10";
					break;
					case ContactsContract.CommonDataKinds.Phone.TYPE_FAX_WORK:
						type = "3";
					break;
					case ContactsContract.CommonDataKinds.Phone.TYPE_FAX_HOME:
						type = "2";
					break;
					case ContactsContract.CommonDataKinds.Phone.TYPE_PAGER:
						type = "9";
					break;
					case ContactsContract.CommonDataKinds.Phone.TYPE_OTHER:
						type = "7";
					break;
					case ContactsContract.CommonDataKinds.Phone.TYPE_CALLBACK:
						type = "1";
					break;
					default:
					break;
				}
			}else{
				Log.d("CM","기타전화번호");
				type = "7";
			}

			if(contacts_Phone.getString(1) != null){
				strPhone.append("{\"value" + "\"" + ":\"" + jsonText(contacts_Phone.getString(1)) + "\",");
			}else{
				strPhone.append("{\"value" + "\"" + ":\"" + "\",");
			}
			if(contacts_Phone.getString(3) != null){
				strPhone.append("\"label\":\"" + jsonText(contacts_Phone.getString(3)) + "\",");				
			}else{				
				strPhone.append("\"label\":\"" + "\",");				
			}
			strPhone.append("\"type\":\"" +  type + "\"" + "},");
			temp2 = contacts_Phone.getString(1);
			state = true;
		}else{
			state = false;
		}
		m_strJSPhone.append(strPhone);
		temp = temp2;
		return state;
	}

	private boolean getName(){
		boolean state = false;
		
		int end = contacts_Name.getColumnCount();
		String[] values = {"displayname", "familyname", "givenname", "middlename", "prefix", "suffix" };
		
		// Columns 1 to 6 are the name parts, and the loop stops before the last column, the
		// mimetype. The eight-column projection gives end 8, so idx runs from 1 through 6 and
		// values[idx-1] gives the key.
		for(int idx = 1; idx < end-1; idx++){	
			if(contacts_Name.getString(0).equals(m_strFine)){
				if(contacts_Name.getString(idx) == null){
					// Suffix, in column 6, is the last member, so it is written without a trailing
					// comma.
					if(idx == 6)
						m_strJSName.append("\"" + values[idx-1] +"\":\"" + "\"");
					else
						m_strJSName.append("\"" + values[idx-1] +"\":\"" + "\",");
				}else{
					if(idx == 6)
						m_strJSName.append("\"" + values[idx-1] +"\":\"" + jsonText(contacts_Name.getString(idx)) + "\"");
					else
						m_strJSName.append("\"" + values[idx-1] +"\":\"" + jsonText(contacts_Name.getString(idx)) + "\",");
				}
			}else{
				state = false;
				break;
			}			
			state = true;
		}
		
		return state;		
	}
	
	private boolean getNickName(){
		boolean state = false;
		if(contacts_Nickname.getString(0).equals(m_strFine)){

			if(contacts_Nickname.getString(1) == null){
				m_strJSNickname.append("");					
			}else {
				m_strJSNickname.append(jsonText(contacts_Nickname.getString(1)));
			}
			state = true;
		}else{
			state = false;
		}
		return state;
	}
	
	/**
	 * Renders the current IM row into m_strJSIms as one object with a trailing comma. Columns 1 to
	 * 5 map to value, type, protocoltype, protocollabel and label; label comes last and has no
	 * comma.
	 */
	private boolean getIms(){
		boolean state = false;
		
		StringBuilder strIms = new StringBuilder();
		
		int end = contacts_Ims.getColumnCount();
	
		String temp2 = "";
		String[] values = { "value", "type", "protocoltype", "protocollabel", "label" };
		
		strIms.append("{");
		for(int idx = 1; idx < end - 1; idx++)
		{
			if(contacts_Ims.getString(0).equals(m_strFine)){
				if(contacts_Ims.getString(idx) == null){
					if(idx == 5){
						strIms.append("\"" + values[idx-1] +"\":" + "\"" + "\"" );
					}else{
						strIms.append("\"" + values[idx-1] +"\":" + "\"" + "\",");
					}
				}else{
					if(idx == 5){
						strIms.append("\"" + values[idx-1] +"\":" + "\"" + jsonText(contacts_Ims.getString(idx)) + "\"" );
					}else if (idx == 2){
						// Any stored IM type is sent as 7, whatever its value.
						String type = "7";
						strIms.append("\"" + values[idx-1] +"\":" + "\"" + type + "\",");	
					}
					else if (idx == 3){
						// a custom protocol also carries its protocol label
						int nselect = Integer.valueOf(contacts_Ims.getString(idx));
						String plabel = "";
						String ptype = "";	
						// Known protocols map to codes 1 to 8, custom maps to 0, and an unknown
						// protocol becomes an empty string.
						switch(nselect){
						case ContactsContract.CommonDataKinds.Im.PROTOCOL_AIM:
							ptype = "1";
						break;
						case ContactsContract.CommonDataKinds.Im.PROTOCOL_MSN:
							ptype = "2";
						break;
						case ContactsContract.CommonDataKinds.Im.PROTOCOL_YAHOO:
							ptype = "3";
						break;
						case ContactsContract.CommonDataKinds.Im.PROTOCOL_SKYPE:
							ptype = "4";
						break;
						case ContactsContract.CommonDataKinds.Im.PROTOCOL_QQ:
							ptype = "5";
						break;
						case ContactsContract.CommonDataKinds.Im.PROTOCOL_GOOGLE_TALK:
							ptype = "6";
						break;
						case ContactsContract.CommonDataKinds.Im.PROTOCOL_ICQ:
							ptype = "7";
						break;
						case ContactsContract.CommonDataKinds.Im.PROTOCOL_JABBER:
							ptype = "8";	
						break;
						case ContactsContract.CommonDataKinds.Im.PROTOCOL_CUSTOM:
							ptype = "0";
							plabel = contacts_Ims.getString(idx+1);
						break;
						default:
						break;
						}
						strIms.append("\"" + values[idx-1] +"\":" + "\"" + ptype + "\",");
						// For a custom protocol, the custom name from column 4 is written as
						// protocollabel, and idx is advanced so column 4 is not written a second
						// time. For other protocols, column 4 is then written as it is.
						if(!plabel.equals("")){
							strIms.append("\"" + values[idx] +"\":" + "\"" + jsonText(plabel) + "\"," );
							idx++;
						}
					}
					else{
						strIms.append("\"" + values[idx-1] +"\":" + "\"" + jsonText(contacts_Ims.getString(idx)) + "\",");
					}
				}
			}else{
				state = false;
				break;
			}
			
			temp2 = contacts_Ims.getString(1);
			state = true;
		}
		strIms.append("},");		 
		m_strJSIms.append(strIms);
		
		return state;
	}
	
	/**
	 * Renders the current organization row as company, department, title, type and label. type is
	 * mapped to 7, 0 or 10, an unlisted type becomes an empty string, and label comes last without
	 * a comma.
	 */
	private boolean getOrgan(){
		boolean state = false;		
		int end = contacts_Organ.getColumnCount();

		String temp2= "";
		String[] values = { "company", "department", "title", "type", "label"};		

		StringBuilder strOrgan = new StringBuilder();		
		strOrgan.append("{");
		
		for(int idx = 1; idx < end - 1; idx++){
			if(contacts_Organ.getString(0).equals(m_strFine)){

				if(contacts_Organ.getString(idx) == null){
					if(idx == 5)
						strOrgan.append("\"" + values[idx-1] +"\":\"" + "\"");					
					else
						strOrgan.append("\"" + values[idx-1] +"\":\"" + "\",");
				}else{
					if(idx == 5)
						strOrgan.append("\"" + values[idx-1] +"\":\"" + jsonText(contacts_Organ.getString(idx)) + "\"");
					else if(idx == 4)
					{
						if(contacts_Organ.getString(idx) != null){							
							
							String type = "";
							int nselect = Integer.valueOf(contacts_Organ.getString(idx));
							
							switch(nselect){
								case ContactsContract.CommonDataKinds.Organization.TYPE_OTHER:
									type = "7";
								break;
								case ContactsContract.CommonDataKinds.Organization.TYPE_CUSTOM:
									type = "0";
								break;
								case ContactsContract.CommonDataKinds.Organization.TYPE_WORK:
									type = "10";
								break;
								default:
								break;
							}
							strOrgan.append("\"" + values[idx-1] + "\":" + "\"" +  type + "\"," );
						}						
						
					}else
						strOrgan.append("\"" + values[idx-1] +"\":\"" + jsonText(contacts_Organ.getString(idx)) + "\",");
				}
			}else{
				state = false;
				break;
			}
			
			temp2 = contacts_Organ.getString(1);
			if(temp2 == null)
				temp2 = "";
			state = true;			
		}
		strOrgan.append("},");
		m_strJSOrgan.append(strOrgan);

		return state;
	}
	
	/**
	 * Appends the note text of the current row. forTalrifen XML-escapes newlines and markup, and
	 * the result is then JSON-escaped, so a<b reaches the script as a&lt;b.
	 */
	private boolean getNote(){
		boolean state = false;
		
		if(contacts_Note.getString(0).equals(m_strFine)){	
			String temp = "";
						
			if(contacts_Note.getString(1) == null){
				m_strJSNote.append("");
				
			}else{
				temp = contacts_Note.getString(1).replace("/r/n", "/n");
				temp = jsonText(forTalrifen(temp));
				
				m_strJSNote.append(temp);				
			}
			state = true;
		}else{			
			state = false;
		}
		return state;
	}
	
	/**
	 * Renders the current website row as value, type and label; any stored type is sent as 12.
	 */
	private boolean getWeb(){
		boolean state = false;		

		int end = contacts_Web.getColumnCount();
		String temp2 = "";
		String[] values = { "value", "type", "label" };
		
		StringBuilder strWeb = new StringBuilder();
		strWeb.append("{");
		
		for(int idx = 1; idx < end-1; idx++){
			if(contacts_Web.getString(0).equals(m_strFine)){
				if(contacts_Web.getString(idx) == null){
					if(idx == 3)
						strWeb.append("\"" + values[idx-1] + "\":" + "\"" + "\"");
					else
						strWeb.append("\"" + values[idx-1] + "\":" + "\"" + "\",");

				}else{
					if(idx == 3)
						strWeb.append("\"" + values[idx-1] + "\":" + "\"" + jsonText(contacts_Web.getString(idx)) + "\"");
					else if (idx == 2){
						String type = "12";
						strWeb.append("\"" + values[idx-1] + "\":" + "\""+ type + "\",");
					}
					else
						strWeb.append("\"" + values[idx-1] + "\":" + "\"" + jsonText(contacts_Web.getString(idx)) + "\",");
				}
			}else{
				state = false;
				break;
			}
			temp2 = contacts_Web.getString(1);
			state = true;
		}
		strWeb.append("},");
		m_strJSWeb.append(strWeb);
		return state;
	}
	
	/**
	 * Renders the current email row as value, type and label. Types map to 7, 6, 0, 10 or 4, and
	 * an unlisted type becomes an empty string.
	 */
	private boolean getEmail(){
		boolean state = false;
		int end = contacts_Email.getColumnCount();
		String temp2 = "";
		String[] values = { "value", "type", "label"};
		
		StringBuilder strEmail = new StringBuilder();
		
		strEmail.append("{");
		for(int idx = 1; idx < end - 1; idx++){

			if(contacts_Email.getString(0).equals(m_strFine)){
				if(contacts_Email.getString(idx) == null){
					if(idx == 3)
						strEmail.append("\"" + values[idx-1] + "\":" + "\"" + "\"");
					else
						strEmail.append("\"" + values[idx-1] + "\":" + "\"" + "\",");
				}else{
					if(idx == 3)
						strEmail.append("\"" + values[idx-1] + "\":" + "\"" + jsonText(contacts_Email.getString(idx)) + "\"");
					else if(idx == 2)
					{
						int nselect = Integer.valueOf(contacts_Email.getString(idx));
						String type = "";
						
						switch (nselect) {
						
						case ContactsContract.CommonDataKinds.Email.TYPE_OTHER:
							type = "7";
						break;
						case ContactsContract.CommonDataKinds.Email.TYPE_MOBILE:
							type = "6";
						break;
						case ContactsContract.CommonDataKinds.Email.TYPE_CUSTOM:
							type = "0";
						break;
						case ContactsContract.CommonDataKinds.Email.TYPE_WORK:
							type = "10";
						break;
						case ContactsContract.CommonDataKinds.Email.TYPE_HOME:
							type = "4";
						break;
						default:
						break;
						}strEmail.append("\"" + values[idx-1] + "\":" + "\"" + type + "\"," );
						
					}else
						strEmail.append("\"" + values[idx-1] + "\":" + "\"" + jsonText(contacts_Email.getString(idx)) + "\",");
				}
			}else{
				state = false;
				break;
			}
			temp2 = contacts_Email.getString(1);
			state = true;
		}
		
		strEmail.append("},");
		m_strJSEmail.append(strEmail);
		return state;
	}
	
	/**
	 * Renders the current postal row as street, city, region, postcode, country, type and label,
	 * with label last and without a trailing comma.
	 */
	private boolean getAddress(){
		boolean state = false;
		
		int end = contacts_Address.getColumnCount();
		
		String temp2 = "";
		String[] values = { "street", "city", "region", "postcode", "country", "type", "label" };
		
		String strtemp = "";
		
		StringBuilder strAddress = new StringBuilder();
		
		strAddress.append("{");
		
		for(int idx = 1; idx < end - 1; idx++){
			if(contacts_Address.getString(0).equals(m_strFine)){
				if(contacts_Address.getString(idx) == null){
					if(idx == 7)
						strAddress.append("\"" + values[idx-1] +"\":" + "\"" + "\"" );
					else
						strAddress.append("\"" + values[idx-1] +"\":" + "\"" + "\",");
				}else{
					if(idx == 7)
						strAddress.append("\"" + values[idx-1] +"\":" + "\"" + jsonText(contacts_Address.getString(idx)) + "\"");
					else if (idx == 6)
					{
						int nselect = Integer.valueOf(contacts_Address.getString(idx));
						String type = "";
						
						switch (nselect) {
						
						case ContactsContract.CommonDataKinds.StructuredPostal.TYPE_OTHER:
							type = "7";
						break;
						
						case ContactsContract.CommonDataKinds.StructuredPostal.TYPE_CUSTOM:
							type = "0";
						break;
						case ContactsContract.CommonDataKinds.StructuredPostal.TYPE_WORK:
							type = "10";
						break;
						case ContactsContract.CommonDataKinds.StructuredPostal.TYPE_HOME:
							type = "4";
						break;
						default:
						break;
						}
						strAddress.append("\"" + values[idx-1] + "\":" + "\"" + type + "\",");
						
					}else if (idx == 1){						
						if(contacts_Address.getString(idx) != null)
							strtemp = jsonText(forTalrifen(contacts_Address.getString(idx)));
						
						strAddress.append("\"" + values[idx-1] + "\":" + "\"" + strtemp + "\","); 
					}
					else
						strAddress.append("\"" + values[idx-1] + "\":" + "\"" + jsonText(contacts_Address.getString(idx)) + "\",");
				}
			}else{
				state = false;
				break;
			}
			temp2 = strtemp;
			state = true;
		}
		
		strAddress.append("},");
		m_strJSAddress.append(strAddress);
		return state;
	}
	
	/**
	 * Appends the birthday start date of the current row as JSON-escaped text; getContactList adds
	 * the surrounding quotes.
	 */
	private boolean getBirthday(){
		boolean state = false;
		
		if(contacts_Birthday.getString(0).equals(m_strFine)){		
			if(contacts_Birthday.getString(1) == null){
				m_strJSBirthday.append("\"" + "\"" );
			}else{
				m_strJSBirthday.append(jsonText(contacts_Birthday.getString(1)));	
			}
			state = true;
		}else{			
			state = false;
		}
		return state;
	}
	
	/**
	 * Renders the current photo row as {"imagedata":"<base64>"} with a trailing comma; a row
	 * without a blob gives an empty imagedata.
	 */
	private boolean getPhoto(){
		boolean state = false;

		if(contacts_Photo.getString(0).equals(m_strFine)){
			String js_out = "";

			if(contacts_Photo.getBlob(1) != null){
				byte[] b = contacts_Photo.getBlob(1);
				byte[] output = encodeBase64(b);
				js_out = new String(output);
			}
			m_strJSPhoto.append("{\"imagedata" + "\"" + ":\"" + js_out + "\"},");
			state = true;
					
		}else{
			
			state = false;
		}
		return state;
	}
	
	/**
	 * Checks whether the contact in m_strFine belongs to the group at the current row of
	 * contacts_Categotie. If it does, it appends {"type":"0","value":"","label":"<group title>"}
	 * with a trailing comma to m_strJSCategotie. Each call queries every group-membership row of
	 * the Data table, so one query runs per group per contact.
	 */
	private boolean getCategories(){
		Uri categorie_Uri = null;		
		categorie_Uri = ContactsContract.Data.CONTENT_URI;
		
		String select = "";
		String groupId = contacts_Categotie.getString(0);

		select = ContactsContract.CommonDataKinds.GroupMembership.MIMETYPE + " = '" + ContactsContract.CommonDataKinds.GroupMembership.CONTENT_ITEM_TYPE + "'";
		
		contacts_Categotie2 = mCtx.getContentResolver().query(categorie_Uri, strCategoties2, select, null, ContactsContract.Groups._ID);
		
		//output
		boolean state = false;
		String[] values = {"type", "value", "label" };		
		StringBuilder strCategories = new StringBuilder();
		strCategories.append("{");
		
		if(contacts_Categotie2.getCount() != 0){
			contacts_Categotie2.moveToFirst();

			do{
				// A row counts only if it is a membership row, its contact id column equals
				// m_strFine, and its group row id equals the current group's id.
				if (contacts_Categotie2.getString(2).equals(ContactsContract.CommonDataKinds.GroupMembership.CONTENT_ITEM_TYPE))
				{						
					if (contacts_Categotie2.getString(1).equals(m_strFine))
					{					
						if (contacts_Categotie2.getString(0).equals(groupId))
						{
							DebugLog(DebugFuntion,  "---------------------------------------------------");
							DebugLog(DebugFuntion,  "_ID -> " + contacts_Categotie.getString(0));
							DebugLog(DebugFuntion,  "TITLE -> " + contacts_Categotie.getString(1));
							DebugLog(DebugFuntion,  "ROW_ID -> " + contacts_Categotie2.getString(0));
							DebugLog(DebugFuntion,  "Contact_ID -> " + contacts_Categotie2.getString(1));
							DebugLog(DebugFuntion,  "MIMETYPE -> " + contacts_Categotie2.getString(2));
							DebugLog(DebugFuntion,  "---------------------------------------------------");
							strCategories.append("\"" + values[0] + "\":\"" + "0" + "\",");
							strCategories.append("\"" + values[1] + "\":\"" + "\",");
							strCategories.append("\"" + values[2] + "\":\"" + jsonText(contacts_Categotie.getString(1)) + "\"");
							state = true;
						}
					}
				}
				
			}while (contacts_Categotie2.moveToNext());
		}				
		
		contacts_Categotie2.close();
		

		if(state){
			strCategories.append("},");
			m_strJSCategotie.append(strCategories);				
		}
		
		return state;
	}
	
	/**
	 * JSON-escapes text for placing between quotes that the caller writes. JSONObject.quote adds
	 * quotes and escapes the text, and the outer pair is then cut, so say "hi" becomes say \"hi\".
	 */
	private static String jsonText(String value) {
		String quoted = JSONObject.quote(value);
		return quoted.substring(1, quoted.length() - 1);
	}
	
	/**
	 * XML-escapes markup, quote and whitespace characters: "a<b\n" becomes "a&lt;b&#10;".
	 */
	public static String forTalrifen(String aText) {
		final StringBuffer result = new StringBuffer();
		final char[] charArray = aText.toCharArray();

		for (int i = 0; i < charArray.length; i++) {
			final char character = charArray[i];
			
			if (character == '<') {
				result.append("&lt;");
			} else if (character == '>') {
				result.append("&gt;");
			} else if (character == (char) 39) {
				result.append("&#39;");
			} else if (character == '&') {
				result.append("&amp;");
			} else if (character == '\r') {
				result.append("&#13;");
			} else if (character == '\n') {
				result.append("&#10;");
			} else if (character == '\t') {
				result.append("&#9;");
			}  else {
				result.append(character);
			}
		}
		return result.toString();
	}
	
	/**
	 * Encodes binary data to base64 through Apache Commons Codec, looked up by reflection.
	 * @param binaryData binary data to encode
	 * @return Base64 characters, or null on failure
	 */
	public static byte[] encodeBase64(byte[] binaryData) {
		byte[] buf = null;
		try {
			
			// The codec class is looked up at run time; if it is absent or the call fails, the
			// exception is printed and null is returned.
			Class Base64 = Class.forName("org.apache.commons.codec.binary.Base64");
			Class[] parameterTypes = {byte[].class};
			Method encodeBase64 = Base64.getMethod("encodeBase64", parameterTypes);
			// encodeBase64 is static, so the receiver passed to invoke is ignored.
			buf = (byte[])encodeBase64.invoke(Base64, new Object[]{binaryData});
			
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return buf;
	}

	/**
	 * Decodes Base64 data into octets.
	 * @param base64Data Byte array containing Base64 data
	 * @return Array containing decoded data, or null on failure
	 */
	public static byte[] decodeBase64(byte[] base64Data) {
		byte[] buf = null;
		try {
			
			Class Base64 = Class.forName("org.apache.commons.codec.binary.Base64");
			Class[] parameterTypes = {byte[].class};
			Method decodeBase64 = Base64.getMethod("decodeBase64", parameterTypes);
			// Same reflective lookup as in encodeBase64; decodeBase64 is static, so the receiver
			// passed to invoke is ignored.
			buf = (byte[])decodeBase64.invoke(Base64, new Object[]{base64Data});
			
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return buf;
	}
	
	/**
	 * Returns the current operation state, the same value that getList sends as reason.
	 */
	public int getContactState(){
		return m_nContactState;
	}
	
}
