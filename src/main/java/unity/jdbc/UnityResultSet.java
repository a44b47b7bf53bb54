/*
 * Wraps a row source in the JDBC ResultSet interface, moving forward only and refusing updates and
 * scrolling. next() advances the row source until it runs out or the row limit given to the
 * constructor is reached, and closes the row source at that point. Every typed getter reads the
 * cell through getObject or getString, which first check that the result set is open, that a row
 * is current and that the column number is in range. The getters then convert the value, parsing
 * text for numbers and dates. The producing statement is attached after construction through
 * setStatement.
 */
package unity.jdbc;

import java.io.InputStream;
import java.io.Reader;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.net.URL;
import java.sql.Array;
import java.sql.Blob;
import java.sql.Clob;
import java.sql.Date;
import java.sql.NClob;
import java.sql.Ref;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.RowId;
import java.sql.SQLException;
import java.sql.SQLWarning;
import java.sql.SQLXML;
import java.sql.Statement;
import java.sql.Time;
import java.sql.Timestamp;
import java.util.Calendar;
import java.util.Map;

import unity.query.ResultRowData;
import unity.relational.Relation;

/**
 * The UnityResultSet class is a forward-only, read-only JDBC result set over
 * the rows of a global query.
 * 
 * <p>
 * The rows come from a ResultRowData, which reads the operator tree of the
 * query or the tuples of a cached result.  A multi-valued cell (from a MERGE
 * match function) is returned by getObject as an ArrayList of its values.
 */
public class UnityResultSet implements ResultSet {

	/** The rows of the result. */
	private ResultRowData rowData;

	/** The largest number of rows returned. */
	private int maxRows;

	/** The number of the current row, starting at 1, or 0 before the first row. */
	private int rowNum;

	/** Set once next() has returned false. */
	private boolean afterLast;

	/**
	 * Set only by close(); reaching the end in next() closes the row source but leaves this flag
	 * false, so checkOpen still passes afterwards.
	 */
	private boolean closed;

	/**
	 * Written by getObject and getString only; every typed getter reads through one of them, so
	 * after getInt returns 0 this tells a stored 0 from SQL NULL.
	 */
	private boolean lastWasNull;

	/**
	 * Null until setStatement is called, and getStatement then returns null.
	 */
	private UnityStatement statement;

	/**
	 * Constructor.
	 * 
	 * @param rrd
	 *            The rows of the result.
	 * @param start
	 *            The row the result begins at.  The rows already begin there
	 *            (the statement writes start and count into the SQL as a
	 *            LIMIT, and a cached result holds the limited rows), so no
	 *            rows are skipped here.
	 * @param count
	 *            The largest number of rows to return.
	 */
	public UnityResultSet(ResultRowData rrd, int start, int count) {
		rowData = rrd;
		// A count of 0 or less makes the first next() return false, because rowNum (0) is already
		// not below it.
		maxRows = count;
		rowNum = 0;
	}

	/**
	 * Sets the statement that produced this result set.
	 */
	public void setStatement(UnityStatement stmt) {
		statement = stmt;
	}

	/**
	 * Returns the statement that produced this result set.
	 */
	public Statement getStatement() throws SQLException {
		return statement;
	}

	/**
	 * Moves to the next row.
	 * 
	 * @return true if there is a next row, false when all rows have been read.
	 * @exception SQLException
	 *                When the result set is closed or the query fails.
	 */
	public boolean next() throws SQLException {
		checkOpen();
		// Once the end has been reached the row source is left alone, so repeated calls keep
		// returning false without closing it again.
		if (afterLast) {
			return false;
		}
		// The limit is tested before rowData.next(), and || stops there, so with a count of 3 the
		// fourth call returns false without pulling a fourth row from the source.
		if (rowNum >= maxRows || !rowData.next()) {
			// the rows past the count are not read, so the operator tree is closed here
			afterLast = true;
			rowData.close();
			return false;
		}
		// rowNum therefore counts only rows actually handed out and never exceeds maxRows.
		rowNum++;
		return true;
	}

	/**
	 * Closes this result set and the operator tree that produces its rows.
	 */
	public void close() throws SQLException {
		// This flag makes a second close() do nothing.
		if (!closed) {
			closed = true;
			rowData.close();
		}
	}

	public boolean isClosed() throws SQLException {
		return closed;
	}

	/**
	 * Returns true if the last value read was SQL NULL.
	 */
	public boolean wasNull() throws SQLException {
		return lastWasNull;
	}

