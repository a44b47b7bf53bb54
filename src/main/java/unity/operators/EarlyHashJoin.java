package unity.operators;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

import unity.io.FileManager;
import unity.jdbc.UnityDriver;
import unity.predicates.EquiJoinPredicate;
import unity.relational.Relation;
import unity.relational.Tuple;
import unity.relational.TupleTS;

/**
 * This class implements the Early Hash Join algorithm, which produces join
 * results while both inputs are still being read.
 */
public class EarlyHashJoin extends Operator {
	
  private static final long serialVersionUID = 1;

  private DualHashTable hashTable;
  private int numPartitions;
  /**
   * Upper bound used as "no flush yet" and as the starting minimum when searching.
   */
  private static int MAX_INT = 999999999;
  private static int MIN_FLUSH_SIZE = 500; // min number of tuples in a partition at flush time
  private boolean useBGProcess;
  private static int END_LEFT_TIME_NO_RIGHT_INPUT = 1;
  private static int TIME_NO_INPUT = 1;
  private static int TIME_NO_RIGHT_INPUT = 1;
  private static int MIN_BG_PART_SIZE = 500; // min size for a partition to be considered for background proc
  private static int MIN_TIME_DIFF_PROBE = 50000;
  private long lastSRead = 0;
  private int BGJoinResults;
  private int BGIOs;

  private EquiJoinPredicate predicate;
  private Relation [] schemas;
  private boolean isMNJoin;
  private boolean usingTupleTS;
  private boolean isLeftOuterJoin;
  private boolean isRightOuterJoin;
  private Tuple nullLeftTuple;
  private Tuple nullRightTuple;

  private boolean bufferedInput[];
  private boolean bothInputsBuffered;

  private int leftSampleRate; //how many tuples to read from left for each right tuple read
  private int rightSampleRate; //how many tuples to read from right for each left tuple read

  private int leftSampleRatePhase1; //how many tuples to read from left during phase 1
  private int rightSampleRatePhase1; //how many tuples to read from right during phase 1

  private int leftSampleRatePhase2; //how many tuples to read from left during phase 2 and 3
  private int rightSampleRatePhase2; //how many tuples to read from right during phase 2 and 3

  private boolean inPhaseOne; //are we in Phase1, that is has any tuples been flushed yet?
  
  private Tuple currentTuple;
  private int currentInput; //left or right child operator which is supplying input
  private boolean endLeft;
  private boolean endRight;
  private int timestamp;
  private int leftReadCounter; 
  private int rightReadCounter; 

  private boolean processingProbe; //Are we in the step returning probe results?
  private boolean processingInput; //Are we in the input processing phase?
  private boolean BGThreadActive; //Is the background thread currently processing?
  private int BGPartitionIndex; //The index of partition the BG thread is processing (only relevant if BGThreadActive = true)
  private List<Tuple> BGresults;
  private ArrayList<Tuple> probeMatches;
  private int currentProbeIndex;
  private boolean firstCleanupPass; //Cleanup pass one or two?
  private int currentPartitionIndex; //The index of the partition we're currently working on in a cleanup phase
  private int partitionFileIndex; //Which file within the current partition?
  private boolean processingProbeInput;
  private BufferedInputStream probeFile;
  private boolean processingTimestampProbe;
  private int leftPartitionFlushTS;
  private int rightPartitionFlushTS;
  private int lastRightProbe;
  private int ioCounter;
  private int partCleanup[];
  private double tableScaleFactor;
  private boolean probeRightTable;
  
  /**
   * Constructor. Initializes the operator to take input from the operators in.
   * in[0] is the left input relation, in[1] is the right input relation
   */
  public EarlyHashJoin(Operator [] in, EquiJoinPredicate equiPredicate, int bsize, int bfr, 
		                   int numpart, boolean MNJoin, boolean useBGProcess){
    // Defaults are one tuple from each side per turn in both phases, a scale of 1, and no outer
    // join.
    this(in, equiPredicate, bsize, bfr, numpart, MNJoin, 1, 1, 1, 1, useBGProcess, 1, false, false);
  }//EarlyHashJoin()


  public EarlyHashJoin(Operator [] in, EquiJoinPredicate equiPredicate, int bsize, int bfr,
                        int numpart, boolean MNJoin, int numLeftRead1, int numRightRead1, 
                        int numLeftRead2, int numRightRead2, boolean useBGProcess,
                        double scale, boolean leftJoin, boolean rightJoin) {
	 super(in, bfr, bsize);
    numPartitions = numpart;
    isMNJoin = MNJoin;
    predicate = equiPredicate;
    leftSampleRatePhase1 = numLeftRead1;
    rightSampleRatePhase1 = numRightRead1;
    leftSampleRatePhase2 = numLeftRead2;
    rightSampleRatePhase2 = numRightRead2;
    leftSampleRate = numLeftRead1;
    rightSampleRate = numRightRead1;
    this.useBGProcess = useBGProcess;	 
    this.tableScaleFactor = scale;
    this.isLeftOuterJoin = leftJoin;
    this.isRightOuterJoin = rightJoin;
    // Timestamps are needed for M-N joins, to avoid duplicate pairs, and for left outer joins, to
    // find left tuples that never matched.
    this.usingTupleTS = (isMNJoin || isLeftOuterJoin);
     
    schemas = new Relation[2];
    schemas[0] = input[0].getOutputRelation();
	 schemas[1] = input[1].getOutputRelation();

    //Set the output schema
    Relation out = new Relation(schemas[0]);
    out.mergeRelation(schemas[1]);
    this.setOutputRelation(out);
  }

