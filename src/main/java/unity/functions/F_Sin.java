/*
 * Computes the sine of a numeric value taken as radians and returns a Double; null or non-Number
 * input gives null. The constructor records TYPE_DOUBLE as the return type, and toString prints
 * SIN(child).
 */
package unity.functions;

import unity.relational.Attribute;
import unity.relational.Relation;
import unity.relational.Tuple;

/**
 * Returns the sine of the input value.
 */

public class F_Sin extends Function {

    private static final long serialVersionUID = 1L; // For java.io.Serializable.

    private Expression        expr;

    public F_Sin(Expression e) {
        expr = e;
        returnType = getReturnType();
    }

    public Object evaluate(Tuple t) {
        Object val = expr.evaluate(t);
        if (val == null) {
            return null;
        }
        if (val instanceof Number) {
            // Widening through doubleValue lets any Number subclass work: SIN(0) gives 0.0 and
            // SIN(PI/2) gives 1.0, while NaN or infinite input gives NaN.
            double v = ( (Number) val).doubleValue();

            return new Double(Math.sin(v));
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
        return "SIN";
    }

    public String toString(Relation r) {
        return new StringBuilder("SIN(").
            append(expr.toString(r)).
            append(")").
            toString();

    }

}
