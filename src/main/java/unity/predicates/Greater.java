package unity.predicates;

import java.sql.SQLException;

/**
 * The &gt; comparison: true when neither value is null and the first is not &lt;= the second,
 * with the conversions of LessEqual.
 */
public class Greater extends Predicate {

	private static final long serialVersionUID = 1L;

	private LessEqual lessEqual = new LessEqual();

	public boolean evaluate(Object arg1, Object arg2) throws SQLException {
		// Checked here so that a null gives false whatever LessEqual returns for it.
		if (arg1 == null || arg2 == null)
			return false;
		return !lessEqual.evaluate(arg1, arg2);
	}

	public String toString() {
		return ">";
	}
}
