package com.talrifen.timer;

/** Identifies an engine timer by its id and the window it belongs to. */
public class TimerKey {
	private final String timer_id;
	private final long hwnd;

	public TimerKey(String timer_id, long hwnd) {
		this.timer_id = timer_id;
		this.hwnd = hwnd;
	}

	public String getTimer_id() {
		return timer_id;
	}

	@Override
	public boolean equals(Object o) {
		if (!(o instanceof TimerKey)) {
			return false;
		}
		TimerKey other = (TimerKey) o;
		return hwnd == other.hwnd && timer_id.equals(other.timer_id);
	}

	@Override
	public int hashCode() {
		return timer_id.hashCode() * 31 + (int) (hwnd ^ (hwnd >>> 32));
	}
}
