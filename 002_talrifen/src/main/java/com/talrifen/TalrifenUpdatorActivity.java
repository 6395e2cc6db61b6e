/*
 * Full-screen Android activity that shows a splash image, checks a server for newer resources
 * through TalrifenUpdateManager, optionally downloads them, and then starts the runtime activity
 * with startup extras. onCreate creates the TalrifenResourceManager singleton and picks a status
 * view by the configured style. After the first draw, onResume posts a delayed message that runs
 * updateProcess. updateProcess chooses between a mandatory first-run sync, an optional sync or a
 * direct launch, and its sync callbacks lead to the update prompt, a download or a 200 ms delayed
 * launch. Download progress arrives through the OnDownloadResultListener callbacks, which forward
 * it to the view through UpdatorStatusHandler, and onResult either launches the runtime or shows a
 * restart notice.
 */
package com.talrifen;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Color;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.StrictMode;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.talrifen.download.DownloadAsyncManager;
import com.talrifen.download.OnDownloadResultListener;
import com.talrifen.util.FirstExecution;

import java.lang.ref.WeakReference;
import java.text.NumberFormat;
import java.util.Timer;
import java.util.TimerTask;

public class TalrifenUpdatorActivity extends Activity implements OnDownloadResultListener
{
	private static String LOG_TAG = TalrifenUpdatorActivity.class.getSimpleName();

	/**
	 * Assigned in updateProcess. download() and the DOWNLOAD_FAIL dialog both read it, so both
	 * depend on updateProcess having run first.
	 */
	private TalrifenUpdateManager um = null;
	private TalrifenResourceManager rm = null;
	private SharedPreferences pref=null;
	/**
	 * First-run flags, created in onCreate. isFirstExe picks the sync branch and the failure
	 * message, and onResult clears the flags after a completed download.
	 */
	private FirstExecution fe = null;

	/**
	 * Dialog ids for the legacy showDialog/onCreateDialog mechanism; each one maps to one case in
	 * onCreateDialog.
	 */
	private final int UPDATE = 4096;
	private final int DOWNLOAD_FAIL = 4097;
	private final int NO_EXIST_RUN_FILE = 4098;
	private final int FORCE_CLOSE = 4099;

	private View updatorView;


	/**
	 * Passed to the resource manager in onCreate only when it is non-null.
	 */
	private String updateURL = null;

	private String startupURL = null;
	private String projectURL = null;
	private String startupFilename = null;
	private String bootstrapURL = null;
	private String script = null;

	/**
	 * Activity launched by startRuntime; it stays TalrifenActivity unless setStartupClass is given
	 * another class.
	 */
	private Class<? extends Activity> startupClass = TalrifenActivity.class;

	public String getStartupFilename()
	{
		return startupFilename;
	}

	/**
	 * Stores the value and, when it is non-null and the resource manager singleton already exists,
	 * mirrors it there. A null value leaves the manager's copy unchanged. The three URL setters
	 * below follow the same rule.
	 */
	public void setStartupFilename(String startupFilename)
	{
		this.startupFilename = startupFilename;
		if (this.startupFilename != null && TalrifenResourceManager.getInstance() != null)
		{
			TalrifenResourceManager.getInstance().setStartupFilename(this.startupFilename);
		}
	}

	public String getStartupURL()
	{
		return startupURL;
	}

	public void setStartupURL(String startupURL)
	{
		this.startupURL = startupURL;
		if (this.startupURL != null && TalrifenResourceManager.getInstance() != null)
		{
			TalrifenResourceManager.getInstance().setStartupURL(this.startupURL);
		}
	}

	public String getProjectURL()
	{
		return projectURL;
	}

	public void setProjectURL(String projectURL)
	{
		this.projectURL = projectURL;
		if (this.projectURL != null && TalrifenResourceManager.getInstance() != null)
		{
			TalrifenResourceManager.getInstance().setProjectURL(this.projectURL);
		}
	}

	public String getBootstrapURL()
	{
		return bootstrapURL;
	}

	public void setBootstrapURL(String bootstrapURL)
	{
		this.bootstrapURL = bootstrapURL;
		if (this.bootstrapURL != null && TalrifenResourceManager.getInstance() != null)
		{
			TalrifenResourceManager.getInstance().setBootstrapURL(this.bootstrapURL);
		}
	}

	public String getScript()
	{
		return script;
	}

	/**
	 * Unlike the URL setters, the script is kept only in this field and reaches the runtime solely
	 * as the "script" extra in startRuntime.
	 */
	public void setScript(String script)
	{
		this.script = script;
	}

	public Class<? extends Activity> getStartupClass()
	{
		return startupClass;
	}

	public void setStartupClass(Class<? extends Activity> startupClass)
	{
		this.startupClass = startupClass;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);

		Log.e(LOG_TAG, LOG_TAG + " onCreate");

		// createInstance must run before createUpdatorView and the setters below, because both
		// read TalrifenResourceManager.getInstance().
		TalrifenResourceManager rm = TalrifenResourceManager.createInstance(this);
		// Permits every operation on the calling thread under StrictMode, so nothing that runs on
		// the main thread from here on is flagged by a thread policy.
		StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
		StrictMode.setThreadPolicy(policy); 

		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

		// Must exist before the first draw, because updateProcess and the DOWNLOAD_FAIL dialog
		// both query it.
		fe = new FirstExecution(this);

