package com.melmetro.android.game.yopuzzle.d0;

import android.os.AsyncTask;

import java.util.concurrent.Executor;

/**
 * Work off the UI thread with results back on it: the platform's AsyncTask, with the pool that
 * thumbnail loads share.
 */
public abstract class BackgroundTask<Params, Progress, Result> extends AsyncTask<Params, Progress, Result> {
	public static final Executor EXECUTOR = AsyncTask.THREAD_POOL_EXECUTOR;
}
