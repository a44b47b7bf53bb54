/*
 * Builds the join operators directly over TestDb scans and compares their rows with expected
 * lists. It covers early and dynamic hash joins, buffered inputs, outer joins, joins on
 * expressions and on string or composite keys, and a filter applied after the key match. It also
 * covers nested loops, a cross product and a MERGE that gathers matched values into lists.
 * Hash-join output order is not fixed, so results are compared after sorting by their string form.
 * Each case asks empAndDept for fresh scans instead of reusing operators that have already been
 * read.
 */
package unity.operators;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static unity.operators.TestDb.col;
import static unity.operators.TestDb.row;
import static unity.operators.TestDb.rows;
import static unity.operators.TestDb.scan;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

import org.junit.jupiter.api.Test;

import unity.functions.Expression;
import unity.functions.M_ChooseNN;
import unity.functions.M_Group;
import unity.functions.Multiply;
import unity.predicates.EquiJoinPredicate;
import unity.predicates.Greater;
import unity.predicates.MatchPredicate;
import unity.predicates.SelectionExprPredicate;
import unity.relational.Attribute;
import unity.relational.Relation;

/**
 * Joins wired as LQJoinNode, LQProductNode and LQMergeNode build them, over emp(id, name, dept)
 * and dept(id, dname): Ann and Cid are in 10, Bob in 20, Dee has no dept, Eve's 30 and dept 40
 * have no partner.
 */
public class JoinTest {

	/**
	 * The inner join on emp.dept = dept.id, in the order sorted produces. Dee and Eve have no
	 * match, and dept 40 has no employee.
	 */
	private static final List<List<Object>> INNER = Arrays.asList(row(1, "Ann", 10, 10, "Sales"),
			row(2, "Bob", 20, 20, "R&D"), row(3, "Cid", 10, 10, "Sales"));

	private static Operator[] empAndDept() throws Exception {
		// Returns new scans on each call, so every join reads its inputs from the start.
		return new Operator[] { scan("SELECT id, name, dept FROM emp"), scan("SELECT id, dname FROM dept") };
	}

	/** joinType 304 (the default), 303 with buffered inputs, or an outer join. */
	private static EarlyHashJoin earlyHashJoin(Operator[] in, EquiJoinPredicate p, boolean left, boolean right) {
		// Only the inputs, the predicate and the two outer-join flags vary; the other arguments
		// stay fixed.
		return new EarlyHashJoin(in, p, 1000, 10, 23, true, 1, 1, 10, 1, false, 1.0, left, right);
	}

	private static List<List<Object>> sorted(List<List<Object>> rows) {
		// Sorts a copy by toString so that joins emitting rows in different orders compare equal.
		rows = new ArrayList<List<Object>>(rows);
		rows.sort(Comparator.comparing(Object::toString));
		return rows;
	}

	@Test
	public void hashJoinsMatchEqualKeysOnly() throws Exception {
		// Matches emp column 2 (dept) to dept column 0 (id) as int keys.
		EquiJoinPredicate onDept = new EquiJoinPredicate(new int[] { 2 }, new int[] { 0 }, EquiJoinPredicate.INT_KEY);
		assertEquals(INNER, sorted(rows(earlyHashJoin(empAndDept(), onDept, false, false))));

		Operator[] in = empAndDept();
		// Wrapping both inputs in BufferOperator must not change the joined rows.
		Operator[] buffered = { new BufferOperator(in[0], 5000, 2500, 1666), new BufferOperator(in[1], 5000, 2500, 1666) };
		assertEquals(INNER, sorted(rows(earlyHashJoin(buffered, onDept, false, false))));

		assertEquals(INNER, sorted(rows(new DynamicHashJoin(empAndDept(), onDept, 100, 10, 23, false, false))));
		// dept as the inner side: Dee's null dept probes nothing
		in = empAndDept();
		EquiJoinPredicate onId = new EquiJoinPredicate(new int[] { 0 }, new int[] { 2 }, EquiJoinPredicate.INT_KEY);
		// With dept as the first input, each output row starts with dept's columns.
		assertEquals(Arrays.asList(row(10, "Sales", 1, "Ann", 10), row(10, "Sales", 3, "Cid", 10), row(20, "R&D", 2, "Bob", 20)),
				sorted(rows(new DynamicHashJoin(new Operator[] { in[1], in[0] }, onId, 100, 10, 23, false, false))));
	}

	@Test
	public void bufferedHashJoinEndsWhenBothInputsEndTogether() throws Exception {
		Operator[] in = { scan("SELECT id, name FROM emp"), scan("SELECT id, name FROM emp") };
		Operator[] buffered = { new BufferOperator(in[0], 5000, 2500, 1666), new BufferOperator(in[1], 5000, 2500, 1666) };
		EquiJoinPredicate onId = new EquiJoinPredicate(new int[] { 0 }, new int[] { 0 }, EquiJoinPredicate.INT_KEY);
		// Both sides are the same five rows and run out together. The timeout turns a join that
		// never finishes into a failure instead of a hang.
		List<List<Object>> rows = assertTimeoutPreemptively(Duration.ofSeconds(10), () -> rows(earlyHashJoin(buffered, onId, false, false)));
		assertEquals(Arrays.asList(row(1, "Ann", 1, "Ann"), row(2, "Bob", 2, "Bob"), row(3, "Cid", 3, "Cid"), row(4, "Dee", 4, "Dee"),
				row(5, "Eve", 5, "Eve")), sorted(rows));
	}

