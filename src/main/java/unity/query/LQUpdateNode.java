package unity.query;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;

import unity.annotation.AnnotatedSourceTable;
import unity.annotation.SourceField;
import unity.annotation.SourceKey;
import unity.operators.Operator;

/**
 * The logical query update node represents an update operation in the logical
 * query tree.
 * 
 */
public class LQUpdateNode extends LQNode implements Cloneable {
	/**
	 * 
	 */
	private static final long serialVersionUID = 1L;

	// WHERE condition of the update
	private LQCondNode conditionRoot;

	private GQTableRef tableRef;
	private AnnotatedSourceTable sourceTable;
	private ArrayList<LQExprNode> fields;
	private ArrayList<LQExprNode> values;
	
	private GlobalQuery nestedQuery;
	private String subqueryString;
	private int numPKFields;
	private ArrayList<String> pkfields;
	
	/**
	 * Starts with no WHERE condition, empty SET lists and no nested query. The table ref and
	 * source table stay null until their setters run.
	 */
	public LQUpdateNode() {
		type = UPDATE;
		conditionRoot = null;
		fields = new ArrayList<LQExprNode>();
		values = new ArrayList<LQExprNode>();
		nestedQuery = null;
	}
	
	
	public Object getField(int i){
		return fields.get(i);
	}
	
	public String getPKField(int i){
		return pkfields.get(i);
	}
	
	public int getPKFields(){
		return numPKFields;
	}
	
	public String getSubqueryString(){
		return subqueryString;
	}
	
	/**
	 * Sets the nested query that will be used to populate the updated rows.
	 * @param gq GlobalQuery that is nested.  This should generate the rows that need to be ran against the update.
	 */
	public void setNestedQuery(GlobalQuery gq){
		nestedQuery = gq;
	}
	
	/**
	 * Checks to see whether the update has a nested query or not.
	 * @return true or false.
	 */
	public boolean hasNestedQuery(){
		if(nestedQuery != null)
			return true;
		else return false;
	}
	
	/**
	 * fields and values are parallel lists: the value at index i is assigned to the field at index
	 * i. Add pairs only through this method so the two lists stay the same length.
	 */
	public void addSet(LQExprNode field, LQExprNode value) {
		fields.add(field);
		values.add(value);
	}

	/**
	 * Needs the source table to be set. Throws when that table has no primary key. Otherwise it
	 * returns " WHERE " followed by the table ref name, e.g. " WHERE emp".
	 */
	public String getFilter() throws SQLException  {

		SourceKey pk = sourceTable.getPrimaryKey();
		if (pk == null) {
			throw new SQLException(
					"Primary key required for multi-table update.");
		}
		StringBuilder sb = new StringBuilder(" WHERE ");
		sb.append(tableRef.getName());
		return sb.toString();

	}
	/**
	 * Calls for a parsing of the subquery table, so that information about
	 * a partial and full update can be obtained.
	 * @param gu GlobalUpdate that calls forth the subquery.
	 */
	public void buildSQ(GlobalUpdate gu){
		
		
		//	Builds a select of the key columns of the table.
		//       SELECT [table].[field], [table].[field] ...
		StringBuffer buf = new StringBuffer(200);
        	buf.append("SELECT ");

		//	A check to see if a Primary Key exists, if it does then it must be selected upon.
		SourceKey pkey = tableRef.getTable().getPrimaryKey();
		String qualifier = tableRef.getLocalFieldName();
		
		// When a primary key with at least one column exists, only its columns are selected.
		// Otherwise every column of the table is used. pkfields and numPKFields record those
		// columns in select order, so the first numPKFields result columns are the row identity.
		if (pkey != null && pkey.getFields().size() != 0) {
			pkfields = new ArrayList<String>();
			ArrayList<SourceField> flist = pkey.getFields();
			for (int i = 0; i < flist.size(); ++i) {
				SourceField f = flist.get(i);
				buf.append(qualifier+"."+f.getColumnName());
				buf.append(", ");
				pkfields.add(f.getColumnName());
			}
			numPKFields = flist.size();
		}
		else {

			// Primary key was not defined.  We will use complete
			// rows for comparison.
			Iterator<SourceField> itr = tableRef.getTable().fieldIterator();
			int count = 0;
			SourceField tmp = null;
			pkfields = new ArrayList<String>();
			while (itr.hasNext()) {
				tmp = itr.next();
				buf.append(qualifier+"."+tmp.getColumnName());
				buf.append(", ");
				pkfields.add(tmp.getColumnName());
				++count;
			}
			numPKFields = count;
		}

		//	Loop through and grab all of the field aliases, both non-nested and nested values.
		//	This is found by evaluation of the field expressions.
		if(fields.size() > 0)
	        {
			// The SET values follow the identity columns, aliased S0, S1, ... in SET order. For
			// key (id) and two assignments this gives "SELECT t.id, <v0> as S0 , <v1> as S1".
			buf.append(values.get(0).generateSQL()+" as S0 ");
		}
		for( int i = 1; i < fields.size(); i++){
			buf.append(", ");
			buf.append(values.get(i).generateSQL()+" as S"+i);
		}
		
		//	List all of the tables in the from clause.
		buf.append(" FROM ");
	        buf.append(tableRef.getParentDB().getName()+"."+tableRef.getLocalName());
		// The updated table comes first in FROM. Every other table ref in the plan is appended
		// once, matched by object identity rather than by name.
		HashMap<String,GQTableRef> trefs = gu.getPlan().getTableRefs();
		Iterator<Map.Entry<String,GQTableRef>> itr = trefs.entrySet().iterator();
		while(itr.hasNext())
		{
			GQTableRef tref = itr.next().getValue();
			if(tref != tableRef)
			{
				buf.append(", "+tref.getParentDB().getName()+"."+tref.getLocalName());
			}
		}
		
		//	Filter condition is added along with all join properties of the set.
		buf.append(" WHERE "+conditionRoot.generateSQL() + ";");

		// Once this is set, generateSQL returns only the "UPDATE ... SET " prefix instead of the
		// full statement.
		subqueryString = buf.toString();
		System.out.println(subqueryString);

	}	

