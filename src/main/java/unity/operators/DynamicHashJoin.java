package unity.operators;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;

import unity.io.FileManager;
import unity.io.Page;
import unity.predicates.EquiJoinPredicate;
import unity.relational.Attribute;
import unity.relational.Relation;
import unity.relational.Tuple;

/**
 * Hash join that reads input[0] (inner) fully into numBuckets buckets before touching input[1]
 * (outer). When memory fills, buckets are frozen to disk in order from bucket 0, so buckets [0,
 * frozen) live in files and [frozen, numBuckets) stay in memory. Outer tuples hashing to a
 * resident bucket are probed at once. The others are written to the same-numbered outer bucket and
 * joined pairwise afterwards.
 */
public class DynamicHashJoin extends Operator{
	private static final long serialVersionUID = 1L;
	
	private int numBuckets;
	//join predicate
	private EquiJoinPredicate pred;
	//relations of left and right operators
	private Relation inner, outer;
	//is this operator an outer join?
	private boolean isLeftOuterJoin;
	private boolean isRightOuterJoin;
	//null tuple for output in case of outer join; for faster output processing
	private Tuple nullLeftTuple;
	private Tuple nullRightTuple;
	private PageHashTable innerHashTable; //inner hash table
	private int frozen; //number frozen
	private PageHashTable outerHashTable; //outer hash table
	private int keyType; //keyType, indicates case of single or multi join
	private int[] keyIdxInner;
	private int[] keyIdxOuter;
	private int numAttrs; //attributes involved in join, 1 for single join, more for multi join
	private boolean processingFrozen; //denotes probe phase
	private int bucketNum;
	private boolean processingProbe; //denotes second stage within probe phase
	private ArrayList<Tuple> matches; //array that stores matching tuples
	private int curLoc; //current location in the array of matching tuples
	private Tuple probeTuple; //current outer tuple to be probed with
	private Page probePage; //current page to be probed from the outer table
	private boolean clearedHashTable; //setting this flag to clear hash table only once
	private BufferedInputStream probeFile; //probe file
	private boolean leftBuild; //denotes left building hash table
	private ChainedHashTable hashTable; //probe hash table
	private int insertsAvoided; //counts outer tuples probed directly instead of being inserted into the outer hash table
	
	public DynamicHashJoin(Operator[] in, EquiJoinPredicate p, int bufferSize, int blockingFactor, int numBuckets){
		this(in,p,bufferSize,blockingFactor,numBuckets,false,false);
	}
	
	/**
	 * input[0] is the inner side and input[1] the outer side. Output schema is always the inner
	 * attributes followed by the outer ones.
	 */
	public DynamicHashJoin(Operator[] in, EquiJoinPredicate p, int bufferSize, int blockingFactor, int numBuckets, boolean leftJoin, boolean rightJoin){
		super(in,blockingFactor,bufferSize);
		this.numBuckets = numBuckets;
		pred = p;
		inner = input[0].getOutputRelation();
		outer = input[1].getOutputRelation();
		
		Relation out = new Relation(inner);		
		out.mergeRelation(outer);
		setOutputRelation(out);
		
		
		isLeftOuterJoin = leftJoin;
		isRightOuterJoin = rightJoin;
		//tuples of null values used as padding in outer join results
		if(isLeftOuterJoin)
		{
			// A left outer join pads unmatched inner tuples on the right, so only the all-null
			// outer tuple is needed; the right outer join mirrors this.
			Object[] vals = new Object[outer.getNumAttributes()];
			Arrays.fill(vals, null);
			nullRightTuple = new Tuple(vals, outer);
		}
		if(isRightOuterJoin)
		{
			Object[] vals = new Object[inner.getNumAttributes()];
			Arrays.fill(vals, null);
			nullLeftTuple = new Tuple(vals, inner);
		}
	}
	
