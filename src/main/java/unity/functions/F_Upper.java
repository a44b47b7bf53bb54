/*
 * Converts a string value to upper case, returning null for a null input; toString prints
 * UPPER(child).
 */
package unity.functions;

import unity.relational.Attribute;
import unity.relational.Relation;
import unity.relational.Tuple;

/**
 * Return the uppercase value of the string.
 */

public class F_Upper extends Expression {
    private static final long serialVersionUID = 1L; // For java.io.Serializable.

    private Expression expr;

    public F_Upper(Expression exp) {
        expr = exp;
    }

    public Object evaluate(Tuple t) {
        // A non-String value makes this cast throw ClassCastException.
        String st = (String) expr.evaluate(t);
        if (st == null) {
            return null;
        }
        // toUpperCase uses the default locale, so results can differ between locales, and the
        // length may change, as when the German sharp s becomes SS.
        return st.toUpperCase();

    }

    public int getReturnType() {
        return Attribute.TYPE_STRING;
    }

    public static int[] getParamListTypes() {
        return new int[] {
            Attribute.TYPE_STRING};
    }

    public static String getFunctionName() {
        return "UPPER";
    }

    public String toString(Relation r) {
        return new StringBuilder("UPPER(").append(expr.toString(r)).append(")").
            toString();
    }
}
