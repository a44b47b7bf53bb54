package com.pelvelin.sourcebuilder;

import java.io.IOException;
import java.io.PrintWriter;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import javax.swing.JTextArea;
import javax.swing.table.AbstractTableModel;

import unity.annotation.GlobalSchema;
import unity.annotation.SourceDatabase;
import unity.io.FileManager;
import unity.jdbc.UnityConnection;
import unity.jdbc.UnityDriver;
import unity.jdbc.UnityResultSet;

/**
 * The MyDataModel object holds a connection to a database server. Queries are
 * executed and results are returned using the TableModel interface such that
 * the result can be displayed in a JTable object.
 */
public class MyDataModel extends AbstractTableModel implements Comparator
{
	private static final long serialVersionUID = 1L;
	private UnityConnection con = null;
	private ResultSet rs;
	private Statement stmt;
	private ArrayList<ArrayList<CellData>> results;
	private ArrayList<String> columnNames;
	private int count;

	private long queryStartTime;
	private JTextArea messageBox;

	/**
	 * Constructor.
	 */
	public MyDataModel()
	{
		results = new ArrayList<ArrayList<CellData>>();
		columnNames = new ArrayList<String>();
		try
		{			
			// Loading the driver class registers it, so DriverManager can resolve URLs in
			// makeDBConnection.
			Class.forName("unity.jdbc.UnityDriver");
		}
		catch (java.lang.ClassNotFoundException e)
		{
			System.err.println("ClassNotFoundException: " + e.getMessage());
		}
	}

	/**
	 * Get the value at the given row and column of the data model.
	 */
	public Object getValueAt(int r, int c)
	{
		try
		{
			if(r > results.size())
				return null;
		
			if(c > columnNames.size())
				return null;
			
			ArrayList<CellData> row = results.get(r);
			
			CellData cd = row.get(c);
			if(cd.isMultiValue())
				return cd.getDataArray();
			else
				return cd.getData();
		}
		catch(Exception e)
		{
		}
		// Any index outside the buffer ends here through the exception handler, so rows counted
		// but never stored display as null.
		return null;
	}

	/**
	 * Get the row count for the result set.
	 */
	public int getRowCount()
	{
		return count;
	}

	/**
	 * Get the column count for the result set.
	 */
	public int getColumnCount()
	{
		return columnNames.size();
	}

	/**
	 * Get the name of the specified field.
	 */
	public String getColumnName( int c )
	{
		return  columnNames.get(c);
	}

	/**
	 * Get the class of the specified column.
	 */
	public Class getColumnClass(int c)
	{
		// The column class is taken from the first row. An empty result or a null first cell gives
		// Object.
		Object value = getValueAt(0, c);		
		
		if(value != null)
		{
			return value.getClass();
		}
		
		return Object.class;
	}

	/**
	 * Only multi-valued cells are editable.
	 */
	public boolean isCellEditable( int r, int c )
	{
		ArrayList<CellData> row = results.get(r);
		
		CellData cd = row.get(c);
		if(cd.isMultiValue())
			return true;
		else
			return false;
		
	}

	/*
	 * Remove a database from the global schema.
	 */
	public void removeDatabase(String databaseName) throws IOException
	{
		GlobalSchema gs = con.getGlobalSchema();
		gs.removeDatabase(databaseName);
		
		// Removing a database rewrites the sources file, while table and field removal rewrite
		// only that database's schema file.
		gs.exportSources(UnityDriver.getURLFilePath(gs.getSourcesURL()));
	}

	/*
	 * Remove a table from the global schema.
	 */
	public void removeTable(String databaseName, String tableName) throws IOException
	{
		GlobalSchema gs = con.getGlobalSchema();
		gs.removeTable(databaseName, tableName);
		
		gs.updateSchemaFile(databaseName);
	}

	/*
	 * Remove a field from the global schema.
	 */
	public void removeField(String databaseName, String tableName, String fieldName) throws IOException
	{
		GlobalSchema gs = con.getGlobalSchema();
		gs.removeField(databaseName, tableName, fieldName);
		
		gs.updateSchemaFile(databaseName);
	}
	
