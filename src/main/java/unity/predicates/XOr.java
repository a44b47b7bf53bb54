/*
 * Combines two selection predicates with exclusive OR and prints them joined by XOR.
 */
package unity.predicates;

import java.sql.SQLException;

import unity.relational.Relation;
import unity.relational.Tuple;

public class XOr extends SelectionPredicate {
	
	private SelectionPredicate predicate1;
	private SelectionPredicate predicate2;
	
	public XOr(SelectionPredicate predicate1,SelectionPredicate predicate2) {
		this.predicate1 = predicate1;
		this.predicate2 = predicate2;
	}
	
	/**
	 * Both sides are always evaluated, unlike Or, because the exclusive result needs both values.
	 */
	public boolean evaluate(Tuple t) throws SQLException {
		boolean result1 = predicate1.evaluate(t);
		boolean result2=  predicate2.evaluate(t);
		return result1 ^ result2;
	}

	public String toString(Relation relation) {
		return (predicate1.toString(relation)+" XOR "+predicate2.toString(relation));
	}

}