		// Built before setContentView and kept in updatorView. Every later status call casts this
		// view to UpdatorStatusHandler, so createUpdatorView must only return classes that
		// implement that interface.
		updatorView = createUpdatorView();

		if (updateURL != null) {
			rm.setUpdateURL(updateURL);
		}

		// Re-applies the current field values through the setters. Now that the singleton exists,
		// any non-null value is pushed into the resource manager.
		setBootstrapURL(bootstrapURL);
		setProjectURL(projectURL);
		setStartupURL(startupURL);
		setStartupFilename(startupFilename);
		setStartupClass(startupClass);

		// Theme 1 selects a dark full-screen theme and theme 2 a light one, each falling back by
		// API level: Material from 21, Holo from 11, plain below that. Any other value applies no
		// theme here.
		if(rm.getConfig().getApplicationConfig().getTheme() == 1){
			if(android.os.Build.VERSION.SDK_INT >= 21){
				setTheme(android.R.style.Theme_Material_NoActionBar_Fullscreen);
			}
			else if(android.os.Build.VERSION.SDK_INT >= 11){
				setTheme(android.R.style.Theme_Holo_NoActionBar_Fullscreen);
			}
			else{
				setTheme(android.R.style.Theme_NoTitleBar_Fullscreen);			
			}
		}
		else if(rm.getConfig().getApplicationConfig().getTheme() == 2){
			if(android.os.Build.VERSION.SDK_INT >= 21){
				setTheme(android.R.style.Theme_Material_Light_NoActionBar_Fullscreen);
			}
			else if(android.os.Build.VERSION.SDK_INT >= 11){
				setTheme(android.R.style.Theme_Holo_Light_NoActionBar_Fullscreen);
			}
			else{
				setTheme(android.R.style.Theme_Light_NoTitleBar_Fullscreen);	
			}
		}

