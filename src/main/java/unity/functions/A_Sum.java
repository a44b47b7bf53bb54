package unity.functions;

import java.math.BigDecimal;

/**
 * SUM: the sum of the non-null values of the group, or NULL when there are none. Exact numbers are
 * added exactly; once a floating point value is seen the sum is a double. The result has the
 * argument's type.
 */
public class A_Sum extends Aggregate_Function {

	private static final long serialVersionUID = 1L;

	protected int count;

	private BigDecimal exactSum;

	private double doubleSum;

	private boolean isDouble;

	public A_Sum(Expression e) {
		super(e);
		returnType = e.getReturnType();
		// reset() sets exactSum to ZERO, which addValue needs before the first add.
		reset();
	}

	protected void addValue(Object val) {
		count++;
		// Once a double is seen, every later value goes to doubleSum, even an exact one. Exact
		// values added earlier stay in exactSum.
		if (isDouble || val instanceof Double || val instanceof Float) {
			isDouble = true;
			doubleSum += ((Number) val).doubleValue();
		} else {
			// Parsing the text keeps a Long or BigDecimal exact, without rounding through double.
			exactSum = exactSum.add(new BigDecimal(val.toString()));
		}
	}

	public Object compute() {
		if (count == 0)
			return null;
		// exactSum holds the values added before the first double, so both parts are joined here.
		Object sum = isDouble ? Double.valueOf(doubleSum + exactSum.doubleValue()) : exactSum;
		return F_Cast.convert(sum, returnType);
	}

	public void reset() {
		count = 0;
		exactSum = BigDecimal.ZERO;
		doubleSum = 0;
		isDouble = false;
	}

	protected String functionName() {
		return "SUM";
	}
}