	/**
	 * Returns the metadata (column names and types) of this result set.
	 */
	public ResultSetMetaData getMetaData() throws SQLException {
		// A new metadata object is built on each call from the relation of the rows; no current
		// row is needed.
		return new UnityResultSetMetaData(rowData.getRelation());
	}

	/**
	 * Returns the column number (starting at 1) of the column with the given
	 * label.  Labels are compared ignoring case.
	 */
	public int findColumn(String columnLabel) throws SQLException {
		// The relation gives a 0-based position, negative when the name is absent; adding 1 turns
		// it into a JDBC column number, so the first attribute is column 1.
		int index = rowData.getRelation().getAttributeIndexByName(columnLabel);
		if (index < 0) {
			throw new SQLException("Invalid column name: " + columnLabel);
		}
		return index + 1;
	}

	/**
	 * Returns the value of a column of the current row.  A multi-valued cell
	 * is returned as an ArrayList.
	 */
	public Object getObject(int columnIndex) throws SQLException {
		// Open state, current row and column range are checked before reading, so a bad index
		// fails here with an SQLException.
		checkColumn(columnIndex);
		Object obj = rowData.getObject(columnIndex);
		lastWasNull = (obj == null);
		return obj;
	}

	public Object getObject(String columnLabel) throws SQLException {
		return getObject(findColumn(columnLabel));
	}

	public Object getObject(int columnIndex, Map<String, Class<?>> map) throws SQLException {
		// The type map is ignored; the value comes back as stored.
		return getObject(columnIndex);
	}

	public Object getObject(String columnLabel, Map<String, Class<?>> map) throws SQLException {
		return getObject(findColumn(columnLabel));
	}

	public <T> T getObject(int columnIndex, Class<T> type) throws SQLException {
		Object obj = getObject(columnIndex);
		// No conversion is tried: an Integer asked for as Long.class is refused with an
		// SQLException rather than a ClassCastException. A null passes, because Class.cast(null)
		// returns null.
		if (obj != null && !type.isInstance(obj)) {
			throw new SQLException("Cannot convert " + obj.getClass().getName() + " to " + type.getName());
		}
		return type.cast(obj);
	}

	public <T> T getObject(String columnLabel, Class<T> type) throws SQLException {
		return getObject(findColumn(columnLabel), type);
	}

	/**
	 * Returns the value of a column of the current row as text.  A
	 * multi-valued cell gives its preferred value followed by the others in
	 * parentheses.
	 */
	public String getString(int columnIndex) throws SQLException {
		checkColumn(columnIndex);
		// The text is formed by the row source, so for a multi-valued cell it differs from
		// getObject(i).toString(), which would print the ArrayList.
		String st = rowData.getString(columnIndex);
		lastWasNull = (st == null);
		return st;
	}

	public String getString(String columnLabel) throws SQLException {
		return getString(findColumn(columnLabel));
	}

	public String getNString(int columnIndex) throws SQLException {
		// National-character getters return the same text as getString.
		return getString(columnIndex);
	}

	public String getNString(String columnLabel) throws SQLException {
		return getString(findColumn(columnLabel));
	}

	public boolean getBoolean(int columnIndex) throws SQLException {
		Object obj = getObject(columnIndex);
		// SQL NULL reads as false; wasNull() then returns true because getObject recorded it.
		if (obj == null) {
			return false;
		}
		if (obj instanceof Boolean) {
			return ((Boolean) obj).booleanValue();
		}
		if (obj instanceof Number) {
			// intValue truncates toward zero, so 0.5 reads as false while -2 reads as true.
			return ((Number) obj).intValue() != 0;
		}
		// Any other value is compared as trimmed text: " TRUE " and "1" give true, while "yes" or
		// "1.0" give false rather than an error.
		String st = obj.toString().trim();
		return st.equalsIgnoreCase("true") || st.equals("1");
	}

	public boolean getBoolean(String columnLabel) throws SQLException {
		return getBoolean(findColumn(columnLabel));
	}

	public byte getByte(int columnIndex) throws SQLException {
		// The narrowing getters cast getNumber's result like a Java primitive conversion, with no
		// range check: 300 gives a byte of 44 but a short of 300. Null gives 0.
		Number n = getNumber(columnIndex);
		return n == null ? 0 : n.byteValue();
	}

	public byte getByte(String columnLabel) throws SQLException {
		return getByte(findColumn(columnLabel));
	}

