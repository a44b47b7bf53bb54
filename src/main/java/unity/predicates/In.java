package unity.predicates;

import java.sql.SQLException;
import java.util.ArrayList;

public class In extends Predicate {

	private boolean isNot = false;
	
	/**
	 * valList must be an ArrayList; matching uses Equal.isEqual, so Integer 1 and Long 1 match.
	 */
	public boolean evaluate(Object arg1, Object valList) throws SQLException {		
		if (arg1 == null) return false; // NULL [NOT] IN (...) is unknown
		ArrayList<Object> values = (ArrayList<Object>)valList;		
		for (int i=0;i<values.size();i++) {				
			Object val2 = values.get(i); //atomic value in a list
			//val1 matches value in list
			if (Equal.isEqual(arg1, val2)) {				
				if (isNot) 
					return false;
				else
					return true;
			}			
		}	
	//didn't match any atomic val in list
		if (isNot) 
			return true;
		else
			return false;		
	}
	
	public In(boolean isnot) {
		this.isNot = isnot;
	}
	
	public String toString() {
		return "IN";
	}

}
