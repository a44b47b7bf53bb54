package unity.functions;

import unity.relational.Attribute;
import unity.relational.Relation;
import unity.relational.Tuple;

/**
 * Right function returns the portion of a character string starting "n" characters from the right side.
 * If characterExpr is not a string value, a conversion will occur.
 */

public class F_Right extends Function {

    private static final long serialVersionUID = 1L; // For java.io.Serializable.

    private Expression        expr;

    private Expression        length;

    public F_Right(Expression exp, Expression length) {
        expr = exp;
        this.length = length;
    }

    public Object evaluate(Tuple t) {
        String string = (String) expr.evaluate(t);
        if (string == null) {
            return null;
        }
        int stringLength = string.length();

        Object len = length.evaluate(t);
        if (len == null) {
            return null;
        }

        // The length must evaluate to an Integer; another Number type throws ClassCastException.
        int count = ( (Integer) len).intValue();
        // A length longer than the string returns the whole string, so RIGHT('abc', 5) is 'abc'.
        if (count > stringLength) {
            return string;
        }
        // RIGHT('hello', 2) takes substring(5 - 2) = "lo". A negative length puts the begin index
        // past the end and throws StringIndexOutOfBoundsException.
        return string.substring(stringLength - count);
    }

    public int getReturnType() {
        return Attribute.TYPE_STRING;
    }

    public static int[] getParamListTypes() {
        return new int[] {
            Attribute.TYPE_STRING, Attribute.TYPE_INT};
    }

    public static String getFunctionName() {
        return "RIGHT";
    }

    public String toString(Relation r) {
        return new StringBuilder("RIGHT(").append(expr.toString(r)).append(",").
            append(length.toString(r)).append(")").
            toString();
    }
}
