package unity.predicates;

import java.sql.SQLException;

import unity.relational.Relation;
import unity.relational.Tuple;

public class ConstantSelectionPredicate extends SelectionPredicate {

	private int attr1Index;
	private Object constValue;
	private Predicate predicate;
	
	public ConstantSelectionPredicate(int attr1, Object constant, Predicate pred) {
		attr1Index = attr1;
		constValue = constant;
		predicate = pred;
	}

	/**
	 * Evaluates the given predicate conditions on 
	 * the given tuple.
	 */
	public boolean evaluate(Tuple t) throws SQLException {
		// The tuple value is passed first and the constant second, so GreaterEqual reads as
		// attribute >= constant.
		return predicate.evaluate(t.getObject(attr1Index), constValue);
	}


	public String toString(Relation r) {
		// The relation supplies the attribute name for the stored index.
		return r.getAttribute(attr1Index).toString() + " " + 
				predicate.toString() + " " + constValue.toString();
	}

}
