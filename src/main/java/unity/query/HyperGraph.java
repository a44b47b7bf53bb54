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
public class HyperGraph {

	public HyperGraph(int numNodes, ArrayList<LQJoinNode> joins, LQNode root) {
	}

	public void insert(HGNode node) {
		throw new UnsupportedOperationException();
	}

	public HGNode getNodeAt(int i) {
		throw new UnsupportedOperationException();
	}

	public void addEdge(HGNode left, HGNode right, int joinIndex) {
		throw new UnsupportedOperationException();
	}

	public void addHyperEdge(HGHyperEdge edge) {
		throw new UnsupportedOperationException();
	}

	public void setAllConnected(boolean b) {
		throw new UnsupportedOperationException();
	}

	public void updateJoins() {
		throw new UnsupportedOperationException();
	}

	public void updateComplexJoins() {
		throw new UnsupportedOperationException();
	}

	public void findAndRemoveUnconnectedHypEdges() {
		throw new UnsupportedOperationException();
	}

	public void removeConflictingHyperEdges() {
		throw new UnsupportedOperationException();
	}

	public LQNode solve() {
		throw new UnsupportedOperationException();
	}

	public LQNode getRoot() {
		throw new UnsupportedOperationException();
	}
}
