package unity.functions;

import java.util.ArrayList;

import unity.relational.Attribute;
import unity.relational.Relation;

/**
 * Base class for functions that combine the values of two matched
 * expressions into a single value.
 *
 */

public abstract class MatchFunction extends Expression {
    
	private static final long serialVersionUID = 1L;

	/** The attributes for the left-hand and right-hand sides */
    protected Expression attr1Expr;    
    protected Expression attr2Expr;
    
    /** Outputattribute */
    protected Attribute outputAttribute;

    /**
     * The originals go into children. Subclasses may later replace attr1Expr and attr2Expr with
     * casts without changing children.
     */
    public MatchFunction(Expression exp1, Expression exp2) {
    	children.add(exp1);
    	children.add(exp2);
    	attr1Expr = exp1;
    	attr2Expr = exp2;
    }
    
    /** Returns the indices of the columns over which this expression is defined */
    
    public int[] getExprLocs() {
        ArrayList<Integer> res = getAttributeIndexReferences(attr1Expr);
        res.addAll(getAttributeIndexReferences(attr2Expr));
        
        int[] locs = new int[res.size()];
        for (int i = 0; i < res.size(); i++)
        	locs[i] = res.get(i).intValue();
        
        return locs;        
    }
    
    /**
     * Passes no output attribute, so the text never has an AS alias.
     */
    public String toString(Relation relation) {
        return toString(relation, null);
    }
}
