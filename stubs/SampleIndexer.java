// Stand-in for the outside indexing system that writes the index GlobalDFReader reads; it is not
// that system and does no stemming: body text goes through lucene-core's StandardAnalyzer alone.
// Run: java -cp target/<jar> stubs/SampleIndexer.java DOCS_FILE INDEX_DIR
// DOCS_FILE holds one document a line, tab-separated: language code, comma-separated source ids,
// created_at (yyyy-MM-dd'T'HH:mm:ss), body text.

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;

import org.apache.lucene.analysis.standard.StandardAnalyzer;
import org.apache.lucene.document.Document;
import org.apache.lucene.document.Field;
import org.apache.lucene.document.LongPoint;
import org.apache.lucene.document.StringField;
import org.apache.lucene.document.TextField;
import org.apache.lucene.index.IndexWriter;
import org.apache.lucene.index.IndexWriterConfig;
import org.apache.lucene.store.FSDirectory;

public class SampleIndexer {

	public static void main(String[] args) throws Exception {
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
		try (IndexWriter writer = new IndexWriter(FSDirectory.open(Paths.get(args[1])),
				new IndexWriterConfig(new StandardAnalyzer()))) {
			for (String line : Files.readAllLines(Paths.get(args[0]), StandardCharsets.UTF_8)) {
				if (line.isEmpty())
					continue;
				String[] cols = line.split("\t", 4);
				Document doc = new Document();
				doc.add(new StringField("language_code", cols[0], Field.Store.YES));
				for (String source : cols[1].split(","))
					doc.add(new StringField("assoc:sources", source, Field.Store.YES));
				doc.add(new LongPoint("created_at", sdf.parse(cols[2]).getTime()));
				doc.add(new TextField("body." + cols[0] + ".stemmed", cols[3], Field.Store.NO));
				writer.addDocument(doc);
			}
		}
	}
}
