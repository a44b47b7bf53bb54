package unity.jdbc;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.SQLWarning;
import java.sql.Statement;

import unity.annotation.AnnotatedSourceDatabase;
import unity.annotation.GlobalSchema;
import unity.cache.CacheEntry;
import unity.parser.GlobalParser;
import unity.query.Evaluator;
import unity.query.GlobalQuery;
import unity.query.GlobalUpdate;
import unity.query.LimitInfo;
import unity.query.LocalQuery;
import unity.query.Optimizer;
import unity.query.ResultRowData;
import unity.util.StringFunc;

/**
 * The UnityStatement class is a standard JDBC statement implementation.
 * 
 * <p>
 * As a JDBC Statement interface, this class is responsible for passing a client
 * query (some SQL) to the Unity connection source and on to the server via one
 * or more actual queries/transactions.
 */
public class UnityStatement implements Statement {

	/**
	 * This method executes a query with the given parameters.
	 * 
	 * @param sql
	 *            A SQL query.
	 * @exception SQLException
	 *                When a database error occurs.
	 */
	public ResultSet executeQuery(String sql) throws SQLException {
		// start 0 with count Integer.MAX_VALUE is the "no limit" pair that the three-argument
		// overload tests for.
		return executeQuery(sql, 0, Integer.MAX_VALUE);
	}

	/**
	 * This method executes a query with the given parameters and returns the
	 * top-level object.
	 * 
	 * @param sql
	 *            A valid SQL query
	 * @param start
	 *            The starting index
	 * @param count
	 *            The number of results to fetch
	 * @exception SQLException
	 *                When a database error occurs
	 */
	public ResultSet executeQuery(String sql, int start, int count)
			throws SQLException {
		// first we have to close any current result set
		if (_results != null) {
			// Running a new query closes the previous result set from this statement, so it can no
			// longer be read.
			_results.close();
		}
		
		// A LIMIT already written in the SQL takes precedence: start and count are only written
		// into the SQL when it has none. For example, start 20 and count 10 give rowCount 10 and
		// startRow 20.
		LimitInfo li = LimitInfo.parse(sql);
		if (!li.hasLimit) {
			if ((start != 0) || (count != Integer.MAX_VALUE)) {
				li.rowCount = count;
				li.hasLimit = true;
				if (start != 0) {
					li.hasOffset = true;
					li.startRow = start;
				}
				sql = StringFunc.replaceLimit(sql, li);
			}
		}

		if (UnityDriver.DEBUG) {
			System.out.println("Executing query:\n" + sql);
		}

		// check if select statement
		if ((!sql.toLowerCase().trim().startsWith("select"))
				&& (!sql.toLowerCase().trim().startsWith("#np"))) {
			throw new SQLException("ERROR: Only SELECT statement "
					+ "allowed with executeQuery(): " + sql);
		}

		// then parse, optimize, evaluate, and fetch results
		if (!sql.contains(";")) {
			sql += ";";
		}
		
		// entry is reset on every call, so cacheHit() describes only the latest execution.
		entry = null;
		// check if query already in cache
		if (unityconn.getCacheType() > UnityConnection.NO_CACHE) {
			// The cache key is the final SQL text after the limit rewrite and the ';' append, so
			// the same query with a different start or count is a different key.
			entry = unityconn.getCache(sql);
			if (entry != null) {
				if (UnityDriver.DEBUG) {
					System.out.println("Cache hit for query: " + sql);
				}

				// cache hit, return results
				ResultRowData rrd = new ResultRowData((GlobalQuery) entry
						.getQuery(), entry.getTuples());
				UnityResultSet urs = new UnityResultSet(rrd, start, count);
				rrd.setResultSet(urs);
				return urs;
			}
		}

		if (UnityDriver.DEBUG) {
			System.out.println("Local execution is: " + localExecution);
		}

		try {
			// The order is required: parse against the schema, optimize, then attach the
			// connection and query text before evaluation.
			GlobalParser parser = new GlobalParser(localExecution);
			GlobalQuery gq = parser.parse(sql, schema);

			Optimizer opt = new Optimizer(gq, localExecution);
			gq = opt.optimize();

			Evaluator eval = new Evaluator(gq);
			gq.setConnection(unityconn);
			gq.setQueryString(sql);

			UnityResultSet resultsUnity = eval.execute(unityconn,
					_resultSetType, _resultSetConcurrency, start, count);
			resultsUnity.setStatement(this);

			_results = resultsUnity;
			return resultsUnity;
		} catch (Exception e) {
			// pass on jdbc exceptions
			if (!(e instanceof SQLException)) {
				System.out.println("Uncaught exception: " + e);
				e.printStackTrace(System.out);
			}
			throw new SQLException(e.toString());
		}
	}

