/*
 * Keeps a Lucene directory in FoundationDB under one caller-given tuple subspace, split into three
 * child prefixes: "dir" holds one key per file name, "data" holds a file's bytes keyed by name and
 * chunk index, and "lock" holds lock tokens. Each operation runs in its own db.run transaction.
 * openInput reads all of a file's chunks in key order into memory and hands them to an
 * FDBIndexInput. A lock stores a random 32-byte token, and release and validity checks compare the
 * stored value against it.
 */
package sytanix;

import com.apple.foundationdb.Database;
import com.apple.foundationdb.KeyValue;
import com.apple.foundationdb.Range;
import com.apple.foundationdb.tuple.Tuple;

import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.ExecutionException;

import org.apache.lucene.index.IndexFileNames;
import org.apache.lucene.store.Directory;
import org.apache.lucene.store.IOContext;
import org.apache.lucene.store.IndexInput;
import org.apache.lucene.store.IndexOutput;
import org.apache.lucene.store.Lock;
import org.apache.lucene.store.LockObtainFailedException;
import org.apache.lucene.store.LockReleaseFailedException;

public class FDBDirectory extends Directory {
	/**
	 * Shared by temp file names and lock tokens.
	 */
	private static final SecureRandom RANDOM = new SecureRandom();
	private final Database db;
	private final Tuple dirSubspace;
	private final Tuple dataSubspace;
	private final Tuple lockSubspace;
	
	public FDBDirectory(Database db, Tuple subspace) {
		this.db = db;
		// Keys take the form (subspace..., "dir", name), (subspace..., "data", name, chunk) and
		// (subspace..., "lock", name).
		this.dirSubspace = subspace.add("dir");
		this.dataSubspace = subspace.add("data");
		this.lockSubspace = subspace.add("lock");
	}

	@Override
	public String[] listAll() throws IOException {
		List<byte[]> fileKeys = db.run(txn -> {
			List<byte[]> keys = new ArrayList<byte[]>();
			for (KeyValue kv : txn.getRange(dirSubspace.range())) {
				keys.add(kv.getKey());
			}
			return keys;
		});
		
		String[] result = new String[fileKeys.size()];
		for (int i = 0; i < result.length; i++) {
			// The file name is the element right after the dir prefix. For example, subspace
			// ("idx") gives the prefix ("idx","dir") of size 2, so the key ("idx","dir","_0.cfs")
			// yields element 2, "_0.cfs".
			result[i] = Tuple.fromBytes(fileKeys.get(i)).getString(dirSubspace.size());
		}
		return result;
	}

	@Override
	public void deleteFile(String name) throws IOException {
		Range dataRange = dataSubspace.add(name).range();
		byte[] fileKey = dirSubspace.add(name).pack();
		
		// Chunks and entry are cleared in one transaction, so no chunks outlive their entry.
		db.run(txn -> {
			txn.clear(dataRange);
			txn.clear(fileKey);
			return null;
		});
		
	}

	@Override
	public long fileLength(String name) throws IOException {
		//TODO: do not open the entire input
		return openInput(name, null).length();
	}

	@Override
	public IndexOutput createOutput(String name, IOContext context) throws IOException {
		byte[] fileKey = dirSubspace.add(name).pack();
		//TODO: change the flag to something else
		boolean exists = db.run(txn -> {
			try {
				return txn.get(fileKey).get() != null;
			} catch (InterruptedException | ExecutionException e) {
				return false;
			}
		});
		// Existence is checked in its own transaction before the output is built. The output
		// receives the entry key and the chunk prefix for this name.
		if (exists) {
			throw new IOException(name + " already exists");
		}
		return new FDBIndexOutput(db, dirSubspace.add(name), dataSubspace.add(name));
	}
	
	@Override
	public IndexOutput createTempOutput(String prefix, String suffix, IOContext context) throws IOException {
		// A random base-36 number, so two directories on one subspace do not pick the same name.
		String number = Long.toString(RANDOM.nextLong() & Long.MAX_VALUE, Character.MAX_RADIX);
		// Masking the sign bit keeps the number free of a minus sign. For example, prefix "_0",
		// suffix "sort" and number "k3x" give "_0_sort_k3x.tmp".
		return createOutput(IndexFileNames.segmentFileName(prefix, suffix + "_" + number, "tmp"), context);
	}
	
	@Override
	public void sync(Collection<String> names) throws IOException {
		System.out.println("Sync called: " + names);
	}
	
	@Override
	public void syncMetaData() throws IOException {
		System.out.println("syncMetaData called: ");
	}

