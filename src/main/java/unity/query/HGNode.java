package unity.query;

import java.util.BitSet;

/**
 * A node of the join hypergraph: one relation (FROM item) of the query, its position in the
 * graph and the joins that touch it.
 */
public class HGNode {
	private GQTableRef relation;

	private int position;

	private BitSet joins;

	/**
	 * Creates the node and links it to its table reference.
	 * @param relation the table reference
	 * @param numNodes the number of nodes in the graph (the node itself does not need it)
	 */
	public HGNode(GQTableRef relation, int numNodes) {
		this.relation = relation;
		joins = new BitSet();
		// This back-link lets the graph find the node from a field's table reference when it
		// collects condition tables.
		relation.setHGNode(this);
	}

	public GQTableRef getRelation() {
		return relation;
	}

	/**
	 * The indexes, in the graph's join list, of the joins that touch this node.
	 */
	public BitSet getJoins() {
		return joins;
	}

	public int getPosition() {
		return position;
	}

	public void setPosition(int p) {
		position = p;
	}
}
