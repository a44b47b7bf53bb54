package unity.query;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;

import unity.functions.Expression;
import unity.functions.ExtractAttribute;
import unity.operators.Operator;
import unity.operators.Scan;
import unity.relational.Attribute;
import unity.relational.Relation;

/**
 * Logical node for a subquery used as a table; its operator scans the subquery's output under its
 * own field references.
 */
public class LQSubQueryNode extends LQNode 
{
	private SubQuery sq;
	
	/**
	 * @return the SubQuery
	 */
	public SubQuery getSq() {
		return sq;
	}
	
	/**
	 * @param sq The subQuery to set.
	 */
	public void setSq(SubQuery sq) {
		this.sq = sq;
	}
	
	

	public LQSubQueryNode()
	{
		// set the type of the node for print methods...
		type=unity.query.LQTreeConstants.SUBQUERY;
	}
	//
	// generateSQL without alias name
	//
	public String generateSQLNoAlias() 
	{
		// Same SQL as generateSQL but without the parentheses and alias.
		return Optimizer.buildSQL(sq.getLogicalQueryTree().getRoot());
	}
	
	
	public String generateSQL() 
	{
		StringBuffer buf=new StringBuffer(100);
		buf.append("(");
		buf.append(Optimizer.buildSQL(sq.getLogicalQueryTree().getRoot()));
		buf.append(") AS ");
		// Content must be a GQTableRef; the result has the form "(<subquery sql>) AS <alias>".
		GQTableRef gqtref = (GQTableRef)getContent();
		buf.append(gqtref.getAliasName());
		return buf.toString();
	}
	
	/**
	 * Overrides the default toString() by printing "SUBQUERY" 
	 */
	public String toString() 
	{
		StringBuffer buf=new StringBuffer(100);
		buf.append("SUBQUERY");
		buf.append(super.toString());
		return buf.toString();
	}
	public Operator buildOperator(Operator []children,GlobalQuery gq) throws SQLException 
	{
		// The column count comes from the subquery's output field references, so the input
		// relation needs at least that many attributes.
		Attribute []attr=new Attribute[sq.getOutputFieldReferences().size()];
		Relation inputRelation;
		inputRelation=children[0].getOutputRelation();
		Expression []exprList=new Expression[attr.length];
		ArrayList<GQFieldRef> frefs = sq.getOutputFieldReferences();
		for (int i = 0; i < attr.length; i++) 
		{
			attr[i]=new Attribute();
			// Positional copy: output column i is input column i.
			ExtractAttribute extrAttr=new ExtractAttribute(i);
			exprList[i]=extrAttr;
			//copy over the field type
			Attribute inAttribute=inputRelation.getAttribute(i);
			exprList[i].setReturnType(inAttribute.getType());
			// Should probably need more error checking for relationship between inputRelation.getAttribute(i).getType()
			// and the reference type....
			attr[i].setType(inAttribute.getType());
			attr[i].setName(inAttribute.getName());
			attr[i].setLength(inAttribute.getLength());
			// set up reference
			attr[i].setReference(frefs.get(i));
		}
		outputRelation=new Relation(attr);
		// build the scan operator...
		Scan op=new Scan(children[0],outputRelation);
		setOperator(op);
		return op;
	}
	/**
	 * getDatabaseRefs() collects the databases referenced by the subquery.
	 */
	protected HashSet<GQDatabaseRef> getDatabaseRefs(GQDatabaseRef parentDB, boolean localExecution) 
	{
 		HashSet<GQDatabaseRef> refs=new HashSet<GQDatabaseRef>(5);

		HashMap<String, GQDatabaseRef> dbrefs = getSq().getDBRefs();
		// Every database of the subquery is added whether the map holds one or many; an empty map
		// yields an empty set.
		if (dbrefs.size() > 1)
		{
			Iterator<Map.Entry<String, GQDatabaseRef>> it = dbrefs.entrySet().iterator();
			while (it.hasNext()) {
				refs.add(it.next().getValue());
			}
		}
		else if (dbrefs.size() > 0)
			refs.add(dbrefs.entrySet().iterator().next().getValue());

		return refs;
	}


}
