package unity.operators;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.ListIterator;

import unity.io.FileManager;
import unity.io.Page;
import unity.relational.Relation;
import unity.relational.Tuple;
import unity.util.HashFunc;

/**
 * A hash table which sorts its entries into numbered buckets with pages,
 * implementing the core functionality required for partitioned hash joins.
 */

public class PageHashTable
{
    /**
     * One bucket per slot; tableSize is always buckets.length.
     */
    private HashBucket[] buckets;       /* one bucket for each PageHashTable entry */
    private int tableSize;              /* in buckets */
    private int pageSize;
    /**
     * Shared by every bucket: HashBucket adds one for each page it allocates, and add() compares
     * the total with maxPages to decide when to purge.
     */
    private int usedPages;              /* currently being used, across all buckets */
    private int maxPages;               /* maximum number of pages available */
    private Relation relation;          /* relation associated with buckets */
    /**
     * A bucket starts IS_EMPTY. Its first add() makes it IS_EXPANDING. purge() or init(IS_FROZEN)
     * makes it IS_FROZEN, where a single resident page is written to the bucket file each time it
     * fills.
     */
    public static int IS_EMPTY = 0;
    public static int IS_EXPANDING = 1;        
    public static int IS_FROZEN = 2;
    /**
     * Both counters are zeroed at the start of each insert, flush, close and purge, so they report
     * only the most recent call.
     */
    private int tupleIOs;		/* bucket tuple I/Os */
    private int pageIOs;		/* bucket page I/Os */
  
     
    /* Constructor */

    public PageHashTable(int tblSize, int pgSize, int maxpg, Relation r)
    {
        buckets = new HashBucket[tblSize];
        pageSize = pgSize;
        maxPages = maxpg;
        relation = r;
        tableSize = buckets.length;
        for (int i=0; i<tableSize; i++) 
   	    buckets[i] = new HashBucket(i);
    }

    /* Return number of tuple IOs */

    public int getTupleIOs() {return tupleIOs;} 

    /* Return number of page IOs */

    public int getPageIOs() {return pageIOs;} 

    /* Method to clear all the buckets in the table */

    public void clear() 
    {
        for (int i=0; i<tableSize; i++) 
            buckets[i].clear();
    }
 
    /* Method to flush (to disk) all pages of all buckets in the given state */

    public void flush(int state) throws IOException
    {
        tupleIOs = 0;
        pageIOs = 0;
        for (int i=0; i<tableSize; i++) 
            if (buckets[i].getState() == state) 
                buckets[i].flush();
    }

    /* Method to close (and flush to disk) all pages of all buckets in the given state */

    public void close(int state) throws IOException 
    {
        tupleIOs = 0;
        pageIOs = 0;
        for (int i=0; i<tableSize; i++) 
            if (buckets[i].getState() == state) 
                buckets[i].close();
    }

    /* Method to purge (to disk) all but the last pages of bucket i */

    public void purge(int bucket) throws IOException
    {
        tupleIOs = 0;
        pageIOs = 0;
        buckets[bucket].purge();
    }

    /* Method to build the hash table for a specific bucket */

    public ChainedHashTable buildHashTable(int bucket, int keyType, int[] keyIdx, int numAttrs) throws IOException {
        return buckets[bucket].buildHashTable(keyType, keyIdx, numAttrs);
    }

    /* Method to hash a key value to a bucket */

    public int getHashLocation(int key) {return HashFunc.hash(key, tableSize);}

    public int getHashLocation(String key) {return HashFunc.hash(key, tableSize);}

    public int getHashLocation(Object[] keys) {return HashFunc.hash(keys,tableSize);}

    /* Method to return the number of pages for a bucket */

    public int getPages(int bucket) {return buckets[bucket].getPages();}

    /* Method to return the number of tuples for a bucket */

    public int getTuples(int bucket) {return buckets[bucket].getTuples();}

    /* Method to return the file name for a bucket's overflow pages */

    public String getFileName(int bucket) {return buckets[bucket].getFileName(); }

    /* Method to insert an entry into the PageHashTable */

    public int insert(Object[] keys, Tuple t) throws IOException
    {
        tupleIOs = 0;
        pageIOs = 0;
        int bucket = getHashLocation(keys);
        // add() returns true only when memory is full. So -1 means nothing is needed, and a bucket
        // number tells the caller which bucket should be purged.
        if (buckets[bucket].add(t) == false) return -1; 
        return bucket;
    }

    public int insert(String key, Tuple t) throws IOException
    {
        tupleIOs = 0;
        pageIOs = 0;
        int bucket = getHashLocation(key);
        if (buckets[bucket].add(t) == false) return -1;
        return bucket;
    }

