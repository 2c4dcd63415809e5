/*
 * Exposes a window of a file whose data, after dataOffset bytes, sits in 1 MiB slots. Entry i of
 * chunkOffsets holds the 1-based logical chunk number stored in slot i. read(byte[],int,int)
 * clamps the request to totalLength and adds startOffset to the stream position. It then passes
 * the request to readChunk, which maps each logical chunk to its slot and opens a new
 * FileInputStream for every chunk it touches.
 */
package app.stream;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

public class ChunkedFileStream extends InputStream {
	private File file;
	private int[] chunkOffsets;
	private int dataOffset;
	private long totalLength;
	private long startOffset;
	private boolean open;

	/**
	 * Counts bytes already returned, relative to startOffset; it never exceeds totalLength.
	 */
	private int position = 0;
	static int CHUNK_SIZE = 1048576;

	public ChunkedFileStream(File file, int[] chunkOffsets, int dataOffset, long totalLength, long startOffset) {
		this.file = file;
		this.chunkOffsets = chunkOffsets;
		this.dataOffset = dataOffset;
		this.totalLength = totalLength;
		this.startOffset = startOffset;
		this.open = true;
	}

	// Reads from the chunk holding the position; continues recursively into the next chunk if the request crosses its end.
	private int readChunk(long position, long length, byte[] buffer, int bufferReadIndex) throws IOException {
		// Example: position 2,500,000 gives chunk 2 at offset 402,848; with chunkOffsets {3,1,2}
		// the value 3 sits in slot 0, so reading starts at dataOffset + 402,848.
		int chunkIndex = (int) (position / CHUNK_SIZE);
		long chunkReadOffset = position % CHUNK_SIZE;

		boolean spansTwoChunks = false;
		int readChunkIndex = indexOf(chunkIndex + 1, chunkOffsets);
		long fileReadPosition = dataOffset + (long) readChunkIndex * CHUNK_SIZE + chunkReadOffset;
		long readCount;

		// Example: offset 1,048,000 and length 1,000 cross the chunk end, so 576 bytes are read
		// here and the recursion reads the other 424; an unlisted chunk never splits.
		if (CHUNK_SIZE - chunkReadOffset < length && readChunkIndex != chunkOffsets.length) {
			spansTwoChunks = true;
			readCount = CHUNK_SIZE - chunkReadOffset;
		} else {
			readCount = length;
		}

		FileInputStream fileInputStream = new FileInputStream(file);
		int readCounter = bufferReadIndex;

		if (!spansTwoChunks) {
			fileInputStream.skip(fileReadPosition);
			// readCounter is an absolute index into the buffer, not a count of bytes read.
			readCounter += fileInputStream.read(buffer, readCounter, (int) readCount);
			fileInputStream.close();
		} else {
			fileInputStream.skip(fileReadPosition);
			readCounter += fileInputStream.read(buffer, readCounter, (int) readCount);
			fileInputStream.close();

			readCounter = readChunk(position + readCount, length - readCount, buffer, readCounter);
		}

		return readCounter;
	}

	@Override
	public int read(byte[] buffer) throws IOException {
		return super.read(buffer);
	}

	@Override
	public synchronized int read(byte[] buffer, int offset, int length) throws IOException {
		if (!this.open) {
			return -1;
		}

		int bytesRead;

		// Once position reaches totalLength the clamped length is zero and -1 signals the end.
		if (this.position + length > this.totalLength)
			length = (int) this.totalLength - this.position;

		readRegion: {
			if (length == 0) {
				bytesRead = -1;
				break readRegion;
			}
			// readChunk returns the buffer index after the last byte written, so subtracting
			// offset gives the count.
			bytesRead = readChunk(this.position + this.startOffset, length, buffer, offset) - offset;
			this.position += bytesRead;
		}

		return bytesRead;
	}

	// Returns the last index holding the target, or the array length when it is absent.
	private int indexOf(int target, int[] array) {
		int result = array.length;
		for (int i = 0; i < array.length; i++) {
			if (target == array[i]) {
				result = i;
			}
		}

		return result;
	}

	@Override
	public int read() throws IOException {
		// Single-byte reads report end of stream at any position, so data is only reachable
		// through the array overloads.
		return -1;
	}
}
