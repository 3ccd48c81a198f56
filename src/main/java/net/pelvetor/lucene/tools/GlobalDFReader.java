/*
 * Counts, for one language, how many matching documents contain each term of the stemmed body
 * field, and writes the counts as JSON. main parses the arguments and builds a query on language,
 * optional sources and a creation-date range. It collects every hit into a FixedBitSet indexed by
 * top-level document id. It then walks each term of the stemmed field and counts only postings
 * whose document is set in that bit set. The counts are ordered through ValueComparator in a
 * TreeMap, cut to an optional count, and drained in order across one or more JSON files or
 * standard output.
 */
package net.pelvetor.lucene.tools;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Map.Entry;
import java.util.TreeMap;

import org.apache.lucene.document.LongPoint;
import org.apache.lucene.index.DirectoryReader;
import org.apache.lucene.index.Fields;
import org.apache.lucene.index.IndexReader;
import org.apache.lucene.index.LeafReaderContext;
import org.apache.lucene.index.MultiFields;
import org.apache.lucene.index.PostingsEnum;
import org.apache.lucene.index.Term;
import org.apache.lucene.index.Terms;
import org.apache.lucene.index.TermsEnum;
import org.apache.lucene.search.BooleanClause.Occur;
import org.apache.lucene.search.BooleanQuery;
import org.apache.lucene.search.Collector;
import org.apache.lucene.search.DocIdSetIterator;
import org.apache.lucene.search.IndexSearcher;
import org.apache.lucene.search.LeafCollector;
import org.apache.lucene.search.MatchAllDocsQuery;
import org.apache.lucene.search.Query;
import org.apache.lucene.search.Scorer;
import org.apache.lucene.search.TermQuery;
import org.apache.lucene.store.FSDirectory;
import org.apache.lucene.util.BytesRef;
import org.apache.lucene.util.FixedBitSet;
import org.json.simple.JSONObject;

/**
 * Fetches document frequencies from a Lucene index
 * and pre-process them in a proper format.
 */
public class GlobalDFReader {