	/**
	 * The inner side must be partitioned before the outer table exists: frozen is final after
	 * partitionInner, and the outer table freezes exactly buckets 0..frozen-1 so each frozen pair
	 * lines up by bucket number.
	 */
	public void init() throws IOException{
		input[0].init();
		numAttrs = pred.getNumAttr();
		keyIdxInner = pred.getRelation1Locs();
		keyIdxOuter = pred.getRelation2Locs();
		
		//key types: 1 = single int key, 2 = single string key, 3 = multi-attribute key
		if(numAttrs>1) keyType = 3;
		else if(inner.getAttributeType(keyIdxInner[0])==Attribute.TYPE_INT) keyType = 1;
		else if(inner.getAttributeType(keyIdxInner[0])==Attribute.TYPE_STRING) keyType = 2;
		
		innerHashTable = new PageHashTable(numBuckets, BLOCKING_FACTOR, BUFFER_SIZE, input[0].getOutputRelation());
		frozen = 0;
		partitionInner(input[0]);
		
		input[1].init();
		outerHashTable = new PageHashTable(numBuckets, BLOCKING_FACTOR, BUFFER_SIZE, input[1].getOutputRelation());
		for(int i=0; i<frozen; i++){
			outerHashTable.initBucket(i, PageHashTable.IS_FROZEN);
		}
		processingFrozen = false; //should still be default false, but for safety
		leftBuild = true; //should not need to instantiate, but once more for safety
		
		probeTuple = new Tuple(outer);
		probePage = new Page(BLOCKING_FACTOR,outer);
		insertsAvoided=0;
		clearedHashTable = false;
		matches = new ArrayList<Tuple>();
	}

	
	public void close() throws IOException{
		cleanup();
	}
	