	@Override
	public void rename(String source, String dest) throws IOException {
		Range sourceData = dataSubspace.add(source).range();
		Tuple destData = dataSubspace.add(dest);
		// Chunks and directory entry move in one transaction, so readers see source or dest, never both.
		db.run(txn -> {
			// Each chunk is copied under the same index, so the order of the chunks is kept.
			for (KeyValue kv : txn.getRange(sourceData)) {
				// The chunk index follows the "data" prefix and the file name.
				long chunk = Tuple.fromBytes(kv.getKey()).getLong(dataSubspace.size() + 1);
				txn.set(destData.add(chunk).pack(), kv.getValue());
			}
			txn.clear(sourceData);
			txn.clear(dirSubspace.add(source).pack());
			// The entry value is empty; only the key's presence marks a file.
			txn.set(dirSubspace.add(dest).pack(), new byte[0]);
			return null;
		});
	}

	@Override
	public IndexInput openInput(String name, IOContext context) throws IOException {
		FDBIndexInput input = new FDBIndexInput(db, dirSubspace.add(name));
		byte[] fileKey = dirSubspace.add(name).pack();
		ByteArrayOutputStream values = new ByteArrayOutputStream();
		long length = db.run(txn -> {
			// A retried attempt starts over, so bytes read by a failed one are dropped.
			values.reset();
			// The file exists when its directory entry does, empty or not; -1 marks a missing one.
			if (txn.get(fileKey).join() == null) {
				return -1L;
			}
			long totalLen = 0;
			// Tuple-encoded longs sort numerically, so the chunks are appended in chunk index
			// order.
			for (KeyValue kv : txn.getRange(dataSubspace.add(name).range())) {
				byte[] value = kv.getValue();
				values.write(value, 0, value.length);
				totalLen += value.length;
			}
			return totalLen;
		});
		// The -1 from inside the transaction becomes FileNotFoundException only once the
		// transaction has finished.
		if (length < 0) {
			throw new FileNotFoundException(name + " does not exist");
		}
		// The input receives length and bytes only from the committed attempt, never from a
		// retried one.
		input.setLength(length);
		input.setByteArray(values);
		return input;
	}
	
	@Override
	public void close() throws IOException {
		
	}

	@Override
	public Lock obtainLock(String name) throws IOException {
		Tuple lockKey = lockSubspace.add(name);
		byte[] key = lockKey.pack();
		byte[] value = randomValue();
		// The check and the set share one transaction, so two callers racing for the same name
		// conflict, and the retried one then sees the key present.
		boolean lockAcquired = db.run(txn -> {
			try {
				if (txn.get(key).get() != null) {
					return false;
				}
			} catch (InterruptedException | ExecutionException e) {
				return false;
			}
			txn.set(key, value);
			return true;
		});
		if (!lockAcquired) {
			throw new LockObtainFailedException("Lock already acquired on " + lockKey);
		}
		// The token is kept so later release and validity checks can tell this holder's key from
		// another's.
		return new FDBLock(db, key, value);
	}
	
	private byte[] randomValue() {
		byte[] result = new byte[32];
		RANDOM.nextBytes(result);
		return result;
	}
	
	/**
	 * Holds the lock key and its own token.
	 */
	private class FDBLock extends Lock {
		private final Database db;
		private final byte[] key;
		private final byte[] value;
		
		private FDBLock(Database db, byte[] key, byte[] value) {
			this.db = db;
			this.key = key;
			this.value = value;
		}

		@Override
		public void close() throws IOException {
			boolean released = db.run(txn -> {
				try {
					// The key is cleared only while it still holds this token, so a lock taken
					// over by another holder is left in place and this release fails.
					if (Arrays.equals(txn.get(key).get(), value)) {
						txn.clear(key);
						return true;
					} else {
						return false;
					}
				} catch (InterruptedException | ExecutionException e) {
					return false;
				}
			});
			if (!released) {
				throw new LockReleaseFailedException("Lock release failed.");
			}
		}

		@Override
		public void ensureValid() throws IOException {
			// The read runs in its own transaction; a missing key or a failed read both give null.
			byte[] value = db.run(txn -> {
				try {
					return txn.get(key).get();
				} catch (InterruptedException | ExecutionException e) {
					return null;
				}
			});
			if (value == null) {
				throw new IOException("Lock is not valid.");
			}
			if (!Arrays.equals(value, this.value)) {
				throw new IOException("Lock is not ours.");
			}
		}
		
	}
}