	/**
	 * Execute the SQL statement. This method will fill the buffer with the
	 * result set so it is available for update via the TableModel interface.
	 */
	public void doQuery(String sql, long startTime, JTextArea msgBox, SourceBuilder sb)
	{
		//empty the old view
		columnNames.clear();
		count = 0;	
		// Names and count are cleared before firing so the JTable drops the old columns before the
		// new query runs.
		fireTableStructureChanged();
		fireTableDataChanged();
		
		queryStartTime = startTime;
		messageBox = msgBox;
		try
		{
			stmt = con.createStatement();
			rs = stmt.executeQuery(sql);
			bufferResults(sb);
		}
		catch( SQLException e )
		{
			messageBox.append("ERROR: " + e + "\n");
		}
		catch( Exception e )
		{
			messageBox.append("ERROR: " + e + "\n");
		}
		try
		{
			// With no connection there is no statement to close.
			if(stmt != null)
				stmt.close();
		}
		catch( SQLException e )
		{
			messageBox.append("ERROR: " + e + "\n");
		}
	}
	
	/**
	 * Execute the SQL statement.
	 */
	public void doExecuteUpdate(String sql, long startTime, JTextArea msgBox)
	{
		//empty the old view
		results = null;
		count = 0;
		columnNames.clear();
		fireTableStructureChanged();
		fireTableDataChanged();
		
		queryStartTime = startTime;
		messageBox = msgBox;
		try
		{
			stmt = con.createStatement();			
			int rowsAffected = stmt.executeUpdate(sql);
			if(rowsAffected == 1)
				messageBox.append(String.valueOf(rowsAffected) + " row was affected.\n");
			else
				messageBox.append(String.valueOf(rowsAffected) + " rows were affected.\n");
		}
		catch( SQLException e )
		{
			messageBox.append("ERROR: " + e + "\n");
		}
		catch( Exception e )
		{
			messageBox.append("ERROR: " + e + "\n");
		}
		try
		{
			// With no connection there is no statement to close.
			if(stmt != null)
				stmt.close();
		}
		catch( SQLException e )
		{
			messageBox.append("ERROR: " + e + "\n");
		}
	}

	/**
	 * Closes a database connection.
	 */
	public void closeDBConnection()
	{
		if(con != null)
		{			
			try
			{
				con.close();
			}
			catch(SQLException ex)
			{
				System.err.println("SQLException: " + ex.getMessage());
			}
		}
		
		con = null;
	}

	/**
	 * Builds a connection to a database server.
	 */
	public void makeDBConnection(String url) throws SQLException
	{
		con = null;
		// The cast needs the URL to be handled by the Unity driver; any other connection type
		// throws ClassCastException.
		con = (UnityConnection)DriverManager.getConnection(url);
	}
	
	/**
	 * Returns the databases of the connection, or null if not connected.
	 */
	public ArrayList<SourceDatabase> getDatabases()
	{
		if(con == null)
			return null;
		
		return con.getDatabases();
	}

	/**
	 * Creates an empty source group.
	 */
	public void createEmptySourceGroup(String fileName) throws IOException
	{
		//create empty source file
		PrintWriter out = FileManager.openTextOutputFile(fileName);
		
		// An empty source group is a SOURCES element with no children.
		out.println("<SOURCES>");
		out.println("</SOURCES>");
		
		out.close();
	}

