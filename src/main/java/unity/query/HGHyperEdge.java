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
public class HGHyperEdge {

	public HGHyperEdge(BitSet left, BitSet right, int joinIndex) {
	}

	public void setLeftConnected() {
		throw new UnsupportedOperationException();
	}

	public void setRightConnected() {
		throw new UnsupportedOperationException();
	}
}
