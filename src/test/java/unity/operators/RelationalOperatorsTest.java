/*
 * Builds operator trees by hand over TestDb's emp, dept, emp2 and nums tables and drains each one
 * with TestDb.rows, which calls init, then next until it returns null, then close. It then
 * compares the rows, or one column of them, with expected lists. Each tree starts from
 * ResultSetScan leaves that scan has already initialized, so their output relations are known
 * before expressions, comparators and the upper operators are built. The distributedJoin helpers
 * add a second input whose query runs later, through a LocalQuery, against the same in-memory
 * database.
 */
package unity.operators;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static unity.operators.TestDb.col;
import static unity.operators.TestDb.constant;
import static unity.operators.TestDb.row;
import static unity.operators.TestDb.rows;
import static unity.operators.TestDb.scan;

import java.io.IOException;
import java.math.BigDecimal;
import java.sql.Date;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

import unity.annotation.AnnotatedSourceDatabase;
import unity.annotation.GlobalSchema;
import unity.functions.Expression;
import unity.functions.Plus;
import unity.jdbc.UnityConnection;
import unity.predicates.And;
import unity.predicates.EquiJoinPredicate;
import unity.predicates.Greater;
import unity.predicates.GreaterEqual;
import unity.predicates.Less;
import unity.predicates.Or;
import unity.predicates.SelectionExprPredicate;
import unity.predicates.SortComparator;
import unity.query.GQDatabaseRef;
import unity.query.GlobalQuery;
import unity.query.LQTreeConstants;
import unity.query.LocalQuery;
import unity.query.SubQuery;
import unity.relational.Attribute;
import unity.relational.Relation;

/**
 * Selection, projection, sorting, duplicate elimination, union and limit, wired as LQSelNode,
 * LQProjNode, LQOrderByNode, LQDupElimNode, LQUnionNode and LQLimitNode build them.
 */
public class RelationalOperatorsTest {

	/**
	 * Collects column i of every row, in row order. The values go through an array and
	 * Arrays.asList because columns here hold nulls, and List.of would reject them.
	 */
	private static List<Object> column(List<List<Object>> rows, int i) {
		Object[] vals = new Object[rows.size()];
		for (int r = 0; r < vals.length; r++)
			vals[r] = rows.get(r).get(i);
		return Arrays.asList(vals);
	}

	@Test
	public void selectionSkipsRowsWhereTheConditionIsFalseOrNull() throws Exception {
		// WHERE salary > 1000 AND (bonus < 60 OR dept < 20)
		Operator in = scan("SELECT id, dept, salary, bonus FROM emp ORDER BY id");
		Relation r = in.getOutputRelation();
		Expression salary = col(r, "SALARY"), bonus = col(r, "BONUS"), dept = col(r, "DEPT");
		// Each constant takes the type of the column it is compared with, so 1000 is compared as a
		// salary value and not as text.
		Selection sel = new Selection(in, new And(new SelectionExprPredicate(salary, constant("1000", salary), new Greater()),
				new Or(new SelectionExprPredicate(bonus, constant("60", bonus), new Less()),
						new SelectionExprPredicate(dept, constant("20", dept), new Less()))));
		// Only id 3 survives. Ids 1 and 5 fail salary > 1000, since 1000 is not greater. Id 2 has
		// a null bonus and dept 20, so the OR is unknown or false, and id 4 has both bonus and
		// dept null.
		assertEquals(Arrays.asList(3), column(rows(sel), 0));
	}

	@Test
	public void projectionComputesExpressions() throws Exception {
		// SELECT name, salary + bonus, dept + 1
		Operator in = scan("SELECT id, name, dept, salary, bonus FROM emp ORDER BY id");
		Relation r = in.getOutputRelation();
		// The last expression adds a constant typed like DEPT; the output relation below takes its
		// attribute types from these three expressions.
		Expression[] exprs = { col(r, "NAME"), new Plus(col(r, "SALARY"), col(r, "BONUS")), new Plus(col(r, "DEPT"), constant("1", col(r, "DEPT"))) };
		Relation out = new Relation(new Attribute[] { new Attribute("name", exprs[0].getReturnType(), 20),
				new Attribute("total", exprs[1].getReturnType(), 8), new Attribute("next", exprs[2].getReturnType(), 4) });
		// Ann gives 1000.00 + 100.5 = 1100.5 and 10 + 1 = 11. Bob's null bonus and Dee's null dept
		// make those sums null without dropping the row.
		assertEquals(Arrays.asList(row("Ann", 1100.5, 11), row("Bob", null, 21), row("Cid", 2050.0, 11), row("Dee", null, null),
				row("Eve", 910.0, 31)), rows(new Projection(in, exprs, out)));
	}

