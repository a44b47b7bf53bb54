package unity.annotation;

/**
 * A join between two keys, usually a primary key and a foreign key that references it. The
 * names are stored for joins read from XML; for joins built from keys they come from the keys.
 */
public class SourceJoin {

	protected String joinName;

	protected String fromKeyName;

	protected String toTableName;

	protected String fromTableName;

	protected String toKeyName;

	private SourceKey fromKey;
	private SourceKey toKey;
	/**
	 * This is only set through setReverseJoin. Nothing shown here reads it.
	 */
	private SourceJoin reverseJoin;	// the same join in the other direction

	public SourceJoin(SourceKey from, SourceKey to, String joinName) {
		fromKey = from;
		toKey = to;
		this.joinName = joinName;
		// The stored names start empty, so every getter falls back to the keys' names.
		fromKeyName = "";
		toTableName = "";
		fromTableName = "";
		toKeyName = "";
	}

	/**
	 * Returns the stored name, or "from table->to table".
	 */
	public String getJoinName() {
		if (joinName != null && !joinName.equals(""))
			return joinName;
		// Without both keys the fallback name is "", even if a stored from or to table name
		// exists.
		if (fromKey == null || toKey == null)
			return "";
		return getFromTableName() + "->" + getToTableName();
	}

	/**
	 * Returns the stored name, or the name of the from key.
	 */
	public String getFromKeyName() {
		return nameOf(fromKeyName, fromKey, false);
	}

	/**
	 * Returns the stored name, or the name of the from key's table.
	 */
	public String getFromTableName() {
		return nameOf(fromTableName, fromKey, true);
	}

	/**
	 * Returns the stored name, or the name of the to key.
	 */
	public String getToKeyName() {
		return nameOf(toKeyName, toKey, false);
	}

	/**
	 * Returns the stored name, or the name of the to key's table.
	 */
	public String getToTableName() {
		return nameOf(toTableName, toKey, true);
	}

	/**
	 * Returns the stored name when there is one, otherwise the name of the key or of its table,
	 * or "" when that is unknown.
	 */
	private static String nameOf(String stored, SourceKey k, boolean table) {
		if (stored != null && !stored.equals(""))
			return stored;
		String name = null;
		// The table flag selects between the key's name and its table's name. A null key, table or
		// name gives "".
		if (k != null && !table)
			name = k.getName();
		else if (k != null && k.getTable() != null)
			name = k.getTable().getTableName();
		return name == null ? "" : name;
	}

	public SourceKey getFromKey() {
		return fromKey;
	}

	public void setFromKey(SourceKey k) {
		fromKey = k;
	}

	public SourceKey getToKey() {
		return toKey;
	}

	public void setToKey(SourceKey k) {
		toKey = k;
	}

	public void setReverseJoin(SourceJoin j) {
		reverseJoin = j;
	}

	/**
	 * Returns the join's inner XSPEC elements.
	 */
	public String toXML() {
		StringBuffer buf = new StringBuffer(500);
		// The getters are written, not the stored fields, so a join built from keys serializes
		// with its keys' current names.
		buf.append("        <joinName>" + CommonMethods.exportString(getJoinName()) + "</joinName>\n");
		buf.append("        <fromTableName>" + CommonMethods.exportString(getFromTableName()) + "</fromTableName>\n");
		buf.append("        <fromKeyName>" + CommonMethods.exportString(getFromKeyName()) + "</fromKeyName>\n");
		buf.append("        <toTableName>" + CommonMethods.exportString(getToTableName()) + "</toTableName>\n");
		buf.append("        <toKeyName>" + CommonMethods.exportString(getToKeyName()) + "</toKeyName>\n");
		return buf.toString();
	}

	public String toString() {
		return getJoinName();
	}
}
