package unity.query;

import java.io.Serializable;

/**
 * The parsed form of an INSERT, UPDATE, DELETE or native (#np) statement. Its plan is a subquery
 * whose tree root is the LQInsertNode, LQUpdateNode, LQDeleteNode or LQNPNode; a nested SELECT
 * (INSERT ... SELECT, or the sub-query of a DELETE or UPDATE condition) is kept as its own query.
 */
public class GlobalUpdate implements Serializable {
	private static final long serialVersionUID = 1L;

	private SubQuery plan;

	private GlobalQuery nestedQuery;

	/**
	 * toString prints only the plan's logical tree; the nested query is not part of it, so plan
	 * must be set before printing.
	 */
	public GlobalUpdate(SubQuery plan, GlobalQuery nestedQuery) {
		this.plan = plan;
		this.nestedQuery = nestedQuery;
	}

	public SubQuery getPlan() {
		return plan;
	}

	/**
	 * The nested query of the statement, not yet optimized, or null when there is none.
	 */
	public GlobalQuery getNestedQuery() {
		return nestedQuery;
	}

	public String toString() {
		return plan.getLogicalQueryTree().toString();
	}
}