	@Test
	public void outerHashJoinPadsUnmatchedRowsWithNulls() throws Exception {
		EquiJoinPredicate onDept = new EquiJoinPredicate(new int[] { 2 }, new int[] { 0 }, EquiJoinPredicate.INT_KEY);
		// In a full outer join, rows without a partner on either side are padded with NULLs for
		// the other side.
		List<List<Object>> expected = new ArrayList<List<Object>>(INNER);
		expected.add(row(4, "Dee", null, null, null));
		expected.add(row(5, "Eve", 30, null, null));
		expected.add(row(null, null, null, 40, "Empty"));
		assertEquals(sorted(expected), sorted(rows(earlyHashJoin(empAndDept(), onDept, true, true))));
		// the memory LQJoinNode gives a join over a large left input
		assertEquals(sorted(expected), sorted(rows(new EarlyHashJoin(empAndDept(), onDept, 200000, 10, 23, true, 1, 1, 10, 1, false, 1.0, true, true))));
	}

	@Test
	public void joinOnExpressionsWithFilterCondition() throws Exception {
		Operator[] in = empAndDept();
		Relation emp = in[0].getOutputRelation();
		Relation dept = in[1].getOutputRelation();
		// ON emp.id * 10 = dept.id: Ann 10, Bob 20, Dee 40
		ArrayList<Expression> left = new ArrayList<Expression>();
		// The constant 10 is typed like the id column. Dee's id 4 gives 40 and matches the
		// department with no employee, while Cid's 30 and Eve's 50 find nothing.
		left.add(new Multiply(col(emp, "ID"), TestDb.constant("10", col(emp, "ID"))));
		ArrayList<Expression> right = new ArrayList<Expression>();
		right.add(col(dept, "ID"));
		// A predicate built from expression lists computes its keys from each tuple instead of
		// reading key columns.
		EquiJoinPredicate p = new EquiJoinPredicate(left, right);
		assertEquals(Arrays.asList(row(1, "Ann", 10, 10, "Sales"), row(2, "Bob", 20, 20, "R&D"), row(4, "Dee", null, 40, "Empty")),
				sorted(rows(earlyHashJoin(in, p, false, false))));

		// ON emp.dept = dept.id AND emp.id > 1: the filter sees the joined tuple (emp, then dept)
		in = empAndDept();
		// The filter's column is looked up in emp merged with dept, so the ID it finds comes from
		// the emp side of the joined tuple.
		Relation joined = new Relation(in[0].getOutputRelation());
		joined.mergeRelation(in[1].getOutputRelation());
		p = new EquiJoinPredicate(new int[] { 2 }, new int[] { 0 }, EquiJoinPredicate.INT_KEY);
		// Only key matches with emp.id > 1 survive, which drops Ann and leaves Bob and Cid.
		p.setFilterPredicate(new SelectionExprPredicate(col(joined, "ID"), TestDb.constant("1", col(joined, "ID")), new Greater()));
		assertEquals(INNER.subList(1, 3), sorted(rows(earlyHashJoin(in, p, false, false))));
	}

	@Test
	public void hashJoinOnStringAndMultiAttributeKeys() throws Exception {
		Operator[] in = { scan("SELECT id, name FROM emp"), scan("SELECT id, name FROM emp2") };
		// Only Bob has the same name in both emp and emp2.
		EquiJoinPredicate onName = new EquiJoinPredicate(new int[] { 1 }, new int[] { 1 }, EquiJoinPredicate.STRING_KEY);
		assertEquals(Arrays.asList(row(2, "Bob", 2, "Bob")), rows(earlyHashJoin(in, onName, false, false)));
		in = new Operator[] { scan("SELECT id, name FROM emp"), scan("SELECT id, name FROM emp2") };
		// Object keys combine id and name, so both must agree for a match.
		EquiJoinPredicate onBoth = new EquiJoinPredicate(new int[] { 0, 1 }, new int[] { 0, 1 }, EquiJoinPredicate.OBJECT_KEY);
		assertEquals(Arrays.asList(row(2, "Bob", 2, "Bob")), rows(earlyHashJoin(in, onBoth, false, false)));
	}

