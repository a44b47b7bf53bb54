package unity.query;

import java.io.IOException;
import java.sql.SQLException;
import java.util.ArrayList;

import unity.jdbc.UnityConnection;
import unity.jdbc.UnityResultSet;
import unity.jdbc.UnityStatement;
import unity.operators.Operator;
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
		for (int i = 0; i < lqs.size(); i++) {
			LocalQuery lq = lqs.get(i);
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
			try {
				root.close();
			} catch (Exception ce) {
			}
			throw new SQLException(e.getMessage());
		}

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
		throw new UnsupportedOperationException();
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
				lq.execute(conn);
			} catch (Exception e) {
				// a null message would record no error
				lq.setErrorMessage(e.getMessage() != null ? e.getMessage() : e.toString());
			}
		}
	}
}
