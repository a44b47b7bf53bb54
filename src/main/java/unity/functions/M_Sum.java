/*
 * Adds two numeric expressions, summing in int or double according to the first operand's declared
 * type, and renders the call as SUM(...) with an optional AS alias.
 */
package unity.functions;

import unity.relational.Attribute;
import unity.relational.Relation;
import unity.relational.Tuple;

/**
 * Sums two expressions, treating a null operand as zero.
 * Returns null only when both operands are null.
 */

public class M_Sum extends MatchFunction {

	private static final long serialVersionUID = 1L;

    /**
     * Constructor for the function
     */
    public M_Sum(Expression exp1, Expression exp2) {
        super(exp1, exp2);
        returnType = exp1.getReturnType();
        // The flag is fixed once here, so evaluate branches on a stored boolean rather than
        // comparing the type code on each call.
        isIntType = (returnType == Attribute.TYPE_INT);
    }
    
    /** Flag for int types */
    protected boolean isIntType;

    public Object evaluate(Tuple t) {
        Object val1 = attr1Expr.evaluate(t);
        Object val2 = attr2Expr.evaluate(t);
        
        if (val1 == null && val2 == null)
            return null;
        
        if (isIntType) {
            // Int sums wrap on overflow, and intValue truncates each value, so 2.9 and 3 sum to 5.
            int sum = 0;
            if (val1 != null)
                sum += ((Number)val1).intValue();
            if (val2 != null)
                sum += ((Number)val2).intValue();
            return new Integer(sum);
        } else {
            // With 2.5 and null, the double path yields 2.5, because the null adds nothing.
            double sum = 0;
            if (val1 != null)
                sum += ((Number)val1).doubleValue();
            if (val2 != null)
                sum += ((Number)val2).doubleValue();
            return new Double(sum);
        }
    }    

    public String toString(Relation relation, Attribute outputAttribute) {
        String text = "SUM(" + attr1Expr.toString(relation) + ", " + 
        			  attr2Expr.toString(relation) + ")";
        if (outputAttribute != null)
            return text + " AS " + outputAttribute.getName();
        else
            return text;
    }
}
