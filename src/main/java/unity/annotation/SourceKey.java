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
public class SourceKey {

	protected ArrayList<SourceField> key;

	protected String keyName;

	protected int keyType;

	public SourceKey(SourceTable table) {
	}

	public SourceKey(ArrayList<SourceField> newKey, int type, String name) {
	}

	public SourceKey(SourceTable table, ArrayList<SourceField> newKey, int type, String name) {
	}

	public String getName() {
		throw new UnsupportedOperationException();
	}

	public ArrayList<SourceField> getFields() {
		throw new UnsupportedOperationException();
	}

	public boolean containsField(SourceField f) {
		throw new UnsupportedOperationException();
	}

	public void setTable(SourceTable table) {
		throw new UnsupportedOperationException();
	}

	public String keyTypeToXML() {
		throw new UnsupportedOperationException();
	}

	public String toXML() {
		throw new UnsupportedOperationException();
	}
}
