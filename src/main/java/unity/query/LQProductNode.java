package unity.query;

import java.util.BitSet;

import unity.operators.NestedLoopJoin;
import unity.operators.Operator;
import unity.relational.Relation;

/**
 * A join operation between two unrelated relations i.e. without any conditions 
 * (this is usually part of a series of joins in a query to a number of 
 * relations). 
 */
public class LQProductNode extends LQNode
{
	private boolean isReplaced;
	private BitSet leftTables;
	private BitSet rightTables;
	
	public LQProductNode()
	{
		super();
		type = CROSSPRODUCT;
		isReplaced = false;
	}
	
	/*
	 * TODO implement SQL generation for cross products
	 * 
	 * @see unity.query.LQNode#generateSQL()
	 */
	public String generateSQL()
	{
		return null;
	}
	
	public String toString()
	{
		return "CROSS-PRODUCT: ";
	}

	public Operator buildOperator(Operator[] children, GlobalQuery gq)
	{
		// The output is the left child's relation followed by the right child's, matching the
		// nested loop join's column order.
		outputRelation = new Relation(this.children.get(0).getOutputRelation());
		outputRelation.mergeRelation(this.children.get(1).getOutputRelation());

                int bufferSizeTuples = 50001;
		// Passes a null join condition, so every pair of rows is produced.
		return new NestedLoopJoin(children, null, bufferSizeTuples);
	}
	
	public int numTuples()
	{
		return (int) (1.0 * children.get(0).numTuples() * children.get(1).numTuples());
	}
	
	public int tupleSize()
	{
		return children.get(0).tupleSize() + children.get(1).tupleSize();
	}
	
	public void setLeftTables(BitSet left)
	{
		leftTables = left;
	}

	public void setRightTables(BitSet right)
	{
		rightTables = right;
	}

	public BitSet getLeftTables()
	{
		return leftTables;
	}

	public BitSet getRightTables()
	{
		return rightTables;
	}
	
	public boolean isReplaced()
	{
		return isReplaced;
	}	
	
	public void replace()
	{
		isReplaced = true;
	}
}
