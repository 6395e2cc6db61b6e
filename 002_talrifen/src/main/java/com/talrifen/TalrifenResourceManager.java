package com.talrifen;

import android.app.UiModeManager;
import android.content.Context;
import android.content.res.AssetManager;
import android.content.res.Configuration;
import android.content.res.XmlResourceParser;
import android.os.Environment;

import com.talrifen.util.Constant;
import com.talrifen.util.Log;

import org.json.JSONException;
import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

/**
 * Process-wide holder of the app's config (res/xml/talrifen_config.xml), its folders, the URLs it
 * starts from and the installed type definition. The first createInstance wins.
 */
public class TalrifenResourceManager {
	private static final String LOG_TAG = "TalrifenResourceManager";
	private static final String CONFIG_RESOURCE = "talrifen_config";
	private static final String APP_DIRNAME = "TALRIFEN";
	private static final String TMP_DIRNAME = "talrifen_tmp";
	private static final String ARCHIVE_INFO_FILE = "ArchiveInfo.xml";

	private static TalrifenResourceManager instance = null;

	private final Context context;
	private final TalrifenConfig config = new TalrifenConfig();
	private TalrifenTypeDefinition typeDefinition = new TalrifenTypeDefinition();
	private String startupURL = null;
	private String projectURL = null;
	private String startupFilename = null;
	private String bootstrapURL = null;
	private String updateURL = null;

	private TalrifenResourceManager(Context context) {
		this.context = context;
		int id = context.getResources().getIdentifier(CONFIG_RESOURCE, "xml", context.getPackageName());
		if (id != 0) {
			XmlResourceParser parser = context.getResources().getXml(id);
			try {
				config.load(parser);
			} catch (Exception e) {
				Log.e(LOG_TAG, "talrifen_config could not be read.", e);
			} finally {
				parser.close();
			}
		}
	}

	public static synchronized TalrifenResourceManager createInstance(Context context) {
		if (instance == null) {
			instance = new TalrifenResourceManager(context.getApplicationContext());
		}
		return instance;
	}

	public static TalrifenResourceManager getInstance() {
		return instance;
	}

	public static TalrifenResourceManager getInstance(Context context) {
		return createInstance(context);
	}

	public TalrifenConfig getConfig() {
		return config;
	}

	/**
	 * Resource id for one of the numeric ids of Constant (LAYOUT_TALRIFEN_TYPE ...
	 * TALRIFEN_LAYOUT); 0 when the app ships no such resource.
	 */
	public int getResourceID(int id, String defType) {
		String name;
		switch (id) {
		case Constant.LAYOUT_TALRIFEN_TYPE:
			name = "talrifen_app";
			break;
		case Constant.LOADING_PLEASE_WAIT:
			name = "loading_please_wait";
			break;
		case Constant.TALRIFEN_LAYOUT:
			name = "talrifen_layout";
			break;
		default:
			name = "ids_string" + id;
			break;
		}
		return context.getResources().getIdentifier(name, defType, context.getPackageName());
	}

	public AssetManager getAssetManager() {
		return context.getAssets();
	}

	/** The installed app's folder (%USERAPP%), with a trailing separator. */
	public String getAppPath() {
		return folder(new File(context.getFilesDir(), APP_DIRNAME));
	}

	/** Download folder, removed whole after each install or update. */
	public String getTmpPath() {
		return folder(new File(context.getCacheDir(), TMP_DIRNAME));
	}

	public String getExternalStoragePath() {
		return Environment.getExternalStorageDirectory().getAbsolutePath();
	}

	public String getArchiveInfoPath() {
		return new File(getAppPath(), ARCHIVE_INFO_FILE).getAbsolutePath();
	}

	public boolean existArchiveInfo() {
		return new File(getArchiveInfoPath()).exists();
	}

	/** Whether the APK ships the app's archives in assets/archive. */
	public boolean isExistArchive() {
		try {
			String[] files = context.getAssets().list(Constant.ASSETS_ARCHIVE_DIRNAME);
			return files != null && files.length > 0;
		} catch (IOException e) {
			return false;
		}
	}

	/**
	 * The bootstrap URL set by the launcher; else the bootstrap (start_android.json) beside the
	 * update URL.
	 */
	public String getBootstrapURL() {
		if (bootstrapURL != null) {
			return bootstrapURL;
		}
		String update = getUpdateURL();
		return update != null ? TalrifenUtils.completePath(update, Constant.BOOTSTRAP_ANDROID_FILENAME) : null;
	}

