/*
 * Exercises FDBDirectory over a MemoryDatabase in several ways: a full Lucene index and search,
 * raw files read across chunk boundaries, clones and slices, a transaction body run twice, temp
 * files, rename, delete and locks. JUnit builds a new instance for each test, so each test starts
 * with an empty store under the prefix "test".
 */
package sytanix;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.apple.foundationdb.Database;
import com.apple.foundationdb.Transaction;
import com.apple.foundationdb.tuple.Tuple;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Arrays;
import java.util.function.Function;

import org.apache.lucene.analysis.standard.StandardAnalyzer;
import org.apache.lucene.document.Document;
import org.apache.lucene.document.Field;
import org.apache.lucene.document.TextField;
import org.apache.lucene.index.DirectoryReader;
import org.apache.lucene.index.IndexWriter;
import org.apache.lucene.index.IndexWriterConfig;
import org.apache.lucene.index.Term;
import org.apache.lucene.search.IndexSearcher;
import org.apache.lucene.search.TermQuery;
import org.apache.lucene.store.IOContext;
import org.apache.lucene.store.IndexInput;
import org.apache.lucene.store.IndexOutput;
import org.apache.lucene.store.Lock;
import org.apache.lucene.store.LockObtainFailedException;
import org.junit.Test;

public class FDBDirectoryTest {
	private final Database db = MemoryDatabase.open();
	private final FDBDirectory directory = new FDBDirectory(db, Tuple.from("test"));

	/**
	 * Closes the output because the file reaches the database only on close, and returns the bytes
	 * for comparison.
	 */
	private byte[] write(IndexOutput output, int length) throws IOException {
		byte[] bytes = new byte[length];
		for (int i = 0; i < length; i++) {
			// Adding i / 100,000, the chunk index, shifts each chunk's bytes by its number: byte
			// 100,000 is (byte) 3,100,001 = 97 rather than 96.
			bytes[i] = (byte) (i * 31 + i / 100_000);
		}
		output.writeBytes(bytes, length);
		output.close();
		return bytes;
	}

	private byte[] read(IndexInput input) throws IOException {
		// Reads from the current position, which is the whole file only on a freshly opened input.
		byte[] bytes = new byte[(int) input.length()];
		input.readBytes(bytes, 0, bytes.length);
		return bytes;
	}

	@Test
	public void indexesAndSearches() throws IOException {
		try (IndexWriter writer = new IndexWriter(directory, new IndexWriterConfig(new StandardAnalyzer()))) {
			for (String text : new String[] {"the quick brown fox", "a lazy dog", "fox and dog"}) {
				Document doc = new Document();
				doc.add(new TextField("text", text, Field.Store.YES));
				writer.addDocument(doc);
			}
		}
		// A second FDBDirectory on the same database and prefix, so the hits come from what the
		// writer stored, not from the first directory object.
		try (DirectoryReader reader = DirectoryReader.open(new FDBDirectory(db, Tuple.from("test")))) {
			assertEquals(2, new IndexSearcher(reader).count(new TermQuery(new Term("text", "fox"))));
			assertEquals(1, new IndexSearcher(reader).count(new TermQuery(new Term("text", "lazy"))));
		}
	}

