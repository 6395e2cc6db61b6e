/*
 * Runs a native thread function on a Java thread: run passes the stored handle to the native
 * callThreadFunction. handleFrom recovers that handle from any Thread, using the same 0 that the
 * field starts with.
 */
package com.talrifen.util;

public class TalrifenThread extends Thread {
	protected long handle = 0l;

	public TalrifenThread(long handle) {
		super();
		
		this.handle = handle;
	}

	public TalrifenThread(long handle, String name) {
		super();

		this.handle = handle;
		this.setName(name);
	}

	public long getHandle() {
		return this.handle;
	}

	@Override
	public void run() {
		// Runs on the new thread only when started through start(); calling run() directly
		// executes it on the caller's thread.
		TalrifenThread.callThreadFunction(handle);
	}
	
	/**
	 * Returns 0 for threads that are not TalrifenThread instances.
	 */
	public static long handleFrom(Thread thread) {
		long handle = 0l;
		
		if (thread instanceof TalrifenThread) {
			handle = ((TalrifenThread)thread).getHandle();
		}
		
		return handle;
	}
	
	public static native void callThreadFunction(long handle);
}
