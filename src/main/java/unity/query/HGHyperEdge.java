package unity.query;

import java.util.BitSet;

/**
 * An edge of the join hypergraph between two sets of nodes, for a join whose condition, or whose
 * outer-join eligibility set, spans more than one relation on a side. A side is connected when
 * its relations are linked among themselves by simple edges.
 */
public class HGHyperEdge {
	private BitSet left;

	private BitSet right;

	private int joinIndex;

	private boolean leftConnected = false;

	private boolean rightConnected = false;

	/**
	 * @param left the node positions on the left side
	 * @param right the node positions on the right side
	 * @param joinIndex the index of the join in the graph's join list
	 */
	public HGHyperEdge(BitSet left, BitSet right, int joinIndex) {
		this.left = left;
		this.right = right;
		this.joinIndex = joinIndex;
	}

	public BitSet getLeft() {
		return left;
	}

	public BitSet getRight() {
		return right;
	}

	public int getJoinIndex() {
		return joinIndex;
	}

	public void setLeftConnected() {
		leftConnected = true;
	}

	public void setRightConnected() {
		rightConnected = true;
	}

	/**
	 * True when this edge joins the two disjoint node sets, one side lying in each.
	 */
	public boolean connects(BitSet s1, BitSet s2) {
		// Either orientation counts. Example: left {0,1}, right {2}; s1 {0,1,3} and s2 {2} are
		// connected, as are s1 {2} and s2 {0,1,3}.
		return (contains(s1, left) && contains(s2, right)) || (contains(s1, right) && contains(s2, left));
	}

	/**
	 * True when sub is a subset of set, including an empty sub. The clone keeps andNot from
	 * changing the caller's sub.
	 */
	static boolean contains(BitSet set, BitSet sub) {
		BitSet b = (BitSet) sub.clone();
		b.andNot(set);
		return b.isEmpty();
	}
}
