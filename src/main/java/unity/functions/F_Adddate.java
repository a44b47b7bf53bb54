package unity.functions;

import java.sql.Types;
import java.util.Date;

import unity.query.LQTreeConstants;
import unity.relational.Attribute;
import unity.relational.Relation;
import unity.relational.Tuple;

/**
 * Adds an interval to a date: date + INTERVAL n unit (either side may hold the interval), or
 * ADDDATE(date, days). A date given as text is parsed. A null date or interval gives NULL.
 */
public class F_Adddate extends Function {

	private static final long serialVersionUID = 1L; // For java.io.Serializable.

	public F_Adddate(Expression date, Expression interval) {
		children.add(date);
		children.add(interval);
		// dateExpr reads children, so both children must be added before the type is taken.
		returnType = dateExpr().getReturnType();
		// A date argument of any other type, such as text, gives a DATE result.
		if (!Attribute.isDateType(returnType))
			returnType = Attribute.TYPE_DATE;
	}

	/**
	 * Returns the child that holds the date: the one that is not an Interval.
	 */
	protected Expression dateExpr() {
		// If neither child is an Interval, the first child is taken as the date, as in
		// ADDDATE(date, days).
		return children.get(0) instanceof Interval ? children.get(1) : children.get(0);
	}

	protected Expression intervalExpr() {
		return children.get(0) instanceof Interval ? children.get(0) : children.get(1);
	}

	public Object evaluate(Tuple t) {
		return shift(dateExpr().evaluate(t), intervalExpr().evaluate(t), true);
	}

	/**
	 * Moves the date value forward (isAdd) or back by the interval value. A number is taken as a
	 * count of days.
	 */
	protected Object shift(Object dateVal, Object interval, boolean isAdd) {
		Date date = F_Cast.toDate(dateVal);
		// Text that does not parse as a date also gives NULL.
		if (date == null || interval == null)
			return null;
		// A fraction is dropped, so 2.7 moves the date by 2 days.
		if (interval instanceof Number)
			interval = new Interval(Integer.valueOf(((Number) interval).intValue()), LQTreeConstants.INTERVAL_DAY);
		// Any other interval value, such as text, gives NULL.
		if (!(interval instanceof Interval))
			return null;
		return ((Interval) interval).add(date, isAdd);
	}

	/**
	 * The second parameter is Types.JAVA_OBJECT, a type F_Cast passes on unchanged, so an interval
	 * or a number of days both reach the function.
	 */
	public static int[] getParamListTypes() {
		return new int[] { Attribute.TYPE_DATE, Types.JAVA_OBJECT };
	}

	public static String getFunctionName() {
		return "ADDDATE";
	}

	public String toString(Relation r) {
		return dateExpr().toString(r) + " + " + intervalExpr().toString(r);
	}
}
