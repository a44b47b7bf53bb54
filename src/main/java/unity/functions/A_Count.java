package unity.functions;

import unity.relational.Attribute;

/**
 * COUNT: the number of non-null values of the argument in the group. COUNT(*) passes a constant
 * argument, so every tuple counts.
 */
public class A_Count extends Aggregate_Function {

	private static final long serialVersionUID = 1L;

	private int count;

	public A_Count(Expression e) {
		super(e);
		returnType = Attribute.TYPE_INT;
	}

	/**
	 * The value itself is ignored; each call counts one.
	 */
	protected void addValue(Object val) {
		count++;
	}

	public Object compute() {
		// An empty group gives 0, never NULL.
		return Integer.valueOf(count);
	}

	public void reset() {
		count = 0;
	}

	protected String functionName() {
		return "COUNT";
	}
}
