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
public class EquiJoinPredicate {

	public static final int INT_KEY = 1;

	public static final int STRING_KEY = 2;

	public static final int OBJECT_KEY = 3;

	public EquiJoinPredicate(int[] relation1Locs, int[] relation2Locs, int keyType) {
	}

	public EquiJoinPredicate(ArrayList<Expression> exps1, ArrayList<Expression> exps2) {
	}

	public boolean isEqual(Tuple t1, Tuple t2) {
		throw new UnsupportedOperationException();
	}

	public boolean isGreaterThan(Tuple t1, Tuple t2) {
		throw new UnsupportedOperationException();
	}

	public int getNumAttr() {
		throw new UnsupportedOperationException();
	}

	public int[] getRelation1Locs() {
		throw new UnsupportedOperationException();
	}

	public int[] getRelation2Locs() {
		throw new UnsupportedOperationException();
	}

	public ArrayList<Expression> getExps1() {
		throw new UnsupportedOperationException();
	}

	public ArrayList<Expression> getExps2() {
		throw new UnsupportedOperationException();
	}

	public int getKeyType() {
		throw new UnsupportedOperationException();
	}

	public EquiJoinPredicate inversePredicate() {
		throw new UnsupportedOperationException();
	}

	public void setFilterPredicate(SelectionPredicate p) {
		throw new UnsupportedOperationException();
	}

	public String toString(Relation r1, Relation r2) {
		throw new UnsupportedOperationException();
	}
}
