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
public class SourceJoin {

	protected String joinName;

	protected String fromKeyName;

	protected String toTableName;

	protected String fromTableName;

	protected String toKeyName;

	public SourceJoin(SourceKey from, SourceKey to, String joinName) {
	}

	public String getFromKeyName() {
		throw new UnsupportedOperationException();
	}

	public String getFromTableName() {
		throw new UnsupportedOperationException();
	}

	public String getToKeyName() {
		throw new UnsupportedOperationException();
	}

	public String getToTableName() {
		throw new UnsupportedOperationException();
	}

	public void setFromKey(SourceKey k) {
		throw new UnsupportedOperationException();
	}

	public void setToKey(SourceKey k) {
		throw new UnsupportedOperationException();
	}

	public void setReverseJoin(SourceJoin j) {
		throw new UnsupportedOperationException();
	}

	public String toXML() {
		throw new UnsupportedOperationException();
	}
}
