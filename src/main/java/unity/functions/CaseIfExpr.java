package unity.functions;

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
public class CaseIfExpr extends Expression {

	public CaseIfExpr(ArrayList<SelectionPredicate> cases, ArrayList<Expression> values, Expression elseExpr) {
	}

	public Object evaluate(Tuple t) {
		throw new UnsupportedOperationException();
	}
}
