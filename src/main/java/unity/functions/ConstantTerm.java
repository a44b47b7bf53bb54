package unity.functions;

import unity.relational.Relation;
import unity.relational.Tuple;

/**
 * A term that stands as written, such as the empty term on the right of IS NULL. Unlike
 * ConstantValue, it is never parsed or converted.
 */
public class ConstantTerm extends Expression {

	private static final long serialVersionUID = 1L;

	private String value;

	public ConstantTerm(String value) {
		this.value = value;
	}

	public Object evaluate(Tuple t) {
		// The text itself is returned with no parsing, so "1" stays a String.
		return value;
	}

	public String toString(Relation r) {
		return value;
	}

	public String toString() {
		return value;
	}
}
