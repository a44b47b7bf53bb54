/*
 * Evaluates date subtraction in two ways. A null, Interval or Number right operand goes to the
 * inherited shift with isAdd false. Any other right value makes both sides parse as dates and
 * gives their difference in whole days. The constructor retypes the result as INTEGER when the
 * second operand is typed as a date or string.
 */
package unity.functions;

import java.time.temporal.ChronoUnit;
import java.util.Date;

import unity.relational.Attribute;
import unity.relational.Relation;
import unity.relational.Tuple;

/**
 * Subtracts from a date: date - INTERVAL n unit, date - days, or date - date, which gives the
 * number of days between the two dates.
 */
public class F_Datesub extends F_Adddate {

	private static final long serialVersionUID = 1L; // For java.io.Serializable.

	public F_Datesub(Expression date, Expression interval) {
		super(date, interval);
		// Date minus date yields a day count, replacing the date type set by F_Adddate.
		if (Attribute.isDateType(interval.getReturnType()) || Attribute.isStringType(interval.getReturnType()))
			returnType = Attribute.TYPE_INT;
	}

	public Object evaluate(Tuple t) {
		Object left = children.get(0).evaluate(t);
		Object right = children.get(1).evaluate(t);
		if (right == null || right instanceof Interval || right instanceof Number)
			return shift(left, right, false);
		Date d1 = F_Cast.toDate(left);
		Date d2 = F_Cast.toDate(right);
		if (d1 == null || d2 == null)
			return null;
		// Counts from the right date to the left: a left date 3 days after the right gives 3, an
		// earlier one gives a negative count.
		return Integer.valueOf((int) ChronoUnit.DAYS.between(localDate(d2), localDate(d1)));
	}

	private static java.time.LocalDate localDate(Date d) {
		// Drops the time of day, in the default time zone, so only calendar days are counted.
		return new java.sql.Timestamp(d.getTime()).toLocalDateTime().toLocalDate();
	}

	public static String getFunctionName() {
		return "DATESUB";
	}

	public String toString(Relation r) {
		return children.get(0).toString(r) + " - " + children.get(1).toString(r);
	}
}
