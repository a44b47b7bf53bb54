package unity.functions;

import unity.relational.Attribute;

/**
 * BIT_AND: the bitwise AND of the non-null values of the group, or NULL when there are none. The
 * result has the argument's type when that is a number type, else it is a BIGINT.
 */
public class A_Bit_and extends Aggregate_Function {

	private static final long serialVersionUID = 1L;

	private Long bits;

	public A_Bit_and(Expression e) {
		super(e);
		// The result type is fixed here, from the argument's type.
		returnType = Attribute.isNumberType(e.getReturnType()) ? e.getReturnType() : java.sql.Types.BIGINT;
	}

	protected void addValue(Object val) {
		// A value that is not a Number throws ClassCastException. Fractions are truncated by
		// longValue.
		long v = ((Number) val).longValue();
		// The first value seeds the result, so subclasses only supply combine.
		bits = Long.valueOf(bits == null ? v : combine(bits.longValue(), v));
	}

	/**
	 * Combines the bits so far with the next value.
	 */
	protected long combine(long a, long b) {
		return a & b;
	}

	public Object compute() {
		// With no values this is NULL, not 0.
		return bits == null ? null : F_Cast.convert(bits, returnType);
	}

	public void reset() {
		// Clearing bits here keeps one group's bits from leaking into the next.
		bits = null;
	}

	protected String functionName() {
		return "BIT_AND";
	}
}
