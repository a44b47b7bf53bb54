/*
 * Compares two columns of the same tuple, chosen by index, with a Predicate. toString uses the
 * same indexes on the given relation to look up the names, so the relation must match the tuples'
 * layout.
 */
package unity.predicates;

import java.sql.SQLException;

import unity.relational.Relation;
import unity.relational.Tuple;

public class SimpleSelectionPredicate extends SelectionPredicate {
	
	private static final long serialVersionUID = 1L;

	private int attr1Index;
	
	private int attr2Index;

	private Predicate predicate;

	public SimpleSelectionPredicate(int idx1,int idx2,Predicate p) {
		attr1Index = idx1;
		attr2Index = idx2;
		predicate = p;
	}

	public boolean evaluate(Tuple t) throws SQLException {
		return predicate.evaluate(t.getObject(attr1Index),t.getObject(attr2Index));
	}

	public String toString(Relation relation) {
		return relation.getAttribute(attr1Index).getName()+" "+predicate.toString()+" "+relation.getAttribute(attr2Index).getName();
	}

}
