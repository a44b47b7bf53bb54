package unity.operators;

import java.io.IOException;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.ArrayList;

import unity.annotation.AnnotatedSourceField;
import unity.query.GQFieldRef;
import unity.query.LocalQuery;
import unity.relational.Attribute;
import unity.relational.Relation;
import unity.relational.Tuple;
import unity.util.StringFunc;

/**
 * An <code>Operator</code> that represents an RDBMS query processor and
 * provides the ability to pipeline an SQL query's results through other
 * <code>Operator</code>s.  Unlike other <tt>Operator</tt> subclasses, it has
 * no children, treating its entire computation as a black box.  Provides scan
 * functionality over a ResultSet.
 */
public class ResultSetScan extends Operator
{
    private static final long serialVersionUID = 1L;
    protected volatile ResultSet rs;
    protected ResultSetMetaData metadata;
    private int numCols;
    private Object rowValues[];
    private String sqlQueryString; /* SQL string to be evaluated */
    private boolean delayedExecution = false;
    private LocalQuery query;



    /**
     * ResultSetScan constructor.
     *
     * @param lq the <tt>LocalQuery</tt> to be executed.  Output
     * <tt>Relation</tt> will not be known until <tt>init()</tt> is called,
     * unless it is built explicitly.
     *
     */
    public ResultSetScan(LocalQuery lq) {
		// Here rs arrives later through setResultSet(), and init() waits for it.
		rs = null;
		query = lq;
		sqlQueryString = query.getSQLQueryString();
    }


    /**
     * ResultSetScan constructor
     *
     * @param r the ResultSet provided by the RDBMS.  This constructor is to
     * be used when there is only one ResultSet to scan, for any given query.
     *
     */
    public ResultSetScan (ResultSet r) {
		// query stays null with this constructor, so init() cannot report query errors and
		// getQuery() returns null.
		rs = r;
		outputRelation = null;
    }


    /**
     * Set ResultSet
     *
     * @param r the ResultSet
     *
     */
    public void setResultSet(ResultSet r) {
    	rs = r;
    }


    /**
     * Get SQL string
     *
     * @return The SQL Query String
     */
    public String getSQLString() {return sqlQueryString;}


    /**
     * Set SQL string
     *
     * @param s the SQL query string
     */
    public void setSQLString(String s) {sqlQueryString = s;}


	/**
	 * Method to set flag indicating that the SQL query result set has
	 * not been retrieved yet.
	 *
	 * @param b the flag value
	 */
	public void setDelayedExecution(boolean b) {
		delayedExecution = b;
    }


	/**
	 * Method to find out whether the SQL query execution has been delayed or not.
	 *
	 * @return the flag indicating whether query execution has been delayed
	 */
	public boolean getDelayedExecution() {
		return delayedExecution;
	}


	
	/**
	 * Set the output <tt>Relation</tt> schema for the query.
	 *
	 * @param outputFields the <tt>ArrayList</tt> of <tt>GQFieldRef</tt>
	 * objects that describe the <tt>Relation</tt> schema for the output
	 * <tt>Relation</tt> of this operator.
	 */
	public void buildOutputRelation(ArrayList<GQFieldRef> outputFields) {
		Attribute[] attrs = new Attribute[outputFields.size()];

		for (int i=0; i < outputFields.size(); i++) {
			GQFieldRef fref = outputFields.get(i);
			AnnotatedSourceField asf = fref.getField();
			int type = asf.getDataType();
			attrs[i] = new Attribute (asf.getColumnName(),type,asf.getColumnSize(),fref);
		}

		outputRelation = new Relation(attrs);
	}



    /**
     * Initialize the Operator.
     */
    @Override
    public void init() throws IOException {

		// Yields in a loop until rs is set. The loop ends only when rs is set or the query reports
		// an error.
		while (true) {
	    	if (rs == null) {

				Thread.yield();

				/**
				 * Check to see if query has thrown an exception.
				 * This could happen during result set execution.
				 */
				if (query != null && query.hasErrorMessage() ) {
		    		// Rethrowing the query's error ends the wait; without it init() would spin
		    		// forever on a failed query.
		    		throw new IOException (query.getErrorMessage());
				}

	    	} else {

				// The schema comes from JDBC metadata. Columns are 1-based there and 0-based in
				// attrs, so column 1 goes to attrs[0].
				if (outputRelation == null) {
		    		// output tuple relation schema not yet known
		    		try {
						metadata = rs.getMetaData();
						numCols = metadata.getColumnCount();
						rowValues = new Object[numCols];

						Attribute[] attrs = new Attribute[numCols];
						for (int i = 1; i <= numCols; i++) {
							attrs[i-1] = new Attribute(metadata.getColumnName(i),
						 	metadata.getColumnType(i), metadata.getColumnDisplaySize(i));

						}
						outputRelation = new Relation(attrs);
						
		    		}
		    		catch (SQLException e) {
						throw new IOException(e.toString());
		    		}

				} else {

		    		/**
		    		 * An output relation was already specified.
		    		 * No need to create one now, so we will
		    		 * not create another.
		    		 */
		
		    		try {
					// An output relation that is already set is kept; only metadata and numCols
					// are refreshed for next(). If this fails, the exception is only printed and
					// numCols keeps its earlier value, 0 on the first init.
					metadata = rs.getMetaData();
					numCols = metadata.getColumnCount();
		    		}
		    		catch(Exception e) {
					System.out.println("Exception thrown -  "+e);
		    		}

		    		rowValues = new Object[numCols];
				}

			break;
	    	}
		}
    }


    /**
     * Return the next tuple.
     */
    @Override
    public Tuple next() throws IOException {

	try {

	    // Returns null once the result set has no more rows.
	    if (!rs.next()) return null;

	    for (int i=1;i<=numCols;i++) {
		// Columns of type java.sql.Types.VARBINARY (-3) are read with getString() instead of
		// getObject().
		if (metadata.getColumnType(i) == java.sql.Types.VARBINARY) {
		    rowValues[i-1] = rs.getString(i);
		} else {
		    rowValues[i-1] = rs.getObject(i);
		}
	    }


	    // The same rowValues array is refilled for every row and handed to each new Tuple.
	    Tuple t = new Tuple(rowValues,outputRelation);
	    incrementTuplesRead();
	    incrementTuplesOutput();
	    return t;

	} catch(SQLException e) {
	    throw new IOException(e.toString());
	}
    }


    /**
     * Close the ResultSet operator.
     */
    @Override
    public void close() throws IOException {

	try {
	    if (rs != null) {
		// Closing the statement also closes its result set under JDBC. Setting rs to null makes a
		// second close() do nothing.
		rs.getStatement().close();
		rs = null;
	    }
	} catch (SQLException e) {
	    throw new IOException(e.toString());
	}
    }


    /**
     * Return a String representation of the datasource.
     */
	@Override
    public String toString() {
	StringBuffer sb = new StringBuffer(250);

	// An operator built on a ResultSet has no query to show.
	sb.append("RESULTSET SCAN: ");
	if (query != null)
		sb.append("Database=" + query.getDatabaseName() + " ; " +
		  "Query: "+StringFunc.oneLineSQL(sqlQueryString)
		  );
		  
	return sb.toString();
    }




    /**
     * Method to return the associated database query, if any.
     *
     * @return the associated local database query, if any
     */
    public LocalQuery getQuery() {return query;}
	
}
