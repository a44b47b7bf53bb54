package unity.functions;

import unity.relational.Attribute;

/**
 * AVG: the mean of the non-null values of the group as a double, or NULL when there are none.
 */
public class A_Avg extends A_Sum {

	private static final long serialVersionUID = 1L;

	public A_Avg(Expression e) {
		super(e);
		// This must come after super(e) to replace the type A_Sum chose.
		returnType = Attribute.TYPE_DOUBLE;
	}

	public Object compute() {
		Object sum = super.compute();
		// A null sum is returned as NULL, so the division by count never runs for it.
		if (sum == null)
			return null;
		return Double.valueOf(((Double) sum).doubleValue() / count);
	}

	protected String functionName() {
		return "AVG";
	}
}