	public short getShort(int columnIndex) throws SQLException {
		Number n = getNumber(columnIndex);
		return n == null ? 0 : n.shortValue();
	}

	public short getShort(String columnLabel) throws SQLException {
		return getShort(findColumn(columnLabel));
	}

	public int getInt(int columnIndex) throws SQLException {
		Number n = getNumber(columnIndex);
		// Fractions are dropped by intValue, so a text cell " 12.9 ", parsed by getNumber to 12.9,
		// gives 12.
		return n == null ? 0 : n.intValue();
	}

	public int getInt(String columnLabel) throws SQLException {
		return getInt(findColumn(columnLabel));
	}

	public long getLong(int columnIndex) throws SQLException {
		Number n = getNumber(columnIndex);
		return n == null ? 0 : n.longValue();
	}

	public long getLong(String columnLabel) throws SQLException {
		return getLong(findColumn(columnLabel));
	}

	public float getFloat(int columnIndex) throws SQLException {
		Number n = getNumber(columnIndex);
		return n == null ? 0 : n.floatValue();
	}

	public float getFloat(String columnLabel) throws SQLException {
		return getFloat(findColumn(columnLabel));
	}

	public double getDouble(int columnIndex) throws SQLException {
		Number n = getNumber(columnIndex);
		return n == null ? 0 : n.doubleValue();
	}

	public double getDouble(String columnLabel) throws SQLException {
		return getDouble(findColumn(columnLabel));
	}

	public BigDecimal getBigDecimal(int columnIndex) throws SQLException {
		Number n = getNumber(columnIndex);
		// A BigDecimal is returned as it is, and a null Number casts to a null BigDecimal.
		if (n == null || n instanceof BigDecimal) {
			return (BigDecimal) n;
		}
		// Going through toString keeps the short decimal form: a Double 0.1 gives BigDecimal 0.1,
		// not the long exact binary value that new BigDecimal(double) would give.
		return new BigDecimal(n.toString());
	}

	public BigDecimal getBigDecimal(String columnLabel) throws SQLException {
		return getBigDecimal(findColumn(columnLabel));
	}

	public BigDecimal getBigDecimal(int columnIndex, int scale) throws SQLException {
		BigDecimal bd = getBigDecimal(columnIndex);
		// Rounds half up, so 2.345 at scale 2 gives 2.35 and 2.344 gives 2.34.
		return bd == null ? null : bd.setScale(scale, RoundingMode.HALF_UP);
	}

	public BigDecimal getBigDecimal(String columnLabel, int scale) throws SQLException {
		return getBigDecimal(findColumn(columnLabel), scale);
	}

	public byte[] getBytes(int columnIndex) throws SQLException {
		Object obj = getObject(columnIndex);
		// A byte array stored in the cell is returned as is; no copy is made here.
		if (obj == null || obj instanceof byte[]) {
			return (byte[]) obj;
		}
		// Any other value becomes the bytes of its text in the platform default charset, so the
		// Integer 42 gives the two bytes of "42".
		return obj.toString().getBytes();
	}

	public byte[] getBytes(String columnLabel) throws SQLException {
		return getBytes(findColumn(columnLabel));
	}

	public Date getDate(int columnIndex) throws SQLException {
		// The cast holds because getDateTime either returns a value already of the requested class
		// or builds one.
		return (Date) getDateTime(columnIndex, Date.class);
	}

	public Date getDate(String columnLabel) throws SQLException {
		return getDate(findColumn(columnLabel));
	}

	public Date getDate(int columnIndex, Calendar cal) throws SQLException {
		// The calendar is ignored; the value is read exactly as getDate(columnIndex) reads it. The
		// same holds for the Calendar forms of getTime and getTimestamp.
		return getDate(columnIndex);
	}

	public Date getDate(String columnLabel, Calendar cal) throws SQLException {
		return getDate(findColumn(columnLabel));
	}

	public Time getTime(int columnIndex) throws SQLException {
		return (Time) getDateTime(columnIndex, Time.class);
	}

	public Time getTime(String columnLabel) throws SQLException {
		return getTime(findColumn(columnLabel));
	}

	public Time getTime(int columnIndex, Calendar cal) throws SQLException {
		return getTime(columnIndex);
	}

	public Time getTime(String columnLabel, Calendar cal) throws SQLException {
		return getTime(findColumn(columnLabel));
	}

