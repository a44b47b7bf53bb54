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
import unity.mapping.DatabaseMapping;
import java.sql.Connection;

/**
 * Placeholder: filled by a later issue.
 */
public class UnityConnection implements java.sql.Connection {

	public static final int NO_CACHE = 0;

	public UnityConnection(GlobalSchema gs, Properties info) {
	}

	public void initMapping(DatabaseMapping mapper) {
		throw new UnsupportedOperationException();
	}

	public void initCache(Cache cache) {
		throw new UnsupportedOperationException();
	}

	public int getCacheType() {
		throw new UnsupportedOperationException();
	}

	public CacheEntry getCache(String sql) {
		throw new UnsupportedOperationException();
	}

	public Connection getConnection(String dbName) throws SQLException {
		throw new UnsupportedOperationException();
	}

	public GlobalSchema getSchema_2() {
		throw new UnsupportedOperationException();
	}

	public ArrayList<SourceDatabase> getDatabases() {
		throw new UnsupportedOperationException();
	}

	public void abort(java.util.concurrent.Executor arg0) throws java.sql.SQLException {
		throw new UnsupportedOperationException();
	}

	public void clearWarnings() throws java.sql.SQLException {
		throw new UnsupportedOperationException();
	}

	public void close() throws java.sql.SQLException {
		throw new UnsupportedOperationException();
	}

	public void commit() throws java.sql.SQLException {
		throw new UnsupportedOperationException();
	}

	public java.sql.Array createArrayOf(String arg0, Object[] arg1) throws java.sql.SQLException {
		throw new UnsupportedOperationException();
	}

	public java.sql.Blob createBlob() throws java.sql.SQLException {
		throw new UnsupportedOperationException();
	}

	public java.sql.Clob createClob() throws java.sql.SQLException {
		throw new UnsupportedOperationException();
	}

	public java.sql.NClob createNClob() throws java.sql.SQLException {
		throw new UnsupportedOperationException();
	}

	public java.sql.SQLXML createSQLXML() throws java.sql.SQLException {
		throw new UnsupportedOperationException();
	}

	public java.sql.Statement createStatement() throws java.sql.SQLException {
		throw new UnsupportedOperationException();
	}

	public java.sql.Statement createStatement(int arg0, int arg1, int arg2) throws java.sql.SQLException {
		throw new UnsupportedOperationException();
	}

	public java.sql.Statement createStatement(int arg0, int arg1) throws java.sql.SQLException {
		throw new UnsupportedOperationException();
	}

	public java.sql.Struct createStruct(String arg0, Object[] arg1) throws java.sql.SQLException {
		throw new UnsupportedOperationException();
	}

	public boolean getAutoCommit() throws java.sql.SQLException {
		throw new UnsupportedOperationException();
	}

	public String getCatalog() throws java.sql.SQLException {
		throw new UnsupportedOperationException();
	}

	public java.util.Properties getClientInfo() throws java.sql.SQLException {
		throw new UnsupportedOperationException();
	}

	public String getClientInfo(String arg0) throws java.sql.SQLException {
		throw new UnsupportedOperationException();
	}

	public int getHoldability() throws java.sql.SQLException {
		throw new UnsupportedOperationException();
	}

	public java.sql.DatabaseMetaData getMetaData() throws java.sql.SQLException {
		throw new UnsupportedOperationException();
	}

	public int getNetworkTimeout() throws java.sql.SQLException {
		throw new UnsupportedOperationException();
	}

	public String getSchema() throws java.sql.SQLException {
		throw new UnsupportedOperationException();
	}

	public int getTransactionIsolation() throws java.sql.SQLException {
		throw new UnsupportedOperationException();
	}

	public java.util.Map<String, Class<?>> getTypeMap() throws java.sql.SQLException {
		throw new UnsupportedOperationException();
	}

	public java.sql.SQLWarning getWarnings() throws java.sql.SQLException {
		throw new UnsupportedOperationException();
	}

	public boolean isClosed() throws java.sql.SQLException {
		throw new UnsupportedOperationException();
	}

	public boolean isReadOnly() throws java.sql.SQLException {
		throw new UnsupportedOperationException();
	}

