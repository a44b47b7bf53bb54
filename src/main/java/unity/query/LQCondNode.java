package unity.query;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Stack;

import unity.annotation.AnnotatedSourceField;
import unity.functions.ConstantValue;
import unity.functions.Expression;
import unity.operators.Operator;
import unity.predicates.And;
import unity.predicates.Equal;
import unity.predicates.EquiJoinPredicate;
import unity.predicates.Greater;
import unity.predicates.GreaterEqual;
import unity.predicates.In;
import unity.predicates.Is;
import unity.predicates.Less;
import unity.predicates.LessEqual;
import unity.predicates.Like;
import unity.predicates.Not;
import unity.predicates.NotEqual;
import unity.predicates.Or;
import unity.predicates.Predicate;
import unity.predicates.SelectionExprPredicate;
import unity.predicates.SelectionPredicate;
import unity.predicates.XOr;
import unity.relational.Attribute;
import unity.relational.Relation;

/**
 * A logical query tree node for boolean conditions.
 *
 */
public class LQCondNode extends LQNode implements Cloneable
{

    private static final long serialVersionUID = 1L;

	/*============================================================================
	| PUBLIC METHODS
	=============================================================================*/

	/**
	 Returns the type of this node.
	 @return the node's type value
	 */
	public int getType()
		{
		return type;
		}

	/**
	 Generates a SQL statement representation of the clause.
     @return A String containing this part of the SQL statement.
	 */
    public String generateSQL()
    	{
        String result = "";
		// for this node type, return the child's text without its enclosing delimiters
		if (getType() == NPFUNCTION)
			{
			String text = getChild(1).getContent().toString();
			// Only the first and last characters are dropped, so the text is assumed to be wrapped
			// in one delimiter on each side. A text shorter than two characters makes substring
			// throw.
			return text.substring(1, text.length() - 1);
			}	// if

		boolean paren = false;
			 
        // put parens around AND and OR conditions
        if (type == AND || type == OR)
        	{
            paren = true;
			result += "(";
        	}	// if
       
        if (getChild(0) != null)
            result += getChild(0).generateSQL();

        // get the operator
		result += " " + (type == IDENTIFIER ?  ((GQFieldRef)getContent()).getLocalName() : getContent());

        if (getChild(1) != null)
			result += " " + getChild(1).generateSQL();

		if (paren)
			result += ")";

		return result;
		}

	public String toString()
		{
		return "CONDITION: " + generateSQL();
		}

	/**
	 A conditional node has no operator
	 */
    public Operator buildOperator(Operator[] children, GlobalQuery gq)
        {
        return null;
        }

    /**
     A selection predicate representing this node's condition.
    */
    public SelectionPredicate buildSelectionPredicate(Relation inputRel, GlobalQuery gq)
		throws SQLException
        {
		return buildSelPredicate(this, inputRel, gq);
        }

