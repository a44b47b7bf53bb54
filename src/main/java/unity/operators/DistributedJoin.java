package unity.operators;

import java.io.IOException;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;

import unity.jdbc.UnityDriver;
import unity.predicates.EquiJoinPredicate;
import unity.query.GQDatabaseRef;
import unity.query.GlobalQuery;
import unity.query.LocalQuery;
import unity.relational.Relation;
import unity.relational.Tuple;

/**
 *  This operator describes a distributed join between
 *  two relations.
 *
 *  The join is distributed so the results of the first input are
 *  buffered and used as a predicate to apply to the second input's query.
 */

public class DistributedJoin extends Operator {
    
    //used for serialization
    private static final long serialVersionUID = 1L;
    
    private Tuple[] tupleBuffer;
    
    private EquiJoinPredicate pred;
    private GQDatabaseRef gqdr;
    private boolean swap;
    
    private Relation firstRelation;
    private Relation secondRelation;
    
    //two input operators
    //the second must be a ResultSetScan
    private Operator firstInput;
    private Operator secondInput;
    
    private int[] firstRelationJoinAttrs;
    private int[] secondRelationJoinAttrs;
    
    private ResultSetScan rs;
    
    private int currentLoc;
    private int tupleCount;
    
    private Tuple currentTuple;
    
    private GlobalQuery gq;

    /**
     * Constructor
     * @param in  - Input operators
     * @param p   - Predicate to join
     * @param swap - If the inputs[0] and inputs[1] should be swapped
     */
    public DistributedJoin(Operator[] in, EquiJoinPredicate p, GQDatabaseRef dbRef, boolean swap, GlobalQuery q) {
		super(in,0,0);
		pred = p;
		gqdr = dbRef;
		this.swap = swap;
        this.gq = q;
		
		// firstInput is always the one buffered, and secondInput must be a ResultSetScan because
		// init casts it. swap only chooses which of the two inputs plays each role.
		if( swap ) {
	    	firstInput = input[1];
	    	secondInput = input[0];
	    	firstRelationJoinAttrs = pred.getRelation2Locs();
	    	secondRelationJoinAttrs = pred.getRelation1Locs();
		} else {
	    	firstInput = input[0];
	    	secondInput = input[1];
	    	firstRelationJoinAttrs = pred.getRelation1Locs();
	    	secondRelationJoinAttrs = pred.getRelation2Locs();
		}
		
		firstRelation = firstInput.getOutputRelation();
		secondRelation = secondInput.getOutputRelation();
		
		// next returns input[0]'s values first whether or not the inputs are swapped
		Relation out = new Relation(input[0].getOutputRelation());
		out.mergeRelation( input[1].getOutputRelation() );
		super.setOutputRelation( out );
    }
    
