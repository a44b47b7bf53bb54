/*
 * Logical plan node for a two-input join: it holds the join condition, an optional extra filter
 * condition, outer-join flags and several table bitsets, and turns itself into a physical join
 * operator. numTuples estimates the output size from the children's tuple counts and the condition
 * fields' distinct-value counts. Along the way it sets penaltyFactor and may swap the children and
 * the condition operands so the smaller input sits on the left. computeCost calls numTuples first,
 * so the penalty it uses comes from that same call. buildOperator chooses dynamic hash, early hash
 * (buffered or not), distributed or nested-loop execution from joinType and sizes memory from
 * memorySizeTuples.
 */
package unity.query;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.BitSet;

import unity.annotation.SourceField;
import unity.annotation.SourceTable;
import unity.jdbc.UnityDriver;
import unity.operators.BufferOperator;
import unity.operators.DistributedJoin;
import unity.operators.DynamicHashJoin;
import unity.operators.EarlyHashJoin;
import unity.operators.NestedLoopJoin;
import unity.operators.Operator;
import unity.operators.ResultSetScan;
import unity.predicates.EquiJoinPredicate;
import unity.relational.Relation;

public class LQJoinNode extends LQNode {

    private static final long serialVersionUID = 1L;
    /**
     * Root of the join condition. generateSQL, isComplex and getRequiredFields use it without a
     * null check, while buildOperator, toString and numTuples accept null and treat the join as a
     * cross product.
     */
    protected LQCondNode conditionRoot;
    /**
     * Set only by computeCost; it is 0.0 until that runs, unless copied by clone.
     */
    protected double cost;
    protected int numTuples;
    protected int tupleSize;
    /**
     * Set by numTuples to 10.0 when the two condition fields' tables have different parent
     * databases and 1.0 otherwise; it keeps its old value, initially 0.0, when numTuples returns
     * before that step.
     */
    protected double penaltyFactor;
    /**
     * Chooses the physical operator in buildOperator; a value matching none of its branches makes
     * buildOperator return null.
     */
    protected int joinType;
    /**
     * When true, the distributed join takes its database reference from the left child and delays
     * the left scan instead of the right one.
     */
    protected boolean swapChildren = false;
    protected boolean noDistributedJoin = false;
    protected int oneSideRelation;
    protected ArrayList<GQFieldRef> leftFields;
    protected ArrayList<GQFieldRef> rightFields;
    protected boolean isRightOuterJoin;
    protected boolean isLeftOuterJoin;

    /**
     * Table set for this join; requiredTables is a separate copy of its starting value, so later
     * addTES calls widen tes but not requiredTables.
     */
    protected BitSet tes;
    protected BitSet requiredTables;

    protected ArrayList<LQJoinNode> splitJoins;
    protected BitSet leftTables;
    protected BitSet rightTables;
    protected BitSet lCondTables;
    protected BitSet rCondTables;
    protected boolean isComplexJoin;
    protected LQSelNode selNode;
    protected BitSet belowTables;
    protected boolean mayConflict;
    protected LQCondNode filterCondition;

    public LQJoinNode() {
        type = JOIN;
        // early hash join (not buffered) by default
        joinType = EARLYHASHJOIN_NOBUFFER;
        isComplexJoin = false;
        mayConflict = false;
    }

    public void setLeftFields(ArrayList<GQFieldRef> fields) {
        leftFields = fields;
    }

    public void setRightFields(ArrayList<GQFieldRef> fields) {
        rightFields = fields;
    }

    public int getOneSideRelation() {
        return oneSideRelation;
    }

    public void setNoDistributedJoin(boolean noDistributed) {
        noDistributedJoin = noDistributed;
    }

    public boolean getNoDistributedJoin() {
        return noDistributedJoin;
    }

    public void setSwap() {
        swapChildren = true;
    }

    public void setJoinType(int jtype) {
        joinType = jtype;
    }

    public void setCondition(LQCondNode cond) {
        conditionRoot = cond;
    }

    public void setFilterCondition(LQCondNode cond) {
        filterCondition = cond;
    }

    public LQCondNode getCondition() {
        return conditionRoot;
    }

    public String generateSQL() {
        // The filter condition, if any, is joined to the main condition with AND, so both must
        // produce valid SQL predicates.
        String st = conditionRoot.generateSQL();
        if (filterCondition != null) {
            st += " AND " + filterCondition.generateSQL();
        }
        return st;
    }

