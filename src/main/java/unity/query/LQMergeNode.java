package unity.query;

import java.sql.SQLException;
import java.util.ArrayList;

import unity.functions.Expression;
import unity.functions.MatchFunction;
import unity.operators.MatchOperator;
import unity.operators.Operator;
import unity.operators.Selection;
import unity.predicates.MatchPredicate;
import unity.predicates.SelectionPredicate;
import unity.relational.Attribute;
import unity.relational.Relation;

/**
 * LQMergeNode represents a Merge of two subqueries.
 * 
 * Merge is defined in terms of a full outer join first, so it may have join 
 * conditions. In addition, a set of match functions is evaluated over the 
 * output of the join operation, and an optional filter condition may be 
 * applied to the merged result.
 */
public class LQMergeNode extends LQJoinNode {

	private static final long serialVersionUID = 1L;

	/**
	 * The list of match functions in the Merge operation. 
	 */
	private ArrayList<LQExprNode> matchFuncs;
	/**
	 * Optional filter condition on the final output i.e. after running 
	 * the match functions. 
	 */
	private LQCondNode whereCond;
	/**
	 * The left subquery node of this Merge.
	 */
	private SubQuery leftSubquery;
	/**
	 * The right subquery node of this Merge.
	 */
	private SubQuery rightSubquery;
	/**
	 * True if all fields of input relation should be passed by this 
	 * operator to its parents. Otherwise only specified fields are output.
	 */
	private boolean outputAllFields;
	
	/**
	 * Creates a Merge of two subqueries.
	 * @param leftSQ The left subquery
	 * @param rightSQ The right subquery
	 */
	public LQMergeNode(SubQuery leftSQ, SubQuery rightSQ)
	{
		// Merge is a full outer join, so both outer flags are set; the numeric type and join type
		// codes are kept exactly as other code compares them.
		super();
		type = MERGE;
		joinType = EARLYHASHJOIN_NOBUFFER;
		isLeftOuterJoin = true;
		isRightOuterJoin = true;
		matchFuncs = null;
		whereCond = null;
		leftSubquery = leftSQ;
		rightSubquery = rightSQ;
		outputAllFields = false;
	}
	
	/**
	 * Sets the match functions for this Merge.
	 * 
	 * @param matchFunctions A list of LQExprNodes for the match function to set
	 * for this Merge operation.
	 */
	public void setMatchFunctions(ArrayList<LQExprNode> matchFunctions)
	{
		matchFuncs = matchFunctions;
	}
	
	/**
	 * Gets the match functions specified for this Merge.
	 * @return The match functions.
	 */
	public ArrayList<LQExprNode> getMatchFunctions()
	{
		return matchFuncs;
	}
	
	/**
	 * Matches by the text of toString rather than by identity, so an equal expression built
	 * separately is found. Returns null when none matches; matchFuncs must have been set, or this
	 * throws.
	 */
	public LQExprNode findMatchFunction(LQExprNode func)
	{
		String funcStr = func.toString();
		
		for (int i=0; i<matchFuncs.size(); i++) {
			LQExprNode en = matchFuncs.get(i);
			if (en.toString().equals(funcStr)) {
				return en;
			}
		}
		
		return null;
	}
	
	/**
	 * Set the WHERE condition on the output of this merge operation. Not to be 
	 * confused with the ON condition for join operation. 
	 * @param c The WHERE condition.
	 */
	public void setFilterCondition(LQCondNode c)
	{
		whereCond = c;
	}
	
	public LQCondNode getFilterCondition()
	{
		return whereCond;
	}

	/*
	 * TODO add support
	 * @see unity.query.LQNode#generateSQL()
	 */
	public String generateSQL() {
		return "";
	}

	/**
	 * Sets the seleciton of all fields from the join output.
	 * @param allFields True if all fields of input relation should be passed by 
	 * this operator to its parents. Otherwise only specified fields are output.
	 */
	public void setOutputAllFields(boolean allFields)
	{
		outputAllFields = allFields;
	}

