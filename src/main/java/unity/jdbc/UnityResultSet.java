package unity.jdbc;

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
public class UnityResultSet implements java.sql.ResultSet {

	public UnityResultSet(ResultRowData rrd, int start, int count) {
	}

	public void setStatement(UnityStatement stmt) {
		throw new UnsupportedOperationException();
	}

	public boolean absolute(int arg0) throws java.sql.SQLException {
		throw new UnsupportedOperationException();
	}

	public void afterLast() throws java.sql.SQLException {
		throw new UnsupportedOperationException();
	}

	public void beforeFirst() throws java.sql.SQLException {
		throw new UnsupportedOperationException();
	}

	public void cancelRowUpdates() throws java.sql.SQLException {
		throw new UnsupportedOperationException();
	}

	public void clearWarnings() throws java.sql.SQLException {
		throw new UnsupportedOperationException();
	}

	public void close() throws java.sql.SQLException {
		throw new UnsupportedOperationException();
	}

	public void deleteRow() throws java.sql.SQLException {
		throw new UnsupportedOperationException();
	}

	public int findColumn(String arg0) throws java.sql.SQLException {
		throw new UnsupportedOperationException();
	}

	public boolean first() throws java.sql.SQLException {
		throw new UnsupportedOperationException();
	}

	public java.sql.Array getArray(int arg0) throws java.sql.SQLException {
		throw new UnsupportedOperationException();
	}

	public java.sql.Array getArray(String arg0) throws java.sql.SQLException {
		throw new UnsupportedOperationException();
	}

	public java.io.InputStream getAsciiStream(String arg0) throws java.sql.SQLException {
		throw new UnsupportedOperationException();
	}

	public java.io.InputStream getAsciiStream(int arg0) throws java.sql.SQLException {
		throw new UnsupportedOperationException();
	}

	public java.math.BigDecimal getBigDecimal(int arg0, int arg1) throws java.sql.SQLException {
		throw new UnsupportedOperationException();
	}

	public java.math.BigDecimal getBigDecimal(int arg0) throws java.sql.SQLException {
		throw new UnsupportedOperationException();
	}

	public java.math.BigDecimal getBigDecimal(String arg0) throws java.sql.SQLException {
		throw new UnsupportedOperationException();
	}

	public java.math.BigDecimal getBigDecimal(String arg0, int arg1) throws java.sql.SQLException {
		throw new UnsupportedOperationException();
	}

	public java.io.InputStream getBinaryStream(String arg0) throws java.sql.SQLException {
		throw new UnsupportedOperationException();
	}

	public java.io.InputStream getBinaryStream(int arg0) throws java.sql.SQLException {
		throw new UnsupportedOperationException();
	}

	public java.sql.Blob getBlob(String arg0) throws java.sql.SQLException {
		throw new UnsupportedOperationException();
	}

	public java.sql.Blob getBlob(int arg0) throws java.sql.SQLException {
		throw new UnsupportedOperationException();
	}

	public boolean getBoolean(String arg0) throws java.sql.SQLException {
		throw new UnsupportedOperationException();
	}

	public boolean getBoolean(int arg0) throws java.sql.SQLException {
		throw new UnsupportedOperationException();
	}

	public byte getByte(String arg0) throws java.sql.SQLException {
		throw new UnsupportedOperationException();
	}

	public byte getByte(int arg0) throws java.sql.SQLException {
		throw new UnsupportedOperationException();
	}

	public byte[] getBytes(String arg0) throws java.sql.SQLException {
		throw new UnsupportedOperationException();
	}

	public byte[] getBytes(int arg0) throws java.sql.SQLException {
		throw new UnsupportedOperationException();
	}

	public java.io.Reader getCharacterStream(int arg0) throws java.sql.SQLException {
		throw new UnsupportedOperationException();
	}

	public java.io.Reader getCharacterStream(String arg0) throws java.sql.SQLException {
		throw new UnsupportedOperationException();
	}

	public java.sql.Clob getClob(int arg0) throws java.sql.SQLException {
		throw new UnsupportedOperationException();
	}

	public java.sql.Clob getClob(String arg0) throws java.sql.SQLException {
		throw new UnsupportedOperationException();
	}

	public int getConcurrency() throws java.sql.SQLException {
		throw new UnsupportedOperationException();
	}

