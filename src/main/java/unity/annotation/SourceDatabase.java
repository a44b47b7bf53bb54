package unity.annotation;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;

import unity.io.FileManager;
import unity.util.StringFunc;

/**
 * A source database: its names, product, JDBC connection details and tables. Tables are kept
 * under the identifier hash key of their name, so lookups ignore the case of regular names.
 */
public class SourceDatabase implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * The name the database has in Unity. It is written to the XSPEC document as databaseName and
	 * does not affect the table keys.
	 */
	protected String databaseName;		// name of the database in Unity

	protected String systemDatabaseName;	// name of the database in its own system (catalog)

	protected int databaseId;			// dialect id in the function mapping

	protected String databaseProductName;

	protected String databaseProductVersion;

	protected String urlJDBC;			// URL reported by the driver

	protected String driverName;		// name reported by the driver

	protected char delimitChar;		// identifier delimiter of the source

	/**
	 * These default to "" rather than null so exportSourceXML can write them before they are set.
	 * The setters accept null.
	 */
	private String urlJava = "";		// URL used to connect
	private String javaDriverName = "";	// driver class used to connect
	private String userId = "";
	private String password = "";
	private String schemaFile = "";	// location of the XSPEC file

	/**
	 * LinkedHashMap keeps insertion order, which toString follows. exportXML sorts by key instead,
	 * so the file's table order does not depend on load order.
	 */
	private HashMap<String, SourceTable> sourceTables = new LinkedHashMap<String, SourceTable>();

	/**
	 * databaseId is not set here and stays 0 until setDatabaseId is called.
	 */
	public SourceDatabase(String unityDBName, String systemDBName, String productName, String version, String url, String driver, char delimitChar) {
		databaseName = unityDBName;
		systemDatabaseName = systemDBName;
		databaseProductName = productName;
		databaseProductVersion = version;
		urlJDBC = url;
		driverName = driver;
		this.delimitChar = delimitChar;
	}

	public String getDatabaseName() {
		return databaseName;
	}

	public void setDatabaseName(String name) {
		databaseName = name;
	}

	public int getDatabaseId() {
		return databaseId;
	}

	public void setDatabaseId(int id) {
		databaseId = id;
	}

	public String getDatabaseProductName() {
		return databaseProductName;
	}

	public String getDatabaseProductVersion() {
		return databaseProductVersion;
	}

	public char getDelimitChar() {
		return delimitChar;
	}

	/**
	 * Returns the table map itself, keyed by identifier hash key.
	 */
	public HashMap<String, SourceTable> getSourceTables() {
		return sourceTables;
	}

	/**
	 * Replaces the tables with those of the map, keyed again by identifier hash key.
	 */
	public void setSourceTables(HashMap<String, SourceTable> tables) {
		// A fresh map is built before iterating, so passing the current map back in still reads
		// every table. The keys of the given map are ignored. Tables whose names share a hash key
		// collapse to the last one.
		sourceTables = new LinkedHashMap<String, SourceTable>();
		for (SourceTable t : tables.values())
			addTable(t);
	}

	/**
	 * Returns the table with the name, or null. Regular names match in any case.
	 */
	public SourceTable getTable(String tableName) {
		// The key must be derived the same way as in addTable and removeTable, or lookups miss.
		return sourceTables.get(StringFunc.identifierHashKey(tableName));
	}

	public void addTable(SourceTable table) {
		// A table whose name has the same hash key as an existing one replaces it.
		sourceTables.put(StringFunc.identifierHashKey(table.getTableName()), table);
	}

	public void removeTable(String tableName) {
		sourceTables.remove(StringFunc.identifierHashKey(tableName));
	}

	public String getSchemaFile() {
		return schemaFile;
	}

	public void setSchemaFile(String fileName) {
		schemaFile = fileName;
	}

	public String getURLJava() {
		return urlJava;
	}

	public void setURLJava(String url) {
		urlJava = url;
	}

	public void setURLJDBC(String url) {
		urlJDBC = url;
	}

	public String getJavaDriverName() {
		return javaDriverName;
	}

	public void setJavaDriverName(String driverName) {
		javaDriverName = driverName;
	}

	public String getUserId() {
		return userId;
	}

	public void setUserId(String userId) {
		this.userId = userId;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	/**
	 * Writes the XSPEC document over the schema file.
	 */
	public void updateSchemaFile() throws IOException {
		// This overwrites the schema file. exportXML(PrintWriter) closes the writer.
		exportXML(FileManager.openTextOutputFile(schemaFile));
	}

	/**
	 * Returns the DATABASE entry of this database for a sources file: its URL, user and password
	 * (when a user id is set), driver class and XSPEC file.
	 */
	public String exportSourceXML() {
		StringBuffer buf = new StringBuffer(500);
		buf.append("\t<DATABASE>\n");
		buf.append("\t\t<URL>" + CommonMethods.exportString(urlJava) + "</URL>\n");
		// USER and PASSWORD are written together or not at all. With a user id set, PASSWORD is
		// written even when it is empty.
		if (userId != null && !userId.equals("")) {
			buf.append("\t\t<USER>" + CommonMethods.exportString(userId) + "</USER>\n");
			buf.append("\t\t<PASSWORD>" + CommonMethods.exportString(password) + "</PASSWORD>\n");
		}
		buf.append("\t\t<DRIVER>" + CommonMethods.exportString(javaDriverName) + "</DRIVER>\n");
		buf.append("\t\t<XSPEC>" + CommonMethods.exportString(schemaFile) + "</XSPEC>\n");
		buf.append("\t</DATABASE>\n");
		return buf.toString();
	}

	/**
	 * Returns the XSPEC document of this database: the header elements, then one TABLE element per
	 * table in name order.
	 */
	public String exportXML() {
		StringBuffer buf = new StringBuffer(20000);
		buf.append("<XSPEC>\n");
		buf.append(toXML());
		// Sorting the hash keys gives the same order on every export, whatever order the tables
		// were added in.
		ArrayList<String> keys = new ArrayList<String>(sourceTables.keySet());
		Collections.sort(keys);
		for (int i = 0; i < keys.size(); i++) {
			buf.append("    <TABLE>\n");
			buf.append(sourceTables.get(keys.get(i)).toXML());
			buf.append("    </TABLE>\n");
		}
		buf.append("</XSPEC>\n");
		return buf.toString();
	}

	/**
	 * Writes the XSPEC document to the writer, then closes it.
	 * 
	 * @throws IOException
	 *             if writing failed
	 */
	public void exportXML(PrintWriter out) throws IOException {
		out.print(exportXML());
		// PrintWriter never throws on write failures. checkError after close flushes and also
		// reports failures during the close itself.
		out.close();
		if (out.checkError())
			throw new IOException("Error writing XML schema file for database: " + databaseName);
	}

	/**
	 * Returns the header elements of the XSPEC document.
	 */
	public String toXML() {
		StringBuffer buf = new StringBuffer(1000);
		buf.append("    <databaseName>" + CommonMethods.exportString(databaseName) + "</databaseName>\n");
		buf.append("    <databaseSystemName>" + CommonMethods.exportString(systemDatabaseName) + "</databaseSystemName>\n");
		buf.append("    <databaseId>" + databaseId + "</databaseId>\n");
		buf.append("    <databaseProductName>" + CommonMethods.exportString(databaseProductName) + "</databaseProductName>\n");
		buf.append("    <databaseProductVersion>" + CommonMethods.exportString(databaseProductVersion) + "</databaseProductVersion>\n");
		buf.append("    <urlJDBC>" + CommonMethods.exportString(urlJDBC) + "</urlJDBC>\n");
		buf.append("    <driverName>" + CommonMethods.exportString(driverName) + "</driverName>\n");
		buf.append("    <delimitId>" + delimitChar + "</delimitId>\n");
		return buf.toString();
	}

	public String toString() {
		StringBuffer buf = new StringBuffer(1000);
		buf.append("Database: " + databaseName + " (" + systemDatabaseName + ")\n");
		buf.append("Product: " + databaseProductName + " " + databaseProductVersion + "  Id: " + databaseId + "\n");
		// This shows the connect URL, not the driver-reported one, and never the password.
		buf.append("URL: " + urlJava + "  Driver: " + javaDriverName + "\n");
		Iterator<SourceTable> it = sourceTables.values().iterator();
		while (it.hasNext())
			buf.append("  Table: " + it.next() + "\n");
		return buf.toString();
	}
}
