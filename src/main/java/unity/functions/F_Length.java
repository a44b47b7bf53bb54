/*
 * Counts the characters of a value's text for the LENGTH function and returns them as an int; a
 * null argument gives null rather than 0.
 */
package unity.functions;

import unity.relational.Attribute;
import unity.relational.Relation;
import unity.relational.Tuple;

/**
 * Returns the number of characters of a string (LENGTH, CHAR_LENGTH, CHARACTER_LENGTH or LEN).
 */
public class F_Length extends Function {

	private static final long serialVersionUID = 1L; // For java.io.Serializable.

	private Expression expr;

	public F_Length(Expression e) {
		expr = e;
		children.add(e);
		returnType = Attribute.TYPE_INT;
	}

	public Object evaluate(Tuple t) {
		Object val = expr.evaluate(t);
		if (val == null)
			return null;
		// Any non-null value is measured through toString(), so the number 123 gives 3;
		// String.length counts UTF-16 units, so a character outside the basic plane counts as 2.
		return Integer.valueOf(val.toString().length());
	}

	public static int[] getParamListTypes() {
		return new int[] { Attribute.TYPE_STRING };
	}

	public static String getFunctionName() {
		return "LENGTH";
	}

	public String toString(Relation r) {
		return new StringBuilder("LENGTH(").append(expr.toString(r)).append(")").toString();
	}
}
