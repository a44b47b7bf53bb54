package unity.functions;

import java.math.BigDecimal;
import java.sql.Time;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.Date;

import unity.relational.Attribute;
import unity.relational.Relation;
import unity.relational.Tuple;

/**
 * A constant. Its text, as the parser gives it, decides its value and type: 'quoted' text is a
 * string (with '' read as '), an integer is an INTEGER (a DECIMAL when it does not fit), a
 * number with a fraction or exponent is a DOUBLE, and any other text stays a string. A date
 * keeps its DATE, TIME or TIMESTAMP type.
 */
public class ConstantValue extends Expression {

	private static final long serialVersionUID = 1L;

	private Object value;

	/**
	 * The unquoted text the constant was built from, kept so that a constant turned to a string
	 * keeps its exact spelling (e.g. 007).
	 */
	private String text;

	public ConstantValue(Object value) {
		if (value instanceof String) {
			text = (String) value;
			// At least two characters are required, so a lone quote is not read as a quoted
			// string. For example, 'it''s' becomes it's.
			if (text.length() > 1 && text.startsWith("'") && text.endsWith("'")) {
				text = text.substring(1, text.length() - 1).replace("''", "'");
				this.value = text;
				returnType = Attribute.TYPE_STRING;
			} else {
				// text keeps the untrimmed spelling, which changeType uses when the constant
				// becomes a string.
				parseText();
			}
		} else {
			this.value = value;
			// Timestamp and Time extend Date, so they must be tested before Date.
			if (value instanceof Timestamp)
				returnType = Attribute.TYPE_TIMESTAMP;
			else if (value instanceof Time)
				returnType = Attribute.TYPE_TIME;
			else if (value instanceof Date)
				returnType = Attribute.TYPE_DATE;
			else if (value instanceof Integer)
				returnType = Attribute.TYPE_INT;
			else if (value instanceof Double)
				returnType = Attribute.TYPE_DOUBLE;
			else if (value instanceof BigDecimal)
				returnType = Attribute.TYPE_DECIMAL;
			else if (value instanceof Boolean)
				returnType = Types.BOOLEAN;
			else if (value == null)
				returnType = Types.NULL;
			else
				returnType = Attribute.TYPE_STRING;
		}
	}

	private void parseText() {
		String st = text.trim();
		// Only digits with an optional sign match here. Leading zeros are allowed, so 007 becomes
		// the INTEGER 7 while text keeps "007".
		if (st.matches("[+-]?\\d+")) {
			BigDecimal dec = new BigDecimal(st);
			// A value outside the int range, such as 3000000000, becomes a DECIMAL instead of
			// overflowing.
			if (dec.compareTo(BigDecimal.valueOf(Integer.MAX_VALUE)) <= 0
					&& dec.compareTo(BigDecimal.valueOf(Integer.MIN_VALUE)) >= 0) {
				value = Integer.valueOf(dec.intValue());
				returnType = Attribute.TYPE_INT;
			} else {
				value = dec;
				returnType = Attribute.TYPE_DECIMAL;
			}
		} else if (st.matches("[+-]?(\\d+\\.?\\d*|\\.\\d+)([eE][+-]?\\d+)?")) {
			value = Double.valueOf(st);
			returnType = Attribute.TYPE_DOUBLE;
		} else {
			value = text;
			returnType = Attribute.TYPE_STRING;
		}
	}

	/**
	 * Converts the constant to the type of the value it is compared with, so a literal compares
	 * in a column's type. A constant that cannot be converted, or a type with no conversion rule,
	 * leaves the constant as it is.
	 */
	public void changeType(int newType) {
		// NULL is never converted and keeps its type.
		if (value == null || newType == returnType)
			return;
		Object v;
		// A string target uses the original spelling, so 007 stays "007" rather than "7".
		if (Attribute.isStringType(newType) && text != null)
			v = text;
		else if (Attribute.isStringType(newType) || Attribute.isNumberType(newType)
				|| Attribute.isDateType(newType) || newType == Types.BOOLEAN || newType == Types.BIT)
			v = F_Cast.convert(value, newType);
		else
			return;
		// A failed conversion returns null, which keeps both the old value and the old type.
		if (v != null) {
			value = v;
			returnType = newType;
		}
	}

	public Object evaluate(Tuple t) {
		return value;
	}

	/**
	 * Returns the constant as SQL text: strings and dates in quotes.
	 */
	public String toString(Relation r) {
		if (value == null)
			return "NULL";
		// A date is quoted using its toString text.
		if (value instanceof String || value instanceof Date)
			return "'" + value + "'";
		return value.toString();
	}

	/**
	 * Returns the value's text, without quotes.
	 */
	public String toString() {
		return String.valueOf(value);
	}
}
