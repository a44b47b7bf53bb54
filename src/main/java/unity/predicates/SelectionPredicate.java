/*
 * Abstract test applied to a whole tuple; its text form takes the relation so attribute indexes
 * can be shown as names.
 */
package unity.predicates;

import java.io.Serializable;
import java.sql.SQLException;

import unity.relational.Relation;
import unity.relational.Tuple;

public abstract class SelectionPredicate implements Serializable {

	private static final long serialVersionUID = 1L;
	
	public abstract boolean evaluate(Tuple t) throws SQLException;
	
	public abstract String toString(Relation relation);
}
