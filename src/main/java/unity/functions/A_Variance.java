package unity.functions;

import unity.relational.Attribute;

/**
 * VARIANCE: the population variance of the non-null values of the group, or NULL when there are
 * none. The running mean and sum of squared deviations are updated per value (Welford's method).
 */
public class A_Variance extends Aggregate_Function {

	private static final long serialVersionUID = 1L;

	private int count;

	private double mean;

	private double squares;

	public A_Variance(Expression e) {
		super(e);
		returnType = Attribute.TYPE_DOUBLE;
	}

	protected void addValue(Object val) {
		double x = ((Number) val).doubleValue();
		count++;
		double delta = x - mean;
		mean += delta / count;
		// This uses the old delta with the updated mean. For values 2 then 4: mean 2 and squares
		// 0, then delta 2, mean 3, squares 2, variance 2/2 = 1.
		squares += delta * (x - mean);
	}

	public Object compute() {
		if (count == 0)
			return null;
		// The divisor is count, not count - 1, which gives the population variance.
		return Double.valueOf(squares / count);
	}

	public void reset() {
		count = 0;
		mean = 0;
		squares = 0;
	}

	protected String functionName() {
		return "VARIANCE";
	}
}
