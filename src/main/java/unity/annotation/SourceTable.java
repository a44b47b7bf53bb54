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
public class SourceTable {

	protected String catalogName;

	protected String schemaName;

	protected String tableName;

	protected int numTuples;

	public SourceTable() {
	}

	public SourceTable(String catName, String schName, String tblName, String comment, HashMap<String,SourceField> fields, SourceKey pkey) {
	}

	public String getTableName() {
		throw new UnsupportedOperationException();
	}

	public String getSchemaName() {
		throw new UnsupportedOperationException();
	}

	public int getNumTuples() {
		throw new UnsupportedOperationException();
	}

	public void setNumTuples(int n) {
		throw new UnsupportedOperationException();
	}

	public SourceDatabase getParentDatabase() {
		throw new UnsupportedOperationException();
	}

	public void setParentDatabase(SourceDatabase db) {
		throw new UnsupportedOperationException();
	}

	public SourceKey getPrimaryKey() {
		throw new UnsupportedOperationException();
	}

	public void setPrimaryKey(SourceKey key) {
		throw new UnsupportedOperationException();
	}

	public ArrayList<SourceKey> getCandidateKeys() {
		throw new UnsupportedOperationException();
	}

	public boolean isPrimaryKey(ArrayList<SourceField> fields) {
		throw new UnsupportedOperationException();
	}

	public ArrayList<SourceForeignKey> getForeignKeys() {
		throw new UnsupportedOperationException();
	}

	public void setForeignKeys(ArrayList<SourceForeignKey> fkeys) {
		throw new UnsupportedOperationException();
	}

	public void addForeignKey(SourceForeignKey fkey) {
		throw new UnsupportedOperationException();
	}

	public ArrayList<SourceJoin> getJoins() {
		throw new UnsupportedOperationException();
	}

	public void addJoin(SourceJoin join) {
		throw new UnsupportedOperationException();
	}

	public void removeJoins(SourceForeignKey fkey) {
		throw new UnsupportedOperationException();
	}

	public HashMap<String,SourceField> getSourceFields() {
		throw new UnsupportedOperationException();
	}

	public SourceField getField(String name) {
		throw new UnsupportedOperationException();
	}

	public void addField(SourceField field) {
		throw new UnsupportedOperationException();
	}

	public void removeField(String name) {
		throw new UnsupportedOperationException();
	}

	public Iterator<SourceField> fieldIterator() {
		throw new UnsupportedOperationException();
	}

	public String getSQLTableNameWithSchema() {
		throw new UnsupportedOperationException();
	}

	public String getFullSQLTableName() {
		throw new UnsupportedOperationException();
	}

	public String getUnitySQLTableName() {
		throw new UnsupportedOperationException();
	}

	public String getUnitySQLTableNameWithSchema() {
		throw new UnsupportedOperationException();
	}

	public String getUnityFullSQLTableName() {
		throw new UnsupportedOperationException();
	}

	public String toXML() {
		throw new UnsupportedOperationException();
	}
}
