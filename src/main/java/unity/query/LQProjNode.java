package unity.query;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashSet;

import unity.functions.Expression;
import unity.operators.Operator;
import unity.operators.Projection;
import unity.relational.Attribute;
import unity.relational.Relation;

/**
 * LQProjNode encapsulates information needed to build a
 * a projection operator or print out a projection
 */
public class LQProjNode extends LQNode 
{
	private static final long serialVersionUID = 1L;
	//+========+
	//| Method |
	//+========+
	public LQProjNode()
	{
		// set the type of the node for print methods...
		type=unity.query.LQTreeConstants.PROJECTION;
	}
	//
	public void addExpression (LQExprNode expNode) {
		selList.add(expNode);
	}
	// alternative: replaces the whole selection list
	public void addExpressions (ArrayList<LQExprNode> expList) {
		// Stores the given list itself, so later changes the caller makes to expList show up in
		// this node.
		selList=expList;
	}

	/**
	 * Return the number of column selected in the projection
	 * node.
	 */
	public int getNumColumns() {
		return selList.size();
	}

	/**
	 * Duplicates are found by reference identity of the content (==), so two distinct but equal
	 * content objects both get added.
	 */
	public void addNoDupExpression (LQExprNode expNode) {
		// see if any overlapping...
		for (int i=0; i < selList.size(); i++)
		{
			// see if we've found node with same name
			LQExprNode selExpr = selList.get(i);

			// since simple selection, select overlaps based on content
			// so just do a compare of content pointers
			if (selExpr.getContent() == expNode.getContent())
			{
				// first found causes termination
				return;
			}

		}
		// no dups...
		selList.add(expNode);
	}

	/**
	 * hasExpression() performs a string compare (of SQL Expressions and Identifiers)
	 * to see if this projection node selection list contains matching expressions.
	 */
	public boolean hasExpression (String st) 
	{
		for (int i=0; i < selList.size(); i++)
		{
			String expr = selList.get(i).generateSQL();
			// Matches by substring, so it returns true when any selected expression's SQL occurs
			// anywhere inside st, not only when the whole string equals it.
			if (st.indexOf(expr) >= 0)
			{
				return true;
			}
		}
		return false;
	}
	public String generateSQL() 
	{
		StringBuffer buf=new StringBuffer(100);
		// A null or empty selection list yields an empty string, not an empty column list.
		if ((selList==null) || (selList.size()==0)) return "";
			// begin the column list...
			LQExprNode child=selList.get(0);
			buf.append(child.generateSQL());
		for (int i=1; i < selList.size(); i++) 
		{
			child=selList.get(i);
			buf.append(", ");
			buf.append(child.generateSQL());
		}
		return buf.toString();
	}
	public String toString() 
	{
		if (selList==null) return "";
		if (selList.size()==0) return "";

		StringBuffer buf=new StringBuffer(100);
		buf.append("PROJECT: ");
		LQExprNode child=selList.get(0);
		buf.append(child.toString());
		for (int i=1; i < selList.size(); i++) 
		{
			child=selList.get(i);
			buf.append(", ");
			buf.append(child.toString());
		}
		// append any other...
		buf.append(super.toString());
		return buf.toString();
	}
	public Relation buildOutputRelation(GlobalQuery gq) throws SQLException {
		// Attributes follow selection-list order, so output column i is selection expression i.
		Attribute []attr=new Attribute[selList.size()];
		for (int i=0; i < selList.size(); i++) {
			attr[i]=selList.get(i).buildAttribute(gq);
		}
		outputRelation=new Relation(attr);
		return outputRelation;
	}
	public Operator buildOperator (Operator []opchildren,GlobalQuery gq) throws SQLException 
	{
		Attribute []attr=new Attribute[selList.size()];

		// find the input relation (children[] should only have one node)
		LQNode tmp=children.get(0);
		Relation inputRelation=tmp.getOutputRelation();
		// The first child may have no logical output relation yet; its built operator's relation
		// is used instead, and it is an error when neither exists.
		if (inputRelation==null) {
			// try obtaining relation to child operator (i.e., unary op node, such as sorting)
			if ((tmp.op==null) || (tmp.op.getOutputRelation()==null)) {
				throw new SQLException("FATAL ERROR: Unable to find input relation to construct operator: "+this);
			}
			else {
				inputRelation=tmp.op.getOutputRelation();
			}
		}
		// build the list of expressions (from the children...)
		Expression []exprList=new Expression[selList.size()];
		for (int i=0; i < selList.size(); i++) {
			// Each column gets a fresh Attribute handed to buildExpression; the output relation is
			// built from these only after the loop has run.
			attr[i]=new Attribute();
			exprList[i]=selList.get(i).buildExpression(inputRelation,attr[i],gq);
		}
		outputRelation = new Relation(attr);
		// Only the first physical child feeds the projection.
		Projection projOp=new Projection(opchildren[0],exprList,outputRelation);
		// set reference for later use...
		setOperator(projOp);
		return projOp;
	}
	/** get list of column referenced in this projection node
	 */
	public ArrayList<Object> getProjectedFields (ArrayList<Object> projectFields) 
	{
		LQExprNode child;
		for (int i=0; i < selList.size(); i++) 
		{
			child=selList.get(i);
			// Repeated references are not merged: a column named twice is added twice.
			if (child.getType()==unity.query.LQTreeConstants.IDENTIFIER) {
				projectFields.add(child.getContent());
			}
			else  //not an identifier (e.g.,aggregate function)
			{
				CollectIdentifierExpression(child, projectFields);
			}
		}
		return projectFields;
	
	}
	/** collects identifiers associated with an expression. Used by getProjectedFields
	*/
	public void CollectIdentifierExpression(LQExprNode exprNode, ArrayList<Object> projectFields)
	{
		// An identifier node is added and its children are still visited.
		if (exprNode.getType()==unity.query.LQTreeConstants.IDENTIFIER) 
		{
			projectFields.add(exprNode.getContent());
		}
				
		for (int j=0; j < exprNode.getNumChildren(); j++) 
		{
			CollectIdentifierExpression((LQExprNode)exprNode.getChild(j), projectFields);
		}
	}