	public String getCursorName() throws java.sql.SQLException {
		throw new UnsupportedOperationException();
	}

	public java.sql.Date getDate(int arg0) throws java.sql.SQLException {
		throw new UnsupportedOperationException();
	}

	public java.sql.Date getDate(String arg0) throws java.sql.SQLException {
		throw new UnsupportedOperationException();
	}

	public java.sql.Date getDate(String arg0, java.util.Calendar arg1) throws java.sql.SQLException {
		throw new UnsupportedOperationException();
	}

	public java.sql.Date getDate(int arg0, java.util.Calendar arg1) throws java.sql.SQLException {
		throw new UnsupportedOperationException();
	}

	public double getDouble(int arg0) throws java.sql.SQLException {
		throw new UnsupportedOperationException();
	}

	public double getDouble(String arg0) throws java.sql.SQLException {
		throw new UnsupportedOperationException();
	}

	public int getFetchDirection() throws java.sql.SQLException {
		throw new UnsupportedOperationException();
	}

	public int getFetchSize() throws java.sql.SQLException {
		throw new UnsupportedOperationException();
	}

	public float getFloat(String arg0) throws java.sql.SQLException {
		throw new UnsupportedOperationException();
	}

	public float getFloat(int arg0) throws java.sql.SQLException {
		throw new UnsupportedOperationException();
	}

	public int getHoldability() throws java.sql.SQLException {
		throw new UnsupportedOperationException();
	}

	public int getInt(int arg0) throws java.sql.SQLException {
		throw new UnsupportedOperationException();
	}

	public int getInt(String arg0) throws java.sql.SQLException {
		throw new UnsupportedOperationException();
	}

	public long getLong(String arg0) throws java.sql.SQLException {
		throw new UnsupportedOperationException();
	}

	public long getLong(int arg0) throws java.sql.SQLException {
		throw new UnsupportedOperationException();
	}

	public java.sql.ResultSetMetaData getMetaData() throws java.sql.SQLException {
		throw new UnsupportedOperationException();
	}

	public java.io.Reader getNCharacterStream(int arg0) throws java.sql.SQLException {
		throw new UnsupportedOperationException();
	}

	public java.io.Reader getNCharacterStream(String arg0) throws java.sql.SQLException {
		throw new UnsupportedOperationException();
	}

	public java.sql.NClob getNClob(int arg0) throws java.sql.SQLException {
		throw new UnsupportedOperationException();
	}

	public java.sql.NClob getNClob(String arg0) throws java.sql.SQLException {
		throw new UnsupportedOperationException();
	}

	public String getNString(String arg0) throws java.sql.SQLException {
		throw new UnsupportedOperationException();
	}

	public String getNString(int arg0) throws java.sql.SQLException {
		throw new UnsupportedOperationException();
	}

	public Object getObject(int arg0) throws java.sql.SQLException {
		throw new UnsupportedOperationException();
	}

	public Object getObject(String arg0, java.util.Map<String, Class<?>> arg1) throws java.sql.SQLException {
		throw new UnsupportedOperationException();
	}

	public Object getObject(String arg0) throws java.sql.SQLException {
		throw new UnsupportedOperationException();
	}

	public <T> T getObject(String arg0, Class<T> arg1) throws java.sql.SQLException {
		throw new UnsupportedOperationException();
	}

	public Object getObject(int arg0, java.util.Map<String, Class<?>> arg1) throws java.sql.SQLException {
		throw new UnsupportedOperationException();
	}

	public <T> T getObject(int arg0, Class<T> arg1) throws java.sql.SQLException {
		throw new UnsupportedOperationException();
	}

	public java.sql.Ref getRef(String arg0) throws java.sql.SQLException {
		throw new UnsupportedOperationException();
	}

	public java.sql.Ref getRef(int arg0) throws java.sql.SQLException {
		throw new UnsupportedOperationException();
	}

	public int getRow() throws java.sql.SQLException {
		throw new UnsupportedOperationException();
	}

	public java.sql.RowId getRowId(String arg0) throws java.sql.SQLException {
		throw new UnsupportedOperationException();
	}

	public java.sql.RowId getRowId(int arg0) throws java.sql.SQLException {
		throw new UnsupportedOperationException();
	}