	public void setBootstrapURL(String bootstrapURL) {
		this.bootstrapURL = bootstrapURL;
	}

	/**
	 * The update URL set by the launcher; else the "updateurl" of the installed bootstrap
	 * (start.json), or of the one in the APK's assets before the first install.
	 */
	public String getUpdateURL() {
		if (updateURL != null) {
			return updateURL;
		}
		TalrifenTypeDefinition definition = new TalrifenTypeDefinition();
		try {
			File installed = new File(getAppPath(), Constant.BOOTSTRAP_FILENAME);
			if (installed.exists()) {
				definition.fromBootstrap(installed);
			} else if (isExistArchive()) {
				definition.fromBootstrap(getAssetManager().open(Constant.ASSETS_ARCHIVE_DIRNAME + "/" + Constant.BOOTSTRAP_ANDROID_FILENAME));
			}
		} catch (Exception e) {
			Log.e(LOG_TAG, "bootstrap could not be read.", e);
		}
		return definition.getUpdateItem() != null ? definition.getUpdateItem().getURL() : null;
	}

	public void setUpdateURL(String updateURL) {
		this.updateURL = updateURL;
	}

	/** The folder of the bootstrap URL: where resource files are looked for last. */
	public String getContentsURL() {
		String url = getBootstrapURL();
		if (url == null) {
			return null;
		}
		return url.substring(0, url.lastIndexOf('/') + 1);
	}

	public void setStartupURL(String startupURL) {
		this.startupURL = startupURL;
	}

	public void setProjectURL(String projectURL) {
		this.projectURL = projectURL;
	}

	public void setStartupFilename(String startupFilename) {
		this.startupFilename = startupFilename;
	}

	/** What the engine's loadApplication receives: the start URLs and the app's folder, as JSON. */
	public String getParameterString() {
		JSONObject parameters = new JSONObject();
		try {
			parameters.put("startupurl", startupURL);
			parameters.put("projecturl", projectURL);
			parameters.put("startupfilename", startupFilename);
			parameters.put("bootstrapurl", bootstrapURL);
			parameters.put("apppath", getAppPath());
		} catch (JSONException e) {
			Log.e(LOG_TAG, "parameter string", e);
		}
		return parameters.toString();
	}

	public TalrifenTypeDefinition getTypeDefinition() {
		return typeDefinition;
	}

	public void setTypeDefinition(TalrifenTypeDefinition typeDefinition) {
		this.typeDefinition = typeDefinition;
	}

	/** Reads the installed bootstrap (start.json) into the type definition. */
	public void fromBootstrap() throws JSONException, IOException {
		TalrifenTypeDefinition definition = new TalrifenTypeDefinition();
		definition.fromBootstrap(new File(getAppPath(), Constant.BOOTSTRAP_FILENAME));
		typeDefinition = definition;
	}

	public boolean isTablet() {
		int size = context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
		return size >= Configuration.SCREENLAYOUT_SIZE_LARGE;
	}

	public boolean isTelevision() {
		UiModeManager uiModeManager = (UiModeManager) context.getSystemService(Context.UI_MODE_SERVICE);
		return uiModeManager != null && uiModeManager.getCurrentModeType() == Configuration.UI_MODE_TYPE_TELEVISION;
	}

	public Resource newResource() {
		return new Resource();
	}

	public Resource parseResource(File file) throws Exception {
		Resource resource = new Resource();
		Document document = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(file);
		resource.read(document, Constant.APP_FILES, resource.appFiles);
		resource.read(document, Constant.THEME_FILES, resource.themeFiles);
		return resource;
	}

	private static String folder(File dir) {
		if (!dir.exists() && !dir.mkdirs()) {
			Log.e(LOG_TAG, "cannot create " + dir);
		}
		return dir.getAbsolutePath() + File.separator;
	}

	/**
	 * One file that an archive installed into the app's folder. A listed app file is measured
	 * when the record is written, as its list comes before it in the archive.
	 */
	public static class ResourceFile {
		public final String archiveFile;
		public final String path;
		private final long size;
		private final File file;

		ResourceFile(String archiveFile, String path, long size) {
			this(archiveFile, path, size, null);
		}