  /**
   * Set the left sampling rate and the right sampling rate during Phase One
   * Left sampling rate is how many left input tuples to read before reading one right tuple.
   * Right sampling rate is how many right input tuples to read before reading one left tuple.
   */
  public void setSamplingRate(int left, int right) {
    leftSampleRate = left;
    rightSampleRate = right;
  }
  
  public void init() throws IOException {
    input[0].init();
    input[1].init();
 
    // figure out if either input relation is a buffer operator
    bufferedInput = new boolean[2];
    bufferedInput[0] = input[0].isBuffered();
    bufferedInput[1] = input[1].isBuffered();
    bothInputsBuffered = bufferedInput[0] && bufferedInput[1];
    
    if (isLeftOuterJoin) {
      Object [] vals = new Object[schemas[1].getNumAttributes()];
      Arrays.fill(vals, null);
      nullRightTuple = new TupleTS(vals, schemas[1], 0);
    }

    if (isRightOuterJoin) {
      Object [] vals = new Object[schemas[0].getNumAttributes()];
      Arrays.fill(vals, null);
      nullLeftTuple = new TupleTS(vals, schemas[0], 0);
    }
    
    //Initialize the dual hash table and phase one
    hashTable = new DualHashTable(BUFFER_SIZE, numPartitions, BLOCKING_FACTOR, 
    		                          schemas[0], schemas[1], predicate, !isMNJoin, tableScaleFactor);
    inPhaseOne = true;
    endLeft = false;
    endRight = false;
    timestamp = 0;
    processingInput = true;
    processingProbe = false;
    processingTimestampProbe = false;
    BGThreadActive = false;
    leftReadCounter = leftSampleRate;
    rightReadCounter = rightSampleRate; 
    BGPartitionIndex = -1;
    BGJoinResults = 0;
    BGIOs = 0;
    BGresults = null;
    
    // A left rate of 10,000,000 or more disables probing for left tuples. They are only inserted,
    // and matches come from right-side probes.
    if (leftSampleRate >= 10000000) {
    	probeRightTable = false;
    } else {
    	probeRightTable = true;
    }
  }//init()

  public void close() throws IOException {
    hashTable.clear();
  }//close()

