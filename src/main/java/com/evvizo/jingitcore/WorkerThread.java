package com.evvizo.jingitcore;

import android.os.Handler;
import android.os.HandlerThread;
import android.util.Log;

public final class WorkerThread extends HandlerThread {
	private static final String LOGTAG = new Object(){}.getClass().getEnclosingClass().getSimpleName();

	private static int sNumWorkers = 0;
	private Handler mHandler;

	public WorkerThread() {
		this(null);
	}

	/**
	 * For example "Evvizo-WorkerThread-ThreadHelperSingleton-1", or "Evvizo-WorkerThread-1"
	 * without a name; the counter rises per created thread.
	 */
	public WorkerThread(String aName) {
		// Include worker name in thread name before number.
		super("Evvizo-WorkerThread-"
				+ ((aName !=null)?aName+"-":"")
				+ ++sNumWorkers);
		CrashlyticsHelper.log(Log.DEBUG, LOGTAG, "Created new worker thread named: " + getName());
		// Started before the handler is built, because getLooper waits for the running thread's
		// looper.
		start();
		mHandler = new Handler(getLooper());
	}

	final Handler getHandler() {
		return mHandler;
	}
}
