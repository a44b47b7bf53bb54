package unity.jdbc;

import java.sql.Array;
import java.sql.Blob;
import java.sql.CallableStatement;
import java.sql.Clob;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.DriverManager;
import java.sql.NClob;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLClientInfoException;
import java.sql.SQLException;
import java.sql.SQLWarning;
import java.sql.SQLXML;
import java.sql.Savepoint;
import java.sql.Statement;
import java.sql.Struct;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.Executor;

import unity.annotation.GlobalSchema;
import unity.annotation.SourceDatabase;
import unity.cache.Cache;
import unity.cache.CacheEntry;
import unity.mapping.DatabaseMapping;
import unity.query.GlobalQuery;
import unity.relational.Tuple;

/**
 * The UnityConnection class is the JDBC connection to a group of source databases. It holds the
 * global schema of the group, one JDBC connection per source database (opened when first
 * needed), the function mapping and the query cache.
 */
public class UnityConnection implements Connection {

	/** Cache type of a connection without a query cache. */
	public static final int NO_CACHE = 0;

	/** Cache type of a connection with a query cache. */
	public static final int QUERY_CACHE = 1;

	private GlobalSchema schema;

	private DatabaseMapping mapper;

	private Cache cache;

	/** True when the URL or the properties ask for the query cache. */
	private boolean useCache = false;

	/** Connections to the source databases, keyed by lower-case database name. */
	private HashMap<String, Connection> connections = new HashMap<String, Connection>();

	private boolean closed = false;

	/**
	 * Constructor. A "cache" property of "true" or a positive number turns the driver's query
	 * cache on.
	 */
	public UnityConnection(GlobalSchema gs, Properties info) {
		schema = gs;
		String cacheParam = (info == null) ? null : info.getProperty("cache");
		// The value turns the cache on when it is "true" in any case or a positive whole number,
		// with or without leading zeros. "5" and "005" turn it on; "0", "-1" and "yes" do not.
		if (cacheParam != null && (cacheParam.equalsIgnoreCase("true") || cacheParam.matches("0*[1-9][0-9]*"))) {
			useCache = true;
			UnityDriver.createCache();
		}
	}

	public void initMapping(DatabaseMapping mapper) {
		this.mapper = mapper;
	}

	/** Takes the driver's query cache, when this connection asked for it. */
	public void initCache(Cache cache) {
		// A cache passed to a connection that did not ask for one is ignored, and getCacheType
		// then stays NO_CACHE.
		if (useCache)
			this.cache = cache;
	}

	/**
	 * Returns QUERY_CACHE when the connection has a query cache, else NO_CACHE.
	 */
	public int getCacheType() {
		// The type follows whether a cache was actually taken, not useCache. A connection that
		// asked for a cache reports NO_CACHE until initCache is called.
		if (cache == null) {
			return NO_CACHE;
		}
		return QUERY_CACHE;
	}

	/**
	 * Returns the cached query and results for the SQL text, or null.
	 */
	public CacheEntry getCache(String sql) {
		if (cache == null) {
			return null;
		}
		return cache.get(sql);
	}

	/** Stores the query and its results in the cache, when the cache is on. */
	public void putCache(String sql, GlobalQuery gq, ArrayList<Tuple> tuples) {
		if (cache != null) {
			cache.put(sql, gq, tuples);
		}
	}

