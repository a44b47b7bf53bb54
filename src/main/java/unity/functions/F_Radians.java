/*
 * Converts a numeric value in degrees to radians and returns a Double; null or non-numeric input
 * gives null. toString prints RADIANS(child).
 */
package unity.functions;

import unity.relational.Attribute;
import unity.relational.Relation;
import unity.relational.Tuple;

/**
 * Returns the angle in radians when given the degree
 */

public class F_Radians extends Function {

    private static final long serialVersionUID = 1L; // For java.io.Serializable.

    private Expression        expr;

    public F_Radians(Expression e) {
        expr = e;
        returnType = Attribute.TYPE_DOUBLE;
    }

    public Object evaluate(Tuple t) {
        Object val = expr.evaluate(t);
        if (val == null) {
            return null;
        }

        // Any Number subclass is accepted through doubleValue, so 180 becomes Math.PI and 90
        // becomes about 1.5708; a BigDecimal beyond double range turns into infinity.
        if (val instanceof Number) {
            return new Double(Math.toRadians( ( (Number) val).doubleValue()));
        } else {
            return null;
        }

    }

    public int getReturnType() {
        return Attribute.TYPE_DOUBLE;
    }

    /**
     * Declares one numeric parameter, which validateTypes checks against the child's type.
     */
    public static int[] getParamListTypes() {
        return new int[] {
            Attribute.TYPE_NUMBER};
    }

    public static String getFunctionName() {
        return "RADIANS";
    }

    public String toString(Relation r) {
        return new StringBuilder("RADIANS(").append(expr.toString(r)).append(")").
            toString();
    }

}
