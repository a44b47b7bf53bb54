package unity.functions;

import java.sql.SQLException;
import java.util.ArrayList;

import unity.predicates.SelectionPredicate;
import unity.relational.Relation;
import unity.relational.Tuple;

/**
 * The searched CASE: CASE WHEN cond1 THEN value1 ... [ELSE elseValue] END. It returns the value of
 * the first condition that holds, else the ELSE value, or NULL when there is none. Its type is
 * that of the first value.
 */
public class CaseIfExpr extends Expression {

	private static final long serialVersionUID = 1L;

	private ArrayList<SelectionPredicate> cases;

	protected ArrayList<Expression> values;

	protected Expression elseExpr;

	public CaseIfExpr(ArrayList<SelectionPredicate> cases, ArrayList<Expression> values, Expression elseExpr) {
		this.cases = cases;
		this.values = values;
		this.elseExpr = elseExpr;
		children.addAll(values);
		if (elseExpr != null)
			children.add(elseExpr);
		// values must hold at least one entry, since the type is taken from the first value.
		returnType = values.get(0).getReturnType();
	}

	public Object evaluate(Tuple t) {
		// WHEN clauses are tried in order, and evaluation stops at the first that holds. Later
		// conditions and values are not evaluated.
		for (int i = 0; i < values.size(); i++) {
			if (isMatch(i, t))
				return values.get(i).evaluate(t);
		}
		// With no ELSE, a tuple that matches no WHEN yields NULL.
		return elseExpr == null ? null : elseExpr.evaluate(t);
	}

	/**
	 * Returns whether WHEN clause i holds for the tuple. An error in the condition is rethrown
	 * unchecked, since evaluate() cannot throw SQLException.
	 */
	protected boolean isMatch(int i, Tuple t) {
		try {
			return cases.get(i).evaluate(t);
		} catch (SQLException e) {
			throw new RuntimeException(e.getMessage(), e);
		}
	}

	/**
	 * Returns the text of WHEN clause i.
	 */
	protected String whenText(int i, Relation r) {
		return cases.get(i).toString(r);
	}

	public String toString(Relation r) {
		StringBuilder sb = new StringBuilder("CASE");
		// One WHEN is written per value, and conditions and values are paired by index.
		for (int i = 0; i < values.size(); i++)
			sb.append(" WHEN ").append(whenText(i, r)).append(" THEN ").append(values.get(i).toString(r));
		if (elseExpr != null)
			sb.append(" ELSE ").append(elseExpr.toString(r));
		return sb.append(" END").toString();
	}
}