    /* (non-Javadoc)
     * @see unity.operators.Operator#init()
     */
    public void init() throws IOException {
    	
    	//read first results into a buffer
    	ArrayList bufferedTuples = new ArrayList();
    	firstInput.init();
    	tupleCount = 0;
    	if(UnityDriver.DEBUG)
    		System.out.println("Buffering these tuples for distributed join:");
    	while(true) {
    		Tuple t = firstInput.next();
    		if( t == null ) {
    			// An empty first input leaves currentTuple null, so next returns null and the
    			// second source is never queried.
    			tupleBuffer = new Tuple[tupleCount];
    			for(int i=0; i<tupleCount; i++) {
    				tupleBuffer[i] = (Tuple)bufferedTuples.get(i);
    				if(tupleBuffer[i] == null)
    					System.out.println("ERROR: Buffering NULL tuple at index: "+i);
    				if(tupleBuffer[i] != null && tupleBuffer[i].getValues() == null)
    					System.out.println("ERROR: Buffering tuple with NULL values at index: "+i);
    			}
    			if(UnityDriver.DEBUG)
    				System.out.println("Buffer count: "+tupleCount);
    			if( tupleCount == 0 ) {
    				currentTuple=null;
    				return;
    			}
    			break;
    		}
    		bufferedTuples.add(t);
    		tupleCount++;
    		if(UnityDriver.DEBUG && tupleCount <= 10)
				System.out.println(t);
    	}
    	
    	//build replacement for WHERE clause
    	int numJoinAttr = pred.getNumAttr();
    	StringBuffer[] inSet = new StringBuffer[numJoinAttr];
		StringBuffer newWHEREClause = new StringBuffer("");
		// The IN lists hold parameters; their values are bound in this order.
		ArrayList params = new ArrayList();
		// Used as a set so each distinct value appears once in the IN list. It is cleared for each
		// join attribute.
		HashMap values = new HashMap(tupleCount);
		
		for(int i=0; i<numJoinAttr; i++) {
		    inSet[i] = new StringBuffer();
		    values.clear();
		    for(int j=0; j<tupleCount; j++) {
			Object val = null;
			String st = null;
			
			//bind a string value as its text, a nonstring value as its object
			if( firstRelation.getAttributeType(firstRelationJoinAttrs[i]) == java.sql.Types.VARCHAR ) {
			    st = tupleBuffer[j].getString( firstRelationJoinAttrs[i] );
			    val = st;
			} else {
			    Object obj = tupleBuffer[j].getObject(firstRelationJoinAttrs[i]);
			    if(obj != null) {
			    	st = tupleBuffer[j].getObject(firstRelationJoinAttrs[i]).toString();
			    	val = obj;
			    }
			}

			// Null values are left out of the IN list. The value's text is the de-duplication
			// key.
			if( st != null && !values.containsKey(st)) {
			    values.put(st,null);
			    inSet[i].append("?,");
			    params.add(val);
			}
		    }
		    // With only nulls in this attribute no tuple can match, as with an empty first input.
		    if( inSet[i].length() == 0 ) {
		    	currentTuple=null;
		    	return;
		    }
		    // substring drops the trailing comma. Values 3, 5, 3 on attribute id give "id IN (?,?)
		    // " with 3 and 5 bound.
		    newWHEREClause.append( secondRelation.getAttribute(secondRelationJoinAttrs[i]).getName()+" IN ("+
					   inSet[i].substring(0,inSet[i].length()-1) + ") ");
		    if( i < numJoinAttr-1)
		    	newWHEREClause.append(" AND ");
		}
		
		//change SQL string
		//find the index for the WHERE clause
		String orgSQLString = ((ResultSetScan)secondInput).getSQLString();
		StringBuffer newSQLString = new StringBuffer(orgSQLString);
		// These are plain case-sensitive searches for the first occurrence, so the keywords must
		// appear in upper case.
		int whereIndex = orgSQLString.indexOf("WHERE");
		int groupByIndex = orgSQLString.indexOf("GROUP BY");
		int orderByIndex = orgSQLString.indexOf("ORDER BY");
		
		//find the string index to insert the WHERE clause restriction
		int insertLocation = whereIndex+6;
		// With no WHERE, the clause goes before GROUP BY, else before ORDER BY, else at the end.
		if( whereIndex < 0 ) {
			insertLocation = groupByIndex;
			if( insertLocation < 0 ) insertLocation = orderByIndex;
			if( insertLocation < 0 ) insertLocation = orgSQLString.length();
			newWHEREClause.insert( 0, " WHERE " );
		}
		
		//insert new WHERE restriction
		if( whereIndex > 0 )
			newSQLString.insert( insertLocation, newWHEREClause+" AND " );
		else
			newSQLString.insert( insertLocation, newWHEREClause );
		
		((ResultSetScan)secondInput).setSQLString(newSQLString.toString());
		((ResultSetScan)secondInput).setDelayedExecution(false);
		
		if( UnityDriver.DEBUG ) {
			System.out.println("Original SQL: "+orgSQLString);
			System.out.println("Modified SQL: "+newSQLString);
		}
		
		//run query - read results
		LocalQuery lq = new LocalQuery(gqdr, gq);
		lq.setSQLQueryString( newSQLString.toString() );
		lq.setResultSetScanOp( (ResultSetScan)secondInput );
		
		try {
		    PreparedStatement ps = gq.getConnection().getConnection(lq.getDatabaseName()).prepareStatement(lq.getSQLQueryString());
		    for(int k=0; k<params.size(); k++)
		    	ps.setObject(k+1, params.get(k));
		    lq.setResultSet(ps.executeQuery());
		    // the scan closes the statement when the join is closed
		    ((ResultSetScan)secondInput).setResultSet(lq.getResultSet());
        } catch (SQLException e){
            throw new IOException(e.toString());
        }
		
        rs = new ResultSetScan(lq.getResultSet());
        rs.init();
        
		currentLoc = 0;
		currentTuple = rs.next();
    }
    
    /* (non-Javadoc)
     * @see unity.operators.Operator#next()
     */
    public Tuple next() throws IOException {
    	//since we can't guarantee order in ResultSets, each result
    	//tuple is compared against the whole buffer

    	labelOuter:
    		while(true) {
    			if( currentTuple == null )
    				return null;

    			// Result order is not known, so each result tuple is checked against the whole
    			// buffer. currentLoc lets the scan resume, returning one match per call.
    			while( currentLoc < tupleCount ) {
    				Tuple bufferedTuple = tupleBuffer[currentLoc];
    				boolean equal = true;
    				// pred takes its arguments in relation1, relation2 order, so swap reverses
    				// them.
    				if( swap ) equal = pred.isEqual( currentTuple, bufferedTuple );
    				else equal = pred.isEqual( bufferedTuple, currentTuple );
    				currentLoc++;
    				if( equal ) {
    					if( swap )
    						return new Tuple(currentTuple,bufferedTuple,outputRelation);
    					return new Tuple(bufferedTuple,currentTuple,outputRelation);
    				}
    			}
    			// After the buffer is exhausted for this result tuple, the next one is fetched and
    			// the buffer scan restarts.
    			currentTuple = rs.next();
    			currentLoc = 0;
    		}
    }
    
    /* (non-Javadoc)
     * @see unity.operators.Operator#close()
     */
    public void close() throws IOException {
		super.close();
    }
    
    /* (non-Javadoc)
     * @see unity.operators.Operator#toString()
     */
    public String toString() {
	StringBuffer sb = new StringBuffer(250);
	sb.append("DISTRIBUTED JOIN: ");
	if( swap ) sb.append(pred.toString(secondRelation,firstRelation));
	else sb.append(pred.toString(firstRelation,secondRelation));
	return sb.toString();
    }
    
}
