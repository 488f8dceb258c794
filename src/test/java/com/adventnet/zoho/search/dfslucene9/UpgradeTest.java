/*
 * Drives both upgrade models, one that reads per-thread files and one that consumes from queues,
 * through the calls the server makes. upgrade sets the chunk path, builds the model by reflection
 * with the meta and the child-thread context, and sets its thread count. The run then goes on the
 * shared executor and returns a JSON result. Checks cover the merged index in newDirectory, the
 * per-thread counts that let a run resume, the thread status, copying into the store, and
 * stopping. Thread n reads tempDirectory/filen, which writeFiles fills before the run.
 */
package com.adventnet.zoho.search.dfslucene9;

import static com.adventnet.zoho.search.dfslucene9.HostCalls.*;
import static org.junit.jupiter.api.Assertions.*;

import com.adventnet.zoho.search.dfs.upgrade.ChangeObjectQueue;
import com.adventnet.zoho.search.dfs.upgrade.MigrationChangeData;
import com.adventnet.zoho.search.dfs.upgrade.TargetIndexer;
import com.adventnet.zoho.search.internal.ZSComponent;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.stream.Collectors;
import java.util.stream.IntStream;
import java.util.stream.Stream;

import org.apache.lucene.index.DirectoryReader;
import org.apache.lucene.index.MultiTerms;
import org.apache.lucene.index.TermsEnum;
import org.apache.lucene.store.FSDirectory;
import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The index upgrade as the server starts it: built on the chunk's thread context with the meta,
 * given its thread count, then run on an executor. The title field is keyword-analysed (code 1),
 * so each upgraded title is one term.
 */
class UpgradeTest {

	/**
	 * One executor thread serves every test and is shut down after all of them; the upgrade starts
	 * its own worker threads.
	 */
	private static final ExecutorService EXECUTOR = Executors.newSingleThreadExecutor();

	@TempDir
	Path chunk;

	@AfterAll
	static void stop() {
		EXECUTOR.shutdown();
	}

	private JSONObject meta() {
		// Each upgrade's blocks are copied into the store path mail_upgraded.
		return new JSONObject().put("service", "mail").put("store_name", "store1").put("tempPathToUpgrade", "mail_upgraded").put("properties", properties().put("a", new JSONObject().put("title", 1)));
	}

	private static JSONObject record(int i) {
		JSONObject data = new JSONObject().put("module_id", "100").put("title", "Upgraded hello " + i).put("amount", "" + i);
		// One upgrade line: the record's id and routing keys, with its fields under CHANGE_DATA.
		return new JSONObject().put("ld_id", "mail_" + i).put("pk_field", "ld_id").put("service", "mail").put("store_name", "store1").put("file_format", 2).put("dfs_service_name", "mail").put("fieldSelectorFields", new JSONObject()).put("CHANGE_DATA", data);
	}

	private <T extends TargetIndexer> T upgrade(Class<T> model, int threads) throws Exception {
		setPath(chunk);
		// setPath has to come first, because the context handed to the model is taken from the
		// current thread.
		T upgrade = model.getConstructor(JSONObject.class, java.util.HashMap.class).newInstance(meta(), ZSComponent.getFSMethodClient().getThreadLocalForChildThread());
		upgrade.setThreadCount(threads);
		return upgrade;
	}

	/**
	 * Writes the records of each thread, as given by the ranges, to tempDirectory/fileN.
	 */
	private void writeFiles(int[]... ranges) throws Exception {
		Path temp = Files.createDirectories(chunk.resolve("tempDirectory"));
		for (int i = 0; i < ranges.length; i++) {
			// Ranges are inclusive, so {1, 3} writes mail_1 to mail_3 as three lines.
			Files.write(temp.resolve("file" + i), IntStream.rangeClosed(ranges[i][0], ranges[i][1]).mapToObj(n -> record(n).toString()).collect(Collectors.toList()));
		}
	}

	private int docs(String directory) throws Exception {
		return liveDocs(chunk.resolve(directory));
	}

