/*
 * Gathers what query planning learns about one subquery: name-keyed maps of table, database and
 * field references, its output fields, its logical tree, and the local queries and nodes derived
 * from it. Lookups go by key or by reference identity against a given database or annotated table,
 * and findFieldWithTableRefs uses the table lookup to tell whether a field name resolves to
 * exactly one table reference. mergeSubqueries builds a new subquery whose maps are the union of
 * two others under a merge node.
 */
package unity.query;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import unity.annotation.AnnotatedSourceField;
import unity.annotation.AnnotatedSourceTable;
import unity.parser.SimpleNode;

/**
 * The SubQuery class represents a sub-query in the global query.
 */
public class SubQuery implements Serializable {
	/**
	 * 
	 */
	private static final long serialVersionUID = 1L;

	/** 
	 * References to table, field, and database objects used in the subquery.
	 * These links are usually established by query analysis done during query
	 * planning.
	 */
	private HashMap<String,GQTableRef> tableReferences;
	
	/**
	 * Keyed by the name each reference was added under; adding an existing key replaces the older
	 * entry.
	 */
	private HashMap<String,GQDatabaseRef> databaseReferences;
	
	private HashMap<String,GQFieldRef> fieldReferences;
	
	/** References to fields in the subquery's output. */
	private ArrayList<GQFieldRef> outputFieldReferences;
	
	/** This sub queries logical query tree. */
	private LQTree logicalQueryTree;

	/** Contains the local queries to be generated. */
	private ArrayList<LocalQuery> localQueries;
	
	/**
	 * Left null by the constructor, so setLocalQueryNodes must be called before numLocalQueries.
	 */
	private ArrayList<LQNode> localQueryNodes;
	
	// for left outer join support
	private int outerJoins;
	
	/**
	 * Null for a subquery that is not correlated.
	 */
	private SubQuery parent = null;

	private SimpleNode parseNodeRoot;
	
	public int numLocalQueries(){
		return localQueryNodes.size();

	}

	public SubQuery() {
		tableReferences = new HashMap<String,GQTableRef>();
		databaseReferences = new HashMap<String,GQDatabaseRef>();
		fieldReferences = new HashMap<String,GQFieldRef>();
		outputFieldReferences = new ArrayList<GQFieldRef>();
	}

	public void addTableRef(String key, GQTableRef ref) {
		tableReferences.put(key,ref);
	}

	public void addDatabaseRef(String key, GQDatabaseRef ref) {
		databaseReferences.put(key,ref);
	}

	public void addFieldRef(String key, GQFieldRef ref) {
		fieldReferences.put(key,ref);
	}
	
	/**
	 * Copies every entry into this map; a key already present takes the new value.
	 */
	public void addDatabaseRefs(HashMap<String,GQDatabaseRef> refs) {
		Iterator<Map.Entry<String,GQDatabaseRef>> itr = refs.entrySet().iterator();
		while(itr.hasNext())
		{
			Map.Entry<String,GQDatabaseRef> entry = itr.next();
			databaseReferences.put(entry.getKey(),entry.getValue());
		}
	}
	
	public void addOutputFieldRef(GQFieldRef ref) {
		outputFieldReferences.add(ref);
	}

	public GQDatabaseRef getDBRef(String key) {
		return databaseReferences.get(key);
	}

	public GQTableRef getTableRef(String key) {
		return tableReferences.get(key);
	}

	/**
	 * Matches the database by identity and returns the first hit in HashMap order, which is
	 * unspecified when several tables share a database; null when none match.
	 */
	public GQTableRef getTableRef(GQDatabaseRef dbref) {
		Iterator<Map.Entry<String,GQTableRef>> itr = tableReferences.entrySet().iterator();
		GQTableRef tref = null;
		while(itr.hasNext()){
			tref = itr.next().getValue();
			if(tref.getParentDB()==dbref){
				return tref;
			}
		}
		return null;
	}

	public GQFieldRef getFieldRef(String key) {
		return fieldReferences.get(key);
	}

	public void setLogicalQueryTree(LQTree lqt) {
		logicalQueryTree = lqt;
	}

	public int getNumTableRef(){
		return tableReferences.size();
	}

	public int getNumFieldRef(){
		return fieldReferences.size();
	}

	public int getNumDBRef(){
		return databaseReferences.size();
	}

	/**
	 * Identity match on the annotated table; one table referenced under two aliases yields two
	 * entries.
	 */
	public ArrayList<GQTableRef> getTableRef(AnnotatedSourceTable ast){
		
		Iterator itr = tableReferences.entrySet().iterator();
		GQTableRef tref;
		ArrayList<GQTableRef> result = new ArrayList<GQTableRef>();
		while(itr.hasNext())
		{
			tref = ((Map.Entry<String,GQTableRef>) itr.next()).getValue();
			if(tref.getTable() == ast)
			{
				result.add(tref);
			}
		}
		return result;
	}
	
	public ArrayList<GQFieldRef> getOutputFieldReferences() {
		return outputFieldReferences;
	}

