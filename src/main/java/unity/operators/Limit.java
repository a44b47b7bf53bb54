/*
 * Skips the first start input tuples during init, then lets next pass at most count more through.
 * Every tuple read, skipped or returned, is kept in a list that getTuples exposes and close
 * clears.
 */
package unity.operators;

import java.io.IOException;
import java.util.ArrayList;

import unity.relational.Tuple;

public class Limit extends Operator {
	private static final long serialVersionUID = 1L;
	private int start;
	private int count;
	private int rowNum;
	
	private ArrayList<Tuple> tuples;
	
	public Limit(Operator in, int start, int count) {
		super(new Operator[] { in }, 0, 0);
		setOutputRelation(in.getOutputRelation());
		this.start = start;
		this.count = count;
		
		tuples = new ArrayList<Tuple>();
	}

	public void init() throws IOException {
		input[0].init();
		rowNum = 1;
		while(rowNum <= start) {
			Tuple next = input[0].next();
			if(next != null) {
				tuples.add(next);
				rowNum++;
			} else {
				break;
			}
		}
	}

	public Tuple next() throws IOException {
		// With start 2 and count 3, init leaves rowNum at 3, so rows 3, 4 and 5 are returned and
		// the next call sees rowNum 6 and stops.
		if (rowNum > start + count)
			return null;
		Tuple t = input[0].next();
		if (t == null)
			return null;
		tuples.add(t);
		rowNum++;
		return t;
	}

	public void close() throws IOException {
		super.close();
		tuples.clear();
	}
	
	public String toString() {
		String st = "LIMIT " + count;
		if(start != 0 && start != Integer.MAX_VALUE) 
			st = st + " OFFSET " + start;
		return st;
	}
	
	public ArrayList<Tuple> getTuples() {
		return tuples;
	}

	public void setCount(int count) {
		this.count = count;
	}
}