	@Test
	public void orderByDescendingPutsNullsLast() throws Exception {
		// ORDER BY dept DESC, name ASC, with LQOrderByNode's block size for 0 allocated memory
		Operator in = scan("SELECT name, dept FROM emp");
		// Keys are column 1 (dept) descending, then column 0 (name) ascending; true in the boolean
		// array means ascending.
		SortComparator sorter = new SortComparator(new int[] { 1, 0 }, new boolean[] { false, true });
		// Dept 30 (Eve), then 20 (Bob), then the two 10s ordered by name (Ann, Cid), and Dee's
		// null dept last.
		assertEquals(Arrays.asList("Eve", "Bob", "Ann", "Cid", "Dee"), column(rows(new MergeSort(in, 0, 10, sorter)), 0));
	}

	@Test
	public void distinctKeepsOneRowPerValue() throws Exception {
		SortComparator sorter = new SortComparator(new int[] { 0 }, new boolean[] { true });
		// SortEliminator is fed by a MergeSort with the same comparator, so equal values arrive
		// next to each other.
		Operator sort = new MergeSort(scan("SELECT dept FROM emp"), 0, 2, sorter);
		// Sorted ascending, the depts are null, 10, 10, 20, 30, with the null first; the repeated
		// 10 is dropped.
		assertEquals(Arrays.asList(null, 10, 20, 30), column(rows(new SortEliminator(sort, sorter)), 0));
	}

	@Test
	public void unionAllAppendsAndUnionConvertsTypesAndDropsDuplicates() throws Exception {
		// Five emp rows followed by three dept rows give 8, with no duplicates removed.
		assertEquals(8, rows(new AppendOp(scan("SELECT dept FROM emp"), scan("SELECT id FROM dept"))).size());

		Operator[] children = { scan("SELECT dept FROM emp"), scan("SELECT CAST(id AS DECIMAL(5,1)) FROM emp2") };
		Relation leftRelation = children[0].getOutputRelation();
		Relation rightRelation = children[1].getOutputRelation();
		Expression[] leftExpr = new Expression[1];
		Expression[] rightExpr = new Expression[1];
		boolean[] typeConvert = new boolean[2];
		// unionCompatible fills leftExpr and rightExpr and flags each side in typeConvert; only
		// the INT dept side needs converting to match the DECIMAL(5,1) column.
		Relation out = Relation.unionCompatible(leftRelation, rightRelation, leftExpr, rightExpr, typeConvert);
		assertEquals(Arrays.asList(true, false), Arrays.asList(typeConvert[0], typeConvert[1]));
		// The left input is wrapped in a Projection that applies leftExpr; the right side is left
		// as is because typeConvert[1] is false.
		children[0] = new Projection(children[0], leftExpr, leftRelation);
		SortComparator sorter = new SortComparator(new int[] { 0 }, new boolean[] { true });
		// Both inputs are sorted with the comparator the set operation uses, under different
		// memory sizes. Merging left null, 10, 10, 20, 30 with right 1.0, 2.0, 6.0 gives null,
		// 1.0, 2.0, 6.0, 10, 20, 30.
		Operator union = new SortSetOp(new Operator[] { new MergeSort(children[0], 1000, 2, sorter), new MergeSort(children[1], 3, 2, sorter) },
				sorter, out, LQTreeConstants.UNION);
		List<Object> values = column(rows(union), 0);
		// the right side ends first, and the left side's 10 still comes once
		assertEquals(Arrays.asList(null, new BigDecimal("1.0"), new BigDecimal("2.0"), new BigDecimal("6.0"), new BigDecimal("10"),
				new BigDecimal("20"), new BigDecimal("30")), values);
	}

	/**
	 * Offset 1 skips id 1, then count 2 takes ids 2 and 3 from the ordered ids 1 to 5.
	 */
	@Test
	public void limitSkipsThenCounts() throws Exception {
		// LIMIT 2 OFFSET 1
		assertEquals(Arrays.asList(2, 3), column(rows(new Limit(scan("SELECT id FROM emp ORDER BY id"), 1, 2)), 0));
	}

	@Test
	public void unionAllClosedEarlyClosesTheFirstInput() throws Exception {
		ResultSetScan first = scan("SELECT dept FROM emp");
		// The ResultSet is kept before wrapping, so its statement can still be checked after the
		// append is closed.
		ResultSet firstRows = first.rs;
		AppendOp append = new AppendOp(first, scan("SELECT id FROM dept"));
		append.init();
		append.next();
		// Closing after one next, while the first input is still mid-scan, must also close that
		// input's statement.
		append.close();
		assertTrue(firstRows.getStatement().isClosed());
	}

	@Test
	public void scanOfAResultSetPrintsWithoutAQuery() throws Exception {
		// A scan built from a ResultSet has no query text, so its description ends right after the
		// label.
		assertEquals("RESULTSET SCAN: ", scan("SELECT id FROM emp").toString());
	}

