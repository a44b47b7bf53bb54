package unity.query;

import java.sql.SQLException;

import unity.operators.MergeSort;
import unity.operators.Operator;
import unity.operators.SortEliminator;
import unity.predicates.SortComparator;
import unity.relational.Relation;

/**
 *
 * Represents a DUPELIM (duplicate elimination) step of the relational algebra query.
 */
public class LQDupElimNode extends LQNode {
    
    public LQDupElimNode() {
        super();
        type = DUPLICATE_ELIMINATION;
    }

    /*
      Return the distinct keyword only.
    */
    public String generateSQL() {
        return "DISTINCT";
    }

    public String toString() {
        return generateSQL();
    }

    /**
     * The input is sorted ascending on every attribute so that equal tuples end up next to each
     * other, and SortEliminator then drops the repeats. The output relation copies the child's,
     * because removing duplicates leaves the columns unchanged.
     */
    public Operator buildOperator(Operator[] children, GlobalQuery gq) throws SQLException {
        // Link up the sort algorithms
        outputRelation = new Relation(children[0].getOutputRelation());

        // Sort ascending on every attribute
        boolean[] ascDesc = new boolean[outputRelation.getNumAttributes()];
        int[] attrLocs = new int[outputRelation.getNumAttributes()];
        for (int i=0; i<outputRelation.getNumAttributes(); i++)  {
            attrLocs[i] = i;
            ascDesc[i] = true;
        }
        
        SortComparator sorter = new SortComparator(attrLocs, ascDesc);
        int bfr = 2;
        // sort the input, buffer size is the estimated number of input tuples
        int numInputTuples = this.getChild(0).numTuples();
        // The buffer size is the child's estimate with no lower bound, so an estimate of 0 gives a
        // buffer size of 0.
        int bsize = numInputTuples;
        MergeSort mergeSortOp = new MergeSort(children[0],bsize,bfr,sorter);
        return new SortEliminator(mergeSortOp, sorter);
    }

    public int numTuples() {
        // It's possible that all rows will be distinct, or all will the same.
        // The conservative aproach is to keep the estimate as is.
        return children.get(0).numTuples();
    }
    
    public int tupleSize() {
        // The same as the child
        if (this.getNumChildren() == 1)
            return children.get(0).tupleSize();
        else
            return 0;
    }
}
