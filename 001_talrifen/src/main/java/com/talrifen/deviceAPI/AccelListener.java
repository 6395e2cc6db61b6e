/*
 * Streams accelerometer readings as JSON device events to the native layer. execute dispatches
 * getCurrentAcceleration, watchStart and watchStop. start validates the interval and accuracy,
 * maps accuracy 0–3 to a sensor delay and registers mListener. The listener throttles readings to
 * the configured interval, low-pass filters them and sends "_onrecvsuccess". getCurrent raises a
 * one-shot flag so that the first delivered reading stops the sensor. init must run before any
 * reading arrives, because it allocates gravity. m_nSetAccuray and m_bState are static and
 * therefore shared by every instance.
 */
package com.talrifen.deviceAPI;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

import com.talrifen.Native;
import com.talrifen.plugin.TalrifenPlugin;
import com.talrifen.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

public class AccelListener extends TalrifenPlugin{
	private static final String LOG_TAG = "AccelListener";
	private SensorManager sensorManager;
	/**
	 * Accuracy level 0–3, echoed in each event. Static, so it is shared across instances.
	 */
	private static int m_nSetAccuray = 0; 
	/**
	 * -1 marks "no event sent yet", so the first reading always passes the throttle.
	 */
	private long lastUpdate = -1; 
	/**
	 * Minimum milliseconds between sent events, stored by timeCheck.
	 */
	private long m_lSetTime = 0;
	public float[] gravity; 
	public JSONObject acceleration;
	/**
	 * Set by getCurrent so the listener stops itself after sending one event.
	 */
	private static boolean m_bState = false;
	
	
	public void init(JSONObject paramObject) {
		gravity = new float[3];
		acceleration = new JSONObject();
	}
	
	public void release(JSONObject paramObject) {
	}
	
	
	/**
	 * Numeric parameters arrive as strings and are converted with Integer.valueOf. A missing
	 * "params" or key is logged and the call returns without touching the sensor.
	 */
	public void execute(String method, JSONObject paramObject){
		if(method.equals("getCurrentAcceleration")){
			String accuracy = "";
			
			try {
				JSONObject params = paramObject.getJSONObject("params");
				
				accuracy =  params.getString("Accuracy");
			} catch (JSONException e) {
				Log.i(LOG_TAG, "param parsing error [" + e.toString() + "]");
				e.printStackTrace();
				return;
			}
			getCurrent(Integer.valueOf(accuracy));
		}else if(method.equals("watchStart")){
			String timeout = "";
			String accuray = "";
			
			try {
				JSONObject params = paramObject.getJSONObject("params");

				timeout =  params.getString("IntervalTime");
				accuray =  params.getString("Accuracy");			
			} catch (JSONException e) {
				Log.i(LOG_TAG, "param parsing error [" + e.toString() + "]");
				e.printStackTrace();
				return;
			}

			start(Integer.valueOf(timeout), Integer.valueOf(accuray));
		}else if(method.equals("watchStop")){
			stop();	
		}
		
		return ;
	}
	
	
public AccelListener(String objectId)
{
	super(objectId);
}
	