    public int insert(int key, Tuple t) throws IOException
    {
        tupleIOs = 0;
        pageIOs = 0;
	int bucket = getHashLocation(key);
        if (buckets[bucket].add(t) == false) return -1;
        return bucket;
    }

    /* Method to return a bucket page list */

    public LinkedList getList(int bucket) {return buckets[bucket].getList();}

    /* Methods to set or initialize the state of a bucket */

    public void setBucketState(int bucket, int state) {buckets[bucket].setState(state);}

    /**
     * Creates and opens a new temporary file for the bucket before setting its state.
     */
    public void initBucket(int bucket, int state) throws IOException {buckets[bucket].init(state);}

    /* Method to return an array list of tuples by probing the hash table */

    public ArrayList probeHashTable(int bucket, int key) {return buckets[bucket].probeHashTable(key);}

    public ArrayList probeHashTable(int bucket, String key) {return buckets[bucket].probeHashTable(key);}

    public ArrayList probeHashTable(int bucket, Object[] key) {return buckets[bucket].probeHashTable(key);}
    
    /* Method to return bucket hash table */

    public ChainedHashTable getHashTable(int bucket) {return buckets[bucket].hashTable;}

    /* Method to return the string representation of the PageHashTable */

    public String toString()
    {
        String st = "";
        for (int i=0; i<tableSize; i++)
            st += "Contents of bucket "+i+" # tuples: "+buckets[i].getTuples()+" \n"+buckets[i]+"\n";
        return st; 
    }

    /**
     * Holds one partition's in-memory pages and, once frozen, the output file its overflow pages
     * go to.
     */
    private class HashBucket
    {
 	private LinkedList<Page> pages;
        private int state = PageHashTable.IS_EMPTY;
   	private int tupCnt = 0;
        private int pageCnt = 0;
        /**
         * pageCnt counts pages created for the bucket. resPageCnt counts those still resident in
         * memory; flush() resets it to 0 and purge() to 1.
         */
        private int resPageCnt = 0;
        private String fileName;
        private BufferedOutputStream outFile;
        private int num;
        private ChainedHashTable hashTable;

        public HashBucket(int n) 
        {
 	    pages = new LinkedList();
            fileName = "";
            outFile = null;
            num = n;
            hashTable = null;
        }

        /* Method to return and reset bucket state */

        public int getState() {return state;}
        public void setState(int s) {state = s;}

        /* Method to return the number of pages for a bucket */

        public int getPages() {return pageCnt;}

        /* Method to return the number of tuples for a bucket */

        public int getTuples() {return tupCnt;}
     
        /* Method to return the name of the bucket's temporary file */
 
        public String getFileName() {return fileName;}

        /* Method to return the page list */

        public LinkedList getList() {return pages;}

        /* Method to clear the entry for further reuse */

        public void clear() 
        {
            pages.clear();
	    tupCnt = 0;
            pageCnt = 0;
            resPageCnt = 0;
            state = PageHashTable.IS_EMPTY;
            // A file is deleted only if one was created, which is when fileName is no longer
            // empty.
            if (!fileName.equals("")) FileManager.deleteFile(fileName);
        }

        /* Method to flush (to disk) all pages */  

        public void flush() throws IOException
        {
            // Writes every resident page in list order, then drops them all. usedPages is not
            // changed here.
            ListIterator it = pages.listIterator(0);
            while (it.hasNext()) {
                Page p = (Page) it.next();
	        p.write(outFile);
                pageIOs++;
                tupleIOs += p.getTupleCount();
            }
            pages.clear();
            resPageCnt = 0;
        } 

        /* Method to close (and flush) all pages */ 

        public void close() throws IOException
        {
            // Flushing first makes sure the resident pages reach the file before it is closed.
            flush();
            FileManager.closeFile(outFile);
        }

        /* Method to purge pages, leaving a residual page to receive new tuples */

        public void purge() throws IOException
        {
            /* create temporary bucket filename and open for writing */

            fileName = FileManager.createTempFileName( "bucket_" + num);
            outFile = FileManager.openOutputFile(fileName);

            if (pages.size() >= 1) {
		Page lastP = pages.getLast();
                usedPages -= resPageCnt-1;
                ListIterator it = pages.listIterator(0);
                while (it.hasNext()) {
                    Page p = (Page) it.next();
                    // The last page stays in memory as the residual page for new tuples; only the
                    // pages before it are written.
                    if (p == lastP) break;
	            p.write(outFile);
                    pageIOs++;
                    tupleIOs += p.getTupleCount();
                }
                pages.clear();
                pages.add(lastP);
            } else {
                // A bucket with no pages still needs a residual page, because add() in the frozen
                // state calls getLast() without creating one.
                Page p = new Page(pageSize, relation);
                pages.add(p);
                usedPages++;
                pageCnt = 1;
            }	
            resPageCnt = 1;
	    // From now on add() reuses the one resident page instead of allocating more.
	    state = PageHashTable.IS_FROZEN;   	 
        }

