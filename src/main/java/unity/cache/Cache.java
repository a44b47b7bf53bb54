package unity.cache;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

import unity.relational.Tuple;

/**
 * The query cache shared by all connections: results keyed by the SQL text. An entry expires a
 * fixed time after it was stored, and when the cache is full the least recently used entry is
 * dropped. All methods are synchronized, so concurrent statements may share the cache.
 */
public class Cache {

	private int expiryTime;

	private LinkedHashMap<String, CacheEntry> entries;

	/**
	 * Constructs an empty cache.
	 *
	 * @param maxSize the largest number of entries kept
	 * @param expiryTime how long an entry is valid, in milliseconds
	 */
	public Cache(final int maxSize, int expiryTime) {
		this.expiryTime = expiryTime;
		// The true flag keeps the map in access order, so get moves an entry to the end. The
		// eldest entry is therefore the least recently used one.
		entries = new LinkedHashMap<String, CacheEntry>(16, 0.75f, true) {
			private static final long serialVersionUID = 1L;

			protected boolean removeEldestEntry(Map.Entry<String, CacheEntry> eldest) {
				// This runs after each put and drops one entry once the size passes maxSize. With
				// maxSize 0 every new entry is dropped at once.
				return size() > maxSize;
			}
		};
	}

	/**
	 * Removes every entry.
	 */
	public synchronized void clear() {
		entries.clear();
	}

	/**
	 * Sets how long an entry is valid, in milliseconds. It applies to the entries already stored.
	 */
	public synchronized void setExpiryTime(int timeInMilliSeconds) {
		// A shorter expiry takes effect on the next get of each entry.
		expiryTime = timeInMilliSeconds;
	}

	/** Returns the entry for the SQL text, or null when there is none or it has expired. */
	public synchronized CacheEntry get(String sql) {
		// A lookup counts as an access even when the entry has expired.
		CacheEntry e = entries.get(sql);
		// Age is measured from when the entry was stored, so hits do not extend it. For an entry
		// stored at 1000 with an expiry of 500, a get at 1500 still returns it, and a get at 1501
		// removes it.
		if (e != null && System.currentTimeMillis() - e.getTimeStored() > expiryTime) {
			entries.remove(sql);
			return null;
		}
		return e;
	}

	/** Stores the query and its result tuples under the SQL text. */
	public synchronized void put(String sql, Object query, ArrayList<Tuple> tuples) {
		// Storing the same SQL again replaces the entry and restarts its age. The tuple list is
		// kept as given.
		entries.put(sql, new CacheEntry(query, tuples, System.currentTimeMillis()));
	}
}
