/*
 * Parses SQL queries that join tables of two databases against the schema GlobalParserTest loads,
 * runs the optimizer on the first subquery, and inspects the reordered logical tree. The recursive
 * helpers walk that tree depth first, left child before right: tables gathers table references,
 * find gathers outer joins, and checkJoins counts join nodes while asserting that each join
 * condition refers to its own inputs. All tests share GlobalParserTest's static schema, so the
 * test that changes tuple counts puts them back in a finally block.
 */
package unity.query;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import unity.annotation.SourceTable;
import unity.parser.GlobalParser;
import unity.parser.GlobalParserTest;

/**
 * The join order cost optimization finds with the hypergraph, for queries over two databases.
 */
public class HyperGraphTest {

	/**
	 * Runs once before any test, because plan parses against GlobalParserTest.schema, which must
	 * already be filled.
	 */
	@BeforeAll
	static void sources() throws Exception {
		GlobalParserTest.sources();
	}

	/** Runs the optimizer phases that reorder the joins and returns the tree. */
	static LQNode plan(String sql) throws Exception {
		GlobalQuery gq = new GlobalParser(false).parse(sql, GlobalParserTest.schema);
		// Only the first subquery is optimized, and the next line reads the tree through gq, so
		// the test relies on the optimizer leaving its result in gq's logical query tree.
		new Optimizer(gq, false).optimizeSubQuery(gq.getSubQueries().get(0));
		return gq.getLogicalQueryTree().getRoot();
	}

	/**
	 * Collects the content of every node of type 6, cast to GQTableRef, left subtree before right;
	 * a table reached twice would be added twice, which is what lets callers check counts.
	 */
	static void tables(LQNode n, ArrayList<GQTableRef> list) {
		if (n.getType() == 6)
			list.add((GQTableRef) n.getContent());
		for (int i = 0; i < n.getNumChildren(); i++)
			tables(n.getChild(i), list);
	}

	/** Each join's equalities compare a field of its left input with one of its right input. */
	static int checkJoins(LQNode n) {
		int joins = 0;
		// Only join nodes are checked; other nodes are just descended into, and their joins are
		// added to the count.
		if (n instanceof LQJoinNode) {
			joins++;
			ArrayList<GQTableRef> left = new ArrayList<GQTableRef>();
			ArrayList<GQTableRef> right = new ArrayList<GQTableRef>();
			tables(n.getChild(0), left);
			tables(n.getChild(1), right);
			// Every expression node in the condition is cast to GQFieldRef, so a condition is
			// expected to hold only field references, each from a table below this join.
			for (LQExprNode e : LQNode.getAllExprNodes(((LQJoinNode) n).getCondition())) {
				GQTableRef t = ((GQFieldRef) e.getContent()).getTable();
				assertTrue(left.contains(t) || right.contains(t), n.toString());
			}
			// Only the first two field references are compared, and there must be at least two; !=
			// acts as exclusive or. For P.p_partkey = L.l_partkey with L on the left, contains
			// gives false for P and true for L, so the assertion holds.
			ArrayList<LQExprNode> sides = LQNode.getAllExprNodes(((LQJoinNode) n).getCondition());
			assertTrue(left.contains(((GQFieldRef) sides.get(0).getContent()).getTable())
					!= left.contains(((GQFieldRef) sides.get(1).getContent()).getTable()), n.toString());
		}
		for (int i = 0; i < n.getNumChildren(); i++)
			joins += checkJoins(n.getChild(i));
		return joins;
	}

	@Test
	public void everyTableAndJoinConditionSurvivesReordering() throws Exception {
		// Three tables joined by two equality predicates; L.l_orderkey < 100 touches one table
		// only and is not a join condition.
		LQNode root = plan("SELECT L.l_extendedprice, P.p_retailprice FROM OrderDB.Lineitem L, PartDB.Part P, OrderDB.Orders O"
				+ " WHERE P.p_partkey = L.l_partkey AND L.l_orderkey = O.o_orderkey AND L.l_orderkey < 100");
		ArrayList<GQTableRef> t = new ArrayList<GQTableRef>();
		tables(root, t);
		// Exactly three references means reordering neither dropped nor duplicated a table.
		assertEquals(3, t.size());
		assertEquals(2, checkJoins(root));

		// O and P are linked by two conditions in one ON clause, and S reaches O only through the
		// WHERE clause.
		root = plan("SELECT O.o_orderkey FROM OrderDB.Orders O JOIN PartDB.Part P ON O.o_custkey = P.p_partkey AND O.o_orderkey = P.p_partkey,"
				+ " PartDB.Supplier S WHERE S.s_suppkey = O.o_custkey");
		assertEquals(2, checkJoins(root));
		// With zero product nodes, S must be joined by its predicate rather than by a cross
		// product.
		assertEquals(0, GlobalParserTest.count(root, LQProductNode.class));
	}

