/*
 * Tests the selection predicates and sort comparators on four fixed rows of (name, dept), where
 * Dee's dept is NULL. Each predicate test puts two expressions and a comparison operator into a
 * SelectionExprPredicate and passes it to names(). names() returns the names of the accepted rows
 * in ROWS order, so every expected list depends on order. The comparator tests add rows whose dept
 * is a BigDecimal or a Long, which mixes numeric types with the Integer values in ROWS.
 */
package unity.predicates;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;

import unity.functions.ConstantValue;
import unity.functions.ExprList;
import unity.functions.Expression;
import unity.functions.ExtractAttribute;
import unity.relational.Attribute;
import unity.relational.Relation;
import unity.relational.Tuple;
import unity.util.StringFunc;

/**
 * Comparisons as LQCondNode builds them, over rows (name, dept) where dept may be NULL.
 */
public class PredicatesTest {

	/**
	 * Column 0 is name and column 1 is dept; these are the indexes the ExtractAttribute
	 * expressions below pass.
	 */
	private static final Relation REL = new Relation(new Attribute[] { new Attribute("name", Attribute.TYPE_STRING, 10),
			new Attribute("dept", Attribute.TYPE_INT, 4) });

	/**
	 * Arrays.asList gives a fixed-size list, so a test that adds rows must copy it first.
	 */
	private static final List<Tuple> ROWS = Arrays.asList(new Tuple(new Object[] { "Ann", 10 }, REL), new Tuple(new Object[] { "Bob", 20 }, REL),
			new Tuple(new Object[] { "Dee", null }, REL), new Tuple(new Object[] { "Eve", 30 }, REL));

	/**
	 * Runs evaluate on each row in order and collects column 0, so [Ann, Eve] means rows one and
	 * four passed; any exception from evaluate fails the test.
	 */
	private static List<Object> names(SelectionPredicate p) throws Exception {
		List<Object> names = new ArrayList<Object>();
		for (Tuple t : ROWS) {
			if (p.evaluate(t))
				names.add(t.getObject(0));
		}
		return names;
	}

	@Test
	public void inAndNotInLeaveOutNull() throws Exception {
		Expression dept = new ExtractAttribute(1, Attribute.TYPE_INT);
		Expression list = new ExprList(new Expression[] { new ConstantValue("10"), new ConstantValue("30") });
		// Dee's NULL dept is in neither result: IN keeps Ann (10) and Eve (30), and NOT IN keeps
		// only Bob (20), not Bob and Dee.
		assertEquals(Arrays.asList("Ann", "Eve"), names(new SelectionExprPredicate(dept, list, new In(false))));
		assertEquals(Arrays.asList("Bob"), names(new SelectionExprPredicate(dept, list, new In(true))));
	}

	@Test
	public void inMatchesNumbersByValue() throws Exception {
		// dept IN (10.0, 30.0) with an INTEGER column
		Expression list = new ExprList(new Expression[] { new ConstantValue("10.0"), new ConstantValue("30.0") });
		// The constants are decimal text and dept holds Integer values, so Ann and Eve match only
		// if values are compared as numbers, not as text or with Java equals.
		assertEquals(Arrays.asList("Ann", "Eve"), names(new SelectionExprPredicate(new ExtractAttribute(1, Attribute.TYPE_INT), list, new In(false))));
	}

	@Test
	public void stringAgainstNumberComparesAsText() throws Exception {
		// name = dept, as in r_name = n_nationkey across two sources
		Expression name = new ExtractAttribute(0, Attribute.TYPE_STRING);
		Expression dept = new ExtractAttribute(1, Attribute.TYPE_INT);
		// No name text equals any dept shown as text, and Dee's NULL matches nothing, so the
		// result is empty.
		assertEquals(Arrays.asList(), names(new SelectionExprPredicate(name, dept, new Equal())));
	}

