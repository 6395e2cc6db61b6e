package com.talrifen.timer;

import android.os.Handler;
import android.os.Looper;

/**
 * Starts and stops the engine's timers on the main thread, whose Looper their Handlers use:
 * a ready timer is started, one that is no longer ready is stopped.
 */
public class TimerManager {
	private static TimerManager instance = null;

	private final Handler handler = new Handler(Looper.getMainLooper());

	public static synchronized TimerManager createInstance() {
		if (instance == null) {
			instance = new TimerManager();
		}
		return instance;
	}

	public static TimerManager getInstance() {
		return instance;
	}

	public void execute(final MakeTimer timer) throws TimerException {
		Runnable task = new Runnable() {
			@Override
			public void run() {
				if (timer.isReady()) {
					timer.startTimer();
				} else {
					timer.stopTimer();
				}
			}
		};
		if (Looper.myLooper() == Looper.getMainLooper()) {
			task.run();
		} else if (!handler.post(task)) {
			throw new TimerException();
		}
	}
}
