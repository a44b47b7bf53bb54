package unity.functions;

import java.math.BigDecimal;
import java.math.RoundingMode;

import unity.relational.Attribute;
import unity.relational.Relation;
import unity.relational.Tuple;

/**
 * Returns the smallest integral value not less than the number (CEILING or CEIL). An integer is
 * returned as it is, a decimal as a decimal with no fraction, and any other number as a double.
 */
public class F_Ceiling extends Function {

	private static final long serialVersionUID = 1L; // For java.io.Serializable.

	private Expression expr;

	public F_Ceiling(Expression e) {
		expr = e;
		children.add(e);
		// A non-numeric argument type is reported as DOUBLE.
		returnType = Attribute.isNumberType(e.getReturnType()) ? e.getReturnType() : Attribute.TYPE_DOUBLE;
	}

	public Object evaluate(Tuple t) {
		Object val = expr.evaluate(t);
		// Null and non-number values, including numeric text, give NULL rather than being parsed.
		if (!(val instanceof Number))
			return null;
		// Integral values have no fraction and are returned unchanged.
		if (val instanceof Integer || val instanceof Long || val instanceof Short || val instanceof Byte)
			return val;
		if (val instanceof BigDecimal)
			return ((BigDecimal) val).setScale(0, RoundingMode.CEILING);
		return Double.valueOf(Math.ceil(((Number) val).doubleValue()));
	}

	public static int[] getParamListTypes() {
		return new int[] { Attribute.TYPE_NUMBER };
	}

	public static String getFunctionName() {
		return "CEILING";
	}

	public String toString(Relation r) {
		return new StringBuilder("CEILING(").append(expr.toString(r)).append(")").toString();
	}
}
