package unity.predicates;

import java.sql.SQLException;
import java.util.ArrayList;

import unity.functions.Expression;
import unity.relational.Relation;
import unity.relational.Tuple;

/**
 * An equi-join condition between a tuple of relation 1 and a tuple of relation 2: attribute
 * relation1Locs[i] equals attribute relation2Locs[i] for every i, or, for a condition over
 * expressions, exps1[i] on the first tuple equals exps2[i] on the second. Values are compared as
 * by Equal, so a null matches nothing. An optional filter predicate, over the joined tuple
 * (relation 1 followed by relation 2), must also hold.
 */
public class EquiJoinPredicate {

	/** A single numeric join attribute. */
	public static final int INT_KEY = 1;

	/** A single join attribute compared as a string. */
	public static final int STRING_KEY = 2;

	/** Several join attributes, or join expressions. */
	public static final int OBJECT_KEY = 3;

	/**
	 * Null for a join over expressions, in which case getRelation1Locs returns null.
	 */
	private int[] relation1Locs;

	private int[] relation2Locs;

	private ArrayList<Expression> exps1;

	private ArrayList<Expression> exps2;

	private int keyType;

	private SelectionPredicate filter;

	/**
	 * True for the inverse of a predicate, whose first tuple comes from the original relation 2.
	 */
	private boolean inverted;

	/**
	 * Constructs a join on attribute positions.
	 *
	 * @param relation1Locs the join attributes of relation 1
	 * @param relation2Locs the matching join attributes of relation 2
	 * @param keyType INT_KEY, STRING_KEY or OBJECT_KEY
	 */
	public EquiJoinPredicate(int[] relation1Locs, int[] relation2Locs, int keyType) {
		this.relation1Locs = relation1Locs;
		this.relation2Locs = relation2Locs;
		this.keyType = keyType;
	}

	/**
	 * Constructs a join on expressions, exps1 over relation 1 and exps2 over relation 2, with
	 * object keys.
	 */
	public EquiJoinPredicate(ArrayList<Expression> exps1, ArrayList<Expression> exps2) {
		this.exps1 = exps1;
		this.exps2 = exps2;
		keyType = OBJECT_KEY;
	}

	/**
	 * Sets a further condition that a pair of matching tuples must meet.
	 */
	public void setFilterPredicate(SelectionPredicate p) {
		filter = p;
	}

	/**
	 * Returns whether t1 (of relation 1) and t2 (of relation 2) join.
	 */
	public boolean isEqual(Tuple t1, Tuple t2) {
		try {
			// With no key attributes and no filter, every pair joins.
			for (int i = 0; i < getNumAttr(); i++) {
				if (!Equal.isEqual(value1(t1, i), value2(t2, i)))
					return false;
			}
			if (filter == null)
				return true;
			// A predicate produced by inversePredicate receives the original relation 2 tuple as
			// t1. Swapping back keeps the filter's attribute positions valid.
			return filter.evaluate(inverted ? new Tuple(t2, t1, null) : new Tuple(t1, t2, null));
		} catch (SQLException e) {
			// A filter error counts as no match rather than propagating.
			return false;
		}
	}

	/**
	 * Returns whether the join key of t1 sorts after that of t2, comparing the keys in order as
	 * SortComparator does (a null first).
	 */
	public boolean isGreaterThan(Tuple t1, Tuple t2) {
		for (int i = 0; i < getNumAttr(); i++) {
			// The filter is ignored here, and a null sorts below any value even though isEqual
			// never matches it. For example, key (1, null) against (1, 5) is neither equal nor
			// greater.
			int cmp = SortComparator.compareValues(value1(t1, i), value2(t2, i));
			if (cmp != 0)
				return cmp > 0;
		}
		// Equal keys are not greater.
		return false;
	}

	private Object value1(Tuple t, int i) {
		// A non-null exps1 selects expression mode. exps2 must then hold at least getNumAttr()
		// expressions, since i runs to exps1.size().
		return exps1 != null ? exps1.get(i).evaluate(t) : t.getObject(relation1Locs[i]);
	}

	private Object value2(Tuple t, int i) {
		return exps2 != null ? exps2.get(i).evaluate(t) : t.getObject(relation2Locs[i]);
	}

	public int getNumAttr() {
		// The key length follows the relation 1 side.
		return exps1 != null ? exps1.size() : relation1Locs.length;
	}

	public int[] getRelation1Locs() {
		return relation1Locs;
	}

	public int[] getRelation2Locs() {
		return relation2Locs;
	}

	/**
	 * Returns the join expressions over relation 1, or null for a join on attribute positions.
	 */
	public ArrayList<Expression> getExps1() {
		return exps1;
	}

	public ArrayList<Expression> getExps2() {
		return exps2;
	}

	public int getKeyType() {
		return keyType;
	}

	/**
	 * Returns the same condition with the two relations swapped, so that isEqual takes a tuple of
	 * relation 2 first. The filter still sees the joined tuple in the original order.
	 */
	public EquiJoinPredicate inversePredicate() {
		EquiJoinPredicate p;
		if (exps1 != null)
			p = new EquiJoinPredicate(exps2, exps1);
		else
			p = new EquiJoinPredicate(relation2Locs, relation1Locs, keyType);
		// The filter object is shared, not copied. Toggling inverted means inverting twice
		// restores the original tuple order.
		p.filter = filter;
		p.inverted = !inverted;
		return p;
	}

	/**
	 * Returns the condition as text, naming attributes of r1 and r2.
	 */
	public String toString(Relation r1, Relation r2) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < getNumAttr(); i++) {
			if (i > 0)
				sb.append(" AND ");
			if (exps1 != null)
				sb.append(exps1.get(i).toString(r1)).append(" = ").append(exps2.get(i).toString(r2));
			else
				sb.append(r1.getAttribute(relation1Locs[i]).getName()).append(" = ")
						.append(r2.getAttribute(relation2Locs[i]).getName());
		}
		return sb.toString();
	}
}
