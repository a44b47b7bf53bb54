/*
 * Returns the square root of a numeric value as a Double, or null when the input is null or not a
 * Number; toString prints SQRT(child).
 */
package unity.functions;

import unity.relational.Attribute;
import unity.relational.Relation;
import unity.relational.Tuple;

/**
 *  Return the square root of the value.
 */

public class F_Sqrt extends Function {

    private static final long serialVersionUID = 1L; // For java.io.Serializable.

    private Expression        expr;

    public F_Sqrt(Expression e) {
        expr = e;
        returnType = Attribute.TYPE_DOUBLE;
    }

    public Object evaluate(Tuple t) {
        Object val = expr.evaluate(t);
        if (val == null) {
            return null;
        }
        if (val instanceof Number) {
            // The result follows Math.sqrt: SQRT(9) gives 3.0, and a negative input gives NaN
            // rather than null or an error.
            return new Double(Math.sqrt( ( (Number) val).doubleValue()));
        } else {
            return null;
        }

    }

    public int getReturnType() {
        // Reads the field the constructor set to TYPE_DOUBLE.
        return returnType;
    }

    public static int[] getParamListTypes() {
        return new int[] {
            Attribute.TYPE_NUMBER};
    }

    public static String getFunctionName() {
        return "SQRT";
    }

    public String toString(Relation r) {
        return new StringBuilder("SQRT(").append(expr.toString(r)).append(")").
            toString();
    }

}
