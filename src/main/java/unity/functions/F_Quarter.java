/*
 * Maps a date value from the tuple to its calendar quarter, 1 to 4, as an Integer. evaluate
 * evaluates the child expression and returns null for null or non-Date values. It then reads the
 * month through a GregorianCalendar in the JVM's default time zone. The constructor records
 * TYPE_INT as the return type, and toString prints the call as QUARTER(child).
 */
package unity.functions;

import java.util.Calendar;
import java.util.GregorianCalendar;

import unity.relational.Attribute;
import unity.relational.Relation;
import unity.relational.Tuple;

/**
 *  Returns the quarter of the Date passed in.
 *  Quarter is an Integer from 1 to 4.
 */

public class F_Quarter extends Expression {

    private static final long serialVersionUID = 1L; // For java.io.Serializable.

    private Expression     dateExpr;

    public F_Quarter(Expression dateExpr) {
        this.dateExpr = dateExpr;
        returnType = getReturnType();
    }

    public Object evaluate(Tuple t) {
        Object dt = dateExpr.evaluate(t);
        if (dt == null) {
            return null;
        }

        // Any value that is not a java.util.Date (java.sql.Date passes as a subclass) yields null
        // rather than an error.
        if (!( (dt instanceof java.sql.Date) || (dt instanceof java.util.Date))) {
            return null;
        }

        java.util.Date d = (java.util.Date) dt;
        Calendar cal = new GregorianCalendar();
        cal.setTime(d);
        // Calendar.MONTH is zero-based, so January is 0 and December is 11.
        int month = cal.get(Calendar.MONTH);
        // There are three months per quarter: May has MONTH 4, so 1 + 4/3 = 2; December has MONTH
        // 11, so 1 + 11/3 = 4.
        return 1 + (month / 3);
    }

    public int getReturnType() {
        return Attribute.TYPE_INT;
    }

    public static int[] getParamListTypes() {
        return new int[] {
            Attribute.TYPE_DATE};
    }

    public static String getFunctionName() {
        return "QUARTER";
    }

    public String toString(Relation r) {
        return new StringBuilder("QUARTER(").append(dateExpr.toString(r)).
            append(")").
            toString();
    }
}
