package unity.query;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Stack;

import unity.functions.Aggregate_Function;
import unity.functions.Expression;
import unity.operators.MergeSort;
import unity.operators.Operator;
import unity.operators.SortGrouper;
import unity.predicates.ExprSortComparator;
import unity.predicates.SortComparator;
import unity.relational.Attribute;
import unity.relational.Relation;

/**
 *
 * This node represents a logical GROUP BY clause in the
 * relational algebra query.  It holds the grouping expressions and the aggregate
 * functions computed for each group.
 *
 */
public class LQGroupByNode extends LQNode {    
    private static final long serialVersionUID = 1L;
    /**
     * GROUP BY columns
     */
    private ArrayList<LQExprNode> groupList;    
    /**
     * aggregate functions used in the select list
     */
    private ArrayList<LQExprNode> functionList;

    public LQGroupByNode() {
        super();
        this.type  = GROUPBY;
        groupList = new ArrayList<LQExprNode>();
        functionList = new ArrayList<LQExprNode>();
    }
    
    /**
     * Adds a group by clause to this node.  Each call to this method must be
     * processed in the order of that appearing when considering the entire GROUP BY
     * list as a single comma separted list
     */
    public void addGroupByExpression(LQExprNode exprNode) {
        // List order matters: buildOperator puts the grouping attributes first in the output
        // relation and sorts on them in this order.
        groupList.add(exprNode);
    }
    
    /**
     * Search the list of parsed expressions to find one which is equivalent
     */
    public LQExprNode findAggregateFunction(LQExprNode func) {
        // Expressions are matched by their rendered text, so two expressions match only if
        // toString gives the same string. Returns the first match, or null if there is none.
        String funcStr = func.toString();
        for (int i=0; i<functionList.size(); i++) {
            LQExprNode en = functionList.get(i);
            if (en.toString().equals(funcStr)) {
                return en;
            }
        }
        return null;
    }
    
    /**
     * Add an expression to this node.
     */
    public void addAggregateFunction(LQExprNode func) {
        // Duplicates are not rejected here.
        functionList.add(func);
    }

    /**
     * True if both the GROUP BY list and the function list are empty.
     */
    public boolean isEmpty() {
        if (groupList.size() ==0 && functionList.size()==0)
            return true;
        else
            return false;
    }
    
    /*
      True if there are no group by attributes.
      */
    public boolean isEmptyGrouping() {
        if (groupList.size() ==0)
            return true;
        else
            return false;
    }
    
    /** Process a recieved expression and confirm that all fields appear in the
     * aggregate operation or the groupby statement.
     * @param exprNode recently submitted expression.
     * @throws SQLException if any fields in the expression are not legal
     */
    public void validateField(LQExprNode exprNode) throws SQLException {
        // Find the corresponding grouping
        for (int i=0; i<groupList.size(); i++) {
            LQExprNode en = groupList.get(i);
            // An exact text match against a grouping expression accepts the whole expression at
            // once.
            if (en.toString().equals(exprNode.toString())) {
                return;
            } else if (exprNode.getType() == AS_IDENTIFIER) {
            	  String st = exprNode.getChild(0).toString();
            	  if (st.equalsIgnoreCase(en.toString())) {
            		  return;
            	  } else {
            		  st = exprNode.getChild(1).toString();
            		  if (st.equalsIgnoreCase(en.toString())) {
            			  return;
            		  }
            	  }
                
            }            
        }
        
        // it's not.  Check that the expression contains only grouped fields
        Stack<LQExprNode> nodeStack = new Stack<LQExprNode>();
        nodeStack.push(exprNode);
        ArrayList<GQFieldRef> fieldRefs = new ArrayList<GQFieldRef>();
        while (!nodeStack.empty()) {
            LQExprNode en = nodeStack.pop();
            if (en.getType() == IDENTIFIER) {
                fieldRefs.add((GQFieldRef)en.getContent());
            }
            // Only the first child of this node type is checked
            else if (en.getType() == AS_IDENTIFIER) {
                nodeStack.push((LQExprNode)en.getChild(0));
            }
            // Fields inside aggregate functions are not checked
            else if (en.getType() != AGGREGATEFUNCTION) {
                for (int j=0; j<en.getNumChildren(); j++) {
                    nodeStack.push((LQExprNode)en.getChild(j));
                }
            }
        }
        fieldLoop:
        for (int i=0; i<fieldRefs.size(); i++) {
            GQFieldRef fref = fieldRefs.get(i);
            for (int j=0; j<groupList.size(); j++) {
                LQExprNode en = groupList.get(j);
                // This compares object identity. A field counts as grouped only if the very same
                // GQFieldRef object is the content of a grouping expression, so an equal but
                // distinct object fails.
                if (en.getContent() == fref)
                    // This field is grouped
                    continue fieldLoop;
            }
        	// No match to the field reference
        	throw new SQLException("Field: " + fref.getName() + " is not in GROUP BY or aggregate function in a GROUPING query.");
        }
    }

