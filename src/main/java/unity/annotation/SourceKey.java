package unity.annotation;

import java.util.ArrayList;

/**
 * A key of a source table: its name, type and fields, in key column order.
 */
public class SourceKey {

	/** Key type of a primary key. */
	public static final int PRIMARY_KEY = 1;

	/** Key type of a foreign key. */
	public static final int FOREIGN_KEY = 2;

	protected String keyName;

	protected int keyType;

	/**
	 * The list is used as given and returned by getFields, so outside changes show up here.
	 */
	protected ArrayList<SourceField> key;

	private SourceTable table;

	/**
	 * Creates an empty, unnamed key of the table (which may be null).
	 */
	public SourceKey(SourceTable table) {
		// Type 0 is neither PRIMARY_KEY nor FOREIGN_KEY.
		this(table, new ArrayList<SourceField>(), 0, "");
	}

	public SourceKey(ArrayList<SourceField> newKey, int type, String name) {
		this(null, newKey, type, name);
	}

	public SourceKey(SourceTable table, ArrayList<SourceField> newKey, int type, String name) {
		this.table = table;
		key = newKey;
		keyType = type;
		keyName = name;
	}

	public String getName() {
		return keyName;
	}

	/**
	 * Returns the field list itself.
	 */
	public ArrayList<SourceField> getFields() {
		return key;
	}

	public boolean containsField(SourceField f) {
		// SourceField does not override equals, so this tests for the same object, not the same
		// column name.
		return key.contains(f);
	}

	public SourceTable getTable() {
		return table;
	}

	public void setTable(SourceTable table) {
		this.table = table;
	}

	/**
	 * toXML leaves out the key type, so callers that need it append this themselves.
	 */
	public String keyTypeToXML() {
		return "        <keyType>" + keyType + "</keyType>\n";
	}

	/**
	 * Returns the key name and the FIELDS element with the column names. Missing fields are
	 * skipped.
	 */
	public String toXML() {
		StringBuffer buf = new StringBuffer(500);
		buf.append("        <keyName>" + CommonMethods.exportString(keyName) + "</keyName>\n");
		buf.append("        <FIELDS>\n");
		for (int i = 0; i < key.size(); i++) {
			// Null entries are skipped here, while toString shows them as "?".
			if (key.get(i) != null)
				buf.append("          <fieldName>" + CommonMethods.exportString(key.get(i).getColumnName()) + "</fieldName>\n");
		}
		buf.append("        </FIELDS>\n");
		return buf.toString();
	}

	public String toString() {
		StringBuffer buf = new StringBuffer(100);
		buf.append(keyName + " (");
		for (int i = 0; i < key.size(); i++) {
			if (i > 0)
				buf.append(", ");
			buf.append(key.get(i) == null ? "?" : key.get(i).getColumnName());
		}
		buf.append(")");
		return buf.toString();
	}
}
