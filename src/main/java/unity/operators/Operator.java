package unity.operators;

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
public abstract class Operator implements Serializable {

	protected Operator[] input;

	protected Relation outputRelation;

	protected int BLOCKING_FACTOR;

	protected int BUFFER_SIZE;

	protected int tuplesOutput;

	public Operator() {
	}

	public Operator(Operator[] in, int blockingFactor, int bufferSize) {
	}

	public abstract void init() throws IOException;

	public abstract Tuple next() throws IOException;

	public void close() throws IOException {
		throw new UnsupportedOperationException();
	}

	public Relation getOutputRelation() {
		throw new UnsupportedOperationException();
	}

	public void setOutputRelation(Relation r) {
		throw new UnsupportedOperationException();
	}

	public int getTuplesOutput() {
		throw new UnsupportedOperationException();
	}

	public void incrementTuplesOutput() {
		throw new UnsupportedOperationException();
	}

	public void incrementTuplesRead() {
		throw new UnsupportedOperationException();
	}

	public void incrementTuplesRead(int n) {
		throw new UnsupportedOperationException();
	}

	public void incrementPageIOs() {
		throw new UnsupportedOperationException();
	}

	public void incrementPageIOs(int n) {
		throw new UnsupportedOperationException();
	}

	public void incrementTupleIOs() {
		throw new UnsupportedOperationException();
	}

	public void incrementTupleIOs(int n) {
		throw new UnsupportedOperationException();
	}

	public boolean hasNext() throws IOException {
		throw new UnsupportedOperationException();
	}

	public static void printTree(Operator root, int depth) {
		throw new UnsupportedOperationException();
	}

	public boolean isBuffered() {
		throw new UnsupportedOperationException();
	}
}
