package unity.operators;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Random;

import unity.functions.Expression;
import unity.io.FileManager;
import unity.io.Page;
import unity.predicates.EquiJoinPredicate;
import unity.predicates.SortComparator;
import unity.relational.Attribute;
import unity.relational.Relation;
import unity.relational.Tuple;
import unity.relational.TupleTS;
import unity.util.HashFunc;

/**
 * Symmetric in-memory hash table for a two-input equi-join. Left and right tuples live in one
 * bucket array, and both sides are split into the same number of partitions so that a partition
 * can be flushed to disk or frozen on its own.
 */
public class DualHashTable 
{
	private int NUM_BUCKETS;
	private int NUM_PARTITIONS;
	private int MAX_SIZE;
	private int PARTITION_SIZE;
	private int BLOCKING_FACTOR;
	
	public static int DEFAULT_LIST_SIZE = 5;
	public static int IS_EXPANDING = 1;
	public static int IS_FROZEN = 2;
	public static int IS_REBUILDING = 3;
	
	  //Join predicate information
	private Relation[] schemas;
    private EquiJoinPredicate[] predicates;
    private int keyType;
    private int numJoinAttrs;        
    private int[][] joinAttrLocs; 
    private ArrayList<Expression>[] exps;
    
	//Hashtable
    private boolean EARLY_PURGE;
    private boolean leftInputFinished;
    private boolean rightInputFinished;
    private Object[] buckets;   //bucket values may be either TupleTS objects or ArrayList<TupleTS> objects
    /**
     * isArray[i] is true exactly when buckets[i] holds an ArrayList rather than a single tuple or
     * null. Every write to buckets must keep the two arrays in step.
     */
    private boolean[] isArray;

    //Hash table partitions
    private PartitionInfo[] partitions;
    /**
     * Counts only tuples held in memory, per side. Tuples routed to a frozen partition's output
     * page are not counted.
     */
    private int[] tupleCount;
    
    //Statistics
    private int tuplesDiscarded;
    private int insertsAvoided;
    
    
    //A class for storing all the information about a partition
    public class PartitionInfo
    {
      /**
       * numTuples counts only the partition's in-memory tuples. Tuples already written to its
       * files are tracked through currentPartitionSize and partitionSizes.
       */
      public int numTuples;
      public int state;
      public int startIndex;
      public int endIndex;
      public int partitionNum;

      //Information about disk files holding partition contents
      public int numFlushes;
      public ArrayList<String> fileNames;  //names of each file containing a portion of this partition
      public BufferedOutputStream outputFile; 
      public ArrayList<Integer> flushTimes;  //histogram times for each flush, for the current partition
      public ArrayList<Integer> partitionSizes; //size of partition for each file on disk
      public int currentPartitionSize;  //tuple count for the latest partitions
      public ArrayList<Integer> probeTimes;  //histogram time of last probe, for each partition file
      private int fileIdx;  //index of the next file to be probed
      /**
       * Counts down the tuples left before the current output page is full. flush sets it to
       * BLOCKING_FACTOR - 1 when it opens a file.
       */
      private int outputCounter;
      public Page outputPage;
      
      /**
       * si and ei are absolute indexes into buckets, inclusive. Right-side partitions are passed
       * already shifted by NUM_BUCKETS.
       */
      public PartitionInfo(int num, int si, int ei)
      {
    	  startIndex = si;
    	  endIndex = ei;
    	  partitionNum = num;
    	  init();
      }
      
      public int getNumTuples() { return numTuples; }
      public int getState() { return state; }
      public int getFileIdx() { return fileIdx; }
      public int getNumFiles() { return fileNames.size(); }
      /**
       * The last flushTimes entry belongs to the file still open. Its size is not yet in
       * partitionSizes, so it is read from currentPartitionSize.
       */
      public int getPartitionSize(int idx) 
      { 
        if (idx == flushTimes.size() - 1)
          return currentPartitionSize; 
        else
          return partitionSizes.get(idx).intValue();
      }
      
      /**
       * Picks the file whose last probe time is smallest, that is, the one unprobed for longest,
       * among files with more than minSize tuples. Sets fileIdx to that file and returns its time.
       * If no file qualifies, fileIdx becomes -1 and 999999999 is returned. Returns -1 for
       * partitions that are not frozen.
       */
      public int getLongestProbeTime(int minSize)
      {
        if (state == IS_FROZEN)
        {
          int idx = -1;
          int longestTime = 999999999;

          //Determine the index of the file with the longest probing time
          for (int i = 0; i < probeTimes.size(); i++)
          {
            int probeTime = probeTimes.get(i).intValue();
            if (probeTime < longestTime)
            {
              int partSize;
              if (i == flushTimes.size() - 1)
                partSize = currentPartitionSize;
              else
                partSize = partitionSizes.get(i).intValue();

              if (partSize > minSize)
              {
                longestTime = probeTime;
                idx = i;
              }
            } 
          } //end for

          fileIdx = idx;
          return longestTime;
        }

        return -1;
      }
      