	public java.sql.SQLXML getSQLXML(String arg0) throws java.sql.SQLException {
		throw new UnsupportedOperationException();
	}

	public java.sql.SQLXML getSQLXML(int arg0) throws java.sql.SQLException {
		throw new UnsupportedOperationException();
	}

	public short getShort(String arg0) throws java.sql.SQLException {
		throw new UnsupportedOperationException();
	}

	public short getShort(int arg0) throws java.sql.SQLException {
		throw new UnsupportedOperationException();
	}

	public java.sql.Statement getStatement() throws java.sql.SQLException {
		throw new UnsupportedOperationException();
	}

	public String getString(String arg0) throws java.sql.SQLException {
		throw new UnsupportedOperationException();
	}

	public String getString(int arg0) throws java.sql.SQLException {
		throw new UnsupportedOperationException();
	}

	public java.sql.Time getTime(String arg0, java.util.Calendar arg1) throws java.sql.SQLException {
		throw new UnsupportedOperationException();
	}

	public java.sql.Time getTime(int arg0, java.util.Calendar arg1) throws java.sql.SQLException {
		throw new UnsupportedOperationException();
	}

	public java.sql.Time getTime(String arg0) throws java.sql.SQLException {
		throw new UnsupportedOperationException();
	}

	public java.sql.Time getTime(int arg0) throws java.sql.SQLException {
		throw new UnsupportedOperationException();
	}

	public java.sql.Timestamp getTimestamp(int arg0) throws java.sql.SQLException {
		throw new UnsupportedOperationException();
	}

	public java.sql.Timestamp getTimestamp(String arg0, java.util.Calendar arg1) throws java.sql.SQLException {
		throw new UnsupportedOperationException();
	}

	public java.sql.Timestamp getTimestamp(String arg0) throws java.sql.SQLException {
		throw new UnsupportedOperationException();
	}

	public java.sql.Timestamp getTimestamp(int arg0, java.util.Calendar arg1) throws java.sql.SQLException {
		throw new UnsupportedOperationException();
	}

	public int getType() throws java.sql.SQLException {
		throw new UnsupportedOperationException();
	}

	public java.net.URL getURL(int arg0) throws java.sql.SQLException {
		throw new UnsupportedOperationException();
	}

	public java.net.URL getURL(String arg0) throws java.sql.SQLException {
		throw new UnsupportedOperationException();
	}

	public java.io.InputStream getUnicodeStream(int arg0) throws java.sql.SQLException {
		throw new UnsupportedOperationException();
	}

	public java.io.InputStream getUnicodeStream(String arg0) throws java.sql.SQLException {
		throw new UnsupportedOperationException();
	}

	public java.sql.SQLWarning getWarnings() throws java.sql.SQLException {
		throw new UnsupportedOperationException();
	}

	public void insertRow() throws java.sql.SQLException {
		throw new UnsupportedOperationException();
	}

	public boolean isAfterLast() throws java.sql.SQLException {
		throw new UnsupportedOperationException();
	}

	public boolean isBeforeFirst() throws java.sql.SQLException {
		throw new UnsupportedOperationException();
	}

	public boolean isClosed() throws java.sql.SQLException {
		throw new UnsupportedOperationException();
	}

	public boolean isFirst() throws java.sql.SQLException {
		throw new UnsupportedOperationException();
	}

	public boolean isLast() throws java.sql.SQLException {
		throw new UnsupportedOperationException();
	}

	public boolean isWrapperFor(Class<?> arg0) throws java.sql.SQLException {
		throw new UnsupportedOperationException();
	}

	public boolean last() throws java.sql.SQLException {
		throw new UnsupportedOperationException();
	}

	public void moveToCurrentRow() throws java.sql.SQLException {
		throw new UnsupportedOperationException();
	}

	public void moveToInsertRow() throws java.sql.SQLException {
		throw new UnsupportedOperationException();
	}

	public boolean next() throws java.sql.SQLException {
		throw new UnsupportedOperationException();
	}

	public boolean previous() throws java.sql.SQLException {
		throw new UnsupportedOperationException();
	}

	public void refreshRow() throws java.sql.SQLException {
		throw new UnsupportedOperationException();
	}

	public boolean relative(int arg0) throws java.sql.SQLException {
		throw new UnsupportedOperationException();
	}

