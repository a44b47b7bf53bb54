package unity.parser;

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
public class GlobalParser {

	public GlobalParser(boolean localExecution) {
	}

	public GlobalQuery parse(String sql, GlobalSchema schema) throws SQLException {
		throw new UnsupportedOperationException();
	}

	public GlobalUpdate parseUpdate(String sql, GlobalSchema schema) throws SQLException {
		throw new UnsupportedOperationException();
	}
}
