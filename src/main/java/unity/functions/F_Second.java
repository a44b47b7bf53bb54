/*
 * Extracts the seconds field, 0 to 59, from a date value as an Integer. evaluate evaluates the
 * child and returns null for null or non-Date values. It then reads Calendar.SECOND from a
 * GregorianCalendar set to that instant. The constructor records TYPE_INT as the return type, and
 * toString prints SECOND(child).
 */
package unity.functions;

import java.util.Calendar;
import java.util.GregorianCalendar;

import unity.relational.Attribute;
import unity.relational.Relation;
import unity.relational.Tuple;

/**
 *  Returns the seconds field found in a Date object
 *   for the Tuple Object passed in.
 */

public class F_Second extends Expression {

    private static final long serialVersionUID = 1L; // For java.io.Serializable.

    private Expression     dateExpr;

    public F_Second(Expression dateExpr) {
        this.dateExpr = dateExpr;
        returnType = getReturnType();
    }

    public Object evaluate(Tuple t) {
        Object dt = dateExpr.evaluate(t);
        if (dt == null) {
            return null;
        }

        // Non-Date values such as strings give null rather than being parsed.
        if (!( (dt instanceof java.sql.Date) || (dt instanceof java.util.Date))) {
            return null;
        }

        java.util.Date d = (java.util.Date) dt;

        Calendar cal = new GregorianCalendar();
        cal.setTime(d);
        // The int is autoboxed to Integer; for a time of 12:34:56 the result is 56.
        return cal.get(Calendar.SECOND);

    }

    public int getReturnType() {
        return Attribute.TYPE_INT;
    }

    public static int[] getParamListTypes() {
        return new int[] {
            Attribute.TYPE_DATE};
    }

    public static String getFunctionName() {
        return "SECOND";
    }

    public String toString(Relation r) {
        return new StringBuilder("SECOND(").append(dateExpr.toString(r)).
            append(")").
            toString();
    }
}
