package unity.operators;

import java.io.IOException;

import unity.functions.Aggregate_Function;
import unity.functions.Expression;
import unity.predicates.SortComparator;
import unity.relational.Relation;
import unity.relational.Tuple;

/**
 * Sort Grouper for one Pass scans over a tuple input.
 * <strong>Note</strong>: structurally very much like SortEliminator Class.
 *
 */
public class SortGrouper extends Operator
{
    private static final long serialVersionUID = 1L;
    private Operator input;
    private Tuple lastTupleRead;
	protected SortComparator sorter;         /* sorter of tuples */
	protected Expression[] expressionList;
	protected Aggregate_Function[] functionList;



    /**
     * Sort Grouper constructor
     * Creates sort grouper object given an input, a SortComparator
     * list of expressions, list of aggregation functions and an output Relation
     *
     * @param in the input operator
     * @param sort the SortComparator
     * @param exprList the expression list
     * @param funcList the aggregation function list
     * @param outputRelation the output Relation
     */
    public SortGrouper(Operator in, SortComparator sort, Expression[] exprList, Aggregate_Function[] funcList, Relation outputRelation)
    {
		super(new Operator[]{in},0,0);
		input = in;
		sorter = sort;
		expressionList = exprList;
		functionList = funcList;
		setOutputRelation(outputRelation);
    }


	/**
	 * Initialize Sort grouper
	 */
    @Override
    public void init() throws IOException
    {
		input.init();
		// One tuple is read ahead. A null here means empty input, which gives no groups, or the one
		// aggregate row when there is no grouping.
		lastTupleRead = input.next();
		incrementTuplesRead();
    }


	/**
	 * Sort grouper next: aggregates one group of consecutive equal tuples.
	 */
    @Override
    public Tuple next() throws IOException {

	if (lastTupleRead == null && (sorter != null || tuplesOutput > 0)) return null;

	// The group's first tuple supplies both the group-by values and the key that later tuples are
	// compared with.
	Tuple saved = lastTupleRead;

	// Every tuple of the group goes to the aggregates. The loop stops at the first differing
	// tuple, which stays in lastTupleRead as the start of the next group. A null sorter puts the
	// whole input into one group.
	if (saved != null) do {
	    for (int i=0; i<functionList.length; i++) {
		functionList[i].add(lastTupleRead);
	    }

	    lastTupleRead = input.next();
	} while ((lastTupleRead != null) &&
		 (sorter == null || sorter.sqlcompare(saved,lastTupleRead) == 0));

	// Output layout is group expressions first, then aggregates. With 2 expressions and 3
	// functions the tuple has 5 values, and the aggregates sit at 2 to 4.
	Object[] vals = new Object[expressionList.length+functionList.length];

	for (int i=0; i<expressionList.length; i++)
	    vals[i] = expressionList[i].evaluate(saved);

	for (int i=0; i<functionList.length; i++) {

	    vals[i+expressionList.length] = functionList[i].compute();
	    // Reset after compute so the next group starts from a clean state.
	    functionList[i].reset();
	}
	tuplesOutput++;
	return new Tuple(vals, getOutputRelation());
    }




    @Override
	public void close() throws IOException
    {
	super.close();
    }

    @Override
	public String toString()
    {
	Relation relation = input.getOutputRelation();
	StringBuffer sb = new StringBuffer(300);
	sb.append("SORTGROUP: ");
	sb.append("GroupBy=");

	if (expressionList.length != 0) {
	    sb.append(expressionList[0].toString(relation));
	    for (int i=1; i<expressionList.length; i++)
		sb.append(", "+expressionList[i].toString(relation));
	}
	else sb.append("(none)");

	sb.append(" Aggregates: ");
	if (functionList.length != 0) {
	    // Attribute offsets follow the output layout: aggregate i is at expressionList.length + i.
	    for (int i=0; i<functionList.length; i++)
		sb.append(functionList[i].toString(relation, outputRelation.getAttribute(expressionList.length+i))+" ");
	}
	else sb.append("(none)");

	return sb.toString();
    }
}
