package unity.operators;

import java.io.IOException;

import unity.predicates.SortComparator;
import unity.relational.Relation;
import unity.relational.Tuple;

/**
 * Sort Set operation (only does UNION for now...)
 *
 */
public class SortSetOp extends Operator {

    private static final long serialVersionUID = 1L;
    protected SortComparator sorter;         /* sorter of tuples */
    private int opType;
    private Tuple tupleLeft;
    private Tuple tupleRight;



    /**
     * Set Operator constructor
     * Creates set operation object given input children operators, a SortComparator,
     * an output Relation and an operation type.
     * 
     *
     * @param children the children input operators
     * @param sort the SortComparator
     * @param outputRelation the output Relation
     * @param oType the operator type (only UNION is performed)
     */
    public SortSetOp(Operator[] children, SortComparator sort, Relation outputRelation, int oType)
    {
		super(children,0,0);
		sorter = sort;
		// opType is stored but not read; next() always performs a union.
		opType = oType;
		setOutputRelation(outputRelation);
    }


	/**
	 * Init sort set operator
	 */
    @Override
    public void init() throws IOException {

		input[0].init();
		input[1].init();
		// One tuple is read ahead from each input; a null means that input is empty.
		tupleLeft = input[0].next();
		tupleRight = input[1].next();
		incrementTuplesRead(2);
    }


	/**
	* Return the next tuple of the sorted union.
	*
	* @return result tuple
	**/
    @Override
    public Tuple next() throws IOException
    {
	if (tupleLeft == null && tupleRight == null) return null;

	// Once one side is exhausted, the other side's tuples are returned, each value once.
	if (tupleLeft == null) {
	    Tuple rightSaved = tupleRight;
	    do tupleRight = input[1].next(); while (tupleRight != null && sorter.sqlcompare(rightSaved, tupleRight) == 0);
	    return rightSaved;
	}

	if (tupleRight == null) {
	    Tuple leftSaved = tupleLeft;
	    do tupleLeft = input[0].next(); while (tupleLeft != null && sorter.sqlcompare(leftSaved, tupleLeft) == 0);
	    return leftSaved;
	}

	/* we know that neither is null at this point */

	boolean leftSmaller = sorter.sqlcompare(tupleLeft, tupleRight) < 0;

	// On a tie the right tuple is chosen; the two are equal under the sorter, so either would do.
	Tuple output;


	/* set output tuple value */

	if (leftSmaller) {
	    output = tupleLeft;
	} else {
	    output = tupleRight;
	}


	/* advance each relation to next distinct row */
	while (tupleLeft != null && (sorter.sqlcompare(tupleLeft,output) == 0))
	    tupleLeft = input[0].next();

	// Both inputs must be sorted by the sorter. Both skip every tuple equal to the output, so a
	// value repeated or present in both inputs is returned once.
	while (tupleRight != null && (sorter.sqlcompare(output,tupleRight) == 0))
	    tupleRight = input[1].next();

	return output;
    }


    @Override
	public void close() throws IOException {
		super.close();
    }


    @Override
	public String toString() {

		StringBuffer sb = new StringBuffer(30);
		sb.append("SET UNION (sort-based): ");
	return sb.toString();
    }

}