	@Test
	public void bufferReportsAFailedInput() throws Exception {
		// LQJoinNode's join type 303 over a selection that cannot compare: WHERE hired >= name
		Operator in = scan("SELECT name, hired FROM emp");
		Relation r = in.getOutputRelation();
		// HIRED is a DATE and NAME a VARCHAR, so the comparison fails; BufferOperator must hand
		// that failure on as an IOException rather than end early.
		Selection sel = new Selection(in, new SelectionExprPredicate(col(r, "HIRED"), col(r, "NAME"), new GreaterEqual()));
		assertThrows(IOException.class, () -> rows(new BufferOperator(sel, 5000, 2500, 1666)));
	}

	/**
	 * A distributed join as LQJoinNode builds it: the second input is the delayed local query of a
	 * source on TestDb's database, run restricted to the first input's values of column attr.
	 */
	private static Operator distributedJoin(String firstSql, String secondSql, int attr) throws Exception {
		// Same join, with the delayed query as the second input.
		return distributedJoin(firstSql, secondSql, attr, false);
	}

	/** With swap the delayed second query is input[0], as LQJoinNode builds it for a swapped join. */
	private static Operator distributedJoin(String firstSql, String secondSql, int attr, boolean swap) throws Exception {
		AnnotatedSourceDatabase db = new AnnotatedSourceDatabase();
		db.setDatabaseName("test");
		// This is the in-memory URL TestDb opens, so the delayed query reads the tables that scan
		// created.
		db.setURLJava("jdbc:hsqldb:mem:operatortests");
		GlobalSchema gs = new GlobalSchema();
		gs.addDatabase(db);
		GlobalQuery gq = new GlobalQuery(new ArrayList<SubQuery>(), null);
		gq.setConnection(new UnityConnection(gs, null));
		GQDatabaseRef ref = new GQDatabaseRef("test", db);
		LocalQuery lq = new LocalQuery(ref, gq);
		lq.setSQLQueryString(secondSql);
		// This scan is built from the LocalQuery, not from a ResultSet, and the two are linked
		// both ways; it has no rows until the query runs.
		ResultSetScan second = new ResultSetScan(lq);
		lq.setResultSetScanOp(second);
		// The delayed scan cannot describe itself before it runs, so its output relation is copied
		// from an eager scan of the same SQL.
		second.setOutputRelation(scan(secondSql).getOutputRelation());
		second.setDelayedExecution(true);
		// Both sides join on the same column index attr, compared as objects.
		EquiJoinPredicate p = new EquiJoinPredicate(new int[] { attr }, new int[] { attr }, EquiJoinPredicate.OBJECT_KEY);
		// With swap, the delayed scan goes to index 0 and DistributedJoin is told so by true.
		if (swap)
			return new DistributedJoin(new Operator[] { second, scan(firstSql) }, p, ref, true, gq);
		return new DistributedJoin(new Operator[] { scan(firstSql), second }, p, ref, false, gq);
	}

	/**
	 * JUnit runs the test on a separate thread, so a join that blocks fails after 60 seconds
	 * instead of hanging the run.
	 */
	@Test
	@Timeout(value = 60, threadMode = Timeout.ThreadMode.SEPARATE_THREAD)
	public void distributedJoinBindsTheFirstInputsValuesAndReportsAFailedQuery() throws Exception {
		Date d1 = Date.valueOf("2020-01-31"), d2 = Date.valueOf("2019-06-15");
		// Joining on hired, ids 1 and 2 of the first input each match their own emp row, and each
		// result row is the first input's columns followed by the second's. The bonus join has
		// only nulls, which match nothing, so it returns no rows. The last join binds names where
		// ids are expected, and the source's failure surfaces as an IOException.
		assertEquals(Arrays.asList(row(1, d1, 1, d1), row(2, d2, 2, d2)),
				rows(distributedJoin("SELECT id, hired FROM emp WHERE id < 3", "SELECT id, hired FROM emp ORDER BY id", 1)));
		// only nulls to join on
		assertEquals(0, rows(distributedJoin("SELECT id, bonus FROM emp WHERE bonus IS NULL", "SELECT id, bonus FROM emp", 1)).size());
		// the source fails the query: names are no ids
		assertThrows(IOException.class, () -> rows(distributedJoin("SELECT name FROM emp", "SELECT id FROM emp", 0)));
	}

	@Test
	@Timeout(value = 60, threadMode = Timeout.ThreadMode.SEPARATE_THREAD)
	public void swappedDistributedJoinDescribesItsRowsInInputOrder() throws Exception {
		Operator op = distributedJoin("SELECT id FROM emp WHERE id = 1", "SELECT id, hired FROM emp", 0, true);
		// The row lists input[0]'s id and hired before input[1]'s id, so hired is attribute 1 of
		// the output relation.
		assertEquals(Arrays.asList(row(1, Date.valueOf("2020-01-31"), 1)), rows(op));
		assertEquals(1, op.getOutputRelation().getAttributeIndexByName("hired"));
	}
}
