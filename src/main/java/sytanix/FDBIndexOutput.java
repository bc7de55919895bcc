/*
 * Collects a Lucene file's bytes in memory with a running CRC32, and nothing reaches the database
 * until close. The buffered size serves as the file pointer. Close stores the bytes as numbered
 * chunks under dataKey, plus an empty marker at fileKey, all in one db.run.
 */
package sytanix;

import com.apple.foundationdb.Database;
import com.apple.foundationdb.tuple.Tuple;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.zip.CRC32;

import org.apache.lucene.store.IndexOutput;

public class FDBIndexOutput extends IndexOutput {
	/**
	 * FoundationDB's value limit: the bytes are stored as chunks of at most this size.
	 */
	private static final int CHUNK_SIZE = 100_000;
	private final Database db;
	private final Tuple fileKey;
	private final Tuple dataKey;
	private final ByteArrayOutputStream values = new ByteArrayOutputStream();
	private final CRC32 checksum = new CRC32();

	public FDBIndexOutput(Database db, Tuple fileKey, Tuple dataKey) {
		// The file name is the last element of fileKey, read as a string.
		super("fdb_out", fileKey.getString(fileKey.size() - 1));
		this.db = db;
		this.fileKey = fileKey;
		this.dataKey = dataKey;
	}

	@Override
	public void writeByte(byte b) {
		values.write(b);
		checksum.update(b);
	}

	@Override
	public void writeBytes(byte[] b, int offset, int length) {
		values.write(b, offset, length);
		checksum.update(b, offset, length);
	}

	@Override
	public long getFilePointer() {
		return values.size();
	}

	@Override
	public long getChecksum() {
		return checksum.getValue();
	}

	@Override
	public void close() throws IOException {
		byte[] bytes = values.toByteArray();
		// The chunks and the directory entry are set in one transaction, so the file appears whole.
		db.run(txn -> {
			// Chunk n holds bytes from n × 100,000 onward: 250,000 bytes give chunks 0, 1 and 2,
			// the last of 50,000 bytes; an empty file sets only the marker.
			for (int start = 0; start < bytes.length; start += CHUNK_SIZE) {
				byte[] chunk = Arrays.copyOfRange(bytes, start, Math.min(bytes.length, start + CHUNK_SIZE));
				txn.set(dataKey.add(start / CHUNK_SIZE).pack(), chunk);
			}
			txn.set(fileKey.pack(), new byte[0]);
			return null;
		});
	}
}
