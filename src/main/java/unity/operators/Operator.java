package unity.operators;

import java.io.IOException;
import java.io.Serializable;

import unity.relational.Relation;
import unity.relational.Tuple;
import unity.util.StringFunc;

/**
 * Base class of the physical operators. An operator is used as an iterator: init() prepares it
 * (initializing its inputs), next() returns one output tuple at a time and null at the end, and
 * close() releases it and its inputs. Each operator knows the relation of its output tuples and
 * counts the tuples it reads and outputs, and its page and tuple I/Os to temporary files.
 */
public abstract class Operator implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * The child operators, or null for a leaf.
	 */
	protected Operator[] input;

	/**
	 * Set by subclasses with setOutputRelation; MergeSort reuses its input's relation.
	 */
	protected Relation outputRelation;

	/**
	 * The number of tuples in a page (block) of temporary storage.
	 */
	protected int BLOCKING_FACTOR;

	/**
	 * The memory available to the operator, in pages or tuples as the operator defines.
	 */
	protected int BUFFER_SIZE;

	/**
	 * The counters start at 0 and close() does not reset them.
	 */
	protected int tuplesOutput;

	protected int tuplesRead;

	protected int pageIOs;

	protected int tupleIOs;

	/**
	 * Constructs a leaf operator.
	 */
	public Operator() {
	}

	/**
	 * Constructs an operator over the given inputs.
	 *
	 * @param in the child operators
	 * @param blockingFactor the number of tuples in a page
	 * @param bufferSize the memory available to the operator
	 */
	public Operator(Operator[] in, int blockingFactor, int bufferSize) {
		input = in;
		// The argument order is blockingFactor before bufferSize, and MergeSort passes its values
		// in that order.
		BLOCKING_FACTOR = blockingFactor;
		BUFFER_SIZE = bufferSize;
	}

	/**
	 * Prepares the operator to return its first tuple.
	 */
	public abstract void init() throws IOException;

	/**
	 * Returns the next output tuple, or null when there are no more.
	 */
	public abstract Tuple next() throws IOException;

	/**
	 * Closes the operator's inputs. Subclasses that hold resources release them and call this.
	 */
	public void close() throws IOException {
		// A leaf has no inputs and null entries are skipped, so close() on a partly built tree
		// does not fail here.
		if (input == null)
			return;
		for (int i = 0; i < input.length; i++) {
			if (input[i] != null)
				input[i].close();
		}
	}

	public Relation getOutputRelation() {
		return outputRelation;
	}

	public void setOutputRelation(Relation r) {
		outputRelation = r;
	}

	public int getTuplesOutput() {
		return tuplesOutput;
	}

	public void incrementTuplesOutput() {
		tuplesOutput++;
	}

	public void incrementTuplesRead() {
		tuplesRead++;
	}

	public void incrementTuplesRead(int n) {
		tuplesRead += n;
	}

	public void incrementPageIOs() {
		pageIOs++;
	}

	public void incrementPageIOs(int n) {
		pageIOs += n;
	}

	public void incrementTupleIOs() {
		tupleIOs++;
	}

	public void incrementTupleIOs(int n) {
		tupleIOs += n;
	}

	/**
	 * Returns whether next() will return a tuple. Only operators that can look ahead (a buffer, a
	 * file scan, one row) answer this; others throw UnsupportedOperationException.
	 */
	public boolean hasNext() throws IOException {
		// The default throws rather than guessing, so callers must know the operator supports
		// look-ahead before asking.
		throw new UnsupportedOperationException(getClass().getSimpleName() + " cannot tell whether it has another tuple.");
	}

	/**
	 * Returns true for an operator that buffers its input in a thread of its own.
	 */
	public boolean isBuffered() {
		return false;
	}

	/**
	 * Prints the operator tree below root, one operator a line, each level indented 4 more spaces.
	 */
	public static void printTree(Operator root, int depth) {
		// Indentation is depth * 4 spaces, so with a root printed at depth 0 its grandchildren are
		// indented 8 spaces.
		System.out.println(StringFunc.spaces(depth * 4) + root.toString());
		if (root.input == null)
			return;
		for (int i = 0; i < root.input.length; i++)
			printTree(root.input[i], depth + 1);
	}
}
