/*
 * Installs and refreshes the web application's resource files under the app path, either from
 * archives bundled in the APK assets, from a server through the pluggable TalrifenUpdateHandler,
 * or from files already placed in a local folder. A single shared instance holds the device
 * identity, the list of outdated resources and the registered state listeners. sync() runs on an
 * AsyncTask and reports through OnCheckUpdateResourceFromServerCb whether anything needs updating;
 * update() then installs whatever outdatedResoures holds. Every install path ends the same way: it
 * rewrites the bootstrap file, the generated JavaScript file list, the resource info file and
 * ArchiveInfo.xml, firing PROCESS progress events at 0, 10, 30, 60 and 100.
 */
package com.talrifen;

import android.content.res.AssetManager;
import android.os.AsyncTask;
import android.os.Build;

import com.talrifen.util.Constant;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;

import javax.xml.parsers.ParserConfigurationException;

import org.json.JSONException;
import org.xml.sax.SAXException;

/**
 * TalrifenUpdateManager.java
 * <p>
 * 넥사크로 Application의 업데이트 동작을 관리한다.
 * <p>
 * 주로 서버에서 현재 버전과 업데이트해야할 Resource들의 Download 및 Application에 적용하는 동작을 관리한다.
 */
public class TalrifenUpdateManager {
    
	/**
	 * Built once in the constructor from the platform release string; together with deviceType it
	 * is passed to every TalrifenUpdateItem.lookup call to pick the resources that apply to this
	 * device.
	 */
	private String osType; // OS 종류
	private String deviceType; // Device 종류
	/**
	 * Starts as true and is overwritten whenever getResources finds an update item, from its
	 * autoupdate attribute.
	 */
	private boolean autoUpdate; // 자동 업데이트 여부
	/**
	 * When true, install() and the sync task prefer the archives bundled under assets/archive,
	 * provided rm.isExistArchive() reports that they exist.
	 */
	private boolean firstExe;
	
	private String errorMsg = null;
	private String confirmationMessage = null;
    
	/**
	 * Performs the actual network work (sync, syncFromAsset, syncFromLocal, download) and receives
	 * success callbacks; it can be replaced with setUpdateHandler, and later calls use the new
	 * handler.
	 */
	private TalrifenUpdateHandler updateHandler; // 업데이트 동작을 구현하는 핸들러
	/**
	 * Wrapped with Collections.synchronizedList so that individual add and remove calls are
	 * serialized even when made without the manager's lock.
	 */
	private List<TalrifenUpdateStateListener> updateStateListeners; // 상태 리스너들
	/**
	 * Shared between sync(), update() and updateFromLocal(): sync() and the non-sync branch of
	 * updateFromLocal clear it, it is handed to the handler's sync methods, and update() installs
	 * every entry it holds at call time.
	 */
	private List<TalrifenUpdateResource> outdatedResoures; // 서버에서 다운로드하는 최신 업데이트 리소스 목록
	
	/**
	 * onPostExecute calls this callback without a null check, so it has to be set before sync() is
	 * called.
	 */
	public void setOnCheckUpdateServerCb(OnCheckUpdateResourceFromServerCb c) {
		syncCallback = c;
	}	
	private OnCheckUpdateResourceFromServerCb syncCallback;
	/**
	 * isUpdate is true only when the sync task produced a non-null, non-empty resource list; a
	 * failed sync reports false.
	 */
	interface OnCheckUpdateResourceFromServerCb {
		public void onCheckUpdateResourceFromServer(boolean isUpdate);
	}
	/**
	 * Private so the only instance is the one created by the holder class.
	 */
	private TalrifenUpdateManager() {
		osType = "Android " + Build.VERSION.RELEASE;
		deviceType = Build.MODEL;
		autoUpdate = true;
		firstExe = false;
		
		updateHandler = new TalrifenDefaultUpdateHandler2();
		updateStateListeners = Collections.synchronizedList(new ArrayList<TalrifenUpdateStateListener>());
		outdatedResoures = new ArrayList<TalrifenUpdateResource>();
        
	}
	
	/**
	 * The JVM initializes this nested class once, on the first getInstance() call, so the instance
	 * is created lazily and exactly once.
	 */
	private static class TalrifenUpdateManagerHolder {
		public static final TalrifenUpdateManager INSTANCE = new TalrifenUpdateManager();
	}
	
	public static synchronized TalrifenUpdateManager getInstance() {
		return TalrifenUpdateManagerHolder.INSTANCE;
	}
	
	public TalrifenUpdateHandler getUpdateHandler() {
		return updateHandler;
	}
	
	public String getOsType() {
		return osType;
	}
	
	public String getDeviceType() {
		return deviceType;
	}
	
	public boolean isAutoUpdate() {
		return autoUpdate;
	}
	
	public void setAutoUpdate(boolean autoUpdate) {
		this.autoUpdate = autoUpdate;
	}
	
	public void setUpdateHandler(TalrifenUpdateHandler updateHandler) {
		this.updateHandler = updateHandler;
	}
    
	public boolean isFirstExe() {
		return firstExe;
	}
	
	public void setFirstExe(boolean firstExe) {
		this.firstExe = firstExe;
	}

	public String getErrorMsg() {
		return errorMsg;
	}
	
	public void setErrorMsg(String msg) {
		errorMsg = msg;
	}

	/**
	 * 다운로드 받기 전 사용자의 확인을 받기 위한 메시지를 설정한다.
	 * @param text
	 */
	public void setConfirmationMessage(String text) {
		this.confirmationMessage = text;
	}
	
