package com.adventnet.zoho.search.fs.handler;

import java.io.InputStream;

/**
 * Stands in for the block-read callback of the distributed file store, which is not available here.
 * {@link FSClient} calls it once for each selected file of a block, on the calling thread, with a
 * stream on the file's bytes and the bare file name; the client closes the stream afterwards.
 */
public interface FSBlockReader
{
	void consumeBytes(InputStream in, String fileName) throws Exception;
}
