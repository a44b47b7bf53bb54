package unity.operators;

import java.io.IOException;
import java.util.Random;

import unity.relational.Tuple;

/**
 *    This operator buffers the input.  It has a thread that is producing the input into an
 *    internal circular buffer.  When the buffer size is greater thant the minimum count, this
 *    operator returns the next tuple in the buffer.
 *
 *    This buffer can be used at any point in the operator tree.
 *
 *    If makeDelays is true, then this buffer operator also performs the simulations of
 *    rate based delays.
 */

public class BufferOperator extends Operator {
    
    //used for serialization
    private static final long serialVersionUID = 1L;

    protected Tuple[] buffer;
    protected int first;
    protected int last;
    protected volatile int count;
    protected int maxBufferSize;
    protected int maxProcessSize;
    protected int minTupleCount;
    protected Operator inputOp;
    protected volatile boolean threadRunning;
    protected volatile boolean endInput;          //set to true when input is finished
    protected volatile IOException inputError;    //set when reading the input failed

	//rate delay stuff
	protected Random generator;
	protected long seed; 
	protected int delay;
	protected long transferRate;
	protected int blockSize;
	protected boolean makeDelays;
	protected boolean doBursty;
	protected double burstyValue;
	protected int blockCounter;
	
	protected static int threadCount = 0;
    
    /**
     * Constructor 
     * @param in - Input operator
     * @param maxSize - Maximum size of the buffer
     * @param genSeed - The seed to use
     * @param doDelay - Whether to incorporate the delays or not
     * @param transRate - The data transfer rate that governs the delay times
     */
    public BufferOperator(Operator in, int maxSize, int genSeed, boolean doDelay, int transRate, boolean doBurst, double bursty) {
		// Defaults: process up to half the buffer per pass and refill below a quarter. For
		// example, maxSize 100 gives maxProcess 50 and minCount 25.
		this(in,maxSize,maxSize/2,maxSize/4, genSeed, doDelay, transRate, doBurst, bursty);	
    }
    
    /**
     * Default constructor
     * @param in - Input operator
     * @param maxSize - Maximum size of the buffer
     * @param minCount - Minimum count in the buffer
     */
    public BufferOperator(Operator in, int maxSize, int maxProcess, int minCount) {
        this(in,maxSize,maxProcess,minCount,0,false, 0, false, 0.0); //call constructor above with default values
    }
    
    
    /**
     * Constructor
     * @param in - Input operator
     * @param maxSize - Maximum size of the buffer
     * @param minCount - Minimum count in the buffer
     */
    public BufferOperator(Operator in, int maxSize, int maxProcess, int minCount, int genSeed, boolean doDelay, int transRate, boolean doBurst, double bursty) {
        super(new Operator[]{in},0,0);
        inputOp = in;
        buffer = new Tuple[maxSize];
        maxBufferSize = maxSize;
        minTupleCount = minCount;
        maxProcessSize = maxProcess;
        first = 0;
        // last starts one slot before first, so the first push wraps to index 0, which is where
        // first points.
        last = maxBufferSize - 1;
        count = 0;
        endInput = false;
        super.setOutputRelation( in.getOutputRelation() );
        
		//rate delay initialization
		makeDelays = doDelay;
		if (doDelay) {
			seed = genSeed;
			burstyValue = bursty;
			doBursty = doBurst;
			delay=32; //in ms
			// Tuples pushed between sleeps. 1000/(32+2) is 29 in integer math, so transRate 2900
			// gives blockSize 100.
			blockSize = transRate/(1000/(delay+2));
			transferRate = transRate;
			generator = new Random(seed);   
			// Starting at blockSize, the first sleep comes on push blockSize+1. Later sleeps come
			// every blockSize pushes, because the counter is reset to blockSize-1.
			blockCounter = blockSize;
			System.out.println("Initialized buffer operator with transfer rate of: "+transferRate+" and delay: "+delay+" block size: "+blockSize);		
		}
    }
	
	/**
	 * Gets the number of tuples in the buffer
	 * @return - Number of tuples
	 */
	public int numTuplesInBuffer() {
		return count;
	}
		
	/* (non-Javadoc)
	 * @see unity.operators.Operator#isBuffered()
	 */
	public boolean isBuffered() {
		return true;
	}
	
    /* (non-Javadoc)
     * @see unity.operators.Operator#init()
     */
    public void init() throws IOException {
        inputOp.init();
        
        //run the thread immediately
        this.createNewThread();
    }
    
    /**
     * Starts the buffering thread
     */
    protected void createNewThread() {
        //begin filling the buffer again
        threadRunning = true;
        
        Thread t = new Thread(new BufferThread());
        t.start();
		threadCount++;
		System.out.println("Creating new thread.  Active: "+Thread.activeCount()+" Total: "+threadCount);
    }
    
