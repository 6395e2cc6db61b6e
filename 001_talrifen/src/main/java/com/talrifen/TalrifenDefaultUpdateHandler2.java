/*
 * Works out which update resources must be fetched by comparing the resource list of the installed
 * archive info with a newly obtained bootstrap definition. sync downloads the bootstrap from a
 * URL, keeps a copy on disk and parses it from memory, while syncFromLocal parses a local
 * bootstrap file instead. Both then run the same file-name match and version check. Both store the
 * new definition in the resource manager before comparing and append results to the caller's list.
 * Both announce SYNCHRONIZE progress 0 at the start and 100 in finally, so listeners see
 * completion even when an exception is thrown.
 */
package com.talrifen;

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

import javax.net.ssl.HttpsURLConnection;
import javax.xml.parsers.ParserConfigurationException;

import org.json.JSONException;
import org.xml.sax.SAXException;

/*
 * @class TalrifenDefaultUpdateHandler2
 * @brief 업데이트 실행시 설치 여부를 Return하는 구현 클래스 
 */
public class TalrifenDefaultUpdateHandler2 extends TalrifenDefaultUpdateHandler
{
	private static String LOG_TAG = new String("NexacroDefaultUpdateHandler2"); 	
	
	@Override
	public List<TalrifenUpdateResource> sync(String updateURL,List<TalrifenUpdateResource> resources) throws TalrifenUpdateException
	{
		TalrifenTypeDefinition currentTypeDefinition = new TalrifenTypeDefinition();
		TalrifenTypeDefinition newTypeDefinition = new TalrifenTypeDefinition();
		
		HttpURLConnection conn = null;
		
		try
		{
			TalrifenUpdateManager.getInstance().fireUpdateState(new TalrifenUpdateStateEvent(this,
					TalrifenUpdateStateEvent.StateType.SYNCHRONIZE, null, 0));
			
			
			if (TalrifenResourceManager.getInstance().existArchiveInfo() == true)
			{
				currentTypeDefinition.load(new File(TalrifenResourceManager.getInstance().getArchiveInfoPath()));
			}
				
			// The timeout recorded in the installed definition replaces the handler's own before
			// connecting; without an update item the inherited value stays in use.
			if (currentTypeDefinition.getUpdateItem() != null)
				this.setTimeout(currentTypeDefinition.getUpdateItem().getTimeout());
			
			URL url = new URL(updateURL);
			// The HTTPS branch only casts to HttpsURLConnection; both branches leave the same kind
			// of conn, so later code treats them alike.
			if(url.getProtocol().toLowerCase().equals("https")){
				HttpsURLConnection https = (HttpsURLConnection) url.openConnection();
				
				conn = https;
			}else{
				conn = (HttpURLConnection) url.openConnection();
			}
			
			// URLConnection timeouts are in milliseconds, so timeout is taken as seconds: a
			// timeout of 30 gives 30000 ms, and 0 would mean waiting without limit.
			conn.setConnectTimeout(timeout * 1000);
			conn.setReadTimeout(timeout * 1000);
			conn.connect();				
			
			InputStream in = conn.getInputStream();	
						
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			
			// mkdir creates only the last directory level; the temporary bootstrap copy is written
			// inside this folder.
			File appDir = new File(TalrifenResourceManager.getInstance().getAppPath());
			if (appDir.exists() == false)
				appDir.mkdir();
			
			File bootstrap = new File(appDir, Constant.BOOTSTRAP_TEMPORARY_FILENAME);
			bootstrap.createNewFile();
			
			// Each chunk goes both to the in-memory buffer, which is parsed below, and to the
			// temporary bootstrap file; the inner finally closes the file stream even if reading
			// fails.
			FileOutputStream bout = new FileOutputStream(bootstrap);
			try {
						
			byte[] buff = new byte[8192];
			int readSize = 0;
			int totalReadSize = 0;
			
			while ((readSize = in.read(buff)) != -1)
			{
	            totalReadSize += readSize;
			    
	            out.write(buff, 0, readSize);	    	
	            bout.write(buff, 0, readSize);
			}
		    bout.flush();
			} finally {
		    bout.close();		
			}
			
		    // The response bytes are decoded as UTF-8 whatever charset the server declares.
		    newTypeDefinition.fromBootstrap(new String(out.toByteArray(), "utf-8"));
		    
		    conn.disconnect();
		    
		    // The new definition is registered before the comparison, so it is in place even when
		    // nothing turns out to need updating.
		    TalrifenResourceManager.getInstance().setTypeDefinition(newTypeDefinition);
					    
		    // compare between local and updateserver on server
		    List<TalrifenUpdateResource> currentResources = new ArrayList<TalrifenUpdateResource>();
			// With no installed update item, currentResources stays empty and every resource of
			// the new definition is reported; lookup appends into the list passed in and returns
			// it.
			if (currentTypeDefinition.getUpdateItem() != null)
				currentResources = currentTypeDefinition.getUpdateItem().lookup(
								TalrifenUpdateManager.getInstance().getOsType(), 
								TalrifenUpdateManager.getInstance().getDeviceType(), 
								currentResources);
			
			List<TalrifenUpdateResource> newResources = new ArrayList<TalrifenUpdateResource>();
			if (newTypeDefinition.getUpdateItem() != null)
				newResources = newTypeDefinition.getUpdateItem().lookup(
								TalrifenUpdateManager.getInstance().getOsType(), 
								TalrifenUpdateManager.getInstance().getDeviceType(),
								newResources);
			
			
			// Matching is by file name and the first match wins. Example: installed a.js and b.js,
			// new a.js and c.js. c.js is added as absent locally, a.js only if isOutdated(current,
			// new) returns true, and b.js, present only locally, is never reported.
			for(int i=0; i<newResources.size(); i++){
				TalrifenUpdateResource newResource = newResources.get(i);
				TalrifenUpdateResource currentResource = null;
				
				for(int j=0; j<currentResources.size(); j++){
					if(newResource.getFile().equals(currentResources.get(j).getFile())){
						currentResource = currentResources.get(j);
						Log.i(LOG_TAG, currentResources.get(j).getFile()+" currentVersion = "+currentResource.getVersion() +" newVersion = "+newResource.getVersion());
						break;
					}
				}
				
				if(currentResource == null){    // resource not present locally
					resources.add(newResource);
					
				}else{
					if(isOutdated(currentResource.getVersion(), newResource.getVersion())){
						resources.add(newResource);
					}
				}
			}
		}
		catch (IOException e)
		{
			// Each checked failure is printed and rethrown wrapped in TalrifenUpdateException,
			// whose cause constructor also hands a shortened message to the update manager.
			e.printStackTrace();
			
			throw new TalrifenUpdateException(e);
		}
		catch (ParserConfigurationException e) 
		{
        	e.printStackTrace();
        	
        	throw new TalrifenUpdateException(e);				
		} 
		catch (SAXException e) 
		{
        	e.printStackTrace();
        	
        	throw new TalrifenUpdateException(e);				
		} 
		catch (JSONException e) 
		{
        	e.printStackTrace();
        	
        	throw new TalrifenUpdateException(e);				
		}finally
		{
			// Disconnecting here also covers failures that happen before the disconnect on the
			// success path.
			if (conn != null)
				conn.disconnect();
			
			TalrifenUpdateManager.getInstance().fireUpdateState(new TalrifenUpdateStateEvent(this,
					TalrifenUpdateStateEvent.StateType.SYNCHRONIZE, null, 100));
		}
		
		// The returned list is the same object the caller passed in, now with any additions at its
		// end.
		return resources;
	}
	
