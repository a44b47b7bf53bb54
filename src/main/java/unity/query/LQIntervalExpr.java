/*
 * Holds an interval value expression plus a unit name such as DAY, turning them into SQL text, a
 * runtime Interval expression, or the set of databases able to evaluate it. generateSQL passes the
 * value's SQL and the unit to DatabaseMapping.convertUnity. buildExpression maps the unit through
 * getTypeCode and wraps the built value expression in an Interval. getDatabaseRefs combines
 * DatabaseMapping's support check with the value expression's own database. The constructor leaves
 * both the value expression and the unit unset, so setValueExpr and setIntervalType must be called
 * before generating SQL or building.
 */
package unity.query;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashSet;

import unity.functions.Expression;
import unity.functions.Interval;
import unity.mapping.DatabaseMapping;
import unity.relational.Attribute;
import unity.relational.Relation;

public class LQIntervalExpr extends LQExprNode implements Cloneable {
	
	private static final long serialVersionUID = 1L;
	
	private LQExprNode valueExpr;
	private String intervalType;

	/**
	 * Constructor
	 */
	public LQIntervalExpr() {
		this.type = INTERVAL;
	}
	
	/**
	 * @see unity.query.LQExprNode#generateSQL()
	 */
	public String generateSQL() {
		// The node's content is reset to the keyword on every call before conversion; the
		// parameter list holds the value SQL followed by the unit, for example ["5", "DAY"] for an
		// interval of five days.
		this.content = "INTERVAL";
		ArrayList<String> param = new ArrayList<String>(2);
        param.add(valueExpr.generateSQL());
        param.add(intervalType);
		return DatabaseMapping.convertUnity("INTERVAL", this, param, this);
	}
	
	public String toString() {
	    return this.generateSQL();
	}

	public String toTimestampString() {
	    // Without a value expression this returns a quoted empty literal instead of calling
	    // generateSQL on a null reference.
	    if(valueExpr == null) {
	        return "''";
	    }
	    
	    return Interval.outputTimestamp(valueExpr.generateSQL(), getTypeCode(intervalType));
	}
	
	public static int getTypeCode(String intervalType) {
	    // Matching is case-insensitive and any unrecognised name falls through to 0, so "day"
	    // yields INTERVAL_DAY while "FORTNIGHT" yields 0; the name must be non-null because
	    // equalsIgnoreCase is called on it.
	    int type = 0;
	    if (intervalType.equalsIgnoreCase("YEAR"))
	        type = INTERVAL_YEAR;
	    else if (intervalType.equalsIgnoreCase("QUARTER"))
	        type = INTERVAL_QUARTER;
	    else if (intervalType.equalsIgnoreCase("MONTH")) 
	        type = INTERVAL_MONTH;
	    else if (intervalType.equalsIgnoreCase("WEEK")) 
	        type = INTERVAL_WEEK;
	    else if (intervalType.equalsIgnoreCase("DAY")) 
	        type = INTERVAL_DAY;
	    else if (intervalType.equalsIgnoreCase("HOUR")) 
	        type = INTERVAL_HOUR;
	    else if (intervalType.equalsIgnoreCase("MINUTE")) 
	        type = INTERVAL_MINUTE;
	    else if (intervalType.equalsIgnoreCase("SECOND")) 
	        type = INTERVAL_SECOND;
	    else if (intervalType.equalsIgnoreCase("MICROSECOND")) 
	        type = INTERVAL_MICROSECOND;
	    else if (intervalType.equalsIgnoreCase("YEAR_MONTH")) 
	        type = INTERVAL_YEAR_MONTH;
	    else if (intervalType.equalsIgnoreCase("DAY_HOUR")) 
	        type = INTERVAL_DAY_HOUR;
	    else if (intervalType.equalsIgnoreCase("DAY_MINUTE")) 
	        type = INTERVAL_DAY_MINUTE;
	    else if (intervalType.equalsIgnoreCase("DAY_SECOND")) 
	        type = INTERVAL_DAY_SECOND;
	    else if (intervalType.equalsIgnoreCase("DAY_MICROSECOND")) 
	        type = INTERVAL_DAY_MICROSECOND;
	    else if (intervalType.equalsIgnoreCase("HOUR_MINUTE")) 
	        type = INTERVAL_HOUR_MINUTE;
	    else if (intervalType.equalsIgnoreCase("HOUR_SECOND")) 
	        type = INTERVAL_HOUR_SECOND;
	    else if (intervalType.equalsIgnoreCase("HOUR_MICROSECOND")) 
	        type = INTERVAL_HOUR_MICROSECOND;
	    else if (intervalType.equalsIgnoreCase("MINUTE_SECOND")) 
	        type = INTERVAL_MINUTE_SECOND;
	    else if (intervalType.equalsIgnoreCase("MINUTE_MICROSECOND")) 
	        type = INTERVAL_MINUTE_MICROSECOND;
	    else if (intervalType.equalsIgnoreCase("SECOND_MICROSECOND")) 
	        type = INTERVAL_SECOND_MICROSECOND;
	    
	    return type;
	}
	
