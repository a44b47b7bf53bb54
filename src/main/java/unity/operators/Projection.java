/*
 * Wraps one child operator: init passes straight to it, and each next call pulls one child tuple,
 * evaluates the expressions on it and builds a tuple tagged with the constructor's output
 * relation, counting reads and outputs.
 */
package unity.operators;

import java.io.IOException;

import unity.functions.Expression;
import unity.relational.Relation;
import unity.relational.Tuple;

/**
 * Computes one output tuple per input tuple from a list of expressions, output column i being the
 * value of expression i.
 */
public class Projection extends Operator {

	private static final long serialVersionUID = 1L;

	private Expression[] exprList;

	public Projection(Operator in, Expression[] exprList, Relation outputRelation) {
		super(new Operator[] { in }, 0, 0);
		this.exprList = exprList;
		setOutputRelation(outputRelation);
	}

	public void init() throws IOException {
		input[0].init();
	}

	public Tuple next() throws IOException {
		Tuple t = input[0].next();
		// A null from the child ends the stream and is passed on without counting a read.
		if (t == null)
			return null;
		incrementTuplesRead();
		Object[] vals = new Object[exprList.length];
		for (int i = 0; i < exprList.length; i++)
			vals[i] = exprList[i].evaluate(t);
		incrementTuplesOutput();
		return new Tuple(vals, outputRelation);
	}

	public String toString() {
		// The expressions are evaluated on input tuples, so they are printed against the input's
		// relation.
		Relation relation = input[0].getOutputRelation();
		StringBuilder sb = new StringBuilder("PROJECTION: ");
		for (int i = 0; i < exprList.length; i++) {
			if (i > 0)
				sb.append(", ");
			sb.append(exprList[i].toString(relation));
		}
		return sb.toString();
	}
}