	  /**
	   * Drops the file lists and the output handle without touching disk. clear() deletes the
	   * files first.
	   */
	  public void init()
	  {
	    numTuples = 0;
		outputCounter = 0;
		state = IS_EXPANDING;
		numFlushes = 0;
		currentPartitionSize = 0;
		fileNames = new ArrayList<String>();
		flushTimes = new ArrayList<Integer>();
		probeTimes = new ArrayList<Integer>();
	    partitionSizes = new ArrayList<Integer>();
		outputFile = null;
		outputPage = null;
	  }
	  
	  //Delete the files and clear the partition of data
	  public void clear()
	  {
       //Delete the files in this partition
        for (int i = 0; i < fileNames.size(); i++)
        {
          String fileName = fileNames.get(i);
          FileManager.deleteFile(fileName);
        }

        init();
	  }
	  
      /**
       * Writes any partial page, closes the file and records the size of the file that was open.
       * Returns 0 when no file is open, so calling it twice is harmless.
       */
      public int close() throws IOException
      {
        if (outputFile != null)
        {
          if (outputPage != null)
            outputPage.write(outputFile);
          FileManager.closeFile(outputFile);
          partitionSizes.add(new Integer(currentPartitionSize));
          outputFile = null;
          // Example: with BLOCKING_FACTOR 10 and 3 tuples added since the last full page,
          // outputCounter is 6 and 10 - 1 - 6 = 3 is returned.
          return (BLOCKING_FACTOR - 1 - outputCounter); //return number of padded blocks  
        }
        else
          return 0;
      }
      
	  /**
	   * Appends a tuple to a frozen partition's open file. Returns BLOCKING_FACTOR when the page
	   * filled and was written, 0 otherwise.
	   */
	  public int addTupleToOutputPage(Tuple t) throws IOException
	  {
	    outputPage.addTuple(t);
	    currentPartitionSize++;
	    
	    // Post-decrement compares the old value, so with a reset value of BLOCKING_FACTOR - 1 the
	    // page is written on every BLOCKING_FACTOR-th tuple.
	    if (outputCounter-- == 0)
	    {
	      outputCounter = BLOCKING_FACTOR - 1;
		  outputPage.flush(outputFile);
		  return BLOCKING_FACTOR;
	    }
	 
	    return 0;  //no pages asynchronously written to disk
	  }
	  
      public String toString()
      {
        return "Tuples: " + numTuples;
      }
      
      //Closes current open file and start writing to a new file
      public boolean createNewOutputFile(int source, int timestamp) throws IOException
      {
        // Requires an earlier flush to have opened a file. That flush also added the flushTimes
        // entry read below.
        if (outputFile == null)   //must have at least one file already open
          return false;
            
        // close() must run first so the finished file's size is appended before
        // currentPartitionSize is reset.
        close();
          
        String fileName = FileManager.createTempFileName(source + "_" + partitionNum + "_" + numFlushes);
        numFlushes++;
          
        //The new file starts with the flush time of the previous file
        int prevFlushTime = flushTimes.get(flushTimes.size() - 1).intValue();
        flushTimes.add(new Integer(prevFlushTime));
        outputFile = FileManager.openOutputFile(fileName);
        outputPage = new Page(BLOCKING_FACTOR, schemas[source]);
        fileNames.add(fileName); 
        currentPartitionSize = 0;

        return true;
      }
    }
    
    public DualHashTable(int maxsize, int numPart, int bfr, Relation left, Relation right, EquiJoinPredicate p, boolean earlyDelete)
    {
    	this(maxsize, numPart, bfr, left, right, p, earlyDelete, 1.0);
    }
    
