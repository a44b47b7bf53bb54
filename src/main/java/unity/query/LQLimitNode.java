package unity.query;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashSet;

import unity.mapping.DatabaseFunction;
import unity.mapping.DatabaseMapping;
import unity.operators.Limit;
import unity.operators.Operator;
import unity.relational.Relation;

/**
 * Some databases have special syntax for limits,
 * we assume this is a LIMIT command and convert this to
 * syntax accordingly
 * 
 */
public class LQLimitNode extends LQNode {
	private int start, count;
	private int limitType;
	public static int TYPE_LIMIT = 1;
	public static int TYPE_TOP = 2;
	public static int TYPE_OVER = 3;
	public static int TYPE_ROWNUM = 4;
	
	public LQLimitNode(int start, int count) {
		super();
		type = LIMIT;
		this.start = start;
		this.count = count;
	}

	public String generateSQL() {
		StringBuffer buf = new StringBuffer(100);
		// A count of 0 or Integer.MAX_VALUE means no row limit, so only the offset is emitted. For
		// example, start 20 and count 10 gives "LIMIT 10 OFFSET 20".
		if (count != 0 && count != Integer.MAX_VALUE) {
			buf.append("LIMIT " + count);
		}
		if (start != 0) {
			buf.append(" OFFSET " + start);
		}
		return buf.toString();
	}
	
	/**
	 * Watch out, we assume a natural number for start
	 */
	public String generateSQL_Limit(){
		// Parameters are passed in the order count, then start.
		ArrayList<String> param = new ArrayList<String>(2);
		param.add(count+"");
		param.add(start+"");
		String key = getSignature();
		// Reset on every call, so the type reflects only the latest conversion.
		limitType = TYPE_LIMIT;
		
		String text = DatabaseMapping.convert(key, this, param, null);
		// check for special limit functions
        if(text.contains("#")){
            // there is a special case to handle
        	if(text.contains("#TOP#")){
        		limitType = TYPE_TOP;
        		return text.substring(5);
        	}else if(text.contains("#TOPO#")){
        		limitType = TYPE_TOP;
        		return text.substring(6);
        	}else if(text.contains("#OVER#")){
        		limitType = TYPE_OVER;
        		return text.substring(6);
        	}else if(text.contains("#ROWNUM#")){
        		limitType = TYPE_ROWNUM;
        		return text.substring(8);
        	}
        }
		return text;
	}
	
	/**
	 * converts the start/end into a enum string
	 */
	public String getSignature(){
		// Only a positive start selects the offset form; zero or negative start uses the plain
		// limit form.
		if(start>0){
			return "#LIMIT_OFFSET#";
		}
		return "#LIMIT#";
	}
	
	public boolean hasOffset(){
		if(start>0){
			return true;
		}
		return false;
	}
	
	public String getLimitKey(){
		return "#LIMIT#";
	}

	public String toString() {
		return generateSQL() + super.toString();
	}

	public Operator buildOperator(Operator[] children, GlobalQuery gq) throws SQLException {
		outputRelation = new Relation(children[0].getOutputRelation());
		return new Limit(children[0], start, count);
	}

	public int getStart() {
		return start;
	}

	public void setStart(int start) {
		this.start = start;
	}

	public int getCount() {
		return count;
	}

	public void setCount(int count) {
		this.count = count;
	}
	
	/**
	 * Here we check functions expressed in the current DB, if we don't have
	 * one then consider the conversion required is done in PelveLin. For a
	 * #TOPO# mapping a new LIMIT node is moved under this one and this node
	 * executes in PelveLin.
	 */
	protected HashSet<GQDatabaseRef> getDatabaseRefs(GQDatabaseRef parentDB, boolean localExecution) {
		HashSet<GQDatabaseRef> refs = new HashSet<GQDatabaseRef>(2);
		
		// here we need to check the type of the function
		DatabaseFunction df = DatabaseMapping.getMapping(getSignature(),getDatabase(), null);
		
		if(df==null){
			// this function is not defined  we therefore assume we are converting below
			// in PELVELIN
			refs.add(GQDatabaseRef.PELVELIN_DBREF);
		}
		else{
			String st = df.getExprText();
			// check for special cases
			if(st.contains("#TOPO#")){
				// here we relocate the limit node to be in PELVELIN
				LQLimitNode newLN = new LQLimitNode(0,this.getCount()+this.getStart());
				// The subtree is relinked under the new node before it is detached from this one,
				// so the child's parent pointer never refers to a node it is no longer under.
				newLN.addChild(this.getChild(0));
				this.getChild(0).setParent(newLN);
				newLN.setDatabase(this.getDatabase());
				newLN.setParent(this);
				removeChild(0);
				addChild(newLN);
				// set the database to PelveLin now
				setDatabase(GQDatabaseRef.PELVELIN_DBREF);
				
				// we add the new LIMIT and the old LIMIT...
				refs.add(newLN.getDatabase());
				refs.add(GQDatabaseRef.PELVELIN_DBREF);
			}
			// otherwise ok we leave this in here...
		}
		
		return refs;
	}

	/**
	 * Returns the type of LIMIT being used in this query.
	 */
	public int getLimitType() {
		return limitType;
	}
}
