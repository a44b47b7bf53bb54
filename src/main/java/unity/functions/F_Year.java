/*
 * Extracts the calendar year from a date value as an Integer. evaluate evaluates the child and
 * returns null for null or non-Date values. It then reads Calendar.YEAR from a GregorianCalendar
 * in the JVM's default time zone. The constructor records TYPE_INT as the return type, and
 * toString prints YEAR(child).
 */
package unity.functions;

import java.util.Calendar;
import java.util.GregorianCalendar;

import unity.relational.Attribute;
import unity.relational.Relation;
import unity.relational.Tuple;

/**
 *  Returns the YEAR of the passed in Date.
 */

public class F_Year extends Expression {

    private static final long serialVersionUID = 1L; // For java.io.Serializable.

    private Expression     dateExpr;

    public F_Year(Expression dateExpr) {
        this.dateExpr = dateExpr;
        returnType = getReturnType();
    }

    public Object evaluate(Tuple t) {
        Object dt = dateExpr.evaluate(t);
        if (dt == null) {
            return null;
        }

        if (!( (dt instanceof java.sql.Date) || (dt instanceof java.util.Date))) {
            return null;
        }

        java.util.Date d = (java.util.Date) dt;

        // The calendar uses the default time zone, so an instant just after midnight UTC on
        // January 1 reports the previous year in a zone west of UTC.
        Calendar cal = new GregorianCalendar();
        cal.setTime(d);
        // YEAR counts within the era, so a date before year 1 yields a positive number.
        return cal.get(Calendar.YEAR);
    }

    public int getReturnType() {
        return Attribute.TYPE_INT;
    }

    public static int[] getParamListTypes() {
        return new int[] {
            Attribute.TYPE_DATE};
    }

    public static String getFunctionName() {
        return "YEAR";
    }

    public String toString(Relation r) {
        return new StringBuilder("YEAR(").append(dateExpr.toString(r)).
            append(")").
            toString();
    }
}
