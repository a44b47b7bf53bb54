package unity.query;

import java.util.ArrayList;
import java.util.BitSet;

/**
 * The join hypergraph of one join tree of a subquery, built by the Optimizer: a node per relation
 * and an edge per join, with hyperedges for joins that span more than one relation on a side
 * (complex joins and outer joins restricted by their eligibility sets). solve() finds the cheapest
 * join order, costed by LQJoinNode.computeCost, by dynamic programming over the subsets of the
 * relations and puts the plan in the place of the graph's root.
 */
public class HyperGraph {
	/** Above this many relations the join order given by the parser is kept. */
	private static final int MAX_DP_NODES = 15;

	private HGNode[] nodes;

	private int numNodes = 0;

	/** The joins of the tree; the optimizer appends the joins made from selections. */
	private ArrayList<LQJoinNode> joins;

	private LQNode root;

	/** Simple edges: {left position, right position, join index}. */
	private ArrayList<int[]> edges = new ArrayList<int[]>();

	private ArrayList<HGHyperEdge> hyperEdges = new ArrayList<HGHyperEdge>();

	/** True when simple edges alone link all relations, so no cross product is needed. */
	private boolean allConnected = true;

	public HyperGraph(int numNodes, ArrayList<LQJoinNode> joins, LQNode root) {
		nodes = new HGNode[numNodes];
		this.joins = joins;
		this.root = root;
	}

	/**
	 * Adds a node at the next position.
	 */
	public void insert(HGNode node) {
		node.setPosition(numNodes);
		nodes[numNodes++] = node;
	}

	public HGNode getNodeAt(int i) {
		return nodes[i];
	}

	public LQNode getRoot() {
		return root;
	}

	public void addEdge(HGNode left, HGNode right, int joinIndex) {
		edges.add(new int[] {left.getPosition(), right.getPosition(), joinIndex});
		left.getJoins().set(joinIndex);
		right.getJoins().set(joinIndex);
	}

	public void addHyperEdge(HGHyperEdge edge) {
		hyperEdges.add(edge);
	}

	public void setAllConnected(boolean b) {
		allConnected = b;
	}

	/**
	 * Starts the nodes' join sets afresh, for a join list that has grown since the nodes were
	 * made; the edges added afterwards fill them again.
	 */
	public void updateJoins() {
		for (int i = 0; i < numNodes; i++)
			nodes[i].getJoins().clear();
	}

	/**
	 * Drops the hyperedges that cannot join two plans (an empty side, or a join removed from the
	 * list).
	 */
	public void findAndRemoveUnconnectedHypEdges() {
		// Walks backwards so a removal does not skip the next edge. A null entry in joins marks a
		// removed join; entries are not shifted, because edges hold indexes into the list.
		for (int i = hyperEdges.size() - 1; i >= 0; i--) {
			HGHyperEdge e = hyperEdges.get(i);
			if (e.getLeft().isEmpty() || e.getRight().isEmpty() || joins.get(e.getJoinIndex()) == null)
				hyperEdges.remove(i);
		}
	}

	/**
	 * Drops the hyperedges of joins that a simple edge already stands for.
	 */
	public void removeConflictingHyperEdges() {
		for (int i = hyperEdges.size() - 1; i >= 0; i--) {
			int j = hyperEdges.get(i).getJoinIndex();
			for (int k = 0; k < edges.size(); k++) {
				if (edges.get(k)[2] == j) {
					hyperEdges.remove(i);
					break;
				}
			}
		}
	}

	/**
	 * Records each hyperedge's join in the join sets of all the nodes it touches.
	 */
	public void updateComplexJoins() {
		// Run after updateJoins and the simple edges, which clear and refill the same join sets.
		for (int i = 0; i < hyperEdges.size(); i++) {
			HGHyperEdge e = hyperEdges.get(i);
			BitSet all = (BitSet) e.getLeft().clone();
			all.or(e.getRight());
			for (int p = all.nextSetBit(0); p >= 0; p = all.nextSetBit(p + 1))
				nodes[p].getJoins().set(e.getJoinIndex());
		}
	}

