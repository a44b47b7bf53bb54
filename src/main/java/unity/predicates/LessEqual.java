package unity.predicates;

import java.math.BigDecimal;
import java.sql.SQLException;

public class LessEqual extends Predicate {

	public boolean evaluate(Object arg1, Object arg2) throws SQLException {
		// Mixed numbers compare numerically; e.g. Integer 2 <= Double 2.5 compares 2.0 <= 2.5.
		try {
		// Either null yields false, whichever side it is on.
		if (arg2 == null) 
			return false;
		else if (arg1 == null) {
			// Null values result in false.
			return false;
		} else if (arg1 instanceof Number && arg2 instanceof Number) {
			//	if either is a floating point type, compare as doubles,
			// 	otherwise compare as longs
			if ( arg1 instanceof Double || arg1 instanceof BigDecimal ||  (arg1 instanceof Float) ||
					arg2 instanceof Double ||  (arg2 instanceof BigDecimal) || arg2 instanceof Float)
				return ((Number) arg1).doubleValue() <= ((Number) arg2).doubleValue();
			else
				return ((Number) arg1).longValue() <= ((Number) arg2).longValue();
		} else if (arg1.getClass() == arg2.getClass()) {
			return ((Comparable)arg1).compareTo(arg2) <= 0;			
		} else {
			//	try converting types and see if they are the same
			Object[] vals = Predicate.convertTypes(arg1, arg2);
			return ((Comparable)vals[0]).compareTo(vals[1]) <= 0;
		}
		} catch (Exception e) {
			// Errors, including ClassCastException from non-Comparable values, surface as
			// SQLException with both values.
			throw new SQLException("Error in <= comparison.  Value1: " + arg1  + " Value2: " + arg2 + " Error message: " + e);
		}
	}	
	public String toString() {
		return "<=";
	}

}