  /**
   * Returns the next join result, or null when the join is complete.
   */
  public Tuple next() throws IOException {
  
    Tuple t;
    
    while (true) {
      //First, check to see if we have background results to return
      while(BGresults != null && BGresults.size() > 0) {
        t = BGresults.get(0);
        BGresults.remove(0);
        BGJoinResults++;
        return t;
      }//while
      
      //Second, return results to a probe that's already done
      if (processingProbe) {
        if (currentProbeIndex < probeMatches.size()) {
          Tuple match = probeMatches.get(currentProbeIndex++);
          if (currentInput == 1) {
            return outputJoinTuple(match, currentTuple);
          } else {
            return outputJoinTuple(currentTuple, match);
          }//else
        } else {
          processingProbe = false;
        }//else
      } else if (processingTimestampProbe) {
        // The current tuple is a right tuple read from a probe file, so its timestamp is compared
        // as the right side.
        TupleTS probeTuple = (TupleTS)currentTuple;
          
        while(currentProbeIndex < probeMatches.size()) {
          TupleTS match = (TupleTS) probeMatches.get(currentProbeIndex++);
          int leftTS = Math.abs(match.getTimestamp());
          int rightTS = Math.abs(probeTuple.getTimestamp());

          // Timestamps are compared by absolute value because outputJoinTuple negates a tuple's
          // timestamp once it has joined. The sign marks "already matched" and the magnitude still
          // holds the arrival order. A pair is emitted here only if it was not already produced in
          // memory: either one side arrived after the left partition's flush time, or the right
          // tuple was on disk before a left tuple that came after the last probe of this file.
          if (((rightTS > rightPartitionFlushTS) && 
               (rightTS <= leftPartitionFlushTS) &&
               (leftTS > rightTS) && 
               ((leftTS > lastRightProbe) || 
                (leftTS > leftPartitionFlushTS))) ||
               
             ((rightTS <= rightPartitionFlushTS) && 
              (leftTS > rightPartitionFlushTS) &&
              ((leftTS > lastRightProbe) || 
               (leftTS > leftPartitionFlushTS))) ||
               
             (rightTS > leftPartitionFlushTS) ||
             (leftTS > leftPartitionFlushTS)) {
            
            return outputJoinTuple(match, currentTuple);
          }//if
        }//while

        processingTimestampProbe = false;
      }//else if    
        
      //Third, process input
      if (processingInput) {
        if (readInputTuple()) {
          // Right tuples always probe. Left tuples probe only while probeRightTable is true.
          // biasedFlush clears it once a left partition has to be flushed.
          if (currentInput == 1 || probeRightTable) {
          	// probe the table to find matches, if any
              probeMatches = hashTable.probe(currentTuple, currentInput);
              currentProbeIndex = 0;
  	            
              //No matches: outer joins pair the tuple with a null tuple once the other input has ended,
              //unless the other side's partition is on disk, where cleanup probes it
              if (probeMatches == null) {
  	          	if (isRightOuterJoin && endLeft && currentInput==1 && !hashTable.isPartnerFlushed(currentTuple, 1)) {
  	          		 // tuple that has no matching left tuple
  	          		 probeMatches = new ArrayList<Tuple>();
  	          		 probeMatches.add(nullLeftTuple);
  	          		 processingProbe = true;
  	          	} else if (isLeftOuterJoin && endRight && currentInput==0 && !hashTable.isPartnerFlushed(currentTuple, 0)) {
  	          		 // tuple that has no matching right tuple
  	          		 probeMatches = new ArrayList<Tuple>();  
  	          		 probeMatches.add(nullRightTuple); 
  	          		 processingProbe = true;
  	          	} else {
  	          		 processingProbe = false;
  	          	}
              } else {
  	          	processingProbe = true;
              }
          }

          // we don't need to keep this tuple if there are matches and
          // it's a 1-1 join (that is, m-1 or 1-1)
          int numOutput = hashTable.insert(currentTuple, currentInput, 
                                            (processingProbe && !isMNJoin));
          incrementTupleIOs(numOutput);
          // Integer division: 25 tuples with BLOCKING_FACTOR 10 count as 2 pages, while the later
          // ceil-based counts give 3.
          incrementPageIOs(numOutput / BLOCKING_FACTOR);     
          
          // The first overflow ends phase one and switches to the phase-two read rates. It happens
          // only once.
          if (hashTable.hasOverflow()) {
            //The first overflow ends phase one
            if (inPhaseOne == true) {
              inPhaseOne = false;
              leftSampleRate = leftSampleRatePhase2;
              rightSampleRate = rightSampleRatePhase2;
            }//if

            biasedFlush();
          }//if
        } else {
          // Both inputs have ended. Everything left in memory is flushed and frozen, and each
          // partition is marked for cleanup. 0 means both sides are still in memory, so there is
          // nothing to do. 1 means the left side is in memory, so the right files are probed in
          // the first pass. 2 means the left side is on disk and is reloaded in the second pass.
          processingInput = false;
          currentInput = 1;  //cleanup probes are right tuples, whichever input ended last
          int numOutput = hashTable.close(DualHashTable.IS_FROZEN, timestamp);
          incrementTupleIOs(numOutput);
          incrementPageIOs((int)Math.ceil((double)numOutput/BLOCKING_FACTOR));
          
          firstCleanupPass = true;
          partitionFileIndex = 0;
          currentPartitionIndex = 0;
          processingProbeInput = false;
          partCleanup = new int[numPartitions];
          int phase1 = 0;
          int phase2 = 0;
          
          //Setup for cleanup phase: where will we use phase 1 vs. phase 2?
          for (int i=0; i<numPartitions; i++) {
            if (hashTable.getPartitionState(0, i) == DualHashTable.IS_EXPANDING &&
                hashTable.getPartitionState(1, i) == DualHashTable.IS_EXPANDING) {
              partCleanup[i] = 0;
            } else if (hashTable.getPartitionState(0, i) == DualHashTable.IS_EXPANDING) {
                partCleanup[i] = 1;
                phase1++;
            } else {
                partCleanup[i] = 2;
                phase2++;
            }
          }//for
          
          if (UnityDriver.DEBUG) {
  		    System.out.println("Number of partitions: " + numPartitions + " Total frozen: " + (phase1+phase2) + 
                                 " Phase1: " + phase1 + " Phase 2: " + phase2);
  		  }
        }//else
  			 
        continue;

      //Fourth, process probe file
      } else if (processingProbeInput) {
        if (currentTuple.read(probeFile)) {
          incrementTupleIOs();
          // Counts a page on every BLOCKING_FACTOR-th tuple. With a factor of 10 the counter
          // starts at 9 and the 10th read adds a page.
          if (ioCounter-- == 0) {
            ioCounter = BLOCKING_FACTOR - 1;
            incrementPageIOs();
          }//if
          
          probeMatches = hashTable.probe(currentTuple, 1);
          processingProbe = false;
          processingTimestampProbe = false;
          
          // The cleanup probe tuple is always a right tuple. A miss in a right outer join pairs it
          // with the null left tuple, unless it was output before (a negated timestamp).
          if ((probeMatches == null) && isRightOuterJoin &&
              (!usingTupleTS || ((TupleTS)currentTuple).getTimestamp() > 0)) {
          	 probeMatches = new ArrayList<Tuple>(1);
          	 probeMatches.add(nullLeftTuple);
          	 processingProbe = true;
          } else if (probeMatches != null && usingTupleTS) {
            processingTimestampProbe = true;
          } else if (probeMatches != null) {
            processingProbe = true;
          }//else

          currentProbeIndex = 0;
          continue;
        } else {
        	 processingProbeInput = false;
        	 currentInput = 1;
          FileManager.closeFile(probeFile);
        }//else
      }//else

      //Fifth, cleanup phase: Process probe file
      if (firstCleanupPass) {
          //Stay on the current phase-1 partition while it has probe files left, otherwise move to the next one
          if (partCleanup[currentPartitionIndex] == 1 && 
              partitionFileIndex < hashTable.getNumFiles(1, currentPartitionIndex)) {
            
          } else {
            currentPartitionIndex++;
            
            while (currentPartitionIndex < numPartitions && 
                   partCleanup[currentPartitionIndex] != 1) {
              currentPartitionIndex++;
            }//while

            partitionFileIndex = 0;
          }//else

          if (currentPartitionIndex >= numPartitions) {
            //Handle termination stuff
            firstCleanupPass = false;
            if (isLeftOuterJoin) {
            	// Unmatched left tuples are emitted only after all phase-1 probes, so late matches
            	// count first.
            	ArrayList<Tuple> nonJoined = hashTable.getNonJoinedLeft();
            	if (BGresults == null) 
            		BGresults = new ArrayList<Tuple>(nonJoined.size());
            	for (int x=0; x<nonJoined.size(); x++) {
            		BGresults.add(outputJoinTuple(nonJoined.get(x), nullRightTuple));
            	}
            }
            // Empties the in-memory table before the second pass reloads left partitions from
            // disk.
            hashTable.empty();
            currentPartitionIndex = 0;
            partitionFileIndex = 0;
            continue;
          } else {
            ArrayList<String> fileList = hashTable.getPartitionFileNames(1, currentPartitionIndex);
            if (fileList.size() == 0) {
              currentPartitionIndex++;
              continue;
            }//if
            
            String fileName = fileList.get(partitionFileIndex);
            probeFile = FileManager.openInputFile(fileName);
            processingProbeInput = true;
            
            if (usingTupleTS) {
            	 currentTuple = new TupleTS(schemas[1], 0);  
            } else {
               currentTuple = new Tuple(schemas[1]);
            }
            
            ArrayList<Integer> flushTimes = hashTable.getPartitionFlushTimes(1, currentPartitionIndex);
            rightPartitionFlushTS = flushTimes.get(partitionFileIndex).intValue();
            // The left side of phase-1 partitions was never flushed. MAX_INT makes every left
            // tuple count as arriving before the flush.
            leftPartitionFlushTS = MAX_INT;
            ArrayList<Integer> probeTimes = hashTable.getPartitionProbeTimes(1, currentPartitionIndex);
            lastRightProbe = probeTimes.get(partitionFileIndex).intValue();
            partitionFileIndex++;
            ioCounter = BLOCKING_FACTOR - 1;
            continue;
          }//else
      } 

      //Sixth, cleanup phase: Process partitions with a frozen left side
      if (currentPartitionIndex < numPartitions) {
        // Partition 0 with file 0 is treated as new, so the first frozen-left partition is loaded.
        boolean newPartition = (currentPartitionIndex == 0 && partitionFileIndex == 0);
        if (partCleanup[currentPartitionIndex] == 2 &&
            partitionFileIndex < hashTable.getNumFiles(1, currentPartitionIndex)) {
      	  	  
        } else {
          // The left tuples of a reloaded partition that joined none of its right files are padded
          if (isLeftOuterJoin && partCleanup[currentPartitionIndex] == 2 && partitionFileIndex > 0) {
            ArrayList<Tuple> partitionTuples = hashTable.getPartitionTuples(0, currentPartitionIndex);
            if (BGresults == null)
              BGresults = new ArrayList<Tuple>(partitionTuples.size());
            for (int x=0; x<partitionTuples.size(); x++) {
              if (((TupleTS)partitionTuples.get(x)).getTimestamp() > 0)
                BGresults.add(outputJoinTuple(partitionTuples.get(x), nullRightTuple));
            }
          }
          currentPartitionIndex++;
          while (currentPartitionIndex < numPartitions &&
                 partCleanup[currentPartitionIndex] != 2) {
            currentPartitionIndex++;
          }
          partitionFileIndex = 0;
          newPartition = true;
        }//else
        
        if (currentPartitionIndex >= numPartitions) {
          continue;  //returns null once the padded tuples are out
        } else {
          if (newPartition) {
            ArrayList<String> fileList = hashTable.getPartitionFileNames(0, currentPartitionIndex);
            
            Tuple leftT;
            if (usingTupleTS) {
            	  leftT = new TupleTS(schemas[0], 0);
                  currentTuple = new TupleTS(schemas[1], 0);  
            } else {
            	 leftT = new Tuple(schemas[0]);
                  currentTuple = new Tuple(schemas[1]);
            } 

            BufferedInputStream buildFile;
            for (int i=0; i<fileList.size(); i++) {
              String fileName = fileList.get(i);
              buildFile = FileManager.openInputFile(fileName);
              // Marks the left side as expanding again so inserts stay in memory and are not
              // written back to disk.
              hashTable.setPartitionState(0, currentPartitionIndex, DualHashTable.IS_EXPANDING);
              int count = 0;
              
              if (usingTupleTS) {
  	              while (leftT.read(buildFile)) {
                    count++;
  	              	hashTable.insert(new TupleTS((TupleTS)leftT), 0, false);
                }
              } else {
  	              while (leftT.read(buildFile)) {
                    count++;
                        hashTable.insert(new Tuple(leftT), 0, false);
  	            }
              }//else

              FileManager.closeFile(buildFile);
              incrementTupleIOs(count);
              incrementPageIOs((int)Math.ceil((double)count/BLOCKING_FACTOR));
            }//for

            //Get the flush time of the left partition
            ArrayList<Integer> flushTimes = hashTable.getPartitionFlushTimes(0, currentPartitionIndex);
            // Each reloaded left partition is taken to have a single flush time, the one at index
            // 0.
            leftPartitionFlushTS = flushTimes.get(0).intValue();
          }//if

          //Open right-partition and we're good to go
          ArrayList<String> fileList = hashTable.getPartitionFileNames(1, currentPartitionIndex);
          String fileName = fileList.get(partitionFileIndex);
          probeFile = FileManager.openInputFile(fileName);
          processingProbeInput = true;
          ArrayList<Integer> flushTimes = hashTable.getPartitionFlushTimes(1, currentPartitionIndex);
          ArrayList<Integer> probeTimes = hashTable.getPartitionProbeTimes(1, currentPartitionIndex);
          rightPartitionFlushTS = flushTimes.get(partitionFileIndex).intValue();
          lastRightProbe = probeTimes.get(partitionFileIndex).intValue();
          partitionFileIndex++;
          ioCounter = BLOCKING_FACTOR - 1;
          continue;
        }//else
      }//if

      return null;
    }//while
  }//next()


