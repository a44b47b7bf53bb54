package unity.functions;

/**
 * BIT_XOR: the bitwise exclusive OR of the non-null values of the group, typed as BIT_AND.
 */
public class A_Bit_xor extends A_Bit_and {

	private static final long serialVersionUID = 1L;

	public A_Bit_xor(Expression e) {
		super(e);
	}

	/**
	 * Equal values cancel: 6 ^ 3 is 5, and 5 ^ 5 is 0.
	 */
	protected long combine(long a, long b) {
		return a ^ b;
	}

	protected String functionName() {
		return "BIT_XOR";
	}
}