	public Timestamp getTimestamp(int columnIndex) throws SQLException {
		return (Timestamp) getDateTime(columnIndex, Timestamp.class);
	}

	public Timestamp getTimestamp(String columnLabel) throws SQLException {
		return getTimestamp(findColumn(columnLabel));
	}

	public Timestamp getTimestamp(int columnIndex, Calendar cal) throws SQLException {
		return getTimestamp(columnIndex);
	}

	public Timestamp getTimestamp(String columnLabel, Calendar cal) throws SQLException {
		return getTimestamp(findColumn(columnLabel));
	}

	/**
	 * Returns the number of the current row, starting at 1, or 0 when there is
	 * no current row.
	 */
	public int getRow() throws SQLException {
		// After the end rowNum still holds the last row number, but 0 is reported, as there is no
		// current row.
		if (afterLast) {
			return 0;
		}
		return rowNum;
	}

	public boolean isBeforeFirst() throws SQLException {
		// For an empty result this turns false after the first next(), since afterLast is then
		// set.
		return rowNum == 0 && !afterLast;
	}

	public boolean isAfterLast() throws SQLException {
		// rowNum > 0 keeps an empty result from ever reporting after-last: with no rows, next()
		// sets afterLast while rowNum stays 0.
		return afterLast && rowNum > 0;
	}

	public boolean isFirst() throws SQLException {
		// True only while positioned on row 1 and before the end.
		return rowNum == 1 && !afterLast;
	}

	public int getType() throws SQLException {
		// These constants match the behaviour of the class: only next() moves the cursor and every
		// update method throws.
		return ResultSet.TYPE_FORWARD_ONLY;
	}

	public int getConcurrency() throws SQLException {
		return ResultSet.CONCUR_READ_ONLY;
	}

	public int getHoldability() throws SQLException {
		return ResultSet.CLOSE_CURSORS_AT_COMMIT;
	}

	public int getFetchDirection() throws SQLException {
		return ResultSet.FETCH_FORWARD;
	}

	/**
	 * This method can be used to set the direction the results are to be
	 * fetched. The method isn't currently used.
	 */
	public void setFetchDirection(int direction) throws SQLException {
	}

	public int getFetchSize() throws SQLException {
		// 0 leaves the fetch size unspecified; each next() asks the row source for one row
		// regardless of any size set.
		return 0;
	}

	/**
	 * This method sets the number of rows to fetch. The method isn't currently
	 * used.
	 */
	public void setFetchSize(int rows) throws SQLException {
	}

	public SQLWarning getWarnings() throws SQLException {
		// No warnings are ever collected, so this returns null.
		return null;
	}

	public void clearWarnings() throws SQLException {
	}

	public String getCursorName() throws SQLException {
		throw new SQLException("Method not implemented");
	}

	public boolean isLast() throws SQLException {
		// isLast is not answered, since that would need reading ahead in the row source; callers
		// find the end by next() returning false.
		throw new SQLException("Method not implemented");
	}

	public boolean isWrapperFor(Class<?> iface) throws SQLException {
		// unwrap returns null for any interface, and isWrapperFor agrees by answering false.
		return false;
	}

	public <T> T unwrap(Class<T> iface) throws SQLException {
		return null;
	}

	/**
	 * Scrolling is not supported: the result set is forward-only.
	 */
	public boolean absolute(int row) throws SQLException {
		throw new SQLException("Method not implemented");
	}

	public boolean relative(int rows) throws SQLException {
		throw new SQLException("Method not implemented");
	}

	public boolean previous() throws SQLException {
		throw new SQLException("Method not implemented");
	}

	public boolean first() throws SQLException {
		throw new SQLException("Method not implemented");
	}

	public boolean last() throws SQLException {
		throw new SQLException("Method not implemented");
	}

	public void beforeFirst() throws SQLException {
		throw new SQLException("Method not implemented");
	}

	public void afterLast() throws SQLException {
		throw new SQLException("Method not implemented");
	}

	public void refreshRow() throws SQLException {
		throw new SQLException("Method not implemented");
	}

	/**
	 * Values of these types are not supported.
	 */
	public Array getArray(int columnIndex) throws SQLException {
		throw new SQLException("Method not implemented");
	}

	public Array getArray(String columnLabel) throws SQLException {
		throw new SQLException("Method not implemented");
	}

	public InputStream getAsciiStream(int columnIndex) throws SQLException {
		// Stream getters throw; text is still readable through getString and binary data through
		// getBytes.
		throw new SQLException("Method not implemented");
	}