    /**
     * scale sizes the bucket count relative to maxsize. The overflow test still uses maxsize
     * itself.
     */
    public DualHashTable(int maxsize, int numPart, int bfr, Relation left, Relation right, EquiJoinPredicate p, boolean earlyDelete, double scale)
    {
      NUM_PARTITIONS = numPart;
      MAX_SIZE = maxsize;
      BLOCKING_FACTOR = bfr;
      NUM_BUCKETS = (int)(MAX_SIZE * scale);
      // Example: the test driver's 250 buckets over 11 partitions give 250 / 11 = 22 before
      // HashFunc.nextPrime is applied.
      PARTITION_SIZE = NUM_BUCKETS / NUM_PARTITIONS;
      if (PARTITION_SIZE <= 1)
        PARTITION_SIZE = 1;  //table must have at least one bucket
      else
        PARTITION_SIZE = HashFunc.nextPrime(PARTITION_SIZE);
      // Recomputed so that every partition has exactly PARTITION_SIZE buckets and bucket /
      // PARTITION_SIZE maps to a valid partition.
      NUM_BUCKETS = PARTITION_SIZE * NUM_PARTITIONS;
      if (NUM_BUCKETS > 100000)  //safety precaution, keeping whole partitions
      {
        PARTITION_SIZE = 100000 / NUM_PARTITIONS;
        NUM_BUCKETS = PARTITION_SIZE * NUM_PARTITIONS;
      }
      
      //Store join predicate info for quick access later on.
      schemas = new Relation[2];
      schemas[0] = left;
      schemas[1] = right;
      predicates = new EquiJoinPredicate[2];
      predicates[0] = p;
      // predicates[s] compares a tuple from side s as its first argument, which is the order probe
      // uses.
      predicates[1] = p.inversePredicate(); //for symmetry
      keyType = p.getKeyType();
      joinAttrLocs = new int[2][];
      joinAttrLocs[0] = p.getRelation1Locs();   //left key location
      joinAttrLocs[1] = p.getRelation2Locs();   //right key location
      exps = new ArrayList[2];
      exps[0] = p.getExps1();
      exps[1] = p.getExps2();
      numJoinAttrs = p.getNumAttr();
      EARLY_PURGE = earlyDelete;

      //Initialize tables
  	  buckets = new Object[2 * NUM_BUCKETS];
  	  Arrays.fill(buckets, null);
      isArray = new boolean[2 * NUM_BUCKETS];
      Arrays.fill(isArray, false);
      
      //Set tuple counts
      tupleCount = new int[2];
      tupleCount[0] = 0;
      tupleCount[1] = 0;
      
      // Left partition i is at index i and its right partner at NUM_PARTITIONS + i. Both share the
      // same partition number.
      partitions = new PartitionInfo[2 * NUM_PARTITIONS];
      for (int i = 0; i < NUM_PARTITIONS; i++)
      {
        //Set partition boundaries
        int startIndex = i * PARTITION_SIZE;
        int endIndex = (i+1) * PARTITION_SIZE - 1;
        
        //Initialize left partitions
        partitions[i] = new PartitionInfo(i, startIndex, endIndex);  

        //Initialize right partitions
        partitions[NUM_PARTITIONS+i] = new PartitionInfo(i, NUM_BUCKETS+startIndex, NUM_BUCKETS+endIndex);  
      }

      //Set statistics
      tuplesDiscarded = 0;
      insertsAvoided = 0;

      //Set input finished
      leftInputFinished = false;
      rightInputFinished = false;
    }
    
    //Inserts a tuple into the table
    //Received value on source being inserted (0 for left, 1 for right)
    //Returns the number of tuples pages that are flushed asynchronously to disk
    public int insert(Tuple t, int source, boolean probeMatched) throws IOException
    { 
      //Get the location of where to insert the value
      int bucket = getTupleLocation(t, source);
      int index = source * NUM_BUCKETS + bucket;
      // Derived from the relative bucket, not index, so a key maps to the same partition number on
      // both sides. The discard checks below rely on this.
      int partIndex = (bucket / PARTITION_SIZE);  //partition where the tuple was hashed to
      int partitionIndex = source * NUM_PARTITIONS + partIndex;  //partition index including source information 
    
      //Check if tuple can simply be thrown away
      if ((source == 1 && EARLY_PURGE && probeMatched) ||
    	    (source == 1 && leftInputFinished && partitions[partIndex].numFlushes == 0) ||
    	    (source == 0 && rightInputFinished && partitions[NUM_PARTITIONS + partIndex].numFlushes == 0))
      {
        insertsAvoided++;
    	return 0;  //don't insert new tuple in hash table at this time
      }  

      //Special case when partition is frozen into a single file
      if (partitions[partitionIndex].state == IS_FROZEN)
        return partitions[partitionIndex].addTupleToOutputPage(t);
          
      //Place the new tuple into the table
      if (buckets[index] == null)  //empty bucket
        buckets[index] = t;
      else if (isArray[index] == true)  //tuple array exists already
      {
        ArrayList a = (ArrayList)buckets[index];
        a.add(t);
      }
      else  //bucket has a single tuple that is replaced with an array list containing the two tuples
      {
        Tuple oldTuple = (Tuple)buckets[index];  //grab old tuple before replacing with array list 
        ArrayList<Tuple> list = new ArrayList<Tuple>(DEFAULT_LIST_SIZE);  //only allocate memory for collisions
        list.add(oldTuple);  
        list.add(t);
        buckets[index] = list;
        isArray[index] = true;
      }
    
      //Update the tuple counts
      tupleCount[source]++;
      partitions[partitionIndex].numTuples++;
      
      return 0;
    }
    
    /**
     * True once both sides together hold more than MAX_SIZE tuples in memory.
     */
    public boolean hasOverflow()
    {
      if (tupleCount[0] + tupleCount[1] > MAX_SIZE)
        return true;
      else
        return false;
    }
    
