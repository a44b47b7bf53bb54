/*
 * Evaluates two numeric expressions and returns a two-element list holding the first value modulo
 * 2 and the second modulo 3. The arithmetic is int when the first operand is int-typed and double
 * otherwise, and toString renders the call as GROUP(...).
 */
package unity.functions;

import java.util.ArrayList;

import unity.relational.Attribute;
import unity.relational.Relation;
import unity.relational.Tuple;

public class M_Mergeudf extends MatchFunction {

	private static final long serialVersionUID = 1L;

    /**
     * Constructor for the function
     */
    public M_Mergeudf(Expression exp1, Expression exp2) {
        super(exp1, exp2);
        returnType = exp1.getReturnType();
    }
    
    public Object evaluate(Tuple t) {
    	Object val1 = attr1Expr.evaluate(t);
        Object val2 = attr2Expr.evaluate(t);
        // The list is built whatever returnType says, so callers receive an ArrayList, not a
        // single Number.
        ArrayList<Object> res = new ArrayList<Object>(2);
        
        if (returnType == Attribute.TYPE_INT) {        
	        int tmpVal1 = 0;
	        if (val1 != null)
	        	tmpVal1 = ((Number)val1).intValue();
	        int tmpVal2 = 0;
	        if (val2 != null)
	        	tmpVal2 = ((Number)val2).intValue();
	        
	        // Java's % keeps the dividend's sign, so values 7 and -8 give the list [1, -2]; a null
	        // operand counts as 0 and gives 0.
	        tmpVal1 = tmpVal1 % 2;
	        tmpVal2 = tmpVal2 % 3;
	        
	        res.add(new Integer(tmpVal1));
	        res.add(new Integer(tmpVal2));
        } else {
        	double tmpVal1 = 0;
	        if (val1 != null)
	        	tmpVal1 = ((Number)val1).doubleValue();
	        double tmpVal2 = 0;
	        if (val2 != null)
	        	tmpVal2 = ((Number)val2).doubleValue();
	        
	        // Double remainder works the same way, so 5.5 and 4.0 give [1.5, 1.0].
	        tmpVal1 = tmpVal1 % 2;
	        tmpVal2 = tmpVal2 % 3;
	        
	        res.add(new Double(tmpVal1));
	        res.add(new Double(tmpVal2));        	
        }
        
        return res;
    }    

    public String toString(Relation relation, Attribute outputAttribute) {
        String text = "GROUP(" + attr1Expr.toString(relation) + ", " + 
        			  attr2Expr.toString(relation) + ")";
        if (outputAttribute != null)
            return text + " AS " + outputAttribute.getName();
        else
            return text;
    }
}