	@Test
	public void hashJoinOnNegativeKeys() throws Exception {
		// ON -emp.dept = -dept.id, as int columns and as expressions
		Operator[] in = { scan("SELECT id, name, -dept FROM emp"), scan("SELECT -id, dname FROM dept") };
		// Negated int keys must hash and match just as positive ones do.
		EquiJoinPredicate onDept = new EquiJoinPredicate(new int[] { 2 }, new int[] { 0 }, EquiJoinPredicate.INT_KEY);
		assertEquals(Arrays.asList(row(1, "Ann", -10, -10, "Sales"), row(2, "Bob", -20, -20, "R&D"), row(3, "Cid", -10, -10, "Sales")),
				sorted(rows(earlyHashJoin(in, onDept, false, false))));
		in = new Operator[] { scan("SELECT id, name, -dept FROM emp"), scan("SELECT -id, dname FROM dept") };
		assertEquals(3, rows(new DynamicHashJoin(in, onDept, 100, 10, 23, false, false)).size());

		in = empAndDept();
		Expression dept = col(in[0].getOutputRelation(), "DEPT");
		Expression id = col(in[1].getOutputRelation(), "ID");
		ArrayList<Expression> left = new ArrayList<Expression>();
		// Both sides are multiplied by -1, so the keys are negative but the joined rows are the
		// same as INNER.
		left.add(new Multiply(dept, TestDb.constant("-1", dept)));
		ArrayList<Expression> right = new ArrayList<Expression>();
		right.add(new Multiply(id, TestDb.constant("-1", id)));
		assertEquals(INNER, sorted(rows(earlyHashJoin(in, new EquiJoinPredicate(left, right), false, false))));
	}

	@Test
	public void hashJoinWithAnEmptyInput() throws Exception {
		EquiJoinPredicate onDept = new EquiJoinPredicate(new int[] { 2 }, new int[] { 0 }, EquiJoinPredicate.INT_KEY);
		Operator[] in = empAndDept();
		// An empty dept side gives no inner rows.
		in[1] = new Limit(in[1], 0, 0);
		assertEquals(0, rows(earlyHashJoin(in, onDept, false, false)).size());
		in = empAndDept();
		in[1] = new Limit(in[1], 0, 0);
		// A left outer join still emits all five emp rows, padded with NULLs.
		assertEquals(5, rows(earlyHashJoin(in, onDept, true, false)).size());
	}

	@Test
	public void nestedLoopJoinAndProduct() throws Exception {
		EquiJoinPredicate onDept = new EquiJoinPredicate(new int[] { 2 }, new int[] { 0 }, EquiJoinPredicate.INT_KEY);
		// With no predicate, the nested loop yields the full product: 5 employees times 3
		// departments gives 15 rows.
		assertEquals(INNER, sorted(rows(new NestedLoopJoin(empAndDept(), onDept, 50001))));
		List<List<Object>> product = rows(new NestedLoopJoin(empAndDept(), null, 50001));
		assertEquals(15, product.size());
		assertEquals(row(5, "Eve", 30, 40, "Empty"), sorted(product).get(14));
	}

	@Test
	public void mergeGivesMultiValuedCells() throws Exception {
		// select id, name from emp MERGE ON q1.id = q2.id EXTRACT CHOOSENN(q1.C1, q2.C1, 1), GROUP(q1.C2, q2.C2) select id, name from emp2
		Operator[] in = { scan("SELECT id, name FROM emp"), scan("SELECT id, name FROM emp2") };
		EquiJoinPredicate onId = new EquiJoinPredicate(new int[] { 0 }, new int[] { 0 }, EquiJoinPredicate.INT_KEY);
		// The full outer join keeps ids found in only one of emp and emp2, so the merge sees a
		// NULL on the missing side.
		Operator join = earlyHashJoin(in, onId, true, true);
		Relation joined = join.getOutputRelation();
		// Indexes refer to the joined tuple: 0 and 2 are the two ids, 1 and 3 the two names. GROUP
		// lists both names with NULL for a missing side, and M_ChooseNN still yields an id when
		// one side is NULL, as id 6 shows.
		Expression[] funcs = { new M_ChooseNN(new unity.functions.ExtractAttribute(0, Attribute.TYPE_INT), new unity.functions.ExtractAttribute(2, Attribute.TYPE_INT), 1),
				new M_Group(new unity.functions.ExtractAttribute(1, Attribute.TYPE_STRING), new unity.functions.ExtractAttribute(3, Attribute.TYPE_STRING)) };
		MatchPredicate mp = new MatchPredicate(funcs);
		Relation out = mp.generateOutputRelation(joined, false,
				new Relation(new Attribute[] { new Attribute("id", Attribute.TYPE_INT, 4), new Attribute("names", Attribute.TYPE_STRING, 20) }));
		MatchOperator match = new MatchOperator(join, mp);
		// Without this, the operator would not carry the two named result columns built by
		// generateOutputRelation.
		match.setOutputRelation(out);
		assertEquals(Arrays.asList(row(1, Arrays.asList("Ann", "Anne")), row(2, Arrays.asList("Bob", "Bob")),
				row(3, Arrays.asList("Cid", null)), row(4, Arrays.asList("Dee", null)), row(5, Arrays.asList("Eve", null)),
				row(6, Arrays.asList(null, "Fay"))), sorted(rows(match)));
	}
}
