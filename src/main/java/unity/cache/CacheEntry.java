package unity.cache;

import java.util.ArrayList;

import unity.relational.Tuple;

/**
 * A cached query result: the executed query (a GlobalQuery, which gives the result's metadata),
 * its result tuples, and the time it was stored.
 */
public class CacheEntry {

	/**
	 * This is held as Object, so callers cast it to the query type.
	 */
	private Object query;

	private ArrayList<Tuple> tuples;

	/**
	 * Milliseconds from System.currentTimeMillis, compared against the cache's expiry time.
	 */
	private long timeStored;

	/**
	 * The constructor is package-private, so only code in this package creates entries.
	 */
	CacheEntry(Object query, ArrayList<Tuple> tuples, long timeStored) {
		this.query = query;
		this.tuples = tuples;
		this.timeStored = timeStored;
	}

	public Object getQuery() {
		return query;
	}

	public ArrayList<Tuple> getTuples() {
		return tuples;
	}

	long getTimeStored() {
		return timeStored;
	}
}