	public InputStream getAsciiStream(String columnLabel) throws SQLException {
		throw new SQLException("Method not implemented");
	}

	public InputStream getBinaryStream(int columnIndex) throws SQLException {
		throw new SQLException("Method not implemented");
	}

	public InputStream getBinaryStream(String columnLabel) throws SQLException {
		throw new SQLException("Method not implemented");
	}

	public InputStream getUnicodeStream(int columnIndex) throws SQLException {
		throw new SQLException("Method not implemented");
	}

	public InputStream getUnicodeStream(String columnLabel) throws SQLException {
		throw new SQLException("Method not implemented");
	}

	public Reader getCharacterStream(int columnIndex) throws SQLException {
		throw new SQLException("Method not implemented");
	}

	public Reader getCharacterStream(String columnLabel) throws SQLException {
		throw new SQLException("Method not implemented");
	}

	public Reader getNCharacterStream(int columnIndex) throws SQLException {
		throw new SQLException("Method not implemented");
	}

	public Reader getNCharacterStream(String columnLabel) throws SQLException {
		throw new SQLException("Method not implemented");
	}

	public Blob getBlob(int columnIndex) throws SQLException {
		// Large-object getters throw; a value held as text or bytes is still readable with
		// getString or getBytes.
		throw new SQLException("Method not implemented");
	}

	public Blob getBlob(String columnLabel) throws SQLException {
		throw new SQLException("Method not implemented");
	}

	public Clob getClob(int columnIndex) throws SQLException {
		throw new SQLException("Method not implemented");
	}

	public Clob getClob(String columnLabel) throws SQLException {
		throw new SQLException("Method not implemented");
	}

	public NClob getNClob(int columnIndex) throws SQLException {
		throw new SQLException("Method not implemented");
	}

	public NClob getNClob(String columnLabel) throws SQLException {
		throw new SQLException("Method not implemented");
	}

	public Ref getRef(int columnIndex) throws SQLException {
		throw new SQLException("Method not implemented");
	}

	public Ref getRef(String columnLabel) throws SQLException {
		throw new SQLException("Method not implemented");
	}

	public RowId getRowId(int columnIndex) throws SQLException {
		throw new SQLException("Method not implemented");
	}

	public RowId getRowId(String columnLabel) throws SQLException {
		throw new SQLException("Method not implemented");
	}

	public SQLXML getSQLXML(int columnIndex) throws SQLException {
		throw new SQLException("Method not implemented");
	}

	public SQLXML getSQLXML(String columnLabel) throws SQLException {
		throw new SQLException("Method not implemented");
	}

	public URL getURL(int columnIndex) throws SQLException {
		throw new SQLException("Method not implemented");
	}

	public URL getURL(String columnLabel) throws SQLException {
		throw new SQLException("Method not implemented");
	}

	/**
	 * Updates are not supported: the result set is read-only.
	 */
	public boolean rowUpdated() throws SQLException {
		// These report false rather than throw, since no row of this result set is ever inserted,
		// updated or deleted.
		return false;
	}

	public boolean rowInserted() throws SQLException {
		return false;
	}

	public boolean rowDeleted() throws SQLException {
		return false;
	}

	public void insertRow() throws SQLException {
		// Row changes and the insert-row moves throw, like every update method below.
		throw new SQLException("Method not implemented");
	}

	public void updateRow() throws SQLException {
		throw new SQLException("Method not implemented");
	}

	public void deleteRow() throws SQLException {
		throw new SQLException("Method not implemented");
	}

	public void cancelRowUpdates() throws SQLException {
		throw new SQLException("Method not implemented");
	}

	public void moveToInsertRow() throws SQLException {
		throw new SQLException("Method not implemented");
	}

	public void moveToCurrentRow() throws SQLException {
		throw new SQLException("Method not implemented");
	}

	public void updateArray(int columnIndex, Array x) throws SQLException {
		throw new SQLException("Method not implemented");
	}

	public void updateArray(String columnLabel, Array x) throws SQLException {
		throw new SQLException("Method not implemented");
	}

	public void updateAsciiStream(int columnIndex, InputStream x) throws SQLException {
		throw new SQLException("Method not implemented");
	}

	public void updateAsciiStream(int columnIndex, InputStream x, int length) throws SQLException {
		throw new SQLException("Method not implemented");
	}