	private static long titleTerms(Path index) throws Exception {
		try (DirectoryReader reader = DirectoryReader.open(FSDirectory.open(index))) {
			// Counts the distinct title terms across all segments; with keyword analysis each
			// distinct title is one term, so five titles give five.
			TermsEnum terms = MultiTerms.getTerms(reader, "title").iterator();
			long count = 0;
			while (terms.next() != null) {
				count++;
			}
			return count;
		}
	}

	@Test
	void fileModelUpgradesTheRecordsOfEachThread() throws Exception {
		// file0 holds three records and file1 holds two.
		writeFiles(new int[] {1, 3}, new int[] {4, 5});
		L9UpgradeReadFromFile upgrade = upgrade(L9UpgradeReadFromFile.class, 2);
		JSONObject result = (JSONObject) EXECUTOR.submit(upgrade).get();
		assertEquals("SUCCESS", result.getString("STATUS"));
		assertEquals(5, result.getInt("DOCS_MODIFIED_COUNT"));
		// The counts follow the files: three for thread 0 and two for thread 1.
		assertArrayEquals(new int[] {3, 2}, upgrade.getCompletedDocsCountByEachThread(2));
		assertEquals(5, docs("newDirectory"));
		assertEquals(5, titleTerms(chunk.resolve("newDirectory")), "the field analyzers apply");
		JSONObject status = upgrade.getAllThreadStatus().getJSONObject("UpgradeThread-1");
		assertEquals("COMPLETED", status.getString("UpgradeState"));
		assertEquals(2, status.getInt("completed"));
		// The consume time includes the merge time, so it can never be the smaller of the two.
		assertTrue(upgrade.getUpgradeTimingStats().getLong("consumeTimeMs") >= upgrade.getUpgradeTimingStats().getLong("mergeTimeMs"));
		assertEquals(1, search(chunk.resolve("newDirectory"), "ld_id:mail_4").getInt("res_count"));
	}

	@Test
	void queueModelUpgradesTheBatchesOffered() throws Exception {
		L9UpgradeConsumeFromQueue upgrade = upgrade(L9UpgradeConsumeFromQueue.class, 2);
		// The queue model rejects completed counts, since it has no files to skip into.
		assertThrows(Exception.class, () -> upgrade.setCompletedDocCount(new int[] {0, 0}));
		ArrayList<ChangeObjectQueue<MigrationChangeData>> queues = new ArrayList<>(List.of(new ChangeObjectQueue<>(2), new ChangeObjectQueue<>(2)));
		upgrade.setChangeObjectQueue(queues);
		// The run starts before any batch is offered, so it consumes while the batches arrive.
		Future<Object> run = EXECUTOR.submit(upgrade);
		int[][] batches = {{1, 2}, {3}, {4, 5}};
		for (int b = 0; b < batches.length; b++) {
			// b / 2 sends batches 0 and 1 to queue 0 and batch 2 to queue 1, so queue 0 carries
			// mail_1 to mail_3 and queue 1 carries mail_4 and mail_5.
			queues.get(b / 2).offerBatch(IntStream.of(batches[b]).mapToObj(n -> new MigrationChangeData("mail_" + n, record(n))).toArray(MigrationChangeData[]::new));
		}
		// Marked done only after every batch is offered, so the run can finish.
		queues.forEach(ChangeObjectQueue::markProducerDone);
		assertEquals(5, ((JSONObject) run.get()).getInt("DOCS_MODIFIED_COUNT"));
		assertArrayEquals(new int[] {3, 2}, upgrade.getCompletedDocsCountByEachThread(2));
		assertEquals(5, docs("newDirectory"));
		assertEquals(5, titleTerms(chunk.resolve("newDirectory")));
		assertEquals(3, upgrade.getAllThreadStatus().getJSONObject("UpgradeThread-0").getInt("completed"));
	}