	/**
	 * State machine. processingProbe means matches for probeTuple are still being emitted.
	 * processingFrozen false means the outer stream is being read. Otherwise frozen bucket pairs
	 * are being joined from their files.
	 */
	public Tuple next() throws IOException{
		int[] currentIdx;
		int k;
		int i;
		int bucket;
		Object[] vals;
		
		while(true){	
			if(processingProbe){ //for both frozen and main bucket
				// curLoc is the index of the next match to emit; break out to return it.
				if(curLoc!=matches.size()) break; //there are still matches left to output
				processingProbe=false;
				matches.clear();
			}else{
				if(processingFrozen){ //frozen
					if(probePage.hasNext()){
						probeTuple = probePage.next();
						if(!leftBuild) currentIdx = keyIdxInner;
						else currentIdx = keyIdxOuter;
						if(keyType==1){
							if(!probeTuple.isNull(currentIdx[0]))
								matches = hashTable.find(probeTuple.getInt(currentIdx[0]));
							else matches = new ArrayList<Tuple>();
						}
						else if(keyType!=2){
							vals = new Object[numAttrs];
							for(k=0; k<numAttrs; k++) vals[k] = probeTuple.getObject(currentIdx[k]);

							matches = hashTable.find(vals);
						}
						else matches = hashTable.find(probeTuple.getString(currentIdx[0]));
						if((isLeftOuterJoin) && (!leftBuild))
						{
							if(matches.size()==0)
								matches.add(nullRightTuple);
						}
						else if((isRightOuterJoin) && leftBuild)
						{
							if(matches.size()==0)
								matches.add(nullLeftTuple);
						}
						//reset curLoc
						curLoc=0;
						processingProbe = true;
						continue;
					}
					//otherwise, read the next page, if possible
					else{
						// A non-positive read count means the probe file of this pair has no pages
						// left.
						if(probePage.read(probeFile)<=0){
							// Build-side tuples that never matched are padded with nulls only when
							// the build side is the preserved side of the outer join. They are output
							// first; the table is then empty, so the next read at the end of the file
							// moves on.
							if(isLeftOuterJoin && leftBuild)
							{
								matches = hashTable.getNonMatched();
								processingProbe = true;
								probeTuple = nullRightTuple;
							}
							else if(isRightOuterJoin && (!leftBuild))
							{
								matches = hashTable.getNonMatched();
								processingProbe = true;
								probeTuple = nullLeftTuple;
							}
							if(processingProbe && matches.size()>0){
								hashTable.clear();
								curLoc = 0;
								continue;
							}
							//no more pages left, so close the file
							FileManager.closeFile(probeFile);
							if(bucketNum==frozen){ //there were no more buckets to work from
								cleanup();
								return null;
							}
							bucketNum++;
							if(!setupBucket(bucketNum)){ //will return false if at the last bucket
								cleanup();
								return null;
							}
							processingProbe = false;
							continue;
						}
						// A fresh page was loaded; restart its iterator so the next loop probes
						// from its first tuple.
						probePage.initIterator();
						incrementPageIOs(); 
						incrementTupleIOs(probePage.getTupleCount());
						continue;
					}
				}else{ //main bucket
					probeTuple = input[1].next();
					if(probeTuple!=null){
						//got the next tuple successfully
						incrementTuplesRead();
					}
					//we've exhausted the outer stream
					else{
						//if we're doing an outer join, we have to focus on the unused tuples on the left side
						if(isLeftOuterJoin && !clearedHashTable)
						{
							// Only resident buckets are swept here; tuples in frozen buckets are
							// handled in the frozen stage.
							for(i=frozen; i<numBuckets; i++)
							{
								ChainedHashTable ht;
								ht = innerHashTable.getHashTable(i);
								matches.addAll(ht.getNonMatched());
							}
							//joins with null tuple on right side
							//whatever is left over in the hash table has not been joined, and is unioned with null on the right
							processingProbe=true;
							probeTuple = nullRightTuple;
							
							//the non matched tuples are only collected once
							clearedHashTable = true;

							//reset curLoc and go back to top to form join result
							curLoc = 0;
							continue;
						}
						//done with outer stream
						input[1].close();
						// Frozen outer buckets are flushed so setupBucket can read them back as
						// files.
						outerHashTable.close(PageHashTable.IS_FROZEN);
						incrementTupleIOs(outerHashTable.getTupleIOs());
						incrementPageIOs(outerHashTable.getPageIOs());
						
						//enter probe stage
						processingFrozen = true;
						
						bucketNum = 0;
						// No frozen pair holds tuples on both sides, so the join is complete.
						if(!setupBucket(bucketNum)) return null;
						continue;
					}
					
					//when we reach here we have a valid tuple to be joined
					if(keyType==1)
					{
						// A null int key is routed to bucket 0, the same bucket setupBucket files
						// null keys under.
						if(probeTuple.isNull(keyIdxOuter[0]))
							bucket = 0;
						else bucket = outerHashTable.getHashLocation(probeTuple.getInt(keyIdxOuter[0]));
					}
					else if(keyType==2)
						bucket = outerHashTable.getHashLocation(probeTuple.getString(keyIdxOuter[0]));
					else{
						vals = new Object[numAttrs];
						for(k=0; k<numAttrs; k++) vals[k] = probeTuple.getObject(keyIdxOuter[k]);
						bucket = outerHashTable.getHashLocation(vals);
					}

					// The inner bucket is resident, so the outer tuple is probed directly and
					// never written to disk; insertsAvoided counts these.
					if(bucket>=frozen){ //in memory
						insertsAvoided++;
						if(keyType==1 && probeTuple.isNull(keyIdxOuter[0]))
							matches = new ArrayList<Tuple>();
						else if(keyType==1)
							matches = innerHashTable.probeHashTable(bucket, probeTuple.getInt(keyIdxOuter[0]));
						else if(keyType==2)
							matches = innerHashTable.probeHashTable(bucket, probeTuple.getString(keyIdxOuter[0]));
						else{
							vals = new Object[numAttrs];
							for(k=0; k<numAttrs; k++) vals[k] = probeTuple.getObject(keyIdxOuter[k]);							
							matches = innerHashTable.probeHashTable(bucket, vals);
						}
						// In a right outer join an outer tuple without an inner match still
						// appears once, padded with nulls on the left.
						if(isRightOuterJoin)
						{
							if(matches.size()==0)
								matches.add(nullLeftTuple);
						}
						curLoc = 0;
						processingProbe = true;
						continue;					
						}else{ //frozen
							//a null int key is inserted with an object key, which hashes to bucket 0 too
							if((keyType==1) && (!probeTuple.isNull(keyIdxOuter[0])))
								outerHashTable.insert(probeTuple.getInt(keyIdxOuter[0]),probeTuple);
							else if(keyType==2)
								outerHashTable.insert(probeTuple.getString(keyIdxOuter[0]),probeTuple);
							else{
								vals = new Object[numAttrs];
								for(k=0; k<numAttrs; k++) vals[k] = probeTuple.getObject(keyIdxOuter[k]);

								outerHashTable.insert(vals,probeTuple);
							}
							incrementTupleIOs(outerHashTable.getTupleIOs());
							incrementPageIOs(outerHashTable.getPageIOs());
							continue;
						}		

				}
			}
		}
		// Columns stay in inner-then-outer order whichever side built the table.
		if(leftBuild){
			return outputJoinTuple(matches.get(curLoc++), probeTuple);			
		}else{
			return outputJoinTuple(probeTuple, matches.get(curLoc++));	
		}	
	}
	