    /** recursive helper method */
    private SelectionPredicate buildSelPredicate(LQCondNode root, Relation inputRel, GlobalQuery gq)
    	throws SQLException
		{
		SelectionPredicate pred = null;

		if (root == null)
            return null;

		int nodeType = root.getType();
		String nodeContent = (String)root.getContent();

		if (nodeType == COMPARISON_OP)
			{
            Predicate p = null;
            if (nodeContent.equals("="))
                p = new Equal();
            else if (nodeContent.equals("<="))
                p = new LessEqual();
            else if (nodeContent.equals(">="))
                p = new GreaterEqual();
            else if (nodeContent.equals(">"))
                p = new Greater();
            else if (nodeContent.equals("<"))
                p = new Less();
            else if (nodeContent.equals("!=") || nodeContent.equals("<>"))
                p = new NotEqual();
			else if (nodeContent.equalsIgnoreCase("LIKE"))
			    p = new Like(false); 		
			else if (nodeContent.equalsIgnoreCase("NOT LIKE"))
				p = new Like(true);
			else if (nodeContent.equalsIgnoreCase("IN"))
				p = new In(false);
			else if( nodeContent.equalsIgnoreCase("NOT IN"))
				p = new In(true);
			else if (nodeContent.equalsIgnoreCase("IS")) {
				// The IS target is read from the right child's text, so "IS NOT NULL" sets both
				// isNot and the NULL branch.
				String tmp = root.getChild(1).toString().toUpperCase();
				boolean isNot = (tmp.indexOf("NOT") >= 0);
				boolean isTrue;
				if (tmp.indexOf("NULL") >= 0) {
					p = new Is(isNot);
				} else {
					// IS TRUE / IS FALSE become a comparison with 1 or 0
					p = new Equal();
					isTrue = (tmp.indexOf("TRUE") >= 0);
					// Example: "IS NOT TRUE" gives isTrue=true and isNot=true, so value=false and
					// the right side becomes the constant 0.
					boolean value = isTrue ^ isNot;
					if (value)
						root.getChild(1).setContent(new Integer(1));
					else
						root.getChild(1).setContent(new Integer(0));
					// The right child is rewritten in place as a type 104 node. Later SQL
					// generation from this tree shows the 1 or 0, not TRUE or FALSE.
					root.getChild(1).setType(INTEGER);
				}
			}
            Attribute leftAttr = new Attribute();
            Attribute rightAttr = new Attribute();
            
            Expression leftChild = ((LQExprNode)root.getChild(0)).buildExpression(inputRel, leftAttr, gq);
            Expression rightChild = ((LQExprNode)root.getChild(1)).buildExpression(inputRel, rightAttr, gq);
			// A constant takes the other side's return type, so a literal compares in the column's
			// type. If both sides are constants, each takes the other's type in turn.
			if((leftChild instanceof ConstantValue) || (rightChild instanceof ConstantValue)) {
				if(leftChild instanceof ConstantValue)
					((ConstantValue)leftChild).changeType(rightChild.getReturnType());
				if(rightChild instanceof ConstantValue)
					((ConstantValue)rightChild).changeType(leftChild.getReturnType());
			}
            SelectionExprPredicate exprPred = new SelectionExprPredicate(leftChild, rightChild, p);

			return exprPred;
			}

		if (nodeType == NOT)
			return new Not(buildSelPredicate((LQCondNode)root.getChild(0), inputRel, gq));

		if (nodeType == OR)
			return new Or(buildSelPredicate((LQCondNode)root.getChild(0), inputRel, gq),
				buildSelPredicate((LQCondNode)root.getChild(1), inputRel, gq));

		if (nodeType == AND)
			return new And(buildSelPredicate((LQCondNode)root.getChild(0), inputRel, gq),
				buildSelPredicate((LQCondNode)root.getChild(1), inputRel, gq));
		
		if (nodeType == XOR)
			return new XOr(buildSelPredicate((LQCondNode)root.getChild(0), inputRel, gq),
				buildSelPredicate((LQCondNode)root.getChild(1), inputRel, gq));
		
		// Any other node type yields null, and a null child under Not, Or, And or XOr is passed on
		// as a null operand.
		return pred;
		}