	public void updateAsciiStream(int columnIndex, InputStream x, long length) throws SQLException {
		throw new SQLException("Method not implemented");
	}

	public void updateAsciiStream(String columnLabel, InputStream x) throws SQLException {
		throw new SQLException("Method not implemented");
	}

	public void updateAsciiStream(String columnLabel, InputStream x, int length) throws SQLException {
		throw new SQLException("Method not implemented");
	}

	public void updateAsciiStream(String columnLabel, InputStream x, long length) throws SQLException {
		throw new SQLException("Method not implemented");
	}

	public void updateBigDecimal(int columnIndex, BigDecimal x) throws SQLException {
		throw new SQLException("Method not implemented");
	}

	public void updateBigDecimal(String columnLabel, BigDecimal x) throws SQLException {
		throw new SQLException("Method not implemented");
	}

	public void updateBinaryStream(int columnIndex, InputStream x) throws SQLException {
		throw new SQLException("Method not implemented");
	}

	public void updateBinaryStream(int columnIndex, InputStream x, int length) throws SQLException {
		throw new SQLException("Method not implemented");
	}

	public void updateBinaryStream(int columnIndex, InputStream x, long length) throws SQLException {
		throw new SQLException("Method not implemented");
	}

	public void updateBinaryStream(String columnLabel, InputStream x) throws SQLException {
		throw new SQLException("Method not implemented");
	}

	public void updateBinaryStream(String columnLabel, InputStream x, int length) throws SQLException {
		throw new SQLException("Method not implemented");
	}

	public void updateBinaryStream(String columnLabel, InputStream x, long length) throws SQLException {
		throw new SQLException("Method not implemented");
	}

	public void updateBlob(int columnIndex, InputStream x) throws SQLException {
		throw new SQLException("Method not implemented");
	}

	public void updateBlob(int columnIndex, Blob x) throws SQLException {
		throw new SQLException("Method not implemented");
	}

	public void updateBlob(int columnIndex, InputStream x, long length) throws SQLException {
		throw new SQLException("Method not implemented");
	}

	public void updateBlob(String columnLabel, InputStream x) throws SQLException {
		throw new SQLException("Method not implemented");
	}

	public void updateBlob(String columnLabel, Blob x) throws SQLException {
		throw new SQLException("Method not implemented");
	}

	public void updateBlob(String columnLabel, InputStream x, long length) throws SQLException {
		throw new SQLException("Method not implemented");
	}

	public void updateBoolean(int columnIndex, boolean x) throws SQLException {
		throw new SQLException("Method not implemented");
	}

	public void updateBoolean(String columnLabel, boolean x) throws SQLException {
		throw new SQLException("Method not implemented");
	}

	public void updateByte(int columnIndex, byte x) throws SQLException {
		throw new SQLException("Method not implemented");
	}

	public void updateByte(String columnLabel, byte x) throws SQLException {
		throw new SQLException("Method not implemented");
	}

	public void updateBytes(int columnIndex, byte[] x) throws SQLException {
		throw new SQLException("Method not implemented");
	}

	public void updateBytes(String columnLabel, byte[] x) throws SQLException {
		throw new SQLException("Method not implemented");
	}

	public void updateCharacterStream(int columnIndex, Reader x) throws SQLException {
		throw new SQLException("Method not implemented");
	}

	public void updateCharacterStream(int columnIndex, Reader x, int length) throws SQLException {
		throw new SQLException("Method not implemented");
	}

	public void updateCharacterStream(int columnIndex, Reader x, long length) throws SQLException {
		throw new SQLException("Method not implemented");
	}

	public void updateCharacterStream(String columnLabel, Reader x) throws SQLException {
		throw new SQLException("Method not implemented");
	}

	public void updateCharacterStream(String columnLabel, Reader x, int length) throws SQLException {
		throw new SQLException("Method not implemented");
	}

	public void updateCharacterStream(String columnLabel, Reader x, long length) throws SQLException {
		throw new SQLException("Method not implemented");
	}

	public void updateClob(int columnIndex, Reader x) throws SQLException {
		throw new SQLException("Method not implemented");
	}

	public void updateClob(int columnIndex, Clob x) throws SQLException {
		throw new SQLException("Method not implemented");
	}

	public void updateClob(int columnIndex, Reader x, long length) throws SQLException {
		throw new SQLException("Method not implemented");
	}

	public void updateClob(String columnLabel, Reader x) throws SQLException {
		throw new SQLException("Method not implemented");
	}

