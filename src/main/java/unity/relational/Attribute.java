package unity.relational;

import java.io.Serializable;
import java.sql.SQLException;
import java.sql.Types;

import unity.functions.Expression;
import unity.functions.ExtractAttribute;
import unity.functions.F_Cast;

/**
 * Describes one column of a relation: its name, its type (a java.sql.Types code), its length and
 * the object it was built from (usually a GQFieldRef, or the LQExprNode of a computed column).
 */
public class Attribute implements Serializable {

	private static final long serialVersionUID = 1L;

	public static final int TYPE_CHAR = Types.CHAR;

	public static final int TYPE_STRING = Types.VARCHAR;

	public static final int TYPE_INT = Types.INTEGER;

	public static final int TYPE_DOUBLE = Types.DOUBLE;

	public static final int TYPE_FLOAT = Types.FLOAT;

	public static final int TYPE_DECIMAL = Types.DECIMAL;

	/**
	 * Any numeric type, used as a parameter type in getParamListTypes(). It is java.sql.Types.NUMERIC, so
	 * it counts as a number type for Function.validateTypes.
	 */
	public static final int TYPE_NUMBER = Types.NUMERIC;

	public static final int TYPE_DATE = Types.DATE;

	public static final int TYPE_TIME = Types.TIME;

	public static final int TYPE_TIMESTAMP = Types.TIMESTAMP;

	private String name;

	private int type;

	private int length;

	private Object reference;

	/**
	 * Constructs an attribute with an empty name and no type, to be filled in by the setters.
	 */
	public Attribute() {
		// Types.NULL matches none of the type tests, so unionCompatible throws for it unless the
		// other side is also NULL.
		this("", Types.NULL, 0, null);
	}

	/**
	 * Copy constructor. The reference is shared, not copied.
	 */
	public Attribute(Attribute a) {
		this(a.name, a.type, a.length, a.reference);
	}

	/**
	 * Constructs an attribute with no reference.
	 */
	public Attribute(String name, int type, int length) {
		this(name, type, length, null);
	}

	/**
	 * Constructs an attribute.
	 *
	 * @param name the column name
	 * @param type the java.sql.Types code of the column
	 * @param length the display length of the column
	 * @param reference the field reference or expression the column comes from
	 */
	public Attribute(String name, int type, int length, Object reference) {
		this.name = name;
		this.type = type;
		this.length = length;
		this.reference = reference;
	}

	public String getName() {
		return name;
	}

	public void setName(String n) {
		name = n;
	}

	public int getType() {
		return type;
	}

	public void setType(int t) {
		type = t;
	}

	public int getLength() {
		return length;
	}

	public void setLength(int l) {
		length = l;
	}

	public Object getReference() {
		return reference;
	}

	public void setReference(Object ref) {
		reference = ref;
	}

	/**
	 * Returns the number of bytes a value of this attribute takes: the fixed size of a number or
	 * date type, otherwise the length.
	 */
	public int getByteSize() {
		switch (type) {
		case Types.BIT:
		case Types.BOOLEAN:
		case Types.TINYINT:
			return 1;
		case Types.SMALLINT:
			return 2;
		case Types.INTEGER:
		case Types.REAL:
			return 4;
		case Types.BIGINT:
		case Types.DOUBLE:
		case Types.FLOAT:
		case Types.DATE:
		case Types.TIME:
		case Types.TIMESTAMP:
			return 8;
		default:
			return length;
		}
	}

	/**
	 * Returns true for the character types.
	 */
	public static boolean isStringType(int t) {
		return t == Types.CHAR || t == Types.VARCHAR || t == Types.LONGVARCHAR || t == Types.NCHAR
				|| t == Types.NVARCHAR || t == Types.LONGNVARCHAR || t == Types.CLOB || t == Types.NCLOB;
	}

	/**
	 * Returns true for the exact and approximate numeric types.
	 */
	public static boolean isNumberType(int t) {
		return t == Types.TINYINT || t == Types.SMALLINT || t == Types.INTEGER || t == Types.BIGINT
				|| t == Types.DECIMAL || t == Types.NUMERIC || isDoubleType(t);
	}

	/**
	 * Returns true for the approximate (floating point) numeric types.
	 */
	public static boolean isDoubleType(int t) {
		return t == Types.DOUBLE || t == Types.FLOAT || t == Types.REAL;
	}

	/**
	 * Returns true for DATE, TIME and TIMESTAMP.
	 */
	public static boolean isDateType(int t) {
		return t == Types.DATE || t == Types.TIME || t == Types.TIMESTAMP;
	}

	/**
	 * Finds the attribute that holds the values of two union-compatible attributes. Equal types, two
	 * character types or two date types need no conversion of a side whose type is the output type.
	 * Numbers are widened to the wider of the two (double, then decimal, then bigint, then integer),
	 * and a number or date unioned with a character type becomes a character type. flags[0] and
	 * flags[1] report whether the left and right values must be converted; expr[0] and expr[1] then
	 * hold the converting expressions of column index.
	 *
	 * @throws SQLException if the two types cannot be unioned
	 */
	public static Attribute unionCompatible(Attribute a, Attribute b, boolean[] flags, Expression[] expr, int index)
			throws SQLException {
		int outType;
		// Two character types keep a's type, so CHAR with VARCHAR gives CHAR.
		if (a.type == b.type || (isStringType(a.type) && isStringType(b.type))) {
			outType = a.type;
		} else if (isNumberType(a.type) && isNumberType(b.type)) {
			outType = widerNumberType(a.type, b.type);
		} else if (isDateType(a.type) && isDateType(b.type)) {
			// Two different date types become TIMESTAMP; for example, DATE with TIME.
			outType = Types.TIMESTAMP;
		} else if (isStringType(a.type) || isStringType(b.type)) {
			outType = TYPE_STRING;
		} else {
			throw new SQLException("Attributes " + a.name + " and " + b.name + " are not union-compatible.");
		}

		// The name and reference come from a.
		Attribute out = new Attribute(a);
		out.type = outType;
		// Example: lengths 10 and 25 give 25.
		out.length = Math.max(a.length, b.length);

		Attribute[] sides = { a, b };
		for (int i = 0; i < 2; i++) {
			int sideType = sides[i].type;
			// A character side never needs a cast into a character output. flags and expr must
			// each have at least two slots. Example: INTEGER with DOUBLE gives flags {true, false}
			// and a cast of column index to DOUBLE on the left.
			flags[i] = sideType != outType && !(isStringType(sideType) && isStringType(outType));
			expr[i] = flags[i] ? new F_Cast(new ExtractAttribute(index, sideType), sideType, outType) : null;
		}
		return out;
	}

	/**
	 * Returns the wider of two number types.
	 */
	private static int widerNumberType(int t1, int t2) {
		// Examples: REAL with DECIMAL gives DOUBLE, INTEGER with NUMERIC gives DECIMAL, and
		// TINYINT with SMALLINT gives INTEGER.
		if (isDoubleType(t1) || isDoubleType(t2))
			return TYPE_DOUBLE;
		if (t1 == Types.DECIMAL || t1 == Types.NUMERIC || t2 == Types.DECIMAL || t2 == Types.NUMERIC)
			return TYPE_DECIMAL;
		if (t1 == Types.BIGINT || t2 == Types.BIGINT)
			return Types.BIGINT;
		return TYPE_INT;
	}

	/**
	 * Returns the attribute's name.
	 */
	public String toString() {
		return name;
	}
}