	/**
	 * 다운로드 받기 전 사용자의 확인을 받기 위해 설정된 메시지를 가져온다.
	 * @return
	 */
	public String getConfirmationMessage() {
		return confirmationMessage;
	}
	
	/**
	 * 업데이트 가능한 리소스 목록을 가져온다.
	 * @return 업데이트 가능한 리소스 목록. 업데이트 가능한 리소스가 없는 경우 빈 배열을 반환한다.
	 * 업데이트 타입 정보를 찾지 못한 경우 null을 반환한다.
	 */
	public List<TalrifenUpdateResource> getResources() {
		// Returned as-is, empty, when the type information file cannot be parsed, so callers see
		// "nothing to update" rather than an exception.
		List<TalrifenUpdateResource> resources = new ArrayList<TalrifenUpdateResource>();
		
		TalrifenTypeDefinition currentTypeDefinition = new TalrifenTypeDefinition();
		try {
			// Reads the type information from the archive info file on disk, not from the
			// definition already held by the resource manager.
			currentTypeDefinition.load(new File(TalrifenResourceManager.getInstance().getArchiveInfoPath())); // 현재 버전의 타입 정보 조회
		} catch (ParserConfigurationException e) {
			e.printStackTrace();
			return resources;
		} catch (SAXException e) {
			e.printStackTrace();
			return resources;
		} catch (IOException e) {
			e.printStackTrace();
			return resources;
		}
		
		TalrifenUpdateItem item = currentTypeDefinition.getUpdateItem(); // 업데이트 타입 정보 조회
		// null here, unlike the empty list above, tells the caller the file loaded but has no
		// update section.
		if (item == null) {
			return null;
		}
		resources = item.lookup(osType, deviceType, resources); // 업데이트 가능한 리소스 목록 조회
		// Side effect: autoUpdate becomes true only when the attribute equals "auto" ignoring
		// case; any other value turns it off.
		setAutoUpdate(item.getAutoupdate().equalsIgnoreCase("auto"));
		
		return resources;
	}
	
	/**
	 * 업데이트가 필요한 리소스 목록을 가져온다.
	 * @return 업데이트가 필요한 리소스 목록.
	 */
	public List<TalrifenUpdateResource> getOutdatedResources() {
		return outdatedResoures;
	}
	
	/**
	 * 업데이트 과정의 상태 이벤트를 수신하는 리스너 목록을 가져온다.
	 * @return 업데이트 과정의 상태 이벤트를 수신하는 리스너 목록
	 */
	public List<TalrifenUpdateStateListener> getUpdateStateListeners() {
		return updateStateListeners;
	}
	
	/**
	 * 업데이트 과정의 상태 이벤트를 수신하는 리스너를 추가한다.
	 * @param listener 업데이트 과정에 대한 상태 이벤트 리스너
	 */
	public synchronized void addUpdateStateListener(TalrifenUpdateStateListener listener) {
		updateStateListeners.add(listener);
	}
	
	/**
	 * 업데이트 과정의 상태 이벤트를 수신하는 리스너를 제거한다.
	 * @param listener 업데이트 과정에 대한 상태 이벤트 리스너
	 */
	public synchronized void removeUpdateStateListener(TalrifenUpdateStateListener listener) {
		updateStateListeners.remove(listener);
	}
	
	/**
	 * 등록된 모든 업데이트 과정의 상태 이벤트 리스너에 상태 이벤트 정보를 전달한다.
	 * @param evt 업데이트 과정의 상태 이벤트 객체
	 */
	public synchronized void fireUpdateState(TalrifenUpdateStateEvent evt) {
		// Listeners run in registration order on the calling thread while the manager's lock is
		// held, so a slow listener delays the download or extraction that fired the event.
		for (int i = 0; i < updateStateListeners.size(); i++) {
			updateStateListeners.get(i).update(evt);
		}
	}
	
