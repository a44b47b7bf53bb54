package unity.query;

import java.io.IOException;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;

import unity.jdbc.UnityConnection;
import unity.jdbc.UnityResultSet;
import unity.jdbc.UnityStatement;
import unity.operators.Operator;
import unity.parser.GlobalParser;
import unity.relational.Tuple;

/**
 * The Evaluator executes an optimized global query or a global update.
 * 
 * <p>
 * For a query, each local query is sent to its source database in its own
 * thread, while the operator tree reads the results back as they arrive
 * through its ResultSetScan operators.
 */
public class Evaluator {

	/** The global query to execute, or null for an update. */
	private GlobalQuery query;

	/** The global update to execute, or null for a query. */
	private GlobalUpdate update;

	/**
	 * Constructor for a query.
	 * 
	 * @param gq
	 *            The optimized global query.
	 */
	public Evaluator(GlobalQuery gq) {
		query = gq;
	}

	/**
	 * Constructor for an update.
	 * 
	 * @param gu
	 *            The parsed global update.
	 */
	public Evaluator(GlobalUpdate gu) {
		update = gu;
	}

	/**
	 * Executes the global query: runs its local queries, initializes its
	 * execution tree, and returns a result set over the tree.  When the
	 * connection caches results, the whole result is read and put in the cache
	 * under the query text.
	 * 
	 * @param conn
	 *            The connection to the source databases.
	 * @param resultSetType
	 *            The result set type of the local queries.
	 * @param resultSetConcurrency
	 *            The result set concurrency of the local queries.
	 * @param start
	 *            The row the result begins at.
	 * @param count
	 *            The largest number of rows to return.
	 * @return The result set.
	 * @exception SQLException
	 *                When a local query or an operator fails.
	 */
	public UnityResultSet execute(UnityConnection conn, int resultSetType, int resultSetConcurrency, int start, int count) throws SQLException {
		ArrayList<LocalQuery> lqs = query.getLocalQueries();
		ArrayList<Thread> threads = new ArrayList<Thread>();
		// Every local query thread is started before the tree is initialized, so the sources run
		// while ResultSetScan operators wait for their results.
		for (int i = 0; i < lqs.size(); i++) {
			LocalQuery lq = lqs.get(i);
			// Set before start because the thread executes the local query with these settings.
			lq.setResultSetType(resultSetType);
			lq.setResultSetConcurrency(resultSetConcurrency);
			Thread t = new LocalQueryThread(lq, conn);
			threads.add(t);
			t.start();
		}

		Operator root = query.getExecutionTree();
		ResultRowData rrd;
		try {
			root.init();
			// When caching, the whole result is read and the tree closed before returning. Without
			// caching, ResultRowData pulls rows from the open tree as the result set is read.
			if (conn.getCacheType() > UnityConnection.NO_CACHE) {
				ArrayList<Tuple> tuples = new ArrayList<Tuple>();
				Tuple t;
				while ((t = root.next()) != null) {
					tuples.add(t);
				}
				root.close();
				// a query given as a GlobalQuery has no text to be found by
				if (query.getQueryString() != null) {
					conn.putCache(query.getQueryString(), query, tuples);
				}
				rrd = new ResultRowData(query, tuples);
			} else {
				rrd = new ResultRowData(query, root);
			}
		} catch (IOException e) {
			// the other local queries may still be running: let them end before closing their scans
			for (int i = 0; i < threads.size(); i++) {
				try {
					threads.get(i).join();
				} catch (InterruptedException ie) {
				}
			}
			// Failures while closing are ignored so the original error is the one reported.
			try {
				root.close();
			} catch (Exception ce) {
			}
			// Only the message of the IOException is passed on.
			throw new SQLException(e.getMessage());
		}

		// The result set and its row data refer to each other.
		UnityResultSet urs = new UnityResultSet(rrd, start, count);
		rrd.setResultSet(urs);
		return urs;
	}

