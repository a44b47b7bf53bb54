package unity.query;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import unity.annotation.SourceField;
import unity.operators.Operator;

/**
 * Logical INSERT node. It holds the target table, an optional column list, and either VALUES
 * expressions or a nested query. It only renders SQL and builds no operator.
 */
public class LQInsertNode extends LQNode implements Cloneable {

	private static final long serialVersionUID = 1L;
//	the source table, from the INSERT INTO table [ ( fieldList ) ]
	private GQTableRef sourceTable;
//	the insert field list, for INSERT INTO table [ ( fieldList ) ]
	private ArrayList<GQFieldRef> insertFields;
//	VALUES ( value1, value2, ... ) | value1, value2 ...
	private ArrayList<Object> insertValues;
//	SELECT * FROM table, table where ...
	private GlobalQuery nestedQuery;
	
	/**
	 * Constructor
	 */
	public LQInsertNode() {
		super();
		this.type = INSERT;
		this.insertFields = new ArrayList<GQFieldRef>();
		this.insertValues = new ArrayList<Object>();
		this.nestedQuery = null;
	}

	/**
	 * Sets the nested query for this node
	 */
	public void setNestedQuery(GlobalQuery gq) {
		this.nestedQuery = gq;
	}
	
	/**
	 * True if this INSERT node has a nested query
	 */
	public boolean hasNestedQuery() {
		if (nestedQuery != null)
			return true;
		else
			return false;
	}
	
	/**
	 * Adds a field
	 */
	public void addField(GQFieldRef fref) {
		this.insertFields.add(fref);
	}
	
	/**
	 * Adds the fields of a table reference
	 * @param tref
	 */
	public void addFields(GQTableRef tref, HashMap<String, GQFieldRef> fieldRefs) {
		// Add all of the columns in the specified table / table reference to the list of insert fields
		String tableRefName = tref.getReferenceName();
		// Field references are looked up by the lower-cased key "refname.column". A column missing
		// from the map adds null to the insert fields.
		Iterator it = tref.getTable().fieldIterator();
		while (it.hasNext()) {
			SourceField fld = (SourceField) it.next();
			String key = tableRefName + "." + fld.getColumnName();
			key = key.toLowerCase();
			GQFieldRef fref = fieldRefs.get(key);
			this.addField(fref);		
		}
	}
	
	public void addValue(LQExprNode expr) {
		this.insertValues.add(expr);
	}
		
	public String toString() {
		StringBuffer buf = new StringBuffer(100);
		buf.append(generateSQL());
		buf.append("\n");
		// The nested query's SQL goes on its own line, or is empty when there is none.
		buf.append(generateSubQuerySQL());
		return buf.toString(); 
	}
	
	public String generateSubQuerySQL() {
		if (nestedQuery != null)
			return Optimizer.buildSQL(nestedQuery.getLogicalQueryTree().getRoot());
		else
			return "";
	}

	public String generateSQL() {
		String tableName = "";
		// With no source table, the statement renders with an empty table name.
		if (sourceTable != null)
			tableName = sourceTable.getLocalName();
		
		StringBuffer buf = new StringBuffer(100);
		buf.append("INSERT INTO ");
		buf.append(tableName);
		
		// The column list is omitted when empty. The last item is appended separately so that no
		// trailing comma appears.
		if (insertFields != null && insertFields.size() > 0) {
			buf.append(" (");
			for (int i = 0; i < insertFields.size() - 1; i++) {
				buf.append(insertFields.get(i).getName());
				buf.append(", ");
			}
			buf.append(insertFields.get(insertFields.size() -1).getName());
			buf.append(")");
		}
		
		if (insertValues != null && insertValues.size() > 0) {
			buf.append(" VALUES (");
			
			for (int i = 0; i < insertValues.size() - 1; i++) {
				// The list holds Object, but addValue only ever adds LQExprNode, so this cast
				// holds.
				buf.append(((LQExprNode)insertValues.get(i)).generateSQL());
				buf.append(", ");
			}
			buf.append(((LQExprNode)insertValues.get(insertValues.size() -1)).generateSQL());
			buf.append(")");
		}
		
		
		return buf.toString();
	}

	/**
	 * Doesn't build an operator
	 */
	public Operator buildOperator(Operator[] children, GlobalQuery gq) throws SQLException {		
		return null;
	}

	/**
	 * @return Returns the sourceTable.
	 */
	public GQTableRef getSourceTable() {
		return sourceTable;
	}

	/**
	 * @param sourceTable The sourceTable to set.
	 */
	public void setSourceTable(GQTableRef sourceTable) {
		this.sourceTable = sourceTable;
	}

}
