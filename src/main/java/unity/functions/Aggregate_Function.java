package unity.functions;

import unity.relational.Relation;
import unity.relational.Tuple;

/**
 * An aggregate function (class A_&lt;Name&gt;, found by reflection) computed over the tuples of a
 * group: add() is called for each tuple, compute() returns the result and reset() starts the next
 * group. Null values of the argument are skipped, as in SQL.
 */
public abstract class Aggregate_Function extends Expression {

	private static final long serialVersionUID = 1L;

	protected Expression expr;

	/**
	 * Constructs the aggregate of the given argument expression.
	 */
	public Aggregate_Function(Expression e) {
		expr = e;
		// Adding the argument to children lets getExprLocs find the attributes it reads.
		children.add(e);
	}

	/**
	 * Adds the argument value of a tuple to the group, unless it is null.
	 */
	public void add(Tuple t) {
		Object val = expr.evaluate(t);
		// Nulls are skipped, so a group of only nulls counts as empty and gives NULL.
		if (val != null)
			addValue(val);
	}

	/**
	 * Adds one non-null value to the group.
	 */
	protected abstract void addValue(Object val);

	/**
	 * Returns the aggregate of the values added since the last reset.
	 */
	public abstract Object compute();

	/**
	 * Clears the group.
	 */
	public abstract void reset();

	/**
	 * Returns the SQL name of the aggregate.
	 */
	protected abstract String functionName();

	/**
	 * Returns the value of the aggregate for the current group, so an aggregate can also be used as
	 * an expression.
	 */
	public Object evaluate(Tuple t) {
		// The tuple is ignored; the result depends only on the values added since the last reset.
		return compute();
	}

	public String toString(Relation r) {
		return functionName() + "(" + expr.toString(r) + ")";
	}
}
