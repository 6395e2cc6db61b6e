/*
 * Subclass of TalrifenDefaultUpdateHandler that reads the new type definition in bootstrap form
 * through fromBootstrap instead of load. Its sync downloads the whole response into memory and
 * into the temporary bootstrap file under the app directory. It then runs the same file-name and
 * version diff as the parent, which supplies isOutdated, download and success unchanged.
 */
package com.talrifen;

import com.talrifen.TalrifenUpdateStateEvent.StateType;
import com.talrifen.util.Constant;
import com.talrifen.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.ParserConfigurationException;

import org.json.JSONException;
import org.xml.sax.SAXException;

public class TalrifenDefaultUpdateHandler2 extends TalrifenDefaultUpdateHandler {
	private static String LOG_TAG = new String("NexacroDefaultUpdateHandler2");

	@Override
	public List<TalrifenUpdateResource> sync(String updateURL, List<TalrifenUpdateResource> resources) throws TalrifenUpdateException {
		TalrifenTypeDefinition currentTypeDefinition = new TalrifenTypeDefinition();
		TalrifenTypeDefinition newTypeDefinition = new TalrifenTypeDefinition();

		HttpURLConnection conn = null;

		try {
			TalrifenUpdateManager.getInstance().fireUpdateState(new TalrifenUpdateStateEvent(this, StateType.SYNCHRONIZE, null, 0));

			if(TalrifenResourceManager.getInstance().existArchiveInfo()) {
				currentTypeDefinition.load(new File(TalrifenResourceManager.getInstance().getArchiveInfoPath()));
			}

			if(currentTypeDefinition.getUpdateItem() != null) {
				this.setTimeout(currentTypeDefinition.getUpdateItem().getTimeout());
			}

			URL url = new URL(updateURL);
			conn = (HttpURLConnection)url.openConnection();
			// Only the timeouts are set here; unlike the parent's sync, no Cache-Control request
			// header is added.
			conn.setConnectTimeout(timeout * 1000);
			conn.setReadTimeout(timeout * 1000);
			conn.connect();

			InputStream in = conn.getInputStream();
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			int readSize = 0;
			int totalReadSize = 0;

			// The app directory is created one level deep if missing, so the temporary bootstrap
			// file can be created inside it.
			File appDir = new File(TalrifenResourceManager.getInstance().getAppPath());
			if(appDir.exists() == false)
			{
				appDir.mkdir();
			}

			File bootstrap = new File(appDir, Constant.BOOTSTRAP_TEMPORARY_FILENAME);
			bootstrap.createNewFile();

			FileOutputStream bout = new FileOutputStream(bootstrap);
			// The inner finally closes the file stream even when reading the response fails,
			// before the outer catch wraps the exception.
			try {
	  
	        byte[] buff = new byte[8192];
	        
	        while((readSize = in.read(buff)) != -1) {
	            totalReadSize += readSize;
	            out.write(buff, 0, readSize);
	            bout.write(buff, 0, readSize);
	        }
	        
	        // 파일 정리
	        bout.flush();
			} finally {
	        bout.close();
			}

			// Parsing starts only after the full body has been read, and the bytes are decoded as
			// UTF-8. The connection is released right after, because the definition no longer
			// needs the stream.
			newTypeDefinition.fromBootstrap(new String(out.toByteArray(), "utf-8"));
			conn.disconnect();

			TalrifenResourceManager.getInstance().setTypeDefinition(newTypeDefinition);


			List<TalrifenUpdateResource> currentResources = new ArrayList<TalrifenUpdateResource>();

			if(currentTypeDefinition.getUpdateItem() != null) {
				currentResources = currentTypeDefinition.getUpdateItem().lookup(TalrifenUpdateManager.getInstance().getOsType(), TalrifenUpdateManager.getInstance().getDeviceType(), currentResources);
			}

			List<TalrifenUpdateResource> newResources = new ArrayList<TalrifenUpdateResource>();

			if(newTypeDefinition.getUpdateItem() != null) {
				newResources = newTypeDefinition.getUpdateItem().lookup(TalrifenUpdateManager.getInstance().getOsType(), TalrifenUpdateManager.getInstance().getDeviceType(), newResources);
			}

			// The diff matches the parent's: unknown file names are always queued, and known ones
			// only when isOutdated finds a higher version.
			for(int i = 0; i < newResources.size(); i++) {
				TalrifenUpdateResource newResource = newResources.get(i);
				TalrifenUpdateResource currentResource = null;

				for(int j = 0; j < currentResources.size(); j++) {
					if(newResource.getFile().equals(currentResources.get(j).getFile())) {
						currentResource = currentResources.get(j);
						Log.i(LOG_TAG, currentResources.get(j).getFile() + " currentVersion = "+ currentResource.getVersion()+" newVersion = "+ newResource.getVersion());
						break;
					}
				}

				if(currentResource == null) {
					resources.add(newResource);
				} else {
					if(this.isOutdated(currentResource.getVersion(), newResource.getVersion())) {
						resources.add(newResource);
					}
				}
			}
		} catch(IOException e) {
			e.printStackTrace();
			throw new TalrifenUpdateException(e);
		} catch(ParserConfigurationException e) {
			e.printStackTrace();
			throw new TalrifenUpdateException(e);
		} catch(SAXException e) {
			e.printStackTrace();
			throw new TalrifenUpdateException(e);
		} catch(JSONException e){
			e.printStackTrace();
			throw new TalrifenUpdateException(e);
		} finally {
			if(conn != null) {
				conn.disconnect();
			}

			TalrifenUpdateManager.getInstance().fireUpdateState(new TalrifenUpdateStateEvent(this, StateType.SYNCHRONIZE, null, 100));
		}

		return resources;
	}

