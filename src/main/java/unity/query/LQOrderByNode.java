package unity.query;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashSet;

import unity.functions.Expression;
import unity.functions.ExtractAttribute;
import unity.jdbc.UnityDriver;
import unity.operators.MergeSort;
import unity.operators.Operator;
import unity.predicates.ExprSortComparator;
import unity.predicates.SortComparator;
import unity.relational.Attribute;
import unity.relational.Relation;

/**
 * LQOrderByNode represents an "ORDER BY" clause in the LQSQL parse tree. 
 */
public class LQOrderByNode extends LQNode
{
	private static final long serialVersionUID = 1L;
	
	/**
	 * A list if the fields for this order by clause.
	 */
	private ArrayList<LQExprNode> orderList;
	/**
	 * A list of the sort order for each field as defined above. 
	 */
	private ArrayList<String> sortOrderList;
	//the projectLast variable tells us if the order-by fields should be
	//kept in the output relation.  We default false here.
	private boolean	projectLast;
	
	public LQOrderByNode()
	{
		super();
		type = ORDERBY;
		orderList = new ArrayList<LQExprNode>();
		sortOrderList = new ArrayList<String>();
		projectLast = false;
	}

	public void addExpression(LQExprNode exprNode, String direction)
	{
		orderList.add(exprNode);
		sortOrderList.add(direction);
	}
	
	public String generateSQL()
	{
		if(orderList == null || orderList.size() == 0)
			return "";
		
		String result = (orderList.get(0)).generateSQL() + " " + (sortOrderList.get(0));
				
		for(int i=1; i<orderList.size(); i++) {
			LQExprNode child = orderList.get(i);
			result += ", "+child.generateSQL() + " "+(sortOrderList.get(i));
		}
		
		return result;
	}
	
	public String toString()
	{
		return "ORDER BY: " + this.generateSQL()+super.toString();
	}

	public boolean getProjectLast()
	{
		return projectLast;
	}
	
	public void setProjectLast(boolean b)
	{
		projectLast = b;
	}
	
	public Operator buildOperator(Operator[] children, GlobalQuery gq)
		throws SQLException
	{
		/*This method builds a merge sort operator using either field 
		 locations or expressions for comparison. */
		int[] fieldLocs = new int[orderList.size()];
		boolean[] ascDesc = new boolean[orderList.size()];
		SortComparator sorter;
		boolean simpleFieldOnlySort = true;
		Relation inputRelation = children[0].getOutputRelation();

		/* Loop through all of the expressions in the order by.  The reason that
		   we need to check every item in orderList is that we need to know the
		   sort direction of every expression. */
		for (int i = 0; i < orderList.size(); i++) {
			LQExprNode en = orderList.get(i);

			// The sort stays field-only while every key is a plain field (type 100) or a column of
			// the select list below; once one is not, field positions for later keys are not
			// computed, since the expression comparator is used.
			fieldLocs[i] = selectColumn(en);
			if (fieldLocs[i] == -1 && en.getType() != IDENTIFIER)
				simpleFieldOnlySort = false;
			else if (fieldLocs[i] == -1) {
				/* If nothing has broken the simple sort yet, then all the items 
				   so far are GQField exprs.  Just determine the fieldLoc. */
				if(simpleFieldOnlySort == true) {
					fieldLocs[i] = inputRelation.getAttributeIndex(en.getContent());
				}					
			}

			//set the ASC or DESC for each element.
			String direction = sortOrderList.get(i);
			// Only the exact string "ASC" sorts ascending; any other value, including lower case,
			// sorts descending.
			ascDesc[i] = direction.equals("ASC");			
		}
		
		//if it is not a simpleFieldOnlySort, then build the expressions, else just the
		//field indexes.
		if (!simpleFieldOnlySort)
		{
			Expression[] exprList = new Expression[orderList.size()];
			
			for(int i=0; i<orderList.size(); i++) {
				// a key whose column the first loop found is read from it
				if (fieldLocs[i] == -1)
					exprList[i] = orderList.get(i).buildExpression(inputRelation, new Attribute(), gq);
				else
					exprList[i] = new ExtractAttribute(fieldLocs[i], inputRelation.getAttribute(fieldLocs[i]).getType());
			}
			sorter = new ExprSortComparator(exprList, ascDesc);
		}
		else
			sorter = new SortComparator(fieldLocs, ascDesc);
		
		/* Set the block size for the sorter to a tenth of the available
		   memory in tuples, capped at 10000. */
		int bsize = (int) (memorySizeTuples / 10L);
		if (bsize > 10000)
			bsize = 10000;

		if(UnityDriver.DEBUG)
		{
			System.out.println("Allocating sort memory size of: " + (bsize * 10));
		}
		
		//bfr is the max number of buffers to open for each run.
		//this number is fixed for now
		int bfr = 10;
		
		MergeSort mergeSortOp = new MergeSort(children[0], bsize, bfr, sorter);
		setOperator(mergeSortOp);
		// Sorting does not change the schema, so the output relation copies the input one.
		outputRelation = new Relation(inputRelation);
		return mergeSortOp;
	}
	
	/**
	 * Above DISTINCT or a UNION the rows are the select list's columns: a key that is one of its
	 * expressions is read from its column. Returns that column, or -1.
	 */
	private int selectColumn(LQExprNode key)
	{
		LQNode n = getChild(0);
		if (!(n instanceof LQDupElimNode || n instanceof LQUnionNode))
			return -1;
		while (!(n instanceof LQProjNode))
			n = n.getChild(0);
		ArrayList<LQExprNode> select = ((LQProjNode)n).getExpressions();
		for (int i = 0; i < select.size(); i++) {
			LQExprNode e = select.get(i);
			if (e == key || (e.getType() == AS_IDENTIFIER && e.getChild(0) == key))
				return i;
		}
		return -1;
	}
	
	public ArrayList<GQFieldRef> getRequiredFields(ArrayList<GQFieldRef> requiredFields)
	{
		for (int i = 0; i < orderList.size(); i++) {
			LQExprNode child = orderList.get(i);
			
			// Only plain field keys add required fields; expression keys add nothing here.
			if( child.getType() == IDENTIFIER )
				requiredFields.add((GQFieldRef)child.getContent());
		}

		return requiredFields;
	}
	
	/**
	 *  Gets the direction a specific child is ordered. 
	 */
	public String getDirection(int index)
	{
		if (sortOrderList != null) {
			return sortOrderList.get(index);
		}
		
		/* default ascending order if null */
		return "ASC";
	}

	public int getOrderNumChildren()
	{
		return (orderList.size() == 0) ? 0 : orderList.size();
	}

	public LQNode getOrderChild(int index)
	{
		return ((index < getOrderNumChildren()) && (index >= 0)) ?
				(LQNode) orderList.get(index) : null;
	}
	
	public int numTuples()
	{
		return getChild().numTuples();
	}
	
	/**
	 * Returns reference objects for order expressions. 
	 */
	protected HashSet<GQDatabaseRef> getDatabaseRefs(GQDatabaseRef parentDB, boolean localExecution)
	{
		HashSet<GQDatabaseRef> refs = new HashSet<GQDatabaseRef>(5);
		
		if (orderList != null) {
			for (int i=0; i<orderList.size(); i++) {
				// Each order expression is resolved against this node's current database, not
				// parentDB.
				GQDatabaseRef ref = orderList.get(i).setDatabase(getDatabase(), localExecution);
				if (ref != null) {
					refs.add(ref);
				}
			}
			return refs;
		} else return refs;
	}
}
