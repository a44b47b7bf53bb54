package unity.query;

import java.io.Serializable;
import java.util.ArrayList;

import unity.operators.Operator;
import unity.util.StringFunc;

/**
 * The logical query tree handles the the logical (non-executable)
 * graph representation of the query.
 */
public class LQTree implements LQTreeConstants, Serializable
{
	private static final long serialVersionUID = 1L;

	private LQNode lqtroot;
	private ArrayList<LQJoinNode> joinList;
	public LQTree (LQNode root)
	{
		lqtroot = root;
		// Starts with an empty join list, never null.
		joinList = new ArrayList<LQJoinNode>();
	}
	/**
	 * Returns the root of this tree.
	 */
	public LQNode getRoot() 
	{
		return lqtroot;
	}
	/**
	 * Returns the list of join nodes in the tree.
	 */
	public ArrayList<LQJoinNode> getJoinList()
	{
		return joinList;
	}
	/**
	 * Sets the list of join nodes in the tree.
	 */
	public void setJoinList(ArrayList<LQJoinNode> a)
	{
		joinList = a;
	}
	/** Sets the root of this tree. */
	public void setRoot (LQNode newRoot) 
	{
		lqtroot = newRoot;
	}


	/**
	 * Prints a logical query tree node and it's progress tree
	 * attached to it.
	 */
	public static void printProgressTree (LQNode root)
	{
		// Starts at depth 1, so the root is indented 4 spaces.
		printPTree (root, 1);
	}

	/** 
	 * Prints an LQ progress tree recursively.
	 * Nodes without operators are skipped along with their children.
	 */
	public static void printPTree (	LQNode root,
									int depth)
	{
		// Get the operator associated with this node.
		Operator op = root.getOperator();
		// A node without an operator is not printed, and none of its children are visited.
		if (op != null)
		{
			// get estimated and actual outputs...
			int sizeEst=root.numTuples();
			int tupOutput = root.getOperator().getTuplesOutput();
			int perc=0;
			if (sizeEst>0) {
				// Integer percent: 250 output of an estimated 1000 prints 25%. It goes past 100
				// when the estimate is low, and 100*tupOutput exceeds the int range above
				// 21,474,836 tuples.
				perc=(100*tupOutput)/sizeEst;
			}
			//
			System.out.println(	StringFunc.spaces(depth*4) + root.toString() +
								" Progress: "+tupOutput+" / "+sizeEst+" ("+perc+"%)");
			
			int newDepth = depth;
			// Indentation grows only below nodes with more than one child, so chains of unary
			// nodes line up.
			if (root.getNumChildren() > 1)
				newDepth++;

			for (int i=0; i < root.getNumChildren(); i++)
				printPTree(root.getChild(i), newDepth);
		}
	}

	/**
	 * Prints a logical query tree node and it's children recursively.
	 */
	public void print()
	{
		printTree(lqtroot, 0);
	}

	/** 
	 * Prints a tree recursively.
	 */
	public static void printTree (	LQNode root,
									int depth)
	{
		System.out.println(	StringFunc.spaces(depth*4) + root.toString() );

		int newDepth = depth;

			// Every level is indented 4 more spaces than its parent.
			newDepth++;

		for (int i=0; i < root.getNumChildren(); i++)
			printTree(root.getChild(i), newDepth);
	}


	public static void printTree (	LQNode root,
									int depth,StringBuffer buf)
	{
		buf.append(StringFunc.spaces(depth*4) + root.toString() );
		buf.append("\n");

		int newDepth = depth;
			newDepth++;

		for (int i=0; i < root.getNumChildren(); i++)
			printTree(root.getChild(i), newDepth, buf);
	}
	
	@Override
	public String toString() 
	{
		StringBuffer buf = new StringBuffer (100);
		printTree (	lqtroot,
					0,
					buf );
		return buf.toString();
	}
	/** link is setup top to bottom with children. However, bottom-up, we still needs our parent
	 * references setup. This method does this job.
	 */
	public static void validateTree(LQNode root) 
	{
		// Sets the parent of every descendant from the top down; rerun it after the tree is
		// restructured. A null root does nothing.
		if (root==null) {
			return;
		}
		for (int i=0; i < root.getNumChildren(); i++) {
			LQNode n=root.getChild(i);
			n.parent=root;
			validateTree(n);
		}
	}
}
