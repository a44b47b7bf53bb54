package unity.functions;

import java.math.BigDecimal;
import java.math.MathContext;
import java.sql.SQLException;

import unity.relational.Attribute;
import unity.relational.Relation;
import unity.relational.Tuple;

/**
 * Division function. As in Minus and Multiply, a double operand makes the result double, then a
 * decimal operand makes it decimal, and otherwise it is an integer division. A null operand or a
 * zero divisor gives NULL.
 */
public class Divide extends Expression {

	private static final long serialVersionUID = 1L;

	/**
	 * Constructor for the function
	 *
	 * @param leftExpr left operand expression
	 * @param rightExpr right operand expression
	 */
	public Divide(Expression leftExpr, Expression rightExpr) throws SQLException {
		children.add(leftExpr);
		children.add(rightExpr);

		int leftType = leftExpr.getReturnType();
		int rightType = rightExpr.getReturnType();
		// The check is made at construction, so a string operand is rejected before any tuple is
		// read.
		if (Attribute.isStringType(leftType) || Attribute.isStringType(rightType))
			throw new SQLException("Cannot divide strings around: " + leftExpr.toString() + " and " + rightExpr.toString());

		// Double takes precedence over decimal, so a DOUBLE operand with a DECIMAL one gives a
		// DOUBLE.
		if (Attribute.isDoubleType(leftType) || Attribute.isDoubleType(rightType))
			returnType = Attribute.TYPE_DOUBLE;
		else if (leftType == Attribute.TYPE_DECIMAL || rightType == Attribute.TYPE_DECIMAL)
			returnType = Attribute.TYPE_DECIMAL;
		else
			returnType = Attribute.TYPE_INT;
	}

	public Object evaluate(Tuple t) {
		Object leftVal = children.get(0).evaluate(t);
		// The right operand is not evaluated when the left one is null.
		if (leftVal == null)
			return null;
		Object rightVal = children.get(1).evaluate(t);
		// Any zero divisor, including 0.0, gives NULL rather than an exception or infinity.
		if (rightVal == null || ((Number) rightVal).doubleValue() == 0)
			return null;

		Number left = (Number) leftVal;
		Number right = (Number) rightVal;
		if (returnType == Attribute.TYPE_DOUBLE)
			return Double.valueOf(left.doubleValue() / right.doubleValue());
		if (returnType == Attribute.TYPE_DECIMAL)
			return new BigDecimal(left.toString()).divide(new BigDecimal(right.toString()), MathContext.DECIMAL64);
		// Integer division truncates toward zero: 7 / 2 gives 3 and -7 / 2 gives -3.
		return Integer.valueOf(left.intValue() / right.intValue());
	}

	public String toString(Relation relation) {
		return children.get(0).toString(relation) + " / " + children.get(1).toString(relation);
	}
}