	@Test
	public void anOuterJoinKeepsItsPreservedSide() throws Exception {
		// N joins O as an inner join, while P is the null-padded side of O's left outer join.
		LQNode root = plan("SELECT O.o_orderkey FROM OrderDB.Nation N, OrderDB.Orders O LEFT OUTER JOIN PartDB.Part P"
				+ " ON O.o_custkey = P.p_partkey WHERE N.n_nationkey = O.o_custkey");
		assertEquals(2, checkJoins(root));
		ArrayList<LQJoinNode> outer = new ArrayList<LQJoinNode>();
		find(root, outer);
		ArrayList<GQTableRef> preserved = new ArrayList<GQTableRef>();
		ArrayList<GQTableRef> padded = new ArrayList<GQTableRef>();
		// The first outer join in depth-first order is taken; the query has only one.
		LQJoinNode jn = outer.get(0);
		// Reordering may flip the join into a right outer join, so the preserved side is child 0
		// only when it is still a left outer join.
		tables(jn.getChild(jn.isLeftOuterJoin() ? 0 : 1), preserved);
		tables(jn.getChild(jn.isLeftOuterJoin() ? 1 : 0), padded);
		assertTrue(jn.isLeftOuterJoin() != jn.isRightOuterJoin());
		// Part must be the only padded table; moving N under the padded side would change the
		// result.
		assertEquals("PART", padded.get(0).getName().toUpperCase());
		assertEquals(1, padded.size());
	}

	@Test
	public void theCrossDatabasePenaltyOrdersTheJoins() throws Exception {
		LQNode top = plan("SELECT L.l_linenumber FROM OrderDB.Lineitem L, OrderDB.Orders O, PartDB.Part P"
				+ " WHERE L.l_orderkey = O.o_orderkey AND L.l_partkey = P.p_partkey");
		// Follows child 0 down from the root to the first join node, the topmost join on that
		// path.
		while (!(top instanceof LQJoinNode))
			top = top.getChild(0);
		// empty tables: computeCost's penalty (10 x tuple size) puts the join across databases below
		assertTrue(top.toString().contains("O_ORDERKEY"), top.toString());
	}

	@Test
	public void aJoinOfLargeInputsKeepsAPositiveEstimate() throws Exception {
		// findTable returns a list; the first match is taken for each table.
		SourceTable orders = GlobalParserTest.schema.findTable("OrderDB", "Orders").get(0);
		SourceTable part = GlobalParserTest.schema.findTable("PartDB", "Part").get(0);
		// The original counts are kept because the schema is shared with other tests.
		int o = orders.getNumTuples(), p = part.getNumTuples();
		// 50000 x 50000 = 2,500,000,000, above Integer.MAX_VALUE (2,147,483,647); multiplied as an
		// int it would wrap to -1,794,967,296.
		orders.setNumTuples(50000);
		part.setNumTuples(50000);
		try {
			LQNode top = plan("SELECT O.o_orderkey FROM OrderDB.Orders O, PartDB.Part P WHERE O.o_custkey + 1 = P.p_partkey");
			while (!(top instanceof LQJoinNode))
				top = top.getChild(0);
			// The estimate is expected to stop exactly at Integer.MAX_VALUE instead of wrapping
			// negative.
			assertEquals(Integer.MAX_VALUE, top.numTuples());
		} finally {
			// Restores the counts even when an assertion above fails.
			orders.setNumTuples(o);
			part.setNumTuples(p);
		}
	}

	/**
	 * Adds each join node whose isOuterJoin is true, in depth-first, left-to-right order.
	 */
	static void find(LQNode n, ArrayList<LQJoinNode> outer) {
		if (n instanceof LQJoinNode && ((LQJoinNode) n).isOuterJoin())
			outer.add((LQJoinNode) n);
		for (int i = 0; i < n.getNumChildren(); i++)
			find(n.getChild(i), outer);
	}
}
