package unity.query;

import java.io.Serializable;
import java.util.ArrayList;

import unity.jdbc.UnityConnection;
import unity.operators.Operator;

/**
 * The GlobalQuery class is the parsed form of a query over the source group: its subqueries and
 * logical query tree, and, once optimized, its execution tree and the local queries sent to the
 * sources.
 */
public class GlobalQuery implements Serializable {
	private static final long serialVersionUID = 1L;

	private ArrayList<SubQuery> subQueries = new ArrayList<SubQuery>();

	/** The tree of the whole query; for a single select, the same object as its subquery's tree. */
	private LQTree logicalQueryTree;

	/**
	 * Null until setLocalQueries is called; Evaluator.execute iterates it.
	 */
	private ArrayList<LocalQuery> localQueries;

	private boolean localProcessing;

	private Operator executionTree;

	/**
	 * Transient, so it must be set again after deserialization, as Evaluator does for nested
	 * queries.
	 */
	private transient UnityConnection connection;

	/**
	 * Null for a query built directly, whose results Evaluator then does not cache.
	 */
	private String queryString;

	private int exprNum = 0;

	/**
	 * Creates a query of one subquery, sharing that subquery's logical query tree.
	 */
	public GlobalQuery(SubQuery sq) {
		subQueries.add(sq);
		// The tree is shared, so changes made through either the query or the subquery show in
		// both.
		logicalQueryTree = sq.getLogicalQueryTree();
	}

	/**
	 * Creates a query of several subqueries joined by the given tree (e.g. a union).
	 */
	public GlobalQuery(ArrayList<SubQuery> sqs, LQTree tree) {
		// The list is kept as given, not copied.
		subQueries = sqs;
		logicalQueryTree = tree;
	}

	public ArrayList<SubQuery> getSubQueries() {
		return subQueries;
	}

	public LQTree getLogicalQueryTree() {
		return logicalQueryTree;
	}

	public void setLocalQueries(ArrayList<LocalQuery> lqs) {
		localQueries = lqs;
	}

	public ArrayList<LocalQuery> getLocalQueries() {
		return localQueries;
	}

	public boolean getLocalProcessing() {
		return localProcessing;
	}

	public void setLocalProcessing(boolean b) {
		localProcessing = b;
	}

	/**
	 * The local query roots the optimizer found in each subquery. With one subquery this is that
	 * subquery's own list.
	 */
	public ArrayList<LQNode> getLocalQueryRootNodes() {
		// With one subquery, that subquery's own list is returned, possibly null, and changes to
		// it affect the subquery. With several, a new list is built and null lists are skipped.
		if (subQueries.size() == 1)
			return subQueries.get(0).getLocalQueryNodes();
		ArrayList<LQNode> nodes = new ArrayList<LQNode>();
		for (int i = 0; i < subQueries.size(); i++) {
			if (subQueries.get(i).getLocalQueryNodes() != null)
				nodes.addAll(subQueries.get(i).getLocalQueryNodes());
		}
		return nodes;
	}

	public Operator getExecutionTree() {
		return executionTree;
	}

	public void setExecutionTree(Operator op) {
		executionTree = op;
	}

	/**
	 * Returns a new number on each call, used to name generated attributes.
	 */
	public int getUniqueExprNum() {
		// Pre-increment, so the first call returns 1, then 2. The counter is per query and is
		// serialized with it.
		return ++exprNum;
	}

	public UnityConnection getConnection() {
		return connection;
	}

	public void setConnection(UnityConnection c) {
		connection = c;
	}

	public String getQueryString() {
		return queryString;
	}

	public void setQueryString(String sql) {
		queryString = sql;
	}

	public String toString() {
		return logicalQueryTree.toString();
	}
}
