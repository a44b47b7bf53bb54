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
public class GlobalQuery implements Serializable {

	public ArrayList<SubQuery> getSubQueries() {
		throw new UnsupportedOperationException();
	}

	public LQTree getLogicalQueryTree() {
		throw new UnsupportedOperationException();
	}

	public void setLocalQueries(ArrayList<LocalQuery> lqs) {
		throw new UnsupportedOperationException();
	}

	public boolean getLocalProcessing() {
		throw new UnsupportedOperationException();
	}

	public void setLocalProcessing(boolean b) {
		throw new UnsupportedOperationException();
	}

	public ArrayList<LQNode> getLocalQueryRootNodes() {
		throw new UnsupportedOperationException();
	}

	public Operator getExecutionTree() {
		throw new UnsupportedOperationException();
	}

	public void setExecutionTree(Operator op) {
		throw new UnsupportedOperationException();
	}

	public int getUniqueExprNum() {
		throw new UnsupportedOperationException();
	}

	public UnityConnection getConnection() {
		throw new UnsupportedOperationException();
	}

	public void setConnection(UnityConnection c) {
		throw new UnsupportedOperationException();
	}

	public void setQueryString(String sql) {
		throw new UnsupportedOperationException();
	}

	public ArrayList<LocalQuery> getLocalQueries() {
		throw new UnsupportedOperationException();
	}

	public String getQueryString() {
		throw new UnsupportedOperationException();
	}
}
