package unity.mapping;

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
import org.w3c.dom.Node;

/**
 * Placeholder: filled by a later issue.
 */
public class FunctionParam {

	public FunctionParam() {
	}

	public void importXML(Node n) {
		throw new UnsupportedOperationException();
	}
}