    public String generateJoinSQL() {
        String joinType = " JOIN ";
        // Both outer flags together mean a full outer join; with neither set the result is a plain
        // inner JOIN.
        if (isLeftOuterJoin && isRightOuterJoin) {
            joinType = " FULL OUTER JOIN ";
        } else if (isLeftOuterJoin) {
            joinType = " LEFT OUTER JOIN ";
        } else if (isRightOuterJoin) {
            joinType = " RIGHT OUTER JOIN ";
        }
        return joinType;
    }

    /*
     * A 1:N join is never detected; every join is treated as M:N.
     */
    private boolean is1NJoin() {
        return false;
    }

    /**
     * Walks the AND tree and returns true as soon as one leaf comparison has exactly one field on
     * one side that is that relation's primary key. Fields not found in left are counted as
     * right-side fields. Example: for a.id = b.x with a.id in left and a key of leftRelation,
     * leftFields has size 1 and the result is true.
     */
    private boolean is1NJoinComplex(LQCondNode cond, ArrayList<SourceField> left, SourceTable leftRelation, SourceTable rightRelation) {
        if (cond.getType() == AND) {
            if (is1NJoinComplex((LQCondNode) cond.getChild(0), left, leftRelation, rightRelation)) {
                return true;
            } else if (is1NJoinComplex((LQCondNode) cond.getChild(1), left, leftRelation, rightRelation)) {
                return true;
            }
        } else {
            ArrayList<SourceField> fields = new ArrayList<SourceField>();
            findFieldRefs(cond, fields);
            ArrayList<SourceField> leftFields = new ArrayList<SourceField>();
            ArrayList<SourceField> rightFields = new ArrayList<SourceField>();
            for (int i = 0; i < fields.size(); i++) {
                if (left.contains(fields.get(i))) {
                    leftFields.add(fields.get(i));
                } else {
                    rightFields.add(fields.get(i));
                }
            }
            if ((leftFields.size() == 1) && (leftRelation.isPrimaryKey(leftFields))) {
                return true;
            } else if ((rightFields.size() == 1) && (rightRelation.isPrimaryKey(rightFields))) {
                return true;
            } else {
                return false;
            }
        }
        return false;
    }

    public boolean isComplex() {
        LQCondNode cn = conditionRoot;
        // True when the condition contains an expression rather than only plain field references;
        // see hasExpression on the condition node.
        return cn.hasExpression();
    }

    /**
     * Collects field references depth-first in visiting order, keeping duplicates; a null node
     * adds nothing.
     */
    private void findFieldRefs(LQNode node, ArrayList<SourceField> fields) {
        if (node == null) {
            return;
        }

        if (node.getType() == IDENTIFIER) {
            fields.add(((GQFieldRef) node.getContent()).getField());
        }

        for (int i = 0; i < node.getNumChildren(); i++) {
            findFieldRefs(node.getChild(i), fields);
        }
    }

