/*
 * Models one downloadable resource of an update device: its type and file name, plus flags derived
 * from them for archive, theme, engine, image and font. `getURL` builds the download address by
 * walking device, OS and item from `getUpdateItem`, falling back to the contents URL from
 * `TalrifenResourceManager`. `getURL` relies on `getUpdateItem` having first stored the OS and
 * item in this object's fields. `writeTo` emits the resource as a `Resource` XML element, and
 * `print` writes a labelled debug dump that includes the resolved URL.
 */
package com.talrifen;

import com.talrifen.util.Constant;

import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintStream;

public class TalrifenUpdateResource {
	private String type;
	private String file;
	private String targetPath;
	private String version;
	/**
	 * Optional in `print` output but always written by `writeTo`, as "true" or "false".
	 */
	private boolean failpass = false;

	/**
	 * These flags are only ever set to true, by `setType` or `setFile`, so a second call with a
	 * different value leaves the earlier flag set.
	 */
	private boolean archived = false;
	private boolean theme = false;
	private boolean engine = false;
	private boolean image = false;
	private boolean font = false;

	private TalrifenUpdateDevice updateDevice;
	/**
	 * `updateOS` and `updateItem` are filled by `getUpdateItem` and then read directly by
	 * `getURL`.
	 */
	private TalrifenUpdateOS updateOS;
	private TalrifenUpdateItem updateItem;

	protected TalrifenUpdateResource(String type, String file, TalrifenUpdateDevice updateDevice) {
		this.updateDevice = updateDevice;

		setType(type);
		setFile(file);
	}

	/**
	 * Unlike the constructor, this also appends the new resource to the device's resource list.
	 */
	public static TalrifenUpdateResource newInstance(String type, String file, TalrifenUpdateDevice updateDevice) {
		TalrifenUpdateResource updateResource = new TalrifenUpdateResource(type, file, updateDevice);

		updateDevice.getUpdateResources().add(updateResource);

		return updateResource;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;

		// Matching ignores case, sets at most one flag per call, and sets none for a type that
		// matches no constant.
		if (this.type.compareToIgnoreCase(Constant.ENGINE) == 0) {
			engine = true;
		} else if (this.type.compareToIgnoreCase(Constant.THEME) == 0) {
			theme = true;
		} else if (this.type.compareToIgnoreCase(Constant.IMAGE) == 0) {
			image = true;
		} else if (this.type.compareToIgnoreCase(Constant.FONT) == 0) {
			font = true;
		}
	}

	public String getFile() {
		return file;
	}

	public void setFile(String file) {
		this.file = file;

		String ext = null;

		// Requiring `idx > 0` means a name like ".zip" has no extension; "skin.ZIP" yields "ZIP"
		// and "a.tar.zip" yields "zip", and both set `archived`.
		int idx = this.file.lastIndexOf(".");
		if (idx > 0) {
			ext = this.file.substring(idx + 1);
		}

		if (ext != null && (ext.equalsIgnoreCase("jar") || ext.equalsIgnoreCase("zip") || ext.equalsIgnoreCase("xzip"))) {
			archived = true;
		}
	}

	public String getTargetPath() {
		return targetPath;
	}

	public void setTargetPath(String targetPath) {
		this.targetPath = targetPath;
	}

	public String getVersion() {
		return version;
	}

	public void setVersion(String version) {
		this.version = version;
	}

	public boolean isFailpass() {
		return failpass;
	}

	public void setFailpass(boolean failpass) {
		this.failpass = failpass;
	}

	public TalrifenUpdateDevice getUpdateDevice() {
		return this.updateDevice;
	}

	/**
	 * Stops with null at the first missing link of device, then OS, then item.
	 */
	public TalrifenUpdateItem getUpdateItem() {
		if (updateDevice == null) {
			return null;
		}

		updateOS = updateDevice.getUpdateOS();
		if (updateOS == null) {
			return null;
		}

		updateItem = updateOS.getUpdateItem();
		if (updateItem == null) {
			return null;
		}

		return this.updateItem;
	}

	public String getURL() {
		// This call also refreshes `updateOS` and `updateItem`, which the fallback chain below
		// reads.
		TalrifenTypeDefinition typeDefinition = this.getUpdateItem().getTypeDefinition();

		if (typeDefinition == null) {
			return null;
		}

		String contentsUrl = TalrifenResourceManager.getInstance().getContentsURL();
		String returnUrl = new String();

		// the most specific non-empty URL wins: device, then OS, then item, then contents URL
		returnUrl = updateDevice.getURL();
		if (returnUrl == null || returnUrl.length() <= 0) {
			returnUrl = updateOS.getURL();
		}

		if (returnUrl == null || returnUrl.length() <= 0) {
			returnUrl = updateItem.getURL();
		}

		if (returnUrl == null || returnUrl.length() <= 0) {
			returnUrl = contentsUrl;
		}

		if (file != null) {
			returnUrl = TalrifenUtils.completePath(returnUrl, file);
		}

		if (!returnUrl.equals(contentsUrl) && returnUrl.charAt(0) == '.') {
			returnUrl = TalrifenUtils.completePath(contentsUrl, returnUrl);
		}

		return returnUrl;
	}

	public boolean isArchived() {
		return this.archived;
	}

	public boolean isTheme() {
		return this.theme;
	}

	public boolean isEngine() {
		return this.engine;
	}

	public boolean isImage() {
		return this.image;
	}

	public boolean isFont() {
		return this.font;
	}

	public String getFilename() {
		// Takes the text before the first dot, so "skin.v2.zip" gives "skin".
		return file.substring(0, file.indexOf("."));
	}

	/**
	 * Writes one self-closing element indented by five tabs, leaving out `file`, `targetpath` and
	 * `version` when they are null.
	 */
	protected void writeTo(OutputStreamWriter writer) throws IOException {
		String value;

		value = this.getType();
		writer.write("\t\t\t\t\t<Resource type=\"" + value + "\"");

		value = this.getFile();
		if (value != null) {
			writer.write(" file=\"" + value + "\"");
		}

		value = this.getTargetPath();
		if (value != null) {
			writer.write(" targetpath=\"" + value + "\"");
		}

		value = this.getVersion();
		if (value != null) {
			writer.write(" version=\"" + value + "\"");
		}

		if (this.isFailpass()) {
			writer.write(" failpass=\"true\"");
		} else {
			writer.write(" failpass=\"false\"");
		}

		writer.write("/>\n");
	}

	protected void print(String prefix, PrintStream out) {
		out.println(prefix + "--- TalrifenUpdateResource");
		out.println(prefix + "type = \"" + this.getType() + "\"");
		out.println(prefix + "filename = \"" + this.getFile() + "\"");
		out.println(prefix + "failpass = " + this.isFailpass());

		out.println(prefix + "archived = " + this.isArchived());
		out.println(prefix + "theme = " + this.isTheme());
		out.println(prefix + "engine = " + this.isEngine());
		out.println(prefix + "image = " + this.isImage());

		String value;

		value = this.getTargetPath();
		if (value != null) {
			out.println(prefix + "targetPath = \"" + value + "\"");
		}

		value = this.getVersion();
		if (value != null) {
			out.println(prefix + "version = \"" + value + "\"");
		}

		out.println(prefix + "URL = \"" + this.getURL() + "\"");
	}
}
