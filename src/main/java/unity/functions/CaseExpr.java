package unity.functions;

import java.sql.SQLException;
import java.util.ArrayList;

import unity.predicates.Equal;
import unity.relational.Relation;
import unity.relational.Tuple;

/**
 * The simple CASE: CASE switchExpr WHEN case1 THEN value1 ... [ELSE elseValue] END. It returns the
 * value of the first case equal to the switch value (by Equal, so a NULL matches nothing).
 */
public class CaseExpr extends CaseIfExpr {

	private static final long serialVersionUID = 1L;

	private Expression switchExpr;

	private ArrayList<Expression> cases;

	public CaseExpr(Expression switchExpr, ArrayList<Expression> cases, ArrayList<Expression> values, Expression elseExpr) {
		// No predicates are passed. isMatch and whenText are overridden to use cases, so the
		// superclass's predicate list is never read.
		super(null, values, elseExpr);
		this.switchExpr = switchExpr;
		this.cases = cases;
		// The switch and case expressions join children after the values and the ELSE value added
		// by the superclass.
		children.add(switchExpr);
		children.addAll(cases);
	}

	protected boolean isMatch(int i, Tuple t) {
		try {
			// The switch expression is evaluated again for each WHEN tested.
			return Equal.isEqual(switchExpr.evaluate(t), cases.get(i).evaluate(t));
		} catch (SQLException e) {
			throw new RuntimeException(e.getMessage(), e);
		}
	}

	protected String whenText(int i, Relation r) {
		return cases.get(i).toString(r);
	}

	public String toString(Relation r) {
		// The superclass text starts with "CASE". Dropping those 4 characters places the switch
		// expression right after the keyword.
		return "CASE " + switchExpr.toString(r) + super.toString(r).substring(4);
	}
}
