package unity.functions;

import unity.predicates.SortComparator;

/**
 * MAX: the largest non-null value of the group, or NULL when there are none.
 */
public class A_Max extends Aggregate_Function {

	private static final long serialVersionUID = 1L;

	private Object best;

	public A_Max(Expression e) {
		super(e);
		returnType = e.getReturnType();
	}

	protected void addValue(Object val) {
		// The first value is always kept, and a later one replaces it only when strictly better,
		// so among equal values the first seen stays.
		if (best == null || isBetter(SortComparator.compareValues(val, best)))
			best = val;
	}

	/**
	 * Returns whether a value that compares as cmp with the best so far replaces it.
	 */
	protected boolean isBetter(int cmp) {
		return cmp > 0;
	}

	public Object compute() {
		return best;
	}

	public void reset() {
		best = null;
	}

	protected String functionName() {
		return "MAX";
	}
}
