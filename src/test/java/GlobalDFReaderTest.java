/*
 * Builds one small Lucene index for the whole class from tab-separated documents, runs
 * GlobalDFReader.main against it, and compares the JSON it prints or writes with expected document
 * frequencies. run always passes the index path and language en first, so tests supply only
 * options; writeIndex must set index before any test runs.
 */
import static org.junit.Assert.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import net.pelvetor.lucene.tools.GlobalDFReader;

import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Runs GlobalDFReader.main on an index written by the stand-in indexer in stubs/.
 */
public class GlobalDFReaderTest {

	/**
	 * A class rule, so the folder and the index in it outlive every test and are removed only
	 * after the last one.
	 */
	@ClassRule
	public static TemporaryFolder tmp = new TemporaryFolder();

	static String index;

	@BeforeClass
	public static void writeIndex() throws Exception {
		File docs = tmp.newFile("docs.tsv");
		Files.write(docs.toPath(), String.join("\n",
				"en\ts1\t2010-01-01T00:00:00\tapple banana",
				"en\ts2\t2012-01-01T00:00:00\tbanana cherry",
				"en\ts1,s2\t2014-01-01T00:00:00\tbanana apple date",
				"en\ts3\t2016-01-01T00:00:00\telder",
				"de\ts1\t2012-06-01T00:00:00\tapple zebra").getBytes(StandardCharsets.UTF_8));
		// Four lines are en; the de line also has apple, so apple counting 3 instead of 2 would
		// mean the language filter failed.
		index = tmp.newFolder("index").getPath();
		SampleIndexer.main(new String[] {docs.getPath(), index});
	}

	static String run(String... options) throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		PrintStream stdout = System.out;
		System.setOut(new PrintStream(out, true, "UTF-8"));
		try {
			String[] args = new String[options.length + 2];
			args[0] = index;
			args[1] = "en";
			System.arraycopy(options, 0, args, 2, options.length);
			GlobalDFReader.main(args);
		} finally {
			// Restored in finally, so a throwing main cannot leave later tests writing into this
			// buffer.
			System.setOut(stdout);
		}
		return out.toString("UTF-8").trim();
	}

	@Test
	public void countsTermsOfTheChosenLanguageMostFrequentFirst() throws Exception {
		// banana is in three en lines and apple in two; the one-count terms follow in alphabetical
		// order.
		assertEquals("{\"number_of_documents\":4,\"file\":0,\"total_files\":1,\"document_frequencies\":"
				+ "{\"banana\":3,\"apple\":2,\"cherry\":1,\"date\":1,\"elder\":1}}", run());
	}

	@Test
	public void splitsTheTopTermsOverOutputFiles() throws Exception {
		String prefix = new File(tmp.getRoot(), "out").getPath();
		// The top three terms, banana, apple and cherry, are expected as two in prefix0.json and
		// one in prefix1.json.
		run("-count", "3", "-split", "2", "-o", prefix);
		assertEquals("{\"number_of_documents\":4,\"file\":0,\"total_files\":2,\"document_frequencies\":"
				+ "{\"banana\":3,\"apple\":2}}", read(prefix + "0.json"));
		assertEquals("{\"number_of_documents\":4,\"file\":1,\"total_files\":2,\"document_frequencies\":"
				+ "{\"cherry\":1}}", read(prefix + "1.json"));
	}

	@Test
	public void countsOnlyDocumentsCreatedInTheDateRange() throws Exception {
		// Only the 2012 and 2014 en lines fall between the dates.
		assertEquals("{\"number_of_documents\":2,\"file\":0,\"total_files\":1,\"document_frequencies\":"
				+ "{\"banana\":2,\"apple\":1,\"cherry\":1,\"date\":1}}",
				run("-from-date", "2011-01-01T00:00:00", "-to-date", "2015-01-01T00:00:00"));
	}

	@Test
	public void countsDocumentsOfAnyListedSource() throws Exception {
		assertEquals("{\"number_of_documents\":2,\"file\":0,\"total_files\":1,\"document_frequencies\":"
				+ "{\"apple\":2,\"banana\":2,\"date\":1}}", run("-sources", "s1"));
		// The third line lists both s1 and s2 yet counts once, giving 3 documents and banana 3.
		assertEquals("{\"number_of_documents\":3,\"file\":0,\"total_files\":1,\"document_frequencies\":"
				+ "{\"banana\":3,\"apple\":2,\"cherry\":1,\"date\":1}}", run("-sources", "s1,s2"));
	}

	static String read(String path) throws Exception {
		return new String(Files.readAllBytes(new File(path).toPath()), StandardCharsets.UTF_8);
	}
}