	/**
	 * Same flow as sync without networking: local is the path of a bootstrap file parsed directly,
	 * and no timeout is applied and no temporary copy is written.
	 */
	@Override
	public List<TalrifenUpdateResource> syncFromLocal(String local,List<TalrifenUpdateResource> resources) throws TalrifenUpdateException 
	{
		TalrifenTypeDefinition currentTypeDefinition = new TalrifenTypeDefinition();
		TalrifenTypeDefinition newTypeDefinition = new TalrifenTypeDefinition();
		
		try
		{
			TalrifenUpdateManager.getInstance().fireUpdateState(new TalrifenUpdateStateEvent(this,
					TalrifenUpdateStateEvent.StateType.SYNCHRONIZE, null, 0));
			
			if (TalrifenResourceManager.getInstance().existArchiveInfo() == true)
				currentTypeDefinition.load(new File(TalrifenResourceManager.getInstance().getArchiveInfoPath()));
			
			newTypeDefinition.fromBootstrap(new File(local));
			    
			TalrifenResourceManager.getInstance().setTypeDefinition(newTypeDefinition);
						    
		    List<TalrifenUpdateResource> currentResources = new ArrayList<TalrifenUpdateResource>();
			if (currentTypeDefinition.getUpdateItem() != null)
				currentResources = currentTypeDefinition.getUpdateItem().lookup(
								TalrifenUpdateManager.getInstance().getOsType(), 
								TalrifenUpdateManager.getInstance().getDeviceType(), 
								currentResources);
			
			List<TalrifenUpdateResource> newResources = new ArrayList<TalrifenUpdateResource>();
			if (newTypeDefinition.getUpdateItem() != null)
				newResources = newTypeDefinition.getUpdateItem().lookup(
								TalrifenUpdateManager.getInstance().getOsType(), 
								TalrifenUpdateManager.getInstance().getDeviceType(),
								newResources);
			
			
			for(int i=0; i<newResources.size(); i++){
				TalrifenUpdateResource newResource = newResources.get(i);
				TalrifenUpdateResource currentResource = null;
				
				for(int j=0; j<currentResources.size(); j++){
					if(newResource.getFile().equals(currentResources.get(j).getFile())){
						currentResource = currentResources.get(j);
						Log.i(LOG_TAG, currentResources.get(j).getFile()+" currentVersion = "+currentResource.getVersion() +" newVersion = "+newResource.getVersion());
						break;
					}
				}
				
				if(currentResource == null){    // resource not present locally
					resources.add(newResource);
					
				}else{
					if(isOutdated(currentResource.getVersion(), newResource.getVersion())){
						resources.add(newResource);
					}
				}
			}
		}
		catch (IOException e)
		{
			e.printStackTrace();
			
			throw new TalrifenUpdateException(e);
		}
		catch (ParserConfigurationException e) 
		{
        	e.printStackTrace();
        	
        	throw new TalrifenUpdateException(e);				
		} 
		catch (SAXException e) 
		{
        	e.printStackTrace();
        	
        	throw new TalrifenUpdateException(e);				
		} 
		catch (JSONException e) 
		{
        	e.printStackTrace();
        	
        	throw new TalrifenUpdateException(e);				
		}finally{
			TalrifenUpdateManager.getInstance().fireUpdateState(new TalrifenUpdateStateEvent(this,
					TalrifenUpdateStateEvent.StateType.SYNCHRONIZE, null, 100));
		}
		
		return resources;
	}
}