	public boolean isValid(int arg0) throws java.sql.SQLException {
		throw new UnsupportedOperationException();
	}

	public boolean isWrapperFor(Class<?> arg0) throws java.sql.SQLException {
		throw new UnsupportedOperationException();
	}

	public String nativeSQL(String arg0) throws java.sql.SQLException {
		throw new UnsupportedOperationException();
	}

	public java.sql.CallableStatement prepareCall(String arg0, int arg1, int arg2) throws java.sql.SQLException {
		throw new UnsupportedOperationException();
	}

	public java.sql.CallableStatement prepareCall(String arg0) throws java.sql.SQLException {
		throw new UnsupportedOperationException();
	}

	public java.sql.CallableStatement prepareCall(String arg0, int arg1, int arg2, int arg3) throws java.sql.SQLException {
		throw new UnsupportedOperationException();
	}

	public java.sql.PreparedStatement prepareStatement(String arg0, String[] arg1) throws java.sql.SQLException {
		throw new UnsupportedOperationException();
	}

	public java.sql.PreparedStatement prepareStatement(String arg0, int arg1) throws java.sql.SQLException {
		throw new UnsupportedOperationException();
	}

	public java.sql.PreparedStatement prepareStatement(String arg0, int arg1, int arg2) throws java.sql.SQLException {
		throw new UnsupportedOperationException();
	}

	public java.sql.PreparedStatement prepareStatement(String arg0, int[] arg1) throws java.sql.SQLException {
		throw new UnsupportedOperationException();
	}

	public java.sql.PreparedStatement prepareStatement(String arg0) throws java.sql.SQLException {
		throw new UnsupportedOperationException();
	}

	public java.sql.PreparedStatement prepareStatement(String arg0, int arg1, int arg2, int arg3) throws java.sql.SQLException {
		throw new UnsupportedOperationException();
	}

	public void releaseSavepoint(java.sql.Savepoint arg0) throws java.sql.SQLException {
		throw new UnsupportedOperationException();
	}

	public void rollback() throws java.sql.SQLException {
		throw new UnsupportedOperationException();
	}

	public void rollback(java.sql.Savepoint arg0) throws java.sql.SQLException {
		throw new UnsupportedOperationException();
	}

	public void setAutoCommit(boolean arg0) throws java.sql.SQLException {
		throw new UnsupportedOperationException();
	}

	public void setCatalog(String arg0) throws java.sql.SQLException {
		throw new UnsupportedOperationException();
	}

	public void setClientInfo(java.util.Properties arg0) throws java.sql.SQLClientInfoException {
		throw new UnsupportedOperationException();
	}

	public void setClientInfo(String arg0, String arg1) throws java.sql.SQLClientInfoException {
		throw new UnsupportedOperationException();
	}

	public void setHoldability(int arg0) throws java.sql.SQLException {
		throw new UnsupportedOperationException();
	}

	public void setNetworkTimeout(java.util.concurrent.Executor arg0, int arg1) throws java.sql.SQLException {
		throw new UnsupportedOperationException();
	}

	public void setReadOnly(boolean arg0) throws java.sql.SQLException {
		throw new UnsupportedOperationException();
	}

	public java.sql.Savepoint setSavepoint() throws java.sql.SQLException {
		throw new UnsupportedOperationException();
	}

	public java.sql.Savepoint setSavepoint(String arg0) throws java.sql.SQLException {
		throw new UnsupportedOperationException();
	}

	public void setSchema(String arg0) throws java.sql.SQLException {
		throw new UnsupportedOperationException();
	}

	public void setTransactionIsolation(int arg0) throws java.sql.SQLException {
		throw new UnsupportedOperationException();
	}

	public void setTypeMap(java.util.Map<String, Class<?>> arg0) throws java.sql.SQLException {
		throw new UnsupportedOperationException();
	}

	public <T> T unwrap(Class<T> arg0) throws java.sql.SQLException {
		throw new UnsupportedOperationException();
	}

	/** Stores the query and its results in the cache, when the cache is on. */
	public void putCache(String sql, GlobalQuery gq, ArrayList<Tuple> tuples) {
		throw new UnsupportedOperationException();
	}
}
