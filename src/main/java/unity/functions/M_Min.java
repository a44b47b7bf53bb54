package unity.functions;

import unity.annotation.AttributeValueSource;
import unity.relational.Attribute;
import unity.relational.Relation;
import unity.relational.Tuple;

/**
 * M_Min
 * 
 */
public class M_Min extends MatchFunction {
    
	private static final long serialVersionUID = 1L;

    /** Constructor */
   
    public M_Min(Expression exp1, Expression exp2) {
        super(exp1, exp2);
        // Both operands are cast to strings when their types differ, so compareTo sees one type.
        // The order is then textual, so "10" sorts before "9", and the result is a string.
        returnType = exp1.getReturnType();
        
        if (exp1.getReturnType() != exp2.getReturnType()) {
        	returnType = Attribute.TYPE_STRING;
        	attr1Expr = new F_Cast(attr1Expr, exp1.getReturnType(), Attribute.TYPE_STRING);
        	attr2Expr = new F_Cast(attr2Expr, exp2.getReturnType(), Attribute.TYPE_STRING);
        }

    }
      
    /** This is ignorant of the return value! */
    
    public Object evaluate(Tuple t) {
        Object val1 = attr1Expr.evaluate(t);
        Object val2 = attr2Expr.evaluate(t);
        
        if (val1 instanceof AttributeValueSource)
        	val1 = ((AttributeValueSource)val1).getValue();

        if (val2 instanceof AttributeValueSource)
        	val2 = ((AttributeValueSource)val2).getValue();
        
        if (val1 == null)
            return val2;
        if (val2 == null)
            return val1;

        if (((Comparable)val1).compareTo(val2) < 0)
            return val1;
        return val2;
    }    

    public String toString(Relation relation, Attribute outputAttribute) {
        String text = "MIN(" + attr1Expr.toString(relation) + ", " + 
        			  attr2Expr.toString(relation) + ")";
        if (outputAttribute != null)
            return text + " AS " + outputAttribute.getName();
        else
            return text;
    }

}
