/*
 * Runs the startup screen that checks for resource updates, downloads them when needed, and then
 * launches the runtime activity with the configured URLs and script as intent extras. onCreate
 * builds a splash view chosen by the configured style. onResume waits for that view's first draw
 * and, one second later through a weak-reference handler, calls updateProcess. updateProcess asks
 * the update manager to sync, and its callback either shows a confirmation dialog, starts a
 * download or schedules the runtime launch. The download reports back through the
 * OnDownloadResultListener methods, which drive the view through UpdatorStatusHandler; um is
 * assigned only in updateProcess, so it has to run before download or the failure dialog use it.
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
import android.view.ViewGroup;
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

/**
 * Implements OnDownloadResultListener so the download it starts can report progress, errors and
 * completion back to this activity.
 */
public class TalrifenUpdatorActivity extends Activity implements OnDownloadResultListener
{
	private static String LOG_TAG = TalrifenUpdatorActivity.class.getSimpleName();

	/**
	 * Assigned in updateProcess from the update manager singleton; download() and the
	 * DOWNLOAD_FAIL dialog read it afterwards.
	 */
	private TalrifenUpdateManager um = null;
	private TalrifenResourceManager rm = null;
	private SharedPreferences pref = null;
	/**
	 * First-run tracker. Its flags choose the update branch and the failure text, and onResult
	 * clears them after a finished download.
	 */
	private FirstExecution fe = null;
 	
	/**
	 * Ids passed to showDialog; onCreateDialog builds one AlertDialog for each of them.
	 */
	private final int UPDATE = 0x1000 ; // 업데이트 확인
	private final int DOWNLOAD_FAIL = 0x1001 ;
	private final int NO_EXIST_RUN_FILE = 0x1002 ;
	private final int FORCE_CLOSE =	0x1003 ; 
	/**
	 * Either an UpdatorView or an OldUpdatorView2 from createUpdatorView, and always cast to
	 * UpdatorStatusHandler, so any style added to the switch must implement that interface.
	 */
	private View updatorView;
	private String updateURL = null;
	private String startupURL = null;
	private String projectURL = null;
	private String startupFilename = null;
	private String bootstrapURL = null;
	private String script = null;
	/**
	 * Activity launched by startRuntime; defaults to TalrifenActivity.
	 */
	private Class<? extends Activity> startupClass = TalrifenActivity.class;
	
	public String getStartupFilename(){
		return startupFilename;
	}
	
	/**
	 * Stores the name and, when it is non-null and the resource manager singleton already exists,
	 * copies it there too; a null value is only kept locally. The three URL setters below follow
	 * the same rule.
	 */
	public void setStartupFilename(String startupFilename){
		this.startupFilename = startupFilename;
		
		if(this.startupFilename != null)
		{	
			if(TalrifenResourceManager.getInstance() != null)
			{
				TalrifenResourceManager.getInstance().setStartupFilename(this.startupFilename);
			}		
		}				
	}
	
	public String getStartupURL(){
		return startupURL;
	}
	
	public void setStartupURL(String startupURL){
		this.startupURL = startupURL;		
		if(this.startupURL != null)
		{	
			if(TalrifenResourceManager.getInstance() != null)
			{
				TalrifenResourceManager.getInstance().setStartupURL(this.startupURL);
			}		
		}				
	}
	
	public String getProjectURL(){
		return projectURL;
	}
	
	public void setProjectURL(String projectURL){
		this.projectURL = projectURL;		
		if(this.projectURL != null)
		{	
			if(TalrifenResourceManager.getInstance() != null)
			{
				TalrifenResourceManager.getInstance().setProjectURL(this.projectURL);
			}		
		}				
	}
	
	public String getBootstrapURL(){
		return bootstrapURL;
	}
	
	public void setBootstrapURL(String bootstrapURL){
		this.bootstrapURL = bootstrapURL;

		if(this.bootstrapURL != null)
		{	
			if(TalrifenResourceManager.getInstance() != null)
			{
				TalrifenResourceManager.getInstance().setBootstrapURL(this.bootstrapURL);
			}		
		}				
	}
	
	public String getScript(){
		return script;
	}
	
	/**
	 * Only stored here; startRuntime forwards it as the script extra.
	 */
	public void setScript(String script){
		this.script = script;
	}
	
	public Class<? extends Activity> getStartupClass(){
		return this.startupClass;
	}
	
	public void setStartupClass(Class<? extends Activity>startupClass){
		this.startupClass = startupClass;
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		Log.e(LOG_TAG, "TalrifenUpdatorActivity onCreate");		
		
		// Creates the resource manager singleton. createUpdatorView and the setters below reach it
		// through getInstance, so this must come first.
		TalrifenResourceManager rm = TalrifenResourceManager.createInstance(this);
		
		// Theme values 1 and 2 each map to three fixed platform theme ids picked by SDK level (21
		// and up, 11 and up, older); any other value keeps the manifest theme. setTheme has to run
		// before the content view is set.
		if(rm.getConfig().getApplicationConfig().getTheme() == 1)
		{
			if(android.os.Build.VERSION.SDK_INT >= 21){	
				setTheme(16974372);
			}
			else if(android.os.Build.VERSION.SDK_INT >= 11) 
			{			
				setTheme(16973931);
			}
			else 
			{
				setTheme(16973832);
			}		
		}
		else if(rm.getConfig().getApplicationConfig().getTheme() == 2)
		{
			if(android.os.Build.VERSION.SDK_INT >= 21){	
				setTheme(16974391);
			}
			else if(android.os.Build.VERSION.SDK_INT >= 11) 
			{			
				setTheme(16973934);
			}
			else 
			{
				setTheme(16973836);
			}	
		}
		
		// Permits every operation on this thread without StrictMode penalties, so disk or network
		// work started from UI callbacks is not reported.
		StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build(); 
		StrictMode.setThreadPolicy(policy);
		
		
		// Window features must be requested before setContentView, which is why this comes ahead
		// of building and setting the view.
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		
        fe = new FirstExecution(this);

        updatorView = createUpdatorView();
        
       // Re-applies the current field values through their setters, so each non-null one reaches
       // the resource manager singleton, which exists by now.
       if(updateURL!=null) rm.setUpdateURL(updateURL);
       setBootstrapURL(bootstrapURL);
       setProjectURL(projectURL);
       setStartupURL(startupURL);
       setStartupFilename(startupFilename);
       setStartupClass(startupClass);
       
        setContentView(updatorView);
	}
	
