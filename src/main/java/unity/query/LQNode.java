package unity.query;

import java.io.Serializable;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;

import unity.annotation.SourceDatabase;
import unity.operators.Operator;
import unity.relational.Relation;
import unity.util.StringFunc;

/**
 *  LQNode represents a node in the LQSQL parse tree.  The actual tree will be
 *  represented by linking the nodes
 */
public abstract class LQNode implements LQTreeConstants, Serializable
{
	private static final long serialVersionUID = 1L;
	
	/**
	 *  The type of node is stored here.
	 */
	protected int type;
	/**
	 *  The parent of this node.  null if this is the root node.
	 */
	protected LQNode parent;
	/**
	 *  This is a list of this nodes children.  If equal to null, this node
	 *  has no children.
	 */
	protected ArrayList<LQNode> children;
	/**
	 *  This is the content of this node.
	 */
	protected Object content;
	/**
	 *  This is the reference object for this node, if any.
	 */
	protected Object reference;
	/**
	 *  The source database that this node executes against.
	 */
	protected GQDatabaseRef database;
	/**
	 *  The output relation of the operator stored in this tree node.
	 */
	protected Relation outputRelation;
	/**
	 *  The amount of memory available in tuples for this node.
	 */
	protected long memorySizeTuples;
	/**
	 *  The operator for this node.
	 */
	protected Operator op;
	/** 
	 * True if this node can store a hybrid group 
	 * */
	protected boolean isHGRootCandidate;
		
  	/**
  	 *  Main constructor, initializes the type to -1 (unset).
  	 */
	public LQNode()
	{
		type = -1;
		parent = null;
		outputRelation = null;
		isHGRootCandidate = false;
	}
	
	/**
	 * Copy constructor. Does a shallow copy.
	 */
	public LQNode(LQNode n)
	{
		// Only the children list is copied; the children themselves, the parent, content and
		// references are shared. The output relation, operator and memory size are not copied.
		type = n.type;
		if (n.children != null)
			children = new ArrayList<LQNode>(n.children);
		parent = n.parent;
		content = n.content;
		reference = n.reference;
		database = n.database;
	}
	
	public void setOperator(Operator o)
	{
		op = o;
	}
	
	public Operator getOperator()
	{
		return op;
	}
	
	public Object clone()
	{
		try
		{
			// LQNode does not implement Cloneable itself, so this succeeds only for subclasses
			// that do; otherwise null is returned.
			return super.clone();
		}
		catch (CloneNotSupportedException e)
		{
			e.printStackTrace();
			return null;
		}
	}
    
	/**
	 *  Sets the memory size tuples for this node.
	 */
	public void setMemorySizeTuples(long tuples)
	{
		memorySizeTuples = tuples;
	}
	
	/**
	 *  Sets the type of the parse node
	 *  @param t The node type to set.
	 */
	public void setType(int t)
	{
		type = t;
	}

	/**
	 *  Gets the type of this parse node.
	 */
	public int getType()
	{
		return type;
	}

	public LQNode getParent()
	{
		return parent;
	}

	public void setParent(LQNode parent)
	{
		this.parent = parent;
	}

	public boolean hasChildren()
	{
		if (getNumChildren() != 0)
			return true;
		else
			return false;
	}
	public int getNumChildren()
	{
		return (children == null) ? 0 : children.size();
	}

	public LQNode getChild(int index)
	{
		// Out-of-range indexes return null rather than throwing.
		return ((index < getNumChildren()) && (index >= 0)) ?
				children.get(index) : null;
	}
	
	public LQNode getChild()
	{
		// A non-null but empty children list throws here.
		if (children != null)
			return children.get(0);
		else
			return null;
	}
	
	public ArrayList<LQNode> getChildren()
	{
		return children;
	}
	
	public int indexOfChild(LQNode child)
	{
		return (children == null) ? -1 : children.indexOf(child);
	}
	
	public boolean containsChild(LQNode child)
	{
		return (children == null) ? false : children.contains(child);
	}
	
	public void addChild(LQNode child)
	{
		if (children == null)
			children = new ArrayList<LQNode>();

		children.add(child);
	}
	
	public void removeChild(int index)
	{
		// Negative indexes are not filtered and will throw.
		if ((children != null) && (index < children.size()))
			children.remove(index);
	}
	
	public void removeChild(LQNode n)
	{
		if (children != null)
			children.remove(n);
	}
	
	public void removeChild()
	{
		if (children != null)
			children.remove(0);
	}
	
