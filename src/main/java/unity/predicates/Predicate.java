/*
 * Base class for two-argument comparisons, with a helper that aligns the value types before
 * comparing.
 */
package unity.predicates;

import java.io.Serializable;
import java.sql.SQLException;
import java.util.Date;

import unity.util.StringFunc;

public abstract class Predicate implements Serializable {

	private static final long serialVersionUID = 1L;

	public abstract boolean evaluate(Object arg1, Object arg2) throws SQLException;
	
	/**
	 * If either side is a Date, the other side's text is parsed into a Date and left unchanged
	 * when parsing gives null. Otherwise, if either side is a String, the other side becomes its
	 * toString. Any other pair is returned as given.
	 */
	public static Object[] convertTypes(Object arg1,Object arg2) throws SQLException {
		if(arg1 instanceof Date || arg2 instanceof Date) {
			if(arg1 instanceof Date) {
				Date dt = StringFunc.convertStringToDate(arg2.toString());
				if(dt != null) {
					arg2 = dt;
				}
			} else {
				Date dt = StringFunc.convertStringToDate(arg1.toString());
				if(dt != null) {
					arg1 = dt;
				}
			}
			return new Object[]{arg1,arg2};
		}
	    if(arg1 instanceof String || arg2 instanceof String) {
			if(arg1 instanceof String)
				return new Object[]{arg1,arg2.toString()};
			else
				return new Object[]{arg1.toString(),arg2};
	    }
		return new Object[]{arg1,arg2};
	}

}
