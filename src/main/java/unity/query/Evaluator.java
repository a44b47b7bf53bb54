package unity.query;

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
public class Evaluator {

	public Evaluator(GlobalQuery gq) {
	}

	public Evaluator(GlobalUpdate gu) {
	}

	public UnityResultSet execute(UnityConnection conn, int resultSetType, int resultSetConcurrency, int start, int count) throws SQLException {
		throw new UnsupportedOperationException();
	}

	public int executeUpdate(UnityConnection conn, UnityStatement stmt) throws SQLException {
		throw new UnsupportedOperationException();
	}
}
