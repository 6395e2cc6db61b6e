package com.talrifen.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;

import java.io.InputStream;

/** Bitmap operations that return null when memory runs out, so the caller can retry smaller. */
public class BitmapUtils {
	public static Bitmap decodeStream(InputStream in) {
		return decodeStream(in, null);
	}

	public static Bitmap decodeStream(InputStream in, BitmapFactory.Options options) {
		try {
			return BitmapFactory.decodeStream(in, null, options);
		} catch (OutOfMemoryError e) {
			return null;
		}
	}

	public static Bitmap createBitmap(Bitmap source, Matrix matrix) {
		try {
			return Bitmap.createBitmap(source, 0, 0, source.getWidth(), source.getHeight(), matrix, true);
		} catch (OutOfMemoryError e) {
			return null;
		}
	}
}
