package unity.functions;

import java.io.Serializable;
import java.util.ArrayList;

import unity.relational.Attribute;
import unity.relational.Relation;
import unity.relational.Tuple;

/**
 * An expression evaluated on one tuple at a time. Subexpressions are kept in children, so that
 * the attributes an expression reads can be found by walking the tree.
 */
public abstract class Expression implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * Every subexpression must be added here, or the attributes it reads are missing from
	 * getExprLocs.
	 */
	protected ArrayList<Expression> children = new ArrayList<Expression>();

	/**
	 * The java.sql.Types code of the values this expression returns.
	 */
	protected int returnType;

	public Expression() {
	}

	/**
	 * Evaluates the expression on a tuple. Constant expressions accept a null tuple.
	 */
	public abstract Object evaluate(Tuple t);

	public int getReturnType() {
		return returnType;
	}

	public void setReturnType(int t) {
		returnType = t;
	}

	/**
	 * Returns the indexes of the input attributes this expression reads.
	 */
	public int[] getExprLocs() {
		// Indexes come depth-first, each node before its children, and duplicates are kept.
		ArrayList<Integer> refs = getAttributeIndexReferences(this);
		int[] locs = new int[refs.size()];
		for (int i = 0; i < locs.length; i++)
			locs[i] = refs.get(i).intValue();
		return locs;
	}

	/**
	 * Returns the indexes of the attributes extracted anywhere in the expression tree e, in tree
	 * order.
	 */
	protected ArrayList<Integer> getAttributeIndexReferences(Expression e) {
		ArrayList<Integer> refs = new ArrayList<Integer>();
		// An attribute read twice appears twice.
		if (e instanceof ExtractAttribute)
			refs.add(((ExtractAttribute) e).getIndex());
		for (int i = 0; i < e.children.size(); i++)
			refs.addAll(getAttributeIndexReferences(e.children.get(i)));
		return refs;
	}

	/**
	 * Returns the text of the expression, naming attributes by their names in relation r. This
	 * default writes the class name followed by the children in parentheses.
	 */
	public String toString(Relation r) {
		StringBuilder sb = new StringBuilder(getClass().getSimpleName()).append('(');
		for (int i = 0; i < children.size(); i++) {
			if (i > 0)
				sb.append(", ");
			sb.append(children.get(i).toString(r));
		}
		return sb.append(')').toString();
	}

	/**
	 * Returns the text of the expression followed by " AS " and the output attribute's name when
	 * one is given.
	 */
	public String toString(Relation r, Attribute outputAttribute) {
		String st = toString(r);
		// A null output attribute leaves the text without an alias.
		if (outputAttribute != null)
			st += " AS " + outputAttribute.getName();
		return st;
	}
}
