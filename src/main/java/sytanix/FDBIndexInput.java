/*
 * Serves reads of a file that the directory has already loaded whole into memory. setLength and
 * setByteArray fill it. BufferedIndexInput refills its buffer through readInternal, which copies
 * from the array at pos. seekInternal only moves pos, so reads never reach the database.
 */
package sytanix;

import com.apple.foundationdb.Database;
import com.apple.foundationdb.tuple.Tuple;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

import org.apache.lucene.store.BufferedIndexInput;

public class FDBIndexInput extends BufferedIndexInput {
	/**
	 * Buffer size handed to the superclass; each refill asks for at most this many bytes.
	 */
	private static final int BLOCK_SIZE = 8;
	private final Database db;
	private final Tuple key;
	private long length = 0;
	private int total_bytes_read = 0;
	private long pos = 0;
	private byte values[];

	public FDBIndexInput(Database db, Tuple key) {
		super("fdb_in", BLOCK_SIZE);
		this.db = db;
		this.key = key;
	}

	@Override
	protected void readInternal(byte[] b, int offset, int length) throws IOException {
		int copyLength;
		// The copy is clamped to the room left in b after offset. For example, b of length 8,
		// offset 3 and length 8 copy 5 bytes.
		if (b.length - offset < length){
			copyLength = b.length - offset;
		}
		else{
			copyLength = length;
		}
		System.arraycopy(values, (int)pos, b, offset, copyLength);
		total_bytes_read += copyLength;
		// Moves pos so the next refill continues where this one stopped.
		seekInternal(pos + copyLength);
	}

	@Override
	protected void seekInternal(long pos) throws IOException {
		this.pos = pos;
	}

	@Override
	public void close() throws IOException {
		
	}

	@Override
	public long length() {
		return length;
	}
	
	protected void setLength(long length) {
		this.length = length;
	}
	
	protected void setByteArray(ByteArrayOutputStream values){
		this.values = values.toByteArray();
	}
}
