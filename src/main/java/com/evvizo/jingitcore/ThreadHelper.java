package com.evvizo.jingitcore;

import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewTreeObserver;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class ThreadHelper {
	private static final ExecutorService pool = Executors.newCachedThreadPool();
	private static WorkerThread mWorkerThread = null;

	/**
	 * Executes code after the view has been measured and laid out. If the view
	 * already has a size, the runnable is invoked immediately.
	 * 
	 * @param view
	 * @param runnable
	 */
	 public static void runAfterLayoutPerformed(final View view, final Runnable runnable) {
		 // Only a view with both sizes zero waits; one zero size runs at once.
		 if(view.getWidth() == 0 && view.getHeight() == 0) {
			 view.getViewTreeObserver().addOnGlobalLayoutListener(
					 new ViewTreeObserver.OnGlobalLayoutListener() {

						 // The listener removes itself first, so the runnable runs once, on the
						 // first layout pass.
						 @Override
						 @SuppressWarnings("deprecation")
						 public void onGlobalLayout() {
							 // Gets called after layout has been done but before display
							 view.getViewTreeObserver().removeGlobalOnLayoutListener(this);
							 runnable.run();
						 }
					 });
		 }
		 else {
			 // don't need to wait
			 runnable.run();
		 }
	 }

	/**
	 * Runs the runnable on the shared cached thread pool.
	 * 
	 * @param runnable not null
	 */
	public static void runOnPooledThread(Runnable runnable) {
		pool.execute(runnable);
	}

	/**
	 * If background throws, ui is never posted.
	 */
	public static void runBackgroundTask(
			final Runnable background, final Runnable ui) {

		runOnPooledThread(new Runnable() {
			@Override
			public void run() {
				background.run();
				ThreadHelper.runOnUiThread(ui);
			}
		});

	}

	/**
	 * Get a Handler for the shared worker thread, creating the thread on
	 * first use.
	 *
	 * @return Handler to worker thread
	 */
	public static synchronized Handler getWorkerHandler() {
		// The thread is created on first call and shared by later calls.
		if( mWorkerThread==null )
			mWorkerThread = new WorkerThread("ThreadHelperSingleton");
		return mWorkerThread.getHandler();
	}

	public static void runOnUiThread(Runnable aRunnable) {
		// Posts even on the UI thread, so the runnable runs later, not inline.
		new Handler(Looper.getMainLooper()).post(aRunnable);
	}

	public static String getCurrentThreadName() {
		return Thread.currentThread().getName();
	}

	public static boolean isUiThread() {
		return Looper.getMainLooper().getThread() == Thread.currentThread();
	}

	public static ExecutorService getPool() {
		return pool;
	}
}