    public Operator buildOperator(Operator[] children, GlobalQuery gq) throws SQLException {
        // The output relation is built from the left child's relation merged with the right
        // child's, and it is used below for the filter predicate and the nested-loop operator.
        outputRelation = new Relation(this.children.get(0).getOutputRelation());
        outputRelation.mergeRelation(this.children.get(1).getOutputRelation());

        EquiJoinPredicate predicate = null;
        if (conditionRoot != null) {
            // The predicate stays null when there is no condition, and a filter condition only
            // takes effect when conditionRoot is set.
            predicate = conditionRoot.buildJoinPredicate(children, this, gq);
            if (filterCondition != null) {
                predicate.setFilterPredicate(filterCondition.buildSelectionPredicate(outputRelation, gq));
            }
        }

        if (joinType == DYNAMICHASHJOIN) {
            // dynamic hash join
            int blockingFactor = 10;
            // Memory is counted in blocks of 10 tuples here, so with memorySizeTuples = 50000 the
            // join gets 5000 blocks.
            int bufferSizeTuples = ((int) (memorySizeTuples) / blockingFactor);
            // Below 1000 tuples of memory the allocation is fixed at 100 blocks of 10, i.e. 1000
            // tuples.
            if (bufferSizeTuples < MINIMUM_JOIN_BUFFER_SIZE / blockingFactor) {
                bufferSizeTuples = MINIMUM_JOIN_BUFFER_SIZE / blockingFactor;
            }
            int numBuckets = 23;
            if (UnityDriver.DEBUG) {
                System.out.println("Allocating join memory size of: " + bufferSizeTuples * blockingFactor);
            }
            DynamicHashJoin dhj = new DynamicHashJoin(children, predicate, bufferSizeTuples, blockingFactor, numBuckets, isLeftOuterJoin, isRightOuterJoin);

            return dhj;
        } else if ((joinType == EARLYHASHJOIN) || (joinType == EARLYHASHJOIN_NOBUFFER)) {
            // early hash join, buffered (303) or not buffered (304)
            int blockingFactor = 10;
            // Unlike the dynamic hash join, memory is passed as a plain tuple count, raised to at
            // least MINIMUM_JOIN_BUFFER_SIZE.
            int bufferSizeTuples = (int) memorySizeTuples;
            if (bufferSizeTuples < MINIMUM_JOIN_BUFFER_SIZE) {
                bufferSizeTuples = MINIMUM_JOIN_BUFFER_SIZE;
            }
            // Because is1NJoin returns false, isMNJoin is true on every path and the debug line
            // prints false for 1:N.
            boolean isMNJoin = !is1NJoin();
            int numPartitions = 23;
            int leftRead1 = 1;
            int rightRead1 = 1;
            int leftRead2 = 10;
            int rightRead2 = 1;
            boolean useBGTable = false;
            double tableScaleFactor = 1.0;
            if (UnityDriver.DEBUG) {
                System.out.println("Allocating join memory size of: " + bufferSizeTuples + " 1:N join? " + !isMNJoin);
            }
            Operator[] childOps = children;
            // The buffered variant wraps each child in a BufferOperator built from 5000, 2500 and
            // 1666 (integer division of 5000 by 3); the unbuffered variant passes the children
            // straight through.
            if (joinType == EARLYHASHJOIN) {
                final int MAX_BUF_SIZE = 5000;
                childOps = new Operator[2];
                childOps[0] = new BufferOperator(children[0], MAX_BUF_SIZE, MAX_BUF_SIZE / 2, MAX_BUF_SIZE / 3);
                childOps[1] = new BufferOperator(children[1], MAX_BUF_SIZE, MAX_BUF_SIZE / 2, MAX_BUF_SIZE / 3);
            }
            EarlyHashJoin ehj = new EarlyHashJoin(childOps, predicate, bufferSizeTuples, blockingFactor, numPartitions, isMNJoin, leftRead1, rightRead1, leftRead2, rightRead2, useBGTable, tableScaleFactor, isLeftOuterJoin, isRightOuterJoin);
            // Only the early hash and distributed branches record their operator with setOperator;
            // the dynamic hash and nested-loop branches just return theirs.
            setOperator(ehj);
            return ehj;
        } else if (joinType == DISTRIBUTEDJOIN) {
            // distributed join
            GQDatabaseRef dbref = null;
            // The side picked here must have a GQDatabaseRef reference and a ResultSetScan
            // operator, or the casts throw ClassCastException; that scan is then marked for
            // delayed execution.
            if (swapChildren) {
                dbref = (GQDatabaseRef) (this.children.get(0).getReference());
                ((ResultSetScan) children[0]).setDelayedExecution(true);
            } else {
                dbref = (GQDatabaseRef) (this.children.get(1).getReference());
                ((ResultSetScan) children[1]).setDelayedExecution(true);
            }

            DistributedJoin dj = new DistributedJoin(children, predicate, dbref, swapChildren, gq);
            setOperator(dj);
            return dj;
        } else if (joinType == NESTEDLOOPJOIN) {
            // nested loop join
            int bufferSizeTuples = 50000 + 1;

            NestedLoopJoin nlj = new NestedLoopJoin(children, predicate, bufferSizeTuples);
            nlj.setOutputRelation(outputRelation);
            return nlj;
        } else {
            // Callers must handle a null operator when joinType matches no known type.
            return null;
        }
    }

    /**
     * An unknown joinType gives an empty type label, and with only a filter condition the
     * condition text starts with " AND ".
     */
    public String toString() {
        String joinString = "";
        if (joinType == DYNAMICHASHJOIN) {
            joinString = "Dynamic Hash";
        } else if (joinType == DISTRIBUTEDJOIN) {
            joinString = "Distributed";
        } else if (joinType == EARLYHASHJOIN) {
            joinString = "Early Hash";
        } else if (joinType == EARLYHASHJOIN_NOBUFFER) {
            joinString = "Early Hash (not buffered)";
        } else if (joinType == NESTEDLOOPJOIN) {
            joinString = "Nested Loop Join";
        }

        String conditionString = "";
        if (conditionRoot != null) {
            conditionString = conditionRoot.generateSQL();
        }
        if (filterCondition != null) {
            conditionString += " AND " + filterCondition.generateSQL();
        }
        String outerType = "";
        if (isRightOuterJoin && isLeftOuterJoin) {
            outerType = "FULL OUTER";
        } else if (isRightOuterJoin) {
            outerType = "RIGHT OUTER";
        } else if (isLeftOuterJoin) {
            outerType = "LEFT OUTER";
        }
        return outerType + " JOIN:    " + conditionString + " type: " + joinString + super.toString();
    }