	/**
	 * Executes the global update.
	 * 
	 * @param conn
	 *            The connection to the source databases.
	 * @param stmt
	 *            The statement executing the update.
	 * @return The number of rows changed.
	 * @exception SQLException
	 *                When the update fails.
	 */
	public int executeUpdate(UnityConnection conn, UnityStatement stmt) throws SQLException {
		// The kind of root node selects the path. Any root not matched by the earlier checks is
		// taken as an LQUpdateNode.
		LQNode root = update.getPlan().getLogicalQueryTree().getRoot();

		if (root instanceof LQNPNode) {
			return executeSQL(conn, root.getDatabase(), root.generateSQL());
		}

		if (root instanceof LQInsertNode) {
			LQInsertNode node = (LQInsertNode) root;
			GQDatabaseRef db = node.getSourceTable().getParentDB();
			if (!node.hasNestedQuery()) {
				return executeSQL(conn, db, node.generateSQL());
			}
			// insert each row of the nested query
			UnityResultSet rs = executeNestedQuery(conn, stmt, update.getNestedQuery());
			int numCols = rs.getMetaData().getColumnCount();
			StringBuffer buf = new StringBuffer(node.generateSQL());
			// One placeholder per column, e.g. 3 columns give " VALUES (?, ?, ?)".
			buf.append(" VALUES (");
			for (int i = 0; i < numCols; i++) {
				buf.append(i == 0 ? "?" : ", ?");
			}
			buf.append(")");
			PreparedStatement ps = conn.getConnection(db.getDatabase().getDatabaseName()).prepareStatement(buf.toString());
			int count = 0;
			try {
				while (rs.next()) {
					for (int i = 1; i <= numCols; i++) {
						ps.setObject(i, rs.getObject(i));
					}
					count += ps.executeUpdate();
				}
			} finally {
				ps.close();
				rs.close();
			}
			return count;
		}

		if (root instanceof LQDeleteNode) {
			LQDeleteNode node = (LQDeleteNode) root;
			GQDatabaseRef db = node.getSourceTable().getParentDB();
			if (!node.hasNestedQuery()) {
				return executeSQL(conn, db, node.generateSQL());
			}
			// The subquery SQL must end with the opening parenthesis, because
			// executeWithNestedValues appends the placeholders and the closing ")".
			return executeWithNestedValues(conn, stmt, db, node.generateSQL() + " WHERE " + node.generateSubQuerySQL());
		}

		LQUpdateNode node = (LQUpdateNode) root;
		GQDatabaseRef db = node.getTable().getParentDB();
		// Checked before the nested-query case, so a multi-table update always takes this path.
		if (update.getPlan().getTableRefs().size() > 1) {
			return executeMultiTableUpdate(conn, stmt, node);
		}
		if (!node.hasNestedQuery()) {
			return executeSQL(conn, db, node.generateSQL());
		}
		// the statement without its condition, then the left side and operator of the condition
		LQCondNode cond = node.getCondition();
		// The condition is removed only to generate the statement without its WHERE, and restored
		// so the node is left as it was. For example, "x IN (SELECT ...)" becomes "... WHERE x IN
		// (?, ?)".
		node.setCondition(null);
		String sql = node.generateSQL();
		node.setCondition(cond);
		return executeWithNestedValues(conn, stmt, db, sql + " WHERE " + cond.getChild(0).generateSQL() + " " + cond.getContent() + " (");
	}

	/**
	 * Sends an update statement to a source database.
	 * 
	 * @return The number of rows changed.
	 */
	private static int executeSQL(UnityConnection conn, GQDatabaseRef db, String sql) throws SQLException {
		Statement st = conn.getConnection(db.getDatabase().getDatabaseName()).createStatement();
		try {
			return st.executeUpdate(sql);
		} finally {
			st.close();
		}
	}

	/**
	 * Optimizes and executes a query nested in an update.
	 */
	private static UnityResultSet executeNestedQuery(UnityConnection conn, UnityStatement stmt, GlobalQuery gq) throws SQLException {
		gq = new Optimizer(gq, false).optimize();
		gq.setConnection(conn);
		// Start 0 and a count of Integer.MAX_VALUE return every row.
		return new Evaluator(gq).execute(conn, stmt.getResultSetType(), stmt.getResultSetConcurrency(), 0, Integer.MAX_VALUE);
	}

