/*
 * Replaces every match of a regular expression in the source string with a replacement string.
 * evaluate evaluates source, search and replacement in that order, stops early on nulls, and hands
 * the work to String.replaceAll.
 */
package unity.functions;

import unity.relational.Attribute;
import unity.relational.Relation;
import unity.relational.Tuple;

/**
 * Function replaces all occurrences of a substring or Regex expression
 * in a source string with another substring
 */

public class F_Replace extends Function {

   private static final long serialVersionUID = 1L;

   private Expression sourceString;
    private Expression searchString;
    private Expression replaceString;

    public F_Replace(Expression source,Expression search,Expression replace) {
      sourceString = source;
      searchString = search;
      replaceString = replace;
    }

    public Object evaluate(Tuple t) {
        // A non-String source value makes this cast throw ClassCastException; a null source gives
        // null, and the other two arguments are never evaluated.
        String source = (String) sourceString.evaluate(t);
        if(source == null)
            return null;


        String search = (String)searchString.evaluate(t);
        // A null search or replacement leaves the source unchanged instead of producing null.
        if(search == null)
            return source;

        String replace = (String)replaceString.evaluate(t);
        if(replace == null)
            return source;

        // search is a regex and replace may use $n group references, so REPLACE('a.b', '.', '-')
        // gives '---' because '.' matches every character; an invalid pattern throws
        // PatternSyntaxException.
        return source.replaceAll(search,replace);
    }

    public int getReturnType() {
        return Attribute.TYPE_STRING;
    }

    public static int[] getParamListTypes() {
        return new int[] {Attribute.TYPE_STRING,Attribute.TYPE_STRING,Attribute.TYPE_STRING};
    }

    public static String getFunctionName() {

        return "REPLACE";
    }

    public String toString(Relation r) {
       return new StringBuilder("REPLACE(").append(sourceString.toString(r)).append(",").
                 append(searchString.toString(r)).append(",").append(replaceString.toString(r)).append(")").
                 toString();
   }

}
