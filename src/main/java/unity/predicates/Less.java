package unity.predicates;

import java.sql.SQLException;

/**
 * The &lt; comparison: true when neither value is null and the first is not &gt;= the second,
 * with the conversions of GreaterEqual.
 */
public class Less extends Predicate {

	private static final long serialVersionUID = 1L;

	private GreaterEqual greaterEqual = new GreaterEqual();

	public boolean evaluate(Object arg1, Object arg2) throws SQLException {
		// Checked here so that a null gives false whatever GreaterEqual returns for it.
		if (arg1 == null || arg2 == null)
			return false;
		return !greaterEqual.evaluate(arg1, arg2);
	}

	public String toString() {
		return "<";
	}
}
