package unity.predicates;

import java.sql.SQLException;

import unity.relational.Relation;
import unity.relational.Tuple;

public class Not extends SelectionPredicate {

	private SelectionPredicate predicate1;
	
	public Not(SelectionPredicate predicate1) {
		this.predicate1 = predicate1;
	}
	
	/**
	 * Any SQLException from the wrapped predicate propagates unchanged.
	 */
	public boolean evaluate(Tuple t) throws SQLException {
		return !predicate1.evaluate(t);
	}

	public String toString(Relation relation) {
		return "NOT "+predicate1.toString(relation);
	}

}
