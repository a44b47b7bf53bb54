package unity.annotation;

import java.sql.Types;

import unity.util.StringFunc;

/**
 * A column of a source table, with the metadata JDBC's getColumns reports for it.
 */
public class SourceField {

	protected String tableCatalog;

	protected String tableSchema;

	protected String tableName;

	protected String columnName;

	protected int dataType;			// java.sql.Types code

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

	/**
	 * This is 0 until setNumDistinctValues is called.
	 */
	protected int numDistinctValues;

	/**
	 * parentTable is null until setParentTable is called. Until then the name methods fall back to
	 * '"' and the unqualified name.
	 */
	private SourceTable parentTable;

	/**
	 * Creates a field from the values of getColumns columns 1-7, 9-13 and 16-18.
	 */
	public SourceField(String cat, String schema, String table, String name, int type, String typeName, int size, int digits, int precision, int nullable, String remarks, String def, int octetLength, int position, String isNullable) {
		tableCatalog = cat;
		tableSchema = schema;
		tableName = table;
		columnName = name;
		dataType = type;
		dataTypeName = typeName;
		columnSize = size;
		decimalDigits = digits;
		numberPrecisionRadix = precision;
		this.nullable = nullable;
		this.remarks = remarks;
		defaultValue = def;
		characterOctetLength = octetLength;
		ordinalPosition = position;
		this.isNullable = isNullable;
	}

	public String getColumnName() {
		return columnName;
	}

	public int getColumnSize() {
		return columnSize;
	}

	/**
	 * Returns the java.sql.Types code of the column.
	 */
	public int getDataType() {
		return dataType;
	}

	/**
	 * Returns the type of the column's values in Unity, which uses the java.sql.Types codes.
	 */
	public int getJavaDataType() {
		// Unity uses the java.sql.Types codes, so this returns the same value as getDataType.
		return dataType;
	}

	public int getOrdinalPosition() {
		return ordinalPosition;
	}

	public int getNumDistinctValues() {
		return numDistinctValues;
	}

	public void setNumDistinctValues(int n) {
		numDistinctValues = n;
	}

	public SourceTable getParentTable() {
		return parentTable;
	}

	public void setParentTable(SourceTable t) {
		parentTable = t;
	}

	public String getTableName() {
		return tableName;
	}

	public void setTableName(String name) {
		tableName = name;
	}

	public void setTableSchema(String schema) {
		tableSchema = schema;
	}

	/**
	 * Returns true for large binary and text columns, which statistics leave out.
	 */
	public boolean isBlob() {
		// BINARY and VARBINARY count here whatever their size. LONGVARCHAR and LONGNVARCHAR count,
		// but CHAR and VARCHAR do not.
		switch (dataType) {
		case Types.BLOB:
		case Types.CLOB:
		case Types.NCLOB:
		case Types.BINARY:
		case Types.VARBINARY:
		case Types.LONGVARBINARY:
		case Types.LONGVARCHAR:
		case Types.LONGNVARCHAR:
			return true;
		default:
			return false;
		}
	}

	/**
	 * Returns the column name delimited for the source where needed.
	 */
	public String getSQLColumnName() {
		// The delimiter comes from the table's database. SourceTable.getSourceDelimitChar also
		// gives '"' when the table has no database.
		return StringFunc.delimitName(columnName, parentTable == null ? '"' : parentTable.getSourceDelimitChar());
	}

	/**
	 * Returns the column name qualified by the full table name, delimited for the source.
	 */
	public String getFullSQLColumnName() {
		if (parentTable == null)
			return getSQLColumnName();
		// The table part includes catalog and schema only when they are non-empty.
		return parentTable.getFullSQLTableName() + "." + getSQLColumnName();
	}

	/**
	 * Returns the column name in Unity form (only names that need it are delimited with '"').
	 */
	public String getUnitySQLColumnName() {
		// This always uses '"', whatever the source's delimiter is.
		return StringFunc.delimitName(columnName, '"');
	}

	public String getUnityFullSQLColumnName() {
		if (parentTable == null)
			return getUnitySQLColumnName();
		return parentTable.getUnityFullSQLTableName() + "." + getUnitySQLColumnName();
	}

	/**
	 * Describes the field, one property a line, indented by depth blanks.
	 */
	public String toStringField(int depth) {
		String in = StringFunc.spaces(depth);
		StringBuffer buf = new StringBuffer(500);
		buf.append(in + " Field Name: " + columnName + "\n");
		buf.append(in + " Table: " + tableName + "\n");
		buf.append(in + " Type: " + dataTypeName + " (" + dataType + ")  Size: " + columnSize + "  Digits: " + decimalDigits + "\n");
		buf.append(in + " Nullable: " + isNullable + "  Position: " + ordinalPosition + "  Distinct values: " + numDistinctValues + "\n");
		return buf.toString();
	}

	public String toString() {
		return toStringField(9);
	}

	/**
	 * Returns the field's inner XSPEC elements.
	 */
	public String toXML() {
		StringBuffer buf = new StringBuffer(1000);
		buf.append("        <fieldName>" + CommonMethods.exportString(columnName) + "</fieldName>\n");
		// The numeric java.sql.Types code is written here. dataTypeName is the source's own name
		// for the type.
		buf.append("        <dataType>" + dataType + "</dataType>\n");
		buf.append("        <dataTypeName>" + CommonMethods.exportString(dataTypeName) + "</dataTypeName>\n");
		buf.append("        <fieldSize>" + columnSize + "</fieldSize>\n");
		buf.append("        <decimalDigits>" + decimalDigits + "</decimalDigits>\n");
		buf.append("        <numberRadixPrecision>" + numberPrecisionRadix + "</numberRadixPrecision>\n");
		buf.append("        <remarks>" + CommonMethods.exportString(remarks) + "</remarks>\n");
		buf.append("        <defaultValue>" + CommonMethods.exportString(defaultValue) + "</defaultValue>\n");
		buf.append("        <characterOctetLength>" + characterOctetLength + "</characterOctetLength>\n");
		buf.append("        <ordinalPosition>" + ordinalPosition + "</ordinalPosition>\n");
		// Only the string form of nullability is written, not the int nullable. Catalog, schema
		// and table are not written per field; the enclosing table element gives them.
		buf.append("        <isNullable>" + CommonMethods.exportString(isNullable) + "</isNullable>\n");
		buf.append("        <numDistinctValues>" + numDistinctValues + "</numDistinctValues>\n");
		return buf.toString();
	}
}