	public void updateClob(String columnLabel, Clob x) throws SQLException {
		throw new SQLException("Method not implemented");
	}

	public void updateClob(String columnLabel, Reader x, long length) throws SQLException {
		throw new SQLException("Method not implemented");
	}

	public void updateDate(int columnIndex, Date x) throws SQLException {
		throw new SQLException("Method not implemented");
	}

	public void updateDate(String columnLabel, Date x) throws SQLException {
		throw new SQLException("Method not implemented");
	}

	public void updateDouble(int columnIndex, double x) throws SQLException {
		throw new SQLException("Method not implemented");
	}

	public void updateDouble(String columnLabel, double x) throws SQLException {
		throw new SQLException("Method not implemented");
	}

	public void updateFloat(int columnIndex, float x) throws SQLException {
		throw new SQLException("Method not implemented");
	}

	public void updateFloat(String columnLabel, float x) throws SQLException {
		throw new SQLException("Method not implemented");
	}

	public void updateInt(int columnIndex, int x) throws SQLException {
		throw new SQLException("Method not implemented");
	}

	public void updateInt(String columnLabel, int x) throws SQLException {
		throw new SQLException("Method not implemented");
	}

	public void updateLong(int columnIndex, long x) throws SQLException {
		throw new SQLException("Method not implemented");
	}

	public void updateLong(String columnLabel, long x) throws SQLException {
		throw new SQLException("Method not implemented");
	}

	public void updateNCharacterStream(int columnIndex, Reader x) throws SQLException {
		throw new SQLException("Method not implemented");
	}

	public void updateNCharacterStream(int columnIndex, Reader x, long length) throws SQLException {
		throw new SQLException("Method not implemented");
	}

	public void updateNCharacterStream(String columnLabel, Reader x) throws SQLException {
		throw new SQLException("Method not implemented");
	}

	public void updateNCharacterStream(String columnLabel, Reader x, long length) throws SQLException {
		throw new SQLException("Method not implemented");
	}

	public void updateNClob(int columnIndex, Reader x) throws SQLException {
		throw new SQLException("Method not implemented");
	}

	public void updateNClob(int columnIndex, NClob x) throws SQLException {
		throw new SQLException("Method not implemented");
	}

	public void updateNClob(int columnIndex, Reader x, long length) throws SQLException {
		throw new SQLException("Method not implemented");
	}

	public void updateNClob(String columnLabel, Reader x) throws SQLException {
		throw new SQLException("Method not implemented");
	}

	public void updateNClob(String columnLabel, NClob x) throws SQLException {
		throw new SQLException("Method not implemented");
	}

	public void updateNClob(String columnLabel, Reader x, long length) throws SQLException {
		throw new SQLException("Method not implemented");
	}

	public void updateNString(int columnIndex, String x) throws SQLException {
		throw new SQLException("Method not implemented");
	}

	public void updateNString(String columnLabel, String x) throws SQLException {
		throw new SQLException("Method not implemented");
	}

	public void updateNull(int columnIndex) throws SQLException {
		throw new SQLException("Method not implemented");
	}

	public void updateNull(String columnLabel) throws SQLException {
		throw new SQLException("Method not implemented");
	}

	public void updateObject(int columnIndex, Object x) throws SQLException {
		// updateObject throws in every form as well, so no cell can be changed through this result
		// set.
		throw new SQLException("Method not implemented");
	}

	public void updateObject(int columnIndex, Object x, int scaleOrLength) throws SQLException {
		throw new SQLException("Method not implemented");
	}

	public void updateObject(String columnLabel, Object x) throws SQLException {
		throw new SQLException("Method not implemented");
	}

	public void updateObject(String columnLabel, Object x, int scaleOrLength) throws SQLException {
		throw new SQLException("Method not implemented");
	}

	public void updateRef(int columnIndex, Ref x) throws SQLException {
		throw new SQLException("Method not implemented");
	}

	public void updateRef(String columnLabel, Ref x) throws SQLException {
		throw new SQLException("Method not implemented");
	}

	public void updateRowId(int columnIndex, RowId x) throws SQLException {
		throw new SQLException("Method not implemented");
	}

	public void updateRowId(String columnLabel, RowId x) throws SQLException {
		throw new SQLException("Method not implemented");
	}

	public void updateSQLXML(int columnIndex, SQLXML x) throws SQLException {
		throw new SQLException("Method not implemented");
	}

