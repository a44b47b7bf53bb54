package unity.relational;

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
public class Tuple implements Serializable {

	protected Relation relation;

	protected Object[] values;

	public Tuple() {
	}

	public Tuple(Relation r) {
	}

	public Tuple(Object[] vals, Relation r) {
	}

	public Tuple(Tuple t) {
	}

	public Tuple(Tuple left, Tuple right, Relation r) {
	}

	public Object getObject(int i) {
		throw new UnsupportedOperationException();
	}

	public int getInt(int i) {
		throw new UnsupportedOperationException();
	}

	public long getLong(int i) {
		throw new UnsupportedOperationException();
	}

	public String getString(int i) {
		throw new UnsupportedOperationException();
	}

	public boolean isNull(int i) {
		throw new UnsupportedOperationException();
	}

	public Object[] getValues() {
		throw new UnsupportedOperationException();
	}

	public void setValue(int i, Object o) {
		throw new UnsupportedOperationException();
	}

	public boolean read(BufferedInputStream in) throws IOException {
		throw new UnsupportedOperationException();
	}

	public void write(BufferedOutputStream out) throws IOException {
		throw new UnsupportedOperationException();
	}
}
