/*
 * Passes through each tuple of a single input operator unchanged, while reporting an output
 * relation supplied by the caller and not checked against the input's schema.
 */
package unity.operators;

import java.io.IOException;

import unity.relational.Relation;
import unity.relational.Tuple;

/**
 * Operator that passes through the tuples of its single input operator.
 */
public class Scan extends Operator
{

    private static final long serialVersionUID = 1L;
    private Operator input;


    public Scan(Operator in, Relation outputRelation)
    {

	// The input is registered as the only child and also kept in a field, which init and next use
	// directly.
	super(new Operator[]{in},0,0);
	input = in;
	setOutputRelation(outputRelation);

    }


    public void init() throws IOException
    {
		input.init();
    }


    public Tuple next() throws IOException
    {
		// A null from the input, meaning its end, is returned as is.
		return input.next();
    }


    public void close() throws IOException
    {
		super.close();
    }


    public String toString()
    {
	return "SCAN: ";
    }



}
