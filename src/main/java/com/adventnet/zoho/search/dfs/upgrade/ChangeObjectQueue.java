/*
 * Passes batches of upgrade work from a producer to a consumer through a bounded queue, so the
 * producer waits when the consumer lags. The producer calls markProducerDone after its last
 * offerBatch; the consumer stops at the first null from pollBatch.
 */
package com.adventnet.zoho.search.dfs.upgrade;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

/**
 * A bounded queue of batches between the producer of an index upgrade and one consumer thread.
 * The producer offers non-empty batches and then marks itself done; the consumer polls until it
 * gets null.
 */
public class ChangeObjectQueue<T>
{
	private final BlockingQueue<T[]> batches;
	private final AtomicLong totalCount = new AtomicLong();
	private volatile boolean producerDone = false;

	/**
	 * @param capacity the number of batches the queue holds before offerBatch waits
	 */
	public ChangeObjectQueue(int capacity)
	{
		this.batches = new LinkedBlockingQueue<>(capacity);
	}

	/**
	 * Adds a batch, waiting while the queue is full; empty batches are dropped.
	 */
	public void offerBatch(T[] batch) throws InterruptedException
	{
		if(batch.length > 0)
		{
			// Counted before put, so the total includes a batch still waiting for room.
			totalCount.addAndGet(batch.length);
			batches.put(batch);
		}
	}

	/**
	 * Tells the consumer that no more batches come.
	 */
	public void markProducerDone()
	{
		producerDone = true;
	}

	/**
	 * The next batch, waiting for one; null once the producer is done and the queue is empty.
	 */
	public T[] pollBatch() throws Exception
	{
		while(true)
		{
			// The flag is read before polling: once done is seen, every batch put before
			// markProducerDone is visible to this poll, whereas reading it after an empty poll
			// could miss a batch put in between.
			boolean done = producerDone;
			// The timeout bounds how long the consumer waits before rechecking the flag.
			T[] batch = batches.poll(100, TimeUnit.MILLISECONDS);
			if(batch != null)
			{
				return batch;
			}
			if(done)
			{
				return null;
			}
		}
	}

	/**
	 * The number of items offered so far.
	 */
	public long getTotalCount()
	{
		return totalCount.get();
	}
}
