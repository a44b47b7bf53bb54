/*
 * Matches a value's text against an SQL LIKE pattern, converted to a Java regex, with an optional
 * NOT that inverts the result.
 */
package unity.predicates;

import unity.util.StringFunc;

public class Like extends Predicate {
	
	public boolean evaluate(Object arg1, Object arg2) {
		// Null on either side is false even for NOT LIKE.
		if (arg1==null || arg2 == null) return false;			
		String pattern=arg2.toString();
		// arg2 is the pattern to match		
		pattern=StringFunc.convertSQLPatternToJavaPattern(pattern);
		if (isNotLike)
			return !(arg1.toString().matches(pattern));
		else	
			return arg1.toString().matches(pattern);
	}	
	
	public Like(boolean isnotLike) {
		this.isNotLike = isnotLike;		
	}
	
	public String toString() {
		return "LIKE";
	}
	
	private boolean isNotLike = false;

}
