package unity.operators;

import java.io.IOException;

import unity.relational.Tuple;

/**
 *  The append operator is a convenience class that combines/appends 
 *  the results of two input relations.  All tuples of the first input
 *  are returned before the tuples of the second input.
 *
 *  Note: both relations must have the same schema
 */

public class AppendOp extends Operator {
    
    //used for serialization
    private static final long serialVersionUID = 1L;

    private boolean firstOpDone;
    private Operator firstOp;
    private Operator secondOp;
	
    public AppendOp(Operator fop, Operator sop) {
		super(new Operator[]{fop,sop},0 ,0);
		firstOp = fop;
		secondOp = sop;
		// The output schema comes from the first input only, so the second input must produce the
		// same schema.
		this.setOutputRelation(firstOp.getOutputRelation());
    }
    
    public void init() throws IOException {    	
	firstOp.init();
	firstOpDone = false;		
    }
	
    public Tuple next() throws IOException {    	
	Tuple t = null;
	if( !firstOpDone ) {
	    if( (t = firstOp.next()) != null ) {
	    	return t;
	    }
	    // The first input is closed, and only then is the second initialized. This happens once,
	    // on the first null from the first input, so the second input is never opened if no one
	    // reads past the first.
	    firstOp.close();
	    firstOpDone = true;
	    secondOp.init();
	}
	return secondOp.next();
    }
	
    public void close() throws IOException {
		// Only the input being read is open: the first was closed when it ended, and the second
		// is initialized only then.
		if( !firstOpDone )
		    firstOp.close();
		else
		    secondOp.close();
    }

    public String toString() {
		StringBuffer sb = new StringBuffer(250);
		sb.append("APPEND ROWS: ");
		return sb.toString();	
    }
		
}