	/**
	 * Style 100 selects OldUpdatorView2; 0 and every other value give UpdatorView.
	 */
	public View createUpdatorView()
	{
		TalrifenResourceManager rm = TalrifenResourceManager.getInstance();
		View createdView;
		
		switch(rm.getConfig().getApplicationConfig().getStyle()) {
			case 0:
				createdView = new UpdatorView(this);
				break;
			case 100:
				createdView = new OldUpdatorView2(this);
				break;
			default:
				createdView = new UpdatorView(this);
				break;
		}
		
		return createdView;
	}
	
	/**
	 * Runs the launch on the Timer's own thread after delaytime milliseconds. Cancelling the timer
	 * inside the task makes this its last run, so the timer thread ends.
	 */
	private void setTimerUpdate(long delaytime)
	{
		final Timer timer = new Timer();
		TimerTask tTask = new TimerTask()
        {
            public void run()
            {
              timer.cancel();
           	  startRuntime();
              finish();
            }
        };
        timer.schedule(tTask, delaytime);// 1000 = 1sec
	}

	/**
	 * Chooses among three paths. On first execution it always syncs; success downloads and failure
	 * shows DOWNLOAD_FAIL. Otherwise, in auto mode or when a manual check is pending, it syncs and
	 * lets the callback decide. A manual run with nothing pending starts the runtime at once.
	 */
	private void updateProcess()
	{
		//자동{수동}업데이트 동작 처리		
		um = TalrifenUpdateManager.getInstance();
		((UpdatorStatusHandler)updatorView).updateStyle(true);

		if( fe.isFirstExe() )
		{
			um.setFirstExe(true);
			TalrifenUpdateManager.OnCheckUpdateResourceFromServerCb onCheckUpdateServerCb = new TalrifenUpdateManager.OnCheckUpdateResourceFromServerCb() {				
				@Override
				public void onCheckUpdateResourceFromServer(boolean result) {
					// On first run any successful check leads straight to a download without a
					// confirmation dialog.
					if(result){
						download();
					}else{
						showDialog(DOWNLOAD_FAIL);
					}
				}
			};
			
			um.setOnCheckUpdateServerCb(onCheckUpdateServerCb);
			
			try
			{
				((UpdatorStatusHandler)updatorView).updateMessage(getStringFromResourceName("checkforupdates"));
				// The result arrives through the callback registered just above, so it must be set
				// before sync. A thrown TalrifenUpdateException is routed into the same callback
				// with false.
				um.sync();
			}
			catch(TalrifenUpdateException e)
			{
				e.printStackTrace();
				onCheckUpdateServerCb.onCheckUpdateResourceFromServer(false);
			}
		}
		else
		{
			// Not first run: local resources are read and the manager's first-run flag is cleared
			// before deciding whether to contact the server.
			um.getResources();
			um.setFirstExe(false);
			
			if(um.isAutoUpdate())
			{				
				TalrifenUpdateManager.OnCheckUpdateResourceFromServerCb onCheckUpdateServerCb = new TalrifenUpdateManager.OnCheckUpdateResourceFromServerCb(){
						@Override
						public void onCheckUpdateResourceFromServer(boolean result) {
							// Only a successful check with at least one outdated resource leads to
							// an update; a failed check or an empty list launches the runtime
							// after 200 ms instead. For example, with 3 outdated files and force
							// off the UPDATE dialog appears, and with force on the download starts
							// without asking.
							if(result && um.getOutdatedResources().size() > 0)
							{
								Log.i(LOG_TAG, "AutoUpdate 서버에 update된 파일이 [" + um.getOutdatedResources().size() + "] 개 있습니다.");
								if(!TalrifenResourceManager.getInstance().getConfig().getUpdatorConfig().isForce())
									showDialog(UPDATE);
								else
									download();
							}else{
								setTimerUpdate(200); //0.2초 후 Updator 종료...			
							}
						}
				};
				um.setOnCheckUpdateServerCb(onCheckUpdateServerCb);
				
				try
				{
					((UpdatorStatusHandler)updatorView).updateMessage(getStringFromResourceName("checkforupdates"));
					um.sync();
				}
				catch(TalrifenUpdateException e)
				{
					e.printStackTrace();
					onCheckUpdateServerCb.onCheckUpdateResourceFromServer(false);
				}
			
			}else if(!um.isAutoUpdate()){

				//Manual 업데이트 동작 처리	
				if(fe.isFirstExe_enableAutoUpdate()){
				
					Log.i(LOG_TAG, "fe.isFirstExe_enableAutoUpdate() : " + fe.isFirstExe_enableAutoUpdate() );

					// Manual mode checks the server only while the tracker reports a pending
					// check. The callback then behaves exactly like the auto-update one, and
					// onResult resets the flag after a finished download.
					TalrifenUpdateManager.OnCheckUpdateResourceFromServerCb onCheckUpdateServerCb = new TalrifenUpdateManager.OnCheckUpdateResourceFromServerCb(){
							@Override
							public void onCheckUpdateResourceFromServer(boolean result) {
								if(result && um.getOutdatedResources().size() > 0)
								{
									Log.i(LOG_TAG, "AutoUpdate 서버에 update된 파일이 [" + um.getOutdatedResources().size() + "] 개 있습니다.");
									if(!TalrifenResourceManager.getInstance().getConfig().getUpdatorConfig().isForce())
										showDialog(UPDATE);
									else
										download();
								}else{
									setTimerUpdate(200); //0.2초 후 Updator 종료...
								}
							}
					};
					um.setOnCheckUpdateServerCb(onCheckUpdateServerCb);
					
					try
					{
						((UpdatorStatusHandler)updatorView).updateMessage(getStringFromResourceName("checkforupdates"));
						um.sync();
					}
					catch(TalrifenUpdateException e)
					{
						e.printStackTrace();
						onCheckUpdateServerCb.onCheckUpdateResourceFromServer(false);
					}
				} else {
					// No pending manual check: the server is skipped and the runtime launches
					// immediately.
					Log.i(LOG_TAG, "fe.isFirstExe_enableAutoUpdate() : " + fe.isFirstExe_enableAutoUpdate() );
					
					startRuntime();
					finish();
				}
			}
		}
	}
	