    /**
     * True if the function name is a known aggregate function or names an Aggregate_Function class.
     */
    public static boolean isAggregateFunction(String fn) {
    	
        // The fixed names are matched case-insensitively. Any other name is grouped only if a
        // class "A_" plus the formatted name exists and extends Aggregate_Function.
        if (	   fn.equalsIgnoreCase("COUNT")  
                || fn.equalsIgnoreCase("MAX")    
                || fn.equalsIgnoreCase("MIN")    
                || fn.equalsIgnoreCase("AVG")    
                || fn.equalsIgnoreCase("SUM")    
                || fn.equalsIgnoreCase("GROUP_CONCAT")    
                || fn.equalsIgnoreCase("STD")
                || fn.equalsIgnoreCase("STDDEV")
                || fn.equalsIgnoreCase("VARIANCE")
                || fn.equalsIgnoreCase("BIT_AND")
                || fn.equalsIgnoreCase("BIT_OR")
                || fn.equalsIgnoreCase("BIT_XOR")
                ) {
           return true; 
           
        } else {
            // Locate an aggregate function class for this name
            Class clazz = LQExprNode.findClass("A_" + LQExprNode.formatFunctionName(fn));
            if (clazz != null)
                try {
                	// asSubclass throws ClassCastException when the class does not extend
                	// Aggregate_Function, and that case returns false.
                	clazz.asSubclass(unity.functions.Aggregate_Function.class);
                } catch (ClassCastException e) {return false;}
            
            if (clazz != null)
                return true;
            else
                return false;
        }
    }
    
    public String generateSQL() {    
        // Returns an empty string when there is no grouping; otherwise the expressions are comma
        // separated in list order.
        if (groupList == null || groupList.size() == 0)
            return "";
        if (groupList.size() > 0) {        
            String result = groupList.get(0).generateSQL();

            for (int i=1; i<groupList.size(); i++) {
                LQExprNode child = groupList.get(i);
                result +=  ", " + child.generateSQL();
            }

            return result ;
        }
        else
            return null;    
    }

    public String generateFunctionList() {
        // Returns an empty string when there are no functions.
        if (functionList == null || functionList.size() == 0) {
            return "";    
        }
        else if (functionList.size() > 0) {        
            String result = functionList.get(0).generateSQL();

            for (int i=1; i<functionList.size(); i++) {
                LQExprNode child = functionList.get(i);
                result +=  ", " + child.generateSQL();
            }

            return result ;
        }
        else
            return null;    
    }
    
    public String toString() {
        String groupByListStr=generateSQL();
        if (groupByListStr.equals(""))
            groupByListStr="(no grouping attributes)";
        
        String functionListStr="";
        for (int i = 0; i < functionList.size(); i++) {
            LQExprNode en = functionList.get(i);
            functionListStr += en.generateSQL() + " ";        
                
        }                    
        return "GROUPBY: "+groupByListStr+" Computed functions: "
               +functionListStr+super.toString();
    }

