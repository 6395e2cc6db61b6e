package com.talrifen.util;

/** RGBA_8888 pixels of a plugin view, read by the engine field by field. */
public class ImageDescription {
	public int width;
	public int height;
	public byte[] image_data;

	public ImageDescription() {
	}
}
