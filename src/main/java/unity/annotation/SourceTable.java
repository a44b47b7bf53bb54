package unity.annotation;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;

import unity.util.StringFunc;

/**
 * A table of a source database with its fields, keys and joins. Fields are kept under the
 * identifier hash key of their column name.
 */
public class SourceTable {

	protected String catalogName;

	protected String schemaName;

	protected String tableName;

	protected int numTuples;		// number of rows

	private String comment;
	private SourceDatabase parentDatabase;
	/**
	 * This map must stay keyed by StringFunc.identifierHashKey of the column name, or getField and
	 * removeField miss.
	 */
	private HashMap<String, SourceField> sourceFields = new LinkedHashMap<String, SourceField>();
	private SourceKey primaryKey;
	private ArrayList<SourceKey> candidateKeys = new ArrayList<SourceKey>();
	private ArrayList<SourceForeignKey> foreignKeys = new ArrayList<SourceForeignKey>();
	private ArrayList<SourceJoin> joins = new ArrayList<SourceJoin>();

	public SourceTable() {
		this("", "", "", "", null, null);
	}

	/**
	 * Creates a table. The field map is used as given (it must be keyed by identifier hash key);
	 * the primary key, if any, is attached to this table.
	 */
	public SourceTable(String catName, String schName, String tblName, String comment, HashMap<String, SourceField> fields, SourceKey pkey) {
		catalogName = catName;
		schemaName = schName;
		tableName = tblName;
		this.comment = comment;
		// A null map keeps the empty default, so sourceFields is never null after construction.
		if (fields != null)
			sourceFields = fields;
		primaryKey = pkey;
		// Only the constructor attaches the key to this table. setPrimaryKey does not call
		// setTable.
		if (pkey != null)
			pkey.setTable(this);
	}

	public String getTableName() {
		return tableName;
	}

	public String getSchemaName() {
		return schemaName;
	}

	public int getNumTuples() {
		return numTuples;
	}

	public void setNumTuples(int n) {
		numTuples = n;
	}

	public SourceDatabase getParentDatabase() {
		return parentDatabase;
	}

	public void setParentDatabase(SourceDatabase db) {
		parentDatabase = db;
	}

	public SourceKey getPrimaryKey() {
		return primaryKey;
	}

	public void setPrimaryKey(SourceKey key) {
		primaryKey = key;
	}

	/**
	 * Returns the list itself.
	 */
	public ArrayList<SourceKey> getCandidateKeys() {
		return candidateKeys;
	}

	/**
	 * Returns true if the fields are exactly the fields of the primary key.
	 */
	public boolean isPrimaryKey(ArrayList<SourceField> fields) {
		// A primary key with no fields never matches, not even an empty list.
		if (primaryKey == null || primaryKey.getFields().size() == 0 || primaryKey.getFields().size() != fields.size())
			return false;
		// Order does not matter: each given field must be in the primary key, found by identity,
		// and the counts must agree.
		for (int i = 0; i < fields.size(); i++) {
			if (!primaryKey.containsField(fields.get(i)))
				return false;
		}
		return true;
	}

	/**
	 * Returns the list itself.
	 */
	public ArrayList<SourceForeignKey> getForeignKeys() {
		return foreignKeys;
	}

	public void setForeignKeys(ArrayList<SourceForeignKey> fkeys) {
		foreignKeys = fkeys;
	}

	public void addForeignKey(SourceForeignKey fkey) {
		foreignKeys.add(fkey);
	}

	/**
	 * Returns the list itself.
	 */
	public ArrayList<SourceJoin> getJoins() {
		return joins;
	}

	public void addJoin(SourceJoin join) {
		joins.add(join);
	}

	/**
	 * Removes the joins built on the foreign key: those that start or end at it, or that name it as
	 * their from key.
	 */
	public void removeJoins(SourceForeignKey fkey) {
		Iterator<SourceJoin> it = joins.iterator();
		while (it.hasNext()) {
			SourceJoin j = it.next();
			// Keys are compared by identity. Joins read from XML hold only stored names, so they
			// are matched by the from-key name as well. A null or empty key name never matches by
			// name.
			if (j.getFromKey() == fkey || j.getToKey() == fkey
					|| (fkey.getName() != null && !fkey.getName().equals("") && fkey.getName().equals(j.getFromKeyName())))
				it.remove();
		}
	}

	/**
	 * Returns the field map itself, keyed by identifier hash key.
	 */
	public HashMap<String, SourceField> getSourceFields() {
		return sourceFields;
	}