	/* (non-Javadoc)
	 * @see unity.query.LQNode#buildOperator(unity.operators.Operator[], unity.query.GlobalQuery)
	 */
	public Operator buildOperator(Operator[] children, GlobalQuery gq)
	throws SQLException
	{	
		// offset of the right child's attributes in the joined relation
		int q2Offset = children[0].getOutputRelation().getNumAttributes();
		
		// With no ON condition the join type is switched before the join is built, so the parent
		// builds a condition-free join; otherwise the condition is checked against both subqueries
		// first.
		if(conditionRoot == null)
			joinType = NESTEDLOOPJOIN;
		else
			conditionRoot.validateMerge(leftSubquery, rightSubquery);
		
		// The join operator must exist before the match functions are built, since they are
		// evaluated against its output relation.
		Operator joinOp = super.buildOperator(children, gq);
		Relation joinOutputRelation = joinOp.getOutputRelation();
		Relation leftRelation = leftSubquery.getLogicalQueryTree().getRoot().getOutputRelation();
		Relation rightRelation = rightSubquery.getLogicalQueryTree().getRoot().getOutputRelation();
	
		//build the match function operations
		Expression funcs[] = null;
		Relation matchFuncRelation = null;
		
		if(matchFuncs != null){
			funcs = new Expression[matchFuncs.size()];
			Attribute[] attrs = new Attribute[matchFuncs.size()];
		
			for (int i=0; i<matchFuncs.size(); i++)
			{
				LQExprNode en = matchFuncs.get(i);

				//make sure all expressions are valid for a merge 
				ArrayList<LQExprNode> exprNodes = getAllExprNodes(en);
				// Every expression leaf in a match function is checked against the left and right
				// subquery relations, using the right offset, before anything is built.
				for(int j=0; j<exprNodes.size(); j++)
					LQCondNode.validateExpression(exprNodes.get(j), leftRelation, rightRelation, q2Offset, null);
				
				//build the function expression
				Attribute outputAttribute = new Attribute();
				// buildExpression fills outputAttribute, which becomes the matching column of the
				// match function relation, in list order.
				funcs[i] = en.buildExpression(joinOutputRelation, outputAttribute, gq);

				attrs[i] = outputAttribute;
			}
			matchFuncRelation = new Relation(attrs);
		}
		
		// When no match functions are set, funcs and matchFuncRelation stay null and are passed on
		// as null.
		MatchPredicate pred = new MatchPredicate(funcs);
		outputRelation = pred.generateOutputRelation(joinOutputRelation, outputAllFields, matchFuncRelation);
		MatchOperator matchOp = new MatchOperator(joinOp, pred);
		matchOp.setOutputRelation(outputRelation);
	
		//build the selection operation for the global post-merge WHERE condition
		if (whereCond != null) {
			//validate the Merge where condition
			whereCond.validateFilter(leftSubquery, rightSubquery, outputRelation);
			
			SelectionPredicate predicate = whereCond.buildSelectionPredicate(outputRelation, gq);
			Selection filterOp = new Selection(matchOp, predicate);
			filterOp.setOutputRelation(outputRelation);
			return filterOp;
		}
		else			return matchOp;
	}
	
	public String toString()
	{
		//TODO: add remaining sql 
		StringBuffer buf = new StringBuffer(1000);
		String conditionString = "";
		
		if( conditionRoot != null )
			conditionString = conditionRoot.generateSQL();
		
		buf.append("MERGE:    " + conditionString + " EXTRACT ");
		
		if (outputAllFields) buf.append("ALL ");
		
		if (matchFuncs != null) {
			// With an empty list nothing is printed after EXTRACT; only a null list prints
			// "(none)".
			if(matchFuncs.size() > 0)
				buf.append(matchFuncs.get(0).generateSQL());
		
			for (int i=1; i<matchFuncs.size(); i++)
			{
				LQExprNode en = matchFuncs.get(i);
				buf.append(", " + en.generateSQL());
			}
		} else buf.append(" (none) ");
		
		if (whereCond != null) {
			buf.append(" WHERE " + whereCond.generateSQL());
		}
		
		return buf.toString();
	}
	
	public static boolean isMatchFunction(String fn) {
		// Built-in names are accepted case-insensitively without a class lookup.
		if (fn.equalsIgnoreCase("CHOOSE") ||
			fn.equalsIgnoreCase("CHOOSENN") ||
			fn.equalsIgnoreCase("GROUPREF") ||
			fn.equalsIgnoreCase("MAXREF") ||
			fn.equalsIgnoreCase("MINREF") ||
			fn.equalsIgnoreCase("MAX") ||
			fn.equalsIgnoreCase("MIN") ||
			fn.equalsIgnoreCase("AVG") ||
			fn.equalsIgnoreCase("SUM"))
			return true;
		
		// Any other name counts only if a class named "M_" plus the formatted name exists and is a
		// MatchFunction subclass.
		String className = "M_" + LQExprNode.formatFunctionName(fn);
		Class clazz = LQExprNode.findClass(className);
		
		if (clazz != null) {
			try {
				clazz.asSubclass(MatchFunction.class);
			}catch (ClassCastException cce) {
				return false;
			}
		}
		
		if (clazz != null) return true;
		else return false;
	}
}