	@Test
	void replicateCopiesTheUpgradedIndexIntoTheStore(@TempDir Path store) throws Exception {
		// The store root is JVM-wide, so its old value is put back in the finally block.
		String root = System.getProperty("search.store.root");
		System.setProperty("search.store.root", store.toString());
		try {
			writeFiles(new int[] {1, 2});
			L9UpgradeReadFromFile upgrade = upgrade(L9UpgradeReadFromFile.class, 1);
			EXECUTOR.submit(upgrade).get();
			setPath(chunk);
			// The call is made once with false and once with true; between them, two blocks are
			// written under store1/mail_upgraded.
			upgrade.replicateUpgradedBlocks("mail", "store1", chunk.toString(), false);
			upgrade.replicateUpgradedBlocks("mail", "store1", chunk.toString(), true);
			List<Path> blocks;
			try (Stream<Path> list = Files.list(store.resolve("store1/mail_upgraded"))) {
				// Sorting on whether tmp.zip exists puts the block without it first, because false
				// sorts before true.
				blocks = list.sorted((a, b) -> Boolean.compare(Files.exists(a.resolve("tmp.zip")), Files.exists(b.resolve("tmp.zip")))).collect(Collectors.toList());
			}
			assertEquals(2, blocks.size());
			assertTrue(blocks.get(0).getFileName().toString().startsWith("NN_Search:"));
			// The NN_Search block holds the upgraded index with both records.
			assertEquals(2, liveDocs(blocks.get(0)));
			assertTrue(Files.size(blocks.get(1).resolve("tmp.zip")) > 0);
		} finally {
			if (root == null) {
				System.clearProperty("search.store.root");
			} else {
				System.setProperty("search.store.root", root);
			}
		}
	}

	/**
	 * The per-thread indexes are complete but were not merged: the resumed run skips the counts
	 * done and indexes only the rest, so the merge holds every record once.
	 */
	@Test
	void resumeSkipsTheDocumentsEachThreadHasDone() throws Exception {
		// Before any thread has written, there are no counts to return.
		assertNull(upgrade(L9UpgradeReadFromFile.class, 2).getCompletedDocsCountByEachThread(2), "no thread has written yet");
		writeFiles(new int[] {1, 3}, new int[] {4, 5});
		L9UpgradeReadFromFile first = upgrade(L9UpgradeReadFromFile.class, 2);
		EXECUTOR.submit(first).get();
		// Deleting the merged index leaves finished per-thread work that was never merged.
		deleteTree(chunk.resolve("newDirectory"));
		int[] done = first.getCompletedDocsCountByEachThread(2);
		// file1 now holds mail_4 to mail_6.
		Files.write(chunk.resolve("tempDirectory/file1"), List.of(record(6).toString()), StandardOpenOption.APPEND);
		L9UpgradeReadFromFile resumed = upgrade(L9UpgradeReadFromFile.class, 2);
		// The counts {3, 2} make the resumed threads skip those lines and index only mail_6; the
		// merge still counts all six documents, and the per-thread totals become {3, 3}.
		resumed.setCompletedDocCount(done);
		assertEquals(6, ((JSONObject) EXECUTOR.submit(resumed).get()).getInt("DOCS_MODIFIED_COUNT"));
		assertArrayEquals(new int[] {3, 3}, resumed.getCompletedDocsCountByEachThread(2));
		assertEquals(6, docs("newDirectory"));
	}

	@Test
	void signalStopProcessFailsTheUpgrade() throws Exception {
		writeFiles(new int[] {1, 2});
		L9UpgradeReadFromFile upgrade = upgrade(L9UpgradeReadFromFile.class, 1);
		// Thread status exists only once the run has started.
		assertNull(upgrade.getAllThreadStatus(), "before the run");
		// Signalled before the run, so the run fails straight away with the stop message.
		upgrade.signalStopProcess();
		ExecutionException failed = assertThrows(ExecutionException.class, () -> EXECUTOR.submit(upgrade).get());
		assertTrue(failed.getCause().getMessage().contains("Stop Process Signalled"));
		JSONObject status = upgrade.getAllThreadStatus().getJSONObject("UpgradeThread-0");
		assertEquals("FAILED", status.getString("UpgradeState"));
		assertFalse(Files.exists(chunk.resolve("newDirectory")), "nothing was merged");
	}

	private static void deleteTree(Path dir) throws Exception {
		try (Stream<Path> paths = Files.walk(dir)) {
			// Reverse path order deletes children before the folders that hold them.
			paths.sorted((a, b) -> b.compareTo(a)).map(Path::toFile).forEach(File::delete);
		}
	}
}
