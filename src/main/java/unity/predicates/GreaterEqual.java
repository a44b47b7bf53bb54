package unity.predicates;

import java.math.BigDecimal;
import java.sql.SQLException;

public class GreaterEqual extends Predicate {

	public boolean evaluate(Object arg1, Object arg2) throws SQLException {
		try {
		// Null values result in false.
		if (arg1 == null) {
			return false;
		} else if (arg2 == null) {
			return false;
		} else if (arg1 instanceof Number && arg2 instanceof Number) {			
			//	if either is a floating point type, compare as doubles,
			// 	otherwise compare as longs
			if ( arg1 instanceof Double || arg1 instanceof BigDecimal ||  (arg1 instanceof Float) ||
					arg2 instanceof Double ||  (arg2 instanceof BigDecimal) || arg2 instanceof Float)
				return ((Number) arg1).doubleValue() >= ((Number) arg2).doubleValue();
			else
				return ((Number) arg1).longValue() >= ((Number) arg2).longValue();
		} else if (arg1.getClass() == arg2.getClass()) {
			// Same-class non-numeric values use their Comparable ordering, e.g. Strings compare
			// lexicographically without padding.
			return ((Comparable)arg1).compareTo(arg2) >= 0;			
		} else {
			//	try converting types and see if they are the same					
			Object[] vals = Predicate.convertTypes(arg1, arg2);
			return ((Comparable)vals[0]).compareTo(vals[1]) >= 0;
		}			
		} catch (Exception e) {
			// Any failure, such as a ClassCastException for non-Comparable values, is rethrown as
			// SQLException naming both values.
			throw new SQLException("Error in >= comparison.  Value1: " + arg1  + " Value2: " + arg2 + " Error message: " + e);
		}		
		
	}	
	public String toString() {
		return ">=";
	}


}
