package unity.query;

import java.io.Serializable;
import java.util.ArrayList;

import unity.annotation.AnnotatedSourceTable;

/**
 * A reference from a query to one FROM item: a source table or a sub-query, with its alias. It
 * collects the field references used from it, holds the logical node that produces its rows and,
 * during cost optimization, its position and hypergraph node.
 */
public class GQTableRef implements Serializable {
	private static final long serialVersionUID = 1L;

	/** The source table, null for a sub-query in FROM. */
	private AnnotatedSourceTable table;

	private GQDatabaseRef parentDB;

	private String name;

	private String aliasName;

	/**
	 * Live list, returned as is by getFieldRefs. Duplicates are skipped by identity only.
	 */
	private ArrayList<GQFieldRef> fieldRefs = new ArrayList<GQFieldRef>();

	private LQNode node;

	/**
	 * 0 until setPosition is called.
	 */
	private int position;

	/**
	 * Transient, so it is null after deserialization. It is set only during cost optimization.
	 */
	private transient HGNode hgNode;

	/**
	 * @param table the source table, or null for a sub-query
	 * @param parentDB the database of the table
	 * @param name the table name (for a sub-query its alias)
	 * @param aliasName the alias, or null when none was given
	 */
	public GQTableRef(AnnotatedSourceTable table, GQDatabaseRef parentDB, String name, String aliasName) {
		this.table = table;
		this.parentDB = parentDB;
		this.name = name;
		this.aliasName = aliasName;
	}

	public AnnotatedSourceTable getTable() {
		return table;
	}

	public GQDatabaseRef getParentDB() {
		return parentDB;
	}

	public String getName() {
		return name;
	}

	public String getAliasName() {
		return aliasName;
	}

	/**
	 * The FROM item written in source SQL: the table name with its schema, followed by the alias.
	 */
	public String getLocalName() {
		// A sub-query has no source table, so only its alias is written.
		if (table == null)
			return aliasName;
		String st = table.getSQLTableNameWithSchema();
		// With an alias, the alias follows the schema-qualified table name, separated by a space.
		if (aliasName != null)
			st = st + " " + aliasName;
		return st;
	}

	/**
	 * The qualifier of this reference's columns in source SQL: the alias, or else the table name.
	 */
	public String getLocalFieldName() {
		// For a sub-query this is the alias, which is null when none was given.
		if (aliasName != null || table == null)
			return aliasName;
		return table.getSQLTableNameWithSchema();
	}

	/**
	 * The name the query refers to this item by: the alias, or else the table name.
	 */
	public String getReferenceName() {
		// For a sub-query the name is the alias already, so both branches agree.
		if (aliasName != null)
			return aliasName;
		return name;
	}

	public ArrayList<GQFieldRef> getFieldRefs() {
		return fieldRefs;
	}

	public void addFieldRef(GQFieldRef fref) {
		if (!fieldRefs.contains(fref))
			fieldRefs.add(fref);
	}

	/**
	 * The logical node producing this item's rows: the projection above the table, or the
	 * sub-query node.
	 */
	public LQNode getNode() {
		return node;
	}

	public void setNode(LQNode node) {
		this.node = node;
	}

	public HGNode getHGNode() {
		return hgNode;
	}

	public void setHGNode(HGNode hgNode) {
		this.hgNode = hgNode;
	}

	public int getPosition() {
		return position;
	}

	public void setPosition(int p) {
		position = p;
	}

	public String toString() {
		return getReferenceName();
	}
}
