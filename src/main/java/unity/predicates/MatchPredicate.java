/*
 * Builds the output relation for a match step and then fills tuples shaped by it.
 * generateOutputRelation must run before generateOutputTuple or toString, because it sets
 * inputRelation, outputRelation, outputAttrs and offset, which those methods read. When all fields
 * are kept, any input attribute used by a match function is dropped. The remaining attributes come
 * first in input order, followed by one attribute per function, taken from matchFuncRelation.
 */
package unity.predicates;

import java.util.Arrays;

import unity.functions.Expression;
import unity.functions.MatchFunction;
import unity.relational.Attribute;
import unity.relational.Relation;
import unity.relational.Tuple;

/**
 * Predicate used to specify that, after matching, some of the attributes
 * of a relation and optional output only match functions should be included
 * in the output.
 *
 */

public class MatchPredicate {
	
	private Expression[] matchFuncs;
	
	private Relation inputRelation;
	
	private Relation outputRelation;
	
	/**
	 * Input indexes of the copied attributes, in output order; stays null when not all fields are
	 * output.
	 */
	private int[] outputAttrs;
	
	/**
	 * Output position of the first match-function value, equal to the number of copied attributes.
	 */
	private int offset = 0;
	
	public MatchPredicate(Expression[] funcs) {
		matchFuncs = funcs;
	}
	
	public Relation generateOutputRelation(Relation inRelation,boolean outputAllFields, Relation matchFuncRelation) {
		inputRelation = inRelation;
		Attribute[] attrs = null;
		int count = 0;
		int numMatchFunctions = 0;
		if(matchFuncs != null) {
			numMatchFunctions = matchFuncs.length;
		}
		// Example: with four input attributes and one function using attribute 1, inOutput is
		// true,false,true,true, so count is 3, outputAttrs is {0,2,3}, and the function value
		// lands at position 3.
		if(outputAllFields) { // determine the fields that should appear in the output relation
			boolean[] inOutput = new boolean[inputRelation.getNumAttributes()];
			Arrays.fill(inOutput, true);
			for(int i=0;i<numMatchFunctions;++i) {
				int[] attrLocs = matchFuncs[i].getExprLocs();
				for(int j=0;j<attrLocs.length;++j) {
					inOutput[attrLocs[j]] = false;
				}
			}
			for(int i=0;i<inOutput.length;++i) {
				if(inOutput[i]) {
					++count;
				}
			}
			outputAttrs = new int[count];
			attrs = new Attribute[count+numMatchFunctions];
			offset = count;
			// Reset so the second pass reuses count as the write position, ending at offset.
			count = 0;
			for(int i=0;i<inOutput.length;++i) {
				if(inOutput[i]) {
					outputAttrs[count] = i;
					attrs[count++] = inRelation.getAttribute(i);
				}
			}
		} else {
			attrs = new Attribute[numMatchFunctions];
		}
		// Here count already points past the copied attributes, or is 0 in the else case. Function
		// i takes attribute i of matchFuncRelation, so that relation needs at least
		// numMatchFunctions attributes.
		for(int i=0;i<numMatchFunctions;++i) {
			attrs[count++] = matchFuncRelation.getAttribute(i);
		}
		outputRelation = new Relation(attrs);
		return outputRelation;
	}
	
	/**
	 * Copies kept input values through outputAttrs, then evaluates each function on the full input
	 * tuple and stores the result after them.
	 */
	public Tuple generateOutputTuple(Tuple input) {
		Tuple output = new Tuple(outputRelation);
		if(outputAttrs != null) {
			for(int i=0;i<outputAttrs.length;++i) {
				output.setValue(i, input.getObject(outputAttrs[i]));
			}
		}
		if(matchFuncs != null) {
			for(int i=0;i<matchFuncs.length;++i) {
				output.setValue(i+offset, matchFuncs[i].evaluate(input));
			}
			return output;
		} else {
			return output;
		}
	}
	
	/**
	 * Lists the kept attribute names and then each function; MatchFunction instances are also
	 * given an output attribute for their text.
	 */
	public String toString() {
		StringBuffer buf = new StringBuffer(200);
		if(outputAttrs != null && outputAttrs.length > 0) {
			buf.append(outputRelation.getAttribute(0).getName());
			for(int i=1;i<outputAttrs.length;++i) {
				buf.append(", "+outputRelation.getAttribute(i).getName());
			}
		}
		if(matchFuncs != null) {
			int numMatchFunctions = matchFuncs.length;
			int offset = 0;
			if(outputAttrs != null && numMatchFunctions > 0) {
				buf.append(", ");
			}
			if(numMatchFunctions > 0) {
				if(matchFuncs[0] instanceof MatchFunction) {
					buf.append(matchFuncs[0].toString(inputRelation, outputRelation.getAttribute(offset)));
				} else {
					buf.append(matchFuncs[0].toString(inputRelation));
				}
			}
			for(int i=1;i<numMatchFunctions;++i) {
				if(matchFuncs[i] instanceof MatchFunction) {
					buf.append(", "+matchFuncs[i].toString(inputRelation, outputRelation.getAttribute(offset+i)));
				} else {
					buf.append(", "+matchFuncs[i].toString(inputRelation));
				}
			}

		}
		return buf.toString();
	}
}
