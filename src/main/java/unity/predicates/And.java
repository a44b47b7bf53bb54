/*
 * Joins two selection predicates as a conjunction, evaluated left to right and rendered as their
 * texts joined by AND.
 */
package unity.predicates;

import java.sql.SQLException;

import unity.relational.Relation;
import unity.relational.Tuple;

public class And extends SelectionPredicate {

	private SelectionPredicate pred1;
	private SelectionPredicate pred2;
	
	public And(SelectionPredicate pred1, SelectionPredicate pred2) {
		this.pred1 = pred1;
		this.pred2 = pred2;
	}

	public boolean evaluate(Tuple t) throws SQLException {
		// pred2 runs only if pred1 accepts.
		if (pred1.evaluate(t))
			return pred2.evaluate(t);
		else
			return false;
	}
	
	public String toString(Relation r) {
		return pred1.toString(r) + " AND " + pred2.toString(r);
	}
}
