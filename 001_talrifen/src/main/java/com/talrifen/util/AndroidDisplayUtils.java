package com.talrifen.util;

import android.content.Context;
import android.util.TypedValue;

public class AndroidDisplayUtils {
	public static int dipToPixel(Context context, int dip) {
		return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dip, context.getResources().getDisplayMetrics());
	}
}
