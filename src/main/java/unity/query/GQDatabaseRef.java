package unity.query;

import java.io.Serializable;

import unity.annotation.AnnotatedSourceDatabase;

/**
 * A reference from a query to one source database. The parser creates one object per database
 * used in a subquery; nodes are labelled with these objects and compared by identity.
 */
public class GQDatabaseRef implements Serializable {
	private static final long serialVersionUID = 1L;

	/** The pseudo-database for everything executed by the driver itself rather than by a source. */
	public static final GQDatabaseRef PELVELIN_DBREF = new GQDatabaseRef("PelveLin", null);

	private String name;

	private AnnotatedSourceDatabase database;

	/**
	 * @param name the database name used in the query
	 * @param database the source database, null for the driver's own pseudo-database
	 */
	public GQDatabaseRef(String name, AnnotatedSourceDatabase database) {
		this.name = name;
		this.database = database;
	}

	/**
	 * Null for the pseudo-database.
	 */
	public AnnotatedSourceDatabase getDatabase() {
		return database;
	}

	public String getName() {
		return name;
	}

	public String toString() {
		return name;
	}
}