	/**
	 * Returns whether this condition has or contains an expression.
	 */
	public boolean hasExpression()
		{
		Stack<LQNode> nodes = new Stack<LQNode>();
		nodes.push(this);

        while (!nodes.isEmpty())
        	{
            LQNode n = nodes.pop();
			int type = n.getType();
            // Types 120 and 126 count as expressions. The search is depth first over every
            // descendant and stops at the first match.
            if (type == EXPRESSION || type == ARITHMETICFUNCTION)
            	return true;
			for (int i = 0; i < n.getNumChildren(); i++)
            	nodes.push(n.getChild(i));
        	}	// while
        	
		return false;
		}

        
	/**
	 Collects the join fields of the left and right relations from the condition.
     Returns whether any of the compared operands is an expression.
	 */
    private static boolean getJoinFields(LQCondNode root, ArrayList<GQFieldRef> leftFields,
		ArrayList<GQFieldRef> rightFields, Relation leftRelation, Relation rightRelation)
        	throws SQLException
		{
		int type = root.getType();
		boolean hasExpr = false;

        // do we have a basic comparison operator?
        if (type == COMPARISON_OP && ((String)root.content).equals("="))
        	{
			// either side of the equal could be an expression node
			Object obj = root.getChild(0).getContent();

			// A null left content means the left operand is taken to be a node with a relation
			// reference. A null placeholder on that side keeps leftFields and rightFields the same
			// length.
			if (obj == null)
				{
				if (root.getChild(0).getReference() == leftRelation)
					{
					leftFields.add(null);	// placeholder
					rightFields.add((GQFieldRef)root.getChild(1).getContent());
					}	// if
				else
					{
					rightFields.add(null);	// placeholder
					leftFields.add((GQFieldRef)root.getChild(1).getContent());
					}	// else
				}
			else
				{
				// Field refs found inside either operand are sorted by which relation resolves
				// them. A side is flagged as an expression only when its content is not a field
				// ref.
				hasExpr = getExpJoinFields((LQExprNode)root.getChild(0), leftFields, rightFields, leftRelation, rightRelation) || hasExpr;
				hasExpr = getExpJoinFields((LQExprNode)root.getChild(1), leftFields, rightFields, leftRelation, rightRelation) || hasExpr;
				}
        	}	// if
		else if (type == AND)
			{
			// AND the left and right sides
			hasExpr = getJoinFields((LQCondNode)root.getChild(0), leftFields, rightFields, leftRelation, rightRelation)
				|| hasExpr;
            hasExpr = getJoinFields((LQCondNode)root.getChild(1), leftFields, rightFields, leftRelation, rightRelation)
				|| hasExpr;
			}
		else
			throw new SQLException("Join building error in getJoinFields().");

		return hasExpr;
		}

	/**
	 * Get a join field from inside an expression.
	 */
	private static boolean getExpJoinFields(LQExprNode node, ArrayList<GQFieldRef> leftFields,
		ArrayList<GQFieldRef> rightFields, Relation leftRelation, Relation rightRelation)
			throws SQLException
		{
		boolean result;

		Object obj = node.getContent();
		if (obj instanceof GQFieldRef)
			{
			GQFieldRef fref = (GQFieldRef)obj;
			if (leftRelation.getAttributeIndex(fref) != -1)
				leftFields.add(fref);
			else if (rightRelation.getAttributeIndex(fref) != -1)
				rightFields.add(fref);
			else
				throw new SQLException("Error building join predicate.  Cannot find field: " +
					fref.getLocalName());
			result = false;
			}	// if
		else
			{
			// hasExpr is discarded in these recursive calls, since any non-field node already
			// makes the result true.
			if (node.getChild(0) != null)
				getExpJoinFields((LQExprNode)node.getChild(0), leftFields, rightFields,
					leftRelation, rightRelation);
			if (node.getChild(1) != null)
				getExpJoinFields((LQExprNode)node.getChild(1), leftFields, rightFields,
					leftRelation, rightRelation);
			result = true;
			}	// else

		return result;
		}