	/**
	 * 업데이트 가능한 리소스를 서버로부터 다운로드 받아 설치한다.
	 * @throws TalrifenUpdateException
	 */
	public synchronized void download() throws TalrifenUpdateException {
		// Installs every resource the current type definition lists for this OS and device, not
		// only the outdated ones; archives go through tmpPath and are unpacked, plain files are
		// downloaded straight to their target.
		TalrifenResourceManager rm = TalrifenResourceManager.getInstance();
		String appPath = rm.getAppPath();
		String tmpPath = rm.getTmpPath();

		TalrifenResourceManager.Resource resourceInfo = null;
		// A missing or unparsable resource info file is replaced by a fresh instance from
		// newResource, so the file records written at the end then come only from what this run
		// extracts.
		File resourceInfoFile = new File(appPath, Constant.RESOURCE_INFO_FILE); // 설치된 리소스 파일의 파일 정보 조회
		if (resourceInfoFile.exists()) {
			try {
				resourceInfo = rm.parseResource(resourceInfoFile); // 파일 정보를 해석해서 인스턴스 생성
			}
			catch (Exception e) {
				e.printStackTrace();
				resourceInfo = rm.newResource();
			}
		}
		else {
			resourceInfo = rm.newResource(); // 파일이 없다면 새 인스턴스 생성
		}
		
		try {			
			List<TalrifenUpdateResource> resources = new ArrayList<TalrifenUpdateResource>();
			// Uses the type definition the resource manager already holds, unlike getResources
			// which reloads it from disk.
			TalrifenUpdateItem updateItem = rm.getTypeDefinition().getUpdateItem(); // 업데이트 타입 정보 조회
			if (updateItem == null) {
				// Returning here still runs the finally block, so tmpPath is removed and
				// permissions are reset even when nothing was installed.
				return;
			}
			resources = updateItem.lookup(osType, deviceType, resources); // 업데이트 가능한 리소스 정보 조회
			for (int i = 0; i < resources.size(); i++) {
				TalrifenUpdateResource resource = resources.get(i);
				if (resource.isArchived()) {
					// Extraction happens only when the handler reports a successful download; a
					// false result skips the archive without throwing.
					if (updateHandler.download(resource, tmpPath)) { // Download가 성공한 경우 압축 해제
						try {
							extract2(resourceInfo, resource, tmpPath);
						}
						catch (Exception e) {
							e.printStackTrace();
							// Any extraction failure aborts the remaining resources; the finally
							// block still cleans up tmpPath.
							throw new TalrifenUpdateException(e);
						}
					}
				}
				else {
					//update된 파일을 target directory에 저장한다.
					updateHandler.download(resource, TalrifenUtils.completePath(appPath, resource.getTargetPath())); // 압축되지 않은 리소스는 바로 해당 위치에 설치
				}
				// Reached for each resource whose step did not throw, whatever the download's
				// boolean result was.
				updateHandler.success(resource); // 처리 성공 콜백 호출
			}
			
			try {
				// The numbers are progress percentages for the finishing phase; extraction itself
				// reports separately through DECOMPRESS events.
				fireUpdateState(new TalrifenUpdateStateEvent(this, TalrifenUpdateStateEvent.StateType.PROCESS, null, 0));
				
				// A bootstrap downloaded under the temporary name replaces the active bootstrap
				// only after all resources were processed.
				File bootstrap = new File(TalrifenResourceManager.getInstance().getAppPath(), Constant.BOOTSTRAP_TEMPORARY_FILENAME);
				if(bootstrap.exists()) {
					bootstrap.renameTo(new File(TalrifenResourceManager.getInstance().getAppPath(), Constant.BOOTSTRAP_FILENAME));
				}
				
				fireUpdateState(new TalrifenUpdateStateEvent(this, TalrifenUpdateStateEvent.StateType.PROCESS, null, 10));
				// The file list is regenerated from resourceInfo, which the extract calls have
				// just filled, so this step must follow the loop.
				resourceInfo.buildJavaScript2(new File(appPath, Constant.ARCHIVEFILES_JAVASCTIPT_FILE)); // 리소스 파일 정보를 JavaScript로 변환해서 파일로 작성
				
				fireUpdateState(new TalrifenUpdateStateEvent(this, TalrifenUpdateStateEvent.StateType.PROCESS, null, 30));
				resourceInfo.writeTo(new File(appPath, Constant.RESOURCE_INFO_FILE)); // 리소스 파일 정보를 파일로 저장
				
				fireUpdateState(new TalrifenUpdateStateEvent(this, TalrifenUpdateStateEvent.StateType.PROCESS, null, 60));
				TalrifenResourceManager.getInstance().getTypeDefinition().writeTo(
						new File(TalrifenResourceManager.getInstance().getAppPath(), "ArchiveInfo.xml")); // 타입 정보를 xml로 저장
				
				fireUpdateState(new TalrifenUpdateStateEvent(this, TalrifenUpdateStateEvent.StateType.PROCESS, null, 100));
			}
			catch (IOException e) {
				e.printStackTrace();
				throw new TalrifenUpdateException(e);
			}

		}
		finally {
			// Runs on success, exception or early return: the temporary download folder is deleted
			// and the app folder's permissions are reset.
			TalrifenUtils.removeFile(tmpPath);
			TalrifenUtils.changeFilePermission(appPath);
		}
	}

