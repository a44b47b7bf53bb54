package unity.predicates;

import unity.functions.Expression;
import unity.relational.Relation;
import unity.relational.Tuple;

/**
 * Orders tuples by a list of expressions, each with its own ascending or descending flag.
 */
public class ExprSortComparator extends SortComparator {
	
	private Expression[] expressions;
	
	/**
	 * The value passed in must be an expression with the supplied ordering direction.
	 * Direction values should be true for ascending, false for descending.
	 * @param exprs Array of Expressions
	 * @param sortAscending Whether to sort ascending or not.
	 */

	public ExprSortComparator(Expression[] exprs, boolean[] sortAscending) {
		expressions = exprs;
		sortAsc = sortAscending;
		numAttrs = exprs.length;
	}

	public int sqlcompare(Object o1, Object o2) {
		Tuple t1 = (Tuple)o1;
		Tuple t2 = (Tuple)o2;
		int i;
		Comparable c1 = null;
		Comparable c2 = null;
		for (i = 0; i < numAttrs; i++) {
			c1 = (Comparable)expressions[i].evaluate(t1);
			c2 = (Comparable)expressions[i].evaluate(t2);
			
			// Two nulls are equal on this key, so the later keys decide; stops at the first key
			// where only one side is null, and i then marks that key.
			if (c1 == null && c2 == null) continue;
			if (c1 == null || c2 == null) break;
			
			// Compare two attributes values.  If the result is different
			// in any comparison, we are done.  If non-zero, return it
			// based on ascending/descending value.
			
			int val = compareValues(c1, c2);
			if (sortAsc[i] == true) {
				if (val > 0) {
					return 1;
				} else if (val < 0) {
					return -1;
				}
			} else {
				if (val < 0) {
					return 1;
				} else if (val > 0) {
					return -1;
				}
			}
		}
		
		// All attributes are equal.
		if (i >= numAttrs)
			return 0;
		
		// A NULL value was found for attribute i.  Use the sort direction
		// of that attribute to determine the order.
		if (c1 == null && c2 == null) {
			// If equal, return 0.
			return 0;
		} else {		
			// If not equal, use sort direction to id larger value.
			int val = 1;
			// Null sorts before non-null when ascending and after when descending; e.g. null
			// against 5 ascending gives -1.
			if (c1 == null)
				val = -1;
			if (sortAsc[i] == false) {
				val = val * -1;
			}
			return val;
		}
	}

	/**
	 * Expects at least one expression, since the first entry is read without a length check.
	 */
	public String toString(Relation relation) {
		StringBuffer sb = new StringBuffer(100);
		sb.append(expressions[0].toString(relation));
		if (sortAsc[0]) {
			sb.append(" ASC");
		} else {
			sb.append(" DESC");
		}
		for (int i = 1; i < expressions.length; i++) {
			sb.append(", " + expressions[i].toString(relation));
			if (sortAsc[i]) {
				sb.append(" ASC");
			} else {
				sb.append(" DESC");
			}
		}
		return sb.toString();
	}
}
