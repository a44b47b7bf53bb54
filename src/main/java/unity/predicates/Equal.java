package unity.predicates;

import java.math.BigDecimal;
import java.sql.SQLException;

public class Equal extends Predicate {

	public boolean evaluate(Object arg1, Object arg2) throws SQLException {
		return isEqual(arg1, arg2);
	}
	
	public String toString() {
		return "=";
	}
	
	public static boolean isEqual(Object arg1, Object arg2) throws SQLException {
		// Any comparison involving null is false, even null against null.
		if (arg1 == null || arg2 == null)
			return false;

		Class classArg1 = arg1.getClass();
		Class classArg2 = arg2.getClass();

		// Two BigDecimals go to the numeric comparison below, so that 50.00 equals 50.
		if (classArg1 == classArg2 && !(arg1 instanceof BigDecimal)) {
			// Same-class strings compare with trailing-space padding, so "ab" equals "ab  ".
			if (arg1 instanceof String)
				return compareStrings((String)arg1, (String)arg2);
			return arg1.equals(arg2);
		} else if (arg1 instanceof Number && arg2 instanceof Number) {
			//	if either is a floating point type, compare as doubles,
			// 	otherwise compare as longs
			if (arg1 instanceof Double || arg1 instanceof BigDecimal ||  arg1 instanceof Float ||
					arg2 instanceof Double || arg2 instanceof BigDecimal || arg2 instanceof Float) {
				// Example: Integer 3 and Double 3.0 give 3.0 == 3.0, so they are equal.
				if (((Number) arg1).doubleValue() == ((Number) arg2).doubleValue()) {
					return true;
				} else {
					return false;
				}
			} else if (((Number) arg1).longValue() == ((Number) arg2).longValue()) {
				return true;
			} else {
				return false;
			}
		} else {
			//	try converting types and see if they are the same
			if (arg1.getClass() == arg2.getClass()) {
				return ((Comparable)arg1).equals(arg2);
			} else {
				Object[] vals = Predicate.convertTypes(arg1, arg2);
				return ((Comparable)vals[0]).equals(vals[1]);
			}
		}		
	}	

	/**
	 * Compares the given Strings for equality.
	 * If they are different lengths, pad the shorter
	 * one with spaces.
	 * @param s1 String1
	 * @param s2 String2
	 * @return boolean equality
	 */
	public static boolean compareStrings(String s1, String s2) {
		int len1 = s1.length();
		int len2 = s2.length();
		// Example: "abc" against "a" pads "a" to length 3 before equals; only trailing spaces are
		// ever added.
		if (len1 != len2) {
			if (len1 > len2) 
				s2 = String.format("%1$-" + len1 + "s", s2);
			else  
				s1 = String.format("%1$-" + len2 + "s", s1);
		}
		return s1.equals(s2);
	}
}