	/**
	 * Returns the JDBC connection to the named source database, opening it from the database's
	 * URL, driver class, user id and password when first asked for.
	 * 
	 * @exception SQLException
	 *                When the database is unknown or cannot be connected.
	 */
	public synchronized Connection getConnection(String dbName) throws SQLException {
		SourceDatabase db = schema.getDB(dbName);
		if (db == null) {
			throw new SQLException("Unknown database: " + dbName + ".");
		}
		// The key is the schema's own name for the database, lower-cased. Any name that getDB
		// accepts for the same database therefore shares one connection.
		String key = db.getDatabaseName().toLowerCase();
		Connection con = connections.get(key);
		// A source connection that has been closed is replaced by a new one on the next request.
		if (con != null && !con.isClosed()) {
			return con;
		}

		String driver = db.getJavaDriverName();
		try {
			if (driver != null && !driver.equals("")) {
				// Loading the class lets drivers that register themselves in a static initializer
				// become known to DriverManager. With no class name, DriverManager must find the
				// driver by itself.
				Class.forName(driver);
			}
		} catch (ClassNotFoundException e) {
			throw new SQLException("Unable to find driver: " + driver + " for database: " + db.getDatabaseName());
		}
		// With no user id, only the URL is used, so any credentials must be in the URL.
		if (db.getUserId() != null && !db.getUserId().equals("")) {
			con = DriverManager.getConnection(db.getURLJava(), db.getUserId(), db.getPassword());
		} else {
			con = DriverManager.getConnection(db.getURLJava());
		}
		// The connection is stored only when DriverManager.getConnection succeeds, so a failed
		// attempt is retried on the next call.
		connections.put(key, con);
		return con;
	}

	/**
	 * Returns the global schema of the source group.
	 */
	public GlobalSchema getGlobalSchema() {
		return schema;
	}

	/**
	 * Returns the source databases of the group.
	 */
	public ArrayList<SourceDatabase> getDatabases() {
		return schema.getAnnotatedDatabases();
	}

	/**
	 * Creates a forward-only, read-only statement.
	 */
	public Statement createStatement() throws SQLException {
		return createStatement(ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_READ_ONLY);
	}

	public Statement createStatement(int resultSetType, int resultSetConcurrency) throws SQLException {
		return new UnityStatement(this, resultSetType, resultSetConcurrency, schema);
	}

	public Statement createStatement(int resultSetType, int resultSetConcurrency, int resultSetHoldability)
			throws SQLException {
		// Holdability is ignored.
		return createStatement(resultSetType, resultSetConcurrency);
	}

	/**
	 * Closes the connections to the source databases. Every one is closed even if closing another
	 * fails; the first failure is then thrown.
	 */
	public synchronized void close() throws SQLException {
		SQLException error = null;
		Iterator<Connection> it = connections.values().iterator();
		while (it.hasNext()) {
			// The try is inside the loop, so one failing source does not leave the rest open. Only
			// the first failure is kept and thrown.
			try {
				it.next().close();
			} catch (SQLException e) {
				if (error == null) {
					error = e;
				}
			}
		}
		// Connections whose close failed are dropped from the map too.
		connections.clear();
		closed = true;
		if (error != null) {
			throw error;
		}
	}

	public boolean isClosed() throws SQLException {
		return closed;
	}

	public boolean isValid(int timeout) throws SQLException {
		// The timeout is ignored and no source database is contacted. The result reflects only
		// whether close has been called.
		return !closed;
	}

	public void abort(Executor executor) throws SQLException {
		// The executor is ignored, and the connections are closed on the calling thread.
		close();
	}

	/**
	 * Transactions are not supported: statements are committed by the source databases as they
	 * run, so commit and rollback do nothing.
	 */
	public void commit() throws SQLException {
	}

	public void rollback() throws SQLException {
	}

	public boolean getAutoCommit() throws SQLException {
		// This always returns true, matching commit and rollback, which do nothing.
		return true;
	}

	public void setAutoCommit(boolean autoCommit) throws SQLException {
	}

	public int getTransactionIsolation() throws SQLException {
		return Connection.TRANSACTION_NONE;
	}

	public void setTransactionIsolation(int level) throws SQLException {
	}

	public boolean isReadOnly() throws SQLException {
		return false;
	}

	public void setReadOnly(boolean readOnly) throws SQLException {
	}

	public int getHoldability() throws SQLException {
		return ResultSet.CLOSE_CURSORS_AT_COMMIT;
	}

	public void setHoldability(int holdability) throws SQLException {
	}

	public String getCatalog() throws SQLException {
		return null;
	}

	public void setCatalog(String catalog) throws SQLException {
	}

	public String getSchema() throws SQLException {
		return null;
	}

	public void setSchema(String schemaName) throws SQLException {
	}