	/**
	 * Reads the whole inner input into innerHashTable, freezing a bucket each time an insert
	 * reports that memory is full.
	 */
	private void partitionInner(Operator in) throws IOException{
	
		Tuple t = new Tuple(inner);
		int result=0; //result from insertion into the hash table
		int k;
		Object[] vals;
		
		while((t = in.next())!=null){
			incrementTuplesRead();
			result = -1;
			if(keyType==1)
			{
				// A null key can never satisfy an inner equi-join. It is kept only for a left
				// outer join, where the tuple must still be output padded.
				if(!t.isNull(keyIdxInner[0]) || isLeftOuterJoin)
					result = innerHashTable.insert(t.getInt(keyIdxInner[0]), t);
			}
			else if(keyType==2){
				if(!t.isNull(keyIdxInner[0]) || isLeftOuterJoin)
				result = innerHashTable.insert(t.getString(keyIdxInner[0]),t);
			}else{
				vals = new Object[numAttrs];
				for(k=0; k<numAttrs; k++) vals[k] = t.getObject(keyIdxInner[k]);
				result = innerHashTable.insert(vals,t);		
			}
			
			//keep track of tlu's for testing total I/O costs for each stage
			incrementTupleIOs(innerHashTable.getTupleIOs());
			incrementPageIOs(innerHashTable.getPageIOs());
			// A non-negative result signals a full table; purge freezes the next unfrozen bucket.
			if(result>=0){
				purge(); //result returned will be the number of the bucket frozen
				incrementTupleIOs(innerHashTable.getTupleIOs());
				incrementPageIOs(innerHashTable.getPageIOs());
			}
		}
		in.close();
		innerHashTable.close(PageHashTable.IS_FROZEN);
		incrementTupleIOs(innerHashTable.getTupleIOs());
		incrementPageIOs(innerHashTable.getPageIOs());
		// Chained tables for resident buckets are built only after every insert, because any
		// bucket could still be frozen until the last inner tuple.
		for(int i=frozen; i<numBuckets; i++){
			innerHashTable.buildHashTable(i, keyType, keyIdxInner, numAttrs);
		}
	}
	
