package unity.functions;

import unity.relational.Attribute;
import unity.relational.Relation;
import unity.relational.Tuple;

/**
 * Substring function returns a portion of a character string,
 startCharacterExpr is the first character found in the substring. The leftmost  character in a string is the first character.
 count is the number of characters in the substring. If count is omitted,
 the last character substring is the last character in characterExpr.
 If characterExpr is not a string, a conversion will occur.
 */

public class F_Substring extends Function {
   
    private static final long serialVersionUID = 1L; // For java.io.Serializable.

    private Expression        expr;

    private Expression        startLoc;

    private Expression        countExpr;

    public F_Substring(Expression exp, Expression start,Expression count) {
        expr = exp;
        startLoc = start;
        this.countExpr = count;
    }

    public Object evaluate(Tuple t) {
        String string = (String) expr.evaluate(t);
        if (string == null) {
            return null;
        }

        Object startVal = startLoc.evaluate(t);
        if (startVal == null) {
            return null;
        }

        // The start must evaluate to an Integer, or a ClassCastException follows.
        int start = ( (Integer) startVal).intValue();
        // Positions below 1 are clamped to 1, so SUBSTRING('abc', 0) is 'abc'.
        if(start < 1)
           start = 1;

        int stringLength = string.length();
        // A start past the end gives the empty string, not null.
        if(start > stringLength)
            return "";

        // countExpr is null in the two-argument form, which toString also prints without it.
        if (countExpr != null) {
            Object countVal = countExpr.evaluate(t);
            if (countVal == null) {
                return null;
            }
           // The third argument is a length, as in SQL: SUBSTRING('hello', 2, 3) gives 'ell'. A
           // length below 1 gives the empty string.
           int count = ((Integer)countVal).intValue();
             if(count <= 0)
                 return "";

             // An end past the string is clamped to its last character.
             if(start + count -1 > stringLength)
                return string.substring(start -1);

             return string.substring(start - 1,start +count - 1);
        }
        return string.substring(start-1);

    }

    public int getReturnType() {
        return Attribute.TYPE_STRING;
    }

    public static int[] getParamListTypes() {
        return new int[] {
            Attribute.TYPE_STRING, Attribute.TYPE_INT, Attribute.TYPE_INT};
    }

    public static String getFunctionName() {
        return "SUBSTRING";
    }

    public String toString(Relation r) {
        if(countExpr != null)
           return new StringBuilder("SUBSTRING(").append(expr.toString(r)).append(",").
            append(startLoc.toString(r)).append(",").append(countExpr.toString(r)).append(")").
            toString();
        else
            return new StringBuilder("SUBSTRING(").append(expr.toString(r)).append(",").
                        append(startLoc.toString(r)).append(")").
                        toString();

    }

}
