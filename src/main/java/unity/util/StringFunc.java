package unity.util;

import java.io.*;
import java.util.*;
import java.sql.SQLException;
import unity.annotation.*;
import unity.cache.*;
import unity.functions.*;
import unity.io.*;
import unity.jdbc.*;
import unity.operators.*;
import unity.parser.*;
import unity.predicates.*;
import unity.query.*;
import unity.relational.*;
import unity.util.*;

/**
 * Placeholder: filled by a later issue.
 */
public class StringFunc {

	public static String spaces(int n) {
		throw new UnsupportedOperationException();
	}

	public static String delimitName(String name, char delimit) {
		throw new UnsupportedOperationException();
	}

	public static String undelimitName(String name, char delimit) {
		throw new UnsupportedOperationException();
	}

	public static boolean isDelimited(String name, char delimit) {
		throw new UnsupportedOperationException();
	}

	public static String identifierHashKey(String name) {
		throw new UnsupportedOperationException();
	}

	public static String[] divideIdentifier(String name) {
		throw new UnsupportedOperationException();
	}

	public static String convertSQLPatternToJavaPattern(String pattern) {
		throw new UnsupportedOperationException();
	}

	public static Date convertStringToDate(String s) {
		throw new UnsupportedOperationException();
	}

	public static int getTypeBySQLName(String typeName) {
		throw new UnsupportedOperationException();
	}

	public static String oneLineSQL(String sql) {
		throw new UnsupportedOperationException();
	}

	public static String removeQuotes(String s) {
		throw new UnsupportedOperationException();
	}

	public static String replaceLimit(String sql, LimitInfo li) {
		throw new UnsupportedOperationException();
	}
}
