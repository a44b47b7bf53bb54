package unity.io;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.IOException;
import java.util.ArrayList;

import unity.relational.Relation;
import unity.relational.Tuple;

/**
 * A page of tuples of one relation, holding up to blocking-factor tuples. A page is written as
 * its tuples one after another, with no header, so a file of pages can also be read tuple by
 * tuple with Tuple.read().
 */
public class Page {

	private int blockingFactor;

	private Relation relation;

	private ArrayList<Tuple> tuples;

	private int iterator;

	/**
	 * Constructs an empty page.
	 *
	 * @param blockingFactor the number of tuples the page holds
	 * @param r the relation of the tuples
	 */
	public Page(int blockingFactor, Relation r) {
		this.blockingFactor = blockingFactor;
		relation = r;
		// ArrayList throws on a negative capacity, hence the floor of 1. With a blocking factor of
		// 0 or less, hasSpace is always false and read returns 0.
		tuples = new ArrayList<Tuple>(Math.max(blockingFactor, 1));
	}

	/**
	 * This does not check hasSpace, so a page can hold more than blocking-factor tuples.
	 */
	public void addTuple(Tuple t) {
		tuples.add(t);
	}

	public Tuple getTuple(int i) {
		return tuples.get(i);
	}

	public int getTupleCount() {
		return tuples.size();
	}

	/**
	 * Returns true while the page holds fewer than blocking-factor tuples.
	 */
	public boolean hasSpace() {
		return tuples.size() < blockingFactor;
	}

	/**
	 * Restarts iteration at the first tuple of the page.
	 */
	public void initIterator() {
		iterator = 0;
	}

	public boolean hasNext() {
		return iterator < tuples.size();
	}

	public Tuple next() {
		// This does not check hasNext. Past the last tuple, get throws IndexOutOfBoundsException.
		return tuples.get(iterator++);
	}

	/**
	 * Replaces the contents of the page with the next tuples of the stream, at most
	 * blocking-factor of them.
	 *
	 * @return the number of tuples read, 0 at the end of the stream
	 */
	public int read(BufferedInputStream in) throws IOException {
		// The old tuples are dropped before reading, so at the end of the stream the page is left
		// empty.
		tuples.clear();
		initIterator();
		while (hasSpace()) {
			// Each read needs a new Tuple because the page keeps references to them. Reusing one
			// object would make every entry the last tuple read.
			Tuple t = new Tuple(relation);
			if (!t.read(in))
				break;
			tuples.add(t);
		}
		return tuples.size();
	}

	/**
	 * Writes the tuples of the page to the stream and keeps them in the page.
	 */
	public void write(BufferedOutputStream out) throws IOException {
		for (int i = 0; i < tuples.size(); i++)
			tuples.get(i).write(out);
	}

	/**
	 * Writes the tuples of the page to the stream and empties the page.
	 */
	public void flush(BufferedOutputStream out) throws IOException {
		write(out);
		// The page is cleared only after write returns, so if writing throws, the tuples stay in
		// the page.
		tuples.clear();
		initIterator();
	}

	public String toString() {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < tuples.size(); i++)
			sb.append(tuples.get(i)).append('\n');
		return sb.toString();
	}
}
