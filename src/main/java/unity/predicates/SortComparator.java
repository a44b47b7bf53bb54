package unity.predicates;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.sql.SQLException;
import java.util.Comparator;
import java.util.Date;

import unity.relational.Relation;
import unity.relational.Tuple;

/**
 * Orders tuples by a list of attribute positions, each ascending or descending. A null sorts
 * before any value when ascending and after it when descending, and two nulls are equal, so
 * equal tuples (nulls included) end up next to each other.
 */
public class SortComparator implements Comparator<Object> {

	private int[] attrLocs;

	protected boolean[] sortAsc;

	/**
	 * Stays 0 after the no-argument constructor, so sqlcompare then treats all tuples as equal
	 * unless a subclass overrides it.
	 */
	protected int numAttrs;

	/**
	 * For subclasses that compare by other means.
	 */
	public SortComparator() {
	}

	/**
	 * @param attrLocs the positions of the sort attributes, most significant first
	 * @param sortAscending true for each attribute sorted ascending
	 */
	public SortComparator(int[] attrLocs, boolean[] sortAscending) {
		this.attrLocs = attrLocs;
		sortAsc = sortAscending;
		numAttrs = attrLocs.length;
	}

	/**
	 * Compares two tuples; the same as sqlcompare.
	 */
	public int compare(Object o1, Object o2) {
		return sqlcompare(o1, o2);
	}

	/**
	 * Compares two tuples attribute by attribute.
	 *
	 * @return negative, zero or positive as o1 sorts before, with or after o2
	 */
	public int sqlcompare(Object o1, Object o2) {
		Tuple t1 = (Tuple) o1;
		Tuple t2 = (Tuple) o2;
		for (int i = 0; i < numAttrs; i++) {
			int val = compareValues(t1.getObject(attrLocs[i]), t2.getObject(attrLocs[i]));
			if (val != 0)
				return sortAsc[i] ? val : -val;
		}
		return 0;
	}

	/**
	 * Compares two values. A null is less than any value and equal to another null. Numbers of
	 * different classes compare by value, dates of different classes by time, and a string against
	 * another value as strings. Values that are not comparable compare by their text.
	 *
	 * @return negative, zero or positive as v1 is less than, equal to or greater than v2
	 */
	public static int compareValues(Object v1, Object v2) {
		if (v1 == null || v2 == null)
			return (v1 == null ? 0 : 1) - (v2 == null ? 0 : 1);
		if (v1.getClass() != v2.getClass()) {
			if (v1 instanceof Number && v2 instanceof Number)
				return toBigDecimal((Number) v1).compareTo(toBigDecimal((Number) v2));
			if (v1 instanceof Date && v2 instanceof Date)
				return Long.compare(((Date) v1).getTime(), ((Date) v2).getTime());
			try {
				Object[] vals = Predicate.convertTypes(v1, v2);
				v1 = vals[0];
				v2 = vals[1];
			} catch (SQLException e) {
				// convertTypes reports no error of its own; the values are compared as they are
			}
		}
		// Values still of different classes, or not Comparable, fall back to comparing their
		// toString text.
		if (v1 instanceof Comparable && v1.getClass() == v2.getClass())
			return ((Comparable) v1).compareTo(v2);
		return v1.toString().compareTo(v2.toString());
	}

	private static BigDecimal toBigDecimal(Number n) {
		if (n instanceof BigDecimal)
			return (BigDecimal) n;
		if (n instanceof BigInteger)
			return new BigDecimal((BigInteger) n);
		if (n instanceof Double || n instanceof Float)
			return BigDecimal.valueOf(n.doubleValue());
		// Integer, Long, Short and Byte convert exactly through longValue.
		return BigDecimal.valueOf(n.longValue());
	}

	/**
	 * Lists the sort attributes by name, each followed by ASC or DESC.
	 */
	public String toString(Relation relation) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < numAttrs; i++) {
			if (i > 0)
				sb.append(", ");
			sb.append(relation.getAttribute(attrLocs[i]).getName()).append(sortAsc[i] ? " ASC" : " DESC");
		}
		return sb.toString();
	}
}
