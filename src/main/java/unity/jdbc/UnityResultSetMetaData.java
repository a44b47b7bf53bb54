package unity.jdbc;

import java.sql.JDBCType;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;

import unity.relational.Attribute;
import unity.relational.Relation;

/**
 * The metadata of a UnityResultSet: the name and java.sql.Types type of each
 * column, taken from the output relation of the query.
 */
class UnityResultSetMetaData implements ResultSetMetaData {

	/** The output relation of the query. */
	private Relation relation;

	/**
	 * Constructor.
	 * 
	 * @param r
	 *            The output relation of the query.
	 */
	public UnityResultSetMetaData(Relation r) {
		relation = r;
	}

	public int getColumnCount() throws SQLException {
		return relation.getNumAttributes();
	}

	/**
	 * Returns the name of a column: its alias if it has one.
	 */
	public String getColumnName(int column) throws SQLException {
		return getAttribute(column).getName();
	}

	public String getColumnLabel(int column) throws SQLException {
		// The label is the same attribute name that getColumnName returns.
		return getAttribute(column).getName();
	}

	/**
	 * Returns the java.sql.Types type of a column.
	 */
	public int getColumnType(int column) throws SQLException {
		return getAttribute(column).getType();
	}

	public String getColumnTypeName(int column) throws SQLException {
		try {
			return JDBCType.valueOf(getColumnType(column)).getName();
		} catch (IllegalArgumentException e) {
			// JDBCType.valueOf throws IllegalArgumentException for a code it does not define, so
			// such a type is named OTHER instead of failing.
			return "OTHER";
		}
	}

	public String getColumnClassName(int column) throws SQLException {
		// Every column reports java.lang.Object, whatever its SQL type.
		return Object.class.getName();
	}

	public int getColumnDisplaySize(int column) throws SQLException {
		return getAttribute(column).getLength();
	}

	public int getPrecision(int column) throws SQLException {
		// Precision and display size both come from the attribute length; scale is always 0.
		return getAttribute(column).getLength();
	}

	public int getScale(int column) throws SQLException {
		return 0;
	}

	public int isNullable(int column) throws SQLException {
		return ResultSetMetaData.columnNullableUnknown;
	}

	public boolean isAutoIncrement(int column) throws SQLException {
		return false;
	}

	public boolean isCaseSensitive(int column) throws SQLException {
		return Attribute.isStringType(getColumnType(column));
	}

	public boolean isSearchable(int column) throws SQLException {
		return true;
	}

	public boolean isCurrency(int column) throws SQLException {
		return false;
	}

	public boolean isSigned(int column) throws SQLException {
		return Attribute.isNumberType(getColumnType(column));
	}

	public boolean isReadOnly(int column) throws SQLException {
		return true;
	}

	public boolean isWritable(int column) throws SQLException {
		return false;
	}

	public boolean isDefinitelyWritable(int column) throws SQLException {
		return false;
	}

	/**
	 * A column of a global query belongs to no single table, so the schema,
	 * table and catalog names are empty.
	 */
	public String getSchemaName(int column) throws SQLException {
		return "";
	}

	public String getTableName(int column) throws SQLException {
		return "";
	}

	public String getCatalogName(int column) throws SQLException {
		return "";
	}

	public boolean isWrapperFor(Class<?> iface) throws SQLException {
		return false;
	}

	public <T> T unwrap(Class<T> iface) throws SQLException {
		// No wrapped object is exposed: unwrap gives null for any interface, matching isWrapperFor
		// returning false.
		return null;
	}

	private Attribute getAttribute(int column) throws SQLException {
		// JDBC numbers columns from 1 and the relation from 0, so column 1 is attribute 0; any
		// index outside 1 to the attribute count becomes an SQLException rather than an error from
		// the relation.
		if (column < 1 || column > relation.getNumAttributes()) {
			throw new SQLException("Invalid column index: " + column);
		}
		return relation.getAttribute(column - 1);
	}
}
