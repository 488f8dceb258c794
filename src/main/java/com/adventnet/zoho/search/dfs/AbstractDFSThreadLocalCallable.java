/*
 * Lets a worker task carry the context map captured by the thread that created it. call() installs
 * the map through the FS method client, runs the subclass's execute() and then clears the map from
 * the thread.
 */
package com.adventnet.zoho.search.dfs;

import com.adventnet.zoho.search.internal.ZSComponent;

import java.util.HashMap;
import java.util.concurrent.Callable;

/**
 * A task for a worker thread that runs with the thread context (current chunk path) of the thread
 * that created it.
 */
public abstract class AbstractDFSThreadLocalCallable implements Callable<Object>
{
	private final HashMap dfsThreadLocal;

	/**
	 * @param dfsThreadLocal the creating thread's context, from getThreadLocalForChildThread()
	 */
	protected AbstractDFSThreadLocalCallable(HashMap dfsThreadLocal)
	{
		this.dfsThreadLocal = dfsThreadLocal;
	}

	public abstract Object execute() throws Exception;

	/**
	 * Installs the context on the running thread for the time of {@link #execute()}.
	 */
	public final Object call() throws Exception
	{
		try
		{
			ZSComponent.getFSMethodClient().setThreadLocalForChildThread(dfsThreadLocal);
			return execute();
		}
		finally
		{
			// Runs even when execute throws, so a pooled thread does not carry this context into
			// its next task.
			ZSComponent.getFSMethodClient().setThreadLocalForChildThread(null);
		}
	}
}
