package com.adventnet.zoho.search.fs.handler;

import com.adventnet.zoho.search.dfs.SearchProperties;
import com.adventnet.zoho.search.fs.exception.FSException;
import com.adventnet.zoho.search.fs.object.BlockInfo;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.atomic.AtomicLong;
import java.util.stream.Stream;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.json.JSONObject;

/**
 * Stands in for the client of the distributed file store, which is not available here.
 * The store is a folder tree under the folder named by the setting {@value #STORE_ROOT_SETTING}:
 * {@code <root>/<store>/<path>/<blockId>/<file>}, where the path may hold several levels and the
 * block id is used as it is (for example {@code NN_Search:1718000000001}).
 * <p>
 * One client serves one store path, and is closed after use. A write client hands out a new block
 * with {@link #getBlockForWrite(String)} and writes files into it; an atomic write stages the files
 * in a hidden sibling folder and publishes them by renaming that folder to the block folder.
 */
public class FSClient
{
	private static final Log LOGGER = LogFactory.getLog(FSClient.class.getName());
	private static final String STORE_ROOT_SETTING = "search.store.root";
	private static final AtomicLong BLOCK_SEQUENCE = new AtomicLong(System.currentTimeMillis() * 1000);

	private final Path pathDir;
	private final String gridName;
	private final short replication;
	private String writeBlockId;
	private Path stagingDir;
	private int stagedFileCount;
	private int expectedFileCount;

	/**
	 * @param gridName prefix of the ids of new blocks; null for a client that only reads
	 */
	public FSClient(String storeName, String dfsPath, String gridName, short replication) throws FSException
	{
		String root = SearchProperties.getSearchSystemProperty(STORE_ROOT_SETTING, null);
		if(root == null || root.trim().isEmpty())
		{
			throw new FSException("Store root folder is not set: give the setting " + STORE_ROOT_SETTING);
		}
		Path rootDir = new File(root).getAbsoluteFile().toPath().normalize();
		this.pathDir = rootDir.resolve(storeName).resolve(dfsPath);
		this.gridName = gridName == null ? "" : gridName;
		this.replication = replication;
	}

	/**
	 * Opens one file of a block; with gunzip the bytes are gunzipped while read.
	 */
	public InputStream read(String fileName, String blockId, boolean flag, boolean gunzip) throws Exception
	{
		Path file = existingBlock(blockId, "").resolve(fileName);
		if(!Files.isRegularFile(file))
		{
			throw new FSException("No File available: " + fileName + " in block " + blockId);
		}
		InputStream in = new BufferedInputStream(Files.newInputStream(file));
		return gunzip ? new GZIPInputStream(in) : in;
	}

	/**
	 * Hands every file of the block whose name matches the regular expression to the reader, in
	 * name order.
	 */
	public void readFullBlock(String subPath, String blockId, String fileNameRegex, FSBlockReader reader, boolean flag) throws Exception
	{
		Path dir = existingBlock(blockId, subPath);
		List<Path> files = new ArrayList<>();
		try(Stream<Path> list = Files.list(dir))
		{
			list.filter(Files::isRegularFile).filter(p -> p.getFileName().toString().matches(fileNameRegex)).sorted().forEach(files::add);
		}
		for(Path file : files)
		{
			consume(file, reader);
		}
	}

	/**
	 * Hands each named file of the block to the reader; names missing from the block are skipped.
	 */
	public void readMultipleFile(String subPath, String blockId, String[] fileNames, FSBlockReader reader, boolean flag1, boolean flag2) throws Exception
	{
		Path dir = existingBlock(blockId, subPath);
		for(String fileName : fileNames)
		{
			Path file = dir.resolve(fileName);
			if(Files.isRegularFile(file))
			{
				consume(file, reader);
			}
		}
	}

	/**
	 * Allocates a new block in this client's store path; its files are written with {@link #write(JSONObject)}.
	 */
	public BlockInfo getBlockForWrite(String filePath) throws Exception
	{
		do
		{
			writeBlockId = gridName + BLOCK_SEQUENCE.incrementAndGet();
		}
		while(Files.exists(blockDir(writeBlockId)));
		String[] locations = new String[Math.max(1, replication)];
		Arrays.fill(locations, blockDir(writeBlockId).toString());
		return new BlockInfo(writeBlockId, locations);
	}

