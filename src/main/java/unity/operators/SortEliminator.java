package unity.operators;

import java.io.IOException;

import unity.predicates.SortComparator;
import unity.relational.Tuple;

/**
 * Duplicate Eliminator for a sorted input.
 * <strong>Note</strong>: structurally very much like SortGrouper class.
 *
 */

public class SortEliminator extends Operator {

    private static final long serialVersionUID = 1L;
    private Tuple lastTupleRead;
    protected SortComparator sorter;

    /**
     * Sort eliminator constructor
     * Creates sort eliminator object given an input, a SortComparator.
     *
     * @param in the input operator 
     * @param s the SortComparator
     *
     */
    public SortEliminator(Operator in, SortComparator s) {
		super(new Operator[]{in},0,0);
		sorter = s;
		setOutputRelation(in.getOutputRelation());
    }


	/**
	 * Sort eliminator -- starting procedure.
	 */
    @Override
    public void init() throws IOException
    {
		input[0].init();
		// No tuple has been returned yet, so the first one is never skipped.
		lastTupleRead = null;
		incrementTuplesRead();
    }


	/**
	 * Return the next tuple that differs from the previously returned one.
     */
    @Override
    public Tuple next() throws IOException {

		Tuple next = input[0].next();
		// Input must be sorted on the sorter's keys, because only tuples equal to the previously
		// returned one are skipped.
		while (next != null && lastTupleRead != null && sorter.sqlcompare(next, lastTupleRead) == 0) {
	    	next = input[0].next();
		}

		if (next == null) {
	    	return null;
		}

		lastTupleRead = next;

		return next;
	}

    @Override
	public void close() throws IOException {
    	super.close();
    }

    @Override
	public String toString()
    {
	return "duplicate elimination";
    }

}