	public SQLWarning getWarnings() throws SQLException {
		return null;
	}

	public void clearWarnings() throws SQLException {
	}

	public String nativeSQL(String sql) throws SQLException {
		// The SQL text is passed through unchanged.
		return sql;
	}

	public int getNetworkTimeout() throws SQLException {
		return 0;
	}

	public void setNetworkTimeout(Executor executor, int milliseconds) throws SQLException {
	}

	public Properties getClientInfo() throws SQLException {
		// A new empty object is made on each call, so changes made to it are not kept.
		return new Properties();
	}

	public String getClientInfo(String name) throws SQLException {
		return null;
	}

	public void setClientInfo(Properties properties) throws SQLClientInfoException {
	}

	public void setClientInfo(String name, String value) throws SQLClientInfoException {
	}

	public Map<String, Class<?>> getTypeMap() throws SQLException {
		// A new empty map is made on each call, so changes made to it are not kept. setTypeMap
		// also ignores its argument.
		return new HashMap<String, Class<?>>();
	}

	public void setTypeMap(Map<String, Class<?>> map) throws SQLException {
	}

	public boolean isWrapperFor(Class<?> iface) throws SQLException {
		return false;
	}

	public <T> T unwrap(Class<T> iface) throws SQLException {
		return null;
	}

	/*
	 * Metadata, prepared and callable statements, savepoints and the large object factories are
	 * not supported.
	 */
	public DatabaseMetaData getMetaData() throws SQLException {
		throw new SQLException("Method not implemented");
	}

	public PreparedStatement prepareStatement(String sql) throws SQLException {
		throw new SQLException("Method not implemented");
	}

	public PreparedStatement prepareStatement(String sql, int autoGeneratedKeys) throws SQLException {
		throw new SQLException("Method not implemented");
	}

	public PreparedStatement prepareStatement(String sql, int[] columnIndexes) throws SQLException {
		throw new SQLException("Method not implemented");
	}

	public PreparedStatement prepareStatement(String sql, String[] columnNames) throws SQLException {
		throw new SQLException("Method not implemented");
	}

	public PreparedStatement prepareStatement(String sql, int resultSetType, int resultSetConcurrency)
			throws SQLException {
		throw new SQLException("Method not implemented");
	}

	public PreparedStatement prepareStatement(String sql, int resultSetType, int resultSetConcurrency,
			int resultSetHoldability) throws SQLException {
		throw new SQLException("Method not implemented");
	}

	public CallableStatement prepareCall(String sql) throws SQLException {
		throw new SQLException("Method not implemented");
	}

	public CallableStatement prepareCall(String sql, int resultSetType, int resultSetConcurrency)
			throws SQLException {
		throw new SQLException("Method not implemented");
	}

	public CallableStatement prepareCall(String sql, int resultSetType, int resultSetConcurrency,
			int resultSetHoldability) throws SQLException {
		throw new SQLException("Method not implemented");
	}

	public Savepoint setSavepoint() throws SQLException {
		throw new SQLException("Method not implemented");
	}

	public Savepoint setSavepoint(String name) throws SQLException {
		throw new SQLException("Method not implemented");
	}

	public void rollback(Savepoint savepoint) throws SQLException {
		throw new SQLException("Method not implemented");
	}

	public void releaseSavepoint(Savepoint savepoint) throws SQLException {
		throw new SQLException("Method not implemented");
	}

	public Array createArrayOf(String typeName, Object[] elements) throws SQLException {
		throw new SQLException("Method not implemented");
	}

	public Struct createStruct(String typeName, Object[] attributes) throws SQLException {
		throw new SQLException("Method not implemented");
	}

	public Blob createBlob() throws SQLException {
		throw new SQLException("Method not implemented");
	}

	public Clob createClob() throws SQLException {
		throw new SQLException("Method not implemented");
	}

	public NClob createNClob() throws SQLException {
		throw new SQLException("Method not implemented");
	}

	public SQLXML createSQLXML() throws SQLException {
		throw new SQLException("Method not implemented");
	}
}
