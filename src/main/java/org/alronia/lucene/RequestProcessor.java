/*
 * Coordinates access to one Lucene index directory per path. A static map hands out a single
 * processor per path, and each processor runs a readers-writer lock on its own monitor. Each owner
 * can hold a shared reader, while the writer or locked reader needs the index free of readers and
 * of the other. A pending writer stops new owners from taking readers. Each Get call must be
 * paired with its Release call, because only the Release calls clear the lock flags and the reader
 * map.
 */
package org.alronia.lucene;

import java.io.File;
import java.io.IOException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.TimeZone;

import org.apache.lucene.analysis.Analyzer;
import org.apache.lucene.analysis.standard.StandardAnalyzer;
import org.apache.lucene.index.IndexReader;
import org.apache.lucene.index.IndexWriter;
import org.apache.lucene.queryParser.QueryParser;

public class RequestProcessor {

	// One processor per index path, shared by all callers
	private static HashMap instanceMap = new HashMap();
	
	/**
	 * The raw path string is the key, so two spellings of one directory get separate processors
	 * with separate locks.
	 */
	public static synchronized RequestProcessor GetInstance(String instanceName) throws IOException {
		
		if (!instanceMap.containsKey(instanceName)) {
			
			File indexPath = new File(instanceName);
			// A new index is created only when the directory is missing at the time the first
			// processor for this path is built.
			RequestProcessor instance = new RequestProcessor(instanceName, !indexPath.exists());
			
			instanceMap.put(instanceName, instance);
			return instance;

		} else {
			return ((RequestProcessor)instanceMap.get(instanceName));
		}	
		
	}
		
	private RequestProcessor(String _indexName, boolean createIndex) throws IOException {
		indexName = _indexName;
		if (createIndex)
			CreateIndex();
	}

	private String indexName = "";
	
	protected Analyzer analyzer = new StandardAnalyzer();
	
	public QueryParser GetNewQueryParser() {
	    return new QueryParser("content", analyzer);
	}
	
	private IndexWriter indexWriter = null;
	private IndexReader lockedReader = null;
	// Shared readers keyed by their owner; writers wait until all are released
	private HashMap indexReaders = new HashMap();
	private boolean waitingForWriteLock = false;
	private boolean writeLock = false;
	
	public synchronized IndexReader GetIndexReader(Object owner) throws IOException {		
		
		// Blocks while a writer holds or waits for the lock, unless the owner already holds a
		// reader; an interrupt is swallowed and the condition rechecked.
		while (!indexReaders.containsKey(owner) && (waitingForWriteLock || writeLock)) {
			
			try {
				
				wait();
				
			} catch (InterruptedException e) {
			}					
			
		}
		
		// An owner that already holds a reader gets the same instance back, so one release covers
		// repeated calls.
		if (indexReaders.containsKey(owner)) {
			return ((IndexReader)indexReaders.get(owner));

		} else {
			IndexReader reader = IndexReader.open( indexName );		
			indexReaders.put(owner, reader);
			return reader;
		}
	}
	
	public synchronized void ReleaseIndexReader(Object owner) throws IOException {
		
		IndexReader reader = (IndexReader)indexReaders.remove(owner);
		
		if (reader != null)
			reader.close();
		
		// Waiting writers are woken only when the last reader is released; new reader owners stay
		// blocked until the writer releases.
		if (waitingForWriteLock && (indexReaders.size() == 0))
			notifyAll();
		
	}
	
	public synchronized IndexReader GetLockedReader() throws IOException {
		
		// Setting waitingForWriteLock before waiting makes new reader owners block, so writers are
		// not starved by a stream of readers.
		while (writeLock || (indexReaders.size() > 0)) {
			
			waitingForWriteLock = true;
			
			try {
				
				wait();
				
			} catch (InterruptedException e) {
			}					
			
		}
		
		waitingForWriteLock = false;
		writeLock = true;
		
		try {
			lockedReader = IndexReader.open( indexName );
		} catch (IOException e) {
			// If the open fails, the lock is cleared and waiters are woken so they are not stuck
			// behind a lock nobody holds.
			writeLock = false;
			notifyAll();
			throw e;
		}
		return lockedReader;
	 
	}
	
	public synchronized void ReleaseLockedReader() throws IOException {
			
		try {
			lockedReader.close();
		} finally {
			writeLock = false;
			notifyAll();
		}
	}
	
	public synchronized IndexWriter GetIndexWriter() throws IOException {
		
		while (writeLock || (indexReaders.size() > 0)) {
			
			waitingForWriteLock = true;
			
			try {
				
				wait();
				
			} catch (InterruptedException e) {
			}					
			
		}
		
		waitingForWriteLock = false;
		writeLock = true;
		
		try {
			// Passing false opens the existing index rather than creating one.
			indexWriter = new IndexWriter(indexName, analyzer, false);
		} catch (IOException e) {
			writeLock = false;
			notifyAll();
			throw e;
		}
		
		return indexWriter;			
	}
	
	public synchronized void ReleaseIndexWriter() throws IOException {
			
		try {
			// If optimize throws, the finally block still frees the lock and closes the writer.
			indexWriter.optimize();
		} finally {
			// The monitor is held until close returns, so waiters run only after it.
			writeLock = false;
			notifyAll();
			indexWriter.close();
		}

	}
	
	/**
	 * From the constructor the map is empty and no lock is set, so the loop never waits. From
	 * DropIndex the monitor is already held, which wait requires.
	 */
	private void CreateIndex() throws IOException {
		
		while (writeLock || (indexReaders.size() > 0)) {
			
			waitingForWriteLock = true;
			
			try {				
				wait();
				
			} catch (InterruptedException e) {
			}					
			
		}
		
		// Only set after waiting above, which happens with the monitor held
		if (waitingForWriteLock) {
			waitingForWriteLock = false;
			notifyAll();
		}
		
		// Passing true to the writer replaces any existing index with an empty one, which is
		// closed at once.
		new IndexWriter(indexName, analyzer, true).close();
		
		
	}

	public synchronized void DropIndex()  throws IOException {
		CreateIndex();
	}
	
	public static DateFormat ISODateFormat() {
		// A new formatter is built on each call because SimpleDateFormat is not thread-safe. The
		// pattern has no zone suffix, but times are written in GMT.
		DateFormat df = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
		df.setTimeZone(TimeZone.getTimeZone("GMT"));
		return df;
	}

}
