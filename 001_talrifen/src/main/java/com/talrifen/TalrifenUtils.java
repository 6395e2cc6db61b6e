/*
 * Static helpers that join path strings, create and delete directory trees, and grant owner read,
 * write and execute permissions. They also copy streams with read loops that count the bytes
 * moved. `createDirectory` calls `changeFilePermission` on directories it creates. The
 * `write(OutputStream, InputStream, int)` overload reuses the counted copy in `read`. The private
 * constructor keeps the class from being instantiated.
 */
package com.talrifen;

import android.annotation.SuppressLint;
import android.os.Build;
import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;

public final class TalrifenUtils {
	private final static String LOG_TAG = new String("NXUtils");

	private TalrifenUtils() {

	}

	/**
	 * Inserts exactly one separator when neither side supplies one: "a"+"b" and "a/"+"b" and
	 * "a"+"/b" all give "a/b", but "a/"+"/b" gives "a//b". An empty or null base returns path, and
	 * a null path leaves a non-empty base unchanged.
	 */
	public static String completePath(String base, String path) {

		if (base == null || base.length() == 0) {
			base = path;
		} else if ((base != null && base.length() > 0 && base.charAt(base.length() - 1) == '/')
				|| (path != null && path.length() > 0 && path.charAt(0) == '/')) {
			base += path;
		} else if (path != null) {
			base += ("/" + path);
		}

		return base;
	}

	public static void createDirectory(String path) {
		TalrifenUtils.createDirectory(path, true);
	}

	public static void createDirectory(String path, boolean writeable) {
		TalrifenUtils.createDirectory(new File(path), writeable);
	}

	public static void createDirectory(File file) {
		TalrifenUtils.createDirectory(file, true);
	}

	/**
	 * Recurses up to the first existing ancestor so parents are made before `mkdir`. Only
	 * directories created here get permissions, and not recursively.
	 */
	public static void createDirectory(File file, boolean writeable) {
		File pfile = file.getParentFile();

		if (pfile != null && !pfile.exists()) {
			TalrifenUtils.createDirectory(pfile, writeable);
		}

		if (!file.exists()) {
			file.mkdir();

			if (writeable) {
				changeFilePermission(file, false);
			}
		}
	}

	public static void removeFile(List<String> files) {
		for (int i = 0; i < files.size(); i++) {
			TalrifenUtils.removeFile(files.get(i));
		}
	}

	public static void removeFile(String path) {
		removeFile(new File(path));
	}

	/**
	 * Children are deleted first because `File.delete` does not remove a non-empty directory. If
	 * the listing is null, the directory itself is left in place.
	 */
	public static void removeFile(File file) {
		if (!file.exists()) {
			return;
		}

		if (file.isDirectory()) {
			File[] files = file.listFiles();

			if (files == null) {
				return;
			}

			for (int i = 0; i < files.length; i++) {
				removeFile(files[i]);
			}

			file.delete();
		} else {
			file.delete();
		}
	}

	public static void changeFilePermission(String path) {
		changeFilePermission(path, true);
	}

	public static void changeFilePermission(String path, boolean recursive) {
		changeFilePermission(new File(path), recursive);
	}

	public static void changeFilePermission(File file) {
		changeFilePermission(file, true);
	}

	@SuppressLint("NewApi")
	public static void changeFilePermission(File file, boolean recursive) {
		// File permission setters exist from API 9; older versions fall back to chmod
		if (Build.VERSION.SDK_INT >= 9) {
			if (!file.exists()) {
				return;
			}

			// The second argument `true` limits each permission to the owner.
			file.setReadable(true, true);
			file.setWritable(true, true);
			file.setExecutable(true, true);

			if (file.isDirectory()) {
				file.setExecutable(true, true);

				if (recursive) {
					File[] files = file.listFiles();

					// A null listing ends the walk for this directory without touching its
					// children.
					if (files == null) {
						return;
					}

					for (int i = 0; i < files.length; i++) {
						changeFilePermission(files[i], recursive);
					}
				}
			}
		} else {
			if (!file.exists()) {
				return;
			}

			String command = null;

			// `Runtime.exec` starts the command without waiting for it to finish, so permissions
			// may not be applied when this method returns.
			if (file.isDirectory()) {
				command = "chmod -R u+rwx " + file.getPath();
			} else {
				command = "chmod u+rwx " + file.getPath();
			}

			try {
				Runtime runtime = Runtime.getRuntime();
				runtime.exec(command);
			} catch (IOException e) {
				e.printStackTrace();
				Log.e(LOG_TAG, "changeFilePermission error.", e);
			}
		}
	}

	public static int read(InputStream in, byte buf[]) throws IOException {
		return TalrifenUtils.read(in, buf, 0, buf.length);
	}

	/**
	 * Loops until `length` bytes are read, the stream ends, or a read returns zero. If the stream
	 * ends partway, the negative value is returned even though some bytes are already in `buf`:
	 * length 10, reads of 4 then -1 return -1.
	 */
	public static int read(InputStream in, byte buf[], int offset, int length) throws IOException {
		int tsz = 0;
		int rsz = 0;

		while (tsz < length) {
			rsz = in.read(buf, offset + tsz, length - tsz);

			if (rsz < 0) {
				return rsz;
			} else if (rsz == 0) {
				break;
			} else {
				tsz += rsz;
			}
		}
		return tsz;
	}

	/**
	 * Copies in chunks of at most `BUF_SIZE`: length 20000 reads 8192, 8192, then 3616. End of
	 * stream returns the negative read result, as in the array overload.
	 */
	public static int read(final InputStream in, final OutputStream out, final int length) throws IOException {
		final int BUF_SIZE = 8192;
		byte buf[] = new byte[BUF_SIZE];

		int tsz = 0;
		int rsz = 0;

		while (tsz < length) {
			rsz = in.read(buf, 0, length - tsz >= BUF_SIZE ? BUF_SIZE : length - tsz);

			if (rsz < 0) {
				return rsz;
			} else if (rsz == 0) {
				break;
			} else {
				out.write(buf, 0, rsz);
				tsz += rsz;
			}
		}

		return tsz;
	}

	public static void write(OutputStream out, byte[] buf) throws IOException {
		out.write(buf);
	}

	public static void write(OutputStream out, byte[] buf, int offset, int size) throws IOException {
		out.write(buf, offset, size);
	}

	public static void write(OutputStream out, InputStream in, int size) throws IOException {
		// The number of bytes actually copied is discarded, so a short stream is not reported to
		// the caller.
		TalrifenUtils.read(in, out, size);
	}
}