	//opens pages in relevant buckets
	private boolean setupBucket(int bucket) throws IOException{
		int numLeft, numRight, numTuples, numRead;
		BufferedInputStream buildFile;
		Page p;
		Tuple t = null;
		int k;
		Object[] vals;
		
		for(; bucket<frozen; bucket++){
			numLeft = innerHashTable.getTuples(bucket);
			numRight = outerHashTable.getTuples(bucket);

			// In an outer join a bucket whose preserved side holds tuples is joined even if the
			// other side is empty, so that its tuples are padded with nulls.
			if((numLeft>0 && numRight>0) || (isLeftOuterJoin && numLeft>0) || (isRightOuterJoin && numRight>0)){
				// Ties build on the inner side. Example: 500 inner and 200 outer tuples makes
				// outer the build side, so leftBuild is false.
				if(numRight<numLeft){
					buildFile = FileManager.openInputFile(outerHashTable.getFileName(bucket));
					probeFile = FileManager.openInputFile(innerHashTable.getFileName(bucket));
					numTuples = numRight;
					leftBuild = false;
					probePage = new Page(BLOCKING_FACTOR,inner);
				}else{
					probeFile = FileManager.openInputFile(outerHashTable.getFileName(bucket));
					buildFile = FileManager.openInputFile(innerHashTable.getFileName(bucket));
					numTuples = numLeft;
					leftBuild = true;
					probePage = new Page(BLOCKING_FACTOR,outer);
				}
				// Sized to the build-side tuple count of this bucket.
				hashTable = new ChainedHashTable(numTuples);
				
				if(leftBuild){
					p = new Page(BLOCKING_FACTOR,inner);
					t = new Tuple(inner);
				}else{
					p = new Page(BLOCKING_FACTOR,outer);
					t = new Tuple(outer);
				}
				
				while(true){
					numRead = p.read(buildFile);
					if(numRead<=0) break;
					p.initIterator();
					while(p.hasNext()){
						t = p.next();
						if(leftBuild){
							if(keyType==1)
							{
								// Null int keys are stored under 0, as in the outer-side routing.
								if(t.isNull(keyIdxInner[0]))
									hashTable.insert(0,t);
								else
									hashTable.insert(t.getInt(keyIdxInner[0]),t);
							}
							else if(keyType==2)
								hashTable.insert(t.getString(keyIdxInner[0]),t);
							else{
								vals = new Object[numAttrs];
								for(k=0; k<numAttrs; k++) vals[k] = t.getObject(keyIdxInner[k]);
								hashTable.insert(vals,t);
							}
						}else{
							if(keyType==1)
							{
								if(t.isNull(keyIdxOuter[0]))
									hashTable.insert(0,t);
								else
									hashTable.insert(t.getInt(keyIdxOuter[0]),t);
							}
							else if(keyType==2)
								hashTable.insert(t.getString(keyIdxOuter[0]),t);
							else{
								vals = new Object[numAttrs];
								for(k=0; k<numAttrs; k++) vals[k] = t.getObject(keyIdxOuter[k]);
								hashTable.insert(vals,t);
							}
						}
					}
					
				}
				FileManager.closeFile(buildFile);
				incrementTupleIOs(numTuples);
				// Page I/O is estimated from the tuple count, e.g. 250 tuples with blocking factor
				// 100 counts ceil(2.5) = 3 pages.
				incrementPageIOs((int)Math.ceil((double)numTuples/(double)BLOCKING_FACTOR));
				
				// The first probe page is loaded and counted here; next() reads further pages only
				// once this one is exhausted.
				probePage.read(probeFile);
				probePage.initIterator();
				incrementTupleIOs(probePage.getTupleCount());
				incrementPageIOs();			
				
				bucketNum = bucket;
				return true;
			}
		}
		return false;
	}
	
	private void cleanup() throws IOException{
		innerHashTable.clear();
		outerHashTable.clear();				
	}
	
	private void purge() throws IOException{
		// frozen is both the number of frozen buckets and the number of the next bucket to freeze.
		innerHashTable.purge(frozen++);

	}
	
	private Tuple outputJoinTuple(Tuple left, Tuple right){
		Tuple t = new Tuple(left, right, getOutputRelation());
		incrementTuplesOutput();
		return t;
	}
	
	public String toString(){
		
		StringBuffer sb = new StringBuffer(250);
		
		sb.append("DYNAMIC HASH JOIN: ");
		sb.append(pred.toString(inner,outer));
		
		sb.append("   (BufferSizeInTuples=" + (BUFFER_SIZE*BLOCKING_FACTOR) +
				" ; IsLeftOuter=" + isLeftOuterJoin + " ; IsRightOuter=" + isRightOuterJoin +
				")");
		
		return sb.toString();
	}
}