    /* (non-Javadoc)
     * @see unity.operators.Operator#next()
     */
    public Tuple next() throws IOException {
        // Busy-waits while the buffer is empty and input may still arrive, restarting the producer
        // if it has stopped, or throwing the error that stopped it.
        while(count==0 && !endInput) {
            if(!threadRunning) {
                if(inputError != null)
                    throw inputError;
                this.createNewThread();
            } else
                Thread.yield();
        }
        
        // Once input has ended and the buffer is drained, pop returns null, which ends the stream.
        return pop();
    }
    
    /**
     * Checks whether the input is finished and the buffer is empty
     * @return - true if no more tuples will be produced
     */
    public boolean endInput() {
		if (count == 0 && endInput) {
	   		return true;
		}
		return false;
    }
	
	/* (non-Javadoc)
	 * @see unity.operators.Operator#hasNext()
	 */
	public boolean hasNext() throws IOException{
		// An empty buffer still reports true until the producer has set endInput.
		if (count>0) return true;
		if (count==0 && endInput) return false;
		return true;
	}
    
    /* (non-Javadoc)
     * @see unity.operators.Operator#close()
     */
    public void close() throws IOException {
        super.close();
    }
    
    /**
     * Updates the output count of tuples, this is synchronized
     * so the thread and main process don't conflick
     * @param change - The change in the count of tuples
     */
    protected synchronized void updateCount(int change) {
        count += change;
    }
    
    /**
     * Finds the next location in the tuple buffer relative to the passed
     * index
     * @param idx - Current index
     * @return - Next index
     */
    protected int next_index(int idx) {
        // Wraps around the circular buffer. With maxBufferSize 4, index 3 is followed by 0.
        return (idx+1)%maxBufferSize;
    }
    
    /**
     * Adds a tuple to the buffer, only one thread can be running at a time
     * so we are okay at this point
     * @param t - Tuple to add
     */
    protected void push(Tuple t) {
		
		if (makeDelays) {
			if (blockCounter-- == 0) {
				try {
					int thisDelay = delay;
					// If we're making these delays bursty, get a random number for thisDelay.
					if (doBursty) {
						// -ln(U) times delay gives an exponentially distributed pause with a mean
						// of delay ms.
						double r = generator.nextDouble();
						r = -1.0 * Math.log(r);
						r *= delay;
						thisDelay = (int)r;
					}
					// We will only deem a delay worthy of a sleep if it's over 5 ms - otherwise, what's the point?
					if (thisDelay >= 5)
						Thread.sleep(thisDelay);
				}
				catch (Exception e) {
					;
				}
				// Reset to blockSize-1 so that, after the first sleep, a sleep comes every
				// blockSize pushes.
				blockCounter = blockSize-1;
			}
		}
        // last is advanced before storing, so it always indexes the newest tuple.
        last = next_index(last);
        buffer[last] = t;
        updateCount(1);
    }
    
    /**
     * Removes one tuple from the buffer
     * @return The next tuple in the buffer
     */
    protected Tuple pop() {
        if (count == 0)
            return null;
        Tuple t = buffer[first];
        first = next_index(first);
        updateCount(-1);
        incrementTuplesOutput();
        // The consumer restarts filling when the buffer drops below minTupleCount and no producer
        // is running, unless reading the input has failed.
        if(!threadRunning && count < minTupleCount && inputError == null)
            this.createNewThread();
        return t;
    }
    
    /**
     * The thread that reads the input resultset into the buffer
     */
    private class BufferThread extends Thread {
        public void run() {
            try {
                // Keeps filling in passes of maxProcessSize reads until at least minTupleCount
                // tuples are buffered.
                while(count < minTupleCount) {

                    //every time the buffer is less than minCount fill it
                    for(int i=0; i<maxProcessSize; i++) {
                        // When the buffer is full the iteration reads nothing but still counts
                        // toward maxProcessSize.
                        if(count < maxBufferSize) {    //has open spaces
                            Tuple inTuple = inputOp.next();
                            // A null from the input ends production for good. endInput lets next
                            // and hasNext stop waiting.
                            if( inTuple == null ) {
                                //input is done, set variables and just exit
                                threadRunning = false;
                                endInput = true;
                                return;
                            }
                            //add tuple
                            push(inTuple);
                        }
                    }
                }
		System.out.println("Looping again.");
            }
            catch(IOException e) {
                inputError = e;     //next throws it once the buffer is drained
            }
            
            // Clearing threadRunning lets next or pop start a new producer later.
            threadRunning = false;  //buffer is full (at least minCount of data) wait for another thread to start
			System.out.println("Thread done: "+Thread.activeCount());

        }
    }

    
    /* (non-Javadoc)
     * @see unity.operators.Operator#toString()
     */
    public String toString() {
        return "BUFFER: (SizeInTuples="+maxBufferSize+")";
    }

}