	/**
	 * This method executes an update statement.
	 * 
	 * @param sql
	 *            The update statement to parse and execute.
	 */
	public int executeUpdate(String sql) throws SQLException {
		// first check if not select statement
		if (sql.toLowerCase().trim().startsWith("select")) {
			throw new SQLException("ERROR: SELECT statement not allowed "
					+ "with executeUpdate(): " + sql);
		}

		// then parse, evaluate, and return the update count
		sql += ";";

		GlobalParser parser = new GlobalParser(false);
		GlobalUpdate gu = parser.parseUpdate(sql, schema);

		Evaluator eval = new Evaluator(gu);

		return eval.executeUpdate(unityconn, this);
	}

	/**
	 * Closes this JDBC statement and its current result set.
	 */
	public void close() throws SQLException {
		if (_results != null) {
			_results.close();
		}
	}

	/**
	 * Gets the current maximum number of bytes allowed for the return value of a
	 * field.
	 */
	public int getMaxFieldSize() throws SQLException {
		return _maxFieldSize;
	}

	/**
	 * Sets the current maximum number of bytes allowed for the return value of
	 * a field.
	 */
	public void setMaxFieldSize(int max) throws SQLException {
		_maxFieldSize = max;
	}

	/**
	 * Gets the current maximum number of row to allow in the result set.
	 */
	public int getMaxRows() throws SQLException {
		return _maxRows;
	}

	/**
	 * Sets the current maximum number of row to allow in the result set.
	 */
	public void setMaxRows(int max) throws SQLException {
		_maxRows = max;
	}

	/**
	 * Indiquates whether to process the SQL before retrieving it (if there is
	 * anything to process).This method is ignored for Statement objects; it is
	 * supported only for PreparedStatement and CallableStatement objects so that
	 * it is available when queries are being constructed for transmission to an
	 * RDBMS.
	 */
	public void setEscapeProcessing(boolean enable) throws SQLException {
		// We have no escape processing
	}

	/**
	 * Retrieves the number of seconds the driver will wait for a statement to
	 * execute.
	 */
	public int getQueryTimeout() throws SQLException {
		return _timeout;
	}

	/**
	 * Sets the number of seconds the driver will wait for a statement to
	 * execute.
	 */
	public void setQueryTimeout(int seconds) throws SQLException {
		_timeout = seconds;
	}

	/**
	 * Cancels a statement. Cancelling is not supported, so this does nothing.
	 */
	public void cancel() throws SQLException {
	}

	/**
	 * This method returns the first warning reported to this Statement object.
	 * Successive follow-up warnings will be chained off this warning.
	 */
	public SQLWarning getWarnings() throws SQLException {
		return _warnings;
	}

	/** This method clears the SQLWarning objects from this Statement. */
	public void clearWarnings() throws SQLException {
		_warnings = null;
	}

	/**
	 * This method would set the cursor name. Named cursors are not supported,
	 * so this does nothing.
	 */
	public void setCursorName(String name) throws SQLException {
	}

	/**
	 * This method executes an SQL statement. This is an alternate method to
	 * executeQuery or executeUpdate; it returns true if the statement produced
	 * a result set and false if it was an update.
	 */
	public boolean execute(String sql) throws SQLException {
		// Only a "select" prefix is routed to executeQuery; "#np" text goes to executeUpdate.
		if (sql.toLowerCase().trim().startsWith("select")) {
			_results = executeQuery(sql);
			return true;
		} else {
			_updateCount = executeUpdate(sql);
			return false;
		}
	}

