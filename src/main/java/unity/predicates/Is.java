package unity.predicates;

public class Is extends Predicate {

	private boolean isNot = false;
	
	/**
	 * arg2 is ignored; only the nullness of arg1 decides, and isNot flips the result.
	 */
	public boolean evaluate(Object arg1, Object arg2) {		
				
		if (isNot) {//IS NOT
			if (arg1 != null) //IS NOT NULL => !(arg1 is NULL)
				return true;
			else //arg1 = NULL -> false
				return false;
		} else { //IS 
			if (arg1 == null) //IS NULL: true, if arg1 is null
				return true;
			else
				return false;
		}							
	}
		
	public Is(boolean isnot) {
		this.isNot = isnot;
	}
	
	public String toString() {
		if (isNot) 
			return "IS NOT NULL";
		else
			return "IS NULL";
	}

}