	@Test
	public void writesAndReadsFiles() throws IOException {
		// 11 chunks of at most 100,000 bytes: read back in chunk order, not in the order of their names.
		byte[] bytes = write(directory.createOutput("big", IOContext.DEFAULT), 1_000_001);
		// 1,000,001 bytes make ten full chunks plus one chunk of a single byte.
		assertEquals(bytes.length, directory.fileLength("big"));
		IndexInput input = directory.openInput("big", IOContext.DEFAULT);
		assertArrayEquals(bytes, read(input));
		// Position 999,999 is the last byte of chunk 9, so the next read crosses into chunk 10.
		input.seek(999_999);
		// The clone starts at the original's position but moves on its own: after the clone reads
		// two bytes, input still reads byte 999,999.
		IndexInput clone = input.clone();
		assertEquals(bytes[999_999], clone.readByte());
		assertEquals(bytes[1_000_000], clone.readByte());
		// Slice positions are relative to its start, so position 3 is file offset 250,003.
		IndexInput slice = input.slice("slice", 250_000, 10);
		slice.seek(3);
		assertEquals(bytes[250_003], slice.readByte());
		assertEquals(bytes[999_999], input.readByte());

		assertThrows(IOException.class, () -> directory.createOutput("big", IOContext.DEFAULT));
		assertThrows(FileNotFoundException.class, () -> directory.openInput("missing", IOContext.DEFAULT));
		assertThrows(FileNotFoundException.class, () -> directory.fileLength("missing"));
		// A zero-byte file sets no chunks but still exists, with length 0.
		write(directory.createOutput("empty", IOContext.DEFAULT), 0);
		assertEquals(0, directory.openInput("empty", IOContext.DEFAULT).length());

		// On a real cluster run retries its body after an error, such as a read that took too long; here the
		// failed attempt got only as far as the first chunk. Each attempt must read the file afresh.
		Database firstChunk = MemoryDatabase.open();
		// One full chunk under the same prefix and name, so the first attempt reads a shorter,
		// different file.
		write(new FDBDirectory(firstChunk, Tuple.from("test")).createOutput("big", IOContext.DEFAULT), 100_000);
		// Only run is supplied, and any other Database call on this proxy throws
		// UnsupportedOperationException; the result of the second attempt is returned.
		Database retrying = MemoryDatabase.as(Database.class, new Object() {
			public <T> T run(Function<? super Transaction, T> function) {
				firstChunk.run(function);
				return db.run(function);
			}
		});
		// Passes only if nothing read in the first attempt survives into the result, which must be
		// the full 1,000,001 bytes from db.
		assertArrayEquals(bytes, read(new FDBDirectory(retrying, Tuple.from("test")).openInput("big", IOContext.DEFAULT)));
	}

	@Test
	public void managesFiles() throws IOException {
		IndexOutput first = directory.createTempOutput("sort", "x", IOContext.DEFAULT);
		IndexOutput second = directory.createTempOutput("sort", "x", IOContext.DEFAULT);
		assertNotEquals(first.getName(), second.getName());
		assertTrue(first.getName().endsWith(".tmp"));
		// 150,000 bytes span two chunks, so the rename must carry both.
		byte[] bytes = write(first, 150_000);
		write(second, 1);
		String[] names = {first.getName(), second.getName()};
		Arrays.sort(names);
		// listAll is expected in sorted order.
		assertArrayEquals(names, directory.listAll());

		directory.rename(first.getName(), "moved");
		assertArrayEquals(bytes, read(directory.openInput("moved", IOContext.DEFAULT)));
		assertEquals(Arrays.asList("moved", second.getName()), Arrays.asList(directory.listAll()));
		// A new file under the old name holds none of the moved bytes.
		write(directory.createOutput(first.getName(), IOContext.DEFAULT), 1);
		assertEquals(1, directory.fileLength(first.getName()));
		directory.deleteFile(first.getName());

		directory.deleteFile("moved");
		// Deleting both names leaves only the second temp file listed.
		assertArrayEquals(new String[] {second.getName()}, directory.listAll());
		assertThrows(FileNotFoundException.class, () -> directory.openInput("moved", IOContext.DEFAULT));
		// A file made again under a deleted name holds none of the deleted bytes.
		write(directory.createOutput("moved", IOContext.DEFAULT), 1);
		assertEquals(1, directory.fileLength("moved"));
	}

	@Test
	public void locks() throws IOException {
		Lock lock = directory.obtainLock("write.lock");
		// A lock name that is held cannot be obtained a second time.
		assertThrows(LockObtainFailedException.class, () -> directory.obtainLock("write.lock"));
		lock.ensureValid();
		lock.close();
		// ensureValid passes while the lock is held and throws once it is closed.
		assertThrows(IOException.class, lock::ensureValid);
		// Closing releases the name, so it can be obtained again.
		directory.obtainLock("write.lock").close();
	}
}
