/*
 * Tracks one upgrade thread's progress for other threads to read: the thread calls markStarted,
 * increments the completed count as it works, and ends with markCompleted or markFailed. Fields
 * are volatile or atomic, so readers see updates without locking.
 */
package com.adventnet.zoho.search.dfs.upgrade.l4tol9upgrade;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * The progress of one upgrade thread, updated by that thread and read by others.
 */
public class LiveStatus
{
	public enum State
	{
		NOT_STARTED, RUNNING, COMPLETED, FAILED
	}

	private final String threadName;
	private final AtomicInteger completedCount = new AtomicInteger();
	private volatile State state = State.NOT_STARTED;
	/**
	 * Start and end times read 0 until the matching mark method runs.
	 */
	private volatile long startTime;
	private volatile long endTime;
	private volatile String errorMessage;

	public LiveStatus(String threadName)
	{
		this.threadName = threadName;
	}

	public void markStarted()
	{
		startTime = System.currentTimeMillis();
		// The state is written after the time in each mark method, so a reader that sees the new
		// state through the volatile write also sees the time and error set before it.
		state = State.RUNNING;
	}

	public void markCompleted()
	{
		endTime = System.currentTimeMillis();
		state = State.COMPLETED;
	}

	public void markFailed(Exception e)
	{
		// String.valueOf gives "null" for a null exception instead of throwing.
		errorMessage = String.valueOf(e);
		endTime = System.currentTimeMillis();
		state = State.FAILED;
	}

	public void incrementCompleted()
	{
		completedCount.incrementAndGet();
	}

	public void incrementCompleted(int count)
	{
		completedCount.addAndGet(count);
	}

	public int getCompletedCount()
	{
		return completedCount.get();
	}

	/**
	 * No part of the upgrade announces a total to a thread's status, so this is 0.
	 */
	public long getTotalCount()
	{
		return 0L;
	}

	public long getStartTime()
	{
		return startTime;
	}

	public long getEndTime()
	{
		return endTime;
	}

	public String getErrorMessage()
	{
		return errorMessage;
	}

	public String getThreadName()
	{
		return threadName;
	}

	public State getState()
	{
		return state;
	}
}
