package unity.functions;

/**
 * Bitwise exclusive OR of two integers (a ^ b), typed as F_Bitand.
 */
public class F_Bitxor extends F_Bitand {

	private static final long serialVersionUID = 1L; // For java.io.Serializable.

	public F_Bitxor(Expression left, Expression right) {
		super(left, right);
	}

	protected long apply(long a, long b) {
		// Operand widening and NULL handling are the same as F_Bitand; only the operator changes.
		return a ^ b;
	}

	protected String operator() {
		return "^";
	}

	public static String getFunctionName() {
		return "BITXOR";
	}
}
