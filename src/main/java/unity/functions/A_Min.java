package unity.functions;

/**
 * MIN: the smallest non-null value of the group, or NULL when there are none.
 */
public class A_Min extends A_Max {

	private static final long serialVersionUID = 1L;

	public A_Min(Expression e) {
		super(e);
	}

	protected boolean isBetter(int cmp) {
		// This reverses the test, so a strictly smaller value replaces the kept one.
		return cmp < 0;
	}

	protected String functionName() {
		return "MIN";
	}
}