	public Object getContent()
	{
		return content;
	}

	public void setContent(Object content)
	{
		this.content = content;
	}
	
	public Object getReference()
	{
		return reference;
	}

	public void setReference(Object ref)
	{
		reference = ref;
	}
	
	public void replaceChild(LQNode oldChild, LQNode newChild)
	{
		int idx = indexOfChild(oldChild);
		if (idx == -1)
			return;
		
		// Does nothing if oldChild is not a child; only the first equal entry is replaced.
		children.set(idx, newChild);
	}
	
	public void setChild(int idx, LQNode newChild)
	{
		children.set(idx, newChild);
	}

	public abstract String generateSQL();

	/**
	 *  A list of objects is returned representing the required fields for the
	 *  subtree that this node is the root of.  By default this implementation
	 *  collects the required fields of all children.
	 */
	public ArrayList<Object> getRequiredFields()
	{
		ArrayList<Object> result = new ArrayList<Object>();
		ArrayList<Object> childFields = null;
		
		// Throws if children is null; leaf subclasses must override this.
		for (int i=0; i<children.size(); i++)
		{
			childFields = children.get(i).getRequiredFields();
			result.addAll(childFields);
		}
		
		return result;
	}
	
	/**
	 * Builds the operators for this node.  Each node should build operators for
	 * its children in order and set their parents.    
	 * @param gq The GlobalQuery object.
	 */
	public abstract Operator buildOperator(Operator[] children, GlobalQuery gq) throws SQLException;
	
	/**
	 * Returns the number of tuples this node will produce.
	 */
	public int numTuples()
	{
		return 0;
	}
	
	/**
	 * Returns the average number of bytes in a tuple this node will produce.
	 */
	public int tupleSize()
	{
		return 0;
	}
	
	/**
	 * Returns the output relation of the node.
	 */
	public Relation getOutputRelation()
	{
		return outputRelation;
	}
	
	/**
	 * Sets the output relation for this node.
	 */
	public void setOutputRelation(Relation r)
	{
		outputRelation = r;
	}

	public String stripDBAttr(String attribute)
	{
		// Keeps the last two dot-separated parts, e.g. "db.tab.col" gives "tab.col". The attribute
		// must contain at least one dot.
		int index = attribute.substring(0, attribute.lastIndexOf("."))
				.lastIndexOf(".");
		return attribute.substring(index + 1);
	}

	public String stripDBTable(String table)
	{
		return table.substring(table.lastIndexOf(".") + 1, table.length());
	}
	
	/**
	 * A debug method that prints the parse tree from here to any children.
	 */
	public void print(int depth)
	{
		/* Print out the Content of this node. */
		System.out.println
			(StringFunc.spaces(3 * depth) + content + " type " + type);
		depth++;

		for (int i = 0; i < getNumChildren(); i++)
			getChild(i).print(depth);
	}
	
	public static ArrayList<LQExprNode> getAllExprNodes(LQNode node)
	{
		ArrayList<LQExprNode> result = new ArrayList<LQExprNode>();
		
		if (node != null) {
			// Type 100 nodes are collected as leaves; for type 103 only the first child is
			// searched, and its other children are skipped.
			if ((node instanceof LQExprNode) && node.type == IDENTIFIER) {
				result.add((LQExprNode)node);
			} else if ((node instanceof LQExprNode) && node.type == AS_IDENTIFIER) {
				result.addAll(getAllExprNodes(node.getChild(0)));
			} else {
				for (int i=0; i<node.getNumChildren(); i++) {
					result.addAll(getAllExprNodes(node.getChild(i)));
				}
			}
		}
		
		return result;
	}
	
	/**
	 * Sets this node as a possible breakpoint at which query 
	 * can be broken into two for execution using hyper-graph operators
	 */
	public void setHGRootCandidate()
	{
		isHGRootCandidate = true;
	}

	/**
	 *  Returns the source database for this node.
	 */
	public SourceDatabase getSourceDatabase()
	{
		LQNode curr = this;
		
		// Walks up the parents until a node's reference is a database reference; null if none up
		// to the root.
		while (curr != null)
		{
			if (curr.reference instanceof GQDatabaseRef)
				return ((GQDatabaseRef)curr.reference).getDatabase();
			
			curr = curr.getParent();
		}
		
		return null;
	}

	public String toString()
	{
		if (database != null)
		{
			StringBuffer buf = new StringBuffer(100);
			buf.append(" (source: ");
			buf.append(database.getName());
			buf.append(")");
			
			return buf.toString();
		}
		else
			return "";
	}
	
