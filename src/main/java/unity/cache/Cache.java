package unity.cache;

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
public class Cache {

	public Cache(int maxSize, int expiryTime) {
	}

	public void clear() {
		throw new UnsupportedOperationException();
	}

	public void setExpiryTime(int timeInMilliSeconds) {
		throw new UnsupportedOperationException();
	}

	/** Returns the entry for the SQL text, or null when there is none or it has expired. */
	public CacheEntry get(String sql) {
		throw new UnsupportedOperationException();
	}

	/** Stores the query and its result tuples under the SQL text. */
	public void put(String sql, Object query, ArrayList<Tuple> tuples) {
		throw new UnsupportedOperationException();
	}
}
