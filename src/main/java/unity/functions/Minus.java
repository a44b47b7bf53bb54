/*
 * Subtracts one numeric expression from another. The constructor picks the result type from both
 * operand types and rejects strings. evaluate then chooses int, double or BigDecimal arithmetic
 * from that stored type, and toString prints the operands around a minus sign.
 */
package unity.functions;

import java.math.BigDecimal;
import java.sql.SQLException;
import java.util.ArrayList;

import unity.relational.Attribute;
import unity.relational.Relation;
import unity.relational.Tuple;

/**
 * Subtraction function.
 */

public class Minus extends Expression {

	private static final long serialVersionUID = 1L;

    /**
     * Constructor for the function
     *
     * @param leftExpr left operand expression
     * @param rightExpr right operand expression
     */
    public Minus(Expression leftExpr, Expression rightExpr) throws SQLException {
        // The left operand is stored as child 0 and the right as child 1; evaluate and toString
        // read them back by those positions.
        children = new ArrayList<Expression>(2);
        children.add(leftExpr);
        children.add(rightExpr);
        
        int leftType = leftExpr.getReturnType();
        int rightType = rightExpr.getReturnType();
        
        boolean leftDouble = Attribute.isDoubleType(leftType);
        boolean rightDouble = Attribute.isDoubleType(rightType);
        boolean leftString = Attribute.isStringType(leftType);
        boolean rightString = Attribute.isStringType(rightType);
        
        // Type checks happen at construction, so an invalid subtraction fails when the expression
        // tree is built, not for each tuple.
        if (leftString || rightString) {
            throw new SQLException("Cannot subtract strings around: " + 
            						leftExpr.toString() + " and " + rightExpr.toString());
        }
        
        // Promotion order: a side accepted by Attribute.isDoubleType makes the result DOUBLE,
        // otherwise any DECIMAL side makes it DECIMAL, otherwise it is INT. For example, INT minus
        // DECIMAL is DECIMAL.
        boolean isDouble = leftDouble || rightDouble;
        if (!isDouble) {
	        if ((leftType == Attribute.TYPE_DECIMAL) || (rightType == Attribute.TYPE_DECIMAL))
	            returnType = Attribute.TYPE_DECIMAL;
	        else
	            returnType = Attribute.TYPE_INT;
        } else
	        returnType = Attribute.TYPE_DOUBLE;
    }
    
    /**
     * Evaluate method.
     *
     * @param t tuple to be evaluated.
     */
    public Object evaluate(Tuple t) {
        Expression leftExpr = children.get(0);
        Expression rightExpr = children.get(1);
        
        Object leftVal = leftExpr.evaluate(t);
        // A null left value returns null without evaluating the right operand, and a null right
        // value also gives null.
        if (leftVal == null)
            return null;
        Object rightVal = rightExpr.evaluate(t);
        if (rightVal == null)
            return null;
        
        int leftInt,rightInt;
        double leftDbl, rightDbl;
        BigDecimal leftDec, rightDec;
        Object returnVal = null;
        
        if (returnType == Attribute.TYPE_INT) {
            // intValue truncates each value, and int subtraction wraps on overflow.
            leftInt = ((Number)leftVal).intValue();
            rightInt = ((Number)rightVal).intValue();
            returnVal = new Integer(leftInt - rightInt);
        } else if (returnType == Attribute.TYPE_DOUBLE) {
	        leftDbl = ((Number)leftVal).doubleValue();
	        rightDbl = ((Number)rightVal).doubleValue();
	        returnVal = new Double(leftDbl - rightDbl);
        } else if (returnType == Attribute.TYPE_DECIMAL) {
	        // Each operand becomes a BigDecimal according to its declared type. An int converts
	        // exactly, while new BigDecimal(double) keeps the double's full binary value, so 0.1
	        // does not become exactly 0.1.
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
	        
	        // BigDecimal.subtract keeps the larger scale of the two, so 5 minus 1.25 gives 3.75.
	        returnVal = leftDec.subtract(rightDec);
        }
        
        return returnVal;
    }
    
    public String toString(Relation relation) {
        return children.get(0).toString(relation) + " - " + children.get(1).toString(relation);
    }
}