	/**
	 * Executes the nested query of an update whose condition compares a field
	 * with it, then sends the update with the values of the nested query in
	 * place of the query.
	 * 
	 * @param sql
	 *            The update up to the opening parenthesis of the nested query.
	 * @return The number of rows changed.
	 */
	private int executeWithNestedValues(UnityConnection conn, UnityStatement stmt, GQDatabaseRef db, String sql) throws SQLException {
		UnityResultSet rs = executeNestedQuery(conn, stmt, update.getNestedQuery());
		ArrayList<Object> values = new ArrayList<Object>();
		try {
			while (rs.next()) {
				// Only the first column of the nested query is used.
				values.add(rs.getObject(1));
			}
		} finally {
			rs.close();
		}
		// an empty nested query compares with a null value
		if (values.isEmpty()) {
			values.add(null);
		}

		StringBuffer buf = new StringBuffer(sql);
		for (int i = 0; i < values.size(); i++) {
			// One placeholder per value, e.g. 3 values give "?, ?, ?". An empty result gives "?"
			// bound to null.
			buf.append(i == 0 ? "?" : ", ?");
		}
		buf.append(")");
		PreparedStatement ps = conn.getConnection(db.getDatabase().getDatabaseName()).prepareStatement(buf.toString());
		try {
			for (int i = 0; i < values.size(); i++) {
				ps.setObject(i + 1, values.get(i));
			}
			return ps.executeUpdate();
		} finally {
			ps.close();
		}
	}

	/**
	 * Executes an update of one table whose SET values or condition use other
	 * tables.  A global query selects the key fields of the rows to change and
	 * their new values (S0...Sn), then each row is updated by its key.
	 * 
	 * @return The number of rows changed.
	 */
	private int executeMultiTableUpdate(UnityConnection conn, UnityStatement stmt, LQUpdateNode node) throws SQLException {
		// buildSQ must run before getSubqueryString, which returns the query it builds.
		node.buildSQ(update);
		GlobalQuery gq = new GlobalParser(false).parse(node.getSubqueryString(), conn.getGlobalSchema());
		UnityResultSet rs = executeNestedQuery(conn, stmt, gq);

		// Result columns hold the key fields first, then the new values. For example, 2 keys and 5
		// columns give 3 SET values.
		int numKeys = node.getPKFields();
		int numSets = rs.getMetaData().getColumnCount() - numKeys;
		StringBuffer buf = new StringBuffer(node.generateSQL());
		for (int i = 0; i < numSets; i++) {
			if (i > 0) {
				buf.append(", ");
			}
			// Field i of the node is the target of the i-th SET value.
			buf.append(((LQExprNode) node.getField(i)).generateSQL());
			buf.append(" = ?");
		}
		buf.append(" WHERE ");
		for (int k = 0; k < numKeys; k++) {
			if (k > 0) {
				buf.append(" AND ");
			}
			buf.append(node.getPKField(k));
			buf.append(" = ?");
		}

		PreparedStatement ps = conn.getConnection(node.getTable().getParentDB().getDatabase().getDatabaseName()).prepareStatement(buf.toString());
		int count = 0;
		try {
			while (rs.next()) {
				for (int i = 0; i < numSets; i++) {
					// Parameters put the SET values first and the keys after them, the reverse of
					// the result columns. With 2 keys and 3 SET values, column 3 goes to parameter
					// 1 and column 1 to parameter 4.
					ps.setObject(i + 1, rs.getObject(numKeys + i + 1));
				}
				for (int k = 0; k < numKeys; k++) {
					ps.setObject(numSets + k + 1, rs.getObject(k + 1));
				}
				count += ps.executeUpdate();
			}
		} finally {
			ps.close();
			rs.close();
		}
		return count;
	}

	/**
	 * Runs one local query.  A failure is recorded in the local query, which
	 * makes its ResultSetScan stop waiting and report it.
	 */
	private static class LocalQueryThread extends Thread {
		private LocalQuery lq;

		private UnityConnection conn;

		LocalQueryThread(LocalQuery lq, UnityConnection conn) {
			this.lq = lq;
			this.conn = conn;
		}

		public void run() {
			try {
				// Any exception is caught so the failure is recorded in the local query instead of
				// ending the thread uncaught.
				lq.execute(conn);
			} catch (Exception e) {
				// a null message would record no error
				lq.setErrorMessage(e.getMessage() != null ? e.getMessage() : e.toString());
			}
		}
	}
}