  /**
   * Frees memory by flushing one partition to disk. Right partitions go first, choosing the
   * largest that is not frozen. Only when every right partition is frozen is a left partition
   * flushed. That is the smallest one above MIN_FLUSH_SIZE, or else the largest one. The partition
   * being processed in the background is skipped.
   */
  private void biasedFlush() throws IOException {
    
    DualHashTable.PartitionInfo partitions [] = hashTable.getPartitionInfo();
    int flushSize = -1;
    int flushIndex = -1;
    int source = 1;
    
    // first try to flush large right partition
    for (int i=0; i<numPartitions; i++) {
      // getPartitionInfo holds the left partitions at 0..numPartitions-1 and the right ones at
      // numPartitions..2*numPartitions-1.
      int partIndex = numPartitions + i;
      if (partitions[partIndex].getState() != DualHashTable.IS_FROZEN && 
          partitions[partIndex].getNumTuples() > flushSize) {
        flushSize = partitions[partIndex].getNumTuples();
        flushIndex = i;
      }//if
    }//for
    
    // if there is no right partition that can be flushed
    // flush the smallest left partition above MIN_FLUSH_SIZE, or else the largest one
    if (flushIndex == -1) {
    	// Once a left partition is on disk, left tuples can no longer find all their matches in
    	// memory, so left-side probing stops.
    	probeRightTable = false;
      flushSize = MAX_INT;
      source = 0;
      for (int i=0; i < numPartitions; i++) {
	          if (i != BGPartitionIndex && partitions[i].getState() != DualHashTable.IS_FROZEN &&
                partitions[i].getNumTuples() < flushSize && partitions[i].getNumTuples() > MIN_FLUSH_SIZE) { 
		    flushSize = partitions[i].getNumTuples();
                    flushIndex = i;
		  }
      } 

      if (flushIndex == -1) {
        flushSize = 0;
        for (int i=0; i < numPartitions; i++) {
            if (i != BGPartitionIndex && partitions[i].getState() != DualHashTable.IS_FROZEN &&
              partitions[i].getNumTuples() > flushSize) { 
            flushSize = partitions[i].getNumTuples();
              flushIndex = i;
          }
        }//for
      }//if

    }//if
    
    // flushIndex can stay -1 if every eligible partition is frozen or empty.
    hashTable.flush(source, flushIndex, DualHashTable.IS_FROZEN, timestamp);
    incrementTupleIOs(flushSize);
    incrementPageIOs((int)Math.ceil((double)flushSize/BLOCKING_FACTOR));
  }//biasedFlush()


