/*
 * Adds two expressions, or joins them as text when either side is a string. The constructor fixes
 * the result type from both operand types, and evaluate branches on that type, using int, double
 * or BigDecimal arithmetic or string concatenation. Both toString forms print the operands around
 * a plus sign.
 */
package unity.functions;

import java.math.BigDecimal;
import java.util.ArrayList;

import unity.relational.Attribute;
import unity.relational.Relation;
import unity.relational.Tuple;

/**
 * Addition function.
 *
 */

public class Plus extends Expression {

    private static final long serialVersionUID = 1L;

    /**
     * Constructor for the function
     *
     * @param leftExpr left operand expression
     * @param rightExpr right operand expression
     */
    public Plus(Expression leftExpr, Expression rightExpr) {
        // The left operand is child 0 and the right is child 1, the positions that evaluate and
        // both toString methods read.
        children = new ArrayList<Expression>(2);
        children.add(leftExpr);
        children.add(rightExpr);
        
        int leftType = leftExpr.getReturnType();
        int rightType = rightExpr.getReturnType();
        
        boolean leftDouble = Attribute.isDoubleType(leftType);
        boolean rightDouble = Attribute.isDoubleType(rightType);
        boolean leftString = Attribute.isStringType(leftType);
        boolean rightString = Attribute.isStringType(rightType);
        
        // Strings take priority over every numeric type, so INT plus STRING is STRING. Among
        // numbers, a side accepted by Attribute.isDoubleType gives DOUBLE, then DECIMAL, then INT.
        boolean isString = leftString || rightString;
        if (!isString) {
	        boolean isDouble = leftDouble || rightDouble;
	        if (!isDouble) {
		        if ((leftType == Attribute.TYPE_DECIMAL) || (rightType == Attribute.TYPE_DECIMAL))
		            returnType = Attribute.TYPE_DECIMAL;
		        else
		            returnType = Attribute.TYPE_INT;
	        } else
		        returnType = Attribute.TYPE_DOUBLE;
        } else
	        returnType = Attribute.TYPE_STRING;
    }
    
    /**
     * Evaluate method. If either operand is NULL, the result is NULL.
     *
     * @param t tuple to be evaluated.
     */
    public Object evaluate(Tuple t) {
        Expression leftExpr = children.get(0);
        Expression rightExpr = children.get(1);
        
        Object leftVal = leftExpr.evaluate(t);
        // The right side is not evaluated when the left is null.
        if (leftVal == null)
            return null;
        Object rightVal = rightExpr.evaluate(t);
        if (rightVal == null)
            return null;
        
        int leftInt, rightInt;
        double leftDbl, rightDbl;
        BigDecimal leftDec, rightDec;
        Object returnVal = null;
        
        if (returnType == Attribute.TYPE_INT) {
            // intValue truncates each value, and the sum wraps on int overflow.
            leftInt = ((Number)leftVal).intValue();
            rightInt = ((Number)rightVal).intValue();
            returnVal = new Integer(leftInt + rightInt);
        } else if (returnType == Attribute.TYPE_DOUBLE) {
	        leftDbl = ((Number)leftVal).doubleValue();
	        rightDbl = ((Number)rightVal).doubleValue();
	        returnVal = new Double(leftDbl + rightDbl);
        } else if (returnType == Attribute.TYPE_DECIMAL) {
	        // Each side is converted to BigDecimal by its declared type; an int converts exactly,
	        // while a double keeps its full binary value.
	        if (leftExpr.getReturnType() == Attribute.TYPE_INT)
	            leftDec = new BigDecimal(((Integer)leftVal).intValue());
	        else if (leftExpr.getReturnType() == Attribute.TYPE_DOUBLE)
	            leftDec = new BigDecimal(((Double)leftVal).doubleValue());
	        else
	            leftDec = (BigDecimal)leftVal;
	
	        if (rightExpr.getReturnType() == Attribute.TYPE_INT)
	            rightDec = new BigDecimal(((Integer)rightVal).intValue());
	        else if (leftExpr.getReturnType() == Attribute.TYPE_DOUBLE)
	            rightDec = new BigDecimal(((Double)rightVal).doubleValue());
	        else
	            rightDec = (BigDecimal)rightVal;
	        
	        // BigDecimal.add keeps the larger scale, so 2 plus 0.75 gives 2.75.
	        returnVal = leftDec.add(rightDec);
        } else {
            // Concatenation uses each value's own toString, so STRING "ab" and INT 5 give "ab5". A
            // null never reaches this point because of the checks above.
            String leftStr = leftVal.toString();
            String rightStr = rightVal.toString();
	        returnVal = new String(leftStr + rightStr);
        }
        
        return returnVal;
    }
    
    public String toString(Relation relation) {
        return children.get(0).toString(relation) + " + " + children.get(1).toString(relation);
    }
    
    public String toString() {
        // Without a relation, each child renders through its own toString.
        return children.get(0).toString() + " + " + children.get(1).toString();
    }
}
