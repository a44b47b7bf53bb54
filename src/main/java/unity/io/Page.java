package unity.io;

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
public class Page {

	public Page(int blockingFactor, Relation r) {
	}

	public void addTuple(Tuple t) {
		throw new UnsupportedOperationException();
	}

	public Tuple getTuple(int i) {
		throw new UnsupportedOperationException();
	}

	public int getTupleCount() {
		throw new UnsupportedOperationException();
	}

	public boolean hasSpace() {
		throw new UnsupportedOperationException();
	}

	public void initIterator() {
		throw new UnsupportedOperationException();
	}

	public boolean hasNext() {
		throw new UnsupportedOperationException();
	}

	public Tuple next() {
		throw new UnsupportedOperationException();
	}

	public int read(BufferedInputStream in) throws IOException {
		throw new UnsupportedOperationException();
	}

	public void write(BufferedOutputStream out) throws IOException {
		throw new UnsupportedOperationException();
	}

	public void flush(BufferedOutputStream out) throws IOException {
		throw new UnsupportedOperationException();
	}
}