  private void startBGProcess() throws IOException { 
    
    //Find the partition to process - earliest "start to probe right" time
    DualHashTable.PartitionInfo partitions [] = hashTable.getPartitionInfo();
    int longestTime = MAX_INT;
    int partIndex = -1;
    int fileIndex = -1;
    boolean doDelete = false;
		
    if ((partIndex == -1)) { 
        // Chooses a frozen right partition whose left side is still in memory. It must have the
        // oldest probe time among files of at least MIN_BG_PART_SIZE tuples, and at least
        // MIN_TIME_DIFF_PROBE timestamps must have passed since that probe.
        for (int i=0; i<numPartitions; i++) {
    	        int pIdx = numPartitions + i;
    	        int lProbeTime = partitions[pIdx].getLongestProbeTime(MIN_BG_PART_SIZE);
                if (partitions[pIdx].getState() == DualHashTable.IS_FROZEN &&
                    partitions[i].getState() != DualHashTable.IS_FROZEN && 
    	      	(lProbeTime  < longestTime)  &&
                    (timestamp - lProbeTime) >= MIN_TIME_DIFF_PROBE) {
    	          longestTime = lProbeTime;
    	          partIndex = pIdx;
    	          fileIndex = partitions[pIdx].getFileIdx();
    	        }//if
            }//for
        }//if

    if (partIndex != -1) {
      BGThreadActive = true;
      BGPartitionIndex = partIndex;

      // If the chosen file is the last one, a new output file is opened first. This keeps later
      // flushes from appending to the file being probed.
      if (fileIndex == (partitions[partIndex].fileNames.size() - 1)) {
          // need to write out to a new file
          if (partitions[partIndex].createNewOutputFile(1, timestamp)) {   
	    partitions[partIndex].probeTimes.add(new Integer(timestamp));
    	  }
      } 
      String fileName = partitions[partIndex].fileNames.get(fileIndex);
      BufferedInputStream BGProbeFile = FileManager.openInputFile(fileName);
      ArrayList<Integer> flushTimes = hashTable.getPartitionFlushTimes(1, partIndex-numPartitions);
      rightPartitionFlushTS = flushTimes.get(fileIndex).intValue();
      // Records now as the file's probe time, so later passes only join build tuples that arrive
      // after this point.
      partitions[partIndex].probeTimes.set(fileIndex, new Integer(timestamp));

      if (doDelete == true) {
        partitions[partIndex].probeTimes.remove(fileIndex);
        partitions[partIndex].flushTimes.remove(fileIndex);
        partitions[partIndex].fileNames.remove(fileIndex);
      }//if
    	
      String newFname = "";
      if (! isMNJoin) {
        // The new temp name is built from the first 6 characters of the old name, so names shorter
        // than 6 characters throw StringIndexOutOfBoundsException.
        newFname = FileManager.createTempFileName(fileName.substring(0,6));
        partitions[partIndex].fileNames.set(fileIndex, newFname);
      }//if

      BGThread bgthread = new BGThread(BGProbeFile, rightPartitionFlushTS, longestTime, doDelete, fileName, newFname);
      // run() is called directly, so the probe runs on the calling thread. The method returns only
      // after all BG results are queued and BGThreadActive is false again.
      bgthread.run();
      if (bgthread.error != null)
        throw bgthread.error;
    }//if
  }//startBGProcess()

