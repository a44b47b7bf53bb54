package unity.functions;

import unity.annotation.AttributeValueSource;
import unity.query.GQDatabaseRef;
import unity.relational.Attribute;
import unity.relational.Relation;
import unity.relational.Tuple;

/**
 * M_Min that determines which item returned has the lowest value for the 
 * AttributeValueSource wrapper.  This is so that attributes in multi-database
 * queries can be set up such that the attribute only belongs to the attribute
 * that returns it.  This solves many problems in the lower query construction
 * phases where attributes must be matched exactly against their source.
 * 
 */
public class M_MinRef extends MatchFunction {
    
	private static final long serialVersionUID = 1L;

	/** The two database sources */
	protected GQDatabaseRef source1, source2;
	
    /** Constructor */
   
    public M_MinRef(Expression exp1, Expression exp2, GQDatabaseRef src1, GQDatabaseRef src2) {
        super(exp1, exp2);
        returnType = exp1.getReturnType();
        source1 = src1;
        source2 = src2;
        
        // Mixed types are compared as strings, as in M_Min, so "10" sorts before "9".
        if (exp1.getReturnType() != exp2.getReturnType()) {
        	returnType = Attribute.TYPE_STRING;
        	attr1Expr = new F_Cast(attr1Expr, exp1.getReturnType(), Attribute.TYPE_STRING);
        	attr2Expr = new F_Cast(attr2Expr, exp2.getReturnType(), Attribute.TYPE_STRING);
        }
    }
      
    /** This figures out which source value is used for the attribute! */
    
    public Object evaluate(Tuple t) {
        Object val1 = attr1Expr.evaluate(t);
        Object val2 = attr2Expr.evaluate(t);
        
        GQDatabaseRef src1, src2;
        // These sources are the defaults, used when a value arrives unwrapped.
        src1 = source1;
        src2 = source2;
        
        if (val1 instanceof AttributeValueSource) {
        	src1 = ((AttributeValueSource)val1).getSource();
        	val1 = ((AttributeValueSource)val1).getValue();
        }

        if (val2 instanceof AttributeValueSource) {
        	src2 = ((AttributeValueSource)val2).getSource();
        	val2 = ((AttributeValueSource)val2).getValue();
        }
        
        // The non-null side is chosen with its source. If both are null, the result is null with
        // the second source.
        if (val1 == null)
            return new AttributeValueSource(val2, src2);
        if (val2 == null)
            return new AttributeValueSource(val1, src1);

        if (((Comparable)val1).compareTo(val2) < 0)
            return new AttributeValueSource(val1, src1);
        return new AttributeValueSource(val2, src2);
    }    

    public String toString(Relation relation, Attribute outputAttribute) {
        String text = "MINREF(" + attr1Expr.toString(relation) + ", " + 
        			  attr2Expr.toString(relation) + ")";
        if (outputAttribute != null)
            return text + " AS " + outputAttribute.getName();
        else
            return text;
    }
}
