/*
 * Checks RequestProcessor through its public calls, each test on its own index under a temporary
 * folder. The helpers pair every writer or reader they take with its release, so each step starts
 * with nothing held. The tests cover instance caching by path string, reader reuse per owner,
 * deletes through the locked reader, dropping the index, a waiting writer holding back new
 * readers, and the GMT date format.
 */
package org.alronia.lucene;

import static org.junit.Assert.*;

import java.io.File;
import java.io.IOException;
import java.util.Date;
import java.util.TimeZone;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import org.apache.lucene.document.Document;
import org.apache.lucene.document.Field;
import org.apache.lucene.index.IndexReader;
import org.apache.lucene.index.IndexWriter;
import org.apache.lucene.index.Term;
import org.apache.lucene.search.IndexSearcher;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class RequestProcessorTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();
	
	/**
	 * The "index" subfolder is only named here; a new path starts with no documents.
	 */
	private String NewIndexPath() {
		return new File(folder.getRoot(), "index").getPath();
	}
	
	/**
	 * The writer is released only after every add, and the later counts rely on these documents.
	 */
	private static void AddDocuments(RequestProcessor processor, String... texts) throws Exception {
		IndexWriter writer = processor.GetIndexWriter();
		for (String text : texts) {
			Document doc = new Document();
			doc.add(new Field("content", text, Field.Store.YES, Field.Index.ANALYZED));
			writer.addDocument(doc);
		}
		processor.ReleaseIndexWriter();
	}
	
	/**
	 * The owner is released in finally so no reader stays registered after the count.
	 */
	private static int CountDocuments(RequestProcessor processor) throws Exception {
		Object owner = new Object();
		try {
			return processor.GetIndexReader(owner).numDocs();
		} finally {
			processor.ReleaseIndexReader(owner);
		}
	}
	
	/**
	 * Polls every 5 ms for up to 10 seconds until the thread blocks untimed; TIMED_WAITING does
	 * not count.
	 */
	private static void AwaitWaiting(Thread thread) throws InterruptedException {
		long deadline = System.currentTimeMillis() + 10000;
		while (thread.getState() != Thread.State.WAITING) {
			assertTrue("thread never waited", System.currentTimeMillis() < deadline);
			Thread.sleep(5);
		}
	}

	@Test(timeout = 60000)
	public void GetInstanceCachesByNameAndCreatesOnlyMissingIndex() throws Exception {
		String path = NewIndexPath();
		RequestProcessor processor = RequestProcessor.GetInstance(path);
		assertSame(processor, RequestProcessor.GetInstance(path));
		assertEquals(0, CountDocuments(processor));
		
		AddDocuments(processor, "kept");
		// A trailing separator gives a different key and so a new instance, yet the same folder,
		// which still holds the one document.
		RequestProcessor sameFolder = RequestProcessor.GetInstance(path + File.separator);
		assertNotSame(processor, sameFolder);
		assertEquals(1, CountDocuments(sameFolder));
		
		// A failed open must not leave the lock held
		RequestProcessor notCreated = RequestProcessor.GetInstance(folder.getRoot().getPath());
		assertThrows(IOException.class, () -> notCreated.GetLockedReader());
		assertThrows(IOException.class, () -> notCreated.GetIndexWriter());
		// The folder holds no index, yet after the drop a count succeeds and gives 0.
		notCreated.DropIndex();
		assertEquals(0, CountDocuments(notCreated));
	}

	@Test
	public void WrittenDocumentsAreFoundThroughTheOwnersReader() throws Exception {
		RequestProcessor processor = RequestProcessor.GetInstance(NewIndexPath());
		AddDocuments(processor, "hello world", "goodbye world");
		
		Object owner = new Object();
		IndexReader reader = processor.GetIndexReader(owner);
		// The same owner gets the same reader until it releases it.
		assertSame(reader, processor.GetIndexReader(owner));
		assertEquals(1, new IndexSearcher(reader).search(processor.GetNewQueryParser().parse("hello"), null, 10).totalHits);
		processor.ReleaseIndexReader(owner);
		// Releasing an owner that holds no reader is expected not to throw.
		processor.ReleaseIndexReader(new Object());
		
		assertNotSame(reader, processor.GetIndexReader(owner));
		processor.ReleaseIndexReader(owner);
	}

	@Test
	public void DeletionsThroughLockedReaderAreGoneAfterRelease() throws Exception {
		RequestProcessor processor = RequestProcessor.GetInstance(NewIndexPath());
		AddDocuments(processor, "hello world", "goodbye world");
		
		// Only "hello world" holds the token "hello".
		assertEquals(1, processor.GetLockedReader().deleteDocuments(new Term("content", "hello")));
		processor.ReleaseLockedReader();
		// Two documents minus one deletion leaves 1.
		assertEquals(1, CountDocuments(processor));
	}

	@Test
	public void DropIndexLeavesAnEmptyIndex() throws Exception {
		RequestProcessor processor = RequestProcessor.GetInstance(NewIndexPath());
		AddDocuments(processor, "hello world");
		processor.DropIndex();
		assertEquals(0, CountDocuments(processor));
	}

	@Test(timeout = 60000)
	public void WaitingWriterHoldsBackNewReaders() throws Exception {
		final RequestProcessor processor = RequestProcessor.GetInstance(NewIndexPath());
		Object firstOwner = new Object();
		processor.GetIndexReader(firstOwner);
		
		FutureTask<IndexWriter> writerTask = new FutureTask<IndexWriter>(() -> processor.GetIndexWriter());
		Thread writerThread = new Thread(writerTask);
		writerThread.start();
		AwaitWaiting(writerThread);
		// An owner that already holds a reader still gets it while a writer waits.
		assertNotNull(processor.GetIndexReader(firstOwner));
		
		FutureTask<IndexReader> readerTask = new FutureTask<IndexReader>(() -> processor.GetIndexReader(new Object()));
		Thread readerThread = new Thread(readerTask);
		readerThread.start();
		// A new owner must block behind the waiting writer.
		AwaitWaiting(readerThread);
		assertFalse(writerTask.isDone());
		
		processor.ReleaseIndexReader(firstOwner);
		// Releasing the only reader lets the writer in.
		assertNotNull(writerTask.get(10, TimeUnit.SECONDS));
		AwaitWaiting(readerThread);
		// The new reader still waits while the writer is held.
		assertFalse(readerTask.isDone());
		
		processor.ReleaseIndexWriter();
		assertNotNull(readerTask.get(10, TimeUnit.SECONDS));
	}

	@Test
	public void ISODateFormatWritesAndReadsGMT() throws Exception {
		TimeZone zone = TimeZone.getDefault();
		// Tokyo is nine hours ahead, so local formatting would give 09:00; expecting midnight
		// shows GMT on both format and parse.
		TimeZone.setDefault(TimeZone.getTimeZone("Asia/Tokyo"));
		try {
			assertEquals("1970-01-01T00:00:00", RequestProcessor.ISODateFormat().format(new Date(0)));
			assertEquals(new Date(0), RequestProcessor.ISODateFormat().parse("1970-01-01T00:00:00"));
		} finally {
			// The default zone is restored so later tests see the usual zone.
			TimeZone.setDefault(zone);
		}
	}

}