    //Probes the table with the given probeTuple on probeSource
    //Returns the list of tuples that match the probeTuple on the join attributes
    public ArrayList<Tuple> probe(Tuple probeTuple, int probeSource) throws IOException
    {
      //Get the location of where to probe the value
      int bucket = getTupleLocation(probeTuple, probeSource);
      int otherSource = (probeSource + 1) % 2;  //index of store to be probed
      int index = otherSource * NUM_BUCKETS + bucket;
      int partitionIndex = otherSource * NUM_PARTITIONS + (bucket / PARTITION_SIZE);
      
      //If partition is frozen, then defer probing
      if (partitions[partitionIndex].state == IS_FROZEN)
    	return null;
      
      // Chooses the predicate whose first argument comes from the side being probed.
      EquiJoinPredicate joinPred = predicates[otherSource];
      ArrayList<Tuple> matches = null;  //matches on the source being probed

      //Case 0: Bucket is empty, so simply return null
      if (buckets[index] == null)  
    	return null;

      //Case 1: Bucket has an array of tuples that need to be searched sequentially
      if (isArray[index])
      {
        //Traverse the array list for join matches
        ArrayList a = (ArrayList)buckets[index];
        matches = new ArrayList<Tuple>(a.size());
  
        for (int i = 0; i < a.size(); i++)
        {
          Tuple otherTuple = (Tuple)a.get(i);

          if (joinPred.isEqual(otherTuple, probeTuple)) 
          {
            matches.add(otherTuple);  //add single tuple to the results array list

            //Special case - delete tuple if EARLY_PURGE is ON and the probeTuple is from the left table
            if (EARLY_PURGE && probeSource == 0)
            {
              // Steps back so the element shifted into slot i is not skipped.
              a.remove(i);
              i--;
              tuplesDiscarded++;
              tupleCount[otherSource]--;
              partitions[partitionIndex].numTuples--;
            }
          }
        }

        // An empty result is returned as null, never as an empty list.
        if (matches.size() == 0)
          return null;
        else
          return matches;
      } 

      //Case 2: Bucket has a single tuple - see if it joins
      else if (joinPred.isEqual((Tuple)buckets[index], probeTuple))  //join matches
      {
        matches = new ArrayList<Tuple>(1);
        matches.add((Tuple)buckets[index]);

        //Special case - delete tuple if EARLY_PURGE is ON and the probeTuple is from the left table
        if (EARLY_PURGE && probeSource == 0)
        {
          // isArray is already false for a single-tuple bucket, so only the slot is cleared.
          buckets[index] = null;
          tuplesDiscarded++;
          tupleCount[otherSource]--;
          partitions[partitionIndex].numTuples--;
        }

        return matches;
      }
      else   //the single tuple in the bucket did not join
        return null;
    }
    
    /**
     * Plain, unsorted flush with departTS off.
     */
    public void flush(int source, int partitionIndex, int newState, int timestamp) throws IOException
    {
      //The false argument means don't flush in sorted order
      flush(source, partitionIndex, newState, timestamp, false, null, false);
    }
    
	//Flushes all tuples in a partition to disk.  A new file is opened if the partition is expanding,
    //otherwise the partition's open file handle is used.
    //In addition, it also
    //updates the flush times and other statistics for the partitions
    //newState is either IS_EXPANDING or IS_FROZEN
    //timestamp is the current timestamp time
    public void flush(int source, int partitionIndex, int newState, int timestamp, boolean flushSorted, SortComparator sorter, boolean departTS) throws IOException{
      String fileName = "";
	  PartitionInfo partInfo = partitions[source * NUM_PARTITIONS + partitionIndex];
	  BufferedOutputStream out;

	  if (partInfo.state == IS_EXPANDING)
	  {
		fileName = FileManager.createTempFileName(source + "_" + partitionIndex + "_" + partInfo.numFlushes);
		out = FileManager.openOutputFile(fileName);
		partInfo.outputCounter = BLOCKING_FACTOR - 1;
		partInfo.fileNames.add(fileName);
	  }
	  else  //already frozen
	  {
		out = partInfo.outputFile;
	  }
	  
	  int startBucketIndex = partInfo.startIndex;
	  int endBucketIndex = partInfo.endIndex;
	  // Captured before the buckets are emptied, because it drives all of the count updates below.
	  int flushedTuples = partInfo.numTuples;
	  
	  //Write out all tuples in the partition to disk.  (Note: cannot write out one page at time since tuples are flushed in mem page size chunks.	
	  
	  if (flushSorted)  //sort tuples before writing to disk
	  {
      // Sized from numTuples, so that counter must match the tuples actually in the partition's
      // buckets.
      Tuple[] buffer = new Tuple[partInfo.numTuples];
      int count = 0;

      //Grab all tuples in the partition
		  for (int i=startBucketIndex; i <= endBucketIndex; i++)
		  {
		    if (buckets[i] != null)
		    {
		      //Check if ArrayList exists
			  if (isArray[i])  
			  {
			    ArrayList a = (ArrayList)buckets[i];
			    for (int j = 0; j < a.size(); j++)
			    {
			      buffer[count++] = (Tuple)a.get(j);
          }
        }
        else  
          buffer[count++] = (Tuple)buckets[i];
          
        buckets[i] = null;
        isArray[i] = false;
      }
    }
      
      //Sort the tuple array and write out to disk
      Arrays.sort(buffer, 0, count, sorter);
      for (int i = 0; i < count; i++)
        buffer[i].write(out);
    }
    else if (!departTS)  //normal flush operation
	  {
		for (int i=startBucketIndex; i <= endBucketIndex; i++)
		{
		  if (buckets[i] != null)
		  {
		    //Check if ArrayList exists
			if (isArray[i])  
			{
			  ArrayList a = (ArrayList)buckets[i];
			  for (int j = 0; j < a.size(); j++)
			  {
			    ((Tuple)a.get(j)).write(out);
              }
            }
			else  
			  ((Tuple)buckets[i]).write(out);
		    
		    buckets[i] = null;
		    isArray[i] = false;
          }
        }
      }
	  
	  //Close the output file if state is expanding
	  if (newState == IS_EXPANDING)
	  {
	    FileManager.closeFile(out);
	  }
	  else
	    partInfo.outputFile = out;
	  
	  // Tuples now on disk stop counting toward memory use and toward hasOverflow.
	  tupleCount[source] -= flushedTuples;
      partInfo.numTuples -= flushedTuples;
      partInfo.state = newState;
      partInfo.numFlushes++;
      partInfo.currentPartitionSize += flushedTuples;
      partInfo.outputPage = new Page(BLOCKING_FACTOR, schemas[source]);
      
      // One flush time and one probe time are added per flush. getLongestProbeTime indexes files
      // by these lists.
      partInfo.flushTimes.add(new Integer(timestamp));
      partInfo.probeTimes.add(new Integer(timestamp));
 	}
    
