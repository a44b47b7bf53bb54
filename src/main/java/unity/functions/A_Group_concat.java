package unity.functions;

import unity.relational.Attribute;

/**
 * GROUP_CONCAT: the non-null values of the group joined by commas, in input order, or NULL when
 * there are none.
 */
public class A_Group_concat extends Aggregate_Function {

	private static final long serialVersionUID = 1L;

	private StringBuilder values;

	public A_Group_concat(Expression e) {
		super(e);
		returnType = Attribute.TYPE_STRING;
	}

	protected void addValue(Object val) {
		// The first value starts the builder with no leading comma, and each later one is preceded
		// by a comma, so 1, 2, 3 gives "1,2,3".
		if (values == null)
			values = new StringBuilder();
		else
			values.append(',');
		values.append(val);
	}

	public Object compute() {
		return values == null ? null : values.toString();
	}

	public void reset() {
		values = null;
	}

	protected String functionName() {
		return "GROUP_CONCAT";
	}
}
