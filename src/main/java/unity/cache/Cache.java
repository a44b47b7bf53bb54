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
}