    //Flushes all non-empty partitions that have the provided state
    //Returns the total number of dummy tuples written to disk for padding
    public int close(int state, int timestamp) throws IOException
    {
      // For partitions in the given state on both sides: rebuilding partitions first flush their
      // memory tuples to the open file, then every matching partition closes its file. Returns the
      // sum of the close() results.
      int total = 0;
      
      for (int i=0; i < NUM_PARTITIONS; i++)
      {
        if (partitions[i].state == state)
        {
          if (partitions[i].state == IS_REBUILDING)
            flush(0, i, IS_REBUILDING, timestamp);  //flushes partition to disk
          total += partitions[i].close();  //closes outputfile if open
        }
        
        if (partitions[i+NUM_PARTITIONS].state == state)
        {
          if (partitions[i+NUM_PARTITIONS].state == IS_REBUILDING)
            flush(1, i, IS_REBUILDING, timestamp);
          total += partitions[i+NUM_PARTITIONS].close();
        }
      }
      
      return total;
    }
    
    //Empties the data structure 
    //Note: does not delete the files on disk linked to the partitions
    public void empty()
    {
  	  // Partition counters, states and files are left unchanged.
  	  Arrays.fill(buckets, null);
  	  Arrays.fill(isArray, false);
      
      //Reset tuple counts
      tupleCount[0] = 0;
      tupleCount[1] = 0;
    }
    
    //Deletes all files in every partition and resets the partition information for both left and right sides
    public void clear() throws IOException
    {
      for (int i=0; i < 2*NUM_PARTITIONS; i++)
	    partitions[i].clear();
    }
    
    //Clears data structure for only the given partition
    public void clear(int source, int partitionIndex) throws IOException
    {
      PartitionInfo part = partitions[source * NUM_PARTITIONS + partitionIndex];
      Arrays.fill(buckets, part.startIndex, part.endIndex + 1, null);
      Arrays.fill(isArray, part.startIndex, part.endIndex + 1, false);
      
      //Update tuple counts
      tupleCount[source] -= part.numTuples;
      
      // tupleCount was reduced above using numTuples, which part.clear() resets to 0, so the order
      // matters.
      part.clear();
    }
    
    public String toString()
    {
      String st = "";
      st += "Max_size: " + MAX_SIZE + " Partition size: " + PARTITION_SIZE + " Table Size: " + NUM_BUCKETS + "\n";

      st += "Left table: \n";
      
      for (int i = 0; i < NUM_BUCKETS; i++)
      {
        if (buckets[i] != null)
          st += "Bucket " + i + ": " + buckets[i].toString() + "\n";
        else
          st += "Bucket " + i + ": (empty)\n";
      }
      
      st += "Right table: \n";
      
      for (int i = 0; i < NUM_BUCKETS; i++)
      {
        int idx = NUM_BUCKETS + i;
        if (buckets[idx] != null)
          st += "Bucket " + i + ": " + buckets[idx].toString() + "\n";
        else
          st += "Bucket " + i + ": (empty)\n";
      }
      
      st += "\nTable Statistics:\n";
      for (int i=0; i < NUM_PARTITIONS; i++)
      {
        st += "Partition: " + i + "\t" + partitions[i].toString() + "\t" +
          partitions[NUM_PARTITIONS+i].toString() + "\n";
      }
      
      st += "\nTotal Left Tuples (memory): " + tupleCount[0] + "\n";
      st += "Total Right Tuples (memory): " + tupleCount[1] + "\n";
      
      return st;
    }
    