        /* Method to open the bucket's temporary file and set its state */

        public void init(int st) throws IOException 
	{
            /* create temporary bucket filename and open for writing */

            fileName = FileManager.createTempFileName( "bucket_" + num);
            outFile = FileManager.openOutputFile(fileName);
            state = st;
            // Only the frozen state needs a page in advance. An empty bucket allocates its first
            // page in add().
            if (state == PageHashTable.IS_FROZEN) {
                Page p = new Page(pageSize, relation);
	        pages.addLast(p);
                pageCnt = 1;
                resPageCnt = 1;
                usedPages++;
            }
   	}

        /* Method to add a tuple to the bucket */ 

        public boolean add(Tuple t) throws IOException 
        {
	    Page p = null;
	    boolean mustPurge = false;
	    // The first tuple allocates the bucket's first page and counts it against the shared page
	    // total.
	    if (state == PageHashTable.IS_EMPTY) {
		p = new Page(pageSize, relation);
	        pages.addLast(p);
   	        pageCnt = 1;
		resPageCnt = 1;
		usedPages++;
		state = PageHashTable.IS_EXPANDING;
	    } else if (state == PageHashTable.IS_FROZEN) {
		p = pages.getLast();
		// When the frozen page is full it is written to the bucket file, and the same Page object
		// then takes the tuple, so memory use stays at one page.
		if (!p.hasSpace()) {
		    pageIOs++;
		    tupleIOs += p.getTupleCount();
		    p.flush(outFile);
		} 
	    } else if (state == PageHashTable.IS_EXPANDING) {
		p = pages.getLast();
                if (!p.hasSpace()) {
		    p = new Page(pageSize, relation);
	            pages.addLast(p);
                    pageCnt++;
		    resPageCnt++;
		    usedPages++;
	        }
		// A purge is signalled only while expanding, as soon as the shared total reaches the
		// limit. For example, with maxPages 10 the add that allocates the 10th page returns true.
		if (usedPages >= maxPages) mustPurge = true;
	    }
            p.addTuple(t);
            tupCnt++;
	    return mustPurge;
        }  

        /* Method to build the hash table structure (key type 1 = int, 2 = string, otherwise multi-attribute) */
       
	public ChainedHashTable buildHashTable(int keyType, int[] keyIdx, int numAttrs)
        {
            // Sized from tupCnt, which counts every tuple ever added, including those already
            // written to the file.
            hashTable = new ChainedHashTable(tupCnt);
            if (state == PageHashTable.IS_EMPTY) return hashTable;
	    Tuple t;
            ListIterator it = pages.listIterator(0);
            while (it.hasNext()) {
                Page p = (Page) it.next();
                // Only pages still in memory are read; tuples already written to the bucket file
                // are not loaded here.
                for (int j=0; j < p.getTupleCount(); j++) {
		    t = p.getTuple(j);
                    // keyType 1 uses an int key and 2 a string key, both from keyIdx[0].
                    if (keyType == 1)
			hashTable.insert(t.getInt(keyIdx[0]),t);
                    else if (keyType == 2)
			hashTable.insert(t.getString(keyIdx[0]),t);
                    else {
                        // The composite key takes numAttrs values in keyIdx order, so keyIdx must
                        // have at least numAttrs entries.
                        Object[] vals = new Object[numAttrs];
			for (int k=0; k < numAttrs; k++) vals[k] = t.getObject(keyIdx[k]);
			hashTable.insert(vals,t);
                    }
                } 
            }
            // After the build the tuples are reachable only through hashTable; usedPages is not
            // reduced.
            pages.clear();
	    return hashTable;  
        }

        /* Method to return an array list of tuples by probing the hash table */

        public ArrayList<Object> probeHashTable(int key) {return hashTable.find(key); }

        public ArrayList<Object> probeHashTable(String key) {return hashTable.find(key); }

        public ArrayList<Object> probeHashTable(Object[] key) {return hashTable.find(key); }

        /* Method to return the string representation of a bucket */ 

	public String toString()
        {
            String st = "";
            int i = 0;
            ListIterator<Page> it = pages.listIterator(0);
            while (it.hasNext()) {
                Page p = it.next();
	        st += "Page " + i + ":\n" + p.toString()+"\n";
                i++;
            }
            return st; 
        }

    }
}