	@Override
	protected void onStart()
	{
		super.onStart();
		
		Log.e(LOG_TAG, "TalrifenUpdatorActivity onStart");
	}
		
	/**
	 * Puts the five configured values as extras named StartupURL, ProjectURL, StartupFilename,
	 * BootstrapURL and script. It does not finish this activity; each caller calls finish() right
	 * after it.
	 */
	private void startRuntime()
	{		
		Intent intent = new Intent(this, getStartupClass());		
		Log.d(LOG_TAG, "startupURL : " + startupURL);
		Log.d(LOG_TAG, "projectURL : " + projectURL);
		Log.d(LOG_TAG, "startupFilename : " + startupFilename);
		Log.d(LOG_TAG, "bootstrapURL : " + bootstrapURL);		
		Log.d(LOG_TAG, "startupClass : " + getStartupClass().toString());		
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
		// Drops a pending UPDATA_START so updateProcess cannot run after destruction, then lets
		// the view remove its progress overlay or dialog.
		mHandler.removeMessages(UPDATA_START);
		
		// updateEnd
		if(updatorView != null)
		{
			((UpdatorStatusHandler)updatorView).updateEnd();
		}
	}
	
	/**
	 * Starts the update process; holds the activity only weakly.
	 */
	private static class UpdateStartHandler extends Handler {
		/**
		 * Once the activity has been collected, get() returns null and the message is ignored.
		 */
		private final WeakReference<TalrifenUpdatorActivity> mActivity;
		
		public UpdateStartHandler(TalrifenUpdatorActivity activity){
			mActivity = new WeakReference<TalrifenUpdatorActivity>(activity);
		}

		@Override
		public void handleMessage(Message msg) {
			TalrifenUpdatorActivity activity = mActivity.get();
            // Only the UPDATA_START code is acted on; any other what value is ignored.
            if (activity != null && msg.what == TalrifenUpdatorActivity.UPDATA_START) {
            	activity.updateProcess();
            }
		}
	};
	
	/**
	 * Created by the field initialisers, before onCreate, so it is bound to this instance from the
	 * start.
	 */
	private final UpdateStartHandler mHandler = new UpdateStartHandler(this);
	/**
	 * Message code that starts updateProcess.
	 */
	private static int UPDATA_START = 0;
	/**
	 * Ensures the delayed start is posted only once, even though onResume adds a new pre-draw
	 * listener on every resume.
	 */
	private boolean mFirstDraw = true;
	
