package unity.predicates;

import java.sql.SQLException;

import unity.functions.Expression;
import unity.relational.Relation;
import unity.relational.Tuple;

/**
 * Compares the values of two expressions on the same tuple with a predicate, such as
 * price * 2 &gt; 100 or name LIKE 'A%'.
 */
public class SelectionExprPredicate extends SelectionPredicate {

	private static final long serialVersionUID = 1L;

	private Expression left;

	private Expression right;

	private Predicate predicate;

	public SelectionExprPredicate(Expression left, Expression right, Predicate p) {
		this.left = left;
		this.right = right;
		predicate = p;
	}

	public boolean evaluate(Tuple t) throws SQLException {
		// Both expressions see the same tuple, the left one evaluated first. Null handling is left
		// to the predicate.
		return predicate.evaluate(left.evaluate(t), right.evaluate(t));
	}

	public String toString(Relation r) {
		return left.toString(r) + " " + predicate.toString() + " " + right.toString(r);
	}
}