  /**
   * Picks the input for the next tuple. Left is read leftSampleRate times, then right
   * rightSampleRate times. For example, with rates 3 and 1 the order is L L L R L L L R. An ended
   * input is skipped.
   */
  private boolean readInputTuple() throws IOException {  
    currentInput = 0;
    if (endLeft) {
      currentInput = 1;
    } else if (leftReadCounter <= 0 && rightReadCounter > 0 && !endRight) { 
      currentInput = 1;
    }//else if
 
    // With two buffer operators, the loop waits until either side has a tuple. While it waits it
    // may start a background probe so idle time is used for work.
    if (bothInputsBuffered) {
      BufferOperator currentOp = (BufferOperator)input[currentInput];
      int otherInput = (currentInput+1)%2;
      BufferOperator otherOp = (BufferOperator)input[otherInput];
      long startTime = System.currentTimeMillis();
      
      while(true) {
        //Need to start background process
        if (useBGProcess && !BGThreadActive && (endLeft || endRight) && (!endLeft || !endRight)) {
    	  startBGProcess();
        }//if
        
        // The end of either input is detected here, whichever input is current. Once the left
        // input has ended, the in-memory right files can be purged against the complete left table.
        if (!endLeft && ((BufferOperator)input[0]).endInput()) {
          endLeft = true;
          hashTable.setLeftInputFinished(true);
          doRightPurge();
        }//if
        
        if (!endRight && ((BufferOperator)input[1]).endInput()) {
          hashTable.setRightInputFinished(true);
          if (isLeftOuterJoin) {
            padNonJoinedLeft();
          }
          endRight = true;
        }//if
        	
        if (endLeft && endRight)
            return false;
			
        // Prefer the chosen input. Otherwise switch to the other input if it has data, so the
        // counters are bypassed.
        if (!currentOp.endInput() && currentOp.hasNext())
            break;

        if (!otherOp.endInput() && otherOp.hasNext()) {
            currentInput = otherInput;
            break;
        }//if
            
        long currentTime = System.currentTimeMillis();
        long elapsedTime = currentTime - startTime;

        if (useBGProcess && !BGThreadActive && !inPhaseOne && 
       	    !(endLeft && endRight) && 
            ((elapsedTime > TIME_NO_INPUT) ||
       	     ((endLeft && (elapsedTime > END_LEFT_TIME_NO_RIGHT_INPUT)) ||
    	      ((currentTime - lastSRead) > TIME_NO_RIGHT_INPUT)))) {
                startBGProcess();		
    	    
        }//if
        
        // Polls without blocking; both inputs may be producing data on other threads.
        Thread.yield();
      }//while
    }//if


    if (currentInput==0) {
      leftReadCounter--;
      
      if (leftReadCounter == 0) {
        rightReadCounter = rightSampleRate;
      }//if
      
    } else {
      rightReadCounter--;
      if (rightReadCounter == 0) {
        leftReadCounter = leftSampleRate;
      }//if
      
      lastSRead = System.currentTimeMillis();
    }//else
    
    currentTuple = input[currentInput].next();
    
    // A null means this input has ended. Outer-join padding for tuples still unmatched is queued,
    // then the other input is read recursively.
    if (currentTuple == null) {
      if (currentInput == 0) {
          endLeft=true;
          hashTable.setLeftInputFinished(true);
          if (isRightOuterJoin) {
            ArrayList<Tuple> nonJoined = hashTable.getNonJoinedRight();
            if (BGresults == null) 
          	  BGresults = new ArrayList<Tuple>(nonJoined.size());
          	for (int x=0; x<nonJoined.size(); x++) {
          	  BGresults.add(outputJoinTuple(nullLeftTuple, nonJoined.get(x)));
          	}
          }
        } else {
          hashTable.setRightInputFinished(true);
          if (isLeftOuterJoin) {
            padNonJoinedLeft();
          }
          endRight=true;
        }

       if (endLeft && endRight){
         if (isLeftOuterJoin) {
           padNonJoinedLeft();
         }
         if (isRightOuterJoin) {
           ArrayList<Tuple> nonJoined = hashTable.getNonJoinedRight();
           if (BGresults == null) 
         	  BGresults = new ArrayList<Tuple>(nonJoined.size());
         	for (int x=0; x<nonJoined.size(); x++) {
         	  BGresults.add(outputJoinTuple(nullLeftTuple, nonJoined.get(x)));
         	}
         	return false;
         } else {
            return false;
         }
       }//if
       
      return readInputTuple();
    } 

    // Timestamps start at 1 for the first tuple read, so 0 can mark the null tuples and templates.
    timestamp++;
    if (usingTupleTS) {
    	currentTuple = new TupleTS(currentTuple, timestamp);
    }
    incrementTuplesRead();
    
    return true;
  }//readInputTuple()


