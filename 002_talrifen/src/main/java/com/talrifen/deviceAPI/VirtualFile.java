/*
 * Exposes file and directory operations to a script layer through device events. `execute` maps a
 * method name and its "params" object to an async* method. Each async* method resolves a relative
 * path under a root from `getEnvironmentPath` and rejects targets outside that root with
 * `isWithinBase`. It then reports back as "_onsuccess" or "_onerror" through
 * `Native.SendDeviceEvent`. One open file at a time is held in `raf`, together with the shared
 * mode, offset, cached size and lock. `open` must therefore come before `read`, `readLine`,
 * `seek`, `write` and `close`, and opening again closes the previous file. `sucessCheck` turns a
 * method code and a success flag into the event, and on open and close it also updates the shared
 * open state.
 */
package com.talrifen.deviceAPI;

import android.content.Intent;
import android.net.Uri;
import android.os.Environment;

import com.talrifen.Native;
import com.talrifen.plugin.TalrifenPlugin;
import com.talrifen.util.Log;

import java.io.EOFException;
import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.lang.reflect.Method;
import java.net.SocketException;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class VirtualFile extends TalrifenPlugin {
	private static String LOG_TAG = "VirtualFile";

	/**
	 * Open options arrive as decimal number strings and are tested as bit flags, so "257" means
	 * text plus read. `OPENREADWRITE` holds both the read and the write bit, which is why
	 * `asyncOpen` tests it before either single bit.
	 */
	private static final String OPENREAD = "1";
	private static final String OPENWRITE = "2";
	private static final String OPENREADWRITE = "3";
	private static final String OPENAPPEND = "16";
	private static final String OPENCREATE = "4096";
	private static final String OPENTEXT = "256";
	private static final String OPENBINARY = "512";

	/**
	 * Sent as the "errorcode" field of an "_onerror" event.
	 */
	private final String IOExceptionErrorCode = "1101";
	private final String PermissionDeniedErrorCode = "1102";
	private final String IrregularExpressionErrorCode = "1103";
	private final String CannotRemovedErrorCode = "1104";
	private final String DoesNotExist = "1105";
	private final String ExistFile = "1106";

	/**
	 * Each value doubles as a case label in `sucessCheck` and as the "reason" field sent by
	 * `onsuccess`.
	 */
	private static final int OPEN_METHOD = 1;
	private static final int CLOSE_METHOD = 2;
	private static final int READ_METHOD = 3;
	private static final int READLINE_METHOD = 4;
	private static final int SEEK_METHOD = 5;
	private static final int WRITE_METHOD = 6;
	private static final int REMOVE_METHOD = 7;
	private static final int GETFILELIST_METHOD = 8;
	private static final int GETFILESIZE_METHOD = 9;
	private static final int ISEXIST_METHOD = 10;
	private static final int CREATEDIRECTORY_METHOD = 11;
	private static final int DELETEDIRECTORY_METHOD = 12;
	private static final int RENAMEDIRECTORY_METHOD = 13;

	/**
	 * Applied to the hex-parsed constOption string. `FINDCASELESS` is an extra bit, and the
	 * remaining low bits are compared by equality, since `FINDDIRECTORYONLY` (3) is not a single
	 * bit. For example, "13" gives 0x13: case-insensitive, directories only.
	 */
	private final int FINDALL = 0x00000001;
	private final int FINDFILEONLY = 0x00000002;
	private final int FINDDIRECTORYONLY = 0x00000003;
	private final int FINDCASELESS = 0x00000010;

	/**
	 * Decides whether `onsuccess` puts data into "textdata" or "binarydata". It is set only by
	 * `asyncOpen`, so it also shapes success events of later calls that open nothing.
	 */
	private String m_strOptionTextorBinary = OPENTEXT;
	private String m_strFullpath;
	public String m_strErrorMsg = "";
	private String m_strFileMode;
	private String m_strOpenPath;

	/**
	 * Origin values compared against nOption in `asyncSeek`.
	 */
	private long mseekBegin = 0;
	private long mseekCurrent = 1;
	private long mseekEnd = 2;

	/**
	 * Cached length of the open file, -1 until the first open. It is refreshed at open and after
	 * each write, and read and seek clamp against it rather than calling `raf.length()`.
	 */
	private long m_fileSize = -1;

	/**
	 * Mirrors the file pointer after each read, readLine, seek and write. A value of 0 makes the
	 * next `asyncRead` run the BOM check again.
	 */
	private long mCurrentOffset = 0;

	/**
	 * Set by `sucessCheck` when an open succeeds, and cleared by close, `failOpen` and a reopen.
	 * While set, `asyncGetFileSize` reports the open file's cached size instead of looking up its
	 * path argument.
	 */
	private boolean m_bFileOpenFlag = false;
	/**
	 * One of the `OPEN*` strings. Read and readLine refuse `OPENWRITE`, and write refuses
	 * `OPENREAD`. It starts as "", so neither check blocks before the first open.
	 */
	private String m_stracccessMode = "";
	private boolean m_isOpen = false;
	/**
	 * The single open file. `sucessCheck` drops it on a successful close and `failOpen` drops it
	 * on a failed open.
	 */
	private RandomAccessFile raf = null;
	/**
	 * Set only for modes other than read-only, and used by `fileUnlock`.
	 */
	FileChannel mChannel = null;
	FileLock mFileLock = null;

	/**
	 * Filled by the recursive `getFileList_native`, cleared at the start of each
	 * `asyncGetFileList`, and read by `getFileInfo`.
	 */
	private ArrayList<File> searchFileList = new ArrayList<File>();

	public VirtualFile(String objectId) {
		super(objectId);
	}

	public void init(JSONObject param) {
	}
	
	public void release(JSONObject param) {
	}

	/**
	 * Every branch reads the nested "params" object. A missing key raises `JSONException`, which
	 * is only logged, so no event reaches the caller. EnvironmentPath is read with `optInt`, which
	 * gives 0 when the key is absent, and `getEnvironmentPath(0)` returns null, so the call ends
	 * with "not mounted sdcard". Method names are matched exactly, and an unlisted name does
	 * nothing.
	 */
	@Override
	public void execute(String method, JSONObject param) {
		String strFilename="";
		String strPath="";
		String strSearchExpr="";
		
		String OpenOptionMode="";
		String OpenOptionFileType="";
		String varData="";
		String strDelimeter="";
		String charSet="";
		
		String nLength="";
		String nOffset="";
		String nOption="";
		String strFilePath="";
		String strNewName = "";
		String constoption = "";
		
		boolean bAllCreate = false;
		boolean bAllChild = false;
		int EnvironmentPath=1;
		
		if(method.equals("open"))//1
		{
			try {
				JSONObject params = param.getJSONObject("params");
				strFilename = params.getString("strFilename");
				OpenOptionMode = params.getString("nOptions");
				OpenOptionFileType = params.getString("nFiletype");
				EnvironmentPath = params.optInt("EnvironmentPath");
				asyncOpen(strFilename, OpenOptionMode, OpenOptionFileType, EnvironmentPath);
			} catch (JSONException e) {
				Log.e(LOG_TAG, "param parsing error [" + e.toString() + "]");
				e.printStackTrace();
			}
			Log.d(LOG_TAG, "strFilename -> " + strFilename);
			Log.d(LOG_TAG, "OpenOptionMode -> " + OpenOptionMode);
			Log.d(LOG_TAG, "OpenOptionFileType -> " + OpenOptionFileType);
		}
		else if(method.equals("close"))
		{
			asyncClose();
		}
		else if(method.equals("read"))
		{
			try {
				JSONObject params = param.getJSONObject("params");
				nLength = params.getString("nLength");
				charSet = params.getString("strCharset");
				// A negative length asks `asyncRead` for the rest of the file.
				asyncRead(Long.valueOf(nLength),charSet);
			} catch (JSONException e) {
				Log.e(LOG_TAG, "param parsing error [" + e.toString() + "]");
				e.printStackTrace();
			}
		}
		else if(method.equals("readLine"))
		{
			try {
				JSONObject params = param.getJSONObject("params");
				strDelimeter = params.getString("strDelimeter");
				charSet = params.getString("strCharset");
				asyncReadLine(strDelimeter,charSet);
			} catch (JSONException e) {
				Log.e(LOG_TAG, "param parsing error [" + e.toString() + "]");
				e.printStackTrace();
			}
		}
		else if(method.equals("seek"))
		{
			try {
				JSONObject params = param.getJSONObject("params");
				nOffset = params.getString("nOffset");
				nOption = params.getString("nOption");
				// nOption picks the origin: 0 is the start, 1 the current offset and 2 the end.
				asyncSeek(Long.valueOf(nOffset), Long.valueOf(nOption));
			} catch (JSONException e) {
				Log.e(LOG_TAG, "param parsing error [" + e.toString() + "]");
				e.printStackTrace();
			}	
		}
		else if(method.equals("getFileList"))
		{
			try {
				JSONObject params = param.getJSONObject("params");
				strPath = params.getString("strPath");
				strSearchExpr = params.getString("strSearchExpr");
				// constOption is parsed as hexadecimal later, not decimal.
				constoption = params.getString("constOption");
				EnvironmentPath = params.optInt("EnvironmentPath");

				asyncGetFileList(strPath, strSearchExpr, constoption,EnvironmentPath);
			} catch (JSONException e) {
				Log.e(LOG_TAG, "param parsing error [" + e.toString() + "]");
				e.printStackTrace();
			}
		}
		else if(method.equals("write"))
		{
			try {
				JSONObject params = param.getJSONObject("params");
				varData = params.getString("varData");
				charSet = params.getString("strCharset");
				asyncWrite(varData,charSet);
			} catch (JSONException e) {
				Log.e(LOG_TAG, "param parsing error [" + e.toString() + "]");
				e.printStackTrace();
			}
		}
		else if(method.equals("remove"))
		{
			try {
				JSONObject params = param.getJSONObject("params");
				strFilePath = params.getString("strFilePath");
				EnvironmentPath = params.optInt("EnvironmentPath");
				asyncDelete(strFilePath,EnvironmentPath);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		else if(method.equals("getFileSize"))
		{
			try {
				JSONObject params = param.getJSONObject("params");
				strFilePath = params.getString("strPath");
				EnvironmentPath = params.optInt("EnvironmentPath");
				asyncGetFileSize(strFilePath,EnvironmentPath);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		else if(method.equals("isExist"))
		{
			try {
				JSONObject params = param.getJSONObject("params");
				strPath = params.getString("strPath");
				EnvironmentPath = params.optInt("EnvironmentPath");
				asyncIsExist(strPath,EnvironmentPath);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		else if(method.equals("createDirectory"))
		{
			try {
				JSONObject params = param.getJSONObject("params");
				strPath = params.getString("strPath");
				EnvironmentPath = params.optInt("EnvironmentPath");
				bAllCreate = params.getBoolean("bAllCreate");
				asyncCreateDirectory(strPath, EnvironmentPath, bAllCreate);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		else if(method.equals("deleteDirectory"))
		{
			try {
				JSONObject params = param.getJSONObject("params");
				strPath = params.getString("strPath");
				EnvironmentPath = params.optInt("EnvironmentPath");
				bAllChild = params.getBoolean("bAllChild");
				asyncDeleteDirectory(strPath, EnvironmentPath, bAllChild);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		else if(method.equals("renameDirectory"))
		{
			try {
				JSONObject params = param.getJSONObject("params");
				strPath = params.getString("strPath");
				strNewName = params.getString("strNewName");
				EnvironmentPath = params.optInt("EnvironmentPath");
				asyncRenameDirectory(strPath, strNewName, EnvironmentPath);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	
	}

	/**
	 * Clears the recorded open path first, so `asyncDelete` can remove this file afterwards.
	 */
	public void asyncClose() {// 2
		m_strOpenPath = "";

		try {
			fileUnlock();

			// Covers a second close. The first successful close left `m_isOpen` true and `raf`
			// null, so this reports success again. When nothing was ever opened, `raf` is null
			// with `m_isOpen` false, and the `raf.close()` in the else branch throws
			// `NullPointerException`, which is reported as a close failure.
			if (m_isOpen == true && raf == null) {
				sucessCheck(true, CLOSE_METHOD,"","","",true);
			} else {
				raf.close();
				sucessCheck(true, CLOSE_METHOD, "", "", "", true);
			}
			// Reached only when no exception was thrown, so a failed close leaves the open flag
			// set.
			m_bFileOpenFlag = false;
		} catch (NullPointerException e) {
			m_strErrorMsg = e.toString();
			sucessCheck(false, CLOSE_METHOD, "", "", "",false);
		} catch (IOException e) {
			m_strErrorMsg = e.toString();
			sucessCheck(false, CLOSE_METHOD, "", "", "",false);
		}
	}
		
	public void asyncDelete(String strFilePath, int environmentPath)// 7
	{
		String deletePath = "";
		File file = null;

		String environment_path = getEnvironmentPath(environmentPath);
		if (environment_path == null) {
			onerror(IOExceptionErrorCode, "not mounted sdcard");
			return;
		}

		// Roots end in "/", so a leading slash is dropped before joining: "/a.txt" under
		// "…/TALRIFEN/" becomes "…/TALRIFEN/a.txt".
		if (strFilePath.startsWith("/")) {
			strFilePath = strFilePath.substring(1, strFilePath.length());
		}
		deletePath = environment_path + strFilePath;
		if (!isWithinBase(environment_path, deletePath)) {
			onerror(PermissionDeniedErrorCode, "Permission denied");
			return;
		}

		Log.i("HJ", "deletePath => " + deletePath);
		Log.i("HJ", "this_fullpath => " + m_strFullpath);
		// Refuses to delete the file that `asyncOpen` recorded as currently open. This is a plain
		// string comparison of the joined paths.
		if (deletePath.equals(m_strOpenPath)) {
			onerror(IOExceptionErrorCode, "I/O Error");
			return;
		}

		file = new File(deletePath);

		try {
			// Only regular files are removed. A directory or a missing path goes to the
			// `FileNotFoundException` branch and is reported as a remove failure.
			if (file.isFile() && file.exists()) {
				if (file.delete()) {
					sucessCheck(true, REMOVE_METHOD, "","", "",false);
				} else {
					sucessCheck(false, REMOVE_METHOD, "","", "",false);
				}
			} else {
				throw new FileNotFoundException();
			}
		} catch (FileNotFoundException e) {
			m_strErrorMsg = e.toString();
			sucessCheck(false, REMOVE_METHOD, "","", "",false);
		} catch (Exception e) {
			m_strErrorMsg = e.toString();
			sucessCheck(false, REMOVE_METHOD,"", "", "",false);
		}
	}
	
	public void asyncGetFileList(String strPath, String regex, String constOption, int environmentPath) {// 8
		String environment_path = getEnvironmentPath(environmentPath);
		if(environment_path == null)
		{
			onerror(IOExceptionErrorCode,"not mounted sdcard");
			return;
		}
		
		searchFileList.clear();
		
		Pattern pattern = null;

		// A bare "*" is not a valid regular expression, so it is widened to ".*" to match every
		// name.
		if (regex.equals("*")) {
			regex = ".*";
		}
		
		// For example, "12" parses to 0x12, and 0x12 & 0x10 is nonzero, so the pattern ignores
		// case. Names are later tested with `find()`, so "txt" also matches "a.txt.bak".
		if((Integer.valueOf(constOption, 16) & FINDCASELESS) == FINDCASELESS)
		{
			try {
				pattern = Pattern.compile(regex,Pattern.CASE_INSENSITIVE);
			} catch (PatternSyntaxException pse) {
				m_strErrorMsg = pse.toString();
				onerror(IrregularExpressionErrorCode, "Irregular Expression error");
				return;
			}
		}
		else
		{
			try {
				pattern = Pattern.compile(regex);
			} catch (PatternSyntaxException pse) {
				m_strErrorMsg = pse.toString();
				onerror(IrregularExpressionErrorCode, "Irregular Expression error");
				return;
			}
		}
		
		if(strPath.startsWith("/"))
		{
			strPath = strPath.substring(1,strPath.length());
		}
		String _strPath = getEnvironmentPath(environmentPath) + strPath;
		if(!isWithinBase(environment_path, _strPath))
		{
			onerror(PermissionDeniedErrorCode, "Permission denied");
			return;
		}
		File _file = new File(_strPath);
		// A missing start path is an error. An existing path with no matches still succeeds, but
		// with "" in place of a JSON array.
		if(_file.exists())
		{
			getFileList_native(_strPath,regex,constOption,pattern);
			JSONArray filelistArrJson = getFileInfo();
			if(searchFileList.size() > 0)
			{
				sucessCheck(true, GETFILELIST_METHOD, "", filelistArrJson.toString(), "",true);
			}
			else
			{
				sucessCheck(true, GETFILELIST_METHOD, "", "","",true);
			}
		}
		else
		{
			onerror(DoesNotExist, "Does not exist.");
		}
	}

	public void getFileList_native(String strPath, String regex,String constOption, Pattern pattern) {// 8
		int _constOption = FINDALL;
		
		// Removes the case bit before choosing the search kind: "13" gives 0x13 & ~0x10 = 3,
		// directories only. Any value other than 2 or 3, including 1 and 0, keeps `FINDALL`.
		int _findOption = Integer.valueOf(constOption, 16) & ~FINDCASELESS;
		if(_findOption == FINDFILEONLY)
		{
			_constOption = FINDFILEONLY;
		}
		else if(_findOption == FINDDIRECTORYONLY)
		{
			_constOption = FINDDIRECTORYONLY;
		}

		FileFilterList fileFilter = new FileFilterList();

		File file = new File(strPath);

		try {
			if (file.exists()) {
				if (_constOption == FINDALL) {

					// A ".*" filter with flags 0 accepts every entry, and the name test is done
					// below with the caller's pattern.
					fileFilter.setFilterOption(".*");
					File[] resultFile_all = file.listFiles(fileFilter);

					// `listFiles` returns null when the path is not a directory or cannot be
					// listed, so that branch adds nothing.
					if (resultFile_all == null)
						return;

					for (int i = 0; i < resultFile_all.length; i++) {
						if (resultFile_all[i].isDirectory()) {
							if (pattern.matcher(resultFile_all[i].getName()).find() == true) {
								searchFileList.add(resultFile_all[i]);
							}
							// Recursion into every subdirectory happens whether or not the
							// subdirectory's own name matched, so files and directories are
							// collected at every depth.
							getFileList_native(resultFile_all[i].getAbsolutePath(),regex,constOption,pattern);
						} else if (resultFile_all[i].isFile()) {
							if (pattern.matcher(resultFile_all[i].getName()).find() == true) {
								searchFileList.add(resultFile_all[i]);
							}
						}
					}

				} else if (_constOption == FINDFILEONLY || _constOption == FINDDIRECTORYONLY) {

					fileFilter.setFilterOption(".*");
					File[] resultFile_df = file.listFiles(fileFilter);

					if (resultFile_df == null)
						return;

					for (int i = 0; i < resultFile_df.length; i++) {
						// Files-only mode never recurses, so only files directly inside the start
						// directory are collected. Directories-only mode recurses and collects
						// directories at every depth.
						if (_constOption == FINDFILEONLY) {
							if (resultFile_df[i].isFile()) {
								if (pattern.matcher(resultFile_df[i].getName()).find() == true) {
									searchFileList.add(resultFile_df[i]);
								}
							}
						} else if (_constOption == FINDDIRECTORYONLY) {
							if (resultFile_df[i].isDirectory()) {
								if (pattern.matcher(resultFile_df[i].getName()).find() == true) {
									if (_constOption == FINDDIRECTORYONLY) {
										searchFileList.add(resultFile_df[i]);
									}
								}
								getFileList_native(resultFile_df[i].getAbsolutePath(),regex,constOption,pattern);
							}
						}
					}

				}

			} else {
				// Only logged here. `asyncGetFileList` checks existence before calling, and
				// recursive calls pass paths that `listFiles` just returned.
				throw new FileNotFoundException();
			}
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		}
	}
			
	/**
	 * Reports through `onsuccess` directly, with "fileisexist" true or false, so a missing path is
	 * still a success event. `exists()` is true for both files and directories.
	 */
	public void asyncIsExist(String strPath,int environmentPath) // 10
	{
		String environment_path = getEnvironmentPath(environmentPath);
		if(environment_path == null)
		{
			onerror(IOExceptionErrorCode,"not mounted sdcard");
			return;
		}
		
		if(strPath.startsWith("/"))
		{
			strPath = strPath.substring(1, strPath.length());
		}
		
		String path = environment_path + strPath;
		
		if(!isWithinBase(environment_path, path))
		{
			onerror(PermissionDeniedErrorCode, "Permission denied");
			return;
		}
		File Temporary = new File(path);
		
		if (Temporary.exists()) {
			onsuccess(ISEXIST_METHOD, "", "", "", true);
		} else {
			onsuccess(ISEXIST_METHOD, "", "", "", false);
		}
	}
	
	public void asyncGetFileSize(String strPath, int environmentPath)// 9
	{
		long filesize=0;
		
		// While a file is open, strPath is ignored and the cached size of the open file is
		// returned, even if strPath names some other file.
		if(m_bFileOpenFlag)
		{
			filesize = asyncGgetFileSize_native();
			sucessCheck(true, GETFILESIZE_METHOD, "", "", String.valueOf(filesize),false);
		}
		else
		{
			String environment_path = getEnvironmentPath(environmentPath);
			if(environment_path == null)
			{
				onerror(IOExceptionErrorCode,"not mounted sdcard");
				return;
			}
			
			// Unlike most other path methods, a leading "/" is not stripped here before joining.
			String path = environment_path + strPath;
			
			if(!isWithinBase(environment_path, path))
			{
				onerror(PermissionDeniedErrorCode, "Permission denied");
				return;
			}
			File file = new File(path);
			
			if(file.exists() && file.isFile())
			{
				filesize = file.length();
				sucessCheck(true, GETFILESIZE_METHOD, "", "", String.valueOf(filesize),true);
			}
			else
			{
				// `sucessCheck` turns a size failure into an "_onerror" event with an empty error
				// code and the message "-1".
				sucessCheck(false, GETFILESIZE_METHOD, "", "", "-1",false);
			}
		}
		
	}
	
	/**
	 * Returns only the cached value, without touching the file.
	 */
	public long asyncGgetFileSize_native() {// 9
		return m_fileSize;
	}
	
	public void setFileSize(long size) {
		m_fileSize = size;
	}
	
	public void asyncOpen(String strFilename, String nOption, String nOption2, int EnvironmentPath) {// 1
		// Text Mode, Binary Mode
		if((Integer.valueOf(nOption) & Integer.valueOf(OPENTEXT)) == Integer.valueOf(OPENTEXT))
		{
			m_strOptionTextorBinary = OPENTEXT;
		}
		else if((Integer.valueOf(nOption) & Integer.valueOf(OPENBINARY)) == Integer.valueOf(OPENBINARY))
		{
			m_strOptionTextorBinary = OPENBINARY;
		}
		
		if(strFilename.startsWith("/"))
		{
			strFilename = strFilename.substring(1,strFilename.length());
		}
		
		String environment_path="";
		
		// Only one file can be open: an earlier one is unlocked and closed, and the offset is
		// reset, before the new path is tried.
		if(m_bFileOpenFlag)
		{
			try 
			{
				fileUnlock();
				raf.close();
			}
			catch (IOException e) {
				e.printStackTrace();
			}
			m_bFileOpenFlag = false;
			mCurrentOffset = 0;
		}
		
		environment_path = getEnvironmentPath(EnvironmentPath);
		if (environment_path == null) {
			onerror(IOExceptionErrorCode, "not mounted sdcard");
			return;
		}

		String openPath = "";

		openPath = environment_path + strFilename;
		if (!isWithinBase(environment_path, openPath)) {
			onerror(PermissionDeniedErrorCode, "Permission denied");
			return;
		}

		// Read/Write Mode, Append Mode, Create Mode
		if ((Integer.valueOf(nOption) & Integer.valueOf(OPENREADWRITE)) == Integer.valueOf(OPENREADWRITE)) {
			m_strFileMode = "rw";
			m_stracccessMode = OPENREADWRITE;
		} else if ((Integer.valueOf(nOption) & Integer.valueOf(OPENREAD)) == Integer.valueOf(OPENREAD)) {
			m_strFileMode = "r";
			m_stracccessMode = OPENREAD;
		} else if ((Integer.valueOf(nOption) & Integer.valueOf(OPENWRITE)) == Integer.valueOf(OPENWRITE)) {
			m_strFileMode = "rw";
			m_stracccessMode = OPENWRITE;
		} else if ((Integer.valueOf(nOption) & Integer.valueOf(OPENAPPEND)) == Integer.valueOf(OPENAPPEND)) {
			m_strFileMode = "rw";
			m_stracccessMode = OPENAPPEND;
		} else if ((Integer.valueOf(nOption) & Integer.valueOf(OPENCREATE)) == Integer.valueOf(OPENCREATE)) {
			m_strFileMode = "rw";
			m_stracccessMode = OPENCREATE;
		}
		try {
			File file = new File(openPath);
			// Mode "rw" creates a missing file and does not truncate an existing one. Mode "r"
			// throws `FileNotFoundException` for a missing file.
			raf = new RandomAccessFile(file, m_strFileMode);

			if(m_stracccessMode.equals(OPENREAD))
			{
			}
			else
			{
				// Every mode except read-only tries a non-blocking exclusive lock. If another
				// process holds one, tryLock returns null and the file stays open without a
				// lock. The open still reports success.
				FileLock lock = null;
				mChannel = raf.getChannel();
				lock = mChannel.tryLock();
				mFileLock = lock;
			}
			// Append mode starts the pointer at the end. A later seek can still move it, because
			// writes go wherever the pointer is.
			if(m_stracccessMode.equals(OPENAPPEND))
			{
				raf.seek(raf.length());
				mCurrentOffset = raf.getFilePointer();
			}

			m_strOpenPath = openPath;

			// `sucessCheck` sets `m_bFileOpenFlag` and sends the event before the size cache is
			// refreshed on the next line.
			sucessCheck(true, OPEN_METHOD,"", "","",false);

			setFileSize(raf.length());
			m_isOpen = true;
		} catch (FileNotFoundException e) {
			if(EnvironmentPath == 1)
			{
				// The placeholder root name keeps device paths out of the stored message. Only
				// `m_strErrorMsg` gets this text; the event itself carries the generic message
				// from `sucessCheck`.
				m_strErrorMsg = "%USERAPP%/"+ strFilename +" (No such file or directory)";
			}
			else
			{
				m_strErrorMsg = "%SD_CARD% /"+ strFilename +" (No such file or directory)";
			}
			sucessCheck(false, OPEN_METHOD, "","","",false);
			e.toString();
		}catch (IOException e) {
			failOpen(e);
		}catch (Exception e) {
			failOpen(e);
		}
	
	}
	
	/**
	 * Undoes a partial open so no lock, handle or open flag survives the failure, then reports an
	 * I/O error.
	 */
	private void failOpen(Exception e) {
		e.printStackTrace();
		m_strErrorMsg = e.toString();
		fileUnlock();
		try {
			if (raf != null) raf.close();
		} catch (IOException ce) {
			ce.printStackTrace();
		}
		raf = null;
		m_bFileOpenFlag = false;
		onerror(IOExceptionErrorCode, "I/O Error");
	}

	public void asyncCreateDirectory(String strPath,int EnvironmentPath,boolean bAllCreate) // 11
	{
		String environment_path="";

		environment_path = getEnvironmentPath(EnvironmentPath);
		if(environment_path == null)
		{
			onerror(IOExceptionErrorCode,"not mounted sdcard");
			return;
		}
		strPath = environment_path + strPath;
		
		if(!isWithinBase(environment_path, strPath))
		{
			onerror(PermissionDeniedErrorCode, "Permission denied");
			return;
		}
		File file = new File(strPath);
		// Any existing entry, whether a file or a directory, blocks creation.
		if(file.exists())
		{
			onerror(ExistFile, "Exist file");
			return;
		}
		
		if(file != null && file.exists() == false)
		{
			// With bAllCreate, `mkdirs` also creates missing parents. Without it, `mkdir` succeeds
			// only when the parent already exists, and success is confirmed by checking the
			// directory afterwards.
			if(bAllCreate)
			{
				if(file.mkdirs())
				{
					sucessCheck(true, CREATEDIRECTORY_METHOD, "","","",false);
				}
				else
				{
					onerror(DoesNotExist, "Does not exist");
				}
			}
			else
			{
				file.mkdir();
				if(file.exists() && file.isDirectory())
				{
					Log.d("", "폴더 만들기 성공 : " + file.toString());
					sucessCheck(true, CREATEDIRECTORY_METHOD, "","","",true);
				}
				else
				{
					onerror(DoesNotExist, "Does not exist");
				}
			}
		}
		else
		{
			onerror(DoesNotExist, "Does not exist");
		}
	}
	
	public void asyncDeleteDirectory(String strPath,int EnvironmentPath,boolean bAllChild) // 12
	{
		String environment_path="";
		String temp_path = "";
		
		environment_path = getEnvironmentPath(EnvironmentPath);
		if(environment_path == null)
		{
			onerror(IOExceptionErrorCode,"not mounted sdcard");
			return;
		}
		
		temp_path = environment_path + strPath;
		if(!isWithinBase(environment_path, temp_path))
		{
			onerror(PermissionDeniedErrorCode, "Permission denied");
			return;
		}
		File file = new File(temp_path);

		if (file.exists()) {
			// Without bAllChild the children are not touched, so `delete()` below only succeeds on
			// an empty directory. Otherwise the failure event is sent.
			File[] childFileList = file.listFiles();
			
			if (bAllChild && childFileList != null) {
				for (File childFile : childFileList) {

					if (childFile.isDirectory()) {
						String childPath = "";
						// The child path is made relative to environment_path again, so the
						// recursive call re-prefixes it and re-runs isWithinBase. For example,
						// base "/x/TALRIFEN/" and child "/x/TALRIFEN/a/b" give "a/b". Each directory
						// removed in the recursion sends its own success event.
						childPath = childFile.getPath().substring(environment_path.length(), childFile.getAbsolutePath().length());
						asyncDeleteDirectory(childPath,EnvironmentPath,bAllChild);
					} else {
						childFile.delete();
					}
				}
			}
			// The outcome is judged by `exists()` afterwards, not by the return value of
			// `delete()`.
			file.delete();
			
			if (!file.exists()) {
				Log.d("", "폴더 삭제 성공 : " + file.toString());
				sucessCheck(true, DELETEDIRECTORY_METHOD, "","","",false);
			} else {
				sucessCheck(false, DELETEDIRECTORY_METHOD, "","","",false);
			}
		}
		else
		{
			onerror(DoesNotExist, "Does not exist");
		}
	}

	public void asyncRenameDirectory(String strPath,String strNewName,int EnvironmentPath) // 13
	{
		String environment_path="";

		environment_path = getEnvironmentPath(EnvironmentPath);
		if(environment_path == null)
		{
			onerror(IOExceptionErrorCode,"not mounted sdcard");
			return;
		}
		
		// Identical old and new names are reported as an existing file before any file-system
		// access.
		if(strPath.equals(strNewName))
		{
			onerror(ExistFile, "Exist file");
			return;
		}
		
		// The new name is placed in the old path's parent. "docs/old" with "new" gives "docs/new",
		// and "docs/old" with "x/new" gives "docs/x/new". When strPath has no "/", strNewName is
		// used as given, relative to the root.
		if(strNewName.indexOf("/") > -1 && strPath.indexOf("/") > -1)
		{
			strNewName = strPath.substring(0,strPath.lastIndexOf("/")) + "/" + strNewName;
		}
		else if(strPath.indexOf("/") > -1)
		{
			strNewName = strPath.substring(0,strPath.lastIndexOf("/")) + "/" + strNewName;
		}
		
		strPath = environment_path + strPath;
		strNewName = environment_path + strNewName;
		// Both the source and the destination must resolve inside the root.
		if(!isWithinBase(environment_path, strPath) || !isWithinBase(environment_path, strNewName))
		{
			onerror(PermissionDeniedErrorCode, "Permission denied");
			return;
		}
		
		File file = new File(strPath);
		File Newfile =  new File(strNewName);

		if(file == null || file.isDirectory() == false || file.exists() == false)
		{
			onerror(DoesNotExist, "Does not exist");
		}
		else
		{
			// The source directory itself must be readable, writable and searchable. A `renameTo`
			// that returns false, for example because the new parent is missing, is reported as a
			// rename failure.
			if(file.canWrite() && file.canExecute() && file.canRead())
			{
				if(file.renameTo(Newfile))
				{
					sucessCheck(true, RENAMEDIRECTORY_METHOD, "","","",true);
					Log.d("", "폴더 reneme 성공  : " + file.toString());
				}
				else
				{
					sucessCheck(false, RENAMEDIRECTORY_METHOD, "","","",false);
				}
			}
			else
			{
				onerror(PermissionDeniedErrorCode, "Permission denied");
			}
		}
	}

	/**
	 * The data string goes into whichever of "textdata" and "binarydata" matches the last open's
	 * type, and the other is sent empty. Before any open, the default is text. "fileisexist" is
	 * sent only with the isExist code, so the exist flag is ignored for every other code.
	 */
	public void onsuccess(int code, String data, String filelist,String filesize, boolean exist) {
		JSONObject jsonObject = new JSONObject();

		try {

			jsonObject.put("reason", code);

			if(m_strOptionTextorBinary.equals(OPENTEXT))
			{
				jsonObject.put("textdata", data);
				jsonObject.put("binarydata", "");
			}
			else if(m_strOptionTextorBinary.equals(OPENBINARY))
			{
				jsonObject.put("textdata", "");
				jsonObject.put("binarydata", data);
			}

			jsonObject.put("fileattributelist", filelist);
			jsonObject.put("filesize",filesize);

			if (code == ISEXIST_METHOD)
				jsonObject.put("fileisexist", exist);

		} catch (JSONException e) {
			e.printStackTrace();
		}

		Native.SendDeviceEvent(getObjectId(), "_onsuccess", jsonObject.toString());

	}

	public void onerror(String errorcode, String errormsg) {

		// The payload always holds exactly "errorcode" and "errormsg".
		JSONObject jsonObject = new JSONObject();

		try {
			jsonObject.put("errorcode", errorcode);
			jsonObject.put("errormsg", errormsg);
		} catch (JSONException e) {
			e.printStackTrace();
		}

		Native.SendDeviceEvent(getObjectId(), "_onerror", jsonObject.toString());

	}

	/**
	 * The code is one of the `*_METHOD` values. On success it forwards to `onsuccess`. On failure
	 * the message depends on the code: 1 sends "Does not exits" with `DoesNotExist`, 9 sends an
	 * empty code with "-1", 10 to 13 send "false", and the rest send "I/O Error". An unknown code
	 * sends nothing.
	 */
	public void sucessCheck(boolean check, int code, String data,String filelist, String filesize,boolean exist) {
		switch (code) {
		case 1:
			if (check) {
				// This is where open success becomes visible to `asyncGetFileSize` and to a
				// reopen.
				m_bFileOpenFlag = true;
				onsuccess(code, data,filelist,filesize,exist);
			}
			else
				onerror(DoesNotExist, "Does not exits");
			break;

		case 2:
			if (check) {
				// A successful close resets the offset and drops the handle. The next read after a
				// reopen therefore starts at offset 0 and repeats the BOM check.
				mCurrentOffset = 0;
				raf = null;
				onsuccess(code, data,filelist,filesize,exist);
			} else {
				onerror(IOExceptionErrorCode, "I/O Error");
			}
			break;
		case 3:
			if (check) {
				onsuccess(code, data,filelist,filesize,exist);
			} else {
				onerror(IOExceptionErrorCode, "I/O Error");
			}
			break;
		case 4:
			if (check) {
				onsuccess(code, data,filelist,filesize,exist);
			} else {
				onerror(IOExceptionErrorCode, "I/O Error");
			}
			break;
		case 5:
			if (check) {
				onsuccess(code, data,filelist,filesize,exist);
			} else {
				onerror(IOExceptionErrorCode, "I/O Error");
			}
			break;
		case 6:
			if (check) {
				onsuccess(code, data,filelist,filesize,exist);
			} else {
				onerror(IOExceptionErrorCode, "I/O Error");
			}
			break;
		case 7:
			if (check) {
				onsuccess(code, data,filelist,filesize,exist);
			} else {
				onerror(IOExceptionErrorCode, "I/O Error");
			}
			break;
		case 8:
			if (check) {
				onsuccess(code, data, filelist,filesize,exist);
			} else {
				onerror(IOExceptionErrorCode, "I/O Error");
			}
			break;
		case 9:
			if (check) {
				onsuccess(code, data, filelist,filesize,exist);
			} else {
				onerror("", "-1");
			}
			break;
		case 10:
			if (check) {
				onsuccess(code, data, filelist,filesize,exist);
			} else {
				onerror(IOExceptionErrorCode, "false");
			}
			break;
		case 11:
			if (check) {
				onsuccess(code, data, filelist,filesize,exist);
			} else {
				onerror(IOExceptionErrorCode, "false");
			}
			break;
		case 12:
			if (check) {
				onsuccess(code, data, filelist,filesize,exist);
			} else {
				onerror(IOExceptionErrorCode, "false");
			}
			break;
		case 13:
			if (check) {
				onsuccess(code, data, filelist,filesize,exist);
			} else {
				onerror(IOExceptionErrorCode, "false");
			}
			break;	
		default:

			break;
		}
	}

	//3
	public void asyncRead(long nLength , String charSet) {
		// Reads up to nLength bytes from the open file. A negative length means the whole cached
		// size, and the request is clamped to the bytes left: with size 100, pointer 40 and
		// nLength 100, 60 bytes are read. Write-only files are refused, and calling with no open
		// file throws `NullPointerException`, which is reported as a read failure.
		if(m_stracccessMode.equals(OPENWRITE))
		{
			onerror(IOExceptionErrorCode, "I/O Error");
			return;
		}
		
		String byteToString = "";
		StringBuffer sb = null;
		int bomlebgth = 0;
		
		try {
			long resizeLength = 0;
			
			if(nLength < 0)
			{
				resizeLength = asyncGgetFileSize_native();
			}
			else
			{
				resizeLength = nLength;
			}
			
			if(resizeLength > (asyncGgetFileSize_native() - raf.getFilePointer()))
			{
				resizeLength = asyncGgetFileSize_native() - raf.getFilePointer();
			}
			
			int ch = 0;
			int count = 1;

			sb = new StringBuffer();

			if (mCurrentOffset == 0)// 처음 읽을때만 bom처리 나머지는 읽지 않는다.
			{
				// The clamp above used the pointer before this skip. With a 10-byte file that
				// starts with a BOM, length 10 is requested, the seek moves to 3, and the loop
				// stops at end-of-file after 7 bytes.
				bomlebgth = bomCheck(m_strOpenPath);
				raf.seek(bomlebgth);
			}

			// `count` starts at 1 and the check comes after the append, so exactly resizeLength
			// bytes are taken. A length of 0 skips the loop and yields "".
			while (resizeLength > 0 && (ch = raf.read()) != -1) {
				sb.append(new Character((char) ch));
				if (count == resizeLength) {
					break;
				} else {
					count++;
				}
			}

			mCurrentOffset = raf.getFilePointer();
			
			if(m_strOptionTextorBinary.equals(OPENBINARY))
			{
				// Each byte was stored as a char from 0 to 255, so ISO-8859-1 turns the buffer
				// back into the raw bytes. Text mode decodes those bytes as UTF-8, while binary
				// mode Base64-encodes them. If `encodeBase64` returns null, the `String`
				// constructor throws `NullPointerException`, which is reported as a read failure.
				byteToString = new String(encodeBase64(sb.toString().getBytes("ISO-8859-1")),"UTF-8");
			}
			else
			{
				byteToString = new String((sb.toString().getBytes("ISO-8859-1")),"UTF-8");
			}
			
			sucessCheck(true, READ_METHOD, byteToString,"","",true);
		} catch (NullPointerException e) {
			m_strErrorMsg = e.toString();
			sucessCheck(false, READ_METHOD, "","","",false);
		} catch (EOFException e) {
			m_strErrorMsg = e.getMessage();
			sucessCheck(true, READ_METHOD, "", "", "",false);
		} catch (IOException e) {
			m_strErrorMsg = e.getMessage();
			sucessCheck(false, READ_METHOD, "","","",false);
		}
	}

	// only text
	public void asyncReadLine(String strDelimeter,String charSet) {// 4
		// Write-only files are refused. Unlike `asyncRead`, no BOM skipping happens here.
		if(m_stracccessMode.equals(OPENWRITE))
		{
			onerror(IOExceptionErrorCode, "I/O Error");
			return;
		}
		String line = "";

		try {	
			if (strDelimeter.equals("")) {

				// `RandomAccessFile.readLine` stops at "\n", "\r" or "\r\n" and maps each byte to
				// one char. Re-encoding as ISO-8859-1 and then decoding as UTF-8 restores
				// multi-byte text. At end of file it returns null, which is reported as a success
				// with an empty string.
				line = raf.readLine();

				if (line != null) {

					mCurrentOffset = raf.getFilePointer();
					String byteToString = new String(
							line.getBytes("ISO-8859-1"), "UTF-8");
					sucessCheck(true, READLINE_METHOD, byteToString,"","", true);

				} else//line이 null값일경우 UI단에 빈 값을 넘김.
				{
					sucessCheck(true, READLINE_METHOD, "", "","",true);
				}

			}
			// delimeter가 들어올경우.
			else {
				// delimeter를 기준으로 데이터를 자른다.
				StringBuilder _builder = new StringBuilder();
				String _line;
				boolean _whBool = true;
				long _splitPoint = 0;

				// 처음 읽던위치.
				long beforePos = raf.getFilePointer();

				// Reads whole lines until one contains the delimiter. Earlier lines are joined
				// with "\n", and if the delimiter never appears the rest of the file is returned
				// this way.
				while (_whBool && (line = raf.readLine()) != null) {

					_line = new String(line.toString()
							.getBytes("ISO-8859-1"), "UTF-8");
					_splitPoint = _line.indexOf(strDelimeter);

					// 들어온 데이터중 delimeter가 없다면 전체읽고 다 중첩스트링으로 만든다.
					if (_splitPoint < 0) {
						_builder.append(_line);
						_builder.append("\n");
						_whBool = true;
					} else {// delimeter가 존재한다면 그 위치에 데이터를 타겟으로
							// builder에 담습니다.

						int rastlength = 0;
						// `rastlength` makes the substring below include every character of a
						// multi-character delimiter. With "::" found at index 4, characters 0 to 5
						// are counted.
						if (strDelimeter.length() > 1) {
							rastlength = strDelimeter.length() - 1;
						}

						// delimeter 까지 읽은 바이트 길이를 구한다.
						int readLineByte = _builder.toString().getBytes().length
								+ _line.substring(
										0,
										_line.indexOf(strDelimeter)
												+ rastlength + 1).getBytes().length;

						// lineBye에 저장되어있는 길이만큼 이동해준다.
						raf.seek(readLineByte + beforePos);

						// 루프를 종료한다.
						_whBool = false;
						// 이후 builder에 문자열을 담는다.
						_builder.append(_line.substring(0,
								_line.indexOf(strDelimeter)));
					}

					mCurrentOffset = raf.getFilePointer();
				}

				sucessCheck(true, READLINE_METHOD, _builder.toString(), "","",true);
			}
			
		} catch (NullPointerException e) {
			m_strErrorMsg = e.toString();
			sucessCheck(false, READLINE_METHOD, "","","",	false);
		} catch (IOException e) {
			m_strErrorMsg = e.toString();
			sucessCheck(false, READLINE_METHOD, "","","",	false);
		}
	}

	/**
	 * Origin 0 is the start, 1 is `mCurrentOffset` and 2 is the cached size. Any other nOption
	 * leaves the origin at 0. The target is clamped to the range from 0 to the cached size: with
	 * size 100 and offset 40, -50 gives 0, 70 gives 100 and 20 gives 60. Landing on 0 makes the
	 * next read repeat the BOM check. Calling with no open file throws `NullPointerException`,
	 * which is reported as a seek failure.
	 */
	public void asyncSeek(long nOffset, long nOption) {// 5
		long tempmCurrentOffset = 0;
		long filePointer = 0;

		if (nOption == mseekBegin) {
			tempmCurrentOffset = 0;
		} else if (nOption == mseekCurrent) {
			tempmCurrentOffset = mCurrentOffset;
		} else if (nOption == mseekEnd) {
			tempmCurrentOffset = asyncGgetFileSize_native();
		}

		try {
			if (tempmCurrentOffset + nOffset < 0) {
				raf.seek(0);// 처리값이 0보다 작을때는 0으로 처리
				mCurrentOffset = 0;
				sucessCheck(true, SEEK_METHOD, "","","",true);

			} else if (tempmCurrentOffset + nOffset > asyncGgetFileSize_native()) {
				// 처리값이 전체file.length보다 클때는 파일자체의 length로 처리한다.(오류가 아니다.)
				raf.seek(asyncGgetFileSize_native());
				mCurrentOffset = asyncGgetFileSize_native();
				sucessCheck(true, SEEK_METHOD, "","","",true);
			} else {
				filePointer = nOffset;
				mCurrentOffset = tempmCurrentOffset;
				raf.seek(mCurrentOffset);
				raf.seek(mCurrentOffset + filePointer);
				mCurrentOffset = raf.getFilePointer();
				sucessCheck(true, SEEK_METHOD, "","","",true);

			}

		} catch (NullPointerException e) {
			m_strErrorMsg = e.toString();
			sucessCheck(false, SEEK_METHOD, "", "", "",	true);
		} catch (IOException e) {
			m_strErrorMsg = e.toString();
			sucessCheck(false, SEEK_METHOD, "","","",true);
		}
	}

	public void asyncWrite(String varData,String strCharset) {// 6
		Log.d("CM", "varData : " + varData);
		
		// Read-only files are refused. Every other mode was opened with "rw".
		if(m_stracccessMode.equals(OPENREAD))
		{
			onerror(IOExceptionErrorCode, "I/O Error");
			return;
		}
		
		try {
			// Writes UTF-8 bytes at the current pointer, overwriting existing bytes rather than
			// inserting. The cached size then grows only if the write went past the old end.
			byte[] writeStr = varData.getBytes("utf-8");
			raf.write(writeStr);
			
			mCurrentOffset = raf.getFilePointer();
			setFileSize(raf.length());
			sucessCheck(true, WRITE_METHOD, "","","",true);
		} catch (NullPointerException e) {
			m_strErrorMsg = e.toString();
			sucessCheck(false, WRITE_METHOD, "","","", true);
		} catch (SocketException e) {
			sucessCheck(false, WRITE_METHOD, "", "", "",true);
		} catch (IOException e) {
			m_strErrorMsg = e.toString();
			sucessCheck(false, WRITE_METHOD, "","","",true);
		}

	}

	/**
	 * Accepts names that its expression matches with `find()`. The flags stay 0 unless
	 * `setCaseInsenitive` is called.
	 */
	class FileFilterList implements FileFilter {// 8

		private String exp = null;
		private Pattern pattern;
		private int caseInsenitive;

		public void setFilterOption(String exp) {
			this.exp = exp;
		}

		public void setCaseInsenitive(int caseInsenitive) {
			this.caseInsenitive = caseInsenitive;
		}

		@Override
		public boolean accept(File pathname) {
			// Recompiled on every accept call. `setFilterOption` must run before `listFiles`,
			// because compiling a null expression throws.
			pattern = Pattern.compile(exp, caseInsenitive);
			return pattern.matcher(pathname.getName()).find();
		}
	}
	
	//8
	public JSONArray getFileInfo() {
		// Builds one object per collected entry. The access time, create time, group id and user
		// id fields are always empty strings. "isdirectory" is a JSON boolean, but "isreadonly" is
		// the string "true" or "false", taken from `canWrite()`.
		JSONArray jsonArray = new JSONArray();

		for(File file : searchFileList) {

			JSONObject temp_jsonObject = new JSONObject();
			try {
				temp_jsonObject.put("accesstime", "");
				temp_jsonObject.put("createtime", "");
				temp_jsonObject.put("filename", file.getName());
				temp_jsonObject.put("groupid", "");
				temp_jsonObject.put("modifytime", getlastModified(file
							.lastModified()));
				temp_jsonObject.put("size", file.length());
				temp_jsonObject.put("userid", "");
				temp_jsonObject.put("isdirectory", file.isDirectory());

				if (file.canWrite()) {
					temp_jsonObject.put("isreadonly", "false");
				} else {
					temp_jsonObject.put("isreadonly", "true");
				}

				jsonArray.put(temp_jsonObject);

			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return jsonArray;
	}
	
	/**
	 * 1 and 3 both map to the app's private files dir plus "/TALRIFEN/". 2 maps to external
	 * storage, but only while it is mounted. Any other value returns null, which every caller
	 * reports as "not mounted sdcard".
	 */
	public String getEnvironmentPath(int EnvironmentPath) {
		String environment_path = "";

		if (EnvironmentPath == 1 || EnvironmentPath == 3) {
			// `getFilesDir()` plus "/TALRIFEN/" gives a root ending in a separator. Callers append
			// a relative path directly, which is why most of them strip a leading "/". This method
			// does not create the directory.
			environment_path = getManager().getActivity().getFilesDir() + "/TALRIFEN/";
		} else if (EnvironmentPath == 2) {
			if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
				environment_path = Environment.getExternalStorageDirectory().getAbsolutePath() + "/";
			} else {
				environment_path = null;
			}
		} else {
			environment_path = null;
		}

		return environment_path;
	}
	
	/**
	 * Both paths are canonicalised, which resolves ".." and symlinks, before comparing. A
	 * separator is required after the base, so "/data/TALRIFEN2" is not accepted as inside
	 * "/data/TALRIFEN". A canonicalisation failure counts as outside.
	 */
	private boolean isWithinBase(String basePath, String path) {
		try {
			String base = new File(basePath).getCanonicalPath();
			String target = new File(path).getCanonicalPath();
			// The separator rule: with base "/b", "/b/x" passes, while "/bx" fails because it does
			// not start with "/b/".
			return target.equals(base) || target.startsWith(base.endsWith(File.separator) ? base : base + File.separator);
		} catch (IOException e) {
			return false;
		}
	}

	/**
	 * Formats in the default time zone and locale, creating a new formatter on each call.
	 */
	public String getlastModified(long time) {
		Date date = new Date();
		date.setTime(time);
		SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd,HH:mm:ss");
		return formatter.format(date);
	}
	
	/**
	 * Returns 3 when the first three bytes are the UTF-8 byte order mark, and 0 otherwise. Any
	 * open or read failure also gives 0. A file shorter than three bytes leaves the zero-filled
	 * array, which never matches.
	 */
	public static int bomCheck(String path) {
		FileInputStream fis = null;
		int bomlength = 0;
		try
		{
		      fis = new FileInputStream(path);
		      byte[] BOM = new byte[4];
		      fis.read(BOM, 0, 4);

		      if (( (BOM[0]&0xFF) == 0xEF) && ((BOM[1]&0xFF) == 0xBB) && ( (BOM[2]&0xFF) == 0xBF)) {
		        bomlength = 3;//UTF-8
		      }
		}
		catch (FileNotFoundException e) {
		      e.printStackTrace();
		}
		catch (Exception e) {
		      e.printStackTrace();
		}
		finally {
		      try
	        {
	              if (fis != null) fis.close();
	        }
	        catch (IOException e)
	        {
	              e.printStackTrace();
	        }
		}
		
		return bomlength;
	}
	
	/**
	 * The channel is closed here only when a lock is held. Without a lock, it is closed along with
	 * raf.
	 */
	public void fileUnlock() {
		if(mChannel != null) {
			try {
				if(mFileLock!= null) {
					// Released before the channel is closed, because `release()` on a closed
					// channel throws.
					mFileLock.release(); 
					if(mChannel.isOpen()) mChannel.close();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}	
		}
	}
	
	// jar를 따로 import하지 않고 org.apache.commons.codec.binary.Base64 object를 이용하여
	// encoding base64를 하기 위해 사용. default로 encoding하기위해 byte[]를 return한다.
	public static byte[] encodeBase64(byte[] binaryData) {
	    // The static method is found by reflection and invoked with the class object as its
	    // target, which static invocation ignores. If the class is absent or the call fails, the
	    // method returns null.
	    byte[] buf = null;
	    try
	    {
	        Class<?> Base64 = Class.forName("org.apache.commons.codec.binary.Base64");
	        Class<?>[] parameterTypes = new Class<?>[] { byte[].class };
	        Method encodeBase64   = Base64.getMethod("encodeBase64", parameterTypes);
	        buf                   = (byte[])encodeBase64.invoke(Base64, new Object[] { binaryData });
	    }
	    catch (Exception e)
	    {
	        e.printStackTrace();
	    }
	    return buf;
	}

	private void startScan(String strNewName) {
		// strNewName is appended directly to the external storage path, so it must begin with "/"
		// to form a path inside it.
		getManager().getActivity().sendBroadcast(
				new Intent(Intent.ACTION_MEDIA_MOUNTED, Uri.parse("file://" + Environment.getExternalStorageDirectory() + strNewName)));
	}
}