	/**
	 * 	
	 * @see unity.query.LQExprNode#buildExpression(unity.relational.Relation, unity.relational.Attribute, unity.query.GlobalQuery)
	 */
	public Expression buildExpression(Relation inputRelation, Attribute outputAttribute, GlobalQuery gq)  throws SQLException {
		// The value is built against the same input relation and output attribute that this
		// interval was given, then wrapped with the unit's type code.
		Expression valExpr = valueExpr.buildExpression(inputRelation, outputAttribute, gq);
		int type = getTypeCode(this.intervalType);
		return new Interval(valExpr, type);
	}
	
	/**
	 * @see unity.query.LQNode#clone()
	 */
	public Object clone() {
		try {
			// The children list is replaced with a new list of cloned children, so later edits to
			// the copy's child nodes leave the original untouched; any failure prints a message
			// and returns null.
			LQExprNode ln = (LQExprNode) super.clone();
			if (this.children != null) {
				ln.children = new ArrayList<unity.query.LQNode>(this.children.size());
				for (int i=0; i<children.size(); i++) {
					ln.children.add((LQNode) children.get(i).clone());
				}
				return ln;
			} else {
				ln.children = null;
				return ln;
			}	
		} catch (Exception e) {
			System.out.println(" exception while cloning " + e);
			return null;
		}
	}

	/**
	 * Returns the list of database references that this expression (or its children) can be run on
	 * by testing against the DatabaseMapping class
	 */
	public HashSet<GQDatabaseRef> getDatabaseRefs(GQDatabaseRef parentDB, boolean localExecution) {
		HashSet<GQDatabaseRef> refs = new HashSet<GQDatabaseRef>(5);
		int supported = DatabaseMapping.isSupported("INTERVAL", parentDB, this);
		// Any result other than 0 or 1 adds PELVELIN_DBREF to the set.
		if (supported != 0 && supported != 1) {
			refs.add(GQDatabaseRef.PELVELIN_DBREF);
		}
		
		// The value expression's database is added only when the expression exists and setDatabase
		// returns a non-null reference, so the set never holds null.
		if (this.valueExpr != null) {
			GQDatabaseRef ref = this.valueExpr.setDatabase(parentDB, localExecution);
			if (ref != null)
				refs.add(ref);		
		}
		
		return refs;
	}

	/**
	 * @return Returns the valueExpr.
	 */
	public LQExprNode getValueExpr() {
		return valueExpr;
	}

	/**
	 * @param valueExpr The valueExpr to set.
	 */
	public void setValueExpr(LQExprNode valueExpr) {
		this.valueExpr = valueExpr;
	}

	/**
	 * @return Returns the intervalType.
	 */
	public String getIntervalType() {
		return intervalType;
	}

	/**
	 * @param intervalType The intervalType to set.
	 */
	public void setIntervalType(String intervalType) {
		this.intervalType = intervalType;
	}
}
