/*
 * Returns a single row after each init and null on every later call; the count field, reset to
 * zero by init, records whether that row has been handed out.
 */
package unity.operators;

import unity.relational.Relation;
import unity.relational.Tuple;

/**
 * An operator which returns a single empty row.
 */
public class OneRow extends Operator {
	private static final long serialVersionUID = 1L;
	private int count;

	public OneRow()
	{
		outputRelation = new Relation();
	}

	public void init()
	{
		count = 0;
	}


	public Tuple next()
	{
		if (count == 0) {
			count++;
			return new Tuple();
		}
		return null;
	}


	public boolean hasNext()
	{
		// Mirrors next: true only until the single row has been returned.
		if (count == 0)
			return true;
		return false;
	}

	public void close() { }

	public String toString()
	{
		return "SCAN: (One Row)";
	}
}
