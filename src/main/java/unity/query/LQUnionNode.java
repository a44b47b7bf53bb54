package unity.query;

import java.sql.SQLException;

import unity.functions.Expression;
import unity.operators.AppendOp;
import unity.operators.MergeSort;
import unity.operators.Operator;
import unity.operators.Projection;
import unity.operators.SortSetOp;
import unity.predicates.SortComparator;
import unity.relational.Relation;

/**
 * LQUnionNode encapsulates information to link the left and right
 * near-root union query trees together.  When duplicates are kept an
 * append operator is used; otherwise both sides are sorted and merged.
 */
public class LQUnionNode extends LQNode   
{
	//+========+
	//| Method |
	//+========+
	public LQUnionNode(boolean duplicates)
	{
		// true appends both sides as they are; false sorts both sides and merges them to remove
		// duplicates.
		keepDuplicates = duplicates;
		type=unity.query.LQTreeConstants.UNION;
	}

	public String generateSQL() 
	{
		return "";
	}

	public Operator buildOperator (Operator []children,GlobalQuery gq) throws SQLException
	{
		// This path checks no schemas and leaves outputRelation unset.
		if (keepDuplicates)
			return new AppendOp(children[0],children[1]);
		
		// otherwise, perform sorting
		else
		{
			// check for union compatibility
			Relation leftRelation=children[0].getOutputRelation();
			Relation rightRelation=children[1].getOutputRelation();
			
			Expression []leftExpr = new Expression[leftRelation.getNumAttributes()];
			Expression []rightExpr = new Expression[rightRelation.getNumAttributes()];
			boolean []typeConvert= new boolean[2];
			// Fills leftExpr and rightExpr, and sets typeConvert[0] and typeConvert[1] when that
			// side needs a converting projection.
			outputRelation=Relation.unionCompatible(leftRelation,rightRelation,leftExpr,rightExpr,typeConvert);
			// check if we need to build projection on left and right...
			// This operation is used to type convert any incompatible types
			if (typeConvert[0])
				children[0]=new Projection(children[0],leftExpr,leftRelation);

			if (typeConvert[1])
				children[1]=new Projection(children[1],rightExpr,rightRelation);
			
			// always compare all attributes
			boolean []ascDesc=new boolean[outputRelation.getNumAttributes()];
			int []locs=new int[ascDesc.length];

			// Every column is ascending and in its own position, so equal rows end up next to each
			// other for SortSetOp.
			for (int i=0; i < ascDesc.length; i++) 
			{
				ascDesc[i]=true;
				locs[i]=i;
			}
			SortComparator sorter=new SortComparator(locs,ascDesc);
			//
			// for mergesort we provide 2 buffers
			int bfr=2;
			// left side input buffer recommendations, based on left side
			int numInputTuples=getChild(0).numTuples();
			// The left buffer has a floor of MINIMUM_JOIN_BUFFER_SIZE: an estimate of 200 becomes
			// 1000, while 5000 stays 5000.
			if (numInputTuples<MINIMUM_JOIN_BUFFER_SIZE) numInputTuples=MINIMUM_JOIN_BUFFER_SIZE;
			int bsize=numInputTuples;
			MergeSort mergeSortOpLeft=new MergeSort(children[0],bsize,bfr,sorter);
			// right side
			bsize=(getChild(1)).numTuples();
			// The right side uses its raw estimate with no floor.
			MergeSort mergeSortOpRight=new MergeSort(children[1],bsize,bfr,sorter);
			// create union operator
			Operator unionOp=new SortSetOp(new Operator[] {mergeSortOpLeft,mergeSortOpRight},
							sorter,outputRelation,unity.query.LQTreeConstants.UNION);
			// The union operator is not recorded with setOperator.
			return unionOp;
		}
	}
	public String toString() {

		StringBuffer buf=new StringBuffer(50);
		buf.append("UNION    ");
		return buf.toString();
	 }

	private boolean keepDuplicates;
}
