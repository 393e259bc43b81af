/*
 * Runs one command against the index folder given as the first argument, taking and giving back
 * each resource from RequestProcessor around the work. "add" stores each later argument as a
 * document with the current time, "search" prints the date and text of every hit and then the hit
 * count, "delete" removes documents holding an exact word, and "drop" empties the index.
 */
package org.alronia.lucene;

import java.util.Date;

import org.apache.lucene.document.Document;
import org.apache.lucene.document.Field;
import org.apache.lucene.index.IndexReader;
import org.apache.lucene.index.IndexWriter;
import org.apache.lucene.index.Term;
import org.apache.lucene.search.Hits;
import org.apache.lucene.search.IndexSearcher;

/**
 * The library's example: plays a caller's part.
 * Example <index-path> add <text>... | search <query> | delete <word> | drop
 */
public class Example {

	public static void main(String[] args) throws Exception {
		
		RequestProcessor processor = RequestProcessor.GetInstance(args[0]);
		
		if (args[1].equals("add")) {
			
			IndexWriter writer = processor.GetIndexWriter();
			try {
				// Arguments from index 2 on each become one document, so "add a b" writes two.
				for (int i = 2; i < args.length; i++) {
					Document doc = new Document();
					doc.add(new Field("content", args[i], Field.Store.YES, Field.Index.ANALYZED));
					// The date is stored but not indexed, so search prints it but cannot match on
					// it.
					doc.add(new Field("date", RequestProcessor.ISODateFormat().format(new Date()), Field.Store.YES, Field.Index.NO));
					writer.addDocument(doc);
				}
			} finally {
				// Released in finally so the writer is given back even if addDocument throws.
				processor.ReleaseIndexWriter();
			}

		} else if (args[1].equals("search")) {
			
			// A fresh object keys this reader; the same object must be passed back to release it.
			Object owner = new Object();
			IndexReader reader = processor.GetIndexReader(owner);
			try {
				Hits hits = new IndexSearcher(reader).search(processor.GetNewQueryParser().parse(args[2]));
				for (int i = 0; i < hits.length(); i++) {
					Document doc = hits.doc(i);
					System.out.println(doc.get("date") + " " + doc.get("content"));
				}
				System.out.println(hits.length() + " hits");
			} finally {
				processor.ReleaseIndexReader(owner);
			}

		} else if (args[1].equals("delete")) {
			
			IndexReader reader = processor.GetLockedReader();
			try {
				// A Term is not analyzed, so it matches one indexed token exactly; the returned
				// count is printed.
				System.out.println(reader.deleteDocuments(new Term("content", args[2])) + " deleted");
			} finally {
				processor.ReleaseLockedReader();
			}

		} else if (args[1].equals("drop")) {
			processor.DropIndex();
		}
	}

}
