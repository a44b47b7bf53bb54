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
public abstract class Expression implements Serializable {

	public Expression() {
	}

	protected ArrayList<Expression> children;

	protected int returnType;

	public abstract Object evaluate(Tuple t);

	public int getReturnType() {
		throw new UnsupportedOperationException();
	}

	public void setReturnType(int t) {
		throw new UnsupportedOperationException();
	}

	public int[] getExprLocs() {
		throw new UnsupportedOperationException();
	}

	protected ArrayList<Integer> getAttributeIndexReferences(Expression e) {
		throw new UnsupportedOperationException();
	}

	public String toString(Relation r) {
		throw new UnsupportedOperationException();
	}

	public String toString(Relation r, Attribute outputAttribute) {
		throw new UnsupportedOperationException();
	}
}
