package unity.query;

import java.sql.SQLException;

import unity.operators.Operator;
import unity.relational.Attribute;
import unity.relational.Relation;

/**
 * This class represents a non-parseable query node.
 */
public class LQNPNode extends LQNode
{
	/**
	 *  The database this parnse node belongs to.
	 */
	private String databaseName;
	/**
	 *  The text for this parse node.
	 */
	private String text;
	/**
	 *  The number of attributes.
	 */
	private int numAttributes;
	
	/**
	 * Creates a non-parseable node with string attributes.
	 * @param dbName	The name of database
	 * @param txt		 The query text
	 * @param num		 The number of attributes
	 * @param dbref		 The global query database reference object
	 */
	public LQNPNode(String dbName, String txt, int num, GQDatabaseRef dbref) {
		super();
		// Every generated attribute is a string of length 10 named after the database and its
		// position, e.g. db "a" with 2 attributes gives a_0 and a_1.
		type = NONPARSE;
		databaseName = dbName;
		text = txt;
		numAttributes = num;
		// The same reference object serves as both the reference and the database, so
		// getSourceDatabase finds it on this node.
		reference = dbref;
		database = dbref;
		
		// initialize attributes
		Attribute[] attrs = new Attribute[num];
		for (int i=0; i<numAttributes; i++) {
			String attrName = dbName + "_" + i;
			GQFieldRef gqfref = new GQFieldRef(null, attrName, attrName, null);
			attrs[i] = new Attribute(attrName, Attribute.TYPE_STRING, 10, gqfref);
		}
		outputRelation = new Relation(attrs);
	}
	
	public String generateSQL() {
		// Doubled single quotes in the stored text are collapsed to one before it is sent out.
		String replace = "''";
		String with = "'";
		return text.replaceAll(replace, with);
	}
	
	public Operator buildOperator(Operator[] children, GlobalQuery gq)
		throws SQLException{
		// Returns null; no operator is built for this node.
		return null;
	}
	
	public String toString() {
		StringBuffer buf = new StringBuffer(50);
		buf.append("NP(");
		buf.append(databaseName);
		buf.append(", ");
		buf.append(text);
		buf.append(")");
		
		return buf.toString();
	}
}
