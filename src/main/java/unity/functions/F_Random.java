/*
 * Produces a fresh pseudo-random Double in [0, 1) on every evaluation and ignores the tuple, so
 * each row gets its own value.
 */
package unity.functions;

import unity.relational.Attribute;
import unity.relational.Relation;
import unity.relational.Tuple;

/**
 * Returns a random in the range [0...1)
 */

public class F_Random extends Function {

    private static final long serialVersionUID = 1L; // For java.io.Serializable.

    public F_Random() {
        returnType = Attribute.TYPE_DOUBLE;
    }

    public Object evaluate(Tuple t) {
        return new Double(Math.random());
    }

    public int getReturnType() {
        return Attribute.TYPE_DOUBLE;
    }

    /**
     * No parameters: the result is null, not an empty array, so callers must check for null before
     * reading its length.
     */
    public static int[] getParamListTypes() {
        return null;
    }

    public static String getFunctionName() {
        return "RANDOM";
    }

    public String toString(Relation r) {
        return "RANDOM()";
    }

}