	/**
	 * Returns the live map, so changes made by the caller change this subquery.
	 */
	public HashMap<String,GQTableRef> getTableRefs() {
		return tableReferences;
	}

	public HashMap<String,GQDatabaseRef> getDBRefs() {
		return databaseReferences;
	}
	public HashMap<String,GQFieldRef> getFieldRefs() {
		return fieldReferences;
	}

	public LQTree getLogicalQueryTree() {
		return logicalQueryTree;
	}

	/**
	 * The result is keyed by each reference's getName(), not by the key it was stored under here.
	 */
	public HashMap<String,GQTableRef> filterTableRefsByDB(GQDatabaseRef dbref) {
		HashMap<String,GQTableRef> filterTableReferences = new HashMap<String,GQTableRef>();
		Iterator<Map.Entry<String,GQTableRef>> itr = tableReferences.entrySet().iterator();
		GQTableRef tref;
		while(itr.hasNext()){
			tref = itr.next().getValue();
			if(tref.getParentDB()==dbref){
				filterTableReferences.put(tref.getName(),tref);
			}
		}
		return filterTableReferences;
	}

	/**
	 * First in HashMap iteration order, not in the order references were added.
	 */
	public GQTableRef getFirstTableRef() {
		if(tableReferences.size()>=1){
			Iterator<Map.Entry<String,GQTableRef>> itr = tableReferences.entrySet().iterator();
			return itr.next().getValue();
		}
		else{
			return null;
		}
	}

	public void setLocalQueries(ArrayList<LocalQuery> qrys){
		localQueries = qrys;
	}

	public ArrayList<LocalQuery> getLocalQueries(){
		return localQueries;
	}
	
	/**
	 * Element 0 holds the count of matching table references; elements 1 and 2 hold that reference
	 * and its field once a single match is found. For fields f1 and f2 whose tables are referenced
	 * once and zero times, the result is [1, tref, f1]; if f2's table is also referenced once, it
	 * returns early as [2, tref, f1]; a table referenced twice returns [2] at once.
	 */
	public ArrayList<Object> findFieldWithTableRefs(ArrayList<AnnotatedSourceField> fieldMatches){
		ArrayList<Object> result = new ArrayList<Object>(3);
		int total = 0;
		result.add(new Integer(total));
		// examine each field and determine the total
		// number of valid possible field references,
		// if more than one is found, return with total,
		// otherwise return 1 field reference.
		for(int i=0; i<fieldMatches.size(); i++){
			AnnotatedSourceField asf = fieldMatches.get(i);
			AnnotatedSourceTable ast = (AnnotatedSourceTable) asf.getParentTable();
			ArrayList<GQTableRef> tmp = getTableRef(ast);
			int count = tmp.size();
			// Reads as (count>0 && total>0) || count>1, so a second match anywhere, or two aliases
			// of one table, stops the search.
			if(count>0 && total>0 || count>1){
				result.set(0,new Integer(count+total));
				return result;
			}
			else if(count==1){
				result.set(0,new Integer(count));
				result.add(tmp.get(0));
				result.add(asf);
				total = total + count;
			}
		}
		return result;
	}

	/**
	 * Entries from sq replace those of lastSq on equal keys; output field references and local
	 * queries are not carried over.
	 */
	public static SubQuery mergeSubqueries(SubQuery lastSq, SubQuery sq, LQMergeNode mergeNode) {
		SubQuery newSQ = new SubQuery();
		newSQ.logicalQueryTree = new LQTree(mergeNode);
		newSQ.databaseReferences.putAll(lastSq.databaseReferences);
		newSQ.databaseReferences.putAll(sq.databaseReferences);
		newSQ.tableReferences.putAll(lastSq.tableReferences);
		newSQ.tableReferences.putAll(sq.tableReferences);
		newSQ.fieldReferences.putAll(lastSq.fieldReferences);
		newSQ.fieldReferences.putAll(sq.fieldReferences);
		return newSQ;
	}

	public void setOuterJoins(int outerJoins) {
		this.outerJoins = outerJoins;
	}

	public int getOuterJoins() {
		return this.outerJoins;
	}

	/**
	 * Set the parent of this correlated subquery. Only set if this subquery is
	 * a correlated subquery.
	 * @param parent the enclosing subquery
	 */
	public void setParent(SubQuery parent) {
		this.parent = parent;
	}

	public SubQuery getParent() {
		return parent;
	}

	public void setParseNodeRoot(SimpleNode parseNodeRoot) {
		this.parseNodeRoot = parseNodeRoot;
	}

	public SimpleNode getParseNodeRoot() {
		return parseNodeRoot;
	}

	public ArrayList<LQNode> getLocalQueryNodes() {
		return localQueryNodes;
	}

	public void setLocalQueryNodes(ArrayList<LQNode> localQueryNodes) {
		this.localQueryNodes = localQueryNodes;
	}

	/**
	 * Replaces the list that addOutputFieldRef appends to.
	 */
	public void setOutputFieldReferences(ArrayList<GQFieldRef> outputFieldReferences) {
		this.outputFieldReferences = outputFieldReferences;
	}
	

}
