/*
 * Negates a wrapped selection predicate: evaluate returns the opposite result, and toString puts
 * NOT before the inner text.
 */
package unity.predicates;

import java.sql.SQLException;

import unity.relational.Relation;
import unity.relational.Tuple;

public class Not extends SelectionPredicate {

	private SelectionPredicate predicate;
	
	public Not(SelectionPredicate predicate) {
		this.predicate = predicate;
	}
	
	public boolean evaluate(Tuple t) throws SQLException {
		return !predicate.evaluate(t);
	}

	public String toString(Relation relation) {
		return "NOT "+predicate.toString(relation);
	}

}