	/**
	 * The blocks of this client's store path.
	 */
	public List<BlockInfo> getBlockList(boolean flag) throws Exception
	{
		List<BlockInfo> blocks = new ArrayList<>();
		if(!Files.isDirectory(pathDir))
		{
			return blocks;
		}
		try(Stream<Path> list = Files.list(pathDir))
		{
			list.filter(Files::isDirectory).map(p -> p.getFileName().toString()).filter(n -> !n.startsWith(".")).sorted()
				.forEach(id -> blocks.add(new BlockInfo(id, new String[] { pathDir.resolve(id).toString() })));
		}
		return blocks;
	}

	/**
	 * Opens a file of the allocated block for writing. Keys of the spec: filePath (the file name),
	 * overwrite, gzipWrite.
	 */
	public OutputStream write(JSONObject spec) throws Exception
	{
		if(writeBlockId == null)
		{
			throw new FSException("No block allocated for write");
		}
		Path dir = stagingDir != null ? stagingDir : blockDir(writeBlockId);
		String fileName = spec.getString("filePath").replaceFirst("^/+", "");
		Path file = dir.resolve(fileName);
		if(Files.exists(file) && !spec.optBoolean("overwrite", false))
		{
			throw new FSException("File exists: " + fileName + " in block " + writeBlockId);
		}
		Files.createDirectories(dir);
		if(stagingDir != null)
		{
			stagedFileCount++;
		}
		OutputStream out = new BufferedOutputStream(new FileOutputStream(file.toFile()));
		return spec.optBoolean("gzipWrite", false) ? new GZIPOutputStream(out) : out;
	}

	/**
	 * Starts an all-or-nothing write of fileCount files into the allocated block.
	 */
	public void startAtomicWrite(String firstFileName, int fileCount) throws Exception
	{
		if(writeBlockId == null)
		{
			throw new FSException("No block allocated for write");
		}
		stagingDir = pathDir.resolve("." + writeBlockId + ".staging");
		stagedFileCount = 0;
		this.expectedFileCount = fileCount;
		Files.createDirectories(stagingDir);
	}

	public boolean isAtomicWriteAlive() throws Exception
	{
		return stagingDir != null;
	}

	/**
	 * Publishes the staged files as the block, if as many were written as announced.
	 */
	public void endAtomicWrite() throws Exception
	{
		if(stagingDir == null)
		{
			throw new FSException("No atomic write in progress");
		}
		if(stagedFileCount != expectedFileCount)
		{
			rollbackAtomicWrite();
			throw new FSException("Atomic write of block " + writeBlockId + " got " + stagedFileCount + " files, expected " + expectedFileCount);
		}
		Files.move(stagingDir, blockDir(writeBlockId), StandardCopyOption.ATOMIC_MOVE);
		stagingDir = null;
		LOGGER.debug("Block written " + writeBlockId + " in " + pathDir);
	}

	public void rollbackAtomicWrite() throws Exception
	{
		if(stagingDir != null)
		{
			deleteTree(stagingDir);
			stagingDir = null;
		}
	}

	/**
	 * Rolls back an atomic write that was not ended.
	 */
	public void close() throws Exception
	{
		rollbackAtomicWrite();
	}

	private Path blockDir(String blockId)
	{
		return pathDir.resolve(blockId);
	}

	private Path existingBlock(String blockId, String subPath) throws FSException
	{
		Path dir = blockDir(blockId);
		if(!Files.isDirectory(dir))
		{
			throw new FSException("No Block available: " + blockId + " in " + pathDir);
		}
		return dir.resolve(subPath == null ? "" : subPath);
	}

	private static void consume(Path file, FSBlockReader reader) throws Exception
	{
		try(InputStream in = new BufferedInputStream(Files.newInputStream(file)))
		{
			reader.consumeBytes(in, file.getFileName().toString());
		}
	}

	private static void deleteTree(Path dir) throws IOException
	{
		try(Stream<Path> walk = Files.walk(dir))
		{
			for(Path p : (Iterable<Path>) walk.sorted(Comparator.reverseOrder())::iterator)
			{
				Files.delete(p);
			}
		}
	}
}