    public ArrayList<Object> getRequiredFields() {
        return conditionRoot.getRequiredFields();
    }

    public double getCost() {
        return cost;
    }

    /**
     * numTuples runs first because it sets penaltyFactor and may reorder children. Example: 1000
     * estimated tuples from one database gives cost 1000; across databases with tupleSize 40 it
     * gives 10 * 1000 * 40 = 400000. If penaltyFactor is still 0.0, the cost is 0.
     */
    public void computeCost() {
        numTuples = numTuples();
        tupleSize = tupleSize();
        if (penaltyFactor == 1.0) {
            cost = penaltyFactor * numTuples;
        } else {
            cost = penaltyFactor * numTuples * tupleSize;
        }
    }

    public int getNumTuples() {
        return numTuples;
    }

    public int getTupleSize() {
        return tupleSize;
    }

    /**
     * Estimates join output as ltuples * rtuples divided by the larger distinct-value count of the
     * two condition fields. Example: 1000 and 5000 tuples with 100 and 50 distinct values give
     * 1000 * 5000 / 100 = 50000. When neither distinct count is positive, it uses the larger tuple
     * count.
     */
    public int numTuples() {
        LQNode rchild, lchild;
        GQFieldRef rfield, lfield;
        int ldistinct, rdistinct;

        int ltuples = children.get(0).numTuples();
        int rtuples = children.get(1).numTuples();

        if (ltuples > 100000) {
            children.get(0).numTuples();
        }
        if (conditionRoot == null) {
            // Computed in double; the cast to int caps results above Integer.MAX_VALUE at
            // Integer.MAX_VALUE, per Java narrowing rules.
            return (int) (1.0 * ltuples * rtuples);
        }
        lchild = conditionRoot.getChild(0);
        rchild = conditionRoot.getChild(1);
        // When the condition's first child is itself a comparison, as under an AND, only that
        // first comparison's operands feed the estimate and other conjuncts are ignored.
        if (lchild.getType() == COMPARISON_OP) {
            lchild = conditionRoot.getChild(0).getChild(0);
            rchild = conditionRoot.getChild(0).getChild(1);
        }
        // A constant operand, held as String content, gives the cross-product estimate and leaves
        // penaltyFactor unchanged.
        if (rchild.getContent() instanceof String || lchild.getContent() instanceof String) {
            return (int) (1.0 * ltuples * rtuples);
        }
        rfield = (GQFieldRef) rchild.getContent();
        lfield = (GQFieldRef) lchild.getContent();

        // Parent databases are compared by reference identity, not by equals.
        if (rfield.getTable().getParentDB() != lfield.getTable().getParentDB()) {
            penaltyFactor = 10.0;
        } else {
            penaltyFactor = 1.0;
        }

        ldistinct = lfield.getField().getNumDistinctValues();
        rdistinct = rfield.getField().getNumDistinctValues();
        // Puts the smaller input on the left by swapping the node's children and the condition's
        // operands together, and mirrors a one-sided outer join so its meaning is kept; full outer
        // joins need no change. The counts were read before the swap, but the product and max
        // below are symmetric, so the estimate is the same.
        if (ltuples > rtuples) {
            LQNode tmp = getChild(1);
            setChild(1, getChild(0));
            setChild(0, tmp);
            tmp = conditionRoot.getChild(1);
            conditionRoot.setChild(1, conditionRoot.getChild(0));
            conditionRoot.setChild(0, tmp);
            if (isLeftOuterJoin() && !isRightOuterJoin()) {
                // swap the outer join
                setLeftOuterJoin(false);
                setRightOuterJoin(true);
            } else if (!isLeftOuterJoin() && isRightOuterJoin()) {
                setLeftOuterJoin(true);
                setRightOuterJoin(false);
            }
        }
        double estimate;
        if (ldistinct > 0 || rdistinct > 0) {
            estimate = (1.0 * ltuples * rtuples) / Math.max(ldistinct, rdistinct);
        } else {
            estimate = Math.max(ltuples, rtuples);
        }

        return (int) estimate;
    }

    public int tupleSize() {
        return children.get(0).tupleSize() + children.get(1).tupleSize();
    }

    public boolean isOuterJoin() {
        // True when at least one of the left or right outer flags is set.
        if (!isRightOuterJoin && !isLeftOuterJoin) {
            return false;
        } else {
            return true;
        }
    }

