package unity.functions;

import java.util.ArrayList;

import unity.relational.Relation;
import unity.relational.Tuple;

/**
 * A list of expressions, such as the values of an IN list. It evaluates to an ArrayList of the
 * values of its expressions, in order.
 */
public class ExprList extends Expression {

	private static final long serialVersionUID = 1L;

	public ExprList(Expression[] list) {
		for (int i = 0; i < list.length; i++)
			children.add(list[i]);
	}

	public Object evaluate(Tuple t) {
		// A null child value stays in the list at its position.
		ArrayList<Object> values = new ArrayList<Object>(children.size());
		for (int i = 0; i < children.size(); i++)
			values.add(children.get(i).evaluate(t));
		return values;
	}

	public String toString(Relation r) {
		// The default text starts with the class name. Cutting it leaves only the list, such as
		// (1, 2, 3).
		return super.toString(r).substring(getClass().getSimpleName().length());
	}
}
