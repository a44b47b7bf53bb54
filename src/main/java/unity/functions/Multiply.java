/*
 * Multiplies two numeric expressions. The constructor rejects string operands and promotes the
 * result to DOUBLE, DECIMAL or INT. evaluate then multiplies in the arithmetic that matches that
 * stored type, and toString prints the operands around an asterisk.
 */
package unity.functions;

import java.math.BigDecimal;
import java.sql.SQLException;
import java.util.ArrayList;

import unity.relational.Attribute;
import unity.relational.Relation;
import unity.relational.Tuple;

/**
 * Multiplication function.
 *
 */

public class Multiply extends Expression {

    private static final long serialVersionUID = 1L;

    /**
     * Constructor for the function
     *
     * @param leftExpr left operand expression
     * @param rightExpr right operand expression
     */
    public Multiply(Expression leftExpr, Expression rightExpr) throws SQLException {
        // The left operand is child 0 and the right is child 1, the positions that evaluate and
        // toString read.
        children = new ArrayList<Expression>(2);
        children.add(leftExpr);
        children.add(rightExpr);
        
        int leftType = leftExpr.getReturnType();
        int rightType = rightExpr.getReturnType();
        
        boolean leftDouble = Attribute.isDoubleType(leftType);
        boolean rightDouble = Attribute.isDoubleType(rightType);
        boolean leftString = Attribute.isStringType(leftType);
        boolean rightString = Attribute.isStringType(rightType);
        
        // String operands are refused at build time with an SQLException naming both operands.
        if (leftString || rightString) {
            throw new SQLException("Cannot multiply strings around: " + 
            						leftExpr.toString() + " and " + rightExpr.toString());
        }
        
        // A side accepted by Attribute.isDoubleType makes the result DOUBLE, otherwise any DECIMAL
        // side makes it DECIMAL, otherwise it is INT, so INT times DECIMAL is DECIMAL.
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
        // A null left value returns null before the right side is evaluated, so a null on either
        // side yields null.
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
            // These casts expect Integer objects, unlike the Number reads used for doubles. Int
            // multiplication wraps on overflow, so 100000 * 100000 gives 1410065408.
            leftInt = ((Integer)leftVal).intValue();
            rightInt = ((Integer)rightVal).intValue();
            returnVal = new Integer(leftInt * rightInt);
        } else if (returnType == Attribute.TYPE_DOUBLE) {
	        // An int operand is widened to double. Any other operand here, a Double or a
	        // BigDecimal, is read as a Number.
	        if (leftExpr.getReturnType() == Attribute.TYPE_INT)
	            leftDbl = ((Integer)leftVal).intValue();
	        else
	            leftDbl = ((Number)leftVal).doubleValue();
	        if (rightExpr.getReturnType() == Attribute.TYPE_INT)
	            rightDbl = ((Integer)rightVal).intValue();
	        else
	            rightDbl = ((Number)rightVal).doubleValue();
	        
	        // For instance, an INT 3 and a DOUBLE 0.5 yield 1.5.
	        returnVal = new Double(leftDbl * rightDbl);
        } else if (returnType == Attribute.TYPE_DECIMAL) {
	        // Declared types decide the conversion. An int becomes an exact BigDecimal, a double
	        // goes through new BigDecimal(double) with its full binary expansion, and any other
	        // value is cast on the assumption that it is already a BigDecimal.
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
	        
	        // BigDecimal.multiply adds the scales, so 1.5 times 2.25 gives 3.375 with a scale of 1
	        // plus 2.
	        returnVal = leftDec.multiply(rightDec);
        }
        
        return returnVal;
    }
    
    public String toString(Relation relation) {
        return children.get(0).toString(relation) + " * " + children.get(1).toString(relation);
    }
}