  // once the left input has ended, probe the on-disk right files of every
  // partition whose left side is entirely in memory, then drop those files
  private void doRightPurge() throws IOException {

    DualHashTable.PartitionInfo partitions [] = hashTable.getPartitionInfo();
    int outputCount = 0;
    if (BGresults == null)
      BGresults = Collections.synchronizedList(new LinkedList<Tuple>());
    Tuple probeT;
    
    if (usingTupleTS) {
    	probeT = new TupleTS(schemas[1], 0);
        } else {
             probeT = new Tuple(schemas[1]);
        }
        
    try {
          for (int p=0; p<numPartitions; p++) {
                  int probePartIndex = p + numPartitions;
                  if (partitions[p].getNumFiles() == 0 &&
                      partitions[probePartIndex].getNumFiles() != 0) {

                      // the left partition has no files on disk, while
                      // the right partition has files on disk that need
                      // to be probed

                      partitions[probePartIndex].close();
                      ArrayList<String> probeFiles = partitions[probePartIndex].fileNames;

                    for (int i=probeFiles.size()-1; i>=0; i--) {
                        String fileName = probeFiles.get(i);
                        BufferedInputStream BGProbeFile = FileManager.openInputFile(fileName);
                        ArrayList<Integer> flushTimes = partitions[probePartIndex].flushTimes;
                        rightPartitionFlushTS = flushTimes.get(i).intValue();
                        int lastProbe = partitions[probePartIndex].probeTimes.get(i).intValue();
                        // The probe time is updated after the old value is saved in lastProbe,
                        // which the match rule below uses.
                        partitions[probePartIndex].probeTimes.set(i, new Integer(timestamp));
                        int count = 0;

                        // read through all of the tuples in this file
                        while (probeT.read(BGProbeFile)) {
                             count++;
                             ArrayList<Tuple> probeMatches = hashTable.probe(probeT, 1);

                             if (probeMatches == null) {
                                  // A right tuple gets a null-left result only if it never joined.
                                  // Without timestamps every unmatched probe counts. With
                                  // timestamps, a positive value means no earlier output negated
                                  // it.
                                  if (isRightOuterJoin && (! usingTupleTS || 
                                       ((TupleTS)probeT).getTimestamp() > 0)) 
                                  {
                                       BGresults.add(outputJoinTuple(nullLeftTuple, probeT));
                                       outputCount++;
                                  }
                             } else {
                                  // construct results for the matches
                                  for (int j=0; j<probeMatches.size(); j++) {
                                       if (isMNJoin) {
                                           TupleTS match = (TupleTS)probeMatches.get(j);
                                           int buildTS = Math.abs(match.getTimestamp());
                                           int probeTS = Math.abs(((TupleTS)probeT).getTimestamp());

                                           // For M-N joins, a pair is new only if the build tuple
                                           // arrived after this file was last probed. It is also
                                           // new if the probe tuple was already on disk, or
                                           // arrived before the build tuple, when the partition
                                           // was flushed. Otherwise it was joined in memory
                                           // already.
                                           if (buildTS > lastProbe) {
                                               boolean notGenerated = false;
                                               notGenerated = (probeTS > rightPartitionFlushTS) && 
                                                              (buildTS > probeTS) ||
                                                              (probeTS <= rightPartitionFlushTS);

                                               if (notGenerated) {
                                                   BGresults.add(outputJoinTuple(match, probeT));
                                                   outputCount++;
                                               }
                                          }
                                     } else {
                                          Tuple match = probeMatches.get(j);
                                          BGresults.add(outputJoinTuple(match, probeT));
                                          outputCount++;
                                    }
                               }
                          }
                     }

                     FileManager.closeFile(BGProbeFile);
                     incrementTupleIOs(count);
                     incrementPageIOs((int)Math.ceil((double)count/BLOCKING_FACTOR));
                     BGIOs += count;
               }

               partitions[probePartIndex].clear();
          }
       }
    } catch (IOException e) {
        throw e;
    }
    
  }//doRightPurge

  // pads the left tuples that joined nothing, except those whose right partition is on disk,
  // where cleanup probes them
  private void padNonJoinedLeft() {
    ArrayList<Tuple> nonJoined = hashTable.getNonJoinedLeft();
    if (BGresults == null)
      BGresults = new ArrayList<Tuple>(nonJoined.size());
    for (int x=0; x<nonJoined.size(); x++) {
      if (!hashTable.isPartnerFlushed(nonJoined.get(x), 0))
        BGresults.add(outputJoinTuple(nonJoined.get(x), nullRightTuple));
    }
  }