    public String printTupleCounts()
    {
      String st = "";
      st += "\nTotal Left Tuples (memory): " + tupleCount[0] + "\n";
      st += "Total Right Tuples (memory): " + tupleCount[1] + "\n";

      return st;
    }
    
    //Returns true if the left side is smaller than or equal to the right side
    public boolean leftSmaller()
    {
      if (tupleCount[0] <= tupleCount[1])
        return true;
      else
        return false;
    }
    
    //Returns the array of all partition information
    public PartitionInfo[] getPartitionInfo() { return partitions; }
    
    //Returns the number of tuples for the given store in this hash table
    public int getTupleCount(int source) { return tupleCount[source]; }
   
    //Returns number of tuples in the partition
    public int getPartitionTupleCount(int source, int partIndex) { return partitions[source * NUM_PARTITIONS + partIndex].numTuples; }
    
    //Returns the state for the partition
    public int getPartitionState(int source, int partIndex){ return partitions[source * NUM_PARTITIONS + partIndex].state; }
    
    /**
     * Changes only the flag. No file is opened or closed here.
     */
    public void setPartitionState(int source, int partIndex, int state) 
    { 
    	partitions[source * NUM_PARTITIONS + partIndex].state = state;
    }
    
    //Returns the names of the file or files for the given partition
    public ArrayList<String> getPartitionFileNames(int source, int partIndex) { return partitions[source * NUM_PARTITIONS + partIndex].fileNames; }
    
    public void addPartitionFileNames(int source, int partIndex, String fname) { partitions[source * NUM_PARTITIONS + partIndex].fileNames.add(fname); }

    //Returns the ArrayList of flush times for the partition
    public ArrayList<Integer> getPartitionFlushTimes(int source, int partIndex) { return partitions[source * NUM_PARTITIONS + partIndex].flushTimes; }
    
    //Returns the ArrayList of last probe times for partition files
    public ArrayList<Integer> getPartitionProbeTimes(int source, int partIndex) { return partitions[source * NUM_PARTITIONS + partIndex].probeTimes; }
    
    //Returns all the tuples in the partition
    public ArrayList<Tuple> getPartitionTuples(int source, int partIndex)
    {
      PartitionInfo part = partitions[source * NUM_PARTITIONS + partIndex];
      ArrayList<Tuple> res = new ArrayList<Tuple>(part.numTuples);
      
      // The bounds are absolute, so the same loop serves both sides.
      for (int i = part.startIndex; i <= part.endIndex; i++)
      {
        if (buckets[i] != null)  //collect all tuples in this bucket
        {
          if (isArray[i] == true)  //collect all tuples in the array
            res.addAll((ArrayList<Tuple>)buckets[i]);
          else  //simply add the tuple to the results list
            res.add((Tuple)buckets[i]);
        }
      }
      
      return res;
    }

    //Returns true if the partition on the other side that the tuple from source hashes to has been flushed to disk
    public boolean isPartnerFlushed(Tuple t, int source)
    {
      int partIndex = getTupleLocation(t, source) / PARTITION_SIZE;
      return partitions[((source + 1) % 2) * NUM_PARTITIONS + partIndex].numFlushes > 0;
    }

    public void setLeftInputFinished(boolean b) { leftInputFinished = b; }
    public void setRightInputFinished(boolean b) { rightInputFinished = b; }
    public int getNumFiles(int source, int partIndex){ return partitions[source * NUM_PARTITIONS + partIndex].getNumFiles(); }
    
    //Clears all the tuples in the right table where there are no corresponding partners on the left table
    //which have ever been flushed to disk. This method should only be called after left tuples have finished
    //streaming into the system
    public int clearLeftFinished() throws IOException
    {
      // Once left input is finished, a right partition whose left partner never reached disk
      // cannot meet any further left tuple, so its memory tuples are dropped. Returns how many
      // were dropped. Every left partition's open file is closed as well.
      int tuplesRemoved = 0;
      
      for (int i = 0; i < NUM_PARTITIONS; i++)
      {
        PartitionInfo rightPartInfo = partitions[NUM_PARTITIONS + i];
        
        // A right partition with files of its own is kept, because those files still join with the
        // dropped tuples' side.
        if (rightPartInfo.numFlushes == 0 && partitions[i].numFlushes == 0)
        {
          tuplesRemoved += rightPartInfo.numTuples;
          Arrays.fill(buckets, rightPartInfo.startIndex, rightPartInfo.endIndex + 1, null);
          Arrays.fill(isArray, rightPartInfo.startIndex, rightPartInfo.endIndex + 1, false);
          
          //Clear partition info
          partitions[NUM_PARTITIONS + i].clear();
        }
        
        //Close left partitions
        partitions[i].close();
      }
      
      //Update tuple counts
      tupleCount[1] -= tuplesRemoved;
      
      return tuplesRemoved;
      
    }
    
