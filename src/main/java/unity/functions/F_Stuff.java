package unity.functions;

import java.math.BigDecimal;

import unity.relational.Attribute;
import unity.relational.Relation;
import unity.relational.Tuple;

/**
 * Function replaces a specified number of characters at a starting position with another string.
 * characterExp1, the source of the new substring, is inserted at the start position of characterExp
 * and the given number of characters are removed from characterExp.
 * If characterExp is NULL, the function returns a NULL value.
 * If start is less than 1 or exceeds the number of characters in characterExp plus one,
 * characterExp is returned unchanged.
 * If the number of characters is not positive, characterExp is returned unchanged.
 * If number of characters exceeds the number of characters in characterExp, characterExp is deleted
 * from start to its last character.
 */

public class F_Stuff extends Function {
   
    private static final long serialVersionUID = 1L;

   private Expression expr;

    private Expression startLoc;

    private Expression count;

    private Expression insertString;

    public F_Stuff(Expression exp, Expression start, Expression len,
                   Expression insertString) {
        expr = exp;
        startLoc = start;
        count = len;
        this.insertString = insertString;
    }

    public Object evaluate(Tuple t) {
        String string = (String) expr.evaluate(t);
        if (string == null) {
            return null;
        }

        Object startVal = startLoc.evaluate(t);
        int start = 0;
        if (startVal == null) {
            return null;
        }

        if (startVal instanceof Integer) {
            // This converts the 1-based SQL position to a 0-based index.
            start = ( (Integer) startVal).intValue() - 1; //the 1st location is position 0
        } else { //convert from BigDecimal
            // A start that is not an Integer must be a BigDecimal, or a ClassCastException
            // follows. intValue drops any fraction.
            start = ( (BigDecimal) startVal).intValue() - 1; //the 1st location is position 0

        }
        // Start may equal the length, which appends at the end: STUFF('abc', 4, 1, 'x') gives
        // 'abcx'. A position below 1 returns the input unchanged.
        if (start < 0 || start > string.length()) {
            return string;
        }

        Object lenVal = count.evaluate(t);
        if (lenVal == null) {
            return null;
        }
        int len = 0;
        if (lenVal instanceof Integer) {
            len = ( (Integer) lenVal).intValue();
        } else {
            len = ( (BigDecimal) lenVal).intValue();

        }

        // This return happens before the insert string is evaluated, so a null insert string still
        // yields the original here, not null.
        if (len <= 0) {
            return string;
        }

        Object insertVal = insertString.evaluate(t);
        if (insertVal == null) {
            return null;
        }

        // toString lets a non-string insert value be used.
        String insertStr = insertVal.toString();
        StringBuffer buf = new StringBuffer();
        buf.append(string.substring(0, start));
        buf.append(insertStr);

        // Worked example: STUFF('abcdef', 2, 3, 'XY') keeps 'a', adds 'XY', then appends
        // substring(4) = 'ef' to give 'aXYef'. When the deleted range reaches past the end,
        // nothing follows the insert.
        if (start + len < string.length()) {
            buf.append(string.substring(start + len));
        }

        return buf.toString();

    }

    public int getReturnType() {
        return Attribute.TYPE_STRING;
    }

    public static int[] getParamListTypes() {
        return new int[] {
            Attribute.TYPE_STRING, Attribute.TYPE_INT, Attribute.TYPE_INT,
            Attribute.TYPE_STRING};
    }

    public static String getFunctionName() {
        return "STUFF";
    }

    public String toString(Relation r) {
        return new StringBuilder("STUFF(").append(expr.toString(r)).append(",").
            append(startLoc.toString(r)).append(",").append(count.toString(r)).
            append(",").append(insertString.toString(r)).append(")").
            toString();
    }

}