		ResourceFile(String archiveFile, String path, long size, File file) {
			this.archiveFile = archiveFile;
			this.path = path;
			this.size = size;
			this.file = file;
		}

		long size() {
			return file != null ? file.length() : size;
		}
	}

	/**
	 * The installed files, by archive: app files (listed in each archive's Include_Files.txt) and
	 * theme files. Saved as resource.xml and handed to the engine as archivefiles.js.
	 */
	public class Resource {
		private final List<ResourceFile> appFiles = new ArrayList<ResourceFile>();
		private final List<ResourceFile> themeFiles = new ArrayList<ResourceFile>();

		public void newThemeResourceFile(String archiveFile, String entryName, long size) {
			put(themeFiles, new ResourceFile(archiveFile, entryName, size));
		}

		/** Registers each line of the archive's include list as an app file of that archive. */
		public void appendAppFilesFromTextFile(String archiveFile, File includeList) throws IOException {
			BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(includeList), "UTF-8"));
			try {
				String line;
				while ((line = reader.readLine()) != null) {
					line = line.trim();
					if (line.length() > 0) {
						put(appFiles, new ResourceFile(archiveFile, line, 0, new File(includeList.getParentFile(), line)));
					}
				}
			} finally {
				reader.close();
			}
		}

		public void writeTo(File file) throws IOException {
			Writer out = new OutputStreamWriter(new FileOutputStream(file), "UTF-8");
			try {
				out.write("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<" + Constant.RESOURCE + ">\n");
				writeFiles(out, Constant.APP_FILES, appFiles);
				writeFiles(out, Constant.THEME_FILES, themeFiles);
				out.write("</" + Constant.RESOURCE + ">\n");
			} finally {
				out.close();
			}
		}

		/** Writes the files as a script that sets one global object, keyed like resource.xml. */
		public void buildJavaScript2(File file) throws IOException {
			JSONObject files = new JSONObject();
			try {
				files.put(Constant.APP_FILES, toJSON(appFiles));
				files.put(Constant.THEME_FILES, toJSON(themeFiles));
			} catch (JSONException e) {
				throw new IOException(e);
			}
			Writer out = new OutputStreamWriter(new FileOutputStream(file), "UTF-8");
			try {
				out.write("var archivefiles = " + files.toString() + ";\n");
			} finally {
				out.close();
			}
		}

		private void put(List<ResourceFile> files, ResourceFile file) {
			for (int i = 0; i < files.size(); i++) {
				if (files.get(i).path.equals(file.path)) {
					files.set(i, file);
					return;
				}
			}
			files.add(file);
		}

		private void read(Document document, String group, List<ResourceFile> files) {
			NodeList groups = document.getElementsByTagName(group);
			for (int g = 0; g < groups.getLength(); g++) {
				NodeList items = ((Element) groups.item(g)).getElementsByTagName(Constant.FILE);
				for (int i = 0; i < items.getLength(); i++) {
					Element item = (Element) items.item(i);
					String size = item.getAttribute(Constant.SIZE);
					files.add(new ResourceFile(item.getAttribute(Constant.ARCHIVE_FILENAME), item.getAttribute(Constant.PATH),
							size.length() > 0 ? Long.parseLong(size) : 0));
				}
			}
		}

		private void writeFiles(Writer out, String group, List<ResourceFile> files) throws IOException {
			out.write("\t<" + group + ">\n");
			for (ResourceFile f : files) {
				out.write("\t\t<" + Constant.FILE + " " + Constant.ARCHIVE_FILENAME + "=\"" + escape(f.archiveFile) + "\" "
						+ Constant.PATH + "=\"" + escape(f.path) + "\" " + Constant.SIZE + "=\"" + f.size() + "\"/>\n");
			}
			out.write("\t</" + group + ">\n");
		}

		private org.json.JSONArray toJSON(List<ResourceFile> files) throws JSONException {
			org.json.JSONArray array = new org.json.JSONArray();
			for (ResourceFile f : files) {
				array.put(new JSONObject().put(Constant.ARCHIVE_FILENAME, f.archiveFile).put(Constant.PATH, f.path)
						.put(Constant.SIZE, f.size()));
			}
			return array;
		}

		private String escape(String s) {
			return s.replace("&", "&amp;").replace("\"", "&quot;").replace("<", "&lt;").replace(">", "&gt;");
		}
	}
}