	@Test
	public void likeMatchesTheWholeValue() throws Exception {
		// the parser's pattern is converted once for the constant (type 117) and again by Like
		Expression name = new ExtractAttribute(0, Attribute.TYPE_STRING);
		// '%e' keeps the names ending in e, NOT LIKE '_o_' removes only Bob, and 'A%' keeps only
		// Ann.
		assertEquals(Arrays.asList("Dee", "Eve"), names(new SelectionExprPredicate(name, pattern("'%e'", name), new Like(false))));
		assertEquals(Arrays.asList("Ann", "Dee", "Eve"), names(new SelectionExprPredicate(name, pattern("'_o_'", name), new Like(true))));
		assertEquals(Arrays.asList("Ann"), names(new SelectionExprPredicate(name, pattern("'A%'", name), new Like(false))));
		// A NULL value makes LIKE false instead of throwing.
		assertFalse(new Like(false).evaluate(null, "%"));
	}

	private static Expression pattern(String sqlPattern, Expression other) {
		ConstantValue c = new ConstantValue(StringFunc.convertSQLPatternToJavaPattern(sqlPattern));
		// Gives the constant the other operand's return type, so both sides of the Like have the
		// same type.
		c.changeType(other.getReturnType());
		return c;
	}

	@Test
	public void greaterAndLessAreFalseOnNullAndCompareNumbersByValue() throws Exception {
		Expression dept = new ExtractAttribute(1, Attribute.TYPE_INT);
		// Only 20 and 30 are greater than the BigDecimal 10.5, and the NULL dept is left out
		// instead of counting as smaller.
		assertEquals(Arrays.asList("Bob", "Eve"), names(new SelectionExprPredicate(dept, new ConstantValue(new BigDecimal("10.5")), new Greater())));
		// Only Ann's 10 is less than the Double 15.0, and Dee's NULL gives false.
		assertEquals(Arrays.asList("Ann"), names(new SelectionExprPredicate(dept, new ConstantValue(15.0), new Less())));
		// Strings compare by text, and Long 3 equals Integer 3 by value, so Less returns false.
		assertTrue(new Greater().evaluate("b", "a"));
		assertFalse(new Less().evaluate(3L, 3));
	}

	@Test
	public void sortComparatorOrdersNullsAndMixedNumbers() {
		// Sorts on the single key column 1 (dept) with false as its direction flag; the expected
		// order below shows that false means descending.
		SortComparator desc = new SortComparator(new int[] { 1 }, new boolean[] { false });
		List<Tuple> rows = new ArrayList<Tuple>(ROWS);
		// Cid's BigDecimal 20.0 equals Bob's Integer 20 by value, and Fay's Long 25 falls between
		// 30 and 20.
		rows.add(new Tuple(new Object[] { "Cid", new BigDecimal("20.0") }, REL));
		rows.add(new Tuple(new Object[] { "Fay", 25L }, REL));
		// List.sort is stable, so Bob stays ahead of Cid, who has an equal key and was added
		// later.
		rows.sort(desc);
		List<Object> order = new ArrayList<Object>();
		for (Tuple t : rows)
			order.add(t.getObject(0));
		// The expected descending order is 30 Eve, 25 Fay, 20 Bob, 20.0 Cid, 10 Ann, with Dee's
		// NULL last.
		assertEquals(Arrays.asList("Eve", "Fay", "Bob", "Cid", "Ann", "Dee"), order);
		// After the sort rows.get(3) is Cid, so this checks that Integer 20 and BigDecimal 20.0
		// compare equal.
		assertEquals(0, desc.sqlcompare(ROWS.get(1), rows.get(3)));
	}

	@Test
	public void exprSortComparatorComparesLaterKeysAfterTwoNullsAndMixedNumbers() {
		// ORDER BY or GROUP BY dept, name, as LQOrderByNode and LQGroupByNode build it
		ExprSortComparator sorter = new ExprSortComparator(new Expression[] { new ExtractAttribute(1, Attribute.TYPE_INT),
				new ExtractAttribute(0, Attribute.TYPE_STRING) }, new boolean[] { true, true });
		// Both depts are NULL, so the comparison moves on to name, and Dee sorts after Cid.
		assertTrue(sorter.sqlcompare(ROWS.get(2), new Tuple(new Object[] { "Cid", null }, REL)) > 0);
		// Integer 10 and Double 10.5 compare by value, so Ann sorts first and the name key is
		// never reached.
		assertTrue(sorter.sqlcompare(ROWS.get(0), new Tuple(new Object[] { "Cid", 10.5 }, REL)) < 0);
	}
}
