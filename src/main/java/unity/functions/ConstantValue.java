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
public class ConstantValue extends Expression {

	public ConstantValue(Object value) {
	}

	public void changeType(int newType) {
		throw new UnsupportedOperationException();
	}

	public Object evaluate(Tuple t) {
		throw new UnsupportedOperationException();
	}
}
