/*
 * Coalesces two expressions: evaluate yields the first operand's value unless it is null, in which
 * case it yields the second's, and toString renders the call for a relation with an optional AS
 * alias.
 */
package unity.functions;

import unity.relational.Attribute;
import unity.relational.Relation;
import unity.relational.Tuple;

/**
 * Template for merging two single values from multiple sources
 * (Attribute Value or ID).
 *
 */
public class M_Merge_template extends MatchFunction {

	private static final long serialVersionUID = 1L;

    /**
     * Constructor for the function
     */
    public M_Merge_template(Expression exp1, Expression exp2) {
        super(exp1, exp2);
        // The result type follows the first operand only, and the second operand's type is not
        // checked against it.
        returnType = exp1.getReturnType();
    }
    
    public Object evaluate(Tuple t) {
    	Object val1 = attr1Expr.evaluate(t);
        Object val2 = attr2Expr.evaluate(t);
        
        if (val1 == null)
        	return val2;
        else
        	return val1;
    }    

    public String toString(Relation relation, Attribute outputAttribute) {
        String text = "M_Merge_template(" + attr1Expr.toString(relation) + ", " + 
        			  attr2Expr.toString(relation) + ")";
        if (outputAttribute != null)
            return text + " AS " + outputAttribute.getName();
        else
            return text;
    }
}
