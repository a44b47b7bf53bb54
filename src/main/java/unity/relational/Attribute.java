package unity.relational;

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
public class Attribute implements Serializable {

	public static final int TYPE_CHAR = 1;

	public static final int TYPE_STRING = 12;

	public static final int TYPE_INT = 4;

	public static final int TYPE_DOUBLE = 8;

	public static final int TYPE_FLOAT = 6;

	public static final int TYPE_DECIMAL = 3;

	public static final int TYPE_NUMBER = 2;

	public static final int TYPE_DATE = 91;

	public static final int TYPE_TIME = 92;

	public static final int TYPE_TIMESTAMP = 93;

	public Attribute() {
	}

	public Attribute(Attribute a) {
	}

	public Attribute(String name, int type, int length) {
	}

	public Attribute(String name, int type, int length, Object reference) {
	}

	public String getName() {
		throw new UnsupportedOperationException();
	}

	public void setName(String n) {
		throw new UnsupportedOperationException();
	}

	public int getType() {
		throw new UnsupportedOperationException();
	}

	public void setType(int t) {
		throw new UnsupportedOperationException();
	}

	public int getLength() {
		throw new UnsupportedOperationException();
	}

	public void setLength(int l) {
		throw new UnsupportedOperationException();
	}

	public Object getReference() {
		throw new UnsupportedOperationException();
	}

	public void setReference(Object ref) {
		throw new UnsupportedOperationException();
	}

	public int getByteSize() {
		throw new UnsupportedOperationException();
	}

	public static boolean isStringType(int t) {
		throw new UnsupportedOperationException();
	}

	public static boolean isNumberType(int t) {
		throw new UnsupportedOperationException();
	}

	public static boolean isDoubleType(int t) {
		throw new UnsupportedOperationException();
	}

	public static boolean isDateType(int t) {
		throw new UnsupportedOperationException();
	}

	public static Attribute unionCompatible(Attribute a, Attribute b, boolean[] flags, Expression[] expr, int index) throws SQLException {
		throw new UnsupportedOperationException();
	}
}
