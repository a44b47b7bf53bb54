/*
 * Tests the tuple attribute at a fixed position against a constant with a binary Predicate, and
 * renders it as attribute, operator and constant.
 */
package unity.predicates;

import java.sql.SQLException;

import unity.relational.Relation;
import unity.relational.Tuple;

public class ConstantSelectionPredicate extends SelectionPredicate {

	private int attrIndex;
	private Object constValue;
	private Predicate predicate;
	
	public ConstantSelectionPredicate(int index, Object constant, Predicate pred) {
		attrIndex = index;
		constValue = constant;
		predicate = pred;
	}

	/**
	 * Evaluates the given predicate conditions on 
	 * the given tuple.
	 */
	public boolean evaluate(Tuple t) throws SQLException {
		// Tuple value goes first, so GreaterEqual reads attribute >= constant.
		return predicate.evaluate(t.getObject(attrIndex), constValue);
	}


	public String toString(Relation r) {
		return r.getAttribute(attrIndex).toString() + " " + 
				predicate.toString() + " " + constValue.toString();
	}

}
