package unity.annotation;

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
public class SourceForeignKey extends SourceKey {

	protected String toTableName;

	public SourceForeignKey(SourceTable table) {
		super(null);
	}

	public SourceForeignKey(SourceTable table, ArrayList<SourceField> keyFields, ArrayList<String> toFieldNames, String keyName, String toTableName) {
		super(null);
	}

	public String getToTableName() {
		throw new UnsupportedOperationException();
	}

	public SourceTable getToSourceTable() {
		throw new UnsupportedOperationException();
	}

	public void setToSourceTable(SourceTable t) {
		throw new UnsupportedOperationException();
	}

	public void setToKey(SourceKey k) {
		throw new UnsupportedOperationException();
	}

	public ArrayList<String> getFieldNames() {
		throw new UnsupportedOperationException();
	}
}
