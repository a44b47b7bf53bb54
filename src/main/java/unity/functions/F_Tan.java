/*
 * Computes the tangent of a numeric value in radians and returns a Double, or null for null or
 * non-Number input. The constructor records TYPE_DOUBLE as the return type, and toString prints
 * TAN(child).
 */
package unity.functions;

import unity.relational.Attribute;
import unity.relational.Relation;
import unity.relational.Tuple;

/**
 * Returns the tangent of the input value.
 */

public class F_Tan extends Function {

    private static final long serialVersionUID = 1L; // For java.io.Serializable.

    private Expression        expr;

    public F_Tan(Expression e) {
        expr = e;
        returnType = getReturnType();
    }

    public Object evaluate(Tuple t) {
        Object val = expr.evaluate(t);
        if (val == null) {
            return null;
        }
        if (val instanceof Number) {
            // Any Number is widened to double; TAN(0) gives 0.0, values near PI/2 give very large
            // results of either sign, and NaN or infinite input gives NaN.
            double v = ( (Number) val).doubleValue();

            return new Double(Math.tan(v));
        } else {
            return null;
        }
    }

    public int getReturnType() {
        return Attribute.TYPE_DOUBLE;
    }

    public static int[] getParamListTypes() {
        return new int[] {
            Attribute.TYPE_NUMBER};
    }

    public static String getFunctionName() {
        return "TAN";
    }

    public String toString(Relation r) {
        return new StringBuilder("TAN(").
            append(expr.toString(r)).
            append(")").
            toString();

    }

}
