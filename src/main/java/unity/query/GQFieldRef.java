package unity.query;

import java.io.Serializable;

import unity.annotation.AnnotatedSourceField;

/**
 * A reference from a query to one column of one table reference. The parser creates a single
 * object per (table reference, column) and reuses it for every use of the column, since operators
 * find attributes by the identity of this object.
 */
public class GQFieldRef implements Serializable {
	private static final long serialVersionUID = 1L;

	/**
	 * Null for generated fields.
	 */
	private GQTableRef table;

	/** The column name. */
	private String name;

	/** The column as written in SQL sent to the source, qualified by its table reference. */
	private String localName;

	private AnnotatedSourceField field;

	/** What the field stands for when it is not a plain column, e.g. an expression node. */
	private Object reference;

	/**
	 * @param table the table reference, null for generated fields
	 * @param name the column name
	 * @param localName the qualified name written in source SQL
	 * @param field the source column, null for generated fields
	 */
	public GQFieldRef(GQTableRef table, String name, String localName, AnnotatedSourceField field) {
		// equals is not overridden, so two objects for the same column are distinct to contains
		// and to the operators.
		this.table = table;
		this.name = name;
		this.localName = localName;
		this.field = field;
	}

	public GQTableRef getTable() {
		return table;
	}

	public AnnotatedSourceField getField() {
		return field;
	}

	public String getName() {
		return name;
	}

	public String getLocalName() {
		return localName;
	}

	public Object getReference() {
		return reference;
	}

	public void setReference(Object reference) {
		this.reference = reference;
	}

	/**
	 * Gives the qualified source name, not the column name.
	 */
	public String toString() {
		return localName;
	}
}
