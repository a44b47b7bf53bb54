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
public class GQTableRef implements Serializable {

	public AnnotatedSourceTable getTable() {
		throw new UnsupportedOperationException();
	}

	public GQDatabaseRef getParentDB() {
		throw new UnsupportedOperationException();
	}

	public String getName() {
		throw new UnsupportedOperationException();
	}

	public String getLocalName() {
		throw new UnsupportedOperationException();
	}

	public String getAliasName() {
		throw new UnsupportedOperationException();
	}

	public String getReferenceName() {
		throw new UnsupportedOperationException();
	}

	public String getLocalFieldName() {
		throw new UnsupportedOperationException();
	}

	public ArrayList<GQFieldRef> getFieldRefs() {
		throw new UnsupportedOperationException();
	}

	public HGNode getHGNode() {
		throw new UnsupportedOperationException();
	}

	public int getPosition() {
		throw new UnsupportedOperationException();
	}

	public void setPosition(int p) {
		throw new UnsupportedOperationException();
	}

	public LQNode getNode() {
		throw new UnsupportedOperationException();
	}
}