	/**
	 * Resource Update 설치를 한다.
	 * @throws TalrifenUpdateException
	 */
	public synchronized void install() throws TalrifenUpdateException {
		// Same finishing steps as download(), but archives are unpacked from the APK assets
		// instead of being fetched.
		TalrifenResourceManager rm = TalrifenResourceManager.getInstance();
		String appPath = rm.getAppPath();
		String tmpPath = rm.getTmpPath();
		
		// On first run with no bundled archive there is nothing local to unpack, so the full
		// network download is used instead.
		if(isFirstExe() && !rm.isExistArchive()) {
			//application 첫 구동 시 assets/archive에 리소스가 없으면 download로 설치
			download();
			return;
		}

		TalrifenResourceManager.Resource resourceInfo = null;
		File resourceInfoFile = new File(appPath, Constant.RESOURCE_INFO_FILE); // 설치된 리소스 파일의 파일 정보 조회
		if (resourceInfoFile.exists()) {
			try {
				resourceInfo = rm.parseResource(resourceInfoFile); // 파일 정보를 해석해서 인스턴스 생성
			}
			catch (Exception e) {
				e.printStackTrace();
				resourceInfo = rm.newResource();
			}
		}
		else {
			resourceInfo = rm.newResource(); // 파일이 없다면 새 인스턴스 생성
		}
		
		try {			
			List<TalrifenUpdateResource> resources = new ArrayList<TalrifenUpdateResource>();
			TalrifenUpdateItem updateItem = rm.getTypeDefinition().getUpdateItem(); // 업데이트 타입 정보 조회
			if (updateItem == null) {
				return;
			}
			resources = updateItem.lookup(osType, deviceType, resources); // 업데이트 가능한 리소스 정보 조회
			for (int i = 0; i < resources.size(); i++) {
				TalrifenUpdateResource resource = resources.get(i);
				if (resource.isArchived()) {
					try {
						// Reads the archive from assets/archive; no temporary copy is made.
						extract3(resourceInfo, resource);
					}
					catch (Exception e) {
						e.printStackTrace();
						throw new TalrifenUpdateException(e);
					}
				}
				else {
					//update된 파일을 target directory에 저장한다.
					updateHandler.download(resource, TalrifenUtils.completePath(appPath, resource.getTargetPath())); // 압축되지 않은 리소스는 바로 해당 위치에 설치
				}
				updateHandler.success(resource); // 처리 성공 콜백 호출
			}
			
			try {
				fireUpdateState(new TalrifenUpdateStateEvent(this, TalrifenUpdateStateEvent.StateType.PROCESS, null, 0));
				
				File bootstrap = new File(TalrifenResourceManager.getInstance().getAppPath(), Constant.BOOTSTRAP_TEMPORARY_FILENAME);
				if(bootstrap.exists()) {
					bootstrap.renameTo(new File(TalrifenResourceManager.getInstance().getAppPath(), Constant.BOOTSTRAP_FILENAME));
				}
				
				fireUpdateState(new TalrifenUpdateStateEvent(this, TalrifenUpdateStateEvent.StateType.PROCESS, null, 10));
				resourceInfo.buildJavaScript2(new File(appPath, Constant.ARCHIVEFILES_JAVASCTIPT_FILE)); // 리소스 파일 정보를 JavaScript로 변환해서 파일로 작성
				
				fireUpdateState(new TalrifenUpdateStateEvent(this, TalrifenUpdateStateEvent.StateType.PROCESS, null, 30));
				resourceInfo.writeTo(new File(appPath, Constant.RESOURCE_INFO_FILE)); // 리소스 파일 정보를 파일로 저장
				
				fireUpdateState(new TalrifenUpdateStateEvent(this, TalrifenUpdateStateEvent.StateType.PROCESS, null, 60));
				TalrifenResourceManager.getInstance().getTypeDefinition().writeTo(
						new File(TalrifenResourceManager.getInstance().getAppPath(), "ArchiveInfo.xml")); // 타입 정보를 xml로 저장
				
				fireUpdateState(new TalrifenUpdateStateEvent(this, TalrifenUpdateStateEvent.StateType.PROCESS, null, 100));
			}
			catch (IOException e) {
				e.printStackTrace();
				throw new TalrifenUpdateException(e);
			}

		}
		finally {
			TalrifenUtils.removeFile(tmpPath);
			TalrifenUtils.changeFilePermission(appPath);
		}
	}
	
	/**
	 * 업데이트 가능한 리소스를 찾는다.
	 * 업데이트가 가능할 경우 업데이트가 필요한 리소스 목록을 가져오려면 getOutdatedResources 함수를 사용한다.
	 * @throws TalrifenUpdateException
	 */
	public synchronized void sync() throws TalrifenUpdateException {
		
		// Emptied before the task starts so that stale entries from an earlier check are not
		// installed.
		outdatedResoures.clear();
		
		// Returns immediately; the result arrives later through syncCallback on the main thread,
		// so update() should be called only after that callback.
		new SyncTask().execute();
			
	}
	
	private class SyncTask extends AsyncTask<Void, Void, List<TalrifenUpdateResource>> {
	    @Override
	    protected List<TalrifenUpdateResource> doInBackground(Void... arg0) {
	    	// Chooses the source to compare against: bundled assets on a first run that has them,
	    	// otherwise the bootstrap URL, or the update URL when no bootstrap URL is configured.
	    	try {
	    		TalrifenResourceManager rm = TalrifenResourceManager.getInstance();
	    		
	    		String bootstrapURL = rm.getBootstrapURL();
	    		if(bootstrapURL!=null) {
		    		if(isFirstExe()) {
		    			if(rm.isExistArchive()) {
		    				//application 첫 구동 시
		    				//assets/archive하위에 있는 리소스만 체크
		    				return updateHandler.syncFromAsset(bootstrapURL, outdatedResoures);
		    			}
		    		}
		    		
		    		// Also reached on a first run when no bundled archive exists.
		    		return updateHandler.sync(bootstrapURL, outdatedResoures);
	    		}
	    		else {
	    			return updateHandler.sync(rm.getUpdateURL(), outdatedResoures);
	    		}
	    	}
			catch (TalrifenUpdateException e) {
				e.printStackTrace();
				// A sync failure becomes a null result, which onPostExecute reports as "no update"
				// and which skips the bootstrap rename.
				return null;
			}
	    }
	    