	public void updateSQLXML(String columnLabel, SQLXML x) throws SQLException {
		throw new SQLException("Method not implemented");
	}

	public void updateShort(int columnIndex, short x) throws SQLException {
		throw new SQLException("Method not implemented");
	}

	public void updateShort(String columnLabel, short x) throws SQLException {
		throw new SQLException("Method not implemented");
	}

	public void updateString(int columnIndex, String x) throws SQLException {
		throw new SQLException("Method not implemented");
	}

	public void updateString(String columnLabel, String x) throws SQLException {
		throw new SQLException("Method not implemented");
	}

	public void updateTime(int columnIndex, Time x) throws SQLException {
		throw new SQLException("Method not implemented");
	}

	public void updateTime(String columnLabel, Time x) throws SQLException {
		throw new SQLException("Method not implemented");
	}

	public void updateTimestamp(int columnIndex, Timestamp x) throws SQLException {
		throw new SQLException("Method not implemented");
	}

	public void updateTimestamp(String columnLabel, Timestamp x) throws SQLException {
		throw new SQLException("Method not implemented");
	}

	/**
	 * Returns the value of a column as a number.  Text is parsed; null gives
	 * null.
	 */
	private Number getNumber(int columnIndex) throws SQLException {
		// Going through getObject applies the open, row and column checks and sets wasNull before
		// any parsing.
		Object obj = getObject(columnIndex);
		if (obj == null || obj instanceof Number) {
			// Every Number subclass passes unchanged; the caller's byteValue, intValue and similar
			// methods do the narrowing.
			return (Number) obj;
		}
		if (obj instanceof Boolean) {
			// A Boolean becomes the Integer 1 or 0, so getDouble on true gives 1.0.
			return ((Boolean) obj).booleanValue() ? 1 : 0;
		}
		try {
			// Other values are parsed as trimmed text; a multi-valued cell prints as an ArrayList
			// such as "[1, 2]", fails to parse, and is reported as an invalid number.
			return new BigDecimal(obj.toString().trim());
		} catch (NumberFormatException e) {
			throw new SQLException("Invalid number value: " + obj);
		}
	}

	/**
	 * Returns the value of a column as a Date, Time or Timestamp.  Another
	 * java.util.Date is converted by its time; text is parsed.
	 */
	private Object getDateTime(int columnIndex, Class<?> type) throws SQLException {
		Object obj = getObject(columnIndex);
		// A value already of the requested class is returned as is; a Timestamp asked for as a
		// java.sql.Date is not one, so it is rebuilt below.
		if (obj == null || type.isInstance(obj)) {
			return obj;
		}
		try {
			if (obj instanceof java.util.Date) {
				long t = ((java.util.Date) obj).getTime();
				// The millisecond instant is copied unchanged into the requested class, so a Time
				// built this way still holds the date part within its millis.
				return type == Date.class ? new Date(t) : type == Time.class ? new Time(t) : new Timestamp(t);
			}
			String st = obj.toString().trim();
			// Text must match the valueOf forms: yyyy-[m]m-[d]d for a date, hh:mm:ss for a time,
			// and yyyy-[m]m-[d]d hh:mm:ss[.f...] for a timestamp.
			return type == Date.class ? Date.valueOf(st) : type == Time.class ? Time.valueOf(st) : Timestamp.valueOf(st);
		} catch (IllegalArgumentException e) {
			// Each valueOf failure is an IllegalArgumentException; the message names the wanted
			// type, as in "Invalid time value: noon".
			throw new SQLException("Invalid " + type.getSimpleName().toLowerCase() + " value: " + obj);
		}
	}

	private void checkOpen() throws SQLException {
		// Only close() sets this flag; a result set read to its end still passes this check.
		if (closed) {
			throw new SQLException("ResultSet is closed.");
		}
	}

	/**
	 * Checks that there is a current row and that the column is one of its
	 * columns.
	 */
	private void checkColumn(int columnIndex) throws SQLException {
		checkOpen();
		// Whether a row is current is decided by the row source, not by rowNum here.
		if (!rowData.hasRow()) {
			throw new SQLException("No current row.");
		}
		// Column numbers are 1-based: with 3 attributes, 1 to 3 pass and 0 or 4 fail.
		if (columnIndex < 1 || columnIndex > rowData.getRelation().getNumAttributes()) {
			throw new SQLException("Invalid column index: " + columnIndex);
		}
	}
}
