package unity.query;

import java.sql.SQLException;

import unity.operators.OneRow;
import unity.operators.Operator;
import unity.relational.Relation;

/**
 * LQRowNode encapsulates the operators needed
 * to build and/or print a SELECT statement WITHOUT a TABLE.
 * <BR>
 * Its operator is a <B>OneRow</B> operator, which returns a single
 * empty (0 column) row.
 */
public class LQRowNode extends LQNode 
{
	private static final long serialVersionUID = 1L;

	//+========+
	//| Method |
	//+========+
	public LQRowNode()
	{
		// Zero-column output relation, so parents see a row with no attributes.
		outputRelation=new Relation(); 
	}
	public String generateSQL()
	{
		return "";
	}
	public String toString() 
	{
		return "EMPTY ROW";
	}
	/** Builds a no-op operator that returns a single empty row.
	 */
	public Operator buildOperator (Operator []children,GlobalQuery gq) throws SQLException 
	{
		// Children and gq are ignored; each call returns a new OneRow that is not recorded with
		// setOperator.
		return new OneRow();
	}
}