    //Clears all the tuples in the left table where there are no corresponding partners on the right table
    //which have ever been flushed to disk. This method should only be called after right tuples have finished
    //streaming into the system
    public int clearRightFinished() throws IOException
    {
      int tuplesRemoved = 0;

      for (int i = 0; i < NUM_PARTITIONS; i++)
      {
        PartitionInfo leftPartInfo = partitions[i];

        // Mirror of clearLeftFinished with the sides swapped.
        if (leftPartInfo.numFlushes == 0 && partitions[NUM_PARTITIONS + i].numFlushes == 0)
        {
          tuplesRemoved += leftPartInfo.numTuples;
          Arrays.fill(buckets, leftPartInfo.startIndex, leftPartInfo.endIndex + 1, null);
          Arrays.fill(isArray, leftPartInfo.startIndex, leftPartInfo.endIndex + 1, false);

          //Clear partition info
          partitions[i].clear();
        }

        //Close right partitions
        partitions[i + NUM_PARTITIONS].close();
      }

      //Update tuple counts
      tupleCount[0] -= tuplesRemoved;

      return tuplesRemoved;
    }
    
    public int getTuplesDiscarded() { return tuplesDiscarded; }
    public int getInsertsAvoided() { return insertsAvoided; }

    //Computes the corresponding bucket location for the given tuple on the given source
    private int getTupleLocation(Tuple t, int source)
    {
      // Returns a bucket relative to one side, in [0, NUM_BUCKETS). Both sides must hash equal
      // keys to the same bucket for probe to find matches.
      int [] currentIdx = joinAttrLocs[source];
      ArrayList<Expression> exp = exps[source];
  	
      if (keyType == 1)
      {
        //Avoid costly object creation by treating as a single integer
        if (t.isNull(currentIdx[0]))
          return 0;
  	    
        // A null key always lands in bucket 0, so all null-key tuples share that bucket.
        long key = t.getLong(currentIdx[0]);
	    // Example: key 1234 with 242 buckets gives 1234 % 242 = 24, and key -1234 gives 24 too.
	    return (int)Math.abs(key % NUM_BUCKETS);
      }
      else if (keyType == 2)
      {
  		//Avoid costly object creation by treating as a single string
        if (t.isNull(currentIdx[0]))
          return 0;
  		    
        String key = t.getString(currentIdx[0]);
  	    // String keys use HashFunc.hash directly, which avoids building a value array.
  	    return HashFunc.hash(key, NUM_BUCKETS);
  	  }
  	  else
  	  {
        Object [] vals = new Object[numJoinAttrs];
        //Evaluate any expressions for the join key before hashing if present
        if (exp != null)
        {
          for (int k=0; k < numJoinAttrs; k++)
          {
            Object val = exp.get(k).evaluate(t);
    	    
            if (val instanceof String)
            {
              //Strip trailing spaces
              String str = (String)val;
              // Trailing spaces are removed so padded and unpadded strings hash to the same
              // bucket. This happens only when join expressions are present.
              while(str.length() > 0 && str.charAt(str.length()-1) == ' ')
                str = str.substring(0,str.length()-1);
              val = str;
            }
    	    
            vals[k] = val;
          }
        }
        else
        {
          for (int k=0; k < numJoinAttrs; k++)
          {
            vals[k] = t.getObject(currentIdx[k]);
          }
        }
  	      
        //Get the hash location for this tuple
        return HashFunc.hash(vals, NUM_BUCKETS);
      }
    }
    
