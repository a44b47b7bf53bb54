package unity.query;

import java.io.IOException;
import java.sql.SQLException;
import java.util.ArrayList;

import unity.jdbc.UnityResultSet;
import unity.operators.Operator;
import unity.relational.Relation;
import unity.relational.Tuple;

/**
 * The ResultRowData class supplies the rows of a global query result to a
 * UnityResultSet.  The rows come either from the operator tree of the query,
 * read one tuple at a time, or from a list of tuples already read (a cached
 * result).
 * 
 * <p>
 * Each tuple is turned into a ResultRow.  A value that is a list (the result of
 * a MERGE match function) puts each of its elements into the ResultField of its
 * column, so that a column holding more than one distinct value is a
 * multi-valued cell.
 */
public class ResultRowData {

	/** The global query that produced the rows.  Its execution tree gives the output relation. */
	private GlobalQuery query;

	/** The root of the operator tree, or null when the rows are in a list. */
	private Operator root;

	/** The tuples of a result already read, or null when the rows come from the operator tree. */
	private ArrayList<Tuple> tuples;

	/** The position of the next tuple in the list. */
	private int nextTuple;

	/** The current row, or null before the first row and after the last. */
	private ResultRow row;

	/** Set once the operator tree has been closed. */
	private boolean closed;

	/** The result set reading these rows. */
	private UnityResultSet resultSet;

	/**
	 * Constructor for the rows of a result already read.
	 * 
	 * @param gq
	 *            The global query that produced the tuples.
	 * @param tuples
	 *            The tuples of the result.
	 */
	public ResultRowData(GlobalQuery gq, ArrayList<Tuple> tuples) {
		query = gq;
		this.tuples = tuples;
		nextTuple = 0;
	}

	/**
	 * Constructor for the rows of an operator tree.  The tree must have been
	 * initialized.
	 * 
	 * @param gq
	 *            The global query whose execution tree is read.
	 * @param root
	 *            The root operator of the tree.
	 */
	public ResultRowData(GlobalQuery gq, Operator root) {
		query = gq;
		this.root = root;
	}

	/**
	 * Associates the result set that reads these rows.
	 * 
	 * @param rs
	 *            The result set.
	 */
	public void setResultSet(UnityResultSet rs) {
		resultSet = rs;
	}

	/**
	 * Returns the output relation of the query, which describes the columns of
	 * each row.
	 */
	public Relation getRelation() {
		return query.getExecutionTree().getOutputRelation();
	}

	/**
	 * Moves to the next row.  The operator tree is closed once its last tuple
	 * has been read.
	 * 
	 * @return true if there is a next row, false if all rows have been read.
	 * @throws SQLException
	 *             if the operator tree fails.
	 */
	public boolean next() throws SQLException {
		Tuple t = null;
		// A cached list is only read, never closed, and can be read again from a new
		// ResultRowData.
		if (tuples != null) {
			if (nextTuple < tuples.size()) {
				t = tuples.get(nextTuple++);
			}
		} else if (!closed) {
			try {
				t = root.next();
			} catch (IOException e) {
				// The tree is closed before the error is rethrown, so it does not stay open after
				// a failed read.
				close();
				throw new SQLException(e.getMessage());
			}
			if (t == null) {
				close();
			}
		}

		if (t == null) {
			row = null;
			return false;
		}

		Object[] values = t.getValues();
		// Every field starts null. A list whose elements are all null adds nothing, and that
		// column then reads as null.
		row = new ResultRow(new ResultField[values.length]);
		for (int i = 0; i < values.length; i++) {
			if (values[i] instanceof ArrayList) {
				// each distinct value of a match function result goes in the same field; nulls
				// carry no value to show
				ArrayList<?> list = (ArrayList<?>) values[i];
				for (int j = 0; j < list.size(); j++) {
					if (list.get(j) != null) {
						row.addObject(list.get(j), i);
					}
				}
			} else {
				row.addObject(values[i], i);
			}
		}
		return true;
	}

	/**
	 * Returns the value of a column of the current row.  A multi-valued cell is
	 * returned as an ArrayList of its values, the preferred value first.
	 * 
	 * @param column
	 *            The column, starting at 1.
	 * @return The value, or null.
	 */
	public Object getObject(int column) {
		// Requires a current row. After next() returns false or close() runs, row is null.
		if (row.getResultFields()[column - 1] == null) {
			return null;
		}
		if (row.isMultiValue(column)) {
			return row.getMultiValue(column - 1);
		}
		return row.getObject(column - 1);
	}

	/**
	 * Returns the text of a column of the current row.  A multi-valued cell
	 * gives its preferred value followed by the others in parentheses.
	 * 
	 * @param column
	 *            The column, starting at 1.
	 * @return The text, or null for a null value.
	 */
	public String getString(int column) {
		// Column numbers start at 1, as in JDBC.
		ResultField rf = row.getResultFields()[column - 1];
		if (rf == null) {
			return null;
		}
		if (rf.isMultiValue()) {
			return rf.toString();
		}
		Object obj = rf.getObject();
		if (obj == null) {
			return null;
		}
		return obj.toString();
	}

	/**
	 * Returns true if there is a current row.
	 */
	public boolean hasRow() {
		return row != null;
	}

	/**
	 * Closes the operator tree, if the rows come from one and it is still open.
	 * 
	 * @throws SQLException
	 *             if an operator fails to close.
	 */
	public void close() throws SQLException {
		// Clearing the row makes hasRow false even for a cached list, which has no tree to close.
		row = null;
		if (root != null && !closed) {
			closed = true;
			try {
				root.close();
			} catch (IOException e) {
				throw new SQLException(e.getMessage());
			}
		}
	}
}