	/**
	 * Build an equi-join predicate using the left and right hand operands and
	 * the join node with which to make the join, and the global query
	 * 
	 * @param children The child operators
	 * @param opNode The LQJoinNode whose join predicate we collect
	 * @param gq The global query
	 */
	public EquiJoinPredicate buildJoinPredicate(Operator[] children, LQJoinNode opNode, GlobalQuery gq) throws SQLException {
		EquiJoinPredicate predicate = null;
		ArrayList<GQFieldRef> leftFields = new ArrayList<GQFieldRef>();
		ArrayList<GQFieldRef> rightFields = new ArrayList<GQFieldRef>();
	
		Relation leftRelation = opNode.getChild(0).getOutputRelation();
		Relation rightRelation = opNode.getChild(1).getOutputRelation();
	
		//walks through the join condition and collects a set of the join fields
		//from either side of the descendant nodes.
		boolean hasExpr = getJoinFields(this, leftFields, rightFields, leftRelation, rightRelation);
	
		int[] leftFieldIndex  = new int[leftFields.size()];
		int[] rightFieldIndex = new int[rightFields.size()];
		opNode.setLeftFields(leftFields);
		opNode.setRightFields(rightFields);
		//determines key type, selects between integer and string keys,
		//using object keys when too many join fields are present.
		int keyType = 0;
		if (leftFields.size() <= 1 && rightFields.size() <= 1) {
			// With both lists of size at most one, get(0) throws if getJoinFields added no field
			// at all.
			Object lfld = leftFields.get(0);
			Object rfld = rightFields.get(0);
			keyType = EquiJoinPredicate.STRING_KEY;
			// A null placeholder or a non-field entry forces string keys. Integer keys are used
			// only when both fields are known and both numeric.
			if (lfld == null || rfld == null || !(lfld instanceof GQFieldRef) || !(rfld instanceof GQFieldRef)) {
				keyType = EquiJoinPredicate.STRING_KEY;
	        } else {
				GQFieldRef lfldref = (GQFieldRef)lfld;
				GQFieldRef rfldref = (GQFieldRef)rfld;
	
				AnnotatedSourceField leftField = lfldref.getField();
				AnnotatedSourceField rightField = rfldref.getField();
				if (leftField == null || rightField == null) {
					// String join if either is null.
				} else if (Attribute.isNumberType(leftField.getDataType()) && Attribute.isNumberType(rightField.getDataType())) {
					keyType = EquiJoinPredicate.INT_KEY;
				}
	        }
		} else {
			// Two or more join fields on either side always use object keys.
			keyType = EquiJoinPredicate.OBJECT_KEY;
		}
	
		for (int i=0; i<leftFields.size(); i++)
			leftFieldIndex[i] = leftRelation.getAttributeIndex(leftFields.get(i));
		for (int i=0; i<rightFields.size(); i++)
			rightFieldIndex[i] = rightRelation.getAttributeIndex(rightFields.get(i));
	
		// Plain index-based joining is used only for simple field-to-field equalities. Otherwise
		// the whole join condition is rebuilt as expression pairs against each input relation.
		if(!opNode.isComplexJoin && !hasExpr) {
			predicate = new EquiJoinPredicate(leftFieldIndex, rightFieldIndex, keyType);
		} else {
			ArrayList<Expression> leftExps = new ArrayList<Expression>();
			ArrayList<Expression> rightExps = new ArrayList<Expression>();
			buildComplexJoinPred(opNode.getCondition(), leftExps, rightExps, leftRelation, rightRelation, gq, leftFields);
			predicate = new EquiJoinPredicate(leftExps, rightExps);
		}
	
		return predicate;
	}

	/**
	 * Walks an AND tree of comparisons and appends one left and one right expression per term, so
	 * both lists stay aligned by position.
	 */
	public void buildComplexJoinPred(LQCondNode cond, ArrayList<Expression> leftExps, ArrayList<Expression> rightExps,
						Relation leftRel, Relation rightRel, GlobalQuery gq, ArrayList<GQFieldRef> leftFields) throws SQLException {

		if(cond.getType() == AND) {
			buildComplexJoinPred((LQCondNode)cond.getChild(0), leftExps, rightExps, leftRel, rightRel, gq, leftFields);
			buildComplexJoinPred((LQCondNode)cond.getChild(1), leftExps, rightExps, leftRel, rightRel, gq, leftFields);
		} else {
			Attribute leftAttr = new Attribute();
			Attribute rightAttr = new Attribute();
			Expression leftChild, rightChild;
			// The operand whose first field ref belongs to leftFields is built against the left
			// relation. If it is not, the operands are swapped so that leftExps always holds
			// left-relation expressions.
			if(isLeftExpr(cond.getChild(0),leftFields)) {
				leftChild = ((LQExprNode)cond.getChild(0)).buildExpression(leftRel, leftAttr, gq);
				rightChild = ((LQExprNode)cond.getChild(1)).buildExpression(rightRel, rightAttr, gq);
			} else {
				leftChild = ((LQExprNode)cond.getChild(1)).buildExpression(leftRel, leftAttr, gq);
				rightChild = ((LQExprNode)cond.getChild(0)).buildExpression(rightRel, rightAttr, gq);
			}
			if((leftChild instanceof ConstantValue) || (rightChild instanceof ConstantValue)) {
				if(leftChild instanceof ConstantValue)
					((ConstantValue)leftChild).changeType(rightChild.getReturnType());
				if(rightChild instanceof ConstantValue)
					((ConstantValue)rightChild).changeType(leftChild.getReturnType());
			}
			leftExps.add(leftChild);
			rightExps.add(rightChild);
		}
	}
	
