package unity.functions;

import java.sql.Types;
import java.util.ArrayList;

import unity.annotation.AttributeValueSource;
import unity.relational.Relation;
import unity.relational.Tuple;

/**
 * Returns the plain value of a value tagged with its source (AttributeValueSource), as made by
 * the GROUPREF, MAXREF and MINREF match functions. A list of tagged values gives the list of
 * their values; any other value is returned as it is.
 */
public class F_GetValue extends Function {

	private static final long serialVersionUID = 1L; // For java.io.Serializable.

	private Expression expr;

	public F_GetValue(Expression e) {
		expr = e;
		children.add(e);
		// The result keeps the argument's type, since unwrapping only removes the source tag.
		returnType = e.getReturnType();
	}

	public Object evaluate(Tuple t) {
		Object val = expr.evaluate(t);
		// A list of values is unwrapped value by value into a new list, so the list the expression
		// returned is not changed.
		if (val instanceof ArrayList) {
			ArrayList<?> list = (ArrayList<?>) val;
			ArrayList<Object> res = new ArrayList<Object>(list.size());
			for (int i = 0; i < list.size(); i++)
				res.add(plainValue(list.get(i)));
			return res;
		}
		return plainValue(val);
	}

	/**
	 * Values that are not AttributeValueSource, including null, are returned unchanged.
	 */
	private static Object plainValue(Object val) {
		if (val instanceof AttributeValueSource)
			return ((AttributeValueSource) val).getValue();
		return val;
	}

	/**
	 * The parameter is Types.JAVA_OBJECT, a type F_Cast passes on unchanged, so tagged values
	 * reach the function.
	 */
	public static int[] getParamListTypes() {
		return new int[] { Types.JAVA_OBJECT };
	}

	public static String getFunctionName() {
		return "GETVALUE";
	}

	public String toString(Relation r) {
		return new StringBuilder("GETVALUE(").append(expr.toString(r)).append(")").toString();
	}
}
