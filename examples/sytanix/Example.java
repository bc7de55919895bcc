package sytanix;

import com.apple.foundationdb.Database;
import com.apple.foundationdb.tuple.Tuple;

import org.apache.lucene.analysis.standard.StandardAnalyzer;
import org.apache.lucene.document.Document;
import org.apache.lucene.document.Field;
import org.apache.lucene.document.TextField;
import org.apache.lucene.index.DirectoryReader;
import org.apache.lucene.index.IndexWriter;
import org.apache.lucene.index.IndexWriterConfig;
import org.apache.lucene.index.Term;
import org.apache.lucene.search.IndexSearcher;
import org.apache.lucene.search.ScoreDoc;
import org.apache.lucene.search.TermQuery;

/**
 * Indexes each argument after the first into an FDBDirectory and prints those that hold the first as a term.
 */
public class Example {
	public static void main(String[] args) throws Exception {
		// The in-memory stand-in of stubs/; on a real cluster: FDB.selectAPIVersion(...).open().
		Database db = MemoryDatabase.open();
		FDBDirectory directory = new FDBDirectory(db, Tuple.from("example"));
		// Closing the writer commits, and the reader opened below sees only committed documents.
		try (IndexWriter writer = new IndexWriter(directory, new IndexWriterConfig(new StandardAnalyzer()))) {
			for (int i = 1; i < args.length; i++) {
				Document doc = new Document();
				doc.add(new TextField("text", args[i], Field.Store.YES));
				writer.addDocument(doc);
			}
		}
		try (DirectoryReader reader = DirectoryReader.open(directory)) {
			IndexSearcher searcher = new IndexSearcher(reader);
			// args[0] is matched as a raw term, but StandardAnalyzer split and lowercased the
			// indexed text, so a term with capitals finds nothing. maxDoc() + 1 returns every hit
			// and stays at least 1 for an empty index.
			for (ScoreDoc hit : searcher.search(new TermQuery(new Term("text", args[0])), reader.maxDoc() + 1).scoreDocs) {
				System.out.println(searcher.doc(hit.doc).get("text"));
			}
		}
	}
}