	private boolean isLeftExpr(LQNode node, ArrayList<GQFieldRef> leftFields) {
		Stack<LQNode> stack = new Stack<LQNode>();
		stack.push(node);
		LQNode curr;
		while (!stack.isEmpty()) {
			curr = stack.pop();
			// Only the first field ref found decides, so an operand that mixes fields from both
			// sides is judged by that one field alone.
			if(curr.getContent() instanceof GQFieldRef)
				return leftFields.contains((GQFieldRef)curr.getContent());
			for(int i =0; i < curr.getNumChildren(); i ++)
				stack.push(curr.getChild(i));
		}
		return false;
	}
	
	/**
	 Get the selectivity of this condition (which is assumed to be a single term).
	 */
	public double getSelectivity()
		{
		double selectivity = 1.0;
		if (this.type == COMPARISON_OP)
			{
			LQNode lchild = children.get(0);
			// Only a plain field on the left side has statistics. Any other left operand keeps the
			// neutral selectivity of 1.0.
			if (lchild.getType() != IDENTIFIER)
				return selectivity;
						
			// Get left-hand field				
			GQFieldRef fref = (GQFieldRef)children.get(0).getContent();
			// Get statistics for that column; a reference with no source field has none
			int numDistinct = (fref.getField() == null) ? 0 : fref.getField().getNumDistinctValues();
			
			// With no distinct count the condition is treated as not filtering at all, which also
			// avoids dividing by zero.
			if (numDistinct == 0)
				{
				selectivity = 1.0;	
				}
			else if (content.equals("="))
				{
				// Example: a column with 50 distinct values gives 1/50 = 0.02 for "=" and 0.98 for
				// "!=". A "<>" operator falls through to 0.33.
				selectivity = 1.0 / numDistinct;
				}
			else if (content.equals("!="))
				{
				selectivity = 1.0 - 1.0 / numDistinct;
				}				
			else if (content.equals("<") || content.equals("<=") || 
			         content.equals(">") || content.equals(">="))
				{
				try
					{
					int constVal = Integer.parseInt( (String) children.get(1).getContent());
					if (content.equals("<") || content.equals("<="))
						selectivity = 1.0 * constVal / numDistinct;
					else
						selectivity = 1 - 1.0 * constVal / numDistinct;
					selectivity = Math.min(1.0, Math.max(0.0, selectivity));
					}
				catch (Exception e)
					{
					// A right side that is not an integer string (parse error or class cast) falls
					// back to a fixed guess of 0.33.
					selectivity = 0.33;
					}						 
				}
			else
				{
				// LIKE, IS, RANGE QUERY, etc. are unknown selectivity for expressions.
				selectivity = 0.33;	
				}			 			
			}
		return selectivity;
		}
		
	/**
	 Return a copy of this node with copies of all its children.

	 @return an object copy of this part of the query tree.
	 */
	public Object clone()
		{
		try
			{
			LQCondNode lqcond = (LQCondNode)super.clone();
			if (children!=null) {
				lqcond.children = new ArrayList<LQNode>(children.size());
				for (int i=0; i<children.size(); i++) {
					// Children are cloned deeply, so the copy never shares child nodes with this
					// tree. Content and reference are still shared between the two.
					lqcond.children.add((LQNode)children.get(i).clone());
				}
			}
			else
				lqcond.children = null;
				
			lqcond.type = type;
			lqcond.content = content;
			lqcond.reference = reference;

			return lqcond;
			}
		catch (Exception e)
			{
			System.out.println(" exception while cloning " + e);
			// If cloning fails, the exception is printed and null is returned, so callers must
			// handle a null copy.
			return null;
			}
		}

