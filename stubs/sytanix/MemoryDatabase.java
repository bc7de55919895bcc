// Stand-in for a FoundationDB server, for the tests and the example: no server or client library can be had
// on these machines. An in-memory key-value store behind fdb-java's own Database interface, with only the
// calls FDBDirectory makes; any other call throws UnsupportedOperationException.
package sytanix;

import com.apple.foundationdb.Database;
import com.apple.foundationdb.KeyValue;
import com.apple.foundationdb.Range;
import com.apple.foundationdb.Transaction;
import com.apple.foundationdb.async.AsyncIterable;
import com.apple.foundationdb.async.AsyncIterator;
import com.apple.foundationdb.tuple.ByteArrayUtil;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;
import java.util.TreeMap;
import java.util.concurrent.CompletableFuture;
import java.util.function.Function;

public class MemoryDatabase {
	private TreeMap<byte[], byte[]> store = new TreeMap<>(ByteArrayUtil::compareUnsigned);

	public static Database open() {
		return as(Database.class, new MemoryDatabase());
	}

	/** A proxy of the interface that passes each call to the target's public method of the same signature. */
	static <T> T as(Class<T> type, Object target) {
		return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type}, (proxy, method, args) -> {
			Method own;
			try {
				own = target.getClass().getMethod(method.getName(), method.getParameterTypes());
			} catch (NoSuchMethodException e) {
				throw new UnsupportedOperationException(method.toString());
			}
			try {
				return own.invoke(target, args);
			} catch (InvocationTargetException e) {
				throw e.getCause();
			}
		}));
	}

	/** Runs alone, on a copy of the store that replaces it only when the function returns. */
	public synchronized <T> T run(Function<? super Transaction, T> function) {
		// This stub applies the function once and never retries, unlike fdb-java's run, which
		// repeats it after retryable errors.
		TreeMap<byte[], byte[]> copy = new TreeMap<>(store);
		T result = function.apply(as(Transaction.class, new Txn(copy)));
		store = copy;
		return result;
	}

	static class Txn {
		private final TreeMap<byte[], byte[]> store;

		Txn(TreeMap<byte[], byte[]> store) {
			this.store = store;
		}

		public CompletableFuture<byte[]> get(byte[] key) {
			return CompletableFuture.completedFuture(store.get(key));
		}

		public void set(byte[] key, byte[] value) {
			// Values over 100,000 bytes are kept here, but FoundationDB rejects them.
			store.put(key.clone(), value.clone());
		}

		public void clear(byte[] key) {
			store.remove(key);
		}

		public void clear(Range range) {
			store.subMap(range.begin, range.end).clear();
		}

		public AsyncIterable<KeyValue> getRange(Range range) {
			List<KeyValue> rows = new ArrayList<>();
			store.subMap(range.begin, range.end).forEach((key, value) -> rows.add(new KeyValue(key, value)));
			return as(AsyncIterable.class, new Rows(rows));
		}
	}

	/** The rows of one getRange, read by for-each: iterator() gives a fresh cursor over them. */
	static class Rows {
		private final List<KeyValue> rows;
		private int next;

		Rows(List<KeyValue> rows) {
			this.rows = rows;
		}

		public AsyncIterator<KeyValue> iterator() {
			return as(AsyncIterator.class, new Rows(rows));
		}

		public boolean hasNext() {
			return next < rows.size();
		}

		public KeyValue next() {
			return rows.get(next++);
		}
	}
}
