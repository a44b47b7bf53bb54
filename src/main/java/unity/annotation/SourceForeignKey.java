package unity.annotation;

import java.util.ArrayList;

/**
 * A foreign key: its fields reference the primary key of another table.
 */
public class SourceForeignKey extends SourceKey {

	protected String toTableName;		// name of the referenced table

	/**
	 * This list is used as given, not copied. The i-th name is the column referenced by the i-th
	 * key field.
	 */
	private ArrayList<String> fieldNames;	// referenced column names, in key order
	/**
	 * toSourceTable and toKey stay null until set. toXML writes only the referenced table's name.
	 */
	private SourceTable toSourceTable;
	private SourceKey toKey;

	public SourceForeignKey(SourceTable table) {
		this(table, new ArrayList<SourceField>(), new ArrayList<String>(), "", "");
	}

	/**
	 * Creates a foreign key of the table on the key fields, referencing the named columns of the
	 * named table.
	 */
	public SourceForeignKey(SourceTable table, ArrayList<SourceField> keyFields, ArrayList<String> toFieldNames, String keyName, String toTableName) {
		// The key type is always FOREIGN_KEY for this class.
		super(table, keyFields, FOREIGN_KEY, keyName);
		fieldNames = toFieldNames;
		this.toTableName = toTableName;
	}

	public String getToTableName() {
		return toTableName;
	}

	/**
	 * Returns the referenced column names.
	 */
	public ArrayList<String> getFieldNames() {
		return fieldNames;
	}

	public SourceTable getToSourceTable() {
		return toSourceTable;
	}

	public void setToSourceTable(SourceTable t) {
		toSourceTable = t;
	}

	public void setToKey(SourceKey k) {
		toKey = k;
	}

	/**
	 * Returns the key elements plus the name of the referenced table.
	 */
	public String toXML() {
		return super.toXML() + "        <toTableName>" + CommonMethods.exportString(toTableName) + "</toTableName>\n";
	}

	public String toString() {
		return super.toString() + " -> " + toTableName;
	}
}