	/**
	 * Finds the cheapest join order and returns its plan. When the root has a parent, the plan
	 * takes the root's place below it.
	 */
	public LQNode solve() {
		// Relations inside another relation's subtree (tables of a sub-query in FROM) are not
		// joined on their own.
		BitSet active = new BitSet(numNodes);
		for (int i = 0; i < numNodes; i++) {
			active.set(i);
			for (int k = 0; k < numNodes; k++) {
				if (k != i && nodes[k].getRelation().getNode() != nodes[i].getRelation().getNode()
						&& LQNode.isDescendant(nodes[k].getRelation().getNode(), nodes[i].getRelation().getNode()))
					active.clear(i);
			}
		}
		// One relation has no order to choose. Above the limit the subsets grow as 2^n (15
		// relations give 32767), so the parser's order is kept.
		if (active.cardinality() <= 1 || active.cardinality() > MAX_DP_NODES)
			return root;

		ArrayList<HGHyperEdge> conds = joinConditions();
		// Tries without cross products first, unless the simple edges already leave the graph
		// unconnected. If no plan joins every relation, it tries again with products allowed.
		LQNode plan = solve(active, conds, !allConnected);
		if (plan == null)
			plan = solve(active, conds, true);

		LQNode parent = root.getParent();
		// A plan that is the parent itself is already in place.
		if (parent != null && parent != plan) {
			parent.replaceChild(root, plan);
			plan.setParent(parent);
		} else if (parent == null) {
			plan.setParent(null);
		}
		LQTree.validateTree(plan);
		return plan;
	}

	/**
	 * Every join of the graph as the two node sets it connects: the simple edges, the hyperedges,
	 * and, for a join that no edge stands for (e.g. an AND of several equalities), the tables of
	 * its condition on both sides.
	 */
	private ArrayList<HGHyperEdge> joinConditions() {
		ArrayList<HGHyperEdge> conds = new ArrayList<HGHyperEdge>(hyperEdges);
		BitSet covered = new BitSet();
		for (int i = 0; i < edges.size(); i++) {
			int[] e = edges.get(i);
			BitSet l = new BitSet();
			BitSet r = new BitSet();
			l.set(e[0]);
			r.set(e[1]);
			conds.add(new HGHyperEdge(l, r, e[2]));
			covered.set(e[2]);
		}
		for (int i = 0; i < hyperEdges.size(); i++)
			covered.set(hyperEdges.get(i).getJoinIndex());
		for (int i = 0; i < joins.size(); i++) {
			LQJoinNode jn = joins.get(i);
			if (covered.get(i) || jn == null || jn.getCondition() == null)
				continue;
			BitSet tables = new BitSet();
			conditionTables(jn.getCondition(), tables);
			// A condition on a single table cannot join two plans.
			if (tables.cardinality() > 1)
				conds.add(new HGHyperEdge(tables, tables, i));
		}
		return conds;
	}

	private void conditionTables(LQNode n, BitSet tables) {
		if (n.getContent() instanceof GQFieldRef && n.getType() == LQTreeConstants.IDENTIFIER) {
			GQTableRef tref = ((GQFieldRef) n.getContent()).getTable();
			// Counts a table only when its node is the one at that position in this graph. Fields
			// of tables outside this graph are ignored.
			if (tref != null && tref.getHGNode() != null && tref.getHGNode() == nodes[tref.getHGNode().getPosition()])
				tables.set(tref.getHGNode().getPosition());
		}
		for (int i = 0; i < n.getNumChildren(); i++)
			conditionTables(n.getChild(i), tables);
	}

