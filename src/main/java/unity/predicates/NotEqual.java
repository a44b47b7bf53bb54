/*
 * Comparison that holds when Equal.isEqual reports the two values differ; it prints as !=.
 */
package unity.predicates;

import java.sql.SQLException;

public class NotEqual extends Predicate {
	
	public boolean evaluate(Object arg1, Object arg2) throws SQLException {
		return !Equal.isEqual(arg1, arg2);
	}
	
	public String toString() {
		return "!=";
	}
}