	    @Override
	    protected void onPostExecute(List<TalrifenUpdateResource> result) {
	    	// Runs on the main thread after doInBackground; the temporary bootstrap is promoted
	    	// only when the sync produced a result.
	    	if (result != null) {
				File bootstrap = new File(TalrifenResourceManager.getInstance().getAppPath(), Constant.BOOTSTRAP_TEMPORARY_FILENAME);
				if(bootstrap.exists()) {
					bootstrap.renameTo(new File(TalrifenResourceManager.getInstance().getAppPath(), Constant.BOOTSTRAP_FILENAME));
				}
			}
	    	if(result!=null && result.size()>0) {
	    		syncCallback.onCheckUpdateResourceFromServer(true);
	    	}else {
	    		syncCallback.onCheckUpdateResourceFromServer(false);
	    	}
	    }
	}
	
	
	/**
	 * 업데이트가 필요한 리소스를 서버로부터 다운로드 받아 설치한다.
	 * @throws TalrifenUpdateException
	 */
	public synchronized void update() throws TalrifenUpdateException {
		// Installs only the entries left in outdatedResoures by the last sync; an empty list still
		// runs the finishing steps and rewrites the info files.
		TalrifenResourceManager rm = TalrifenResourceManager.getInstance();
		String appPath = rm.getAppPath();
		String tmpPath = rm.getTmpPath();

		TalrifenResourceManager.Resource resourceInfo = null;
		File resourceInfoFile = new File(appPath, Constant.RESOURCE_INFO_FILE); // 설치된 리소스 파일의 파일 정보 조회
		if (resourceInfoFile.exists()) {
			try {
				resourceInfo = rm.parseResource(resourceInfoFile); // 파일 정보를 해석해서 인스턴스 생성
			}
			catch (Exception e) {
				e.printStackTrace();
				resourceInfo = rm.newResource();
			}
		}
		else {
			resourceInfo = rm.newResource(); // 파일이 없다면 새 인스턴스 생성
		}

		try {
			for (int i = 0; i < outdatedResoures.size(); i++) {
				TalrifenUpdateResource resource = outdatedResoures.get(i);
				
				if (resource.isArchived()) { // 압축된 리소스일 경우 다운로드 후 압축 해제
					if (updateHandler.download(resource, tmpPath)) { // Download가 성공한 경우 압축 해제
						try {
							extract2(resourceInfo, resource, tmpPath);
						}
						catch (Exception e) {
							e.printStackTrace();
							throw new TalrifenUpdateException(e);
						}
					}
				}
				else {
					//update된 파일을 target directory에 저장한다.
					updateHandler.download(resource, TalrifenUtils.completePath(appPath, resource.getTargetPath())); // 압축되지 않은 리소스는 바로 해당 위치에 설치
				}
				updateHandler.success(resource); // 처리 성공 콜백 호출
			}
			
			try {
				fireUpdateState(new TalrifenUpdateStateEvent(this, TalrifenUpdateStateEvent.StateType.PROCESS, null, 0));
				
				File bootstrap = new File(TalrifenResourceManager.getInstance().getAppPath(), Constant.BOOTSTRAP_TEMPORARY_FILENAME);
				if(bootstrap.exists()) {
					bootstrap.renameTo(new File(TalrifenResourceManager.getInstance().getAppPath(), Constant.BOOTSTRAP_FILENAME));
				}
				
				fireUpdateState(new TalrifenUpdateStateEvent(this, TalrifenUpdateStateEvent.StateType.PROCESS, null, 10));
				resourceInfo.buildJavaScript2(new File(appPath, Constant.ARCHIVEFILES_JAVASCTIPT_FILE)); // 리소스 파일 정보를 JavaScript로 변환해서 파일로 작성
				
				fireUpdateState(new TalrifenUpdateStateEvent(this, TalrifenUpdateStateEvent.StateType.PROCESS, null, 30));
				resourceInfo.writeTo(new File(appPath, Constant.RESOURCE_INFO_FILE)); // 리소스 파일 정보를 파일로 저장
				
				fireUpdateState(new TalrifenUpdateStateEvent(this, TalrifenUpdateStateEvent.StateType.PROCESS, null, 60));
				TalrifenResourceManager.getInstance().getTypeDefinition().writeTo(
						new File(TalrifenResourceManager.getInstance().getAppPath(), "ArchiveInfo.xml")); // 타입 정보를 xml로 저장
				
				fireUpdateState(new TalrifenUpdateStateEvent(this, TalrifenUpdateStateEvent.StateType.PROCESS, null, 100));
			}
			catch (IOException e) {
				e.printStackTrace();
				throw new TalrifenUpdateException(e);
			}

		}
		finally {
			TalrifenUtils.removeFile(tmpPath);
			TalrifenUtils.changeFilePermission(appPath);
		}
	}
	