	/**
	 * Dynamic programming over the subsets of the active nodes, smallest first. Returns null when
	 * the nodes cannot all be joined without products that are not allowed.
	 */
	private LQNode solve(BitSet active, ArrayList<HGHyperEdge> conds, boolean allowProducts) {
		DPTable table = new DPTable(numNodes);
		for (int i = active.nextSetBit(0); i >= 0; i = active.nextSetBit(i + 1)) {
			BitSet key = new BitSet();
			key.set(i);
			table.insert(key, new DPNode(nodes[i]));
		}
		// Subsets are bit masks over node positions, so every active position must fit in an int.
		int full = DPTable.keyToIndex(active);
		for (int s = 1; s <= full; s++) {
			if ((s & full) != s || Integer.bitCount(s) < 2)
				continue;
			BitSet set = DPTable.indexToKey(s);
			// Walks the proper non-empty subsets of s. The s1 > s2 test keeps one of each mirrored
			// pair. Example: s = 111 is tried as 011|100, 010|101 and 001|110.
			for (int s1 = (s - 1) & s; s1 > 0; s1 = (s1 - 1) & s) {
				int s2 = s ^ s1;
				if (s1 > s2)
					continue;
				BitSet b1 = DPTable.indexToKey(s1);
				BitSet b2 = DPTable.indexToKey(s2);
				DPNode p1 = table.find(b1);
				DPNode p2 = table.find(b2);
				// A side with no plan could not be joined under the current product rule.
				if (p1 == null || p2 == null)
					continue;
				ArrayList<Integer> js = new ArrayList<Integer>();
				for (int k = 0; k < conds.size(); k++) {
					HGHyperEdge e = conds.get(k);
					// A join reached through more than one edge is applied once.
					if (js.contains(e.getJoinIndex()))
						continue;
					// An edge whose two sides are the same set comes from joinConditions. It
					// applies only when all its tables are inside the set and it touches both
					// halves.
					boolean joinsSides = (e.getLeft() == e.getRight())
							? HGHyperEdge.contains(set, e.getLeft()) && e.getLeft().intersects(b1) && e.getLeft().intersects(b2)
							: e.connects(b1, b2);
					LQJoinNode jn = joins.get(e.getJoinIndex());
					// An outer join may be applied only once its whole eligibility set is inside
					// the joined set.
					if (joinsSides && jn.isOuterJoin() && jn.getTES() != null && !HGHyperEdge.contains(set, jn.getTES()))
						joinsSides = false;
					if (joinsSides)
						js.add(e.getJoinIndex());
				}
				if (js.isEmpty() && !allowProducts)
					continue;
				LQNode plan = buildJoin(js, p1.getRoot(), p2.getRoot(), b1);
				DPNode best = table.find(set);
				// The cheapest plan found for each subset is kept.
				if (best == null)
					table.insert(set, new DPNode(plan, joins.size()));
				else if (cost(plan) < cost(best.getRoot()))
					table.update(set, plan);
			}
		}
		// the highest filled slot, once the set of all the nodes has a plan
		return table.findMax() == full ? table.find(active).getRoot() : null;
	}

	/** A plan costs its own join and the joins below it. */
	private static double cost(LQNode plan) {
		if (plan instanceof LQJoinNode)
			return ((LQJoinNode) plan).getCost() + cost(plan.getChild(0)) + cost(plan.getChild(1));
		// A product adds no cost of its own. Leaves cost 0.
		return (plan instanceof LQProductNode) ? cost(plan.getChild(0)) + cost(plan.getChild(1)) : 0;
	}

	/**
	 * Builds the join of two plans under the given joins: a copy of the first join, with the
	 * conditions of the others ANDed to it, costed by computeCost, or a cross product when there is
	 * none. An outer join keeps its preserved side where it was.
	 */
	private LQNode buildJoin(ArrayList<Integer> js, LQNode p1, LQNode p2, BitSet b1) {
		if (js.isEmpty()) {
			LQProductNode prod = new LQProductNode();
			prod.addChild(p1);
			prod.addChild(p2);
			return prod;
		}
		LQJoinNode first = joins.get(js.get(0));
		// An outer join, if one applies, becomes the base node, so its join type is kept. Inner
		// conditions are ANDed into it.
		for (int k = 0; k < js.size(); k++) {
			LQJoinNode jn = joins.get(js.get(k));
			if (jn.isOuterJoin()) {
				first = jn;
				break;
			}
		}
		// Each candidate plan starts from a clone, because the same listed join goes into plans
		// for many subsets.
		LQJoinNode plan = first.clone();
		LQCondNode cond = first.getCondition();
		LQCondNode filter = first.filterCondition;
		boolean complex = first.isComplexJoin;
		for (int k = 0; k < js.size(); k++) {
			LQJoinNode jn = joins.get(js.get(k));
			if (jn == first)
				continue;
			cond = and(cond, jn.getCondition());
			if (jn.filterCondition != null)
				filter = (filter == null) ? jn.filterCondition : and(filter, jn.filterCondition);
			complex = complex || jn.isComplexJoin;
		}
		plan.setCondition(cond);
		plan.setFilterCondition(filter);
		if (complex)
			plan.setComplex();
		// Keeps the outer join's left tables on the left. Example: if b1 holds only the right-side
		// tables, p2 becomes child 0.
		boolean swap = first.isOuterJoin() && first.getLeftTables() != null && !first.getLeftTables().intersects(b1);
		plan.setChild(0, swap ? p2 : p1);
		plan.setChild(1, swap ? p1 : p2);
		plan.computeCost();
		return plan;
	}

	private static LQCondNode and(LQCondNode left, LQCondNode right) {
		LQCondNode cn = new LQCondNode();
		cn.setType(LQTreeConstants.AND);
		cn.setContent("AND");
		cn.addChild(left);
		cn.addChild(right);
		return cn;
	}
}
