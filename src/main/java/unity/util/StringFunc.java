package unity.util;

import java.sql.JDBCType;
import java.sql.Types;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import unity.query.LimitInfo;

/**
 * String helpers for identifiers, SQL text, type names and dates.
 */
public class StringFunc {

	/** Date and time layouts tried by convertStringToDate, longest first. */
	private static final String[] DATE_FORMATS = {"yyyy-MM-dd HH:mm:ss.SSS", "yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd", "HH:mm:ss"};

	/**
	 * Returns a string of n blanks, or "" when n is not positive.
	 */
	public static String spaces(int n) {
		// The clamp is needed because StringBuffer throws on a negative capacity; the loop then
		// appends nothing for such n.
		StringBuffer buf = new StringBuffer(n > 0 ? n : 0);
		for (int i = 0; i < n; i++)
			buf.append(' ');
		return buf.toString();
	}

	/**
	 * Delimits a name with the given character. A name already delimited with '"' or with the
	 * given character is re-delimited with it; a regular identifier (a letter or '_' followed by
	 * letters, digits or '_') is returned unchanged, so its case stays insignificant. Null gives
	 * null.
	 */
	public static String delimitName(String name, char delimit) {
		if (name == null)
			return null;
		// Double quotes are checked first, so a '"'-delimited name gets the given character
		// instead, as in "a b" becoming `a b` when delimit is '`'.
		if (isDelimited(name, '"'))
			name = undelimitName(name, '"');
		else if (isDelimited(name, delimit))
			name = undelimitName(name, delimit);
		else if (name.matches("[A-Za-z_][A-Za-z0-9_]*"))
			return name;
		return delimit + name + delimit;
	}

	/**
	 * Removes the enclosing pair of delimiters, if the name has one.
	 */
	public static String undelimitName(String name, char delimit) {
		if (!isDelimited(name, delimit))
			return name;
		return name.substring(1, name.length() - 1);
	}

	/**
	 * Returns true if the name starts and ends with the delimiter (at least two characters).
	 */
	public static boolean isDelimited(String name, char delimit) {
		// The length check keeps a lone delimiter from counting as delimited; for it,
		// undelimitName would call substring(1, 0) and throw.
		return name != null && name.length() >= 2 && name.charAt(0) == delimit
				&& name.charAt(name.length() - 1) == delimit;
	}

	/**
	 * Returns the key that identifiers are stored and looked up under: the name in lower case,
	 * unless it contains a '"', in which case its case is significant and it is kept as is.
	 */
	public static String identifierHashKey(String name) {
		if (name == null)
			return null;
		// For example, PartDB.Part gives partdb.part, while "Odd Name" with its quotes is kept as
		// it is.
		return name.indexOf('"') < 0 ? name.toLowerCase() : name;
	}

	/**
	 * Splits a dotted identifier such as PartDB.Part.p_name into its parts. Dots inside '"'
	 * delimiters do not split, and the delimiters stay in the parts.
	 */
	public static String[] divideIdentifier(String name) {
		ArrayList<String> parts = new ArrayList<String>(3);
		boolean quoted = false;
		int start = 0;
		// Every '"' toggles the quoted state, so a.\"b.c\".d splits into a, "b.c" and d. An empty
		// name gives one empty part, and a trailing dot gives a trailing empty part.
		for (int i = 0; i < name.length(); i++) {
			char c = name.charAt(i);
			if (c == '"')
				quoted = !quoted;
			else if (c == '.' && !quoted) {
				parts.add(name.substring(start, i));
				start = i + 1;
			}
		}
		parts.add(name.substring(start));
		return parts.toArray(new String[parts.size()]);
	}

	/**
	 * Converts an SQL LIKE pattern into a regular expression for String.matches: enclosing single
	 * quotes are removed, '%' becomes ".*" and '_' becomes ".". Applying it to its own result
	 * changes nothing.
	 */
	public static String convertSQLPatternToJavaPattern(String pattern) {
		// For example, 'P%_x' gives P.*.x.
		return removeQuotes(pattern).replace("%", ".*").replace('_', '.');
	}

	/**
	 * Parses a date, time or timestamp text (optionally in single quotes) in JDBC escape layout.
	 * Returns null when the text has none of these layouts.
	 */
	public static Date convertStringToDate(String s) {
		if (s == null)
			return null;
		s = removeQuotes(s.trim());
		for (int i = 0; i < DATE_FORMATS.length; i++) {
			// A new formatter is made on each pass because SimpleDateFormat keeps parse state and
			// cannot be shared between threads.
			SimpleDateFormat df = new SimpleDateFormat(DATE_FORMATS[i]);
			// Non-lenient parsing rejects out-of-range fields such as month 13 instead of rolling
			// them into the next year.
			df.setLenient(false);
			ParsePosition pos = new ParsePosition(0);
			Date dt = df.parse(s, pos);
			// Requiring the whole text to be consumed stops a shorter layout from accepting a
			// prefix and ignoring the rest.
			if (dt != null && pos.getIndex() == s.length())
				return dt;
		}
		return null;
	}

	/**
	 * Returns the java.sql.Types code of an SQL type name such as "INTEGER" or "VARCHAR(20)".
	 * Unknown names give VARCHAR.
	 */
	public static int getTypeBySQLName(String typeName) {
		// A null name throws here. Upper case is needed because JDBCType.valueOf matches constant
		// names exactly.
		String name = typeName.trim().toUpperCase();
		int paren = name.indexOf('(');
		// The length or precision is dropped, so VARCHAR(20) gives VARCHAR and DECIMAL (10,2)
		// gives DECIMAL.
		if (paren >= 0)
			name = name.substring(0, paren).trim();
		// These are aliases that are not JDBCType constant names, so valueOf alone would map them
		// to VARCHAR.
		if (name.equals("INT"))
			return Types.INTEGER;
		if (name.equals("DEC") || name.equals("NUMBER"))
			return Types.DECIMAL;
		if (name.equals("DOUBLE PRECISION"))
			return Types.DOUBLE;
		if (name.equals("CHARACTER"))
			return Types.CHAR;
		if (name.equals("DATETIME"))
			return Types.TIMESTAMP;
		if (name.equals("BOOL"))
			return Types.BOOLEAN;
		try {
			// Blanks become '_' so that multi-word names such as TIMESTAMP WITH TIMEZONE match
			// their constants.
			return JDBCType.valueOf(name.replace(' ', '_')).getVendorTypeNumber();
		} catch (IllegalArgumentException e) {
			return Types.VARCHAR;
		}
	}

	/**
	 * Replaces line breaks with blanks.
	 */
	public static String oneLineSQL(String sql) {
		// "\r\n" is replaced first so that a CR LF pair becomes one blank, not two.
		return sql.replace("\r\n", " ").replace('\n', ' ').replace('\r', ' ');
	}

	/**
	 * Removes enclosing single quotes: 'x' becomes x. Other text is returned unchanged.
	 */
	public static String removeQuotes(String s) {
		return undelimitName(s, '\'');
	}

	/**
	 * Appends the LIMIT clause of li ("LIMIT n [OFFSET m]") to the statement, before a trailing
	 * ';' if there is one.
	 */
	public static String replaceLimit(String sql, LimitInfo li) {
		String st = sql.trim();
		String end = "";
		// For example, "SELECT a FROM t ;" gives "SELECT a FROM t " followed by the clause and
		// then ";".
		if (st.endsWith(";")) {
			st = st.substring(0, st.length() - 1).trim();
			end = ";";
		}
		return st + " " + li.toString() + end;
	}
}