	/**
	 * 지정한 위치의 리소스로 업데이트를 수행한다.
	 * @param localPath 업데이트할 리소스 파일이 있는 경로
	 * @param newBootstrap 새 bootstrap 파일의 경로
	 * @param sync true면 updateHandler.syncFromLocal로 업데이트가 필요한 항목을 선정하고,
	 * false면 새 bootstrap의 타입 정보 중 localPath에 파일이 있는 리소스를 업데이트 항목으로 선정한다.
	 * @throws TalrifenUpdateException
	 */
	public synchronized void updateFromLocal(String localPath, String newBootstrap, boolean sync) throws TalrifenUpdateException {
		// Installs resources that are already on the device in localPath, using newBootstrap as
		// the new bootstrap file.
		TalrifenResourceManager rm = TalrifenResourceManager.getInstance();
		String appPath = rm.getAppPath();
		rm.getTmpPath();

		TalrifenResourceManager.Resource resourceInfo = null;
		File resourceInfoFile = new File(appPath, Constant.RESOURCE_INFO_FILE); // 설치된 리소스 파일의 파일 정보 조회
		if (resourceInfoFile.exists()) {
			try {
				resourceInfo = rm.parseResource(resourceInfoFile); // 파일 정보를 해석해서 인스턴스 생성
			}
			catch (Exception e) {
				e.printStackTrace();
				resourceInfo = rm.newResource();
			}
		}
		else {
			resourceInfo = rm.newResource(); // 파일이 없다면 새 인스턴스 생성
		}
		
		if (sync) {
			// outdatedResoures is not cleared first in this branch; its content is whatever
			// remains after the handler's syncFromLocal call.
			updateHandler.syncFromLocal(newBootstrap, outdatedResoures);
		}
		else {
			// Without sync, the selection is rebuilt from the new bootstrap: every resource it
			// lists for this device whose file exists in localPath.
			outdatedResoures.clear();
			
			TalrifenTypeDefinition newTypeDefinition = new TalrifenTypeDefinition();
			try {
				newTypeDefinition.fromBootstrap(new File(newBootstrap));
			}
			catch (JSONException e) {
				e.printStackTrace();
				throw new TalrifenUpdateException(e);
			}
			catch (IOException e) {
				e.printStackTrace();
				throw new TalrifenUpdateException(e);
			}
			
			List<TalrifenUpdateResource> resources = new ArrayList<TalrifenUpdateResource>();
			TalrifenUpdateItem updateItem = newTypeDefinition.getUpdateItem(); // 업데이트 타입 정보 조회
			if (updateItem == null) {
				return;
			}
			resources = updateItem.lookup(osType, deviceType, resources); // 업데이트 가능한 리소스 정보 조회
			
			for (int i = 0; i < resources.size(); i++) { // 업데이트가 필요한 리소스를 목록에 추가
				TalrifenUpdateResource resource = resources.get(i);			
				// Example: if the bootstrap lists a.zip and b.js but only a.zip is in localPath,
				// only a.zip is installed.
				if (new File(localPath, resource.getFile()).exists()) {
					outdatedResoures.add(resource);
				}
			}
		}

		try {
			for (int i = 0; i < outdatedResoures.size(); i++) {
				TalrifenUpdateResource resource = outdatedResoures.get(i);
				try {
					if (resource.isArchived()) {
						// Archives are unpacked in place from localPath and plain files are moved
						// out of it, so nothing is downloaded here.
						extract2(resourceInfo, resource, localPath);
					}
					else {
						copy(resourceInfo, resource, localPath);
					}
				}
				catch (Exception e) {
					e.printStackTrace();
					throw new TalrifenUpdateException(e);
				}
				
				updateHandler.success(resource); // 처리 성공 콜백 호출
			}
			
			try {
				fireUpdateState(new TalrifenUpdateStateEvent(this, TalrifenUpdateStateEvent.StateType.PROCESS, null, 0));
				
				// The new bootstrap file itself is moved to the active bootstrap name.
				File bootstrap = new File(newBootstrap);
				if(bootstrap.exists()) {
					bootstrap.renameTo(new File(TalrifenResourceManager.getInstance().getAppPath(), Constant.BOOTSTRAP_FILENAME));
				}

				fireUpdateState(new TalrifenUpdateStateEvent(this, TalrifenUpdateStateEvent.StateType.PROCESS, null, 10));
				resourceInfo.buildJavaScript2(new File(appPath, Constant.ARCHIVEFILES_JAVASCTIPT_FILE)); // 리소스 파일 정보를 JavaScript로 변환해서 파일로 작성
				
				fireUpdateState(new TalrifenUpdateStateEvent(this, TalrifenUpdateStateEvent.StateType.PROCESS, null, 30));
				resourceInfo.writeTo(new File(appPath, Constant.RESOURCE_INFO_FILE)); // 리소스 파일 정보를 파일로 저장
				
				fireUpdateState(new TalrifenUpdateStateEvent(this, TalrifenUpdateStateEvent.StateType.PROCESS, null, 60));
				// Writes the resource manager's current type definition; newTypeDefinition is used
				// only to choose the resources above.
				TalrifenResourceManager.getInstance().getTypeDefinition().writeTo(
						new File(TalrifenResourceManager.getInstance().getAppPath(), "ArchiveInfo.xml")); // 타입 정보를 xml로 저장
				
				fireUpdateState(new TalrifenUpdateStateEvent(this, TalrifenUpdateStateEvent.StateType.PROCESS, null, 100));
			}
			catch (IOException e) {
				e.printStackTrace();
				throw new TalrifenUpdateException(e);
			}

		}
		finally {
			// Deletes localPath itself, including any files not selected for installation.
			TalrifenUtils.removeFile(localPath);
			TalrifenUtils.changeFilePermission(appPath);
		}
	}
	
	/**
	 * Moves a non-archived file from path into its target folder with renameTo; resourceInfo is
	 * not updated for such files.
	 */
	private void copy(TalrifenResourceManager.Resource resourceInfo, TalrifenUpdateResource resource, String path) 
	throws FileNotFoundException, IOException {
		TalrifenResourceManager rm = TalrifenResourceManager.getInstance();
		String appPath = rm.getAppPath();
		rm.getTmpPath();
		
		String targetPath = null;
		// Theme resources get their own folder named after the resource, for example target
		// "theme" and filename "blue" give appPath/theme/blue; other resources go directly into
		// appPath/targetPath.
		if (resource.isTheme()) {
			targetPath = TalrifenUtils.completePath(appPath, TalrifenUtils.completePath(resource.getTargetPath(), resource.getFilename()));
		}
		else {
			targetPath = TalrifenUtils.completePath(appPath, resource.getTargetPath());
		}
		TalrifenUtils.createDirectory(targetPath);
        //Rootpermission
	    TalrifenUtils.changeFilePermission(targetPath);
		
		File fromFile = new File(path, resource.getFile());
		if(fromFile.exists()) {
			fromFile.renameTo(new File(targetPath, resource.getFile()));
		}
		
	}

