package unity.operators;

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
public class Projection extends Operator {

	public Projection(Operator in, Expression[] exprList, Relation outputRelation) {
	}

	public void init() throws IOException {
		throw new UnsupportedOperationException();
	}

	public Tuple next() throws IOException {
		throw new UnsupportedOperationException();
	}
}
