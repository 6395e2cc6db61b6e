package com.talrifen.download;

public interface OnDownloadResultListener {
	void onStart(int requestCode, int downloadCount);

	void onDownloading(int requestCode, int status, int count, int total, String type);

	void onError(int requestCode, int errorCode);

	void onResult(int requestCode);
}
