package unity.functions;

import unity.relational.Attribute;
import unity.relational.Relation;
import unity.relational.Tuple;

/**
 * Trim returns a character string from which specified leading or trailing characters have been removed.
 * If these characters are not specified, blanks are trimmed.
 * characterExp, the source of characters to trim, is trimmed from the ends specified.
 * If no characters are specified, blanks are assumed.
 * The leftmost character in a string is the first character.
 * If trimString is not a string value, a conversion will occur.
 */
public class F_Trim extends Expression {
   
    private static final long serialVersionUID = 1L;

    private Expression expr;

    private int direction;

    private Expression trimChars;

    public static String LEADING = "LEADING";

    public static String TRAILING = "TRAILING";

    public static String BOTH = "BOTH";

    public static int LEADING_VAL = 1;

    public static int TRAILING_VAL = 2;

    public static int BOTH_VAL = 3;

    /**
     * Any type other than LEADING or TRAILING, including BOTH, selects both ends. The type must
     * not be null.
     */
    public F_Trim(Expression exp, String type, Expression chars) {
        expr = exp;
        if (type.equals(LEADING)) {
            direction = LEADING_VAL;
        } else if (type.equals(TRAILING)) {
            direction = TRAILING_VAL;
        } else {
            direction = BOTH_VAL;
        }
        trimChars = chars;
    }

    public Object evaluate(Tuple t) {
        Object val = expr.evaluate(t);
        if (val == null) {
            return null;
        }
        // toString lets non-string values be trimmed too.
        String st = val.toString();
        // String.trim strips every character at or below U+0020, including tabs and newlines, not
        // only blanks.
        if (direction == BOTH_VAL && trimChars == null) {
            return st.trim();
        }

        String charsToTrim;
        if (trimChars == null) {
            // With an explicit direction and no characters given, only ' ' is stripped, so tabs
            // are kept, unlike the path above.
            charsToTrim = " ";
        } else {
            // trimChars is a set of characters, not a sequence. TRIM(BOTH 'xy' FROM 'yxabcx')
            // gives 'abc'.
            charsToTrim = (String) trimChars.evaluate(t);
        }

        int startLoc = 0;
        int endLoc = st.length() - 1;
        int i;
        if (direction == BOTH_VAL || direction == LEADING_VAL) {
            for (i = 0; i < st.length(); i++) {
                if (charsToTrim.indexOf(st.charAt(i)) == -1) {
                    break;
                }
            }
            // If every character is trimmed, startLoc equals the length and the result is empty.
            startLoc = i;
        }

        if (direction == BOTH_VAL || direction == TRAILING_VAL) {
            // The scan stops at startLoc, so the trailing pass never crosses the leading one. If
            // every character is trimmed, endLoc ends below startLoc and the result is empty.
            for (i = st.length() - 1; i >= startLoc; i--) {
                if (charsToTrim.indexOf(st.charAt(i)) == -1) {
                    break;
                }
            }
            endLoc = i;
        }

        // The end index of substring is exclusive, hence endLoc + 1. An empty input gives endLoc
        // -1 and returns "".
        return st.substring(startLoc, endLoc + 1);
    }

    public int getReturnType() {
        return Attribute.TYPE_STRING;
    }

    public static int[] getParamListTypes() {
        return new int[] {
            Attribute.TYPE_STRING, Attribute.TYPE_STRING, Attribute.TYPE_STRING};
    }

    public static String getFunctionName() {
        return "TRIM";
    }

    public String toString(Relation r) {
        // This is the form matching the String.trim fast path in evaluate.
        if (direction == BOTH_VAL && trimChars == null) {
            return new StringBuilder("TRIM(").append(expr.toString(r)).
                append(")").
                toString();
        }
        StringBuffer buf = new StringBuffer(100);
        buf.append("TRIM(");
        // BOTH is not printed because any type other than LEADING or TRAILING already maps to
        // BOTH_VAL.
        if (direction == TRAILING_VAL) {
            buf.append(new StringBuilder(String.valueOf(TRAILING)).append(" ").
                       toString());
        } else if (direction == LEADING_VAL) {
            buf.append(new StringBuilder(String.valueOf(LEADING)).append(" ").
                       toString());
        }

        if (trimChars != null) {
            buf.append(new StringBuilder(String.valueOf(trimChars.toString(r))).
                       append(" ").toString());
        }
        buf.append(new StringBuilder("FROM ").append(expr.toString(r)).append(")").
                   toString());
        return buf.toString();
    }

}
