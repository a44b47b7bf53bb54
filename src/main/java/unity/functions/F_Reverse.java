/*
 * Reverses the characters of a string value, returning null for a null input; toString prints
 * REVERSE(child).
 */
package unity.functions;

import unity.relational.Attribute;
import unity.relational.Relation;
import unity.relational.Tuple;

/**
 * Returns the reversed value of the Attribute
 */

public class F_Reverse extends Expression {
   
    private static final long serialVersionUID = 1L;

   private  Expression expr;

    public F_Reverse(Expression exp) {
        expr = exp;
    }

    public Object evaluate(Tuple t) {
        // A non-String value makes this cast throw ClassCastException.
        String st = (String) expr.evaluate(t);
        if (st == null) {
            return null;
        }
        // The buffer is sized to the input so appending never regrows it.
        StringBuffer buf = new StringBuffer(st.length());
        buf.append(st);
        // StringBuffer.reverse keeps surrogate pairs in their order, so 'abc' gives 'cba' and
        // characters outside the Basic Multilingual Plane stay intact.
        buf.reverse();
        return buf.toString();

    }

    public int getReturnType() {
        return Attribute.TYPE_STRING;
    }

    public static int[] getParamListTypes() {
        return new int[] {
            Attribute.TYPE_STRING};
    }

    public static String getFunctionName() {
        return "REVERSE";
    }

    public String toString(Relation r) {
        return new StringBuilder("REVERSE(").append(expr.toString(r)).append(")").
            toString();
    }

}