	public boolean rowDeleted() throws java.sql.SQLException {
		throw new UnsupportedOperationException();
	}

	public boolean rowInserted() throws java.sql.SQLException {
		throw new UnsupportedOperationException();
	}

	public boolean rowUpdated() throws java.sql.SQLException {
		throw new UnsupportedOperationException();
	}

	public void setFetchDirection(int arg0) throws java.sql.SQLException {
		throw new UnsupportedOperationException();
	}

	public void setFetchSize(int arg0) throws java.sql.SQLException {
		throw new UnsupportedOperationException();
	}

	public <T> T unwrap(Class<T> arg0) throws java.sql.SQLException {
		throw new UnsupportedOperationException();
	}

	public void updateArray(int arg0, java.sql.Array arg1) throws java.sql.SQLException {
		throw new UnsupportedOperationException();
	}

	public void updateArray(String arg0, java.sql.Array arg1) throws java.sql.SQLException {
		throw new UnsupportedOperationException();
	}

	public void updateAsciiStream(String arg0, java.io.InputStream arg1, long arg2) throws java.sql.SQLException {
		throw new UnsupportedOperationException();
	}

	public void updateAsciiStream(int arg0, java.io.InputStream arg1, int arg2) throws java.sql.SQLException {
		throw new UnsupportedOperationException();
	}

	public void updateAsciiStream(int arg0, java.io.InputStream arg1, long arg2) throws java.sql.SQLException {
		throw new UnsupportedOperationException();
	}

	public void updateAsciiStream(int arg0, java.io.InputStream arg1) throws java.sql.SQLException {
		throw new UnsupportedOperationException();
	}

	public void updateAsciiStream(String arg0, java.io.InputStream arg1) throws java.sql.SQLException {
		throw new UnsupportedOperationException();
	}

	public void updateAsciiStream(String arg0, java.io.InputStream arg1, int arg2) throws java.sql.SQLException {
		throw new UnsupportedOperationException();
	}

	public void updateBigDecimal(String arg0, java.math.BigDecimal arg1) throws java.sql.SQLException {
		throw new UnsupportedOperationException();
	}

	public void updateBigDecimal(int arg0, java.math.BigDecimal arg1) throws java.sql.SQLException {
		throw new UnsupportedOperationException();
	}

	public void updateBinaryStream(int arg0, java.io.InputStream arg1, long arg2) throws java.sql.SQLException {
		throw new UnsupportedOperationException();
	}

	public void updateBinaryStream(String arg0, java.io.InputStream arg1, int arg2) throws java.sql.SQLException {
		throw new UnsupportedOperationException();
	}

	public void updateBinaryStream(int arg0, java.io.InputStream arg1, int arg2) throws java.sql.SQLException {
		throw new UnsupportedOperationException();
	}

	public void updateBinaryStream(String arg0, java.io.InputStream arg1) throws java.sql.SQLException {
		throw new UnsupportedOperationException();
	}

	public void updateBinaryStream(String arg0, java.io.InputStream arg1, long arg2) throws java.sql.SQLException {
		throw new UnsupportedOperationException();
	}

	public void updateBinaryStream(int arg0, java.io.InputStream arg1) throws java.sql.SQLException {
		throw new UnsupportedOperationException();
	}

	public void updateBlob(String arg0, java.io.InputStream arg1, long arg2) throws java.sql.SQLException {
		throw new UnsupportedOperationException();
	}

	public void updateBlob(String arg0, java.io.InputStream arg1) throws java.sql.SQLException {
		throw new UnsupportedOperationException();
	}

	public void updateBlob(int arg0, java.io.InputStream arg1) throws java.sql.SQLException {
		throw new UnsupportedOperationException();
	}

	public void updateBlob(int arg0, java.io.InputStream arg1, long arg2) throws java.sql.SQLException {
		throw new UnsupportedOperationException();
	}

	public void updateBlob(String arg0, java.sql.Blob arg1) throws java.sql.SQLException {
		throw new UnsupportedOperationException();
	}

	public void updateBlob(int arg0, java.sql.Blob arg1) throws java.sql.SQLException {
		throw new UnsupportedOperationException();
	}

	public void updateBoolean(int arg0, boolean arg1) throws java.sql.SQLException {
		throw new UnsupportedOperationException();
	}