	/**
	 * Streaming variant of extract2 that reads the archive sequentially from a file and reports no
	 * progress events.
	 */
	private void extract(TalrifenResourceManager.Resource resourceInfo, TalrifenUpdateResource resource, String path) 
	throws FileNotFoundException, IOException {
		TalrifenResourceManager rm = TalrifenResourceManager.getInstance();
		String appPath = rm.getAppPath();
		rm.getTmpPath();
		
		String targetPath = null;
		if (resource.isTheme()) {
			targetPath = TalrifenUtils.completePath(appPath, TalrifenUtils.completePath(resource.getTargetPath(), resource.getFilename()));
		}
		else {
			targetPath = TalrifenUtils.completePath(appPath, resource.getTargetPath());
		}
		TalrifenUtils.createDirectory(targetPath);
        //Rootpermission
	    TalrifenUtils.changeFilePermission(targetPath);
		
		ZipInputStream in = null;
		
		try {
			in = new ZipInputStream(new FileInputStream(new File(path, resource.getFile())));
			
			// ZipInputStream positions on one entry at a time, and read returns -1 at the end of
			// the current entry, so the inner loop copies exactly one file.
			ZipEntry entry = in.getNextEntry();
			while (entry != null) {
				File file = resolveEntryFile(targetPath, entry.getName());
				if (entry.isDirectory()) {
					TalrifenUtils.createDirectory(file, true);
				}
				else {
					TalrifenUtils.createDirectory(file.getParentFile(), true);
					
					FileOutputStream out = null;
					try {
						out = new FileOutputStream(file);
						byte[] buf = new byte[8192];
						int len = 0;
						while ((len = in.read(buf)) != -1) {
							out.write(buf, 0, len);
						}
					}
					finally {
						if (out != null) {
							out.flush();
							out.close();
						}
					}
					
					// Theme archives record every extracted file with its size; other archives
					// record files only through their include list file, whose lines are appended
					// to resourceInfo.
					if (resource.isTheme()) {
						resourceInfo.newThemeResourceFile(resource.getFile(), entry.getName(), file.length());
					}
					else if (file.getName().equalsIgnoreCase(Constant.INCLUDE_LIST_FILE)) {
						resourceInfo.appendAppFilesFromTextFile(resource.getFile(), file);
					}
				}
				
				entry = in.getNextEntry();
			}
		}
		finally {
			if (in != null) {
				in.closeEntry();
				in.close();
			}
		}
	}
	
	/**
	 * Unpacks the archive named by the resource from folder path into its target folder, recording
	 * files in resourceInfo and firing DECOMPRESS progress events.
	 */
	private void extract2(TalrifenResourceManager.Resource resourceInfo, TalrifenUpdateResource resource, String path) 
	throws FileNotFoundException, IOException {
		TalrifenResourceManager rm = TalrifenResourceManager.getInstance();
		String appPath = rm.getAppPath();
		rm.getTmpPath();
		
		String targetPath = null;
		if (resource.isTheme()) {
			targetPath = TalrifenUtils.completePath(appPath, TalrifenUtils.completePath(resource.getTargetPath(), resource.getFilename()));
		}
		else {
			targetPath = TalrifenUtils.completePath(appPath, resource.getTargetPath());
		}
		TalrifenUtils.createDirectory(targetPath);
		//Rootpermission
		TalrifenUtils.changeFilePermission(targetPath);

		ZipFile zfile = null;
		try {
			zfile = new ZipFile(new File(path, resource.getFile()));
			int status = 0;
			// 전체 엔트리 수에 따라 진행 상태를 알리는 간격을 정한다
			int fsz = 0;
			// fsz is the number of entries between progress events: fewer than 10 entries gives
			// about 2 events, under 50 about 5, under 100 about 10, otherwise about 20; for
			// example 20 entries gives fsz 4 and 110 entries gives fsz 6.
			int tsz = zfile.size();
			if(tsz<10)
				fsz = Math.round(tsz/2f);
			else if(tsz>=10 && tsz<50)
				fsz = Math.round(tsz/5f);
			else if(tsz>=50 && tsz<100)
				fsz = Math.round(tsz/10f);
			else
				fsz = Math.round(tsz/20f);
			fireUpdateState(new TalrifenUpdateStateEvent(this, TalrifenUpdateStateEvent.StateType.DECOMPRESS, resource, 0));
			
			
			Enumeration<? extends ZipEntry> entries = zfile.entries();
			int csz = 0;
			while(entries.hasMoreElements()) {
				ZipEntry entry = entries.nextElement();
				// Rejects entry names that would land outside targetPath before any file is
				// created.
				File file = resolveEntryFile(targetPath, entry.getName());
				if (entry.isDirectory()) {
					TalrifenUtils.createDirectory(file, true);
				}
				else {
					TalrifenUtils.createDirectory(file.getParentFile(), true);
					
					OutputStream out = null;
					InputStream in = null;
					try {
						out = new BufferedOutputStream(new FileOutputStream(file), 8192);
						in = zfile.getInputStream(entry);
						byte[] buf = new byte[8192];
						int len = 0;
						while ((len = in.read(buf)) != -1) {
							out.write(buf, 0, len);
						}
					}
					finally {
						if(in!=null) {
							in.close();
						}
						if (out != null) {
							out.flush();
							out.close();
						}
					}
					
					if (resource.isTheme()) {
						resourceInfo.newThemeResourceFile(resource.getFile(), entry.getName(), file.length());
					}
					else if (file.getName().equalsIgnoreCase(Constant.INCLUDE_LIST_FILE)) {
						resourceInfo.appendAppFilesFromTextFile(resource.getFile(), file);
					}
				}
				// Checked before csz is incremented, so the first event is 0; with 20 entries and
				// fsz 4 events report 0, 20, 40, 60 and 80.
				if(csz%fsz==0) {
					status = (csz*100)/tsz;
					fireUpdateState(new TalrifenUpdateStateEvent(this, TalrifenUpdateStateEvent.StateType.DECOMPRESS, resource, status));
				} 
				csz++;
			}
			
			// csz stays below tsz inside the loop, so status never reaches 100 there and this
			// closing 100 event is always sent, even for an empty archive.
			if(status<100) {
				fireUpdateState(new TalrifenUpdateStateEvent(this, TalrifenUpdateStateEvent.StateType.DECOMPRESS, resource, 100));
			}
		}
		finally {
			if (zfile != null) {
				zfile.close();
			}
		}
	}
	