	private final SensorEventListener mListener = new SensorEventListener() {

	public void onAccuracyChanged(Sensor sensor, int accuracy) { 
		
	}

	public void onSensorChanged(SensorEvent event) {
		
		// Magnetic readings are ignored; only the accelerometer is registered by start.
		if(event.sensor.getType() == Sensor.TYPE_MAGNETIC_FIELD) {
			return ;
		}

			long curTime = System.currentTimeMillis();
			// Example with m_lSetTime 1000 and lastUpdate 5000: a reading at 5600 is dropped and
			// one at 6100 is sent.
			if((curTime - lastUpdate) > m_lSetTime || lastUpdate == -1) {
				lastUpdate = curTime;
				
				// This local object shadows the public acceleration field, which keeps its value
				// from init.
				JSONObject acceleration = new JSONObject();  

				try {					
					// low-pass filter isolating the gravity component
					final float alpha = (float) 0.8;
					// With alpha 0.8, each axis keeps 80% of the previous estimate and adds 20% of
					// the new value. Starting from 0, a reading of 9.81 gives 1.962.
					gravity[0] = alpha * gravity[0] + (1 - alpha) * event.values[0]; 
					gravity[1] = alpha * gravity[1] + (1 - alpha) * event.values[1]; 
					gravity[2] = alpha * gravity[2] + (1 - alpha) * event.values[2];

					 String valueToString[] = new String[3];
					 // Left-justified, width 10 with four decimals, so short values carry trailing
					 // spaces, e.g. "1.9620    ".
					 valueToString[0]    = String.format("%-10.4f", gravity[0]);
					 valueToString[1]    = String.format("%-10.4f", gravity[1]);
					 valueToString[2]    = String.format("%-10.4f", gravity[2]);

					acceleration.put("xpos",valueToString[0]);
					acceleration.put("ypos",valueToString[1]);
					acceleration.put("zpos",valueToString[2]);
					acceleration.put("timestamp", System.currentTimeMillis());					
					acceleration.put("accuracy", m_nSetAccuray);
				} catch (JSONException e) {
					e.printStackTrace();
				}

				Native.SendDeviceEvent(getObjectId(), "_onrecvsuccess" , acceleration.toString());			
				// In one-shot mode, the sensor is unregistered right after the first event is
				// sent.
				if(m_bState) {
					stop();
					m_bState = false;
				}
			}	
		}		  
	};
	
	/**
	 * Registration happens only when both checks pass. Accuracy 0 maps to the fastest delay and 3
	 * to the normal delay.
	 */
	public void start(int time, int accuray) { 
		boolean state = false;			
		state = timeCheck(time);
		if(state) {
			state = accurayCheck(accuray);
			m_nSetAccuray = accuray;
			if(state) {
				sensorManager = (SensorManager) getManager().getActivity().getSystemService(Context.SENSOR_SERVICE);
		
		
				switch(accuray) {
					case 0: 
						sensorManager.registerListener(mListener, 
									sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER),
									SensorManager.SENSOR_DELAY_FASTEST);
						break;
					case 1: 
						sensorManager.registerListener(mListener, 
									sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER),
									SensorManager.SENSOR_DELAY_GAME);
						break;
					case 2: 
						sensorManager.registerListener(mListener, 
									sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER),
									SensorManager.SENSOR_DELAY_UI);
						break;
					case 3: 
						sensorManager.registerListener(mListener,
									sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER),
									SensorManager.SENSOR_DELAY_NORMAL);
						break;
				}
			}
		}
	}
	
	public void stop() {
		
		// Resets gravity so the next start filters from zero again. sensorManager stays set after
		// this.
		if(mListener != null && sensorManager != null) { 
			sensorManager.unregisterListener(mListener, 
					sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER));
			gravity = new float[3];
		}
	}
	/**
	 * Reports failures to the native layer as "_onrecverror" with errorcode and errormsg.
	 */
	public void errorSend(String errcode, String msg) {
		JSONObject paramsObj = new JSONObject();
		try {
			paramsObj.putOpt("errorcode" , errcode);
			paramsObj.putOpt("errormsg" , msg);			
		} catch (JSONException e) {
			e.printStackTrace();
		}
		Native.SendDeviceEvent(getObjectId(), "_onrecverror" , paramsObj.toString());
	}
	
	public boolean timeCheck(int time) {
		
		// Intervals above this bound are rejected with code 5000; smaller values, including
		// negative ones, are stored.
		if(time > 518400000) {
			errorSend("5000", "Interver Time Value Error");			
			return false;
		} else {
			m_lSetTime = time;
		}
		
		return true;
	}

	public boolean accurayCheck(int accuray) {
		// Values outside 0–3 send code 5001 and block registration.
		if (0<=accuray && accuray<= 3) {
			m_nSetAccuray = accuray;
		} else {
			errorSend("5001", "Accuray Value Error");		
			return false;
		}
		
		return true;
	}
	

	public void getCurrent(int accuracy) {

		// Uses a fixed 1000 ms interval. The one-shot flag is only raised for a valid accuracy, so
		// an invalid one just sends the 5001 error.
		start(1000, accuracy); 
		if (0<=accuracy && accuracy<= 3) {
			m_bState = true;
		}
	}
}