	public static void main(String[] args) throws IOException {

		// Dates are read in this pattern in the default time zone, so 2015-03-01T00:00:00 means
		// local midnight of that day.
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");

		if (args == null || args.length < 2) {
			System.err.println("Proper usage is: java GlobalDFReader lucene_index language_code [-o < file> -split <nof_files> -sources <source_ids> -from-date <from_date> -to-date <to_date> -count <count>]");
			System.exit(1);
		}

		int i = 0;
		// location of Lucene index
		String indexDir = args[i++];
		// language code
		String langCode = args[i++];
		// text field (we search in stemmed version of body field only)
		String[] field = {"body." + langCode + ".stemmed"};


		// A count of -1 means no cap on the number of terms written.
		int nof = -1;
		int nofFiles = 1;
		String sources = null;
		String fromDate = null;
		String toDate = null;
		String outputfile = null;

		// Options are read until the first argument without a leading dash. An unknown dash option
		// is consumed and ignored. An option missing its value prints a message and keeps its
		// default.
		while (i < args.length && args[i].startsWith("-")) {
			String arg = args[i++];
			if (arg.equals("-sources")) {
				if (i < args.length)
					sources = args[i++];
				else
					System.err.println("-sources requires some source_ids");
			} else if (arg.equals("-count")) {
				if (i < args.length)
					nof = Integer.parseInt(args[i++]);
				else
					System.err.println("-count requires a count");
			} else if (arg.equals("-from-date")) {
				if (i < args.length)
					fromDate = args[i++];
				else
					System.err.println("-from-date requires a date");
			} else if (arg.equals("-to-date")) {
				if (i < args.length)
					toDate = args[i++];
				else
					System.err.println("-to-date requires a date");
			} else if (arg.equals("-split")) {
				if (i < args.length)
					nofFiles = Integer.parseInt(args[i++]);
				else
					System.err.println("-split requires a number of files");
			} else if (arg.equals("-o")) {
				if (i < args.length)
					outputfile = args[i++];
				else
					System.err.println("-o requires a filename");
			}
		}

		// Any argument left after the options, such as a stray positional value, makes the command
		// line invalid.
		if (i != args.length) {
			System.err.println("Proper usage is: java GlobalDFReader lucene_index language_code [-o < file> -split <nof_files> -sources <source_ids> -from-date <from_date> -to-date <to_date> -count <count>]");
			System.exit(1);
		}

		Path path = Paths.get(indexDir);
		IndexReader reader = DirectoryReader.open(FSDirectory.open(path));

		IndexSearcher searcher = new IndexSearcher(reader);
		
		BooleanQuery.Builder queryBuilder = new BooleanQuery.Builder();

		// Every clause is MUST, so a document must match the language, any one listed source and the
		// date range.
		queryBuilder.add(new MatchAllDocsQuery(), Occur.MUST);

		Term langCodeTerm = new Term("language_code", langCode);
		Query langCodeQuery = new TermQuery(langCodeTerm);
		queryBuilder.add(langCodeQuery, Occur.MUST);

		if (sources != null) {
			// The source ids are optional clauses of one required query, so a document must carry
			// any one of them.
			BooleanQuery.Builder sourcesBuilder = new BooleanQuery.Builder();
			String[] sourceIds = sources.split(",");
			for (int l = 0; l < sourceIds.length; l++) {
				Term sourceTerm = new Term("assoc:sources", sourceIds[l]);
				Query sourceQuery = new TermQuery(sourceTerm);
				sourcesBuilder.add(sourceQuery, Occur.SHOULD);
			}
			queryBuilder.add(sourcesBuilder.build(), Occur.MUST);
		}

		Calendar fromCal = Calendar.getInstance();
		try {
			fromCal.setTime(sdf.parse("2009-01-01T00:00:00"));
		} catch (ParseException e1) {
			e1.printStackTrace();
		}

		// Without -from-date the range starts at 2009-01-01 local time, and without -to-date it
		// ends at the current time.
		long fromLong = fromCal.getTimeInMillis();
		long toLong = System.currentTimeMillis();

		if (fromDate != null) {
			fromCal = Calendar.getInstance();

			try {
				fromCal.setTime(sdf.parse(fromDate));
			} catch (ParseException e) {
				e.printStackTrace();
				System.exit(1);
			}

			fromLong = fromCal.getTimeInMillis();
		}

		if (toDate != null) {
			Calendar toCal = Calendar.getInstance();
			try {
				toCal.setTime(sdf.parse(toDate));
			} catch (ParseException e) {
				e.printStackTrace();
				System.exit(1);
			}
			toLong = toCal.getTimeInMillis();
		}

		// Both bounds are epoch milliseconds from Calendar.getTimeInMillis, and the range includes
		// both ends.
		queryBuilder.add(
				LongPoint.newRangeQuery("created_at", fromLong, toLong),
				Occur.MUST);
		
		// One bit per top-level document id; maxDoc covers every id in the reader.
		final FixedBitSet bits = new FixedBitSet(reader.maxDoc());

		searcher.search(queryBuilder.build(), new Collector() {
		  @Override
		  public boolean needsScores() {
		    return true;
		  }

		  @Override
		  public LeafCollector getLeafCollector(LeafReaderContext context) throws IOException {
		    final int docBase = context.docBase;
		    return new LeafCollector() {
		      public void setScorer(Scorer scorer) throws IOException {}
		      @Override
		      public void collect(int doc) throws IOException {
		        // Leaf doc ids restart at 0 in each segment, so adding docBase gives the top-level
		        // id that bits and the postings below share. For example, doc 5 in a segment
		        // starting at 1000 sets bit 1005.
		        bits.set(docBase + doc);
		      }
		    };
		  }
		});

		// MultiFields merges all segments into one view, so the postings below use the same
		// top-level ids as bits; it returns null when the index has no fields.
		Fields fields = MultiFields.getFields(reader);

		if (fields == null) {
			System.out.println("Aborting as no fields exist in index.");
			System.exit(1);
		}

		// Passed back into postings() for each term so the same enum object can be reused.
		PostingsEnum docsEnum = null;

		Map<String, Integer> document_frequencies = new HashMap<String, Integer>();

		// Iterate through fields
		for (Iterator<String> it = fields.iterator(); it.hasNext();) {
			String fieldName = it.next();

			if (Arrays.asList(field).contains(fieldName)) {

				Terms terms = fields.terms(fieldName);
				TermsEnum termsEnum = terms.iterator();
				BytesRef refWord;
				String wordText = "";

				// Iterate through terms
				while ((refWord = termsEnum.next()) != null) {

					wordText = refWord.utf8ToString();

					docsEnum = termsEnum.postings(docsEnum);

					// Iterate through documents, counting only those matched by the query
					while (docsEnum.nextDoc() != DocIdSetIterator.NO_MORE_DOCS) {

						// Documents the search did not collect leave their bit clear and are
						// skipped, so a term with no matching document never enters the map.
						if (bits.get(docsEnum.docID())) {
							if (document_frequencies.containsKey(wordText)) {
								int f = document_frequencies.get(wordText);
								document_frequencies.put(wordText, f + 1);
							} else
								document_frequencies.put(wordText, 1);
						}
					}

				}

			}
		}

		ValueComparator valueComparator = new ValueComparator(document_frequencies);
		// The TreeMap orders by ValueComparator: highest count first, equal counts by term, so no
		// two distinct terms are merged in putAll.
		TreeMap<String, Integer> sorted_document_frequencies = new TreeMap<String, Integer>(
				valueComparator);
		sorted_document_frequencies.putAll(document_frequencies);

		// A negative count means every term. For example, with 500 terms the default -1 gives min
		// -1 and then limit 500, while -count 100 gives 100.
		int limit = Math.min(nof, sorted_document_frequencies.size());
		if (limit<0)
			limit = sorted_document_frequencies.size();

		// Capping the file count at the number of terms keeps every file non-empty; a limit of 0
		// makes nofFiles 0, so no output is written and the division below yields NaN, cast to 0.
		nofFiles = Math.min(nofFiles,limit);
		// For example, 10 terms over 3 files gives ceil(3.33) = 4 per file, so the files hold 4, 4
		// and 2 entries as the loop below stops at limit.
		int itemsPerFile = (int) Math.ceil((double) limit / nofFiles);
		
		StringBuilder sb[] = new StringBuilder[nofFiles]; 
		for (int h = 0; h < nofFiles; h++) {
			sb[h] = new StringBuilder();
			// Every file repeats the header with the number of matched documents, so each can be
			// read on its own.
			sb[h].append("{\"number_of_documents\":" + bits.cardinality() + ",");
			sb[h].append("\"file\":" + h + ",");
			sb[h].append("\"total_files\":" + nofFiles + ",");
			sb[h].append("\"document_frequencies\":{");

			int j = 0;
			Entry<String, Integer> first;
			String key;
			Integer value;
			// pollFirstEntry removes each written entry, so the next file starts where this one
			// stopped and the files together hold the top terms in order. The second test stops
			// the last file at limit.
			while (j < itemsPerFile && (j + (h * itemsPerFile)) < limit) {
				first = sorted_document_frequencies.pollFirstEntry();
				key = first.getKey();
				value = first.getValue();
				// Keys are JSON-escaped because terms may hold quotes or backslashes; the trailing
				// comma is trimmed after the loop.
				sb[h].append("\"" + JSONObject.escape(key) + "\":" + value + ",");
				j++;
			}

			// Only a trailing comma is removed. When no entry was written the last character is
			// the opening brace, and the object stays empty.
			if (',' == sb[h].charAt(sb[h].length() - 1))
				sb[h].deleteCharAt(sb[h].length() - 1);

			sb[h].append("}}");

			if (outputfile != null) {
				
				// The file index is appended to the -o value, so -o df_ gives df_0.json, df_1.json
				// and so on; an existing file of that name is overwritten.
				File file = new File(outputfile + h + ".json");
				FileOutputStream fos = new FileOutputStream(file);
				fos.write(sb[h].toString().getBytes("UTF-8"));
				fos.close();
				
				System.out.println("Global document frequencies for the language '" + langCode
						+ "' has been written in the file '" + outputfile + h + ".json'.");

			} else {
				System.out.println(sb[h]);
			}
		}

		reader.close();
	}

}
