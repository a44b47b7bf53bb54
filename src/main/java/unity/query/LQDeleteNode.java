package unity.query;

import java.sql.SQLException;

import unity.operators.Operator;

/**
 * A DELETE operator. 
 */
public class LQDeleteNode extends LQNode implements Cloneable
	{

    private static final long serialVersionUID = 1L;
    
    /** the root conditional operator, e.g. (a =b) */
	private LQCondNode conditionRoot; //condition

	/** Reference to the nested query, if it exists */
    private GlobalQuery nestedQuery;

	/** the source table. */
	private GQTableRef tableRef;

    /*============================================================================
    | CONSTRUCTORS
    =============================================================================*/

    /**
     Default constructor.
    */
    public LQDeleteNode()
    	{
		// The node type is fixed at 20 for DELETE nodes.
		type = DELETE;
		conditionRoot = null;
		nestedQuery = null;
        }
      
    /**
    Associate a nested query to this DELETE
    @param gq the nested query.
    */
    public void setNestedQuery(GlobalQuery gq)
    	{
        nestedQuery = gq;
        }	// setNestedQuery()
    
    /**
    Does this node have a nested query?
    @return whether this node refers to another global query.
    */
    public boolean hasNestedQuery() {              
		if (nestedQuery != null) {
            return true;
        } else {
            return false;
        }
	}
      
		
	/**
	 Get the condition node
	 */
	public LQCondNode getCondition() {					
		return conditionRoot;
	}
	
	
	
	/**
	 Set the condtion node
	 */
	public void setCondition(LQCondNode cond) {
	    conditionRoot = cond;
	}


	/******************************************************************************
	| PUBLIC METHODS
	+******************************************************************************/

    
	/**
	 Generates a string containing a SQL statement representation of the query.
	 If there is a nested query, the condition is left out.
	 @return A String containing the SQL statement.
	 */
    public String generateSQL()
    	{
		String tableName = "";
		
		// get the table name
		if (tableRef != null)
			{
			// The schema-qualified name is used, followed by the alias when one is set.
			tableName = tableRef.getTable().getSQLTableNameWithSchema();
			
			if (tableRef.getAliasName() != null)
				tableName += " " + tableRef.getAliasName();
			}	// if

    	// build the delete statement
        StringBuffer buf = new StringBuffer(100);
        buf.append("DELETE FROM " + tableName);
       
        // add the condition if there is one
        if (conditionRoot != null && nestedQuery == null)
            buf.append(" WHERE " + conditionRoot.generateSQL());

        return buf.toString();
        }	// generateSQL()

        
        
   
    /**
     Constructs and returns a string containing the SQL correponding to the portion of the
       delete query before the nested query. 
      
     @return  The condition portion of the query.
     */
    public String generateSubQuerySQL()
    	{
        String sql;
        if (nestedQuery != null) 
			{
			LQNode root = getCondition(); 
            // Emits the left operand and the operator, then opens a parenthesis for the nested
            // query's SQL. The caller must close it. The condition must be set whenever a nested
            // query is.
            sql = root.getChild(0).generateSQL() + " " + root.getContent() + " (";
			}

        else
            sql = "";
           
        return sql;
        }   // generateSubQuerySQL()


	
    /**
     Constructs and returns a string containing the SQL correponding to this node in a 
     query tree.
      
     @return  The signifying string.
     */
    public String toString()
    	{
        StringBuffer buf = new StringBuffer(100);
        
		// generateSQL may already include the WHERE clause, so this text can repeat the condition.
		// It is meant for display only.
		buf.append(generateSQL());
		buf.append("\n");
        if (conditionRoot != null)
			buf.append(" WHERE " + conditionRoot.generateSQL());
        
        return buf.toString();
        }

					
	/**
	 A delete node has no operator.
	 @param children the added op's children - ignored.
	 @param gq the GlobalQuery context.
	 @return null.
	 */
    public Operator buildOperator(Operator[] children, GlobalQuery gq) throws SQLException
    	{
    	return null;
    	}

    /** Get the source table */
    public GQTableRef getSourceTable()
    	{
    	return tableRef;	
    	}
    	
    public void setSourceTable(GQTableRef tref)
    	{
    	tableRef = tref;
    	}
	}	// LQDeleteNode