	/**
	 * This method returns the current result.
	 */
	public ResultSet getResultSet() throws SQLException {
		return _results;
	}

	/**
	 * Returns the update count of the last update executed with execute(), or
	 * -1 if there was none.
	 */
	public int getUpdateCount() throws SQLException {
		// The count is stored as a long and narrowed to int here. It stays -1 until an update runs
		// through execute().
		return (int) _updateCount;
	}

	/**
	 * This method moves to the next statements results. There are never more
	 * results, so this always returns false.
	 */
	public boolean getMoreResults() throws SQLException {
		// if results are open, close them
		if (_results != null) {
			// _nextResults is only ever set to null in this class, so after this call
			// getResultSet() returns null.
			_results.close();
		}

		// switch next results to current
		_results = _nextResults;
		_nextResults = null;

		return false;
	}

	/**
	 * This method can be used to set the direction the results are to be
	 * fetched. The method isn't currently used.
	 */
	public void setFetchDirection(int direction) throws SQLException {
	}

	/**
	 * This method returns the fetch direction.
	 */
	public int getFetchDirection() throws SQLException {
		return 0;
	}

	/**
	 * This method sets the number of rows to fetch. The method isn't currently
	 * used.
	 */
	public void setFetchSize(int rows) throws SQLException {
	}

	/**
	 * This method retrieves the fetch size, which is always 0.
	 */
	public int getFetchSize() throws SQLException {
		return 0;
	}

	/**
	 * This method retrieves the concurrency of a ResultSet.The result set
	 * concurrency can be one of the constants: CONCUR_READ_ONLY or
	 * CONCUR_UPDATABLE.
	 */
	public int getResultSetConcurrency() throws SQLException {
		return _resultSetConcurrency;
	}

	/**
	 * This method retrieves the type of result set: TYPE_FORWARD_ONLY,
	 * TYPE_SCROLL_INSENSITIVE, or TYPE_SCROLL_SENSITIVE.
	 */
	public int getResultSetType() throws SQLException {
		return _resultSetType;
	}

	/**
	 * Batches are not supported; this method does nothing.
	 */
	public void addBatch(String sql) throws SQLException {
	}

	/**
	 * Batches are not supported; this method does nothing.
	 */
	public void clearBatch() throws SQLException {
	}

	/**
	 * Batches are not supported; this method always returns null.
	 * 
	 * @return null
	 */
	public int[] executeBatch() throws SQLException {
		return null;
	}

	/**
	 * Gets handle of the connection with the RDBMS.
	 */
	public Connection getConnection() throws SQLException {
		return unityconn;
	}

	/**
	 * These instance fields hide the Statement constants of the same names inside this class, and
	 * hold the same values.
	 */
	int CLOSE_CURRENT_RESULT = 1;

	int KEEP_CURRENT_RESULT = 2;

	int CLOSE_ALL_RESULTS = 3;

	int SUCCESS_NO_INFO = -2;

	int EXECUTE_FAILED = -3;

	int RETURN_GENERATED_KEYS = 1;

	int NO_GENERATED_KEYS = 2;

	public int getResultSetHoldability() throws SQLException {
		return ResultSet.CLOSE_CURSORS_AT_COMMIT;
	}

	/**
	 * Constructor. It sets the connection, the result set type and
	 * concurrency, and the global schema.
	 */
	public UnityStatement(UnityConnection con, int resultSetType,
			int resultSetConcurrency, GlobalSchema gs) {
		unityconn = con;
		_resultSetType = resultSetType;
		_resultSetConcurrency = resultSetConcurrency;
		schema = gs;
	}

	public boolean getMoreResults(int current) throws SQLException {
		return false;
	}

	public ResultSet getGeneratedKeys() throws SQLException {
		return _generatedKeys;
	}

	public int executeUpdate(String sql, int autoGeneratedKeys)
			throws SQLException {
		throw new SQLException("Method not currently implemented");
	}

	public int executeUpdate(String sql, int[] columnIndexes)
			throws SQLException {
		throw new SQLException("Method not currently implemented");
	}

	public int executeUpdate(String sql, String[] columnNames)
			throws SQLException {
		throw new SQLException("Method not currently implemented");
	}

