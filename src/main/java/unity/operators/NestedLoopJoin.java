package unity.operators;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.IOException;
import java.util.Arrays;

import unity.io.FileManager;
import unity.predicates.EquiJoinPredicate;
import unity.predicates.SortComparator;
import unity.relational.Relation;
import unity.relational.Tuple;

/**
 * Algorithm: Implementation of a block nested-loop join. Tuples of input 1 are
 * read into a buffer (sorted on the join attributes when an equijoin predicate
 * is given). If input 1 does not fit into one buffer, the tuples of input 2 are
 * written to a temporary file so they can be re-read on later passes. Does
 * not have any ordering requirements for either input.
 */
public class NestedLoopJoin extends Operator
{
	private static final long serialVersionUID = 1L;
	private EquiJoinPredicate pred;

	// left input
	private Tuple tupleLeft;
	// right input
	private Tuple tupleRight;

	// the buffer for the left input
	private Tuple[] bufferLeft;
	// the maximum number of tuples the left buffer can hold
	private int bufferCapacity;
	// the number of tuples in the left buffer
	private int bufferCount;
	// the next location in the left buffer to look for tuples
	private int locationLeftInput;

	// Comparator used to sort the tuples in the left buffer
	private SortComparator sorter;
	// True if all tuples fit into one pass
	private boolean onePass;
	// True if we are doing our first pass
	private boolean firstPass;
	// The output stream used when writing right tuples to a new file
	private BufferedOutputStream outFile;
	// The filename of the new file created when writing right tuples
	private String rightFileName;
	// The input stream used when reading right tuples from a file
	private BufferedInputStream inFile;
	
	
	/**
	 * Construct a new nested-loop join operator from inputs and predicate
	 * @param in the two inputs
	 * @param p the equijoin predicate (if p is NULL, then it is a cross-product)
	 * @param bufferSize the number of left tuples the buffer can hold
	 */
	public NestedLoopJoin (Operator[] in, EquiJoinPredicate p, int bufferSize)
	{
		super(in, 0, 0);
		pred = p;
		
		bufferCapacity = bufferSize;
		
		// The output schema is the left attributes followed by the right ones, the same order
		// outputJoinTuple concatenates tuples in.
		Relation out = new Relation(input[0].getOutputRelation());
		out.mergeRelation(input[1].getOutputRelation());
		
		setOutputRelation(out);
	}


	public void init()
		throws IOException
	{
		input[0].init();
		input[1].init();
		
		locationLeftInput = 0;

		// allocate memory for left buffer
		bufferLeft = new Tuple[bufferCapacity];

		// create tuple comparator (if necessary)
		if (pred != null) {
			// Sort the buffer on the left join attributes, one flag per attribute, all true. Equal
			// keys then sit next to each other and findLoc can binary-search them.
			boolean[] ascending = new boolean[pred.getNumAttr()];
			Arrays.fill(ascending, true);
			sorter = new SortComparator(pred.getRelation1Locs(), ascending);
		}

		// begin reading righthand side
		tupleRight = input[1].next();

		// If the right input is empty, do not advance to the next tuple.
		// This allows execution to correctly return NULL on the first
		// call to next() and then not beyond.
		if (tupleRight != null) {
			// This is true only if the left input ended before the buffer filled. If the left
			// input has exactly bufferCapacity tuples, this is false, and the later refill reads
			// zero tuples, so next() returns null.
			onePass = fillLeftBuffer();
			if (!onePass) {
				// create a new file to write right tuples to
				rightFileName = FileManager.createTempFileName("nlj_rightfile");
				// On the first pass each right tuple is copied here, so later passes over new left
				// blocks can re-read the whole right side.
				outFile = FileManager.openOutputFile(rightFileName);
			}
			firstPass = true;

			if (pred == null) {
				// cross-product
				locationLeftInput = 0;
			} else {
				// equi-join
				locationLeftInput = findLoc(tupleRight);
			}
		}
	}