  //test driver
  public static void main(String[] args) throws java.io.IOException
  {
  	// Test driver: inserts 200 tuples alternating left and right with keys 1 to 50, then probes
  	// keys 1 to 10 from each side.
  	int NUM_PARTITIONS = 11;
    int MAX_SIZE = 250;
    int BLOCKING_FACTOR = 10;
  	long seed = System.currentTimeMillis();
  	Random generator = new Random(seed);
  	
  	//Create relations needed by the test driver
  	Relation rLeft = new Relation(new Attribute[] { new Attribute("key", Attribute.TYPE_STRING, 0),
    												new Attribute("name", Attribute.TYPE_STRING, 35)});
    
    Relation rRight = new Relation(new Attribute[] { new Attribute("value", Attribute.TYPE_STRING, 20),
                                                     new Attribute("vkey", Attribute.TYPE_STRING, 0) } );
  	
    // The left key is at location 0 (default int array) and the right key at location 1.
    EquiJoinPredicate p = new EquiJoinPredicate(new int[1], new int[]{1}, EquiJoinPredicate.INT_KEY);
    
    //Populate the hash table
  	DualHashTable H = new DualHashTable(MAX_SIZE, NUM_PARTITIONS, BLOCKING_FACTOR, rLeft, rRight, p, false);
  	for (int i=0; i < 200; i++)
  	{
  	  int key = generator.nextInt(50) + 1;
  	  ArrayList<String> v = new ArrayList<String>();
  	  String st = key + "";
  	  Tuple t;
  	  
  	  if (i % 2 == 0)
  	  {
        v.add(st);
        v.add("Test" + st);
        t = new TupleTS(v.toArray(), rLeft, i);
  	  }
  	  else
  	  {
  	    v.add("Value" + st);
        v.add(st);
        t = new TupleTS(v.toArray(), rRight, i);
  	  }
  	  
  	  H.insert(t, i % 2, false);
      
      if (H.hasOverflow())
        System.out.println("Insert failed.  Key: " + key);
  	}
  	
  	//Test a few probes
  	System.out.println("Hash table:\n" + H);
  	System.out.println("\nProbing left table...");
  	
  	for (int i=1; i <= 10; i++)
  	{
  	  int key = i;
      ArrayList<String> v = new ArrayList<String>();
      String st = key + "";
  	  v.add("ValueProbe" + st);
      v.add(st);
      TupleTS t = new TupleTS(v.toArray(), rRight, 200 + i);
      // A probe from source 1 searches the left side.
      ArrayList<Tuple> resultList = H.probe(t, 1);
      
      if (resultList != null)
        System.out.println("Probe for key on left: " + t.getInt(1) + " found # tuples: " + resultList.size());
      else
      	System.out.println("Probe for key on left: " + t.getInt(1) + " found # tuples: 0");
    }
  	
  	System.out.println("\nProbing right table...");
  	
  	for (int i=1; i <= 10; i++)
  	{
  	  int key = i;
      ArrayList<String> v = new ArrayList<String>();
      String st = key + "";
  	  v.add(st);
  	  v.add("Test" + st);
      TupleTS t = new TupleTS(v.toArray(), rLeft, 200 + i);
      ArrayList<Tuple> resultList = H.probe(t, 0);
      
      if (resultList != null)  //found a bucket on specified source
        System.out.println("Probe for key on right: " + t.getInt(0) + " found # tuples: " + resultList.size());
      else  //bucket is empty on specified source
      	System.out.println("Probe for key on right: " + t.getInt(0) + " found # tuples: 0");
    }
  }
  
  /**
   * Returns left tuples with a timestamp above 0 that are still in memory, only from partitions
   * never flushed. The buckets must hold TupleTS objects or the casts fail.
   */
  public ArrayList<Tuple> getNonJoinedLeft()
  {
    ArrayList<Tuple> res = new ArrayList<Tuple>();
    
    for (int i = 0; i < NUM_PARTITIONS; i++)
    {
      PartitionInfo leftPartInfo = partitions[i];
      // Partitions with files are skipped, since their tuples may still join with tuples on disk.
      if (leftPartInfo.numFlushes == 0)
      {
 	    for (int j = leftPartInfo.startIndex; j <= leftPartInfo.endIndex; j++)
    	{
          if (buckets[j] != null)  //check if this bucket has any unprobed tuples
          {
            if (isArray[j] == true)  //check if bucket is an array
            {
              ArrayList<Tuple> a = (ArrayList<Tuple>)buckets[j];
              for (int k = 0; k < a.size(); k++)
              {
                TupleTS t = (TupleTS)a.get(k);
                // Only tuples with a timestamp above 0 are returned.
                if (t.getTimestamp() > 0)
                  res.add(t);
              }
            }
            else
            {
              TupleTS t = (TupleTS)buckets[j];
              if (t.getTimestamp() > 0)
                res.add(t);
            }
          }
        }
      }
    }
    
    return res;
  }
  
  //Returns the list of probing tuples on the right side that were never processed
  //NEED TO ADD CHECKING TO ONLY ADD ONES THAT HAVE NO MATCHES FROM LEFT SIDE
  //(i.e., these would have been partially processed in left phase)
  public ArrayList<Tuple> getNonJoinedRight()
  {
	ArrayList<Tuple> res = new ArrayList<Tuple>();

    for (int i = 0; i < NUM_PARTITIONS; i++)				// for each partition, 
    {
      PartitionInfo rightPartInfo = partitions[i + NUM_PARTITIONS];
      // Same rule as the left side: only right partitions that never flushed are scanned.
      if (rightPartInfo.numFlushes == 0)
      {
 	    for (int j = rightPartInfo.startIndex; j <= rightPartInfo.endIndex; j++)
    	{
          if (buckets[j] != null)
          {
            if (isArray[j] == true)  //this bucket has an array of tuples
            {
        	  ArrayList<Tuple> a = (ArrayList<Tuple>)buckets[j];
        	  for (int k = 0; k < a.size(); k++)
        	  {
        	    TupleTS t = (TupleTS)a.get(k);
        	    if (t.getTimestamp() > 0)
        	      res.add(t);
          	  }
            }
            else
            {
        	  TupleTS t = (TupleTS)buckets[j];
        	  if (t.getTimestamp() > 0)
        	    res.add(t);
            }
          }
        }
      }
    }
    
    return res;
  }
}