	public boolean execute(String sql, int autoGeneratedKeys)
			throws SQLException {
		throw new SQLException("Method not implemented");
	}

	public boolean execute(String sql, int[] columnIndexes)
			throws SQLException {
		throw new SQLException("Method not currently implemented");
	}

	public boolean execute(String sql, String[] columnNames)
			throws SQLException {
		throw new SQLException("Method not currently implemented");
	}

	public ResultSet executeByPassQuery(String dbName, String sql)
			throws SQLException {
		// A by-pass query is sent directly to one named source database, skipping global parsing
		// and optimization. An unknown name raises SQLException.
		AnnotatedSourceDatabase asd = schema.getDB(dbName);
		if (asd == null) {
			throw new SQLException("Unknown database: " + dbName
					+ " given for by-pass query.");
		}

		LocalQuery lq = new LocalQuery(asd);
		lq.setResultSetType(_resultSetType);
		lq.setResultSetConcurrency(_resultSetConcurrency);
		lq.setSQLQueryString(sql);

		lq.execute(unityconn);

		return lq.getResultSet();

	}

	public int executeByPassUpdate(String dbName, String sql)
			throws SQLException {
		Connection con = unityconn.getConnection(dbName);
		Statement stmt = con.createStatement();
		try {
			return stmt.executeUpdate(sql);
		} finally {
			stmt.close();
		}
	}

	public int executeByPassUpdate(String dbName, String sql,
			int autoGeneratedKeys) throws SQLException {
		Connection con = unityconn.getConnection(dbName);
		Statement stmt = con.createStatement();
		int count = stmt.executeUpdate(sql, Statement.RETURN_GENERATED_KEYS);
		_generatedKeys = stmt.getGeneratedKeys();
		return count;
	}

	public GlobalQuery parseQuery(String sql) throws SQLException {
		// Null or empty text returns null rather than throwing. This skips the SELECT check, limit
		// rewriting and the cache that executeQuery applies.
		if ((sql == null) || (sql.equals(""))) {
			return null;
		}

		if (!sql.contains(";")) {
			sql += ";";
		}
		GlobalParser parser = new GlobalParser(localExecution);
		GlobalQuery gq = parser.parse(sql, schema);

		Optimizer opt = new Optimizer(gq, localExecution);
		gq = opt.optimize();

		return gq;
	}

	public ResultSet executeQuery(GlobalQuery gq) throws SQLException {
		Evaluator eval = new Evaluator(gq);
		gq.setConnection(unityconn);

		// A prepared query always runs with no row limit, and its result set is not recorded in
		// _results.
		UnityResultSet resultsUnity = eval.execute(unityconn,
				_resultSetType, _resultSetConcurrency, 0, Integer.MAX_VALUE);
		resultsUnity.setStatement(this);
		return resultsUnity;
	}

	public boolean isClosed() throws SQLException {
		return false;
	}

	public void closeOnCompletion() throws SQLException {
	}

	public boolean isCloseOnCompletion() throws SQLException {
		return false;
	}

	public boolean isPoolable() throws SQLException {
		return false;
	}

	public void setPoolable(boolean poolable) throws SQLException {

	}

	public boolean isWrapperFor(Class<?> iface) throws SQLException {
		return false;
	}

	public <T> T unwrap(Class<T> iface) throws SQLException {
		return null;
	}

	public boolean getLocalExecution() {
		return localExecution;
	}

	public void setLocalExecution(boolean localExecution) {
		this.localExecution = localExecution;
	}

	public boolean cacheHit() {
		// Stays true until the next executeQuery call, because only that call resets entry.
		if (entry != null) {
			return true;
		}
		return false;
	}

	private UnityConnection unityconn = null;

	private int _resultSetType = 0;

	private int _resultSetConcurrency = 0;

	private ResultSet _results = null;

	private ResultSet _nextResults = null;

	private ResultSet _generatedKeys = null;

	private SQLWarning _warnings = null;

	private int _timeout = 0;

	private int _maxFieldSize = 0;

	private int _maxRows = 0;

	private long _updateCount = -1;

	private boolean localExecution = false;

	private CacheEntry entry;

	public GlobalSchema schema;
}
