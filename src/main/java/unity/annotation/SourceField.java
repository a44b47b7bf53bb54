package unity.annotation;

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
public class SourceField {

	protected String tableCatalog;

	protected String tableSchema;

	protected String tableName;

	protected String columnName;

	protected int dataType;

	protected String dataTypeName;

	protected int columnSize;

	protected int decimalDigits;

	protected int numberPrecisionRadix;

	protected int nullable;

	protected String remarks;

	protected String defaultValue;

	protected int characterOctetLength;

	protected int ordinalPosition;

	protected String isNullable;

	protected int numDistinctValues;

	public SourceField(String cat, String schema, String table, String name, int type, String typeName, int size, int digits, int precision, int nullable, String remarks, String def, int octetLength, int position, String isNullable) {
	}

	public String getColumnName() {
		throw new UnsupportedOperationException();
	}

	public int getColumnSize() {
		throw new UnsupportedOperationException();
	}

	public int getDataType() {
		throw new UnsupportedOperationException();
	}

	public int getJavaDataType() {
		throw new UnsupportedOperationException();
	}

	public int getNumDistinctValues() {
		throw new UnsupportedOperationException();
	}

	public void setNumDistinctValues(int n) {
		throw new UnsupportedOperationException();
	}

	public SourceTable getParentTable() {
		throw new UnsupportedOperationException();
	}

	public void setParentTable(SourceTable t) {
		throw new UnsupportedOperationException();
	}

	public String getTableName() {
		throw new UnsupportedOperationException();
	}

	public void setTableName(String name) {
		throw new UnsupportedOperationException();
	}

	public void setTableSchema(String schema) {
		throw new UnsupportedOperationException();
	}

	public String getSQLColumnName() {
		throw new UnsupportedOperationException();
	}

	public String getFullSQLColumnName() {
		throw new UnsupportedOperationException();
	}

	public String getUnitySQLColumnName() {
		throw new UnsupportedOperationException();
	}

	public String getUnityFullSQLColumnName() {
		throw new UnsupportedOperationException();
	}

	public boolean isBlob() {
		throw new UnsupportedOperationException();
	}

	public String toStringField(int depth) {
		throw new UnsupportedOperationException();
	}

	public String toXML() {
		throw new UnsupportedOperationException();
	}
}
