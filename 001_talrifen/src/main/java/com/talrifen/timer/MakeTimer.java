/*
 * Repeats a native timer tick on an Android Handler. startTimer schedules run after delay, and
 * each run calls Native.IntervalKickTimer with the key's timer id and hwnd, then reschedules
 * itself. stopTimer sets delay to -1 and removes pending callbacks, so a run already under way
 * also stops rescheduling.
 */
package com.talrifen.timer;

import android.os.Handler;

import com.talrifen.Native;

public class MakeTimer implements Runnable {
	private final TimerKey tk;
	private long delay;
	private final long hwnd;
	private Handler handler;
	private boolean ready = false;

	public MakeTimer(final TimerKey tk, final long delay, final long hwnd) {
		this.tk = tk;
		this.delay = delay;
		this.hwnd = hwnd;
		ready = true;
	}

	@Override
	public void run() {

		if(delay == -1) {
			return;
		}

		Native.IntervalKickTimer(Integer.parseInt(tk.getTimer_id()), hwnd);

		handler.postDelayed(this, delay);
	}

	public synchronized void startTimer() {
		// new Handler() binds to the calling thread's Looper, so startTimer must run on a thread
		// that has one, and every run executes there.
		handler = new Handler();
		handler.postDelayed(this, delay);
	}

	public synchronized void stopTimer() {
		delay = -1;
		if(handler != null) {
			handler.removeCallbacks(this);
		}
	}
	
	public boolean isReady() {
		return ready;
	}
	
	public void SetReady(boolean param) {
		this.ready = param;
	}
}
