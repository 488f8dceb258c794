package com.adventnet.zoho.search.fs.handler;

import java.util.HashMap;

/**
 * Stands in for the per-thread request context of the search server, which is not available here.
 * Each thread carries a map whose "CURRENT_PATH" entry is the local folder of the index chunk that
 * the thread works on; worker threads receive a copy of their parent's map.
 */
public class FSMethodClient
{
	private static final String CURRENT_PATH = "CURRENT_PATH";
	private final ThreadLocal<HashMap> context = new ThreadLocal<>();

	/**
	 * The local folder of the index chunk of this thread, or null when none is set.
	 */
	public String getCurrentPath()
	{
		HashMap map = context.get();
		return map == null ? null : (String) map.get(CURRENT_PATH);
	}

	/**
	 * Sets the chunk folder of this thread; the host calls it before it calls the indexer or searcher.
	 */
	@SuppressWarnings("unchecked")
	public void setCurrentPath(String path)
	{
		HashMap map = getThreadLocalForChildThread();
		map.put(CURRENT_PATH, path);
		context.set(map);
	}

	/**
	 * A copy of this thread's context, to be handed to a worker thread.
	 */
	@SuppressWarnings("unchecked")
	public HashMap getThreadLocalForChildThread()
	{
		HashMap map = context.get();
		return map == null ? new HashMap() : new HashMap(map);
	}

	/**
	 * Installs a context taken with {@link #getThreadLocalForChildThread()} on this thread; null clears it.
	 */
	@SuppressWarnings("unchecked")
	public void setThreadLocalForChildThread(HashMap ctx)
	{
		if(ctx == null)
		{
			context.remove();
		}
		else
		{
			context.set(new HashMap(ctx));
		}
	}
}
