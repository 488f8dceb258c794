/*
 * A Lucene FilterCodec that takes every format from Lucene99Codec except stored fields. Stored
 * fields use the Lucene90 chunked stored-fields format with a compression mode that copies bytes
 * unchanged. The compressor writes each buffered chunk out as it is. The decompressor reads the
 * whole chunk back and points the BytesRef at the window the caller asked for. The codec name
 * passed to super is recorded in segments and is the name a reader looks up.
 */
package com.adventnet.zoho.search.codec;

import java.io.IOException;

import org.apache.lucene.codecs.FilterCodec;
import org.apache.lucene.codecs.StoredFieldsFormat;
import org.apache.lucene.codecs.compressing.CompressionMode;
import org.apache.lucene.codecs.compressing.Compressor;
import org.apache.lucene.codecs.compressing.Decompressor;
import org.apache.lucene.codecs.lucene90.compressing.Lucene90CompressingStoredFieldsFormat;
import org.apache.lucene.codecs.lucene99.Lucene99Codec;
import org.apache.lucene.store.ByteBuffersDataInput;
import org.apache.lucene.store.DataInput;
import org.apache.lucene.store.DataOutput;
import org.apache.lucene.util.ArrayUtil;
import org.apache.lucene.util.BytesRef;

/**
 * The Lucene 9.10 default codec, except that stored fields are written in chunks without
 * compression. Readers find it by name through
 * META-INF/services/org.apache.lucene.codecs.Codec.
 */
public final class Lucene910NoFieldCompressionCodec extends FilterCodec {

	/**
	 * Each chunk is stored as its raw bytes, so a read copies them back whole.
	 */
	private static final CompressionMode NO_COMPRESSION = new CompressionMode() {
		@Override
		public Compressor newCompressor() {
			return new Compressor() {
				@Override
				public void compress(ByteBuffersDataInput buffersInput, DataOutput out) throws IOException {
					// Writes exactly buffersInput.length() bytes, so each stored chunk is
					// originalLength bytes long, which is what decompress relies on.
					out.copyBytes(buffersInput, buffersInput.length());
				}

				@Override
				public void close() {
				}
			};
		}

		@Override
		public Decompressor newDecompressor() {
			return new Decompressor() {
				@Override
				public void decompress(DataInput in, int originalLength, int offset, int length, BytesRef bytes) throws IOException {
					// The whole chunk is read, so the input ends after it, where the next slice of a
					// sliced chunk starts.
					bytes.bytes = ArrayUtil.growNoCopy(bytes.bytes, originalLength);
					in.readBytes(bytes.bytes, 0, originalLength);
					// Exposes only the requested window of the chunk: with originalLength 100,
					// offset 20 and length 10, the caller sees bytes 20 to 29.
					bytes.offset = offset;
					bytes.length = length;
				}

				@Override
				public Decompressor clone() {
					// The instance has no fields of its own, so one instance can serve every
					// clone.
					return this;
				}
			};
		}

		@Override
		public String toString() {
			return "NO_COMPRESSION";
		}
	};

	/**
	 * A chunk is flushed at 80 * 1024 = 81920 bytes or at 1024 documents, whichever comes first;
	 * 10 is the block shift of the chunk index. The format name is written into the segment files.
	 */
	private final StoredFieldsFormat storedFieldsFormat = new Lucene90CompressingStoredFieldsFormat("Lucene910NoCompressionStoredFields", NO_COMPRESSION, 80 * 1024, 1024, 10);

	public Lucene910NoFieldCompressionCodec() {
		super("Lucene910NoFieldCompressionCodec", new Lucene99Codec());
	}

	@Override
	public StoredFieldsFormat storedFieldsFormat() {
		return storedFieldsFormat;
	}
}
