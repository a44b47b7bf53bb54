/*
 * Builds a string of N space characters from an Integer count, under the function name SPACES;
 * null and any non-Integer value yield null.
 */
package unity.functions;

import unity.relational.Attribute;
import unity.relational.Relation;
import unity.relational.Tuple;

/**
 * Returns a string consisting of a specified number of spaces.
 * parameter is an integer, specifying the number of spaces in the string
 */

public class F_Space extends Expression {
   
    private static final long serialVersionUID = 1L;

   private Expression expr;

    public F_Space(Expression exp) {
        expr = exp;
    }

    public Object evaluate(Tuple t) {
        Object countVal = expr.evaluate(t);
        // Only Integer passes: a Long or BigDecimal count returns null rather than being
        // converted.
        if (countVal != null && countVal instanceof Integer) {
            int numSpaces = ( (Integer) countVal).intValue();
            // The buffer is presized to the count so the loop never regrows it; a count of 0 gives
            // the empty string, and 3 gives three spaces.
            StringBuffer buf = new StringBuffer(numSpaces);
            for (int i = 0; i < numSpaces; i++) {
                buf.append(' ');
            }
            return buf.toString();
        }

        return null;

    }

    public int getReturnType() {
        return Attribute.TYPE_STRING;
    }

    public static int[] getParamListTypes() {
        return new int[] {
            Attribute.TYPE_INT};
    }

    /**
     * The name is SPACES, not SPACE, and toString prints the same plural name.
     */
    public static String getFunctionName() {
        return "SPACES";
    }

    public String toString(Relation r) {
        return new StringBuilder("SPACES(").append(expr.toString(r)).append(")").
            toString();
    }

}
