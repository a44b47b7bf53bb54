/*
 * Computes the integer remainder of two expressions. The constructor accepts only operands whose
 * declared type is INT and fixes the result as INT. evaluate applies Java's % to the two values,
 * and toString prints them around a percent sign.
 */
package unity.functions;

import java.sql.SQLException;
import java.util.ArrayList;

import unity.relational.Attribute;
import unity.relational.Relation;
import unity.relational.Tuple;

/**
 * Modulus function.
 */

public class Modulus extends Expression {

	private static final long serialVersionUID = 1L;

    /**
     * Constructor for the function
     *
     * @param leftExpr left operand expression
     * @param rightExpr right operand expression
     */
    public Modulus(Expression leftExpr, Expression rightExpr) throws SQLException {
        children = new ArrayList<Expression>(2);
        children.add(leftExpr);
        children.add(rightExpr);
        
        int leftType = leftExpr.getReturnType();
        int rightType = rightExpr.getReturnType();
                
        // Any non-INT operand, including DECIMAL or DOUBLE, raises SQLException when the tree is
        // built.
        if (leftType != Attribute.TYPE_INT || rightType != Attribute.TYPE_INT) {
            throw new SQLException("Modulus (%) operator defined only for integer division.  Error around: " + 
            					   leftExpr.toString() + " and " + rightExpr.toString());
        } else
        	returnType = Attribute.TYPE_INT;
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
        // A null on either side gives null, and the right operand is not evaluated when the left
        // is null.
        if (leftVal == null)
            return null;
        Object rightVal = rightExpr.evaluate(t);
        if (rightVal == null)
            return null;
        
        int leftInt,rightInt;
        Object returnVal = null;
        
        if (returnType == Attribute.TYPE_INT) {
            // These unboxing casts require both values to be Integer objects at run time.
            leftInt = (Integer)leftVal;
            rightInt = (Integer)rightVal;
            // The sign follows the dividend, so -7 % 3 is -1 and 7 % -3 is 1; a zero divisor makes
            // % throw ArithmeticException.
            returnVal = new Integer(leftInt % rightInt);
        } else
	        returnVal = null;
        
        return returnVal;
    }
    
    public String toString(Relation relation) {
        return children.get(0).toString(relation) + " % " + children.get(1).toString(relation);
    }
}