	/**
	 * Buffer the results locally.
	 */
	private void bufferResults( SourceBuilder sb ) throws Exception
	{
		// The cast needs the result set to come from a UnityConnection statement.
		UnityResultSet urs = (UnityResultSet)rs;
		
		results = new ArrayList<ArrayList<CellData>>();
		ResultSetMetaData rsmd = rs.getMetaData();
		int numcols = rsmd.getColumnCount();
		
		columnNames = new ArrayList<String>();
		for(int i = 1; i <= numcols; i++)
			columnNames.add(rsmd.getColumnName(i));
		
		count = 0;
		fireTableStructureChanged();
		fireTableDataChanged();
		while( urs.next() )
		{
			count++;
			
			// Cancelling stops reading after count has been raised, so the last row counted is not
			// stored.
			if(!sb.isExecuting())
				break;

			// Progress is logged at rows 1, 10, 100 up to 100000, and each of these also refreshes
			// the table so partial results show while reading continues. A 250-row result logs at
			// rows 1, 10 and 100.
			if(count == 1 || count == 10 || count == 100 || count == 1000 || count == 10000 || count == 100000)
			{
				long currentTime = System.currentTimeMillis();
				long timeDiff = (currentTime - queryStartTime);
				messageBox.append("Query result " + count + " at time: " + timeDiff + "\n");
				
				fireTableDataChanged();
			}
			
			// Rows past 999,999 are read and counted but not stored, so count is the number of
			// rows read, not the buffer size. For 1,200,000 rows, count is 1,200,000 and results
			// holds 999,999 rows.
			if( count < 1000000 )
			{
				//get row values
				ArrayList<CellData> row = new ArrayList<CellData>( );
				for( int i = 1; i <= numcols; i++ )
				{
					Object value = rs.getObject( i );
					// A value returned as an ArrayList marks a multi-valued cell, and the same
					// list is kept both as data and as the value array.
					if(!(value instanceof ArrayList))
					{
						CellData cd = new CellData(value, false, null);
						row.add(cd);
					}
					else
					{
						CellData cd = new CellData(value, true, (ArrayList<Object>)value);
						row.add( cd );						
					}
				}
				results.add(row);
			}
		}
		
		fireTableDataChanged();
	}
	
	private class CellData implements Comparable
	{
		private Object data;
		private boolean multiValue;
		private ArrayList<Object> dataVals;
		
		public CellData(Object data, boolean multiValue, ArrayList<Object> dataVals)
		{
			this.data = data;
			this.multiValue = multiValue;
			this.dataVals = dataVals;
		}

		public Object getData()
		{
			return data;
		}

		public void setData(Object data)
		{
			this.data = data;
		}

		public boolean isMultiValue()
		{
			return multiValue;
		}

		public void setMultiValue(boolean multiValue)
		{
			this.multiValue = multiValue;
		}

		public ArrayList<Object> getDataArray()
		{
			return dataVals;
		}

		public void setDataArray(ArrayList<Object> dataVals)
		{
			this.dataVals = dataVals;
		}

		@Override
		public int compareTo(Object obj)
		{
			if(obj.getClass() != CellData.class)
				return -1;
			
			CellData other = (CellData)obj;
			
			// Multi-valued cells compare by their first element, so an empty value list throws
			// here.
			Comparable otherData;
			if(other.isMultiValue())
				otherData = (Comparable)other.dataVals.get(0);
			else
				otherData = (Comparable)other.data;				
			
			if(otherData == null)
				return -1;
			
			Comparable thisData;
			if(this.isMultiValue())
				thisData = (Comparable)this.dataVals.get(0);
			else
				thisData = (Comparable)this.data;
			
			if(thisData == null)
				return 1;
			
			return thisData.compareTo(otherData);					
		}
	}
	
	int sortColumn = -1;
	boolean sortAsc = false;
	
	public void sortColumn(int sortColumn)
	{
		// Choosing the same column again flips the direction. A new column keeps the current
		// direction, so the first sort is descending.
		if(sortColumn == this.sortColumn)
			sortAsc = !sortAsc;
		
		this.sortColumn = sortColumn;
		
		Collections.sort(results, this);
	}
	
	public int compare(Object o1, Object o2)
	{
		if(o1 == null)
			return -1;
		else if(o2 == null)
			return 1;
		
		ArrayList row1 = (ArrayList)o1;
		ArrayList row2 = (ArrayList)o2;
		
		// Each cell is a CellData, so ordering comes from CellData.compareTo.
		Comparable cell1 = (Comparable)row1.get(sortColumn);
		Comparable cell2 = (Comparable)row2.get(sortColumn);
		
		if(sortAsc)
			return cell1.compareTo(cell2);
		else
			return cell2.compareTo(cell1);
	}
}