	/**
	 * Same as extract but reads the archive from assets/archive through the AssetManager, with a
	 * DECOMPRESS event only at 0 and 100.
	 */
	private void extract3(TalrifenResourceManager.Resource resourceInfo, TalrifenUpdateResource resource) 
	throws FileNotFoundException, IOException {
		TalrifenResourceManager rm = TalrifenResourceManager.getInstance();
		String appPath = rm.getAppPath();
		rm.getTmpPath();
		
		AssetManager assetmanager = rm.getAssetManager();
		String targetPath = null;
		if (resource.isTheme()) {
			targetPath = TalrifenUtils.completePath(appPath, TalrifenUtils.completePath(resource.getTargetPath(), resource.getFilename()));
		}
		else {
			targetPath = TalrifenUtils.completePath(appPath, resource.getTargetPath());
		}
		TalrifenUtils.createDirectory(targetPath);
		//Rootpermission
		TalrifenUtils.changeFilePermission(targetPath);
		
		ZipInputStream in = null;
		
		try {
			in = new ZipInputStream(assetmanager.open("archive/"+resource.getFile()));
			
			//assets/archive 폴더 하위 파일
			fireUpdateState(new TalrifenUpdateStateEvent(this, TalrifenUpdateStateEvent.StateType.DECOMPRESS, resource, 0));
			
			// Each getNextEntry call closes the previous entry and moves the stream to the next
			// one.
			ZipEntry entry = in.getNextEntry();
			while (entry != null) {
				File file = resolveEntryFile(targetPath, entry.getName());
				if (entry.isDirectory()) {
					TalrifenUtils.createDirectory(file, true);
				}
				else {
					TalrifenUtils.createDirectory(file.getParentFile(), true);
					
					FileOutputStream out = null;
					try {
						out = new FileOutputStream(file);
						byte[] buf = new byte[8192];
						int len = 0;
						while ((len = in.read(buf)) != -1) {
							out.write(buf, 0, len);
						}
					}
					finally {
						if (out != null) {
							out.flush();
							out.close();
						}
					}
					
					if (resource.isTheme()) {
						resourceInfo.newThemeResourceFile(resource.getFile(), entry.getName(), file.length());
					}
					else if (file.getName().equalsIgnoreCase(Constant.INCLUDE_LIST_FILE)) {
						resourceInfo.appendAppFilesFromTextFile(resource.getFile(), file);
					}
				}
				
				entry = in.getNextEntry();
			}
			// Sent only when every entry was read; an exception skips it and leaves the stream
			// closed by the finally block.
			fireUpdateState(new TalrifenUpdateStateEvent(this, TalrifenUpdateStateEvent.StateType.DECOMPRESS, resource, 100));
		}
		finally {
			if (in != null) {
				in.closeEntry();
				in.close();
			}
		}
	}
	
	/**
	 * Canonicalizes both paths so that ".." segments and symbolic links are resolved before the
	 * containment check.
	 */
	private static File resolveEntryFile(String targetPath, String entryName) throws IOException {
		File base = new File(targetPath).getCanonicalFile();
		File resolved = new File(base, entryName).getCanonicalFile();
		String basePath = base.getPath();
		// The trailing separator keeps a sibling such as /app/res2 from passing the prefix test
		// for /app/res.
		if (!basePath.endsWith(File.separator)) {
			basePath += File.separator;
		}
		// Example: target /app/res with entry "../x.js" resolves to /app/x.js, which does not
		// start with "/app/res/", so an IOException aborts the extraction.
		if (!resolved.equals(base) && !resolved.getPath().startsWith(basePath)) {
			throw new IOException("Zip entry is outside of the target directory: " + entryName);
		}
		// The returned File is built from the original, non-canonical path strings; only the check
		// uses the canonical form.
		return new File(targetPath, entryName);
	}
	
	@SuppressWarnings("unused")
	private void modifyStartupFile(File file) throws IOException {
		File tempFile = new File(file.getParent(), "~" + file.getName());
		String tmp = null;
		BufferedReader reader = null;
		PrintWriter writer = null;
		
		try {
			reader = new BufferedReader(new InputStreamReader(new FileInputStream(file)), 8192);
			writer = new PrintWriter(new BufferedWriter(new OutputStreamWriter(new FileOutputStream(tempFile))));
			
			while ((tmp = reader.readLine()) != null) {
				// Empty lines are dropped from the output rather than copied.
				if (tmp != null && tmp.length() > 0) {
					if (tmp.indexOf(Constant.LOCAL_PATH_MARK) >= 0) {
						// replaceAll treats LOCAL_PATH_MARK as a regular expression, so any regex
						// metacharacters in it take effect.
						tmp = tmp.replaceAll(Constant.LOCAL_PATH_MARK, "./");
					}
					writer.println(tmp);
				}
			}
		}
		finally {
			if (reader != null) {
				reader.close();
			}
			if (writer != null) {
				writer.flush();
				writer.close();
			}
		}
		
		// The original is removed first because renameTo onto an existing file can fail on some
		// file systems.
		TalrifenUtils.removeFile(file);
		tempFile.renameTo(file);
	}
}