	public void updateBoolean(String arg0, boolean arg1) throws java.sql.SQLException {
		throw new UnsupportedOperationException();
	}

	public void updateByte(int arg0, byte arg1) throws java.sql.SQLException {
		throw new UnsupportedOperationException();
	}

	public void updateByte(String arg0, byte arg1) throws java.sql.SQLException {
		throw new UnsupportedOperationException();
	}

	public void updateBytes(int arg0, byte[] arg1) throws java.sql.SQLException {
		throw new UnsupportedOperationException();
	}

	public void updateBytes(String arg0, byte[] arg1) throws java.sql.SQLException {
		throw new UnsupportedOperationException();
	}

	public void updateCharacterStream(int arg0, java.io.Reader arg1, long arg2) throws java.sql.SQLException {
		throw new UnsupportedOperationException();
	}

	public void updateCharacterStream(String arg0, java.io.Reader arg1, long arg2) throws java.sql.SQLException {
		throw new UnsupportedOperationException();
	}

	public void updateCharacterStream(String arg0, java.io.Reader arg1) throws java.sql.SQLException {
		throw new UnsupportedOperationException();
	}

	public void updateCharacterStream(int arg0, java.io.Reader arg1) throws java.sql.SQLException {
		throw new UnsupportedOperationException();
	}

	public void updateCharacterStream(String arg0, java.io.Reader arg1, int arg2) throws java.sql.SQLException {
		throw new UnsupportedOperationException();
	}

	public void updateCharacterStream(int arg0, java.io.Reader arg1, int arg2) throws java.sql.SQLException {
		throw new UnsupportedOperationException();
	}

	public void updateClob(String arg0, java.sql.Clob arg1) throws java.sql.SQLException {
		throw new UnsupportedOperationException();
	}

	public void updateClob(int arg0, java.sql.Clob arg1) throws java.sql.SQLException {
		throw new UnsupportedOperationException();
	}

	public void updateClob(int arg0, java.io.Reader arg1, long arg2) throws java.sql.SQLException {
		throw new UnsupportedOperationException();
	}

	public void updateClob(int arg0, java.io.Reader arg1) throws java.sql.SQLException {
		throw new UnsupportedOperationException();
	}

	public void updateClob(String arg0, java.io.Reader arg1) throws java.sql.SQLException {
		throw new UnsupportedOperationException();
	}

	public void updateClob(String arg0, java.io.Reader arg1, long arg2) throws java.sql.SQLException {
		throw new UnsupportedOperationException();
	}

	public void updateDate(String arg0, java.sql.Date arg1) throws java.sql.SQLException {
		throw new UnsupportedOperationException();
	}

	public void updateDate(int arg0, java.sql.Date arg1) throws java.sql.SQLException {
		throw new UnsupportedOperationException();
	}

	public void updateDouble(int arg0, double arg1) throws java.sql.SQLException {
		throw new UnsupportedOperationException();
	}

	public void updateDouble(String arg0, double arg1) throws java.sql.SQLException {
		throw new UnsupportedOperationException();
	}

	public void updateFloat(int arg0, float arg1) throws java.sql.SQLException {
		throw new UnsupportedOperationException();
	}

	public void updateFloat(String arg0, float arg1) throws java.sql.SQLException {
		throw new UnsupportedOperationException();
	}

	public void updateInt(int arg0, int arg1) throws java.sql.SQLException {
		throw new UnsupportedOperationException();
	}

	public void updateInt(String arg0, int arg1) throws java.sql.SQLException {
		throw new UnsupportedOperationException();
	}

	public void updateLong(String arg0, long arg1) throws java.sql.SQLException {
		throw new UnsupportedOperationException();
	}

	public void updateLong(int arg0, long arg1) throws java.sql.SQLException {
		throw new UnsupportedOperationException();
	}

	public void updateNCharacterStream(int arg0, java.io.Reader arg1) throws java.sql.SQLException {
		throw new UnsupportedOperationException();
	}

	public void updateNCharacterStream(String arg0, java.io.Reader arg1) throws java.sql.SQLException {
		throw new UnsupportedOperationException();
	}

	public void updateNCharacterStream(String arg0, java.io.Reader arg1, long arg2) throws java.sql.SQLException {
		throw new UnsupportedOperationException();
	}

