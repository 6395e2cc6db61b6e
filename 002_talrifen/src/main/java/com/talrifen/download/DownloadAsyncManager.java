/*
 * Runs an install or update of a TalrifenUpdateManager on an AsyncTask and relays its progress to
 * an OnDownloadResultListener. The constructor takes the outdated resource count as the total and
 * starts the task at once. The listener then gets onStart, onDownloading for each download event
 * and each completed decompress, and finally onResult, or onError(0, 0) if the install or update
 * threw.
 */
package com.talrifen.download;

import android.content.Context;
import android.os.AsyncTask;

import com.talrifen.TalrifenUpdateException;
import com.talrifen.TalrifenUpdateManager;
import com.talrifen.TalrifenUpdateResource;
import com.talrifen.TalrifenUpdateStateEvent;
import com.talrifen.TalrifenUpdateStateListener;
import com.talrifen.util.FirstExecution;
import com.talrifen.util.Log;

public class DownloadAsyncManager extends AsyncTask<TalrifenUpdateManager, Object, Void> {
	private final static String LOG_TAG = "DownloadAsyncManager";
	private OnDownloadResultListener mListener;
	private TalrifenUpdateManager mUpdateManager;
	/**
	 * 1-based index of the resource being handled. It goes up after each decompress reaches 100,
	 * so later download events report the next resource.
	 */
	private int count  = 1;
	private final int  TOTAL_SIZE ;
	private Context mCtx;
	private boolean bError;

	// DownloadAsyncManager 의 생성자
	public DownloadAsyncManager(Context ctx, TalrifenUpdateManager um, OnDownloadResultListener listener) {
		mListener = listener;
		mUpdateManager = um;
		mCtx = ctx;
		bError = false;
		TOTAL_SIZE = mUpdateManager.getOutdatedResources().size();
		Log.e(LOG_TAG,"TOTAL_SIZE : " + TOTAL_SIZE);
		execute(mUpdateManager);
	}

	protected void onProgressUpdate(Object... values) {
		Log.e(LOG_TAG, "onProgressUpdate");
		super.onProgressUpdate(values);
		if(bError){
			// Once bError is set, further progress updates are dropped. onPostExecute reports the
			// error once.
			return;
		} else {
			// values arrive in publishProgress order: status, count, type.
			int status = (int)values[0];
			int count = (int)values[1];
			String type = (String)values[2];
			mListener.onDownloading(0, status, count, TOTAL_SIZE, type);
		}

	}
	protected void onCancelled() {
		super.onCancelled();
		mListener.onError(0, 0);
	}

	@Override
	protected void onPreExecute() {
		Log.e(LOG_TAG, "onPreExecute");
		super.onPreExecute();
		mListener.onStart(0, TOTAL_SIZE);
	}

	@Override
	protected Void doInBackground(TalrifenUpdateManager... params) {
		Log.e(LOG_TAG,"doInBackground");
		mUpdateManager.addUpdateStateListener(new TalrifenUpdateStateListener(){
			@Override
			public void update(TalrifenUpdateStateEvent evt){
				TalrifenUpdateResource res = evt.getResource();
				TalrifenUpdateStateEvent.StateType type = evt.getType();
				int status = evt.getStatus();

				switch(type){
					case DOWNLOAD:
						Log.d(LOG_TAG, "download (" + res.getURL() + "), status = " + status);
						publishProgress(status,count,"DOWNLOAD");
						break;
					case DECOMPRESS:
						Log.d(LOG_TAG, "decompress (" + res.getURL() + "), status = " + status);
						if(status == 100) {
							// The post-increment sends the current index and then advances it. For
							// example, the first finished decompress reports 1, and the downloads
							// after it report 2.
							publishProgress(status,count++,"DECOMPRESS");
						}
						break;
					case PROCESS:
						Log.d(LOG_TAG, "progress, status = " + status);
						break;
					case SYNCHRONIZE:
						Log.d(LOG_TAG, "synchronize , status = " + status);
						break;
					default :
						break;
				}
			}
		});

		try {
			FirstExecution fe = new FirstExecution(mCtx);
			// When isFirstExe is true, install runs; otherwise update runs.
			if(fe.isFirstExe()){
				mUpdateManager.install();
			} else {
				mUpdateManager.update();
			}
		} catch (TalrifenUpdateException e) {
			e.printStackTrace();
			// This is the only place bError is set. onPostExecute then calls onCancelled, so the
			// listener gets onError(0, 0) instead of onResult.
			bError = true;
		}

		return null;
	} // doInBackground

	@Override
	protected void onPostExecute(Void v) {
		Log.e(LOG_TAG,"onPostExecute");
		super.onPostExecute(v);
		if(bError){
			this.onCancelled();
		} else {
			mListener.onResult(0);
		}

	} // onPostExecute
}
