package unity.functions;

/**
 * STD: another name for STDDEV.
 */
public class A_Std extends A_Stddev {

	private static final long serialVersionUID = 1L;

	public A_Std(Expression e) {
		super(e);
	}

	/**
	 * Only the printed name differs from STDDEV; the value is the same.
	 */
	protected String functionName() {
		return "STD";
	}
}