  /**
   * Builds the output tuple and then negates the timestamps of both inputs. The result is built
   * before the negation. A negative timestamp means the tuple has joined at least once.
   * doRightPurge relies on this to emit a null-padded right tuple only when its timestamp is still
   * positive.
   */
  private Tuple outputJoinTuple(Tuple left, Tuple right) {
    Tuple t = new Tuple(left, right, getOutputRelation());
    
    // Negation is applied on every output and a negated timestamp stays negative, so the sign
    // only tells whether the tuple was output. Math.abs is used wherever the order matters.
    if (left instanceof TupleTS) {
	        ((TupleTS)left).negateTimestamp();
    }
	 
    if (right instanceof TupleTS) {
        ((TupleTS)right).negateTimestamp();
    }
    
    incrementTuplesOutput();
    return t;
  }

  private class BGThread extends Thread { 
    private Tuple probeTuple;
    private BufferedInputStream BGProbeFile;
    private int lastProbeRight;
    private int rightPartitionFlushTS;
    private boolean deleteFile;
    private String fileName;
    private String newFileName;
    private BufferedOutputStream BGOutputFile;
    private IOException error;

    public BGThread(BufferedInputStream file, int rightFlushTS, int rightProbeTS, boolean delFile, String fname, String newFname) {
      if (usingTupleTS) {
        probeTuple = new TupleTS(schemas[1], 0);
      } else {
        probeTuple = new Tuple(schemas[1]);
      }
          
      // Results still pending from earlier passes or outer-join padding stay in BGresults.
      if (BGresults == null)
        BGresults = Collections.synchronizedList(new LinkedList<Tuple>());
      BGProbeFile = file;
      lastProbeRight = rightProbeTS;
      rightPartitionFlushTS = rightFlushTS;
      fileName = fname;
      newFileName = newFname;
    }
    
    public void run() {
	      int count = 0;
        int inNewFile = 0;
          
	      try {
            // The output file exists only for 1-1 joins. For M-N joins every right tuple stays in
            // its original file.
            if (! isMNJoin && ! deleteFile) {
	            BGOutputFile = FileManager.openOutputFile(newFileName);
            }//if
            
            //For each record in current partition of right
            while(probeTuple.read(BGProbeFile)) {
	            incrementTupleIOs();
              BGIOs++;
                    
	            //Get matches
	            ArrayList<Tuple> probeMatches = hashTable.probe(probeTuple, 1);
                
              // In a 1-1 join a matched right tuple can never match again. Only unmatched tuples
              // are copied to the new file that replaces this one in fileNames.
              if (! isMNJoin) {
                  if (probeMatches == null) {
                      probeTuple.write(BGOutputFile);
                      BGIOs++;
                      inNewFile++;
                  } else {
                      for (int i=0; i<probeMatches.size(); i++) {
                          Tuple match = probeMatches.get(i);
                          BGresults.add(outputJoinTuple(match, probeTuple));
                          count++;
                      }//for
                  }
              } else {
	            //Create join output tuples appropriately
                if (probeMatches == null) {
                    continue;
                }
	              for (int i=0; i<probeMatches.size(); i++) {
                    TupleTS match = (TupleTS)probeMatches.get(i);
                    int leftTS = Math.abs(match.getTimestamp());
                    int rightTS = Math.abs(((TupleTS)probeTuple).getTimestamp());
                        
                    // Same duplicate-avoidance rule as in doRightPurge. The left tuple must be
                    // newer than the last probe of this file, and the right tuple was either
                    // flushed before it arrived or was older than it.
                    if ((leftTS > lastProbeRight) && 
                         ((rightTS > rightPartitionFlushTS && leftTS > rightTS) ||
                          (rightTS <= rightPartitionFlushTS))) {
                        BGresults.add(outputJoinTuple(match, probeTuple));
                        count++;
                    }//if
                }//for
              }//else
	          }//while
          
            FileManager.closeFile(BGProbeFile);
          
            if (! isMNJoin && ! deleteFile) {
                 FileManager.closeFile(BGOutputFile);
            }//if
          
            if (deleteFile) {
                FileManager.deleteFile(fileName);
            }//if
          
	      } catch (IOException e) {
            error = e;
	      }//catch
    
  	    // Cleared even after an I/O error, which startBGProcess then throws.
  	    BGThreadActive = false;
    }//run()
  } //BGThread

  public int getLeftSampleRatePhase1() {
      return leftSampleRatePhase1;
  }

  public int getRightSampleRatePhase1() {
      return rightSampleRatePhase1;
  }
  
  public boolean isLeftOuterJoin() {
  	 return isLeftOuterJoin;
  }
  
  public boolean isRightOuterJoin() {
  	 return isRightOuterJoin;
  }
  
  public String toString() {
    StringBuffer sb = new StringBuffer(250);
    sb.append("EARLY HASH JOIN: ");
    sb.append(predicate.toString(input[0].getOutputRelation(), input[1].getOutputRelation()));
    sb.append("   (BufferSizeInTuples=" + BUFFER_SIZE + " ; ISMNJoin=" + isMNJoin +
    		      " ; IsLeftOuter=" + isLeftOuterJoin + " ; IsRightOuter=" 
    		      + isRightOuterJoin + ")");
    return sb.toString();
  }

}//EarlyHashJoin