		setContentView(updatorView);
	}

	/**
	 * Reads the style from the resource manager, so createInstance must already have run. Style
	 * 100 gives the ProgressDialog-based view; 0 or any unknown value gives the in-layout progress
	 * bar.
	 */
	public View createUpdatorView()
	{
		TalrifenResourceManager rm = TalrifenResourceManager.getInstance();
		View createdView;

		switch (rm.getConfig().getApplicationConfig().getStyle()) {
			// default style
			case 0:
				createdView =  new UpdatorView(this);
				break;
			// old progress dialog style
			case 100:
				createdView = new OldUpdatorView2(this);
				break;
			default:
				createdView =  new UpdatorView(this);
				break;
		}

		return createdView;
	}

	/**
	 * Runs startRuntime and finish once, after timeline milliseconds, on the Timer's own thread.
	 * The task cancels its timer so that thread ends after the single run. Used with 200 ms when
	 * there is nothing to download, or when a sync after the first run fails.
	 */
	private void setTimerUpdate(long timeline ) {
		final Timer timer = new Timer();
		TimerTask timerTask = new TimerTask() {

			@Override
			public void run() {
				timer.cancel();
				startRuntime();
				finish();
			}
		};

		timer.schedule(timerTask, timeline);
	}

	/**
	 * Runs once from the handler, after the first draw. On the first execution it always syncs. On
	 * later runs it loads resources, then syncs only if auto-update is on or the first-enable flag
	 * is set; otherwise it goes straight to the runtime.
	 */
	private void updateProcess(){
		um = TalrifenUpdateManager.getInstance();

		((UpdatorStatusHandler) updatorView).updateStyle(true);

		// The first run has no fallback. A failed check or an exception shows DOWNLOAD_FAIL, whose
		// only button finishes the activity without starting the runtime.
		if (fe.isFirstExe()) {
			um.setFirstExe(true);

			TalrifenUpdateManager.OnCheckUpdateResourceFromServerCb callback = new TalrifenUpdateManager.OnCheckUpdateResourceFromServerCb() {
				@Override
				public void onCheckUpdateResourceFromServer(boolean isOk) {
					if (isOk) {
						download();
					}
					else {
						showDialog(DOWNLOAD_FAIL);
					}
				}
			};
			um.setOnCheckUpdateServerCb(callback);

			try {
				((UpdatorStatusHandler) updatorView).updateMessage(getStringFromResourceName("checkforupdates"));
				// sync reports through the callback registered just above, so that callback must
				// be set before this call.
				um.sync();
			} catch(TalrifenUpdateException e) {
				e.printStackTrace();
				showDialog(DOWNLOAD_FAIL);
			}
		}
		else {

			um.getResources();
			um.setFirstExe(false);

			if (um.isAutoUpdate()) {
				TalrifenUpdateManager.OnCheckUpdateResourceFromServerCb callback = new TalrifenUpdateManager.OnCheckUpdateResourceFromServerCb() {
					@Override
					public void onCheckUpdateResourceFromServer(boolean isOk) {
						// An update follows only when the check succeeded and found at least one
						// outdated resource; otherwise the runtime starts after 200 ms. Without
						// the updator's force setting, the UPDATE dialog asks the user first; with
						// it, the download starts at once.
						if (isOk && um.getOutdatedResources().size() > 0) {
							Log.i(LOG_TAG, "AutoUpdate 서버에 update된 파일이 [" + um.getOutdatedResources().size() + "] 개 있습니다.");
							if (!TalrifenResourceManager.getInstance().getConfig().getUpdatorConfig().isForce()) {
								showDialog(UPDATE);
							} else {
								download();
							}
						}
						else {
							setTimerUpdate(200);
						}
					}
				};
				um.setOnCheckUpdateServerCb(callback);

				try {
					((UpdatorStatusHandler) updatorView).updateMessage(getStringFromResourceName("checkforupdates"));
					um.sync();
				} catch(TalrifenUpdateException e) {
					e.printStackTrace();
					// After the first run a failed sync is not fatal: the runtime is still
					// launched after 200 ms.
					setTimerUpdate(200);
				}
			}
			else if (!um.isAutoUpdate()) {
				// With auto-update off, a pending first-enable flag still allows one check, using
				// the same callback logic as the auto-update branch. onResult resets that flag
				// after a completed download.
				if (fe.isFirstExe_enableAutoUpdate()) {
					Log.i(LOG_TAG, "fe.isFirstExe_enableAutoUpdate() : " + fe.isFirstExe_enableAutoUpdate());
					TalrifenUpdateManager.OnCheckUpdateResourceFromServerCb callback = new TalrifenUpdateManager.OnCheckUpdateResourceFromServerCb() {
						@Override
						public void onCheckUpdateResourceFromServer(boolean isOk) {
							if (isOk && um.getOutdatedResources().size() > 0) {
								Log.i(LOG_TAG, "AutoUpdate 서버에 update된 파일이 [" + um.getOutdatedResources().size() + "] 개 있습니다.");
								if (!TalrifenResourceManager.getInstance().getConfig().getUpdatorConfig().isForce()) {
									showDialog(UPDATE);
								} else {
									download();
								}
							}
							else {
								setTimerUpdate(200);
							}
						}
					};
					um.setOnCheckUpdateServerCb(callback);

					try {
						((UpdatorStatusHandler) updatorView).updateMessage(getStringFromResourceName("checkforupdates"));
						um.sync();
					} catch(TalrifenUpdateException e) {
						e.printStackTrace();
						setTimerUpdate(200);
					}
				} else {
					Log.i(LOG_TAG, "fe.isFirstExe_enableAutoUpdate() : " + fe.isFirstExe_enableAutoUpdate());
					// No check is needed, so the runtime is launched immediately and this screen
					// closes.
					startRuntime();
					finish();
				}
			}
		}
	}

	@Override
	protected void onStart() {
		super.onStart();

		Log.e(LOG_TAG, LOG_TAG + " onStart");
	}

	/**
	 * Unset values go into the intent as null extras. The startup class defaults to
	 * TalrifenActivity.
	 */
	private void startRuntime()
	{
		Intent intent = new Intent(this, getStartupClass());

		Log.d(LOG_TAG, "startupURL : " + startupURL);
		Log.d(LOG_TAG, "projectURL : " + projectURL);
		Log.d(LOG_TAG, "startupFilename : " + startupFilename);
		Log.d(LOG_TAG, "bootstrapURL : " + bootstrapURL);
		Log.d(LOG_TAG, "startupClass : " + getStartupClass().toString());
		// These key strings are the whole contract with the startup activity's intent; renaming
		// one changes what that activity receives. The values come through the getters, so
		// overriding a getter changes the extra.
		intent.putExtra("StartupURL", getStartupURL());
		intent.putExtra("ProjectURL", getProjectURL());
		intent.putExtra("StartupFilename", getStartupFilename());
		intent.putExtra("BootstrapURL", getBootstrapURL());
		intent.putExtra("script", getScript());
		startActivity(intent);
	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		// Removes any pending UPDATA_START so updateProcess cannot run after destruction. The view
		// then tears down its status overlay or dialog.
		mHandler.removeMessages(UPDATA_START);
		if (updatorView != null)
		{
			((UpdatorStatusHandler) updatorView).updateEnd();
		}
	}

	/**
	 * The what value of the only message type the handler acts on; messages with any other what
	 * are ignored.
	 */
	private static int UPDATA_START = 0;
	/**
	 * Holds the activity through a weak reference, so a queued delayed message does not keep a
	 * destroyed activity reachable. If the activity has already been collected, the message is
	 * dropped.
	 */
	private static class UpdateStartHandler extends Handler {
		private final WeakReference<TalrifenUpdatorActivity> mActivity;

		public UpdateStartHandler(TalrifenUpdatorActivity activity) {
			mActivity = new WeakReference<TalrifenUpdatorActivity>(activity);
		}

		@Override
		public void handleMessage(Message msg) {
			TalrifenUpdatorActivity activity = mActivity.get();
			if (activity != null && msg.what == UPDATA_START) {
				activity.updateProcess();
			}
		}
	}
	private final UpdateStartHandler mHandler = new UpdateStartHandler(this);
	/**
	 * Ensures only the first draw schedules the update. onResume adds a new listener on every
	 * resume, but all the listeners share this one flag.
	 */
	private boolean mFirstDraw = true;

	@Override
	protected void onResume(){
		super.onResume();

		updatorView.getViewTreeObserver().addOnPreDrawListener(
				new ViewTreeObserver.OnPreDrawListener() {

					@Override
					public boolean onPreDraw()
					{
						if (mFirstDraw) {
							Message msg = new Message();
							msg.what = UPDATA_START;
							// The 1000 ms delay lets the splash show before updateProcess starts.
							// Returning true never holds back the draw.
							mHandler.sendMessageDelayed(msg, 1000);
							mFirstDraw = false;
						}
						return true;
					}
				});

		Log.e(LOG_TAG, LOG_TAG + " onResume");
	}

	@Override
	protected void onPause(){
		super.onPause();
		Log.e(LOG_TAG, LOG_TAG + " onPause");
	}

	@Override
	protected Dialog onCreateDialog(int id)
	{
		// Under the legacy dialog API this runs once per id, and the returned dialog is reused by
		// later showDialog calls. That reuse is why onPrepareDialog refreshes the UPDATE message.
		switch (id)
		{
			case UPDATE:
			{
				Log.e(LOG_TAG, LOG_TAG + " onCreateDialog UPDATE");
				boolean cancelable = true;
				String confirmationMessage = null;

				TalrifenUpdateManager updateManager = TalrifenUpdateManager.getInstance();
				if (updateManager != null)
				{
					confirmationMessage = updateManager.getConfirmationMessage();
				}
				TalrifenResourceManager resourceManager = TalrifenResourceManager.getInstance();
				if (resourceManager != null)
				{
					// Taken from the updator config; it stays true when there is no resource
					// manager.
					cancelable = resourceManager.getConfig().getUpdatorConfig().isCancelable();
				}

				AlertDialog dialog;

				// In cancelable mode the user can skip the update: Cancel and Back both start the
				// runtime with the current resources. In non-cancelable mode only OK or Exit
				// remain, and Exit finishes without starting the runtime.
				if (cancelable)
				{
					dialog = new AlertDialog.Builder(this)
					.setMessage((confirmationMessage != null) ? confirmationMessage : getStringFromResourceName("needupdate"))
					.setPositiveButton(getStringFromResourceName("ok"), new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							download();
						}
					})
					.setNegativeButton(getStringFromResourceName("cancel"), new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which){
							dialog.dismiss();
							startRuntime();
							finish();
						}
					})
					.setCancelable(true)
					.setOnCancelListener(new DialogInterface.OnCancelListener() {
						public void onCancel(DialogInterface dialogInterface) {
							startRuntime();
							finish();
						}
					})
					.create();

					// Touching outside the dialog never dismisses it, in either mode.
					dialog.setCanceledOnTouchOutside(false);
					dialog.setCancelable(true);
				}
				else
				{
					// The exit label falls back to the literal "Exit" when no string resource with
					// that name exists.
					dialog = new AlertDialog.Builder(this)
					.setMessage((confirmationMessage != null) ? confirmationMessage : getStringFromResourceName("needupdate"))
					.setPositiveButton(getStringFromResourceName("ok"), new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							download();
						}
					})
					.setNegativeButton(getStringFromResourceName("exit", "Exit"), new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which){
							dialog.dismiss();
							finish();
						}
					})
					.setCancelable(false)
					.create();

					dialog.setCanceledOnTouchOutside(false);
					dialog.setCancelable(false);
				}

				return dialog;
			}
			case DOWNLOAD_FAIL:
			{
				String alertMsg ="";
				// The base text depends on whether this is the first run. With errormsg enabled,
				// the update manager's error text is appended directly after it, with no
				// separator.
				if (fe.isFirstExe()) {
					alertMsg = getStringFromResourceName("loadingFail");
				}
				else {
					alertMsg = getStringFromResourceName("updateFail");
				}

				if (TalrifenResourceManager.getInstance().getConfig().getUpdatorConfig().isErrormsg()) {
					alertMsg += um.getErrorMsg();
				}

				AlertDialog dialog = new AlertDialog.Builder(this).setMessage(alertMsg)
						.setPositiveButton(getStringFromResourceName("ok"), new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which){
								dialog.dismiss();
								finish();
							}
						})
						.create();
				dialog.setCanceledOnTouchOutside(false);
				// Neither Back nor an outside touch closes this dialog; OK is the only way out,
				// and it ends the activity.
				dialog.setCancelable(false);

				return dialog;
			}

			case NO_EXIST_RUN_FILE:
			{
				String alertMsg ="";
				alertMsg = getStringFromResourceName("notexist");

				AlertDialog dialog = new AlertDialog.Builder(this).setMessage(alertMsg)
						.setPositiveButton(getStringFromResourceName("ok"), new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which){
								dialog.dismiss();
								finish();
							}
						})
						.create();
				dialog.setCanceledOnTouchOutside(false);
				dialog.setCancelable(false);

				return dialog;
			}

			// Shown by onResult after a completed update on a non-first run when restart is
			// configured. OK finishes the activity without launching the runtime.
			case FORCE_CLOSE:
			{
				String alertMsg ="";
				alertMsg = getStringFromResourceName("force_close");

				AlertDialog dialog = new AlertDialog.Builder(this).setMessage(alertMsg)
						.setPositiveButton(getStringFromResourceName("ok"), new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which){
								dialog.dismiss();
								finish();
							}
						})
						.create();
				dialog.setCanceledOnTouchOutside(false);
				dialog.setCancelable(false);

				return dialog;
			}
		}
		return super.onCreateDialog(id);
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		switch (id)
		{
			case UPDATE:
			{
				String confirmationMessage = null;

				TalrifenUpdateManager updateManager = TalrifenUpdateManager.getInstance();
				if (updateManager != null)
				{
					confirmationMessage = updateManager.getConfirmationMessage();
				}

				AlertDialog alert = (AlertDialog) dialog;
				alert.setMessage((confirmationMessage != null) ? confirmationMessage : getStringFromResourceName("needupdate"));

				super.onPrepareDialog(id, alert);
				break;
			}
			default:
			{
				super.onPrepareDialog(id, dialog);
				break;
			}
		}
	}

	/**
	 * Records Wi-Fi info, then constructs the download manager with this activity as both context
	 * and listener. Only the constructor is called here; progress comes back through onStart,
	 * onDownloading, onError and onResult.
	 */
	private void download()
	{ 

		checkWifi();
		Log.i(LOG_TAG, "=========download Start=========");
		new DownloadAsyncManager(this, um, this);
	}

	/**
	 * Stores the Wi-Fi MAC address as "uniqueID" in the "macPre" preferences. A SecurityException
	 * from the Wi-Fi service is printed and swallowed, so the download still goes ahead.
	 */
	private void checkWifi() {
		pref = getSharedPreferences("macPre",MODE_PRIVATE);
		getSharedPreferences("macPref", MODE_PRIVATE);

		try {
			WifiManager manager = (WifiManager) getApplicationContext().getSystemService(WIFI_SERVICE);
			WifiInfo wifiInfo = manager.getConnectionInfo();
			String address = wifiInfo.getMacAddress();

			SharedPreferences.Editor editor = pref.edit();
			editor.putString("uniqueID", address);
			editor.commit();
		}
		catch (SecurityException e) {
			e.printStackTrace();
		}
	}

	/**
	 * getIdentifier yields 0 for an unknown name, and getString(0) then throws
	 * Resources.NotFoundException. This variant therefore fails on a missing resource; use the
	 * two-argument form when a fallback is wanted.
	 */
	public String getStringFromResourceName(String name) {
		return getString(getResources().getIdentifier(name, "string", getPackageName()));
	}

	/**
	 * Logs any exception from the lookup and returns defaultValue instead.
	 */
	public String getStringFromResourceName(String name, String defaultValue) {
		try {
			return getStringFromResourceName(name);
		} catch (Exception e) {
			Log.e(LOG_TAG, "resource not found (" + name + ")", e);
			return defaultValue;
		}
	}

	@Override
	public void onStart(int requestCode, int downloadCount) {
		((UpdatorStatusHandler) updatorView).updateStyle(false);
		((UpdatorStatusHandler) updatorView).updateStatus(0, downloadCount, 0);
	}

	@Override
	public void onDownloading(int requestCode, int status, int count, int total, String type)
	{
		Log.i(LOG_TAG, "[Download] onDownloading: " + requestCode + ", Count: " + count + ", Status=" + status);

		// The type picks the message: DOWNLOAD for fetching and DECOMPRESS for installing. Any
		// other type keeps the previous message, while the style and counts are still updated.
		if (type.equals("DOWNLOAD")) {
			((UpdatorStatusHandler) updatorView).updateMessage(getStringFromResourceName("downloadingforupdates"));
		}
		else if (type.equals("DECOMPRESS")) {
			((UpdatorStatusHandler) updatorView).updateMessage(getStringFromResourceName("installforupdates"));
		}

		((UpdatorStatusHandler) updatorView).updateStyle(false);
		((UpdatorStatusHandler) updatorView).updateStatus(count, total, status);
	}

	@Override
	public void onError(int requestCode, int errorCode)
	{
		Log.i(LOG_TAG, "[Download] onError: " + requestCode + ", ErrorCode: " + errorCode);
		// A failure that arrives while the activity is already finishing is only logged, not
		// shown.
		if(!isFinishing()) {
			showDialog(DOWNLOAD_FAIL);
		}
	}

	@Override
	public void onResult(int requestCode)
	{
		// Restart mode applies only after the first run: the FORCE_CLOSE dialog ends the activity
		// instead of launching the runtime. On the first run, or without restart, the runtime
		// starts directly.
		boolean needRestart = TalrifenResourceManager.getInstance().getConfig().getUpdatorConfig().isRestart();

		if (needRestart) {
			if (!fe.isFirstExe()) {
				Log.i(LOG_TAG, "=========update..=========");
				showDialog(FORCE_CLOSE);

			} else {
				startRuntime();
				finish();
			}

		} else {
			startRuntime();
			finish();
		}

		// finish does not return from this method, so the flags are cleared in every branch,
		// including the one that shows FORCE_CLOSE.
		fe.setFirstExe(false);
		fe.reset_enableAutoUpdate();
	}

	/**
	 * Contract between the activity and whichever view createUpdatorView built. The progress
	 * formula treats current as a 1-based file index and status as a 0 to 100 share of the current
	 * file. onDestroy calls updateEnd to remove the indicator.
	 */
	public interface UpdatorStatusHandler {
		void updateStyle(boolean indeterminate);
		void updateStatus(int current, int max, int status);
		void updateMessage(String message);
		void updateEnd();
	}


	/**
	 * Splash image that fills the frame, with a StatusView overlay added lazily on the first
	 * updateStyle call. Before that call, updateStatus and updateMessage only record their
	 * arguments.
	 */
	protected class UpdatorView extends FrameLayout implements UpdatorStatusHandler
	{
		private int portraitImageId;
		private int landscapeImageId;

		private int max = 0;
		private int current = 0;
		private int status = 0;
		private String message;
		private ImageView backgroundView;
		private StatusView statusView;

		/**
		 * Formats whole-number percentages; for example, 0.48 gives 48% in an English locale.
		 */
		private NumberFormat percentFormat;

		protected class StatusView extends LinearLayout
		{
			protected ProgressBar progressView;
			protected TextView messageView;
			protected boolean indeterminate = true;

			public StatusView(Context context) {
				super(context);

			}

			public StatusView(Context context, @Nullable AttributeSet attrs) {
				super(context, attrs);
			}

			/**
			 * Builds a horizontal bar with a small grey centred caption below it, unless quiet
			 * mode is on. Quiet mode leaves messageView null, and the update methods check for
			 * that. The bar column sits between two equally weighted spacers, under a top spacer
			 * weighted 0.2 against 1.
			 */
			protected void setup(boolean indeterminate, String message) {
				this.indeterminate = indeterminate;
				TalrifenResourceManager rm = TalrifenResourceManager.getInstance();
				boolean quiet = rm.getConfig().getUpdatorConfig().isQuiet();
				setOrientation(VERTICAL);

				LinearLayout vframe = new LinearLayout(getContext());
				vframe.setOrientation(VERTICAL);

				vframe.setBackgroundColor(Color.TRANSPARENT);
				progressView = new ProgressBar(getContext(), null, android.R.attr.progressBarStyleHorizontal);
				progressView.setIndeterminate(indeterminate);
				progressView.setBackgroundColor(Color.TRANSPARENT);

				vframe.addView(progressView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
				if (!quiet) {
					messageView = new TextView(getContext());
					messageView.setText(message);
					messageView.setTextColor(Color.LTGRAY);
					messageView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 10);
					messageView.setGravity(Gravity.CENTER_HORIZONTAL);
					messageView.setBackgroundColor(Color.TRANSPARENT);

					vframe.addView(messageView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
				}

				LinearLayout hframe = new LinearLayout(getContext());
				hframe.setOrientation(HORIZONTAL);
				hframe.setBackgroundColor(Color.TRANSPARENT);
				hframe.addView(new View(getContext()), new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
				hframe.addView(vframe, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, 0.8f));
				hframe.addView(new View(getContext()), new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, 1));

				addView(new View(getContext()), new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, 0.2f));
				addView(hframe, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
			}
		}

		public UpdatorView(Context context) {
			super(context);
			setup();
		}

		public UpdatorView(Context context, @Nullable AttributeSet attrs) {
			super(context, attrs);
			setup();
		}

		protected void setup() {
			percentFormat = NumberFormat.getPercentInstance();
			percentFormat.setMaximumFractionDigits(0);

			message = getStringFromResourceName("BeingUpdated");

			// getIdentifier returns 0 when the named drawable does not exist.
			portraitImageId   = getResources().getIdentifier("splashimage_phone_portrait",   "drawable", getPackageName());
			landscapeImageId  = getResources().getIdentifier("splashimage_phone_landscape",  "drawable", getPackageName());
			backgroundView    = new ImageView(getContext());

			// Portrait uses the portrait splash; landscape and any undefined orientation use the
			// landscape image.
			if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
				backgroundView.setImageResource(portraitImageId);
			} else {
				backgroundView.setImageResource(landscapeImageId);
			}

			backgroundView.setAdjustViewBounds(false);
			backgroundView.setScaleType(ImageView.ScaleType.FIT_XY);

			addView(backgroundView, new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		}

		/**
		 * Picks the splash image again when this view receives a configuration change.
		 */
		@Override
		public void onConfigurationChanged (Configuration newConfig) {
			if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
				backgroundView.setImageResource(portraitImageId);
			} else {
				backgroundView.setImageResource(landscapeImageId);
			}
		}

		/**
		 * The first call creates the overlay with the given mode and the current message. Later
		 * calls switch the bar's mode when it differs from the mode recorded at creation.
		 */
		public void updateStyle(boolean indeterminate) {
			if (statusView == null) {
				statusView = new StatusView(getContext());
				statusView.setup(indeterminate, message);
				addView(statusView, new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
			} else {
				if (statusView.indeterminate != indeterminate) {
					statusView.progressView.setIndeterminate(indeterminate);
				}
			}
		}

		public void updateStatus(int current, int max, int status) {
			this.current = current;
			this.max = max;
			this.status = status;

			if (statusView == null) {
				return;
			}

			if (statusView.progressView != null) {
				// The bar counts 100 units per file. With 5 files, max is 500; file 3 at 40 gives
				// 100*(3-1)+40 = 240.
				if (statusView.progressView.getMax() != this.max * 100) {
					statusView.progressView.setMax(this.max * 100);
				}
				statusView.progressView.setProgress((100 * (this.current - 1)) + this.status);
			}

			// Skipped when max is 0 or quiet mode is on. Otherwise, for 240 of 500 the caption
			// shows the message, a newline, then "48% (3/5)".
			if (statusView.messageView != null && statusView.progressView.getMax() > 0) {
				double percent = (double) statusView.progressView.getProgress() / statusView.progressView.getMax();
				statusView.messageView.setText(message + "\n" + percentFormat.format(percent) + " (" + this.current + "/" + this.max + ")");
			}
		}

		public void updateMessage(String message) {
			this.message = message;

			if (statusView == null) {
				return;
			}

			if (statusView.messageView != null) {
				statusView.messageView.setText(message);
				statusView.messageView.setGravity(Gravity.CENTER_HORIZONTAL);
			}
		}

		/**
		 * Removes only the overlay; the splash background stays.
		 */
		public void updateEnd() {
			if (statusView != null) {
				removeView(statusView);
			}
		}
	}

	/**
	 * Same splash background as UpdatorView, but status is shown in a LoadingDialog instead of an
	 * overlay, and quiet mode shows nothing at all.
	 */
	protected class OldUpdatorView extends FrameLayout implements UpdatorStatusHandler
	{
		private int portraitImageId;
		private int landscapeImageId;

		private int max = 0;
		private int current = 0;
		private int status = 0;
		private String message;
		private ImageView backgroundView;
		private LoadingDialog loadingDialog;

		public OldUpdatorView(Context context) {
			super(context);
			setup();
		}

		public OldUpdatorView(Context context, @Nullable AttributeSet attrs) {
			super(context, attrs);
			setup();
		}

		protected void setup() {
			message = getStringFromResourceName("BeingUpdated");

			portraitImageId   = getResources().getIdentifier("splashimage_phone_portrait",   "drawable", getPackageName());
			landscapeImageId  = getResources().getIdentifier("splashimage_phone_landscape",  "drawable", getPackageName());
			backgroundView    = new ImageView(getContext());

			if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
				backgroundView.setImageResource(portraitImageId);
			} else {
				backgroundView.setImageResource(landscapeImageId);
			}

			backgroundView.setAdjustViewBounds(false);
			backgroundView.setScaleType(ImageView.ScaleType.FIT_XY);

			addView(backgroundView, new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		}

		@Override
		public void onConfigurationChanged (Configuration newConfig) {
			if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
				backgroundView.setImageResource(portraitImageId);
			} else {
				backgroundView.setImageResource(landscapeImageId);
			}
		}

		/**
		 * The first call always creates the dialog in mode 0, whatever the argument. A later call
		 * whose style differs from the current mode replaces the dialog.
		 */
		public void updateStyle(boolean indeterminate) {

			TalrifenResourceManager rm = TalrifenResourceManager.getInstance();
			if (rm.getConfig().getUpdatorConfig().isQuiet()) {
				return;
			}

			// mode 0: circular wait dialog, mode 1: progress bar dialog
			if (loadingDialog == null) {
				loadingDialog = new LoadingDialog(getContext());
				loadingDialog.createWaitDialog(0);
			} else {
				if ((loadingDialog.mMode == 0) != indeterminate) {
					loadingDialog.dismiss();
					loadingDialog = null;
					loadingDialog = new LoadingDialog(getContext());
					if (indeterminate) {
						loadingDialog.createWaitDialog(0);
					} else {
						loadingDialog.createWaitDialog(1);
					}
				}
			}
		}

		public void updateStatus(int current, int max, int status) {
			this.current = current;
			this.max = max;
			this.status = status;

			if (loadingDialog != null) {
				if (loadingDialog.mProgressBar.getMax() != this.max * 100) {
					loadingDialog.mProgressBar.setMax(this.max * 100);
				}
				// setCount receives the overall percentage using integer division: for file 3 of 5
				// at 40, (100*2+40)/5 = 48.
				loadingDialog.setCount(this.current, this.max, ((100 * (this.current - 1)) + status)/this.max);
				loadingDialog.mProgressBar.setProgress((100 * (this.current - 1)) + status);
			}
		}

		public void updateMessage(String message) {
			this.message = message;

			if (loadingDialog == null) {
				return;
			}

			loadingDialog.setmUpdateTxt(message);
		}

		/**
		 * Dismisses the dialog so it does not outlive the activity.
		 */
		public void updateEnd() {
			if (loadingDialog != null) {
				loadingDialog.dismiss();
			}
		}
	}

	/**
	 * Splash background with a platform ProgressDialog for status; createUpdatorView chooses it
	 * for style 100. Quiet mode suppresses the dialog entirely.
	 */
	protected class OldUpdatorView2 extends FrameLayout implements UpdatorStatusHandler
	{
		private int portraitImageId;
		private int landscapeImageId;

		private int max = 0;
		private int current = 0;
		private int status = 0;
		private String message;
		private ImageView backgroundView;
		private ProgressDialog progressDialog;

		public OldUpdatorView2(Context context) {
			super(context);
			setup();
		}

		public OldUpdatorView2(Context context, @Nullable AttributeSet attrs) {
			super(context, attrs);
			setup();
		}

		protected void setup() {
			message = getStringFromResourceName("BeingUpdated");

			portraitImageId   = getResources().getIdentifier("splashimage_phone_portrait",   "drawable", getPackageName());
			landscapeImageId  = getResources().getIdentifier("splashimage_phone_landscape",  "drawable", getPackageName());
			backgroundView    = new ImageView(getContext());

			if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
				backgroundView.setImageResource(portraitImageId);
			} else {
				backgroundView.setImageResource(landscapeImageId);
			}

			backgroundView.setAdjustViewBounds(false);
			backgroundView.setScaleType(ImageView.ScaleType.FIT_XY);

			addView(backgroundView, new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		}

		@Override
		public void onConfigurationChanged (Configuration newConfig) {
			if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
				backgroundView.setImageResource(portraitImageId);
			} else {
				backgroundView.setImageResource(landscapeImageId);
			}
		}

		/**
		 * The first call shows a non-cancelable ProgressDialog: a spinner when indeterminate, a
		 * horizontal bar otherwise. A later call whose mode differs dismisses it and builds a new
		 * one with the current message.
		 */
		public void updateStyle(boolean indeterminate)
		{
			TalrifenResourceManager rm = TalrifenResourceManager.getInstance();

			if (rm.getConfig().getUpdatorConfig().isQuiet()) {
				return;
			}

			if (progressDialog == null) {
				progressDialog = new ProgressDialog(getContext());
				progressDialog.setProgressStyle(indeterminate ? ProgressDialog.STYLE_SPINNER : ProgressDialog.STYLE_HORIZONTAL);
				progressDialog.setIndeterminate(indeterminate);
				progressDialog.setCancelable(false);
				progressDialog.setMessage(message);

				if (Build.VERSION.SDK_INT > 11) {
					// The counter starts as "0/0"; updateStatus rewrites it.
					progressDialog.setProgressNumberFormat("0/0");
				}

				// Position 0 raises the centred dialog by a third of the screen height and 2
				// lowers it by a quarter. For example, on a 1920-pixel-high screen y becomes -640
				// or 480. Other values keep it centred.
				int position = rm.getConfig().getApplicationConfig().getDialogPosition();

				switch (position) {
					// top
					case 0:
						progressDialog.getWindow().setGravity(Gravity.CENTER);
						WindowManager.LayoutParams param_top = progressDialog.getWindow().getAttributes();
						param_top.width  = WindowManager.LayoutParams.WRAP_CONTENT;
						param_top.height = WindowManager.LayoutParams.WRAP_CONTENT;
						param_top.y = -(getResources().getDisplayMetrics().heightPixels / 3);
						break;
					// bottom
					case 2:
						progressDialog.getWindow().setGravity(Gravity.CENTER);
						WindowManager.LayoutParams param_bottom = progressDialog.getWindow().getAttributes();
						param_bottom.width  = WindowManager.LayoutParams.WRAP_CONTENT;
						param_bottom.height = WindowManager.LayoutParams.WRAP_CONTENT;
						param_bottom.y = (getResources().getDisplayMetrics().heightPixels / 4);
						break;
					default:
						progressDialog.getWindow().setGravity(Gravity.CENTER);
						WindowManager.LayoutParams param = progressDialog.getWindow().getAttributes();
						param.width  = WindowManager.LayoutParams.WRAP_CONTENT;
						param.height = WindowManager.LayoutParams.WRAP_CONTENT;

						break;
				}

				progressDialog.show();
			} else {
				if (progressDialog.isIndeterminate() != indeterminate) {
					progressDialog.dismiss();
					progressDialog = null;
					progressDialog = new ProgressDialog(getContext());
					progressDialog.setProgressStyle(indeterminate ? ProgressDialog.STYLE_SPINNER : ProgressDialog.STYLE_HORIZONTAL);
					progressDialog.setIndeterminate(indeterminate);
					progressDialog.setCancelable(false);
					progressDialog.setMessage(message);

					if (Build.VERSION.SDK_INT > 11) {
						progressDialog.setProgressNumberFormat("0/0");
					}

					// The replacement dialog uses the same vertical offsets, but it leaves width
					// and height at their defaults.
					int position = rm.getConfig().getApplicationConfig().getDialogPosition();

					switch (position) {
						// top
						case 0:
							progressDialog.getWindow().setGravity(Gravity.CENTER);
							WindowManager.LayoutParams param_top = progressDialog.getWindow().getAttributes();
							param_top.y = -(getResources().getDisplayMetrics().heightPixels / 3);
							break;
						// bottom
						case 2:
							progressDialog.getWindow().setGravity(Gravity.CENTER);
							WindowManager.LayoutParams param_bottom = progressDialog.getWindow().getAttributes();
							param_bottom.y = (getResources().getDisplayMetrics().heightPixels / 4);
							break;
						default :
							progressDialog.getWindow().setGravity(Gravity.CENTER);
							progressDialog.getWindow().getAttributes();
							break;
					}
					progressDialog.show();
				}
			}
		}

		/**
		 * Uses the same 100-units-per-file scale as UpdatorView. The counter shows the raw file
		 * index and count, for example "3/5".
		 */
		public void updateStatus(int current, int max, int status) {
			this.current = current;
			this.max = max;
			this.status = status;

			if (progressDialog != null) {
				if (progressDialog.getMax() != this.max * 100) {
					progressDialog.setMax(this.max * 100);
				}
				progressDialog.setProgress((100 * (this.current - 1)) + status);

				if (Build.VERSION.SDK_INT > 11) {
					progressDialog.setProgressNumberFormat(this.current + "/" + this.max);
				}
			}
		}

		public void updateMessage(String message) {
			this.message = message;

			if (progressDialog == null) {
				return;
			}

			progressDialog.setMessage(message);
		}

		/**
		 * Called from onDestroy so the dialog does not outlive the activity's window.
		 */
		public void updateEnd() {
			if (progressDialog != null) {
				progressDialog.dismiss();
			}
		}
	}
}