	/**
	 * Returns the field with the column name, or null. Regular names match in any case.
	 */
	public SourceField getField(String name) {
		return sourceFields.get(StringFunc.identifierHashKey(name));
	}

	public void addField(SourceField field) {
		sourceFields.put(StringFunc.identifierHashKey(field.getColumnName()), field);
	}

	public void removeField(String name) {
		sourceFields.remove(StringFunc.identifierHashKey(name));
	}

	/**
	 * Iterates over the fields in ordinal position order.
	 */
	public Iterator<SourceField> fieldIterator() {
		// Sorting a copy leaves the map's order untouched.
		ArrayList<SourceField> list = new ArrayList<SourceField>(sourceFields.values());
		// Collections.sort is stable, so fields with the same ordinal position keep their map
		// order.
		Collections.sort(list, new Comparator<SourceField>() {
			public int compare(SourceField a, SourceField b) {
				// Integer.compare avoids the overflow that subtracting two positions could cause.
				return Integer.compare(a.getOrdinalPosition(), b.getOrdinalPosition());
			}
		});
		return list.iterator();
	}

	/**
	 * Returns the table name, prefixed by its schema when there is one, delimited for the source.
	 */
	public String getSQLTableNameWithSchema() {
		return qualify(getSourceDelimitChar(), false);
	}

	/**
	 * Returns catalog, schema and table name, as far as known, delimited for the source.
	 */
	public String getFullSQLTableName() {
		return qualify(getSourceDelimitChar(), true);
	}

	/**
	 * Returns the table name in Unity form (only names that need it are delimited with '"').
	 */
	public String getUnitySQLTableName() {
		return StringFunc.delimitName(tableName, '"');
	}

	public String getUnitySQLTableNameWithSchema() {
		return qualify('"', false);
	}

	public String getUnityFullSQLTableName() {
		return qualify('"', true);
	}

	/**
	 * Returns the source's delimiter, or '"' while the table has no database.
	 */
	char getSourceDelimitChar() {
		if (parentDatabase == null)
			return '"';
		return parentDatabase.getDelimitChar();
	}

	/**
	 * Joins the non-empty name parts with dots, each delimited with c where needed.
	 */
	private String qualify(char c, boolean withCatalog) {
		StringBuffer buf = new StringBuffer(100);
		// The catalog is added only for the full form. Null or empty parts are dropped along with
		// their dot, so a table with no catalog or schema gives just its delimited name.
		if (withCatalog && catalogName != null && !catalogName.equals(""))
			buf.append(StringFunc.delimitName(catalogName, c) + ".");
		if (schemaName != null && !schemaName.equals(""))
			buf.append(StringFunc.delimitName(schemaName, c) + ".");
		buf.append(StringFunc.delimitName(tableName, c));
		return buf.toString();
	}

	/**
	 * Returns the table's inner XSPEC elements: the header, then its fields in ordinal order, its
	 * primary key, foreign keys and joins.
	 */
	public String toXML() {
		StringBuffer buf = new StringBuffer(5000);
		buf.append("        <tableName>" + CommonMethods.exportString(tableName) + "</tableName>\n");
		buf.append("        <schemaName>" + CommonMethods.exportString(schemaName) + "</schemaName>\n");
		buf.append("        <catalogName>" + CommonMethods.exportString(catalogName) + "</catalogName>\n");
		buf.append("        <numTuples>" + numTuples + "</numTuples>\n");
		Iterator<SourceField> it = fieldIterator();
		while (it.hasNext()) {
			buf.append("      <FIELD>\n");
			buf.append(it.next().toXML());
			buf.append("      </FIELD>\n");
		}
		if (primaryKey != null) {
			buf.append("      <PRIMARYKEY>\n");
			buf.append(primaryKey.toXML());
			buf.append("      </PRIMARYKEY>\n");
		}
		for (int i = 0; i < foreignKeys.size(); i++) {
			buf.append("      <FOREIGNKEY>\n");
			buf.append(foreignKeys.get(i).toXML());
			buf.append("      </FOREIGNKEY>\n");
		}
		for (int i = 0; i < joins.size(); i++) {
			buf.append("      <JOIN>\n");
			buf.append(joins.get(i).toXML());
			buf.append("\n      </JOIN>\n");
		}
		return buf.toString();
	}

	public String toString() {
		// This uses the source's delimiter and includes the schema, not the catalog.
		return getSQLTableNameWithSchema();
	}
}
