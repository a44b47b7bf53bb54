package unity.operators;

import java.io.IOException;
import java.sql.SQLException;

import unity.predicates.SelectionPredicate;
import unity.relational.Tuple;

/**
 * Returns the input tuples that satisfy a selection predicate. The output relation is the
 * input's.
 */
public class Selection extends Operator {

	private static final long serialVersionUID = 1L;

	private SelectionPredicate predicate;

	public Selection(Operator in, SelectionPredicate predicate) {
		super(new Operator[] { in }, 0, 0);
		this.predicate = predicate;
		// Tuples pass through unchanged, so the output relation is the input's.
		setOutputRelation(in.getOutputRelation());
	}

	public void init() throws IOException {
		input[0].init();
	}

	/**
	 * Returns the next input tuple that satisfies the predicate. An error evaluating the predicate
	 * is thrown as an IOException.
	 */
	public Tuple next() throws IOException {
		Tuple t;
		// Reads until a tuple matches or the input ends. Every tuple read is counted; only
		// matching ones are counted as output.
		while ((t = input[0].next()) != null) {
			incrementTuplesRead();
			try {
				if (predicate.evaluate(t)) {
					incrementTuplesOutput();
					return t;
				}
			} catch (SQLException e) {
				// The SQLException is kept as the cause.
				throw new IOException(e.getMessage(), e);
			}
		}
		return null;
	}

	public String toString() {
		return "SELECTION: " + predicate.toString(input[0].getOutputRelation());
	}
}
