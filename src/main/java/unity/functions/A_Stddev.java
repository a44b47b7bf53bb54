package unity.functions;

/**
 * STDDEV: the population standard deviation of the non-null values of the group, or NULL when
 * there are none.
 */
public class A_Stddev extends A_Variance {

	private static final long serialVersionUID = 1L;

	public A_Stddev(Expression e) {
		super(e);
	}

	public Object compute() {
		Object variance = super.compute();
		// An empty group stays NULL. Otherwise the variance is a Double, so a variance of 4.0
		// gives 2.0.
		if (variance == null)
			return null;
		return Double.valueOf(Math.sqrt(((Double) variance).doubleValue()));
	}

	protected String functionName() {
		return "STDDEV";
	}
}