	public LQCondNode getCondition() {
		return conditionRoot;
	}

	public void setCondition(LQCondNode cond) {
		conditionRoot = cond;
	}

	/**
	 * Before buildSQ has run this returns the complete UPDATE text from toString. After it has
	 * run, only "UPDATE <table> [alias] SET " is produced.
	 */
	public String generateSQL() {
		if(subqueryString == null)
		{
			return toString();
		}
		StringBuffer buf = new StringBuffer(100);
		buf.append("UPDATE ");
		String tableName="";
		if(tableRef!=null){
		    tableName = tableRef.getTable().getSQLTableNameWithSchema();
		    if (tableRef.getAliasName()!=null) {
			tableName = tableName + " "+tableRef.getAliasName();		  
		    }
		}
	        buf.append(tableName);
		buf.append(" SET ");		
		return buf.toString();
	}


	public String toString() {
		StringBuffer buf = new StringBuffer(100);
		buf.append("UPDATE ");
		String tableName="";
		if(tableRef!=null){
		    tableName = tableRef.getTable().getSQLTableNameWithSchema();
		    if (tableRef.getAliasName()!=null) {
			tableName = tableName + " "+tableRef.getAliasName();		  
		    }
		}
	        buf.append(tableName);

		// The SET clause appears only when there is at least one assignment, and WHERE only when a
		// condition is set.
		if (fields.size() > 0) {
			buf.append(" SET ");
			buf.append(fields.get(0).generateSQL());
			buf.append(" = ");
			buf.append(values.get(0).generateSQL());
		}

		for (int i = 1; i < fields.size(); ++i) {
			buf.append(", ");
			buf.append(fields.get(i).generateSQL());
			buf.append(" = ");
			buf.append(values.get(i).generateSQL());
		}
		if (conditionRoot != null) {
			buf.append(" WHERE "+conditionRoot.generateSQL());
		}

		return buf.toString();
	}

	public Operator buildOperator(Operator[] children, GlobalQuery gq)
			throws SQLException {
		return null;
	}

	public AnnotatedSourceTable getSourceTable() {
		return sourceTable;
	}
	
	public void setSourceTable(AnnotatedSourceTable sourceTable) {
		this.sourceTable = sourceTable;
	}

	/**
	 * Only the WHERE condition contributes database refs. Without a condition an empty set is
	 * returned.
	 */
	public HashSet<GQDatabaseRef> getDatabaseRefs(GQDatabaseRef parentDB, boolean localExecution) {
		if (conditionRoot != null) {
			return conditionRoot.getDatabaseRefs(parentDB, localExecution);
		}

		return new HashSet<GQDatabaseRef>();
	}

	public void setTable(GQTableRef tableRef) {
		this.tableRef = tableRef;
	}
	
	public GQTableRef getTable() {
		return tableRef;
	}
}
