package unity.functions;

import java.math.BigDecimal;
import java.sql.JDBCType;
import java.sql.Time;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.Date;

import unity.relational.Attribute;
import unity.relational.Relation;
import unity.relational.Tuple;
import unity.util.StringFunc;

/**
 * Converts the value of an expression to another type (CAST(expr AS type)). A value that cannot
 * be converted gives null. A type with no conversion rule passes the value on unchanged.
 */
public class F_Cast extends Function {

	private static final long serialVersionUID = 1L; // For java.io.Serializable.

	private Expression expr;

	private String typeName;

	/** The length of a CHAR(n) or VARCHAR(n) target, or -1 when it has none. */
	private int length = -1;

	/**
	 * Constructs a cast between two java.sql.Types codes.
	 */
	public F_Cast(Expression expr, int fromType, int toType) {
		this.expr = expr;
		children.add(expr);
		returnType = toType;
		try {
			// A code JDBCType does not know falls back to the number itself as the name.
			typeName = JDBCType.valueOf(toType).getName();
		} catch (IllegalArgumentException e) {
			typeName = String.valueOf(toType);
		}
	}

	/**
	 * Constructs a cast to the SQL type named by toTypeName, such as INTEGER or 'VARCHAR(20)'
	 * (quotes are ignored).
	 */
	public F_Cast(Expression expr, int fromType, String toTypeName) {
		this.expr = expr;
		children.add(expr);
		typeName = toTypeName.trim();
		// One pair of surrounding quotes is stripped, so 'VARCHAR(20)' and VARCHAR(20) behave
		// alike.
		if (typeName.length() > 1 && typeName.charAt(0) == '\'' && typeName.endsWith("'"))
			typeName = typeName.substring(1, typeName.length() - 1).trim();
		returnType = StringFunc.getTypeBySQLName(typeName);
		int paren = typeName.indexOf('(');
		// Only a string type ending in (n) gets a length, so VARCHAR(20) gives 20. A plain VARCHAR
		// keeps -1 and is never cut.
		if (Attribute.isStringType(returnType) && typeName.matches(".*\\(\\s*[0-9]+\\s*\\)"))
			length = Integer.parseInt(typeName.substring(paren + 1, typeName.indexOf(')', paren)).trim());
	}

	/**
	 * A string longer than the target's length is cut to it; CHAR(n) pads a shorter one with
	 * spaces.
	 */
	public Object evaluate(Tuple t) {
		Object val = expr.evaluate(t);
		if (val == null)
			return null;
		Object v = convert(val, returnType);
		// Non-string results, and casts with no length, pass through unchanged.
		if (length < 0 || !(v instanceof String))
			return v;
		String s = (String) v;
		if (s.length() > length)
			s = s.substring(0, length);
		// CHAR pads on the right, so CHAR(5) of "ab" gives "ab" followed by three spaces.
		return returnType == Types.CHAR ? String.format("%-" + length + "s", s) : s;
	}

	/**
	 * Converts a non-null value to the given java.sql.Types code. Returns null when the value
	 * cannot be converted, and the value itself for a type with no conversion rule.
	 */
	public static Object convert(Object val, int toType) {
		try {
			switch (toType) {
			case Types.TINYINT:
			case Types.SMALLINT:
			case Types.INTEGER:
				// The fraction is dropped, so 2.9 gives 2.
				return Integer.valueOf(toNumber(val).intValue());
			case Types.BIGINT:
				return Long.valueOf(toNumber(val).longValue());
			case Types.REAL:
			case Types.FLOAT:
			case Types.DOUBLE:
				return Double.valueOf(toNumber(val).doubleValue());
			case Types.DECIMAL:
			case Types.NUMERIC:
				Number n = toNumber(val);
				// Going through the text keeps a double's printed digits, so 0.1 becomes 0.1
				// rather than its binary expansion.
				return n instanceof BigDecimal ? n : new BigDecimal(n.toString());
			case Types.BIT:
			case Types.BOOLEAN:
				if (val instanceof Boolean)
					return val;
				// Only the words true and false, in any case, are read as booleans. Other text
				// must be a number, and nonzero means true.
				if (val instanceof String && (((String) val).trim().equalsIgnoreCase("true")
						|| ((String) val).trim().equalsIgnoreCase("false")))
					return Boolean.valueOf(((String) val).trim());
				return Boolean.valueOf(toNumber(val).doubleValue() != 0);
			case Types.DATE:
				Date d = toDate(val);
				if (d == null || d instanceof java.sql.Date)
					return d;
				// The conversion goes through local date-time fields, so the date is the calendar
				// day in the JVM's default time zone.
				return java.sql.Date.valueOf(new Timestamp(d.getTime()).toLocalDateTime().toLocalDate());
			case Types.TIME:
				d = toDate(val);
				if (d == null || d instanceof Time)
					return d;
				return Time.valueOf(new Timestamp(d.getTime()).toLocalDateTime().toLocalTime());
			case Types.TIMESTAMP:
				d = toDate(val);
				if (d == null || d instanceof Timestamp)
					return d;
				return new Timestamp(d.getTime());
			default:
				// toPlainString avoids exponent notation, so 1E+3 becomes "1000".
				if (Attribute.isStringType(toType))
					return val instanceof BigDecimal ? ((BigDecimal) val).toPlainString() : val.toString();
				// A type with no rule, such as JAVA_OBJECT, returns the value unchanged.
				return val;
			}
		} catch (NumberFormatException e) {
			return null;
		}
	}

	/**
	 * A number is returned as it is, a boolean as 1 or 0, and any other value is parsed from its
	 * text.
	 */
	private static Number toNumber(Object val) {
		if (val instanceof Number)
			return (Number) val;
		if (val instanceof Boolean)
			return Integer.valueOf(((Boolean) val).booleanValue() ? 1 : 0);
		// The text is trimmed and parsed, so " 12 " gives 12 and "abc" throws
		// NumberFormatException.
		return new BigDecimal(val.toString().trim());
	}

	/**
	 * A date (or null) is returned as it is, and any other value is parsed from its text (null if
	 * it is not a date).
	 */
	static Date toDate(Object val) {
		if (val == null || val instanceof Date)
			return (Date) val;
		return StringFunc.convertStringToDate(val.toString().trim());
	}

	public String toString(Relation r) {
		return new StringBuilder("CAST(").append(expr.toString(r)).append(" AS ").append(typeName).append(")")
				.toString();
	}
}
