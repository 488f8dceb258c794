package com.adventnet.zoho.search.dfs.upgrade;

import java.util.ArrayList;
import java.util.concurrent.Callable;

/**
 * An index upgrade as the search server runs it: configured, then submitted to an executor.
 */
public interface TargetIndexer extends Callable<Object>
{
	/**
	 * The queues of the queue model, one a thread.
	 */
	void setChangeObjectQueue(ArrayList<ChangeObjectQueue<MigrationChangeData>> changeObjectQueue) throws Exception;

	/**
	 * Documents already done per thread, for a resumed run of the file model.
	 */
	void setCompletedDocCount(int[] completedDocCountPerThread) throws Exception;

	/**
	 * Must be called before the upgrade runs.
	 */
	void setThreadCount(int count);
}
