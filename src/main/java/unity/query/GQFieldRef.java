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
public class GQFieldRef implements Serializable {

	public GQFieldRef(GQTableRef table, String name, String localName, AnnotatedSourceField field) {
	}

	public GQTableRef getTable() {
		throw new UnsupportedOperationException();
	}

	public AnnotatedSourceField getField() {
		throw new UnsupportedOperationException();
	}

	public String getName() {
		throw new UnsupportedOperationException();
	}

	public String getLocalName() {
		throw new UnsupportedOperationException();
	}

	public Object getReference() {
		throw new UnsupportedOperationException();
	}
}