	/** 
	 Get all the attributes that are used in the condition, and make sure
	 that they all exist in the output relations of the two subqueries
	 @param leftSQ the left subquery
	 @param rightSQ the right subquery
	 @exception SQLException if an attribute is not found
	 */
	public void validateMerge(SubQuery leftSQ, SubQuery rightSQ) throws SQLException
	{		
		// Right-relation attributes are numbered after all left attributes. For example, with 5
		// left columns, right column 2 has merged index 7.
		int query2Offset = leftSQ.getLogicalQueryTree().getRoot().getOutputRelation().getNumAttributes();

		ArrayList<LQExprNode> exprNodes = getAllExprNodes(this);
		
		Relation leftRelation = leftSQ.getLogicalQueryTree().getRoot().getOutputRelation();
		Relation rightRelation = rightSQ.getLogicalQueryTree().getRoot().getOutputRelation();
		
		for(int i = 0; i < exprNodes.size(); i++) 
		{
			validateExpression(exprNodes.get(i), leftRelation, rightRelation, query2Offset, null);
		}	
	}

	public static void validateExpression(LQExprNode exprNode, Relation leftRelation, Relation rightRelation, 
											int query2Offset, Relation filterRelation) throws SQLException {
	    int index;
	    String exprText;
	
	    Object content = exprNode.getContent();
	    if(content instanceof GQFieldRef) {
			GQFieldRef gqfref = (GQFieldRef) content;
			Object ref2 = gqfref.getReference();
			// A field that refers to an expression node is resolved through that node's content
			// before lookup.
			if(ref2 != null && ref2 instanceof LQExprNode) {
			    content = ((LQExprNode)ref2).getContent();
			}
		
		    index = leftRelation.getAttributeIndex(content);
		    if(index == -1) {
		        index = rightRelation.getAttributeIndex(content);
		        if(index == -1)
		            throw new SQLException("Invalid attribute specified: " + content.toString());
		        index += query2Offset;
		    }
		    exprText = ((GQFieldRef) content).getName();
		} else {
		    if(exprNode.getContent() instanceof String)
			exprText = (String) exprNode.getContent();
		    else
			exprText = exprNode.getContent().toString();
	
		    index = getAttributeIndex(exprText, leftRelation, rightRelation, query2Offset, filterRelation);
		}
	
		if(index == -1)
		    throw new SQLException("Invalid attribute specified: " + exprText);
	
		// Merged index ranges: below the offset is left, up to 9999 is right, and 10000 and above
		// is the filter relation. This assumes that neither input has anywhere near 10000 columns.
		if (index < query2Offset)
		{
			//	simply change reference to the reference in the left query from the left relation
			exprNode.setContent(leftRelation.getAttribute(index).getReference());
			// When the attribute has no reference, the node points at the whole relation instead.
			if (exprNode.getContent() == null)
				exprNode.setReference(leftRelation);
		}
		else if (index < 10000)
		{
			// change reference to both the index and the reference in the right query from the right relation
			exprNode.setContent(rightRelation.getAttribute(index - query2Offset).getReference());
			if (exprNode.getContent() == null)
				exprNode.setReference(rightRelation);
		}
		else
		{
			// change the reference to the reference in the filter relation
			exprNode.setContent(filterRelation.getAttribute(index - 10000).getReference());
		}
	}

