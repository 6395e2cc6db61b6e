/*
 * Works out which update resources need downloading and then downloads them over HTTP. Each sync
 * variant first fires a SYNCHRONIZE event at 0 and always fires it again at 100 in its finally
 * block. It loads the installed type definition from the archive info file, if one exists, and a
 * new definition from a URL, a local file or a bundled asset. It registers the new definition with
 * TalrifenResourceManager and appends each resource that is new or has a higher version to the
 * caller's list. download then fetches one resource at a time with optional retries and reports
 * DOWNLOAD progress events while it writes the file under the target directory.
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
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.ParserConfigurationException;

import org.json.JSONException;
import org.xml.sax.SAXException;

public class TalrifenDefaultUpdateHandler implements TalrifenUpdateHandler {
	private static final String LOG_TAG = "TalrifenDefaultUpdateHandler";

	/**
	 * Timeout in seconds, multiplied by 1000 for both the connect and read timeouts; sync replaces
	 * the default of 30 with the installed definition's update item timeout.
	 */
	protected int timeout = 30;

	protected TalrifenTypeDefinition currentTypeDefinition;
	protected TalrifenTypeDefinition newTypeDefinition;

	@Override
	public void setTimeout(int timeout) {
		this.timeout = timeout;
	}

	/**
	 * Compares dot-separated versions segment by segment and returns true only when newVersion is
	 * strictly higher. For example, "1.2.3" against "1.3.0" gives true at the second segment (3 >
	 * 2), and equal versions give false. A null current version counts as outdated, and a null new
	 * version never does.
	 */
	protected boolean isOutdated(String currentVersion, String newVersion) {
		if(currentVersion == null) {
			return true;
		}

		if(newVersion == null) {
			return false;
		}

		// The dot is escaped because split takes a regex; an unescaped "." would match every
		// character.
		String[] cverStr = currentVersion.split("\\.");
		String[] nverStr = newVersion.split("\\.");

		// Versions with different segment counts, such as "1.2" and "1.2.0", are treated as not
		// outdated rather than padded.
		if(cverStr.length != nverStr.length) {
			return false;
		}

		for(int i = 0; i < cverStr.length; i++) {
			int cver = 0;
			int nver = 0;

			String currentStr = cverStr[i].toString();
			String newStr = nverStr[i].toString();

			// A segment that is not an integer stays 0, so "1.a" against "1.1" compares 0 with 1
			// and reports outdated.
			try {
				cver = Integer.parseInt(currentStr);
			} catch(NumberFormatException e) {}

			try {
				nver = Integer.parseInt(newStr);
			} catch(NumberFormatException e) {}

			if(nver > cver) {
				return true;
			} else if(nver < cver) {
				return false;
			}
		}

		return false;
	}

	@Override
	public List<TalrifenUpdateResource> sync(String updateURL, List<TalrifenUpdateResource> resources) throws TalrifenUpdateException {
		TalrifenTypeDefinition currentTypeDefinition = new TalrifenTypeDefinition();
		TalrifenTypeDefinition newTypeDefinition = new TalrifenTypeDefinition();

		HttpURLConnection conn = null;

		try {
			// The matching 100 event is fired in finally, so listeners always see the phase end,
			// even when an exception is rethrown.
			TalrifenUpdateManager.getInstance().fireUpdateState(new TalrifenUpdateStateEvent(this, StateType.SYNCHRONIZE, null, 0));

			if(TalrifenResourceManager.getInstance().existArchiveInfo()) {
				currentTypeDefinition.load(new File(TalrifenResourceManager.getInstance().getArchiveInfoPath()));
			}
			// The installed definition's timeout governs the request for the new one; without an
			// installed definition the current field value is used.
			if(currentTypeDefinition.getUpdateItem() != null) {
				this.setTimeout(currentTypeDefinition.getUpdateItem().getTimeout());
			}
			URL url = new URL(updateURL);
			conn = (HttpURLConnection) url.openConnection();
			conn.addRequestProperty("Cache-Control", "no-cache"); // 단말에서 파일이 캐싱되지 않도록 함
			conn.setConnectTimeout(timeout * 1000);
			conn.setReadTimeout(timeout * 1000);
			conn.connect();

			// The definition is parsed straight from the response stream, so the connection must
			// stay open until load returns.
			newTypeDefinition.load(conn.getInputStream());
			conn.disconnect();

			// The new definition is registered before the diff, so it is in place even if the
			// comparison below adds nothing.
			TalrifenResourceManager.getInstance().setTypeDefinition(newTypeDefinition);

			List<TalrifenUpdateResource> currentResources = new ArrayList<TalrifenUpdateResource>();

			// lookup filters resources by the manager's OS type and device type; a definition
			// without an update item contributes an empty list.
			if(currentTypeDefinition.getUpdateItem() != null) {
				currentResources = currentTypeDefinition.getUpdateItem().lookup(TalrifenUpdateManager.getInstance().getOsType(), TalrifenUpdateManager.getInstance().getDeviceType(), currentResources);
			}

			List<TalrifenUpdateResource> newResources = new ArrayList<TalrifenUpdateResource>();
			if(newTypeDefinition.getUpdateItem() != null) {
				newResources = newTypeDefinition.getUpdateItem().lookup(TalrifenUpdateManager.getInstance().getOsType(), TalrifenUpdateManager.getInstance().getDeviceType(), newResources);
			}

			// Resources are matched by file name only, with a nested linear scan over the
			// installed list.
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

				// A file that is not installed is always queued; an installed one is queued only
				// when isOutdated reports a higher version.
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
		} finally {
			// This runs on the error paths too, where the disconnect inside the try was never
			// reached.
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
			newTypeDefinition.load(new File(local));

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
		} finally {
			TalrifenUpdateManager.getInstance().fireUpdateState(new TalrifenUpdateStateEvent(this, StateType.SYNCHRONIZE, null, 100));
		}

		return resources;
	}

	@Override
	public List<TalrifenUpdateResource> syncFromAsset(String bootstrapName,List<TalrifenUpdateResource> resources) throws TalrifenUpdateException{
		TalrifenTypeDefinition currentTypeDefinition = new TalrifenTypeDefinition();
		TalrifenTypeDefinition newTypeDefinition = new TalrifenTypeDefinition();
		InputStream in = null;
		FileOutputStream bout = null;

		try {
			TalrifenUpdateManager.getInstance().fireUpdateState(new TalrifenUpdateStateEvent(this, StateType.SYNCHRONIZE, null, 0));

			if(TalrifenResourceManager.getInstance().existArchiveInfo()) {
				currentTypeDefinition.load(new File(TalrifenResourceManager.getInstance().getArchiveInfoPath()));
			}

			in = TalrifenResourceManager.getInstance().getAssetManager().open("archive/" + Constant.BOOTSTRAP_ANDROID_FILENAME);
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			int readSize = 0;
			int totalReadSize = 0;

			// mkdir creates only the last directory level, so the app path's parent must already
			// exist.
			File appDir = new File(TalrifenResourceManager.getInstance().getAppPath());
			if(appDir.exists() == false) {
				appDir.mkdir();
			}

			File bootstrap = new File(appDir, Constant.BOOTSTRAP_TEMPORARY_FILENAME);
			bootstrap.createNewFile();

			bout = new FileOutputStream(bootstrap);

			byte[] buff = new byte[8192];

			// Each chunk goes both to the in-memory buffer, which is parsed below, and to the
			// temporary file on disk.
			while((readSize = in.read(buff)) != -1) {
				totalReadSize += readSize;
				out.write(buff, 0, readSize);
				bout.write(buff, 0, readSize);
			}

			bout.flush();
			bout.close();

			// The copied bytes are decoded as UTF-8 and parsed by fromBootstrap; a JSONException
			// from it is wrapped like the I/O and XML failures.
			newTypeDefinition.fromBootstrap(new String(out.toByteArray(), "utf-8"));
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
						Log.i("", currentResources.get(j).getFile() + " currentVersion = "+ currentResource.getVersion()+" newVersion = "+ newResource.getVersion());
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
			// The streams are closed here as well, because an exception before the explicit close
			// would otherwise leave them open. A failure while closing is only printed.
			if(in != null) {
				try {
					in.close();
				} catch(IOException e) {
					e.printStackTrace();
				}
			}
			if(bout != null) {
				try {
					bout.close();
				} catch(IOException e) {
					e.printStackTrace();
				}
			}
			TalrifenUpdateManager.getInstance().fireUpdateState(new TalrifenUpdateStateEvent(this, StateType.SYNCHRONIZE, null, 100));
		}
		return resources;
	}

	@Override
	public void success(TalrifenUpdateResource resource) throws TalrifenUpdateException {
		// 필요 시 각 구현 클래스별로 override
	}

	@Override
	public boolean download(TalrifenUpdateResource resource, String path) throws TalrifenUpdateException {
		int retry = resource.getUpdateItem().getRetry();
		if(retry > 0) {
			for(int i = 0; i < retry + 1; i++) {
				try {
					return this.download_internal(resource, path);
				} catch(TalrifenUpdateException e) {
					if(i == retry) {
						throw e;
					}
				}
			}
			return false;
		} else {
			return this.download_internal(resource, path);
		}
	}

	/**
	 * Compares canonical paths, so "..", "." and symbolic links are resolved before the check. The
	 * trailing separator stops a sibling such as "/data/appx" from passing for base "/data/app".
	 */
	private static boolean isInsideDirectory(File base, File file) throws IOException {
		String basePath = base.getCanonicalPath();
		String filePath = file.getCanonicalPath();
		String prefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
		return filePath.startsWith(prefix);
	}

	/**
	 * Downloads resource.getURL() into path/resource.getFile() and fires DOWNLOAD events from 0 to
	 * 100. It returns true on completion and wraps every I/O failure in TalrifenUpdateException,
	 * after closing the stream, the file and the connection.
	 */
	private boolean download_internal(TalrifenUpdateResource resource, String path) throws TalrifenUpdateException {
		InputStream in = null;
		RandomAccessFile random = null;
		HttpURLConnection conn = null;
		String etag = null;

		try {
			TalrifenUpdateManager.getInstance().fireUpdateState(new TalrifenUpdateStateEvent(this, StateType.DOWNLOAD, resource, 0));

			URL url = new URL(resource.getURL());
			conn = (HttpURLConnection) url.openConnection();
			conn.setRequestMethod("GET");
			conn.addRequestProperty("Cache-Control", "no-cache"); // 단말에서 파일이 캐싱되지 않도록 함

			conn.setConnectTimeout(resource.getUpdateItem().getTimeout() * 1000);
			conn.setReadTimeout(resource.getUpdateItem().getTimeout() * 1000);

			conn.connect();

			in = conn.getInputStream();
			// getContentLength returns -1 when the server sends no length, which the step
			// calculation below turns into a step of zero.
			int contentLength = conn.getContentLength();

			conn.getHeaderFields();

			int status = 0;

			// 파일 다운로드시 전체 progress 계산
			long fsz = 0;
			long tsz = contentLength;

			// fsz is the byte step between progress events. For example, 50,000 bytes gives a step
			// of 25,000 (two events) and 300,000 gives 60,000 (five events). For -1,
			// Math.round(-0.5) yields 0, and the loop then skips progress.
			if (tsz < 100000)
				fsz = Math.round(tsz / 2.0);
			else if (tsz >= 100000 && tsz < 500000)
				fsz = Math.round(tsz / 5.0);
			else if (tsz >= 500000 && tsz < 1000000)
				fsz = Math.round(tsz / 10.0);
			else
			{
				// The long division truncates before the conversion to double. For 1,048,576
				// bytes, cnt is 10 and fsz is 104,858, so events come roughly every 100 KB.
				double cnt = tsz / 102400;
				fsz = Math.round(tsz / cnt);

				Log.d("LO", "=====>> download_internal : cnt=" + cnt + "," +
						     " fsz=" + tsz + "," + " fsz=" + fsz);
			}


			TalrifenUtils.createDirectory(path, true);

			Log.d("LO", "=====>> download_internal : path=" + path + "," +
									" tsz=" + tsz + "," + " fsz=" + fsz);

			File file = new File(path, resource.getFile());
			// Rejects resource file names that resolve outside path, such as ones containing
			// "../", before any file is opened.
			if(!isInsideDirectory(new File(path), file)) {
				throw new IOException("Invalid resource file name: " + resource.getFile());
			}

			random = new RandomAccessFile(file, "rw");
			// Writing starts at offset 0 of the file opened in "rw" mode.
			random.seek(0L);

			byte[] buff = new byte[8192];
			int readSize = 0;
			long totalReadSize = 0;
			int ft = 0;

			while((readSize = in.read(buff)) != -1) {
				totalReadSize += readSize;
				random.write(buff, 0, readSize);

				// 파일 다운로드시 전체 progress 계산 (길이를 알 수 없으면 건너뜀)
				if (fsz > 0 && (totalReadSize / fsz) > ft) {
					ft++;

					status = (int)((totalReadSize * 100) / tsz);

					Log.d("LO", "=====>> download_internal : in.read >> readSize=" + readSize + "," +
														   " totalReadSize=" + totalReadSize + "," +
														   " fsz=" + fsz + "," + " (totalReadSize/fsz)=" + (totalReadSize/fsz) + "," +
														   " ft=" + ft);

					Log.d("LO", "=====>> download_internal : in.read >> status=" + status + "," +
														   " tsz=" + tsz);

					TalrifenUpdateManager.getInstance().fireUpdateState(new TalrifenUpdateStateEvent(this, StateType.DOWNLOAD, resource, status));
				}
			}

			// Guarantees a closing 100 event when the last step did not land on exactly 100, or
			// when no progress was reported because the length was unknown.
			if (status < 100)
			{
				TalrifenUpdateManager.getInstance().fireUpdateState(new TalrifenUpdateStateEvent(this, StateType.DOWNLOAD, resource, 100));
			}

			random.close();


			// A short read is only not logged here; the method still returns true below.
			if(contentLength == totalReadSize) {
				Log.d("LO", "완료파일 : " + file.getName());
			}

		} catch(MalformedURLException e) {
			e.printStackTrace();
			throw new TalrifenUpdateException(e);
		} catch(IOException e) {
			e.printStackTrace();
			throw new TalrifenUpdateException(e);
		} finally {
			if(in != null) {
				try {
					in.close();
				} catch(IOException e) {
					e.printStackTrace();
				}
			}

			if(random != null) {
				try {
					random.close();
				} catch(IOException e) {
					e.printStackTrace();
				}
			}

			if(conn != null) {
				conn.disconnect();
			}
		}

		return true;
	}
}