	/**
	 * Checks if node is a descendant of parent if parent is passed 
	 * in as the root of the tree. This is a recursive function.
	 */
	public static boolean isDescendant(LQNode parent, LQNode node)
	{	
		// Identity is checked before null, so isDescendant(null, null) returns true.
		if(parent == node)
			return true;
		if(parent == null)
			return false;
		
		for(int i=0; i<parent.getNumChildren(); i++)
			if(isDescendant(parent.getChild(i), node))
				return true;
		return false;
	}
	
	/**
	 * Returns the database reference for this node.
	 */
	public GQDatabaseRef getDatabase()
	{
		return database;
	}
	
	/**
	 * Sets the database for this input node.  This function is useful when constructing
	 * queries rather than parsing them. 
	 */
	public void setDatabase(GQDatabaseRef database)
	{
		this.database = database;
	}
	
	/**
	 * Determines the database for each node in the subtree from the database
	 * references of its children and of the node itself.
	 * @param parentDB reference to the parent database object
	 * @param localExecution true if the tree should be pushed to a source if possible
	 * @return reference object with database changed to the PelveLin reference if there 
	 * are multiple databases or the database if there is only one database.
	 */
	public GQDatabaseRef setDatabase(GQDatabaseRef parentDB, boolean localExecution)
	{	
		// Children are resolved first, recursively setting their databases, so this node's own
		// references are compared against what the children already use.
		HashSet<GQDatabaseRef> refs = getChildDatabaseReferences(parentDB, localExecution);
		setDatabaseByRefs(refs);
		
		/* add any references of this node itself that do not refer to a
		   database already referenced by the children. */
		HashSet<GQDatabaseRef> ownRefs = getDatabaseRefs(parentDB, localExecution);
		
		Iterator<GQDatabaseRef> it = ownRefs.iterator();
		
		while (it.hasNext()) {
			GQDatabaseRef gqref = it.next();
			if (gqref == null) continue;
			
			Iterator<GQDatabaseRef> it2 = refs.iterator();
			boolean found=false;
			
			while (it2.hasNext()) {
				// Two references count as the same database when their databases are the identical
				// object, not merely equal.
				if (it2.next().getDatabase() == gqref.getDatabase()) {
					found=true;
					break;
				}
			}
		
			if (found == false) refs.add(gqref);
		}
		
		// Called again after adding this node's own references. An empty set leaves database
		// unchanged.
		setDatabaseByRefs(refs);
		return database;
	}
	
	private void setDatabaseByRefs(HashSet<GQDatabaseRef> refs)
	{	
		//if the set is greater than one, we need to use the Unity
		//source, otherwise, it is from the database reference. 
		if (refs.size() > 1) 
			database = GQDatabaseRef.PELVELIN_DBREF;
		else if (refs.size() == 1)
			database = refs.iterator().next();
	}
	
	/**
	 * This method gets all the database references for this node without altering
	 * or splitting the tree in any way. 
	 * 
	 * @return set of database references
	 */
	public HashSet<GQDatabaseRef> getDatabaseRefs(GQDatabaseRef parentDB)
	{
		return getDatabaseRefs(parentDB, false);
	}
	
	/**
	 * Subclasses need to override this method to check any subobjects 
	 * for their database references returning them accordingly.  However,
	 * it should *not* not alter or split the tree in any way. 
	 * 
	 * @param parentDB
	 * @param localExecution
	 * @return set of database references
	 */
	protected HashSet<GQDatabaseRef> getDatabaseRefs(GQDatabaseRef parentDB, boolean localExecution)
	{
		return new HashSet<GQDatabaseRef>(1);
	}
	
	protected HashSet<GQDatabaseRef> getChildDatabaseReferences(GQDatabaseRef parentDB, boolean localExecution)
	{
		HashSet<GQDatabaseRef> refs = new HashSet<GQDatabaseRef>(5);
		
		/* search children for their database references, keeping only one
		   reference per database. */
		for (int i=0; i<getNumChildren(); i++) {
			GQDatabaseRef dbref = getChild(i).setDatabase(parentDB, localExecution);
		
			if (dbref != null) {
				boolean found = false;
				Iterator<GQDatabaseRef> it = refs.iterator();
				
				while (it.hasNext()) {
					if (it.next().getDatabase() == dbref.getDatabase()) {
						found = true;
						break;
					}
				}
				
				if (!found) {
					refs.add(dbref);
				}
			}
		}
		
		return refs;
	}
}
