/*
 * Combines two selection predicates with logical OR and prints them joined by OR, without
 * parentheses.
 */
package unity.predicates;

import java.sql.SQLException;

import unity.relational.Relation;
import unity.relational.Tuple;

public class Or extends SelectionPredicate {
	
	private SelectionPredicate predicate1;
	private SelectionPredicate predicate2;
	
	public Or(SelectionPredicate predicate1,SelectionPredicate predicate2) {
		this.predicate1 = predicate1;
		this.predicate2 = predicate2;
	}
	
	/**
	 * Short-circuits, so predicate2 and any exception it throws are reached only when predicate1
	 * is false.
	 */
	public boolean evaluate(Tuple t) throws SQLException {
		if(predicate1.evaluate(t)) {
			return true;
		} else {
			return predicate2.evaluate(t);
		}
	}

	public String toString(Relation relation) {
		return (predicate1.toString(relation)+" OR "+predicate2.toString(relation));
	}

}