	@Override
	protected void onResume() {
		super.onResume();
		// The start is tied to the first pre-draw of the splash view and then delayed 1000 ms.
		// Returning true lets every frame draw normally.
		updatorView.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
			@Override
			public boolean onPreDraw() {
				if(mFirstDraw) {
					Message msg = new Message();
					msg.what = UPDATA_START;
					mHandler.sendMessageDelayed(msg, 1000);
					mFirstDraw = false;
				}
				return true;
			}
		});
		
		Log.e(LOG_TAG, "TalrifenUpdatorActivity onResume");
	}

	@Override
	protected void onPause()
	{
		super.onPause();
		
		Log.e(LOG_TAG, "TalrifenUpdatorActivity onPause");
	}
	
		
	/**
	 * Managed dialogs: Activity calls this once per id and reuses the result, so text that must
	 * change between shows is refreshed in onPrepareDialog.
	 */
	@Override
	protected Dialog onCreateDialog(int id)
	{
		switch(id)
		{
			case UPDATE:
			{
				Log.e(LOG_TAG, "TalrifenUpdatorActivity onCreateDialog UPDATE");
				AlertDialog alert = null;
				
				// Defaults to cancelable when the resource manager is missing. The manager's
				// confirmation message replaces the needupdate string whenever it is non-null.
				boolean cancelable = true;				
				String confirmationMessage = null;
				TalrifenUpdateManager updateManager = TalrifenUpdateManager.getInstance();
				if(updateManager != null){
					confirmationMessage = updateManager.getConfirmationMessage();
				}
				TalrifenResourceManager resourceManager = TalrifenResourceManager.getInstance();
				if(resourceManager != null){
					cancelable = resourceManager.getConfig().getUpdatorConfig().isCancelable();
				}				
								
				// Cancelable: OK downloads, while Cancel or the back key launches the runtime
				// without updating. Non-cancelable: back does nothing, and the negative button
				// finishes without launching.
				if( cancelable )
				{
					alert = new AlertDialog.Builder(this).setMessage(confirmationMessage!=null?confirmationMessage:getStringFromResourceName("needupdate"))
					.setPositiveButton(getStringFromResourceName("ok"),
							new DialogInterface.OnClickListener()
							{
								@Override
								public void onClick(DialogInterface dialog, int whichButton)
								{
									download();
								}
							})
					.setNegativeButton(getStringFromResourceName("cancel"),
							new DialogInterface.OnClickListener()
							{
								public void onClick(DialogInterface dialog, int which)
								{
									dialog.dismiss();
									startRuntime();
									finish();
								}
							}).setCancelable(true).setOnCancelListener(new DialogInterface.OnCancelListener(){
								@Override
								public void onCancel(DialogInterface dialogInterface)
								{
									startRuntime();
									finish();
								}					
							}).create();
					// Touches outside the dialog never cancel it; only the back key does.
					alert.setCanceledOnTouchOutside(false);
					alert.setCancelable(true);
				}
				else
				{
					// The negative button label falls back to Exit when no exit string resource
					// exists.
					alert = new AlertDialog.Builder(this).setMessage(confirmationMessage!=null?confirmationMessage:getStringFromResourceName("needupdate"))
					.setPositiveButton(getStringFromResourceName("ok"),
							new DialogInterface.OnClickListener()
							{
								@Override
								public void onClick(DialogInterface dialog, int whichButton)
								{
									download();
								}
							})
					.setNegativeButton(getStringFromResourceName("exit", "Exit"),
							new DialogInterface.OnClickListener()
							{
								public void onClick(DialogInterface dialog, int which)
								{
									dialog.dismiss();
									finish();
								}
							}).setCancelable(false).create();
					
					alert.setCanceledOnTouchOutside(false);
					alert.setCancelable(false);
				}				
				
			 	return alert;
			}
			// Shown after an update when restart is configured. OK only finishes the activity; the
			// runtime is not launched.
			case FORCE_CLOSE: {
		    	 
				String alert_msg = "";
				alert_msg = getStringFromResourceName("force_close");
		 
				AlertDialog alert = new AlertDialog.Builder(this).setMessage(alert_msg)
				.setPositiveButton(getStringFromResourceName("ok"),
						new DialogInterface.OnClickListener()
						{
							@Override
							public void onClick(DialogInterface dialog, int whichButton)
							{

								dialog.dismiss();
								finish();
							}
						}).create();
				
				alert.setCanceledOnTouchOutside(false);
				alert.setCancelable(false);

				return alert;
	    	}
		
			// OK finishes the activity without launching anything.
			case NO_EXIST_RUN_FILE: {
		    	 
				String alert_msg = "";
				alert_msg = getStringFromResourceName("notexist");
		 
				AlertDialog alert = new AlertDialog.Builder(this).setMessage(alert_msg)
				.setPositiveButton(getStringFromResourceName("ok"),
						new DialogInterface.OnClickListener()
						{
							@Override
							public void onClick(DialogInterface dialog, int whichButton)
							{

								dialog.dismiss();
								finish();
							}
						}).create();
				
				alert.setCanceledOnTouchOutside(false);
				alert.setCancelable(false);

				return alert;
	    	}
		
			// The text is loadingFail on first run and updateFail otherwise, with the manager's
			// error message appended when errormsg is enabled. Because the dialog is built once,
			// this text is fixed at its first show.
			case DOWNLOAD_FAIL:{
		    	 
				String alert_msg = "";
				if(fe.isFirstExe()){
					alert_msg = getStringFromResourceName("loadingFail");
					
				}else{
					alert_msg = getStringFromResourceName("updateFail");
				}
				
				if(TalrifenResourceManager.getInstance().getConfig().getUpdatorConfig().isErrormsg()){
					alert_msg = alert_msg + um.getErrorMsg();
				}
				
				AlertDialog alert = new AlertDialog.Builder(this).setMessage(alert_msg)
				.setPositiveButton(getStringFromResourceName("ok"),
						new DialogInterface.OnClickListener()
						{
							@Override
							public void onClick(DialogInterface dialog, int whichButton)
							{

								dialog.dismiss();
								finish();
							}
						}).create();
				
				alert.setCanceledOnTouchOutside(false);
				alert.setCancelable(false);

				return alert;
	    	}
			
			default:
				return super.onCreateDialog(id);
		}
	}

	/**
	 * Called before every show. Only UPDATE refreshes its message, so a new confirmation text from
	 * the update manager appears when the dialog is shown again.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		switch(id)
		{
			case UPDATE:
			{
				String confirmationMessage = null;
				TalrifenUpdateManager updateManager = TalrifenUpdateManager.getInstance();
				if(updateManager != null){
					confirmationMessage = updateManager.getConfirmationMessage();
				}
				
				AlertDialog alert = (AlertDialog) dialog; 
				alert.setMessage(confirmationMessage!=null?confirmationMessage:getStringFromResourceName("needupdate"));
				super.onPrepareDialog(id, alert);
				break;
			}
			
			default:
				super.onPrepareDialog(id, dialog);
				break;
		}
	}
	
	/**
	 * Records the Wi-Fi address first, then hands this activity and the update manager to
	 * DownloadAsyncManager. The instance is not kept; this activity is the
	 * OnDownloadResultListener implementation that the methods below provide.
	 */
	private void download()
	{
		checkWifi();
		
		//업데이트 파일 다운로드 부분
		Log.i(LOG_TAG, "=========download Start=========");
		new DownloadAsyncManager(this, um, this);		
		 
	}
	
	private void checkWifi(){
		// Stores the address under uniqueID in the macPre preferences. A SecurityException while
		// reading Wi-Fi info is printed, and nothing is stored.
		pref = getSharedPreferences("macPre", MODE_PRIVATE);
		getSharedPreferences("macPref", Context.MODE_PRIVATE);
		
		try 
		{			
			WifiManager manager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
			WifiInfo wInfo = manager.getConnectionInfo();
			String macAddress = wInfo.getMacAddress();					
			
			SharedPreferences.Editor edit = pref.edit();
			edit.putString("uniqueID", macAddress);
			edit.commit();
		} catch (SecurityException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * getIdentifier returns 0 for an unknown name and getString(0) throws
	 * Resources.NotFoundException, so callers without a fallback need the string to exist.
	 */
	public String getStringFromResourceName(String name)
	{
		return this.getString(this.getResources().getIdentifier(name, "string", this.getPackageName()));
	}

	/**
	 * Catches any failure of the lookup and returns defaultName; for example, a missing exit
	 * resource yields Exit.
	 */
	public String getStringFromResourceName(String name, String defaultName)
	{
		try 
		{
			return this.getStringFromResourceName(name);
		}
		catch(Exception e)
		{
			Log.e(LOG_TAG, "resource not found (" + name + ")", e);
			return defaultName;
		}
	}

	/**
	 * Switches the view to a determinate bar and resets it with current 0 of totalCount. With
	 * current 0 the progress formula gives 100 * (0 - 1) + 0 = -100.
	 */
	@Override
	public void onStart(int requestId, int totalCount)
	{	
		((UpdatorStatusHandler)updatorView).updateStyle(false);
		((UpdatorStatusHandler)updatorView).updateStatus(0, totalCount, 0);
	}
	/**
	 * updatestr selects the message: DOWNLOAD and DECOMPRESS map to their strings, and any other
	 * value keeps the current one; it must be non-null. currCount and currSize go to updateStatus
	 * as the 1-based item and its progress.
	 */
	@Override
	public void onDownloading(int requestId, int currSize, int currCount, int totalCount, String updatestr)
	{	
		Log.i(LOG_TAG, "[Download] onDownloading: " + requestId + ", Count: " + currCount + ", Status=" + currSize);
		
		if(updatestr.equals("DOWNLOAD")){
			((UpdatorStatusHandler)updatorView).updateMessage(getStringFromResourceName("downloadingforupdates"));
		} else if (updatestr.equals("DECOMPRESS")){
			((UpdatorStatusHandler)updatorView).updateMessage(getStringFromResourceName("installforupdates"));
		}
			
		((UpdatorStatusHandler)updatorView).updateStyle(false);
		((UpdatorStatusHandler)updatorView).updateStatus(currCount, totalCount, currSize);
	}
	/**
	 * Skips the dialog once the activity is finishing.
	 */
	@Override
	public void onError(int requestId, int errCode)
	{	
		Log.i(LOG_TAG, "[Download] onError: " + requestId + ", ErrorCode: " + errCode);
		if(!isFinishing())
			showDialog(DOWNLOAD_FAIL);
	}
	/**
	 * isRestart decides the ending. After an update on a later run, FORCE_CLOSE is shown instead
	 * of launching; on first run, or with restart off, the runtime starts and the activity
	 * finishes. The flags are cleared only after the isFirstExe check, and in every branch,
	 * because showDialog does not wait for the user.
	 */
	@Override
	public void onResult(int requestId)
	{			
		boolean is_force_close = TalrifenResourceManager.getInstance().getConfig().getUpdatorConfig().isRestart();
		
		if(is_force_close == true){
			if( !fe.isFirstExe() ){
				Log.i(LOG_TAG, "=========update..=========");
				showDialog(FORCE_CLOSE);
			}else{
				startRuntime();
				finish();
			}
		}else{
			startRuntime();
			finish();
		}
	
		fe.setFirstExe(false);
		fe.reset_enableAutoUpdate();
	}

	/**
	 * Default style: a full-screen splash image with a progress overlay that the first updateStyle
	 * call adds and updateEnd removes.
	 */
	protected class UpdatorView extends FrameLayout implements UpdatorStatusHandler
	{
		private int max = 0;
		private int current = 0;
		private int status = 0;
		private String message;
		
		private int portraitImageId;
		private int landscapeImageId;
				
		private ImageView backgroundView;
		private StatusView statusView;
		
		/**
		 * Whole-percent formatter for the status line; for example, 0.35 prints as 35% in an
		 * English locale.
		 */
		private NumberFormat percentFormat;
		
		public UpdatorView(Context context)
		{
			super(context);
			this.setup();
		}
		
		public UpdatorView(Context context, @Nullable AttributeSet attrs)
		{
			super(context, attrs);
			this.setup();
		}
		
		/**
		 * Splash ids are resolved by name. A missing drawable gives id 0, and setImageResource(0)
		 * leaves the view without an image.
		 */
		protected void setup()
		{
			this.percentFormat = NumberFormat.getPercentInstance();
			this.percentFormat.setMaximumFractionDigits(0);
			this.message = getStringFromResourceName("BeingUpdated");
			this.portraitImageId = getResources().getIdentifier("splashimage_phone_portrait", "drawable", TalrifenUpdatorActivity.this.getPackageName());
			this.landscapeImageId = getResources().getIdentifier("splashimage_phone_landscape", "drawable", TalrifenUpdatorActivity.this.getPackageName());
			
			this.backgroundView = new ImageView(getContext());
			if(getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT)
			{
				this.backgroundView.setImageResource(this.portraitImageId);
			}
			else
			{
				this.backgroundView.setImageResource(this.landscapeImageId);
			}		
			this.backgroundView.setAdjustViewBounds(false);
			this.backgroundView.setScaleType(ImageView.ScaleType.FIT_XY);
			this.addView(this.backgroundView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		}
		
		/**
		 * Re-picks the splash image from the current resources' orientation; newConfig itself is
		 * not read.
		 */
		@Override
		public void onConfigurationChanged(Configuration newConfig) 
		{
			if(getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT)
			{
				this.backgroundView.setImageResource(this.portraitImageId);
			}
			else
			{
				this.backgroundView.setImageResource(this.landscapeImageId);
			}
		}
		
		/**
		 * The first call builds the StatusView with the stored message. Later calls only switch
		 * the existing bar between indeterminate and determinate instead of rebuilding it.
		 */
		@Override
		public void updateStyle(boolean indeterminate)
		{
			if(this.statusView == null)
			{
				this.statusView = new StatusView(this.getContext());
				this.statusView.setup(indeterminate, this.message);
				this.addView(this.statusView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
			}
			else
			{
				if(this.statusView.indeterminate != indeterminate)
				{					
					this.statusView.progressView.setIndeterminate(indeterminate);
				}				
			}				
		}

		/**
		 * current is 1-based and status is progress within that item on a 0 to 100 scale, so the
		 * bar max is max * 100 and the progress is 100 * (current - 1) + status. For example, item
		 * 2 of 4 at status 40 gives 140 of 400.
		 */
		@Override
		public void updateStatus(int current, int max, int status)//show loadingbar
		{
			this.current = current;
			this.max = max;
			this.status = status;
			
			if(this.statusView == null)
			{
				return ;
			}
			
			if(this.statusView.progressView != null)
			{
				if(this.statusView.progressView.getMax() != this.max * 100)
				{
					this.statusView.progressView.setMax(this.max * 100);
				}
				
				this.statusView.progressView.setProgress(100 * (this.current-1)+this.status);
			}
			
			// messageView is null in quiet mode, and the max check avoids dividing by zero. For
			// 140 of 400 the text is the message, then a line reading 35% (2/4).
			if(this.statusView.messageView != null 
					&& this.statusView.progressView.getMax() > 0)
			{
				double percent = (double)this.statusView.progressView.getProgress() / (double)this.statusView.progressView.getMax();
				
				this.statusView.messageView.setText(this.message + "\n" + this.percentFormat.format(percent) + " (" + this.current + "/" + this.max + ")");
			}
		}

		/**
		 * The message is stored even before the overlay exists, so a later StatusView.setup shows
		 * the latest one.
		 */
		@Override
		public void updateMessage(String message)
		{
			this.message = message;
			
			if(this.statusView == null)
			{
				return ;
			}
			
			if(this.statusView.messageView != null)
			{
				this.statusView.messageView.setText(message);
				this.statusView.messageView.setGravity(Gravity.CENTER_HORIZONTAL);
			}
		}

		/**
		 * Only detaches the overlay; the splash image stays.
		 */
		@Override
		public void updateEnd()//dismiss loadingbar
		{
			if(this.statusView != null)
			{
				this.removeView(this.statusView);
			}
		}
		
		/**
		 * Vertical layout with a weighted spacer above a row that centres the bar and, unless
		 * quiet, its caption.
		 */
		protected class StatusView extends LinearLayout
		{
			protected ProgressBar progressView;
			protected TextView messageView;
			protected boolean indeterminate = true;
			
			public StatusView(Context context)
			{
				super(context);
			}
			
			public StatusView(Context context, @Nullable AttributeSet attrs)
			{
				super(context, attrs);
			}
			
			protected void setup(boolean indeterminate, String message)
			{
				this.indeterminate = indeterminate;
				
				TalrifenResourceManager rm = TalrifenResourceManager.getInstance();
				// Quiet mode builds only the bar and leaves messageView null, which the status and
				// message updates check for.
				boolean quiet = rm.getConfig().getUpdatorConfig().isQuiet();
				
				this.setOrientation(LinearLayout.VERTICAL);
				
				LinearLayout vframe = new LinearLayout(this.getContext());
				vframe.setOrientation(LinearLayout.VERTICAL);
				vframe.setBackgroundColor(Color.TRANSPARENT);
					
				this.progressView = new ProgressBar(this.getContext(), null, android.R.attr.progressBarStyleHorizontal);
				this.progressView.setIndeterminate(indeterminate);
				this.progressView.setBackgroundColor(Color.TRANSPARENT);
				vframe.addView(this.progressView, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
				
				if(!quiet)
				{
					this.messageView = new TextView(this.getContext());
					this.messageView.setText(message);
					this.messageView.setTextColor(Color.LTGRAY);
					this.messageView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 10);
					this.messageView.setGravity(Gravity.CENTER_HORIZONTAL);
					this.messageView.setBackgroundColor(Color.TRANSPARENT);
					vframe.addView(this.messageView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
				}
				
				// The two side spacers and the bar column all use MATCH_PARENT width with weights
				// 1, 0.8 and 1, so the leftover of minus two widths is split by weight. Each
				// spacer ends up at 2/7 of the row and the column at 3/7, centred.
				LinearLayout hframe = new LinearLayout(this.getContext());
				hframe.setOrientation(LinearLayout.HORIZONTAL);
				hframe.setBackgroundColor(Color.TRANSPARENT);
				hframe.addView(new View(this.getContext()), new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, 1));
				hframe.addView(vframe, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, 0.8f));
				hframe.addView(new View(this.getContext()), new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, 1));
				
				// Heights wrap their content and the free height is split 0.2 to 1, so the row
				// starts about a sixth of the free height below the top.
				this.addView(new View(this.getContext()), new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, 0.2f));
				this.addView(hframe, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, 1));
			}
		}
	}
	
	/**
	 * Same splash background as UpdatorView, but progress goes to a LoadingDialog instead of an
	 * overlay, and quiet mode shows nothing.
	 */
	protected class OldUpdatorView extends FrameLayout implements UpdatorStatusHandler
	{
		private int max = 0;
		private int current = 0;
		private int status = 0;
		private String message;
		
		private int portraitImageId;
		private int landscapeImageId;
				
		private ImageView backgroundView;
		private LoadingDialog loadingDialog;
		
		public OldUpdatorView(Context context)
		{
			super(context);
			this.setup();
		}
		
		public OldUpdatorView(Context context, @Nullable AttributeSet attrs)
		{
			super(context, attrs);
			this.setup();
		}
		
		protected void setup()
		{
			this.message = getStringFromResourceName("BeingUpdated");
			this.portraitImageId = getResources().getIdentifier("splashimage_phone_portrait", "drawable", TalrifenUpdatorActivity.this.getPackageName());
			this.landscapeImageId = getResources().getIdentifier("splashimage_phone_landscape", "drawable", TalrifenUpdatorActivity.this.getPackageName());
			
			this.backgroundView = new ImageView(getContext());
			if(getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT)
			{
				this.backgroundView.setImageResource(this.portraitImageId);
			}
			else
			{
				this.backgroundView.setImageResource(this.landscapeImageId);
			}		
			this.backgroundView.setAdjustViewBounds(false);
			this.backgroundView.setScaleType(ImageView.ScaleType.FIT_XY);
			this.addView(this.backgroundView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		}
		
		@Override
		public void onConfigurationChanged(Configuration newConfig) 
		{
			if(getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT)
			{
				this.backgroundView.setImageResource(this.portraitImageId);
			}
			else
			{
				this.backgroundView.setImageResource(this.landscapeImageId);
			}
		}
		
		/**
		 * The first call always creates a mode 0 dialog. A later call whose indeterminate flag
		 * disagrees with mode 0 dismisses it and builds a new one: mode 0 when indeterminate, 1
		 * otherwise.
		 */
		@Override
		public void updateStyle(boolean indeterminate)
		{
			TalrifenResourceManager rm = TalrifenResourceManager.getInstance();
			boolean quiet = rm.getConfig().getUpdatorConfig().isQuiet();
			if(quiet == true){
				return;
			}
        			
			if(loadingDialog == null){
				loadingDialog = new LoadingDialog(getContext());
				loadingDialog.createWaitDialog(0);
			}else{
				if((loadingDialog.mMode == 0) != indeterminate){
					loadingDialog.dismiss();
					loadingDialog = null;
					loadingDialog = new LoadingDialog(getContext());
					if(indeterminate){
						loadingDialog.createWaitDialog(0);
					}else{					
						loadingDialog.createWaitDialog(1);
					}
				}
			}
			
	    } 

		/**
		 * Uses the same 100-per-item scale as UpdatorView. The third setCount argument is the
		 * overall percentage by integer division and needs a non-zero max; for example, (100 * 1 +
		 * 40) / 4 = 35.
		 */
		@Override
		public void updateStatus(int current, int max, int status)
		{
			this.current = current;
			this.max = max;
			this.status = status;
			
			if(loadingDialog != null){
				if(loadingDialog.mProgressBar.getMax() != this.max * 100)
				{
					loadingDialog.mProgressBar.setMax(this.max * 100);
				}
				
				loadingDialog.setCount(this.current, this.max, ((100 * (this.current-1))+status)/ this.max);
				loadingDialog.mProgressBar.setProgress(100 * (this.current-1)+status);
			}
		}

		@Override
		public void updateMessage(String message)
		{
			this.message = message;
			
			if(loadingDialog == null){
				return ;
			}
			loadingDialog.setmUpdateTxt(message);
		}

		@Override
		public void updateEnd()
		{
			if(loadingDialog != null){
				loadingDialog.dismiss();
			}
		}
	}
	
	/**
	 * Style 100 view: a splash background plus a platform ProgressDialog, shown as a spinner while
	 * indeterminate and as a horizontal bar while downloading. Quiet mode shows no dialog, so the
	 * other updates do nothing.
	 */
	protected class OldUpdatorView2 extends FrameLayout implements UpdatorStatusHandler
	{
		private int max = 0;
		private int current = 0;
		private int status = 0;
		private String message;
		
		private int portraitImageId;
		private int landscapeImageId;
				
		private ImageView backgroundView;
		private ProgressDialog progressDialog;
		
		public OldUpdatorView2(Context context)
		{
			super(context);
			this.setup();
		}
		
		public OldUpdatorView2(Context context, @Nullable AttributeSet attrs)
		{
			super(context, attrs);
			this.setup();
		}
		
		protected void setup()
		{
			this.message = getStringFromResourceName("BeingUpdated");
			this.portraitImageId = getResources().getIdentifier("splashimage_phone_portrait", "drawable", TalrifenUpdatorActivity.this.getPackageName());
			this.landscapeImageId = getResources().getIdentifier("splashimage_phone_landscape", "drawable", TalrifenUpdatorActivity.this.getPackageName());
			
			this.backgroundView = new ImageView(getContext());
			if(getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT)
			{
				this.backgroundView.setImageResource(this.portraitImageId);
			}
			else
			{
				this.backgroundView.setImageResource(this.landscapeImageId);
			}		
			this.backgroundView.setAdjustViewBounds(false);
			this.backgroundView.setScaleType(ImageView.ScaleType.FIT_XY);
			this.addView(this.backgroundView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		}
		
		@Override
		public void onConfigurationChanged(Configuration newConfig) 
		{
			if(getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT)
			{
				this.backgroundView.setImageResource(this.portraitImageId);
			}
			else
			{
				this.backgroundView.setImageResource(this.landscapeImageId);
			}
		}
		
		/**
		 * Builds and shows the dialog on the first call and rebuilds it only when the
		 * indeterminate mode changes. Each build takes the stored message, so text set by
		 * updateMessage carries over to the new dialog.
		 */
		@Override
		public void updateStyle(boolean indeterminate)
		{
			TalrifenResourceManager rm = TalrifenResourceManager.getInstance();
			boolean quiet = rm.getConfig().getUpdatorConfig().isQuiet();
			if(quiet == true){
				return;
			}
        			
			if(progressDialog == null){
				progressDialog = new ProgressDialog(getContext());
				
				//progress style
				progressDialog.setProgressStyle(indeterminate ? ProgressDialog.STYLE_SPINNER : ProgressDialog.STYLE_HORIZONTAL);
				
				progressDialog.setIndeterminate(indeterminate);
				progressDialog.setCancelable(false);
				progressDialog.setMessage(message);
				
				// The number label starts as 0/0, and updateStatus replaces it with current/max;
				// both steps are guarded by the same SDK check.
				if(android.os.Build.VERSION.SDK_INT > 11){
					progressDialog.setProgressNumberFormat("0/0");
				}
				
				WindowManager.LayoutParams lp;
				// Position 0 lifts the dialog by a third of the screen height, 2 lowers it by a
				// quarter, and any other value leaves it centred. For example, on a
				// 1920-pixel-high display y is -640 or 480. The default label sitting between the
				// cases does not change which case matches.
				int nDialogPosition = rm.getConfig().getApplicationConfig().getDialogPosition();
				switch(nDialogPosition)
				{
					case 0: //center : upper
						progressDialog.getWindow().setGravity(Gravity.CENTER);
						lp = progressDialog.getWindow().getAttributes();
						
						lp.width = ViewGroup.LayoutParams.WRAP_CONTENT;
		                lp.height = ViewGroup.LayoutParams.WRAP_CONTENT;
		                lp.y = -(int)(getResources().getDisplayMetrics().heightPixels / 3);
					break;
					default: //center
						progressDialog.getWindow().setGravity(Gravity.CENTER);
						lp = progressDialog.getWindow().getAttributes();
						
						lp.width = ViewGroup.LayoutParams.WRAP_CONTENT;
		                lp.height = ViewGroup.LayoutParams.WRAP_CONTENT;
					break;
					case 2: //center : lower
						progressDialog.getWindow().setGravity(Gravity.CENTER);
						lp = progressDialog.getWindow().getAttributes();
						
						lp.width = ViewGroup.LayoutParams.WRAP_CONTENT;
		                lp.height = ViewGroup.LayoutParams.WRAP_CONTENT;
						lp.y = (int)(getResources().getDisplayMetrics().heightPixels / 4);
					    break;
				}
				progressDialog.show();				
			}else{
				// The replacement dialog uses the same vertical offsets, but width and height keep
				// the window defaults here.
				if(progressDialog.isIndeterminate() != indeterminate){
					progressDialog.dismiss();
					progressDialog = null;
					progressDialog = new ProgressDialog(getContext());
					
					//progress style
					progressDialog.setProgressStyle(indeterminate ? ProgressDialog.STYLE_SPINNER : ProgressDialog.STYLE_HORIZONTAL);
					
					progressDialog.setIndeterminate(indeterminate);
					progressDialog.setCancelable(false);
					progressDialog.setMessage(message);
					
					if(android.os.Build.VERSION.SDK_INT > 11){
						progressDialog.setProgressNumberFormat("0/0");
					}
					
					WindowManager.LayoutParams lp;
					int nDialogPosition = rm.getConfig().getApplicationConfig().getDialogPosition();
					switch(nDialogPosition)
					{
						case 0: //center : upper 
							progressDialog.getWindow().setGravity(Gravity.CENTER);
							lp = progressDialog.getWindow().getAttributes();
							
			                lp.y = -(int)(getResources().getDisplayMetrics().heightPixels / 3);
						break;
						default: //center
							progressDialog.getWindow().setGravity(Gravity.CENTER);
							lp = progressDialog.getWindow().getAttributes();
						break;
						case 2: //center : lower
							progressDialog.getWindow().setGravity(Gravity.CENTER);
							lp = progressDialog.getWindow().getAttributes();
							
							lp.y = (int)(getResources().getDisplayMetrics().heightPixels / 4);
						    break;
					}
					progressDialog.show();	
				}
			}
	    } 

		/**
		 * Same scale as the other views; for example, item 2 of 4 at status 40 sets 140 of 400 and
		 * the label 2/4.
		 */
		@Override
		public void updateStatus(int current, int max, int status)
		{
			this.current = current;
			this.max = max;
			this.status = status;
			
			if(progressDialog != null){
				if(progressDialog.getMax() != this.max * 100){
					progressDialog.setMax(this.max * 100);
				}
				
				progressDialog.setProgress(100 * (this.current-1)+status);
				if(android.os.Build.VERSION.SDK_INT > 11){
					progressDialog.setProgressNumberFormat(this.current + "/" + this.max);
				}
			}
		}

		@Override
		public void updateMessage(String message)
		{
			this.message = message;
			
			if(progressDialog == null){
				return ;
			}
			
			progressDialog.setMessage(message);
		}

		@Override
		public void updateEnd()
		{
			if(progressDialog != null){
				progressDialog.dismiss();
			}
		}
	}
	
	/**
	 * Contract between the activity and each splash style. updateStyle switches between
	 * indeterminate and determinate display. updateStatus takes a 1-based item, the item count and
	 * 0 to 100 progress within the item. updateMessage sets the caption, and updateEnd removes the
	 * indicator.
	 */
	public interface UpdatorStatusHandler
	{		
		public void updateStyle(boolean indeterminate);
		public void updateStatus(int current, int max, int status);
		public void updateMessage(String message);
		public void updateEnd();
	}
}
