package unity.predicates;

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
public class SelectionExprPredicate extends SelectionPredicate {

	public SelectionExprPredicate(Expression left, Expression right, Predicate p) {
	}

	public boolean evaluate(Tuple t) throws SQLException {
		throw new UnsupportedOperationException();
	}

	public String toString(Relation r) {
		throw new UnsupportedOperationException();
	}
}
