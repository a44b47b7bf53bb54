package unity.query;

import java.io.Serializable;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import unity.annotation.AnnotatedSourceDatabase;
import unity.jdbc.UnityConnection;
import unity.jdbc.UnityDriver;
import unity.operators.ResultSetScan;

/**
 * The LocalQuery class represents a local sub-query.
 */
public class LocalQuery implements Serializable {
	/**
	 * 
	 */
	private static final long serialVersionUID = 1L;
	
	/** The SQL query string to be sent to the local database. */
	private String SQLQueryString;

	/** The source database once the local query is fully determined. */
	private AnnotatedSourceDatabase database;

	/** The connection to the database once the local query is executed. */
	private Connection con;

	/** The result set of the local query. */
	private ResultSet rs = null;

	/** The query's statement once the local query is executed. */
	private Statement stmt = null;
	
	/** The resulting operator.  Applies to this local query. */
	private ResultSetScan resultSetScanOp;
	
	private int _resultSetType;

	private int _resultSetConcurrency;

	/** The error message returned from any errors, ignoring no error. */
	private String errorMessage;

	public ResultSetScan getResultSetScan(){
		return resultSetScanOp;
	}
	/**
	 * Defaults to a forward-only, read-only statement. The SQL string is left unset by this
	 * constructor.
	 */
	public LocalQuery(AnnotatedSourceDatabase db) {
		database = db;
		_resultSetType = ResultSet.TYPE_FORWARD_ONLY;
		_resultSetConcurrency = ResultSet.CONCUR_READ_ONLY;
		errorMessage = null;
	}

	/**
	 * Constructor for LocalQuery.
	 * 
	 * @param db
	 *            The unity data base the local query is for.
	 * @param gq
	 *            The global query that the local query is a part of.
	 */
	public LocalQuery(GQDatabaseRef db, GlobalQuery gq) {
		SQLQueryString = "";
		// With a null db the database stays unset, and getDatabaseName and execute then cannot
		// resolve a connection.
		if(db!=null)
			database = db.getDatabase();
		_resultSetType = ResultSet.TYPE_FORWARD_ONLY;
		_resultSetConcurrency = ResultSet.CONCUR_READ_ONLY;
		errorMessage = null;
	}

	public String getDatabaseName() {
		return database.getDatabaseName();
	}

	public void setResultSetType(int type)
	{
		_resultSetType = type;
	}
	public void setResultSetConcurrency(int concurrency)
	{
		_resultSetConcurrency = concurrency;
	}
	/**
	 * Executes the query.
	 * 
	 * @param conn
	 *            The unity connection to use for the execution.
	 * @throws SQLException if an error occurs while executing query.
	 */
	public void execute(UnityConnection conn) throws SQLException {
		// The connection is looked up by the source database name, so the database must be set
		// before executing.
		con = conn.getConnection(database.getDatabaseName());
		stmt = con.createStatement(_resultSetType, _resultSetConcurrency);

		// Without a scan operator, the query runs at once using the configured result set type and
		// concurrency.
		if (resultSetScanOp == null) {
			rs = stmt.executeQuery(SQLQueryString);
		} else {
			// With a scan operator, this replaces the statement created above with a forward-only
			// one. Only the concurrency setting is kept.
			stmt = con.createStatement(ResultSet.TYPE_FORWARD_ONLY, _resultSetConcurrency);
			resultSetScanOp.setSQLString(SQLQueryString);
			// we'd better delay executing if it was a join otherwise
			// we might run out of memory if this is a large table
			if (!resultSetScanOp.getDelayedExecution()) {
				rs = stmt.executeQuery(SQLQueryString);
				resultSetScanOp.setResultSet(rs);
			} else {
				if (UnityDriver.DEBUG)
					System.out.println("Delaying execution due to distributed join.");
			}
		}
	}

	/**
	 * @return ResultSet
	 */
	public ResultSet getResultSet() {
		return rs;
	}

	/**
	 * Sets the rs.
	 * 
	 * @param rs
	 *            The rs to set
	 */
	public void setResultSet(ResultSet rs) {
		this.rs = rs;
	}

	/**
	 * @return String
	 */
	public String getSQLQueryString() {
		return SQLQueryString;
	}

	/**
	 * Sets the SQLQueryString.
	 * 
	 * @param queryString
	 *            The SQLQueryString to set
	 */
	public void setSQLQueryString(String queryString) {
		SQLQueryString = queryString;
	}

	/**
	 * The following method associates an operator with this local query.  This is used to return the data to the Java program.
	 * @param op ResultSetScan operator to submit.
	 */
	public void setResultSetScanOp(ResultSetScan op)
	{
		resultSetScanOp = op;
	}

	/**
	 * A null message means no error was recorded.
	 */
	public boolean hasErrorMessage() {
		if (errorMessage != null) {
			return true;
		} else {
			return false;
		}
	}

	public String getErrorMessage() {
		return errorMessage;
	}

	public void setErrorMessage(String e) {
		errorMessage = e;
	}
}