	/**
	 {@inheritDoc}
	 */
	public Tuple next ()
		throws IOException
	{
		while (tupleRight != null) {
			// This is a loop because a new right tuple may have no match (findLoc returns
			// bufferCount), in which case the next right tuple is fetched.
			while (locationLeftInput == bufferCount) {
				if (onePass) {
					// advance to the next tuple
					tupleRight = input[1].next();

					// if there are no more tuples from the right side,
					// then return null
					if (tupleRight == null)
						return null;
				} else {
					boolean resetRight = false;
					// two or more pass algorithm
					if (firstPass) {
						// write the right tuple to an overflow file
						tupleRight.write(outFile);

						// advance to the next tuple
						tupleRight = input[1].next();

						// when the end of the right tuples has been reached...
						if (tupleRight == null) {
							// close the right input
							input[1].close();
							FileManager.closeFile(outFile);
							System.out.println("Done reading from right side.");

							// reset the right input
							resetRight = true;
							firstPass = false;
							// This gives a non-null tuple for the overflow reads below to fill and
							// keeps the outer loop running.
							tupleRight = new Tuple(input[1].getOutputRelation());
						}
					} else {
						// read right tuple from the overflow file
						boolean more = tupleRight.read(inFile);

						// when the end of the right tuples has been reached...
						if (!more) {
							// close the file containing the overflow tuples
							FileManager.closeFile(inFile);

							// reset the right input
							resetRight = true;
						}
					}

					// The overflow file holds at least one tuple, because multi-pass only starts
					// once init has read a right tuple.
					if (resetRight) {
						// open the overflow file for reading
						inFile = FileManager.openInputFile(rightFileName);

						// refill the buffer from the left input
						fillLeftBuffer();

						// if the left table is empty, then quit
						if (bufferCount == 0)
							return null;

						// advance to the first tuple of the overflow file
						tupleRight.read(inFile);
					}
				}

				// If this is a cross-product, then start back at the beginning of the buffer
				if (pred == null) {
					locationLeftInput = 0;
				} else {
					// Otherwise, use binary search to locate tuples in left input
					// that match the right input
					locationLeftInput = findLoc(tupleRight);
				}
			}

			// Get left side tuple and increment pointer to next tuple.
			tupleLeft = bufferLeft[locationLeftInput];
			// Advance before testing, so a returned match resumes at the next buffered tuple on
			// the following call.
			locationLeftInput++;

			// If this is a cross-product, or else if the left and right tuple match,
			// then output a join tuple
			if (pred == null || pred.isEqual(tupleLeft, tupleRight)) {
				return outputJoinTuple(tupleLeft, tupleRight);
			} else { // left and right tuples do not match
				// Fast-forward to end of buffer so a new right tuple is fetched.
				if (pred != null)
					locationLeftInput = bufferCount;
			}
		}

		// no more join tuples left to return
		return null;
	}


	// findLoc: Locate the first tuple in the buffer matching the right tuple.
	// This method uses binary search and depends on the buffer being
	// in sorted order.
	// @param tupleRight the right side tuple
	// @return location of the first match in the left buffer, or bufferCount if none
	private int findLoc (Tuple tupleRight)
		throws IOException
	{
		// The binary search stops at any match; the backward walk then moves to the first equal
		// key. Example: keys [1,3,3,3,5] with right key 3: mid=2 matches, the walk stops at 0, and
		// line 251 steps back to 1.
		int loc = -1;
		int mid = 0;
		boolean found = false;
		int low = 0;
		int high = bufferCount - 1;

		while (!found && low <= high){
			mid = (low + high) / 2;
			if (pred.isEqual(bufferLeft[mid], tupleRight)) {
				found = true;
			}
			else if (pred.isGreaterThan(bufferLeft[mid], tupleRight)){
				high = mid - 1;
			} else {
				low = mid + 1;
			}
		}

		// set the location equal to the midpoint
		if (found)
			loc = mid;

		// go backwards while the tuples still match
		while (loc > 0 && pred.isEqual(bufferLeft[loc], tupleRight))
			loc--;

		// The walk stops on a non-match unless it reached index 0 on a match. When nothing
		// matched, loc is -1 and becomes 0 here, then bufferCount below.
		if (loc < 0 || !pred.isEqual(bufferLeft[loc], tupleRight))
			loc++;

		// if the location has not been found, then it will be set to the end of the buffer
		if (!found)
			loc = bufferCount;
		
		return loc;
	}


	public void close()
		throws IOException
	{
		super.close();
	}


	// RETURN: Tuple
	// @param left The left tuple
	// @param right The right tuple
	private Tuple outputJoinTuple (Tuple left, Tuple right)
	{
		// return a concatenation of the two tuples
		Tuple t = new Tuple(left, right, getOutputRelation());
		incrementTuplesOutput();
		return t;
	}


	private boolean fillLeftBuffer ()
		throws IOException
	{
		boolean leftExhausted = false;

		// read up to 'bufferCapacity' tuples into buffer from left input
		for (bufferCount = 0; bufferCount < bufferCapacity; bufferCount++) {
			// fillLeftBuffer returns true when the left input was exhausted before the buffer was
			// full; bufferCount is left holding the number of tuples read.
			Tuple t = input[0].next();
			if (t == null) {
				leftExhausted = true;
				break;
			}
			bufferLeft[bufferCount] = t;
		}

		// Sort tuples in buffer
		if (pred != null)
			Arrays.sort(bufferLeft, 0, bufferCount, sorter);

		return leftExhausted;
	}


	/**
	* Returns a string representation of the operator
	* @return the string representation
	*/
	public String toString()
	{
		StringBuffer sb = new StringBuffer(250);

		sb.append("NESTED LOOP JOIN: ");
		if (pred != null)
			sb.append(pred.toString(input[0].getOutputRelation(), input[1].getOutputRelation()));
		else
			sb.append("CROSS-PRODUCT");
		sb.append("   (BufferSizeInTuples=" + bufferCapacity + ")");

		return sb.toString();
	}
}
