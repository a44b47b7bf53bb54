package unity.predicates;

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
public class SortComparator implements Comparator<Object> {

	protected boolean[] sortAsc;

	protected int numAttrs;

	public SortComparator() {
	}

	public SortComparator(int[] attrLocs, boolean[] sortAscending) {
	}

	public int compare(Object o1, Object o2) {
		throw new UnsupportedOperationException();
	}

	public int sqlcompare(Object o1, Object o2) {
		throw new UnsupportedOperationException();
	}

	public String toString(Relation relation) {
		throw new UnsupportedOperationException();
	}
}
