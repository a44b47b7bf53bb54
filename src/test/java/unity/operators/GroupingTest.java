/*
 * Builds GROUP BY pipelines from operators. A MergeSort ordered by the grouping expressions feeds
 * a SortGrouper that computes aggregates, and the aggregates are created by name through
 * reflection. The tests cover each aggregate kind on emp grouped by dept. They also cover
 * aggregates with no grouping, where the whole input forms one row even when it is empty.
 */
package unity.operators;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static unity.operators.TestDb.col;
import static unity.operators.TestDb.row;
import static unity.operators.TestDb.rows;
import static unity.operators.TestDb.scan;

import java.math.BigDecimal;
import java.sql.Date;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;

import unity.functions.Aggregate_Function;
import unity.functions.Expression;
import unity.predicates.ExprSortComparator;
import unity.predicates.SortComparator;
import unity.query.LQExprNode;
import unity.query.LQGroupByNode;
import unity.relational.Attribute;
import unity.relational.Relation;

/**
 * GROUP BY wired as LQGroupByNode builds it: a MergeSort on the grouping expressions, then a
 * SortGrouper with the aggregates, which are found by reflection as LQExprNode finds them.
 */
public class GroupingTest {

	private static Aggregate_Function aggregate(String name, Expression arg) throws Exception {
		assertTrue(LQGroupByNode.isAggregateFunction(name));
		// The class is A_ plus the formatted function name, and its first public constructor
		// receives the single argument expression.
		Class<?> c = LQExprNode.findClass("A_" + LQExprNode.formatFunctionName(name));
		return (Aggregate_Function) c.getConstructors()[0].newInstance(arg);
	}

	private static SortGrouper groupBy(Operator in, Expression[] groups, Aggregate_Function[] aggs) {
		// The output columns are the grouping values followed by the aggregates, each typed by its
		// own expression.
		Attribute[] attrs = new Attribute[groups.length + aggs.length];
		for (int i = 0; i < attrs.length; i++)
			attrs[i] = new Attribute("c" + i, i < groups.length ? groups[i].getReturnType() : aggs[i - groups.length].getReturnType(), 10);
		// With no grouping there is nothing to sort, so the input goes straight to the grouper
		// with no comparator.
		if (groups.length == 0)
			return new SortGrouper(in, null, groups, aggs, new Relation(attrs));
		boolean[] asc = new boolean[groups.length];
		Arrays.fill(asc, true);
		SortComparator sorter = new ExprSortComparator(groups, asc);
		// One comparator both orders the sort and lets the grouper detect where one group ends, so
		// the two stay consistent.
		return new SortGrouper(new MergeSort(in, 1000, 2, sorter), sorter, groups, aggs, new Relation(attrs));
	}

	@Test
	public void eachAggregateKindPerGroup() throws Exception {
		Operator in = scan("SELECT id, name, dept, salary, bonus, hired FROM emp ORDER BY id");
		Relation r = in.getOutputRelation();
		String[] names = { "COUNT", "SUM", "AVG", "MIN", "MAX", "GROUP_CONCAT", "VARIANCE", "STDDEV", "STD", "BIT_AND", "BIT_OR", "BIT_XOR" };
		String[] args = { "BONUS", "SALARY", "BONUS", "NAME", "HIRED", "NAME", "SALARY", "SALARY", "SALARY", "ID", "ID", "ID" };
		Aggregate_Function[] aggs = new Aggregate_Function[names.length];
		for (int i = 0; i < names.length; i++)
			aggs[i] = aggregate(names[i], col(r, args[i]));
		// SUM over the salary column is typed decimal.
		assertEquals(Attribute.TYPE_DECIMAL, aggs[1].getReturnType());

		// Groups come out in ascending dept order, with the NULL dept first. COUNT of bonus counts
		// non-NULL values only, so a group with a NULL bonus shows 0 and AVG NULL. Dept 10 has two
		// salaries with variance 250000, which gives a standard deviation of 500.
		List<List<Object>> groups = rows(groupBy(in, new Expression[] { col(r, "DEPT") }, aggs));
		assertEquals(Arrays.asList(
				row(null, 0, new BigDecimal("1200.00"), null, "Dee", Date.valueOf("2018-12-31"), "Dee", 0.0, 0.0, 0.0, 4, 4, 4),
				row(10, 2, new BigDecimal("3000.00"), 75.25, "Ann", Date.valueOf("2021-03-01"), "Ann,Cid", 250000.0, 500.0, 500.0, 1, 3, 2),
				row(20, 0, new BigDecimal("1500.00"), null, "Bob", Date.valueOf("2019-06-15"), "Bob", 0.0, 0.0, 0.0, 2, 2, 2),
				row(30, 1, new BigDecimal("900.00"), 10.0, "Eve", null, "Eve", 0.0, 0.0, 0.0, 5, 5, 5)), groups);
	}

	@Test
	public void aggregatesWithoutGroupingFormOneGroup() throws Exception {
		Operator in = scan("SELECT id, bonus FROM emp");
		Relation r = in.getOutputRelation();
		Aggregate_Function[] aggs = { aggregate("count", col(r, "ID")), aggregate("Sum", col(r, "BONUS")), aggregate("max", col(r, "BONUS")) };
		// Ungrouped, the five rows form one group: five ids, bonuses summing to 160.5 and a
		// maximum of 100.5.
		assertEquals(Arrays.asList(row(5, 160.5, 100.5)), rows(groupBy(in, new Expression[0], aggs)));

		// an empty input still gives the one row: COUNT 0, the others NULL
		in = new Limit(scan("SELECT id, bonus FROM emp"), 0, 0);
		aggs = new Aggregate_Function[] { aggregate("COUNT", col(r, "ID")), aggregate("SUM", col(r, "BONUS")) };
		assertEquals(Arrays.asList(row(0, null)), rows(groupBy(in, new Expression[0], aggs)));
		in = new Limit(scan("SELECT id, bonus FROM emp"), 0, 0);
		// With a grouping column, an empty input yields no groups at all.
		assertEquals(0, rows(groupBy(in, new Expression[] { col(r, "ID") }, aggs)).size());
	}
}