	public ArrayList<LQExprNode> getExpressions() { return selList; }
	/**
	 * Returns a list of the fields referenced by the
	 * projection list.
	 */
	public ArrayList<Object> getRequiredFields()
	{
		ArrayList<Object> a = new ArrayList<Object> ();
		return getProjectedFields(a);
	}
	/** Number of tuples output from this operator.
	 * If there is more than child for this logical node this
	 * value has no meaning.
	 */
	public int numTuples () {
		if (getNumChildren()==1) {
			LQNode child=children.get(0);
			return child.numTuples();
		}
		// -9 marks the count as meaningless when there is not exactly one child.
		return -9;
	}
	/** get projection tuple size (if possible)
	 */
	public int tupleSize () 
	{
		// size of attribute added up...
		int totalSize=0;
		for (int i=0; i < selList.size(); i++) 
		{
			LQExprNode child=selList.get(i);
			if (child.getType()==unity.query.LQTreeConstants.IDENTIFIER) 
			{
				// field reference
				GQFieldRef fref=(GQFieldRef)child.getContent();
				// Identifier content is cast to GQFieldRef. Example: identifiers of size 4 and 20
				// plus one expression give 4+20+10 = 34.
				int size=fref.getField().getColumnSize();
				totalSize+=size;
			}
			else {
				// general expression, i.e., don't know...
				totalSize+=10;
			}
		}
		return totalSize;
	}

	/**
	 * getDatabaseRefs() collects the databases referenced by the
	 * expressions of the selection list.
	 */
	protected HashSet<GQDatabaseRef> getDatabaseRefs(GQDatabaseRef parentDB, boolean localExecution) 
	{
 		HashSet<GQDatabaseRef> refs=new HashSet<GQDatabaseRef>(5);
		GQDatabaseRef ref;

		for (int i=0; i < selList.size(); i++) 
		{
			// Each expression gets this node's database, not parentDB; null results are skipped
			// and the set merges repeats.
			ref=(selList.get(i)).setDatabase(getDatabase(), localExecution);
			if (ref!=null) {
				refs.add(ref);
			}
		}
		return refs;
	}
	//========================================================================
	//  private data
	//========================================================================
	private ArrayList<LQExprNode> selList=new ArrayList<LQExprNode> ();
}