	/**
	 Get the index of an attribute by stripping it down and comparing it
	 to the names of the subqueries.
	 @param attrName the attribute name
	 @param leftRelation the left relation
	 @param rightRelation the right relation
	 @param query2Offset the index offset of the right relation's attributes
	 @param filterRelation the filter relation, or null
	 @return the index of the attribute
	 @exception SQLException if attribute is not found and does not have the correct format
	 */
	public static int getAttributeIndex(String attrName, Relation leftRelation, Relation rightRelation, 
											int query2Offset, Relation filterRelation) throws SQLException
	{
		int index = -1;
		
		attrName = attrName.toLowerCase();
				
		// test for q-number format
		if (attrName.matches("q\\d.c\\d*") || attrName.matches("q\\d.*"))
		{
			try
			{
				// real name or column number?
				if(attrName.matches("q\\d.c\\d*"))
				{
					// The column number is one-based after "qN.c". For example, "q2.c3" gives
					// index 2, which then has the offset added.
					index = Integer.parseInt(attrName.substring(4)) - 1;

					// Only the digit 2 selects the right relation. Every other digit after "q"
					// refers to the left relation.
					if (attrName.charAt(1) == '2')
					{
						// check for index out of range for relation 2
						if (index >= rightRelation.getNumAttributes() || index < 0)
							throw new SQLException("Invalid column number given for merge: " + attrName);
						index += query2Offset;
					}
					else
					{
						// check for index out of range for relation 1
						if (index >= leftRelation.getNumAttributes() || index < 0)
							throw new SQLException("Invalid column number given for merge: " + attrName);
					}
				}

				// have a real name
				else
				{
					String tmpAttrName = attrName.substring(3);

					if (attrName.charAt(1) == '2')
					{
						index = rightRelation.getAttributeIndexByName(tmpAttrName);
						// check for index out of range for relation 2
						if (index >= rightRelation.getNumAttributes() || index < 0)
							throw new SQLException("Invalid column name for relation 2 given for merge: " + attrName);
						index += query2Offset;
					}
					else
					{
						index = leftRelation.getAttributeIndexByName(tmpAttrName);
						// check for index out of range for relation 1
						if (index >= leftRelation.getNumAttributes() || index < 0)
							throw new SQLException("Invalid column name for relation 1 given for merge: " + attrName);
					}
				}
			}
			catch (Exception e)
			{
				// Range errors and number-format errors alike are rethrown as an SQLException
				// holding the original's text.
				throw new SQLException(e.toString());
			}
		}

		// simple name with no table reference
		else
		{
			// first look through table one
			int idx = leftRelation.getAttributeIndexByName(attrName);
			// A bare name is looked up on the left first, so a name present on both sides resolves
			// to the left relation.
			if (idx >= 0)
				return idx;
		
			// then look through table two
			idx = rightRelation.getAttributeIndexByName(attrName);
			if (idx >= 0)
				return idx + query2Offset;
				
			// then look through filter table if it is not null
			if (filterRelation != null)
				{
				idx = filterRelation.getAttributeIndexByName(attrName);
				if (idx >= 0)
				    return idx + 10000;	// flag this as a filter table attribute
				}	// if
		} 
	
		// Returns -1 when a bare name is found nowhere.
		return index;
	}

	/** 
	 Get all the attributes that are used in the filter, and make sure
	 that they all exist in the subqueries' or the output relation
	 @param leftSubquery the left subquery
	 @param rightSubquery the right subquery
	 @param outputRelation the filter relation
	 @exception SQLException if an attribute is not found
	 */
	public void validateFilter(SubQuery leftSubquery, SubQuery rightSubquery, Relation outputRelation) throws SQLException
	{		
		ArrayList<LQExprNode> exprNodes = getAllExprNodes(this);
		
		Relation leftRelation = leftSubquery.getLogicalQueryTree().getRoot().getOutputRelation();
		Relation rightRelation = rightSubquery.getLogicalQueryTree().getRoot().getOutputRelation();
		
		int query2Offset = leftSubquery.getLogicalQueryTree().getRoot().getOutputRelation().getNumAttributes();
		
		for(int i = 0; i < exprNodes.size(); i++) 
		{
			validateExpression(exprNodes.get(i), leftRelation, rightRelation, query2Offset, outputRelation);
		}
	}	
	
	public boolean isJoinCondition() throws SQLException{
		// A join condition here is exactly an equality between two plain field references.
		if (type == COMPARISON_OP && content.equals("=")){
			LQNode left  = getChild(0);
			LQNode right = getChild(1);
			if (left  instanceof LQExprNode && left.getContent()  instanceof GQFieldRef &&
				right instanceof LQExprNode && right.getContent() instanceof GQFieldRef )
				return true;
		}
		return false;
	}


	}	// LQCondNode
