/*
 * Wraps one input and turns each tuple it yields into the match predicate's generated output
 * tuple, returning null once the input runs out.
 */
package unity.operators;

import java.io.IOException;

import unity.predicates.MatchPredicate;
import unity.relational.Tuple;

public class MatchOperator extends Operator {
	private static final long serialVersionUID = 1L;
	private MatchPredicate matchPred;
	
	public MatchOperator(Operator in, MatchPredicate mp){
		super(new Operator[]{in}, 0, 0);
		matchPred = mp;
	}
	
	public void init() throws IOException{
		input[0].init();
	}
	
	public Tuple next() throws IOException{
		Tuple in = input[0].next();
		if(in==null) return null;
		return matchPred.generateOutputTuple(in);
	}
	
	public void close() throws IOException{
		super.close();
	}

	public String toString(){
		StringBuffer sb = new StringBuffer(250);
		sb.append("EXTRACT: ");
		sb.append(matchPred.toString());
		return sb.toString();
	}
}
