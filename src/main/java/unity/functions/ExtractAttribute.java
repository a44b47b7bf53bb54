package unity.functions;

import unity.relational.Relation;
import unity.relational.Tuple;

/**
 * Returns the value of one attribute of the tuple, by its index.
 */
public class ExtractAttribute extends Expression {

	private static final long serialVersionUID = 1L;

	private int index;

	/**
	 * Constructs an extraction of attribute index; the return type is set by the caller.
	 */
	public ExtractAttribute(int index) {
		// returnType stays 0 until setReturnType is called.
		this.index = index;
	}

	/**
	 * Constructs an extraction of attribute index returning values of the given type. The value is
	 * passed on as it is.
	 */
	public ExtractAttribute(int index, int type) {
		this.index = index;
		returnType = type;
	}

	public Object evaluate(Tuple t) {
		// The tuple's value, including null, is returned without conversion.
		return t.getObject(index);
	}

	public int getIndex() {
		return index;
	}

	/**
	 * Returns the name of the attribute in relation r.
	 */
	public String toString(Relation r) {
		// index must be a valid position in r.
		return r.getAttribute(index).getName();
	}

	/**
	 * Returns the attribute's position, as $index.
	 */
	public String toString() {
		return "$" + index;
	}
}
