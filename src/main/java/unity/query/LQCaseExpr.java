/*
 * Represents a SQL CASE expression in a logical query tree, in either simple form (a switch
 * expression compared with each case) or searched form (each case a condition). The same node
 * becomes SQL text through DatabaseMapping, an executable Expression over an input relation, or
 * the set of database references needed to evaluate it. Whether switchExpr is null picks the form
 * on all three paths.
 */
package unity.query;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashSet;

import unity.functions.CaseExpr;
import unity.functions.CaseIfExpr;
import unity.functions.Expression;
import unity.mapping.DatabaseMapping;
import unity.predicates.SelectionPredicate;
import unity.relational.Attribute;
import unity.relational.Relation;

public class LQCaseExpr extends LQExprNode implements Cloneable {

	private static final long serialVersionUID = 1L;
	/**
	 * Null selects the searched form; otherwise each case is an expression compared with this
	 * value.
	 */
	private LQExprNode switchExpr;
	/**
	 * Parallel to values: entry i of values is the result when case i matches, so values needs at
	 * least as many entries as cases.
	 */
	private ArrayList<LQNode> cases;
	private ArrayList<LQExprNode> values;
	/**
	 * Optional; when null, no ELSE argument is passed on.
	 */
	private LQExprNode elseExpr;
	
	public LQCaseExpr() {
	}
	
	/**
	 * Copies field references only, so the two nodes share the same cases and values lists.
	 */
	public LQCaseExpr(LQCaseExpr n) {
		super(n);
		switchExpr = n.switchExpr;
		cases = n.cases;
		values = n.values;
		elseExpr = n.elseExpr;
	}

	public LQExprNode getSwitchExpr() {
		return switchExpr;
	}

	public void setSwitchExpr(LQExprNode switchExpr) {
		this.switchExpr = switchExpr;
	}

	public ArrayList<LQNode> getCases() {
		return cases;
	}

	public void setCases(ArrayList<LQNode> cases) {
		this.cases = cases;
	}

	public ArrayList<LQExprNode> getValues() {
		return values;
	}

	public void setValues(ArrayList<LQExprNode> values) {
		this.values = values;
	}

	public LQExprNode getElseExpr() {
		return elseExpr;
	}

	public void setElseExpr(LQExprNode elseExpr) {
		this.elseExpr = elseExpr;
	}

	public String generateSQL() {
		String lookupKey = "CASE (simple)";
		if (switchExpr == null)
			lookupKey = "CASE";
		// Arguments are ordered switch, then case/value pairs, then else; for example switch x,
		// cases [1,2], values [a,b], else c gives [x,1,a,2,b,c].
		ArrayList<String> param = new ArrayList<String>();
		if (switchExpr != null)
			param.add(switchExpr.generateSQL());
		for (int i=0; i<cases.size(); i++) {
			param.add(cases.get(i).generateSQL());
			param.add(values.get(i).generateSQL());
		}
		if (elseExpr != null)
			param.add(elseExpr.generateSQL());
		return DatabaseMapping.convertUnity(lookupKey, this, param, this);
	}
	
	public String toString() {
		return generateSQL();
	}
	
	public Expression buildExpression(Relation inputRelation, Attribute outputAttribute, GlobalQuery gq) throws SQLException {
		Expression sExpr = null;
		ArrayList<Expression> valueExpr = new ArrayList<Expression>();
		Expression eExpr = null;
		for (int i=0; i<values.size(); i++) {
			LQExprNode en = values.get(i);
			valueExpr.add(en.buildExpression(inputRelation, outputAttribute, gq));
		}
		if (elseExpr != null)
			eExpr = elseExpr.buildExpression(inputRelation, outputAttribute, gq);
		if (switchExpr != null) {
			sExpr = switchExpr.buildExpression(inputRelation, outputAttribute, gq);
			ArrayList<Expression> caseExpr = new ArrayList<Expression>();
			for (int i=0; i<cases.size(); i++) {
				// Simple form expects every case to be an LQExprNode; a condition node here throws
				// ClassCastException.
				LQExprNode en = (LQExprNode) cases.get(i);
				caseExpr.add(en.buildExpression(inputRelation, outputAttribute, gq));
			}
			return new CaseExpr(sExpr, caseExpr, valueExpr, eExpr);
		}
		ArrayList<SelectionPredicate> caseExpr = new ArrayList<SelectionPredicate>();
		for (int i=0; i<cases.size(); i++) {
			// Searched form expects every case to be an LQCondNode, built as a selection
			// predicate.
			LQCondNode cn = (LQCondNode) cases.get(i);
			caseExpr.add(cn.buildSelectionPredicate(inputRelation, gq));
		}
		return new CaseIfExpr(caseExpr, valueExpr, eExpr);
	}
	
	public Object clone() {
		try {
		// Only children is rebuilt, with each child cloned; the other fields come from
		// super.clone.
		LQExprNode ln = (LQExprNode) super.clone();
		if (children != null) {
			ln.children = new ArrayList<LQNode>(children.size());
			for (int i=0; i<children.size(); i++)
				ln.children.add((LQNode) children.get(i).clone());
		} else
			ln.children = null;
		return ln;
		} catch (Exception e) {
			System.out.println(" exception while cloning "+e);
			// Callers receive null when cloning fails, after the message is printed.
			return null;
		}
	}

	@Override
	public HashSet<GQDatabaseRef> getDatabaseRefs(GQDatabaseRef parentDB, boolean localExecution) {
		HashSet<GQDatabaseRef> refs = new HashSet<GQDatabaseRef>(5);
		if (localExecution) {
			// Local execution assigns this node to PELVELIN_DBREF without visiting subexpressions.
			database = GQDatabaseRef.PELVELIN_DBREF;
			refs.add(database);
			return refs;
		}
		// Determine which databases are used in this CASE expression
		if (database == null)
			database = parentDB;
		// Check if the case expression is supportable by the database
		String lookupKey = "CASE (Simple)";
		if (switchExpr == null)
			lookupKey = "CASE";
		int supported = DatabaseMapping.isSupported(lookupKey, database, this);
		// Any support result other than 0 or 1 forces the whole CASE to run in PelveLin, and
		// subexpressions are then not visited.
		if (supported != 0 && supported != 1) {
			database = GQDatabaseRef.PELVELIN_DBREF;
			refs.add(database);
			return refs;
		}
		// Now we have to check all subexpressions
		GQDatabaseRef ref;
		if (switchExpr != null) {
			// Subexpressions are given parentDB, not this node's database; null results are
			// skipped, and the HashSet keeps one entry per distinct reference.
			ref = switchExpr.setDatabase(parentDB, localExecution);
			if (ref != null)
				refs.add(ref);
		}
		if (elseExpr != null) {
			ref = elseExpr.setDatabase(parentDB, localExecution);
			if (ref != null)
				refs.add(ref);
		}
		for (int i=0; i<cases.size(); i++) {
			ref = cases.get(i).setDatabase(parentDB, localExecution);
			if (ref != null)
				refs.add(ref);
			ref = values.get(i).setDatabase(parentDB, localExecution);
			if (ref != null)
				refs.add(ref);
		}
		return refs;
	}
}
