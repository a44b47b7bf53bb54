package unity.functions;

import unity.relational.Attribute;
import unity.relational.Relation;
import unity.relational.Tuple;

/**
 * Bitwise AND of two integers (a &amp; b). The result is an INTEGER when both operands are, and a
 * BIGINT otherwise. A null operand gives NULL.
 */
public class F_Bitand extends Function {

	private static final long serialVersionUID = 1L; // For java.io.Serializable.

	public F_Bitand(Expression left, Expression right) {
		children.add(left);
		children.add(right);
		// Only two INTEGER operands give INTEGER; any other number type widens to BIGINT.
		if (left.getReturnType() == Attribute.TYPE_INT && right.getReturnType() == Attribute.TYPE_INT)
			returnType = Attribute.TYPE_INT;
		else
			returnType = java.sql.Types.BIGINT;
	}

	public Object evaluate(Tuple t) {
		Object val1 = children.get(0).evaluate(t);
		Object val2 = children.get(1).evaluate(t);
		if (val1 == null || val2 == null)
			return null;
		// Non-integral values are truncated to long first, so 5.9 & 3 is 5 & 3 = 1.
		long result = apply(((Number) val1).longValue(), ((Number) val2).longValue());
		if (returnType == Attribute.TYPE_INT)
			return Integer.valueOf((int) result);
		return Long.valueOf(result);
	}

	/**
	 * Applies the bitwise operator.
	 */
	protected long apply(long a, long b) {
		return a & b;
	}

	/**
	 * Returns the SQL operator symbol.
	 */
	protected String operator() {
		return "&";
	}

	public static int[] getParamListTypes() {
		return new int[] { Attribute.TYPE_NUMBER, Attribute.TYPE_NUMBER };
	}

	public static String getFunctionName() {
		return "BITAND";
	}

	public String toString(Relation r) {
		return children.get(0).toString(r) + " " + operator() + " " + children.get(1).toString(r);
	}
}