    public boolean isRightOuterJoin() {
        return isRightOuterJoin;
    }

    public void setRightOuterJoin(boolean isRightOuterJoin) {
        this.isRightOuterJoin = isRightOuterJoin;
    }

    public boolean isLeftOuterJoin() {
        return isLeftOuterJoin;
    }

    public void setLeftOuterJoin(boolean isLeftOuterJoin) {
        this.isLeftOuterJoin = isLeftOuterJoin;
    }

    public BitSet getTES() {
        return tes;
    }

    public BitSet getRequiredTables() {
        return requiredTables;
    }

    /**
     * Keeps the two side bitsets as passed and builds tes as a fresh union, with requiredTables as
     * a second copy. Example: left {0} and right {2} give tes {0, 2}.
     */
    public void setLRTablesTES(BitSet left, BitSet right) {
        lCondTables = left;
        rCondTables = right;
        tes = (BitSet) left.clone();
        tes.or(right);
        requiredTables = (BitSet) tes.clone();
    }

    public void setReqTablesTES(BitSet tes) {
        // Unlike setLRTablesTES, tes is the caller's own bitset, so later addTES calls also change
        // that caller's object.
        this.tes = tes;
        requiredTables = (BitSet) tes.clone();
    }

    public void addTES(BitSet tes) {
        // Requires tes to be set first, by setLRTablesTES or setReqTablesTES, or this throws
        // NullPointerException.
        this.tes.or(tes);
    }

    public ArrayList<LQJoinNode> getSplitJoins() {
        return splitJoins;
    }


    public void setSplitJoins(ArrayList<LQJoinNode> splitJoins) {
        this.splitJoins = splitJoins;
    }

    public BitSet getLeftTables() {
        return leftTables;
    }

    public BitSet getRightTables() {
        return rightTables;
    }

    public void setLeftTables(BitSet left) {
        leftTables = left;
    }

    public void setRightTables(BitSet right) {
        rightTables = right;
    }

    public void setComplex() {
        isComplexJoin = true;
    }

    public LQSelNode getSelNode() {
        return selNode;
    }

    public void setSelNode(LQSelNode sel) {
        selNode = sel;
    }

    public BitSet getLCondTables() {
        return lCondTables;
    }

    public BitSet getRCondTables() {
        return rCondTables;
    }

    public void setMayConflict(boolean conflict) {
        mayConflict = conflict;
    }

    public BitSet getBelowTables() {
        // Computed once from leftTables and rightTables, which must both be non-null on the first
        // call; later changes to those sets are not reflected in the cached result.
        if (belowTables == null) {
            belowTables = (BitSet) leftTables.clone();
            belowTables.or(rightTables);
        }
        return belowTables;
    }

    /**
     * Shallow copy: the child list is new but the child nodes, conditions, field lists and bitsets
     * are shared. tes, requiredTables, split joins, condition-side bitsets, selNode, belowTables
     * and mayConflict are not copied and keep constructor defaults. A node without children gets a
     * list of two null slots.
     */
    public LQJoinNode clone() {
        LQJoinNode jn = new LQJoinNode();
        if (children == null) {
            jn.children = new ArrayList<LQNode>();
            for (int i = 0; i < 2; i++) {
                jn.children.add(null);
            }
        } else {
            jn.children = (ArrayList) this.children.clone();
        }

        jn.conditionRoot = this.conditionRoot;
        jn.filterCondition = this.filterCondition;
        jn.content = this.content;
        jn.cost = this.cost;
        jn.isLeftOuterJoin = this.isLeftOuterJoin;
        jn.isRightOuterJoin = this.isRightOuterJoin;
        jn.joinType = this.joinType;
        jn.leftFields = this.leftFields;
        jn.memorySizeTuples = this.memorySizeTuples;
        jn.noDistributedJoin = this.noDistributedJoin;
        jn.numTuples = this.numTuples;
        jn.oneSideRelation = this.oneSideRelation;
        jn.op = this.op;
        jn.outputRelation = this.outputRelation;
        jn.parent = this.parent;
        jn.penaltyFactor = this.penaltyFactor;
        jn.reference = this.reference;
        jn.rightFields = this.rightFields;
        jn.swapChildren = this.swapChildren;
        jn.tupleSize = this.tupleSize;
        jn.type = this.type;
        jn.isComplexJoin = this.isComplexJoin;
        jn.leftTables = this.leftTables;
        jn.rightTables = this.rightTables;
        return jn;
    }
}