	@Override
	public List<TalrifenUpdateResource> syncFromLocal(String local, List<TalrifenUpdateResource> resources) throws TalrifenUpdateException {
		TalrifenTypeDefinition currentTypeDefinition = new TalrifenTypeDefinition();
		TalrifenTypeDefinition newTypeDefinition = new TalrifenTypeDefinition();

		try {
			TalrifenUpdateManager.getInstance().fireUpdateState(new TalrifenUpdateStateEvent(this, StateType.SYNCHRONIZE, null, 0));

			if(TalrifenResourceManager.getInstance().existArchiveInfo()) {
				currentTypeDefinition.load(new File(TalrifenResourceManager.getInstance().getArchiveInfoPath()));
			}

			newTypeDefinition.fromBootstrap(new File(local));

			TalrifenResourceManager.getInstance().setTypeDefinition(newTypeDefinition);

			List<TalrifenUpdateResource> currentResources = new ArrayList<TalrifenUpdateResource>();

			if(currentTypeDefinition.getUpdateItem() != null) {
				currentResources = currentTypeDefinition.getUpdateItem().lookup(TalrifenUpdateManager.getInstance().getOsType(), TalrifenUpdateManager.getInstance().getDeviceType(), currentResources);
			}

			List<TalrifenUpdateResource> newResources = new ArrayList<TalrifenUpdateResource>();

			if(newTypeDefinition.getUpdateItem() != null) {
				newResources = newTypeDefinition.getUpdateItem().lookup(TalrifenUpdateManager.getInstance().getOsType(), TalrifenUpdateManager.getInstance().getDeviceType(), newResources);
			}

			for(int i = 0; i < newResources.size(); i++) {
				TalrifenUpdateResource newResource = newResources.get(i);
				TalrifenUpdateResource currentResource = null;

				for(int j = 0; j < currentResources.size(); j++) {
					if(newResource.getFile().equals(currentResources.get(j).getFile())) {
						currentResource = currentResources.get(j);
						Log.i(LOG_TAG, currentResources.get(j).getFile() + " currentVersion = "+ currentResource.getVersion()+" newVersion = "+ newResource.getVersion());
						break;
					}
				}

				if(currentResource == null) {
					resources.add(newResource);
				} else {
					if(this.isOutdated(currentResource.getVersion(), newResource.getVersion())) {
						resources.add(newResource);
					}
				}
			}
		} catch(IOException e) {
			e.printStackTrace();
			throw new TalrifenUpdateException(e);
		} catch(ParserConfigurationException e) {
			e.printStackTrace();
			throw new TalrifenUpdateException(e);
		} catch(SAXException e) {
			e.printStackTrace();
			throw new TalrifenUpdateException(e);
		} catch(JSONException e){
			e.printStackTrace();
			throw new TalrifenUpdateException(e);
		} finally {
			TalrifenUpdateManager.getInstance().fireUpdateState(new TalrifenUpdateStateEvent(this, StateType.SYNCHRONIZE, null, 100));
		}

		return resources;
	}
}
