package unity.annotation;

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

/**
 * Placeholder: filled by a later issue.
 */
public class SourceDatabase implements Serializable {

	protected String databaseName;

	protected String systemDatabaseName;

	protected int databaseId;

	protected String databaseProductName;

	protected String databaseProductVersion;

	protected String urlJDBC;

	protected String driverName;

	protected char delimitChar;

	public SourceDatabase(String unityDBName, String systemDBName, String productName, String version, String url, String driver, char delimitChar) {
	}

	public String getDatabaseName() {
		throw new UnsupportedOperationException();
	}

	public void setDatabaseName(String name) {
		throw new UnsupportedOperationException();
	}

	public int getDatabaseId() {
		throw new UnsupportedOperationException();
	}

	public void setDatabaseId(int id) {
		throw new UnsupportedOperationException();
	}

	public String getDatabaseProductName() {
		throw new UnsupportedOperationException();
	}

	public String getDatabaseProductVersion() {
		throw new UnsupportedOperationException();
	}

	public char getDelimitChar() {
		throw new UnsupportedOperationException();
	}

	public HashMap<String,SourceTable> getSourceTables() {
		throw new UnsupportedOperationException();
	}

	public void setSourceTables(HashMap<String,SourceTable> tables) {
		throw new UnsupportedOperationException();
	}

	public SourceTable getTable(String tableName) {
		throw new UnsupportedOperationException();
	}

	public void addTable(SourceTable table) {
		throw new UnsupportedOperationException();
	}

	public void removeTable(String tableName) {
		throw new UnsupportedOperationException();
	}

	public void setSchemaFile(String fileName) {
		throw new UnsupportedOperationException();
	}

	public void setURLJava(String url) {
		throw new UnsupportedOperationException();
	}

	public void setURLJDBC(String url) {
		throw new UnsupportedOperationException();
	}

	public void setJavaDriverName(String driverName) {
		throw new UnsupportedOperationException();
	}

	public void setUserId(String userId) {
		throw new UnsupportedOperationException();
	}

	public void setPassword(String password) {
		throw new UnsupportedOperationException();
	}

	public void updateSchemaFile() throws IOException {
		throw new UnsupportedOperationException();
	}

	public String exportSourceXML() {
		throw new UnsupportedOperationException();
	}

	public String exportXML() {
		throw new UnsupportedOperationException();
	}

	public void exportXML(PrintWriter out) {
		throw new UnsupportedOperationException();
	}

	public String toXML() {
		throw new UnsupportedOperationException();
	}
}
