/*
 * Plays and records audio for a plugin host: it takes named commands with JSON parameters and
 * reports results as device events through Native.SendDeviceEvent. execute asks the permission
 * manager first; when permissions are missing, the command resumes later in onPermissionGranted,
 * otherwise execute_internal dispatches it by name. Playback runs as a load (loadFilename or
 * serverplayAudio fill readFile and m_lTotalTime) followed by startPlay, which prepares the shared
 * MediaPlayer and starts timers; pause, resume, seekTo, stopPlaying and onCompletion then change
 * the same flags isPlaying, m_pauseState and isRepeat. Recording runs startRecording,
 * RecorderSetting and loadRecord to pick the format and destination, and stopRecording ends it and
 * measures the file. Timer tasks run on their own threads and read and write these same fields.
 */
package com.talrifen.deviceAPI;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;

import com.talrifen.Native;
import com.talrifen.TalrifenUtils;
import com.talrifen.permission.TalrifenPermissionListener;
import com.talrifen.permission.TalrifenPermissnionManager;
import com.talrifen.plugin.TalrifenPlugin;
import com.talrifen.util.Log;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.StringTokenizer;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

public class AudioHandler extends TalrifenPlugin implements android.media.MediaPlayer.OnCompletionListener, android.media.MediaPlayer.OnPreparedListener,
                android.media.MediaPlayer.OnErrorListener, TalrifenPermissionListener
{
        private static String LOG_TAG = "AudioHandler";
        /**
         * Single recorder, created in init and reused: startRecording resets and reconfigures it
         * each time, stopRecording stops and resets it, and release frees it.
         */
        private MediaRecorder recorder;
        /**
         * Shared player for playback and for URL length probes. The playback paths call it without
         * a null check, so init must run before any command.
         */
        private MediaPlayer mPlayer = null;

        /**
         * Reason codes for the reason field of events built by SendMsg; the playback set runs from
         * 0 to 7.
         */
        private static int   REASON_LOAD            = 0;
        private static int   REASON_PLAY_START      = 1;
        private static int   REASON_RESUME          = 2;
        private static int   REASON_PLAYING         = 3;
        private static int   REASON_PLAY_END        = 4;
        private static int   REASON_STOP            = 5;
        private static int   REASON_PAUSE           = 6;
        private static int   REASON_MOVEPOS         = 7;

        /**
         * The recording reason codes share the values 1, 3, 4 and 5 with the playback set above.
         */
        private static int   REASON_RECORDING_START = 1;
        private static int   REASON_RECORDING       = 3;
        private static int   REASON_RECORDING_END   = 4;
        private static int   REASON_RECORD_STOP     = 5;

        /**
         * isRecording blocks a second start while the recorder runs; isPlaying is true from a
         * successful start until a stop or pause; isRepeat makes getTimeEndCheck loop between
         * m_nRepeat_Start and m_nRepeat_End.
         */
        private boolean      isRecording    = false;
        private boolean      isPlaying      = false;
        private boolean      isRepeat       = false;

        /**
         * m_bTimeState turns on periodic position events and is set when intervaltimestate is "0".
         * m_bRecordState makes SendMsg and errorSend report the record name instead of the read
         * name. m_pauseState marks a paused player and blocks new loads and starts.
         */
        private boolean      m_bTimeState        = false;
        private boolean      m_bRecordState      = false;
        private boolean      m_pauseState        = false;

        /**
         * m_strEnvironmentPath holds the location code ("1" and "3" app files, "2" external
         * storage) for getEnvironmentPath and for the url prefix in events. The temp names keep
         * the path exactly as the caller gave it, while saveFile and readFile hold the full path.
         */
        private String      m_strEnvironmentPath = "";
        private String      saveFile             = "";   // 최종 저장 경로
        private String      readFile             = "";
        private String      m_strtempSaveFile    = "";
        private String      m_strtempReadFile    = "";

        /**
         * Pan runs from 0 to 1, and both 0.5 and -1 give equal channels. m_nVolume keeps the last
         * stream volume, which is the input times 15 from setVolumeChange.
         */
        private float       m_nPan               = 0.5f;
        private int         m_nVolume            = 10;

        /**
         * Section bounds in milliseconds of player position, compared against getCurrentPosition.
         */
        private int         m_nRepeat_Start      = 0;
        private int         m_nRepeat_End        = 0;

        /**
         * A play count of 0 means no limit: getTimeEndCheck and onCompletion both keep looping in
         * that case.
         */
        private int         m_nPlay_Count        = 0;  //반복 재생 횟수
        private int         m_nReplay_Count      = 0;  //완료된 후 처리회수

        /**
         * Seek target stored when seekTo is called while nothing plays; startPlay applies it after
         * the start and clears it. 0 means no seek is pending.
         */
        private int         m_strMove            = 0;
        /**
         * m_lTotalTime is the loaded media length, or the counted record time, and goes out as
         * playtime. m_lCurTime is the last known position, or during recording the sum of the
         * timer ticks.
         */
        private long        m_lTotalTime         = 0;
        private long        m_lCurTime           = 0;

        /**
         * playtimer polls the repeat bounds every 100 ms, timer sends position events,
         * networkTimer checks connectivity each second during URL loads, and recordTimer sends
         * recording progress.
         */
        private Timer playtimer                  = null;
        private Timer timer                      = null;
        private Timer networkTimer               = null;
        private Timer recordTimer                = null;

       //Error 코드
        static final int ERROR_NONE              = 0;
        static final int ERROR_NO_FILE           = 1;
        static final int ERROR_EXCEED_POS        = 2;

        /**
         * Passes "0" to the base class as the object id; the other constructor passes the caller's
         * id instead.
         */
        public AudioHandler()
        {
            super("0");
        }

        public AudioHandler(String objectId)
        {
            super(objectId);
        }

        /* 플러그인이 실행되면, 호출됩니다. */
        @Override
        public void init(JSONObject paramObject)
        {
            // Both listeners are this object, so player preparation and completion come back to
            // onPrepared and onCompletion below.
            mPlayer  = new MediaPlayer();
            recorder = new MediaRecorder();

            mPlayer.setOnPreparedListener(this);
            mPlayer.setOnCompletionListener(this);

            mPlayer.reset();
            recorder.reset();
        }

        /* 플러그인의 기능 */
        @Override
        public void release(JSONObject paramObject)
        {
            // stopPlaying(false) sends an _onstop event and cancels the timers before the player
            // is freed. stopRecording also runs when nothing is recording, and the recorder is
            // then freed.
            if (mPlayer != null)
            {
                stopPlaying(false);
                mPlayer.release();
            }

            if (recorder != null)
            {
            	stopRecording();
                recorder.release();
            }
        }

        /* 플러그인의 기능 */
        @Override
        public void execute(String method, JSONObject paramObject)
        {
			// Registers this plugin and its parameters with the permission singleton before the
			// check. Missing permissions send the request to the UI thread, and the command
			// continues in onPermissionGranted.
			Log.w(LOG_TAG, "execute paramObject:" + paramObject.toString());

			TalrifenPermissnionManager npm = TalrifenPermissnionManager.getInstance();
			npm.setTargetPlugin(this, paramObject);
			if (!npm.hasPermissions())
			{
				npm.permissionrunUiThread();
			}
			else
			{
				execute_internal(method, paramObject);
			}

        }

		@Override
		public void onPermissionGranted(JSONObject obj) {
			Log.d(LOG_TAG, "onPermissionGranted()");
			try
			{
				// The method name is read from a method field; a JSONException here drops the
				// command without sending any event.
				String method = obj.getString("method");
				execute_internal(method, obj);
			} catch (JSONException e)
			{
			}
		}

		/**
		 * Dispatches on the method name, and a name not listed does nothing. Each branch reads
		 * strings from a params object; when parsing fails the strings stay empty and the call
		 * that follows still runs with them.
		 */
		private void execute_internal(String method, JSONObject paramObject)
		{
		    if (method.equals("shotplay"))
		    {
		    	String uri = "";
				String environmentPath = "";
				boolean flag = false;

				try
				{
					JSONObject params = paramObject.getJSONObject("params");
					uri = params.getString("filePath");
					environmentPath = params.getString("EnvironmentPath");
				}
				catch (JSONException e)
				{
					Log.i("HJ", "param parsing error ["+e.toString()+"]");
		            e.printStackTrace();
				}


				if(uri.startsWith("http://")){

						flag = serverplayAudio(uri);

						if(flag){
							Log.d("CM", "httpGOgo");
					    	// Arguments -1, -1, 1, 0, 1: keep the current start, end at the loaded
					    	// length, play once, start no position timer, and intervaltimestate
					    	// "1" so no periodic events are sent.
					    	startPlay("-1", "-1", "1", "0", "1");
						}
				}else{

					Log.d("CM", "loadFilename start uri : " + uri + " environmentPath : " + environmentPath);
		        	loadFilename(uri, environmentPath);
			    	startPlay("-1", "-1", "1", "0", "1");
				}


		    }
		    else if (method.equals("shotstop"))
		    {
		    	stopPlaying(false); //리플레이 스탑
		    }
			else if (method.equals("recordingStart"))
			{
				String audiofile = "", samplerate = "", channelconfig = "";
				String audioFormat = "", environmentpath = "", environmentpathstate = "";
				String time = "";
				try
				{
					JSONObject params 	  = paramObject.getJSONObject("params");
					audiofile        = params.getString("audiofile");
					samplerate       = params.getString("samplerate");
					channelconfig    = params.getString("channelconfig");
					audioFormat      = params.getString("audioFormat");
					environmentpath  = params.getString("EnvironmentPath");
					environmentpathstate     = params.getString("intervaltimestate");
					time    		 = params.getString("playingeventtime");
				}
				catch (JSONException e)
				{
					Log.i(LOG_TAG, "param parsing error ["+e.toString()+"]");
					e.printStackTrace();
				}

				startRecording(audiofile, samplerate, channelconfig, audioFormat, environmentpath, environmentpathstate, time);
				return;
			}
		    else if (method.equals("recpause"))
			{
				// recpause and recresume only write a log line; the recorder keeps running.
				Log.e(LOG_TAG, "Sound Record Pause!!!");
			}
		    else if (method.equals("recresume"))
			{
				Log.e(LOG_TAG, "Sound Record Pause!!!");
			}
		    else if (method.equals("recordingStop"))
			{
				Log.e(LOG_TAG, "Sound Record Stop!!!");
				stopRecording();
			}
		    else if (method.equals("load"))
			{
			    Log.w(LOG_TAG,"load call");

				String uri                = "";
				String environmentPath    = "";

				try
				{
					JSONObject params         = paramObject.getJSONObject("params");
					uri                       = params.getString("target");
		        	environmentPath           = params.getString("EnvironmentPath");
				}
				catch (JSONException e)
				{
					Log.i("HJ", "param parsing error ["+e.toString()+"]");
		            e.printStackTrace();
				}

				// Only loads; a later play command starts playback, using the readFile and
				// m_lTotalTime set here.
				if(uri.startsWith("http://")){

										serverplayAudio(uri);

				}else{
						Log.w(LOG_TAG,"http not");
						loadFilename(uri, environmentPath);
				}

			}
		    else if (method.equals("play"))
			{
		    	String count = "", start = "", end = "", time = "", timestate = "";
		    	Log.w(LOG_TAG,"play call ");
				try
				{
					JSONObject params        	  = paramObject.getJSONObject("params");
					count              = params.getString("repeatcount");
					start              = params.getString("repeatstartpos");
					end                = params.getString("repeatstoppos");
					time               = params.getString("playingeventtime");
	            	timestate          = params.getString("intervaltimestate");

	            	Log.w(LOG_TAG,"count : "+ count);
					Log.w(LOG_TAG,"start : "+ start);
					Log.w(LOG_TAG,"end : "+ end);
					Log.w(LOG_TAG,"time : "+ time);
					Log.w(LOG_TAG,"timestate : "+ timestate);


				}
				catch (JSONException e)
				{
					Log.i("HJ", "param parsing error ["+e.toString()+"]");
		            e.printStackTrace();
				}

		    	// start, end and count are numeric strings, or "-1" to keep a default. time is the
		    	// _onplaying period in ms and must parse as an integer.
		    	startPlay(start, end, count, time, timestate);
		    }
		    else if (method.equals("pause"))
			{
		       	pause();
            }
		    else if (method.equals("resume"))
			{
			    Log.w(LOG_TAG,"(method.equals : resume");

				resume();
            }
		    else if (method.equals("stop"))
			{
		    	stopPlaying(false);
            }
		    else if (method.equals("movePos"))
			{
				String time = "";
				try
				{
					JSONObject params         = paramObject.getJSONObject("params");
					time              = params.getString("desttime");
				}
				catch (JSONException e)
				{
					Log.i("HJ", "param parsing error ["+e.toString()+"]");
		            e.printStackTrace();
				}
		    	// desttime must be an integer string in milliseconds, because Integer.valueOf
		    	// accepts no fraction.
		    	seekTo(Integer.valueOf(time));
			}

		    else if (method.equals("repeatplay"))
			{
		    	String count = "", start = "", end = "", time = "", timestate = "";
            	try
				{
					JSONObject params          = paramObject.getJSONObject("params");
					count              = params.getString("repeatcount");
					start              = params.getString("repeatstartpos");
					end                = params.getString("repeatstoppos");
					time               = params.getString("playingeventtime");
	            	timestate          = params.getString("intervaltimestate");
				}
				catch (JSONException e)
				{
					Log.i("HJ", "param parsing error ["+e.toString()+"]");
		            e.printStackTrace();
				}

            	// Unlike play, this sets isRepeat, so getTimeEndCheck seeks back to the section
            	// start whenever the position passes the end.
            	Repeat(start, end, count, time, timestate);

			}
		    else if (method.equals("setvolum"))
			{
				String volumn = "";
				try
				{
					JSONObject params         = paramObject.getJSONObject("params");
					volumn                    = params.getString("volume");
				}
				catch (JSONException e)
				{
					Log.i("HJ", "param parsing error ["+e.toString()+"]");
		            e.printStackTrace();
				}
				// The volume string is scaled by 15 in setVolumeChange, so 0.6 becomes stream
				// volume 9; "-1" leaves the volume as it is.
				setVolume(volumn);
			}
		    else if (method.equals("setpan"))
			{
		    	try
				{
					JSONObject params 	      = paramObject.getJSONObject("params");
	            	// A pan value that is not numeric is caught and ignored, and no event is sent.
	            	String  strPan            = params.getString("pan");
	            	float   pan               = Float.parseFloat(strPan);
	            	setPan(pan);
				} catch (JSONException e) {
					Log.i("HJ", "param parsing error [" + e.toString() + "]");
					e.printStackTrace();
				}
				catch(NumberFormatException e)
				{
					e.printStackTrace();
				}
			}
		}

      	/*
        * play Event Send
        * */
		private void play()
		{
           play_native();
 		}

		/**
		 * Sends an _onplay event with an empty JSON object and leaves the player alone.
		 */
		public void play_native(){

			Log.w(LOG_TAG,"play_native come in");
			Native.SendDeviceEvent(getObjectId(), "_onplay","{}");

		}
        /**
         * Checks the record destination: the relative name is joined to the base folder for
         * m_strEnvironmentPath, must stay inside it, and is refused when a file already exists
         * there. Each refusal sends an error event and returns false; on success saveFile holds
         * the full path.
         */
        public boolean loadRecord(String filepath)
        {
        	String path = getEnvironmentPath(m_strEnvironmentPath);

        	m_strtempSaveFile = filepath;

        	if(m_strEnvironmentPath.equals("2"))
        	{
				if(!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED))
				{
					errorSend("1002", "IO Exception sdcard is not mounted");
					return false;
				}
        	}

			if(!path.equals(""))
			{
				String basePath = path;
				// Example: base <files>/TALRIFEN/ plus rec/a.mp3 gives <files>/TALRIFEN/rec/a.mp3,
				// which passes, while ../a.mp3 resolves above the base and is refused with 1304.
				path += filepath;
				if(!isInsideFolder(basePath, path))
				{
					errorSend("1304", "Recording Setting Error");
					return false;
				}
	        	saveFile = path;
				Log.e("Test", "path -> "+path);
			}

			File files = new File(path);

            // An existing file is refused; a directory of the same name passes this check.
            if(files.exists() && files.isFile()){
            	errorSend("1306","Exist file");
            	return false;
            }

			files.setReadable(true, false);
			files.setWritable(true, false);
			files.setExecutable(true, false);

        	return true;
        }
        /*
        * 녹음 시작
        * */
        public void startRecording(String audiofile, String samplerate, String channelconfig, String audioFormat, String environmentpath, String environmentpathstate, String time)
        {
        	// MediaRecorder needs its source set before the format, the encoder after the format,
        	// and the output file before prepare and start; reset, MIC source, RecorderSetting,
        	// then setOutputFile keep that order.
        	boolean state = false;
        	// intervaltimestate "0" turns on _onrecording progress events. With any other value
        	// the timer still runs and adds to m_lCurTime but sends nothing.
        	if( environmentpathstate.equals("0") )
        	{
				m_bTimeState = true;
        	}
        	else
        	{
				m_bTimeState = false;
        	}

        	m_strtempSaveFile = audiofile;
			// Set before setup so that error events from RecorderSetting and loadRecord carry the
			// record name in url; each failure path clears it.
			m_bRecordState = true;

        	// A start while already recording only updates m_strtempSaveFile and the flags; the
        	// running recording is left as it is.
        	if(!isRecording)
        	{
	        	try
	            {
	        		// The caller's name: RecorderSetting replaces its extension, and loadRecord
	        		// then turns it into the full path.
	        		saveFile = audiofile;

		    		recorder.reset();
		    		recorder.setAudioSource(MediaRecorder.AudioSource.MIC);


		    		m_strEnvironmentPath = environmentpath;
					state = RecorderSetting(samplerate, channelconfig, audioFormat, saveFile);

		    		if(!state)
		    		{
		    			m_bRecordState = false;
				    	return;
		    		}

		    		recorder.setOutputFile(saveFile);
	                recorder.prepare();
	                recorder.start();
	                isRecording = true;

				}
	        	catch(IllegalStateException e)
	            {
	                // Each of the three failure types leads to error 1003, whatever the cause.
	                e.printStackTrace();
				    errorSend("1003", "Not Supported Audio Format");
				    m_bRecordState = false;

				    return;

	            }
	            catch(IOException e)
	            {
	                e.printStackTrace();
				    errorSend("1003", "Not Supported Audio Format");
				    m_bRecordState = false;

				    return;
	            }
	            catch (RuntimeException e)
				{
	            	e.printStackTrace();
				    errorSend("1003", "Not Supported Audio Format");
				    m_bRecordState = false;

				    return;
				}
	        	SendMsg( "_onrecording", REASON_RECORDING_START, 0);

	        	// Example: time "500" gives a first delay of 500 and a period of 500 and adds 500
	        	// per tick; time "100" gives a first delay of 100 and a period of 200, and each
	        	// tick still adds 100.
	        	int _time = Math.round(Float.valueOf(time));
	        	int periodTime = _time < 200 ? 200 : _time;

		        recordTimer = new Timer();
		        recordTimer.schedule(new TimerTask()
				{
		            public void run()
					{
		            	RecordgetTime(_time);
				    }

		        }, Integer.valueOf(_time), periodTime);
        	}

        }

        /**
         * Elapsed time comes from counting timer ticks, not from the recorder; stopRecording sets
         * m_lCurTime back to 0 at the end.
         */
        public void RecordgetTime(int time)
        {
        	m_lCurTime += time;
        	if(m_bTimeState)
            {
				SendMsg( "_onrecording", REASON_RECORDING, m_lCurTime);
        	}
        }

        /*
         * 녹음 셋팅
         * */
        public boolean RecorderSetting(String samplerate, String channelconfig, String audioFormat, String filepath)
        {

        	// samplerate and channelconfig must be integer strings. A NumberFormatException here
        	// goes up to startRecording, whose RuntimeException catch reports 1003.
        	int nSamplerate = Integer.valueOf(samplerate);
    		int nChannelconfig = Integer.valueOf(channelconfig);
    		boolean state = false;

    		String temp = "";
        	String temp1 = "";

        	if( filepath.equals("") )
        	{
        		errorSend("00001", "parameter error");
        		return false;
        	}

        	temp = filepath;
    		// Everything after the first dot is dropped, so rec/a.b.wav becomes rec/a before the
    		// format branch adds its extension.
    		StringTokenizer stringtokenizer = new StringTokenizer(temp, ".");
    		temp1 = stringtokenizer.nextToken();

		    // Only 1 or 2 channels are accepted; 0 and anything above 2 are refused with 1304.
		    if(nChannelconfig == 0 || nChannelconfig > 2 )
		    {
		    	errorSend("1304", "Recording Setting Error");
    			return false;
		    }
    		recorder.setAudioChannels(nChannelconfig);

    		try
    		{
	    		// Each branch accepts only the sample rates listed and sets a matching output
	    		// format and encoder. A name matches only in all upper or all lower case, so "Mp3"
	    		// falls to the unsupported branch.
	    		if( audioFormat.equals("OGG") || audioFormat.equals("ogg"))
	    		{
	    			if(nSamplerate != 8000 && nSamplerate != 11025 && nSamplerate != 16000
	    					&& nSamplerate != 22050 && nSamplerate != 32000 && nSamplerate != 44100)
	    			{
	    				errorSend("1304", "Recording Setting Error");
	        			return false;
	    			}

	    			recorder.setAudioSamplingRate(nSamplerate);
	    			recorder.setAudioEncodingBitRate(50000);
		    		recorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
		    		recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
		    		saveFile = temp1 + ".ogg";
	    		}
	    		else if( audioFormat.equals("AMR_NB") || audioFormat.equals("amr_nb"))
	    		{
	    			if(nSamplerate != 8000)
	    			{
	    				errorSend("1304", "Recording Setting Error");
	        			return false;
	    			}
	    			recorder.setAudioSamplingRate(nSamplerate);
		        	recorder.setOutputFormat(MediaRecorder.OutputFormat.THREE_GPP);
	        		recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
	        		saveFile = temp1 + ".mp3";
	    		}
	    		else if( audioFormat.equals("AMR_WB") || audioFormat.equals("amr_wb"))
	    		{
	    			if(nSamplerate != 16000)
	    			{
	    				errorSend("1304", "Recording Setting Error");
	        			return false;
	    			}
	    			recorder.setAudioSamplingRate(nSamplerate);
		    		recorder.setOutputFormat(MediaRecorder.OutputFormat.THREE_GPP);
		    		recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_WB);
		    		saveFile = temp1 + ".mp3";
	    		}
	    		else if( audioFormat.equals("MP3") || audioFormat.equals("mp3"))
	    		{
	    			if(nSamplerate != 8000 && nSamplerate != 11025 && nSamplerate != 16000 && nSamplerate != 22050)
	    			{
	    				errorSend("1304", "Recording Setting Error");
	        			return false;
	    			}

	    			recorder.setAudioSamplingRate(nSamplerate);
	    			recorder.setAudioEncodingBitRate(32000);
	    			recorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
		    		recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
	    			saveFile = temp1 + ".mp3";
	    		}
	    		else
	    		{
					errorSend("1003", "Not Supported Audio Format");
					return false;
	    		}
    		}
    		catch (RuntimeException e)
			{
				errorSend("1003", "Not Supported Audio Format");
				return false;
			}

    		// The destination is checked after configuration, so a refused path leaves the
    		// recorder configured; the next startRecording resets it.
    		state = loadRecord(saveFile);
			if (!state)
			{
				return false;
			}

        	return true;
        }

        /**
         * Used by loadRecord and loadFilename to keep a caller's relative name under its base
         * folder.
         */
        private static boolean isInsideFolder(String base, String path)
        {
        	try
        	{
        		String basePath = new File(base).getCanonicalPath();
        		String targetPath = new File(path).getCanonicalPath();
        		// Canonical paths resolve "..", "." and links before comparing. The appended
        		// separator stops a sibling such as "/x/TALRIFEN2/a" from matching the base
        		// "/x/TALRIFEN". Any IOException counts as outside.
        		return targetPath.equals(basePath) || targetPath.startsWith(basePath + File.separator);
        	}
        	catch (IOException e)
        	{
        		return false;
        	}
        }

        /**
         * Renames the file at saveFile to the given path and ignores the boolean from renameTo.
         */
        private void moveFile(String file)
       	{
	        File f = new File(saveFile);
	        f.renameTo(new File(file));
	   	}

        /*
        *  녹음 멈춤
        * */
        public void stopRecording()
        {
        	// Order: cancel the play poll only if no playback or pause is active, cancel the
        	// progress timer, stop and reset the recorder, then open the saved file with a
        	// temporary player to read its real length, and report that length in both
        	// _onrecording and _onstop.
        	try
        	{
	        	if (playtimer != null && !isPlaying && !m_pauseState)
				{
					playtimer.cancel();
					playtimer = null;
			    }

	            if(recordTimer != null)
				{
	                recordTimer.cancel();
	                recordTimer = null;
	            }

		        if(recorder != null && isRecording)
				{
		         	// isRecording is cleared before stop so the recorder counts as idle even if
		         	// stop throws; the outer catch then skips the events below.
		         	isRecording = false;
	                recorder.stop();
	                recorder.reset();

	                // Keeps the tick count as playtime for the end events; the duration they carry
	                // comes from the file itself.
	                m_lTotalTime = m_lCurTime;
		        }

		        long duration  = 0;
		        // Also runs when nothing was recording: if no file exists at saveFile, opening the
		        // stream throws, and the outer catch ends the method with no events.
		        MediaPlayer temporary_player= new MediaPlayer();
	            temporary_player.reset();

	            Log.d("CM", "saveFile : "+saveFile);

				FileInputStream fs = null;
				try
				{
					fs = new FileInputStream(new File(saveFile));
					FileDescriptor fd = fs.getFD();

					temporary_player.setDataSource(fd);
					temporary_player.prepare();

		            duration = temporary_player.getDuration();
				}
				finally
				{
		            // The temporary player and the stream are closed on every path, a failed
		            // prepare included.
		            temporary_player.release();
					if (fs != null)
					{
						fs.close();
					}
				}

				SendMsg( "_onrecording", REASON_RECORDING_END, duration);
				SendMsg( "_onstop", REASON_RECORD_STOP, duration);

                // Cleared only after the end events, so those events still carry the record name
                // in url.
                m_bRecordState = false;

	        	moveFile(saveFile);

		        // Both counters start again from 0 for the next playback or recording.
		        m_lTotalTime = 0;
		        m_lCurTime = 0;
			}
			catch(Exception e)
			{
				e.printStackTrace();
			}
        }

        /* Audio File Read
         *  */
        public void loadFilename(String file, String environmentPath)
        {
        	// Joins the relative name to the base folder, checks that the file exists, stores it
        	// in readFile, measures its length and sends _onload with reason 0. Each failure sends
        	// an error event instead, and failures after the busy check leave readFile empty.
        	Log.w(LOG_TAG,"loadFilename call");

        	m_strEnvironmentPath = environmentPath;

            // && binds before ||, so this reads (player exists and is playing) or paused; in both
            // cases the load is refused.
            if(mPlayer != null && mPlayer.isPlaying() || m_pauseState)
            {
            	JSONObject paramsObj = new JSONObject();

            	try
				{
	                paramsObj.put("errorcode",  "1008");
	                paramsObj.put("errormsg",   "Already playing");
                	Native.SendDeviceEvent(getObjectId(), "_onerror",paramsObj.toString());
				}
				catch (JSONException e)
				{
					e.printStackTrace();
				}
                return;
            }

            readFile = "";
			Log.w(LOG_TAG,"file :"+file);


			m_strtempReadFile = file;
            // With an unknown code the path stays "", the checks below are skipped, new File("")
            // does not exist, and the load ends with 1001.
            String path = getEnvironmentPath(m_strEnvironmentPath);

            if(m_strEnvironmentPath.equals("2"))
            {
				if(!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED))
				{

					Log.w(LOG_TAG,"m_strEnvironmentPath.equals(2)  :" );

					errorSend("1002", "IO Exception sdcard is not mounted");
					return;
				}
            }
            if(!path.equals("")){

				Log.w(LOG_TAG,"getPath ok!!!");
				String basePath = path;
            	path += file;

				if(!isInsideFolder(basePath, path))
				{
					errorSend("1001", "IO Exception File does not exist");
					return;
				}

				Log.w(LOG_TAG,"path += file :"+path );


            	File targetFile = new File(path);



				Log.w(LOG_TAG,"getAbsolutePath() :"+targetFile.getAbsolutePath() );

            	TalrifenUtils.changeFilePermission(targetFile);
        	}

            File files = new File(path);

            if(files.exists() && files.isFile())
            {
            	Log.w(LOG_TAG,"파일 있음" );
            	Log.w("CM","파일있음" );

            	readFile = path;
				// getDuration measures the file with a temporary player; -3 means the file could
				// not be opened or prepared, and that value goes out as playtime.
				m_lTotalTime = getDuration(readFile);
				SendMsg( "_onload", REASON_LOAD, 0);
            }
            else
            {
            	errorSend("1001", "IO Exception File does not exist");   //read Error
            }
        }

		/* Audio File Server Read
		 *  */
        public boolean serverplayAudio(String url)
        {
        	// Checks connectivity, starts a network watch that runs every second, sends a HEAD
        	// request, then prepares the URL on mPlayer only to read its length and resets the
        	// player. Returns true only when every step passes and _onload was sent.
        	boolean ConnectedCheck = true;

        	if(mPlayer != null && mPlayer.isPlaying() || m_pauseState)
        	{
        		errorSend("1008", "Already playing");
        		return false;
        	}

        	ConnectivityManager cm =
						 (ConnectivityManager) getManager().getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);
	   		NetworkInfo niWifi = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
			boolean isWifiConn = niWifi != null && niWifi.isConnected();
	   		NetworkInfo niMobile = cm.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
			boolean isMobileConn = niMobile != null && niMobile.isConnected();

			// Replaces any earlier watch. When both Wi-Fi and mobile are down the task sends 1004
			// and clears readFile, and it runs until a stop, a streaming startPlay or a failed
			// load cancels it.
			if(networkTimer != null)
			{
				networkTimer.cancel();
			}
			networkTimer = new Timer();
			networkTimer.schedule(new TimerTask()
			{
				public void run()
				{
					ConnectivityManager cm =
								 (ConnectivityManager) getManager().getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);
					NetworkInfo niWifi = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
					boolean isWifiConn = niWifi != null && niWifi.isConnected();
					NetworkInfo niMobile = cm.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
					boolean isMobileConn = niMobile != null && niMobile.isConnected();

					if(!isWifiConn && !isMobileConn)
					{
						errorSend("1004", "Network is not available");
				    	readFile = "";
						networkTimer.cancel();
					}
				}

			}, 0, 1000);

	 		// Code "3" gives events the bare URL, because SendMsg and errorSend add a prefix only
	 		// for "1" and "2".
	 		m_strEnvironmentPath = "3";

	   		if(!isWifiConn && !isMobileConn){
	   			errorSend("1004", "Network is not available");
	   			ConnectedCheck = false;
			}else{

			   	 m_strtempReadFile=url;

			   	 readFile = url;

			   	ConnectedCheck = true;
		   	}

			if(ConnectedCheck){
					 HttpURLConnection conn = null;
					   try {

						   // HEAD request with redirects off: a status below 200 or at 400 and
						   // above counts as unreachable, so a 3xx answer passes and 404 fails;
						   // connecting gives up after 5 s and reading after 10 s.
						   URL url2 = new URL(readFile);
				           conn = (HttpURLConnection)url2.openConnection();
				           conn.setRequestMethod("HEAD");
				           conn.setInstanceFollowRedirects(false);
				           conn.setConnectTimeout(5000);
				           conn.setReadTimeout(10000);
				           conn.connect();
				           int replyCode = conn.getResponseCode();
				           if (replyCode < 200 || replyCode >= 400) {
				        	   errorSend("1005", "Not reachable");
				        	   ConnectedCheck = false;
				          }
				       } catch (IOException e) {
				    	   errorSend("1005", "Not reachable");
				    	   ConnectedCheck = false;
				       }
				       finally {
				           if (conn!=null) conn.disconnect();
			   		}
			}



		   	if(ConnectedCheck){



			   	try{


					Log.d("HJ","getduration start for =>"+url);


					// prepare is synchronous and blocks the calling thread while the stream loads;
					// the player is reset afterwards, so startPlay sets the source again.
					mPlayer.reset();
		            mPlayer.setDataSource(url);
		            mPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
		            mPlayer.prepare();

		            m_lTotalTime = mPlayer.getDuration();

					mPlayer.stop();
		            mPlayer.reset();

					Log.d("HJ","getduration end=>"+m_lTotalTime);

					SendMsg("_onload", REASON_LOAD, 0);
			   	}

			   	catch (IOException e) 	{
			   		errorSend("1003", "Not Supported Audio Format");
			   		ConnectedCheck = false;
			   	}
		   	}
		   	// On failure the watch stops; on success it keeps running until startPlay opens the
		   	// stream.
		   	if(!ConnectedCheck && networkTimer != null)
		   	{
		   		networkTimer.cancel();
		   	}
		   	return ConnectedCheck;
		}
       /*
       * Audio Play 된후 결과 값 SETTING
       *
       * */
        public void SendMsg(String Eventid, int reason, long currentpos)
        {
        	// Builds url, reason, playtime and curtime. url is a marker for codes "1" and "2" plus
        	// the caller's original name: the record name while m_bRecordState is set, the read
        	// name otherwise. Example: code "1", reading a.mp3 at 1500 ms gives url %USERAPP%a.mp3
        	// and curtime 1500. On a JSONException the fields filled so far are still sent.
        	JSONObject paramsObj = new JSONObject();

        	try
			{
        		String temp = "";

        		if( m_strEnvironmentPath.equals("1") )
        		{
        			temp = "%USERAPP%";
        		}
        		else if ( m_strEnvironmentPath.equals("2") )
        		{
        			temp = "%SD_CARD%";
        		}

        		if(m_bRecordState)
        		{
        			 temp += m_strtempSaveFile;
                	 paramsObj.putOpt("url", temp);
        		}
        		else
        		{
        			 temp += m_strtempReadFile;
                	 paramsObj.putOpt("url", temp);
        		}

        		paramsObj.put("reason",   reason);
        		paramsObj.put("playtime", m_lTotalTime);
        		paramsObj.put("curtime",  currentpos);
            }
			catch (JSONException e)
			{
				e.printStackTrace();
			}

        	Native.SendDeviceEvent(getObjectId(), Eventid, paramsObj.toString());
        }
        public void errorSend(String errcode, String msg)
        {
        	// Uses the same url rule as SendMsg, adds curtime from m_lCurTime with the code and
        	// message, and always sends under _onerror.
        	JSONObject paramsObj = new JSONObject();

        	try
			{
        		String temp = "";

        		if( m_strEnvironmentPath.equals("1") )
        		{
        			temp = "%USERAPP%";
        		}
        		else if ( m_strEnvironmentPath.equals("2") )
        		{
        			temp = "%SD_CARD%";
        		}

        		if(m_bRecordState)
        		{
        			 temp += m_strtempSaveFile;
                	 paramsObj.putOpt("url", temp);
        		}
        		else
        		{
        			 temp += m_strtempReadFile;
                	 paramsObj.putOpt("url", temp);
        		}

                paramsObj.putOpt("curtime", m_lCurTime);
                paramsObj.putOpt("errorcode", errcode);
				paramsObj.putOpt("errormsg", msg);
        	}
			catch (JSONException e)
			{
      			e.printStackTrace();
        	}

        	Native.SendDeviceEvent(getObjectId(), "_onerror", paramsObj.toString());

        }
        /* Audio File Play
         *
         *  */
        public void startPlay(String start, String end, String count, String time, String timestate)
        {
        	//onPlay 첫진입 시 리플레이 카운트 초기화
        	m_nReplay_Count = 0;
        	// Checks readFile with playAudioCk, then applies the arguments: "-1" keeps the earlier
        	// start and count, and an end of "-1" becomes the loaded length. It then prepares and
        	// starts the player, applies the pan and any pending seek, and starts the 100 ms
        	// repeat poll and the optional position timer.
        	Log.d("HJ","start=>"+start+" end=>"+end+" count=>"+count+" time=>"+time+" timestate=>"+timestate);

        	// A paused player is left as it is, and no event is sent; resume is the way to
        	// continue.
        	if(m_pauseState)
			{
 				return;
			}

        	boolean formatCk = playAudioCk(readFile);

   			if(formatCk)
   			{

				Log.w(LOG_TAG,"formatCk : "+ formatCk);


		   		if(timestate.equals("0"))
		   			m_bTimeState = true;
		   		else
		   			m_bTimeState = false;

				if( ! count.equals("-1") )
				{
					Log.d("CM","count : "+count);
		        	m_nPlay_Count = Math.round(Float.valueOf(count));
	        	}

				if( ! start.equals("-1") )
				{
					Log.d("CM","start : "+start);
					m_nRepeat_Start     =  Math.round(Float.valueOf(start));
				}

				// Example: a 30000 ms file gives an end of 30000; a stored length of 0 becomes 1.
				if( end.equals("-1") )
				{
					m_nRepeat_End = (int)m_lTotalTime;
					if( m_nRepeat_End == 0 )
						m_nRepeat_End = 1;
				}
				else
				{
					m_nRepeat_End = Math.round(Float.valueOf(end));
				}

				// The section is checked only when both count and end were given. Example: start
				// 5000 and end 3000 send 1006, and nothing plays.
				if( !count.equals("-1") && !end.equals("-1") )
				{
					if(m_nRepeat_Start >= m_nRepeat_End)
					{
						errorSend("1006", "Play Section Error!");
					 	return;
					}
				}
				// While already playing, the parsed values change the section and count of the
				// running playback without restarting it.
				if(!isPlaying)
				{

					try
					{
						mPlayer.reset();
						mPlayer.setVolume((float) 1, (float) 1);
						// Set before prepare; any exception below calls stopPlaying, which clears
						// it again and sends _onstop.
						isPlaying = true;

						if(isStreaming(readFile))
				        {

				        	// The network watch from serverplayAudio is cancelled once the stream
				        	// is being opened.
				        	if(networkTimer != null)
				        	{
				        		networkTimer.cancel();
				        	}

				        	mPlayer.setDataSource(readFile);
							mPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
							mPlayer.prepare();
				        }
				        else
				        {
					        mPlayer.setDataSource(readFile);
							mPlayer.prepare();
				        }

					   	mPlayer.start();
					   	// setPan changes the player only while isPlaying is true, so it runs after
					   	// the start; it replaces the 1,1 volume set after reset.
					   	setPan(m_nPan);

					    // With isRepeat the start event reports the section start, otherwise 0; a
					    // pending seek is applied after this event, so the event does not show it.
					    if(isRepeat){
							mPlayer.seekTo(m_nRepeat_Start);
							SendMsg("_onplay", REASON_PLAY_START, m_nRepeat_Start);
					    }else
						{
							SendMsg ("_onplay", REASON_PLAY_START, 0);
					   	}
						// 재생 전에 요청된 위치로 이동
						if (m_strMove != 0)
						{
							mPlayer.seekTo(m_strMove);
							m_lCurTime = m_strMove;
							m_strMove = 0;
					    }

					    Log.d("HJ","m_pauseState=>"+m_pauseState+":isPlaying=>"+isPlaying+":isRepeat=>"+":m_nRepeat_Start=>"+m_nRepeat_Start+":m_nRepeat_End=>"+m_nRepeat_End);
						Log.d("HJ",":m_nReplay_Count11=>"+m_nReplay_Count+":m_strMove=>"+m_strMove);

			        	// Every 100 ms getTimeEndCheck reads the position and handles the repeat
			        	// section, on the Timer thread.
			        	playtimer = new Timer();
			        	playtimer.schedule( new TimerTask()
						{
			                public void run()
							{
			    				getTimeEndCheck();
			                }

			            }, 100, 100);


		                // time is the period in ms for _onplaying events. 0 or less starts no
		                // timer, and a string that is not an integer throws into the catch below,
		                // which stops playback.
		                if(Integer.valueOf(time) > 0)
		                {
								timer = new Timer();
							    timer.schedule(new TimerTask()
								{
							                public void run()
											{
							    				getTime();
							                }

							            }, Integer.valueOf(time), Integer.valueOf(time));
		                }
			        }
			        catch (IOException e)
					{
						stopPlaying(false);
			        }
					catch (Exception e)
					{
						stopPlaying(false);
		                Log.d("CM","Exception!! : " +e.toString());

			        }
				}
   			}
   			else
   			{
				Log.d("CM","Not Supported Audio Format");
   				errorSend("1003", "Not Supported Audio Format");
   			}
        }

		/* Audio File will stop
        *
        *  */
        public boolean stopPlayingWillDestroy()
        {
			// Resets the same state as stopPlaying but sends no _onstop event and always calls
			// stop on the player.
			Log.d("HJ","stopPlayingWillDestroy::m_nReplay_Count=>"+m_nReplay_Count);
			m_lCurTime = 0;
			m_pauseState = false;
			isPlaying = false;
			isRepeat = false;
			m_nRepeat_Start = 0;
			m_nRepeat_End = 0;
			m_nReplay_Count = 0;
			m_strMove = 0;

        	if (networkTimer != null)
			{
			    networkTimer.cancel();
			    networkTimer = null;
			}

	        if (playtimer != null)
			{
	        	playtimer.cancel();
	            playtimer = null;
			}

	        if (timer != null)
			{
				timer.cancel();
	            timer = null;
			}

			if(mPlayer != null)
			{
				mPlayer.stop();
			}

	        return true;
    	}

        public boolean getIsPlaying(){

        	return isPlaying;

        }

        /*
        * Audio File will stop
        *
        *  */
        public boolean stopPlaying(boolean stoped)
        {
			// stoped true comes only from onCompletion: it reports REASON_PLAY_END and leaves the
			// finished player as it is. false reports REASON_STOP and stops the player. The event
			// goes out before m_lCurTime is cleared, so it carries the last position.
			Log.d("HJ","stopPlaying::m_nReplay_Count=>"+m_nReplay_Count);



			if(stoped)
			{
				SendMsg("_onstop", REASON_PLAY_END, m_lCurTime);
			}
			else
			{
				SendMsg("_onstop", REASON_STOP, m_lCurTime);
			}

			m_lCurTime = 0;
			m_pauseState = false;
			isPlaying = false;
			isRepeat = false;
			m_nRepeat_Start = 0;
			m_nRepeat_End = 0;
			m_nReplay_Count = 0;
			m_strMove = 0;

        	if (networkTimer != null)
			{
			    networkTimer.cancel();
			    networkTimer = null;
			}

	        if (playtimer != null)
			{
	        	playtimer.cancel();
	            playtimer = null;
			}

	        if (timer != null)
			{
				timer.cancel();
	            timer = null;
			}

			if(!stoped){

					 mPlayer.stop();

			}

	        return true;
    	}

        /**
         * Runs every 100 ms on the playtimer thread. Example, count 3: the position passes the end
         * with m_nReplay_Count at 0 and then 1, seeking back each time; on the third pass 2 is not
         * below 2, so stopPlaying(false) ends it. Count 0 always seeks back.
         */
        public void getTimeEndCheck()
        {
    		if(isPlaying)
    		{
		    	m_lCurTime = getCurrentPosition();

		    	if(isRepeat && m_lCurTime > m_nRepeat_End)
				{

		    			if( m_nPlay_Count == 0 ||  m_nReplay_Count < m_nPlay_Count-1       ){
		    					mPlayer.seekTo(m_nRepeat_Start);
		    			 }else{
								stopPlaying(false); //리플레이 끝
						     }
		    			m_nReplay_Count++;
		    	}
    		}
        }

        /**
         * Runs on the position timer; getCurrentPosition returns -1 when idle, but this code is
         * only reached while isPlaying is true.
         */
        public void getTime()
        {
    		if(isPlaying)
    		{
		    		m_lCurTime = getCurrentPosition();

		    	if(m_bTimeState)
		        {
		            SendMsg("_onplaying", REASON_PLAYING, m_lCurTime);
		    	}
    		}
        }

        /**
         * Called at the end of the media and shares m_nReplay_Count with getTimeEndCheck. Example,
         * count 2: the first end has count 0, which is not 1, so playback starts again and the
         * count becomes 1; the second end matches and stopPlaying(true) follows. Count 1 stops at
         * the first end, and count 0 restarts every time.
         */
        @Override
        public void onCompletion(MediaPlayer player)
        {

            if( m_nPlay_Count >= 0 && m_nReplay_Count == m_nPlay_Count-1)
            {
    				 isPlaying = false;
				 	 Log.d("CM","\tstopPlaying();");
						stopPlaying(true); //리플레이 끝
						return;
            }

        	if( m_nPlay_Count == 0){
        		mPlayer.start();
        	}
        	else if((m_nPlay_Count-1) != m_nReplay_Count)
        	{
		        mPlayer.start();
			}

			m_nReplay_Count++;
		}

		/**
		 * -1 means nothing is playing, so a paused player also reports -1.
		 */
		protected long getCurrentPosition(){

        	if(isPlaying)
        	{
				return mPlayer.getCurrentPosition();
        	}else{
        		return (long)-1;
        	}
		}

		private boolean isStreaming(String file)
		{

			if(file.contains("http://"))
			{
	    		return true;
			}
			else
			{
	    		return false;
			}

		}

        /**
         * Gives the length in ms. While idle a file is measured with a temporary player; while
         * playing, mPlayer's own length is used. -2 is the starting value returned when no branch
         * sets one, -3 means the file could not be opened or prepared, and -4 that mPlayer's
         * length could not be read.
         */
        protected long getDuration(String file)
        {
        	long duration = -2;


        	if(!isPlaying){
        		 MediaPlayer player = new MediaPlayer();
        		 FileInputStream fs=null;
        		 FileDescriptor fd=null;
		        try
		   		{
		        	if(isStreaming(file))
		        	{
			        	if(isStreaming(file))
			        	{
				            duration = (long)player.getDuration();
		            		player.reset();
			        	}

			            return duration;
		           }
		        	else
		        	{
						fs = new FileInputStream(new File(file));
		        		fd = fs.getFD();
	        			player.reset();
		        		player.setDataSource(fd);
			        	player.prepare();
			        	duration = (long)player.getDuration();
		            	player.reset();
			            return duration;
		        	}
	        	}
		        catch (Exception e)
		        {
	    			e.printStackTrace();
	    			duration = -3;
		        }
		       finally
		       {
		            // finally runs on the early returns too, so the temporary player and the
		            // stream are always released.
		            player.release();
		            if (fs != null)
		            {
		            	try
		            	{
		            		fs.close();
		            	}
		            	catch (IOException e)
		            	{
		            		e.printStackTrace();
		            	}
		            }
		       }
        	}
        	else
        	{
            	if(isPlaying)
				{
	            	if((!isStreaming(file))){
	            		duration = mPlayer.getDuration();
	            		return duration;
	            	}else{
	            		if(isStreaming(file))
				        {
				            try{
				            	duration = mPlayer.getDuration();
				            	return duration;
				            }
				            catch(Exception e){
				            	e.printStackTrace();
				            	duration = -4;
				            }
				        }
	            	}
				}
        	}
        	return duration;
        }

        /**
         * mPlayer is only prepared with the synchronous prepare, so nothing waits on this
         * callback.
         */
        @Override
        public void onPrepared(MediaPlayer player)
        {
        }

        /**
         * Passes the platform's what and extra codes on as errorcode and errormsg. Returning false
         * lets MediaPlayer go on to call the completion listener.
         */
        @Override
        public boolean onError(MediaPlayer player, int arg1, int arg2)
        {
        	JSONObject parmeObj = new JSONObject();
        	try
			{
				parmeObj.put("errorcode", arg1);
            	parmeObj.put("errormsg", arg2);
            	Native.SendDeviceEvent(getObjectId(), "_onerror", parmeObj.toString());
			}
			catch (JSONException e)
			{
				e.printStackTrace();
			}
            return false;
        }

		/* Audio Pause
        *
        * */
        public boolean pause()
        {
        	 // Timers keep running while paused, but their tasks do nothing while isPlaying is
        	 // false; the result is isPlaying, which is false on both paths.
        	 if(isPlaying)
        	 {
            	 mPlayer.pause();
            	 isPlaying    = false;
            	 m_pauseState = true;
            	 SendMsg("_onstop", REASON_PAUSE, m_lCurTime);
        	 }

        	 return isPlaying;
        }
        /* Audio Resume
        *
        * */
        public boolean resume()
        {
        	 // Tests mPlayer.isPlaying() rather than m_pauseState; after a pause, play continues
        	 // from the paused position, and the event reports m_lCurTime from the last timer
        	 // read.
        	 if(!mPlayer.isPlaying())
        	 {
            	 mPlayer.start();
            	 isPlaying    = true;
            	 m_pauseState = false;
           		 SendMsg("_onplay", REASON_RESUME, m_lCurTime);
        	 }
        	 return isPlaying;
        }
        /* Audio Seek
        *
        * */
        public void seekTo(int pos)
        {

        	// While playing or paused the player seeks at once; otherwise the target is stored for
        	// startPlay. Either way _onmovepos reports the requested position.
        	if((isPlaying || m_pauseState) && (mPlayer != null))
        	{
        		mPlayer.seekTo(pos);
        	}
        	else
        	{
        		m_strMove = pos;
        		m_lCurTime = pos;
        	}

        	SendMsg("_onmovepos", REASON_MOVEPOS, (long)pos);
        }
		/* Audio Repeat
        *
        * */
        public void Repeat(String start, String end, String count, String time, String timeState)
        {
        	 // startPlay parses the same strings again. Example: start "-1" stores -1 here and
        	 // startPlay keeps it, while end "-1" becomes the loaded length in startPlay.
        	 m_nRepeat_Start     = (int)(Math.round(Float.valueOf(start)));
        	 m_nRepeat_End       = (int)(Math.round(Float.valueOf(end)));
        	 m_nPlay_Count       = (int)(Math.round(Float.valueOf(count)));
        	 isRepeat            = true;
        	 startPlay(start ,end, count, time, timeState);
        }
        /* Audio Volume
        * */
      public void setVolume(String strVolum){
 			// Changes the device's music stream volume, not the player's, and shows the system
 			// volume UI.
 			if (!strVolum.equals("-1"))
			{
				AudioManager audiMgr = (AudioManager) getManager().getActivity().getSystemService(Context.AUDIO_SERVICE);
				m_nVolume = setVolumeChange(strVolum);
	          	audiMgr.setStreamVolume(AudioManager.STREAM_MUSIC, m_nVolume, AudioManager.FLAG_SHOW_UI);
       }
      }
       /**
        * Math.round rounds half up: 0.5 times 15 is 7.5, which gives 8. The result is not clamped
        * here.
        */
       public int setVolumeChange(String strVol){
    	 int volume         = 0;

    	 float fTemp        = Float.valueOf(strVol);
   		 fTemp *= 15;
   		 volume             = Math.round(fTemp);

          return volume;
       }
       /*
        * Audio Pan
        *  */
       public void setPan(float pan)
       {
    	   // -1 passes unchanged as the equal-channels marker, and other values are clamped to
    	   // 0..1. Example: 0.8 gives left 0.2 and right 0.8. The value is stored even when idle
    	   // and applied at the next startPlay.
    	   if(pan == -1.0f) {}
    	   else if(pan < 0.0f) pan = 0.0f;

    	   if(pan > 1.0f)
    		   pan = 1.0f;

    	   m_nPan = pan;

           if(isPlaying)
           {
        	    mPlayer.setVolume(1, 1);
               	if( m_nPan == -1.0f || m_nPan == 0.5f)
               	{
               		mPlayer.setVolume(1, 1);
               	}
               	else
               	{
               		float right = (float)m_nPan;
           			float left  = 1-right;
           			mPlayer.setVolume(left, right);
               	}
           }
       }

	/**
	 * true means only that setDataSource and prepareAsync did not throw; finally releases the
	 * player right after, so decoding is never checked.
	 */
	public boolean playAudioCk(String uri)
	{
		MediaPlayer player   = new MediaPlayer();
		player.reset();

		try
		{
            player.setDataSource(uri);
            player.setAudioStreamType(AudioManager.STREAM_MUSIC);
            player.prepareAsync();
            return true;
		}
		catch (IllegalStateException e)
		{
			return false;
		}
		catch (Exception e)
		{
			return false;
		}
		finally	{
			player.reset();
			player.release();
		}
	}

	/**
	 * Maps the code to a base folder ending in "/": "1" and "3" give a fixed subfolder of the app
	 * files directory, "2" the external storage root when it is mounted. Unknown codes and
	 * unmounted storage give "", and the callers then have no base folder.
	 */
	@Override
	public String getEnvironmentPath(String EnvironmentPath)
	{
		String environment_path = "";

		if( EnvironmentPath.equals("1") || EnvironmentPath.equals("3") )
		{
			environment_path = getManager().getActivity().getFilesDir() + "/TALRIFEN/";
		}
		else if( EnvironmentPath.equals("2") )
		{
			if(Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED))
			{
				environment_path = Environment.getExternalStorageDirectory().getAbsolutePath() + "/";
			}
			else
			{
				errorSend("1002", "IO Exception sdcard is not mounted");
			}
		}

		return environment_path;
	}
}
