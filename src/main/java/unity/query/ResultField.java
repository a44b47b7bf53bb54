package unity.query;

import java.util.ArrayList;

/**
 * This class is used by ResultRows.
 * 
 * It represents the columns of the stored rows that the user has requested.
 * 
 * Each column in a row is a ResultField, with 1+ ResultFieldValues
 * as values.  1+ values exist, because data is merged based on key attributes (if they have the same key attribute
 * which appears better in 1 row of its result set, but not in the other row in the other result set, then the 2
 * appear together, and the ResultField will have 2+ values.
 * 
 *
 */
class ResultField {
    /**
     * Holds ResultFieldValue entries in preference order; index 0 is the preferred value.
     */
    ArrayList fieldValues;

    public ResultField(ArrayList newFieldValues) {
        fieldValues = newFieldValues;
    }
    
    public ArrayList getFieldValues() {
        return fieldValues;
    }
    
    public void setFieldValues(ArrayList newFieldValues) {
        fieldValues = newFieldValues;
    }
    
    /**
     * Gets and returns the top preferred value in this result field, which
     * is the first value in the array of ResultFieldValues.  The ResultFieldValue at
     * index 0 is <b>preferred</b>, with the ResultFieldValue at index 1
     * <b>not a better choice than index 0</b>, etc.
     */
    public Object getObject () {
		// The list must be non-empty, since get(0) throws on an empty list. A null first entry
		// yields null.
		if((ResultFieldValue) fieldValues.get (0) == null) {
			return null;
		}
		else {
		    return (((ResultFieldValue) fieldValues.get (0)).getValue ());
		}
    }
    
    /**
     * Determines if this ResultField holds data that was multi-values (
     * ie: ResultFieldValues.length > 1)
     */
    public boolean isMultiValue () {
        if (fieldValues.size() > 1) {
            return true;
        } else {
            return false;
        }
    }
    
    /**
     * Gets a array of all the values of the fields by taking the values objects of
     * the ResultFieldValues in this field.   This also returns the value of only the first ResultFieldValue
	 * if the isMultiValue () method reports that it is not a multi-value
     */
    public ArrayList getMultiValue () {
        ArrayList multiValues = new ArrayList ();

	// The values come back in preference order. A single-valued field gives a one-element list.
	for (int i = 0; i < fieldValues.size(); i++) {
	    multiValues.add (((ResultFieldValue) fieldValues.get (i)).getValue ());
	}
        return multiValues;
    }
    /**
     * Inserts the given data (OBJECT) into the result field wherever
     * it thinks it should go.  Checks with the strings of objects to determine
     * of the values are the same.  If not, then multivalue is true.  If same, then false.
     * 	PRE: keyFields and the other global stuff has already been determined
     */
    public boolean addObject (Object data) {

	// Values are compared by trimmed string form, so " Male" matches "Male" and is not added
	// again. data must be non-null. Null entries are removed during the scan, and i-- keeps the
	// element that shifts into slot i from being skipped.
	if (fieldValues.size () > 0)

	    for (int i = 0; i < fieldValues.size (); i++) { 

		if (fieldValues.get (i) != null) {
		    if (data.toString ().trim ().equals (fieldValues.get (i).toString ())) 
		    {
			return false; //if same return FALSE whoever inserted it dont do anything
		    }
		}
		else {
		    fieldValues.remove (i);
		    i--;
		}
	    }
	
	//otherwise does not exist, so add it
	fieldValues.add (new ResultFieldValue (data));
	
        // Returns true only when the field now holds two or more distinct values. Adding "Female"
        // to ["Male"] returns true; adding "Male" returns false.
        if (fieldValues.size() > 1) {
	    return true; //then multivalue insertion because alread exists another entry in the table.
        }
	else {
	    return false; //only 1 value, no previous entries
        }
    }

    /**
     * Returns a string representation of this result field.
     * When multi-values exist, then the values are separated by commas.
     */
    public String toString () {
        // The preferred value comes first and alternatives follow in parentheses. [a] gives "a",
        // [a,b] gives "a ( b ) ", and [a,b,c,d] gives "a ( b, c, d ) ".
        String resultFieldString = "";

	for (int i = 0; i < fieldValues.size (); i++) {
	    if ((fieldValues.size () > 1) && (i == 0) && (i < (fieldValues.size () - 1)))
		resultFieldString += fieldValues.get (i);
	    else if ((fieldValues.size () > 1) && (i == 1) && (i == (fieldValues.size () - 1)))
		resultFieldString += " ( " + fieldValues.get (i) + " ) ";
	    else if ((fieldValues.size () > 2) && (i == 1) && (i < (fieldValues.size () - 1)))
		resultFieldString += " ( " + fieldValues.get (i) + ", ";
	    else if ((fieldValues.size () > 2) && (i > 1) && (i < (fieldValues.size () - 1)))
		resultFieldString += fieldValues.get (i) + ", ";
	    else if ((fieldValues.size () > 2) && (i > 1) && (i == (fieldValues.size () - 1)))
		resultFieldString += fieldValues.get (i) + " ) ";
	    else
		resultFieldString += fieldValues.get (i);
	  }
        
        return resultFieldString;
    }
}