	public void updateNCharacterStream(int arg0, java.io.Reader arg1, long arg2) throws java.sql.SQLException {
		throw new UnsupportedOperationException();
	}

	public void updateNClob(String arg0, java.io.Reader arg1) throws java.sql.SQLException {
		throw new UnsupportedOperationException();
	}

	public void updateNClob(int arg0, java.io.Reader arg1) throws java.sql.SQLException {
		throw new UnsupportedOperationException();
	}

	public void updateNClob(int arg0, java.sql.NClob arg1) throws java.sql.SQLException {
		throw new UnsupportedOperationException();
	}

	public void updateNClob(String arg0, java.io.Reader arg1, long arg2) throws java.sql.SQLException {
		throw new UnsupportedOperationException();
	}

	public void updateNClob(String arg0, java.sql.NClob arg1) throws java.sql.SQLException {
		throw new UnsupportedOperationException();
	}

	public void updateNClob(int arg0, java.io.Reader arg1, long arg2) throws java.sql.SQLException {
		throw new UnsupportedOperationException();
	}

	public void updateNString(String arg0, String arg1) throws java.sql.SQLException {
		throw new UnsupportedOperationException();
	}

	public void updateNString(int arg0, String arg1) throws java.sql.SQLException {
		throw new UnsupportedOperationException();
	}

	public void updateNull(int arg0) throws java.sql.SQLException {
		throw new UnsupportedOperationException();
	}

	public void updateNull(String arg0) throws java.sql.SQLException {
		throw new UnsupportedOperationException();
	}

	public void updateObject(String arg0, Object arg1, int arg2) throws java.sql.SQLException {
		throw new UnsupportedOperationException();
	}

	public void updateObject(int arg0, Object arg1) throws java.sql.SQLException {
		throw new UnsupportedOperationException();
	}

	public void updateObject(int arg0, Object arg1, int arg2) throws java.sql.SQLException {
		throw new UnsupportedOperationException();
	}

	public void updateObject(String arg0, Object arg1) throws java.sql.SQLException {
		throw new UnsupportedOperationException();
	}

	public void updateRef(int arg0, java.sql.Ref arg1) throws java.sql.SQLException {
		throw new UnsupportedOperationException();
	}

	public void updateRef(String arg0, java.sql.Ref arg1) throws java.sql.SQLException {
		throw new UnsupportedOperationException();
	}

	public void updateRow() throws java.sql.SQLException {
		throw new UnsupportedOperationException();
	}

	public void updateRowId(int arg0, java.sql.RowId arg1) throws java.sql.SQLException {
		throw new UnsupportedOperationException();
	}

	public void updateRowId(String arg0, java.sql.RowId arg1) throws java.sql.SQLException {
		throw new UnsupportedOperationException();
	}

	public void updateSQLXML(String arg0, java.sql.SQLXML arg1) throws java.sql.SQLException {
		throw new UnsupportedOperationException();
	}

	public void updateSQLXML(int arg0, java.sql.SQLXML arg1) throws java.sql.SQLException {
		throw new UnsupportedOperationException();
	}

	public void updateShort(int arg0, short arg1) throws java.sql.SQLException {
		throw new UnsupportedOperationException();
	}

	public void updateShort(String arg0, short arg1) throws java.sql.SQLException {
		throw new UnsupportedOperationException();
	}

	public void updateString(String arg0, String arg1) throws java.sql.SQLException {
		throw new UnsupportedOperationException();
	}

	public void updateString(int arg0, String arg1) throws java.sql.SQLException {
		throw new UnsupportedOperationException();
	}

	public void updateTime(int arg0, java.sql.Time arg1) throws java.sql.SQLException {
		throw new UnsupportedOperationException();
	}

	public void updateTime(String arg0, java.sql.Time arg1) throws java.sql.SQLException {
		throw new UnsupportedOperationException();
	}

	public void updateTimestamp(String arg0, java.sql.Timestamp arg1) throws java.sql.SQLException {
		throw new UnsupportedOperationException();
	}

	public void updateTimestamp(int arg0, java.sql.Timestamp arg1) throws java.sql.SQLException {
		throw new UnsupportedOperationException();
	}

	public boolean wasNull() throws java.sql.SQLException {
		throw new UnsupportedOperationException();
	}


}