    public Operator buildOperator(Operator[] children, GlobalQuery gq) throws SQLException {
        // Output layout: grouping expressions come first, then aggregates. For example, 2 grouping
        // expressions and 3 functions give attributes 0-1 for the groups and 2-4 for the
        // aggregates.
        Attribute[] attr = new Attribute[groupList.size()+functionList.size()];
        // The input relation comes from the logical child node, not from the operator passed in.
        Relation inputRelation = this.children.get(0).getOutputRelation();
        Expression[] exprList = new Expression[groupList.size()];
        for (int i = 0; i < groupList.size(); i++) {
            attr[i] = new Attribute();
            exprList[i] = groupList.get(i).buildExpression(inputRelation, attr[i], gq);
        }
        
        Aggregate_Function[] aggFuncList = new Aggregate_Function[functionList.size()];
        for (int i = 0; i < functionList.size(); i++) {
            attr[i+groupList.size()] = new Attribute();
            // Each function expression must build an Aggregate_Function, or this cast throws.
            aggFuncList[i] = (Aggregate_Function)functionList.get( i ).buildExpression(inputRelation, attr[i+groupList.size()], gq);
        }
        outputRelation = new Relation(attr);
        SortGrouper grouper = null;
        
        // Sorting on the grouping expressions makes each group contiguous for SortGrouper. With no
        // grouping, the whole unsorted input is one group and the comparator is null.
        if (groupList.size() > 0) {
            // Link up the sort algorithms
            boolean[] ascDesc = new boolean[groupList.size()];
            for (int i=0; i<groupList.size(); i++) {
                ascDesc[i] = true;
            }
            SortComparator sorter = new ExprSortComparator(exprList, ascDesc);
            int bfr = 2;
            // sort the input, buffer size is the estimated number of input tuples (at least 1000)
            int numInputTuples = this.getChild(0).numTuples();
            // Buffer size has a floor of 1000. An estimate of 200 gives 1000; an estimate of 5000
            // gives 5000.
            if (numInputTuples < 1000)
                numInputTuples = 1000;
            int bsize = numInputTuples;
            MergeSort mergeSortOp = new MergeSort(children[0],bsize,bfr,sorter);
            grouper = new SortGrouper(mergeSortOp, sorter, exprList, aggFuncList, outputRelation);
        }
        else 
            grouper = new SortGrouper(children[0], null, exprList, aggFuncList, outputRelation);
        
        setOperator(grouper);
        return grouper;        
    }       
    
    public ArrayList<Object> getProjectedFields(ArrayList<Object> projectFields) {
        for (int i=0; i<groupList.size(); i++) {
            LQExprNode child = groupList.get(i); 
            // Only grouping expressions that are bare fields add to the list; computed grouping
            // expressions add nothing.
            if (child.getType() == IDENTIFIER)
                projectFields.add((GQFieldRef) child.getContent());
        }
        return projectFields;
    }

    public ArrayList<Object> getProjectedFunctionExpr(ArrayList<Object> projectFunctionFields) {
        for (int i=0; i<functionList.size(); i++) {
            LQExprNode child = functionList.get(i); 
            projectFunctionFields.addAll(child.getRequiredFields());
        }
        return projectFunctionFields;
    }
    
    /**
     *  Get all expressions in the group list.
     */
    public ArrayList<LQExprNode> getExpressions() {
        // Returns the live list, so changes to it change this node.
        return groupList;
    }

        
    public ArrayList<Object> getRequiredFields() {
        ArrayList<Object> a = new ArrayList<Object>();
        // Grouping fields come first, then the fields the functions require. Duplicates are kept.
        getProjectedFunctionExpr(getProjectedFields(a));
        return a;
    }
  
    public int numTuples() {
        // Uses the child's estimate
        if (this.getNumChildren() == 1)
            return children.get(0).numTuples();
        else
            return 0;
    }
    
    public int tupleSize() {
    	ArrayList<Object> a = getRequiredFields();

    	int totalSize = 0;
    	// Each occurrence is summed, so a field that is both grouped and used in a function counts
    	// twice. For example, column sizes 4 and 20 give 24.
    	for (int i = 0; i < a.size(); i ++) {
    	    GQFieldRef fref = (GQFieldRef)a.get(i);
    	    int size = fref.getField().getColumnSize();
    	    totalSize = totalSize + size;
    	}
    	
    	return totalSize;
    }
   
    public ArrayList<LQExprNode> getFunctionList() {
        return functionList;
    }

    /**
     * Returns the mapped database reference of this node's subexpressions, and all subexpression's descendants
     */
    protected HashSet<GQDatabaseRef> getDatabaseRefs(GQDatabaseRef parentDB, boolean localExecution) {
        HashSet<GQDatabaseRef> refs = new HashSet<GQDatabaseRef>(5);
        for (int i = 0; i < this.groupList.size(); i++) {
            // Each expression is assigned this node's own database, and every non-null result is
            // collected.
            GQDatabaseRef ref = groupList.get(i).setDatabase(this.getDatabase(), localExecution);
            if (ref != null) {
                refs.add(ref);
            }
        }
        for (int i = 0; i < this.functionList.size(); i++) {
            GQDatabaseRef ref = functionList.get(i).setDatabase(this.getDatabase(), localExecution);
            if (ref != null) {
                refs.add(ref);
            }
        }
        return refs;
    }
    
}
