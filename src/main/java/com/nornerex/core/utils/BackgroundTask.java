/*
 * Runs one unit of work off the main thread and then a completion callback on the UI thread.
 * execute hands a job to a private single-thread executor, which calls doInBackground. The job
 * then posts to the UI thread either the supplied InfaBackgroundTask's onPostExecute or this
 * class's own overridable onPostExecute. Last, it posts a shutdown of the executor to the main
 * thread. Subclasses override doInBackground, and override onPostExecute when no callback is set.
 */
package com.nornerex.core.utils;

import android.app.Activity;

import androidx.core.content.ContextCompat;

import com.nornerex.core.MyLog;

import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;

public class BackgroundTask {
	private final MyLog myLog = new MyLog(false);

	private final ScheduledExecutorService backgroundExecutor;
	private final Executor mainExecutor;
	/**
	 * Read on the worker thread only after doInBackground returns, so a callback set with
	 * setInfaBackgroundTask before that point is the one that runs; when it is null the
	 * overridable onPostExecute runs instead.
	 */
	public InfaBackgroundTask mInfaBackgroundTask;
	private final Activity mActivity;

//	interface for onPostExecute function
	public interface InfaBackgroundTask {
		void onPostExecute();
	}

	public BackgroundTask(Activity activity) {
		this.mainExecutor = ContextCompat.getMainExecutor(activity);
		this.backgroundExecutor = Executors.newSingleThreadScheduledExecutor();
		this.mInfaBackgroundTask = null;
		this.mActivity = activity;
		myLog.i("");
	}

	public BackgroundTask(Activity activity, InfaBackgroundTask infaBackgroundTask) {
		this.mainExecutor = ContextCompat.getMainExecutor(activity);
		this.backgroundExecutor = Executors.newSingleThreadScheduledExecutor();
		this.mInfaBackgroundTask = infaBackgroundTask;
		this.mActivity = activity;
		myLog.i("");
	}

	private void startBackground() {
		myLog.i("");

		backgroundExecutor.execute(new Runnable() {
			@Override
			public void run() {

				myLog.i("");

//------------------------ implement in background ------------------------
				doInBackground();
//----------------------------------

//-------------------------- implement after postExecute ------------------------
				if (mInfaBackgroundTask != null) {
					mActivity.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							myLog.i("runOnUiThread mInfaBackgroundTask.onPostExecute ");
							mInfaBackgroundTask.onPostExecute();
						}
					});
				}
				else {
					mActivity.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							myLog.i("runOnUiThread onPostExecute");
							onPostExecute();
						}
					});

					myLog.i("mInfaBackgroundTask = null");
				}

				// The shutdown is queued to the main thread after the completion post, so the
				// worker thread ends once this job finishes; after that shutdown has run, execute
				// on this instance is rejected by the executor, so one instance serves one run.
				mainExecutor.execute(new Runnable() {
					@Override
					public void run() {
						myLog.i("");

						backgroundExecutor.shutdown();
					}
				});

			}
		});
	}

//-------------------------- executor call it ------------------------
	public void execute() {
		startBackground();
	}

//-------------------------- override to impelemnt background ------------------------
	public void doInBackground() {
		myLog.i("");
	}

	public void setInfaBackgroundTask(InfaBackgroundTask infaBackgroundTask) {
		mInfaBackgroundTask = infaBackgroundTask;
	}

//-------------------------- override to impelemnt if null for mInfaBackgroundTask ------------------------
	public void onPostExecute() {
		myLog.i("");
	}


}
