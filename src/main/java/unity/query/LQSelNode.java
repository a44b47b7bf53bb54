package unity.query;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.BitSet;
import java.util.HashSet;

import unity.operators.Operator;
import unity.operators.Selection;
import unity.predicates.SelectionPredicate;
import unity.relational.Relation;

/**
 * LQSelNode encapsulates information needed to build a
 * selection operator or print out a SELECT statement.
 */
public class LQSelNode extends LQNode implements Cloneable
{
	private static final long serialVersionUID = 1L;
	// FIELDS
	// ***********************************
	private LQCondNode conditionRoot;
	//
	// true if this node holds a HAVING condition rather than a WHERE condition
	//
	public boolean bHavingCondition = false; 
	//
	// join node associated with this selection (set via setComplexJoin)
	private LQJoinNode complexJoin;
	//
	// for complexJoin nodes, the list of tables involved on each side
	private BitSet leftTables,rightTables; // used only for complexJoin nodes
	// methods
	public LQSelNode()
	{
		// set the type of the node for print methods...
		type = unity.query.LQTreeConstants.SELECTION;
	}
	// getter,setter...
	public LQCondNode getCondition() { 
		return conditionRoot; 
	}
	public void setCondition(LQCondNode cond) { conditionRoot = cond; }

	public String generateSQL() 
	{
		return genCondition(conditionRoot);
	}

	public ArrayList<GQTableRef> getTableRefs() { 
		LQNode ln = conditionRoot;
		ArrayList<GQTableRef> a = new ArrayList<GQTableRef>();
		// Assumes the condition root has at least two children; only the first two are checked,
		// and only identifier children add a table ref.
		if (ln.getChild(0).getType() == unity.query.LQTreeConstants.IDENTIFIER)
			a.add((GQTableRef)ln.getChild(0).getReference());
		if (ln.getChild(1).getType() == unity.query.LQTreeConstants.IDENTIFIER)
			a.add((GQTableRef)ln.getChild(1).getReference());
		return a;
	}

	private String genCondition (LQNode ln)
	{
		return ((LQCondNode)ln).generateSQL();
	}

	/**
	 * generates the sql condition without "select"
	 */
	public String genConditionStringOnly()
	{
		return genCondition(conditionRoot);
	}
	public String toString() 
	{
		if(!bHavingCondition) 
		{
			// The prefix shows whether the condition is a WHERE or a HAVING condition.
			return "SELECT:  " + genCondition(conditionRoot) + super.toString();
		}
		else
			return "HAVING:  " + genCondition(conditionRoot) + super.toString();
	}

	public Operator buildOperator(Operator []children,GlobalQuery gq) throws SQLException
	{
		// The predicate is resolved against the first child's output relation; other children are
		// not used.
		SelectionPredicate predicate = conditionRoot.buildSelectionPredicate(children[0].getOutputRelation(), gq); 
		Selection selOp = new Selection(children[0], predicate);

		// Selection keeps the input schema, so the output relation is built from the child's
		// relation.
		outputRelation = new Relation(children[0].getOutputRelation());

		// set reference to set operator
		setOperator(selOp);

		return selOp;
	}

	/**
	 * Returns the fields required by the selection condition.
	 */
	public ArrayList<Object> getRequiredFields()
	{
		return conditionRoot.getRequiredFields();
	}

	/** Number of tuples output from this operator, estimated from
	 * the first child's tuple count and the condition's selectivity.
	 */
	public int numTuples () 
	{
		double selectivity=conditionRoot.getSelectivity();
		int numTuples=(children.get(0)).numTuples();
		// Example: 1000 child tuples at selectivity 0.25 give 250; the cast truncates, so 1000 at
		// 0.0015 gives 1, not 1.5.
		return (int)(numTuples*selectivity);
	}
	/**
	 * Selection node does not add any bytes per tuples to those
	 * coming from it's child.
	 */
	public int tupleSize () 
	{
		if (getNumChildren()==1) 
		{
			return (children.get(0)).tupleSize();
		}
		// 0 when there is not exactly one child.
		return 0;
	}
	public boolean setHavingCondition(boolean bHaving)
	{
		// Returns the old value so the caller can restore it afterwards.
		boolean bPrevValue = bHavingCondition;
		bHavingCondition = bHaving;
		return bPrevValue;
	}
	public LQJoinNode getComplexJoin () 
	{
		return complexJoin;
	}
	public void setComplexJoin (LQJoinNode jn) 
	{
		complexJoin=jn;
		// Links both ways, so jn must not be null.
		jn.setSelNode(this);
	}
	public void getDBRefs(HashSet<GQDatabaseRef> refs) 
	{
	}
	/**
	 * getDatabaseRefs() collects the databases referenced by the
	 * selection condition.
	 */
	protected HashSet<GQDatabaseRef> getDatabaseRefs(GQDatabaseRef parentDB, boolean localExecution) 
	{
 		HashSet<GQDatabaseRef> refs=new HashSet<GQDatabaseRef>(5);

		// parentDB is not used; only the condition root's database is collected.
		GQDatabaseRef ref=conditionRoot.setDatabase(getDatabase(), localExecution);
		if (ref!=null) {
			refs.add(ref);
		}
		return refs;
	}

	/** getters and setters for the leftTables and rightTables fields */
	public void setLeftTables (BitSet left) { leftTables=left; }
	public void setRightTables (BitSet right) { rightTables=right; }
	public BitSet getLeftTables () { return leftTables; }
	public BitSet getRightTables () { return rightTables; }
}
