package unity.query;

import java.util.ArrayList;

/**
 * The ResultRow Class is a simple data storage class used to return the data to the application and may be used to help calculate and
 * store a number of details about the computed result data.<br><br>
 * Data in the engine is composed of the following classes: ResultRow { ResultField1...ResultFieldN }, ResultField{ ResultValue1...ResultValueK }.
 * The ResultRow contains set of ResultFields, which represent columns in the Global Query result.  Each is identified by a distinct object type,
 * only so that it can be modified to add more meta-data to each field, such as versioning, reconciliation, and other future features.
 * <br><br>
 * The ResultField object does not subclass ResultFieldValue, but uses an array of the latter to store a list of values that it
 * represents in the view.  This is used when a query requests a field that has multiple possible representations in the original result sets that
 * were used to construct it.  For example, consider the following result sets... <br><br>
 * rs1: PID, sex <br>
 * 1, Male <br><br>
 * rs2: PID, sex2 <br>
 * 1, Female <br><br>
 * grs: PID, sex <br>
 * 1, Male/Female <br><br>
 * Each value is stored as its own ResultFieldValue, and is merged via the ResultField, which is used when more than one result can
 * possibly support one field.  This mapping of field to multiple values is a view change, and fitting in this class. 
 */
class ResultRow {
    /**
     * One slot per output column, left null until the first value for that column is added.
     */
    ResultField[] resultFields;

    /**
     * Create a dummy class to hold to hold row information.
     *
     * @param newResultFields the array of ResultFields for this ResultRow.
     */
    public ResultRow(ResultField[] newResultFields) {
        resultFields = newResultFields;
    }
    
    public ResultField[] getResultFields() {
        return resultFields;
    }
    
    /**
     * Columns are 0-based here. An empty slot returns null rather than throwing.
     */
    public Object getObject (int column) {
        ResultField rf;
        rf = resultFields[column]; //managed by column_index
	if (rf == null) {
	    return null;
	} else {
	    return resultFields[column].getObject ();
	}
    }
    
    public ArrayList getMultiValue (int column) {
        ResultField rf;
        rf = resultFields[column];
	if (rf == null) {
	    return null;
	} else {
	    return resultFields[column].getMultiValue ();
	}
    }
    
    /**
     * Check if resultFields[index] == null.
     * If it is, then add a new field holding the data and return false.
     * else
     * Add the data to the existing ResultField, which ignores it if a value
     * with the same string already exists.
     * return true if the field now holds more than one value.
     * 
     */
    public boolean addObject (Object data, int index) {	
        // The first value for a column creates its field and never counts as multi-valued.
        ResultField rf = resultFields[index];//at the particular table's column (therefore, no need to search through the columns and no table names needed!
        if (rf == null) {
	    //Default No MultiValue or information (because its the 1st)
            ResultFieldValue rfv = new ResultFieldValue (data);
            ArrayList rfValues = new ArrayList (); //add this resultFieldValue
	    rfValues.add (rfv); //what results do we know?  This result row.
            rf = new ResultField (rfValues);
            resultFields[index] = rf;
            return false;	
	}
	// Later values go through ResultField.addObject, which ignores duplicates by trimmed string.
	return rf.addObject (data); //returns true if multivalue
    }

    /**
     * Unlike getObject and addObject, this takes a 1-based column: column 1 reads resultFields[0].
     * The slot must already be filled.
     */
    public boolean isMultiValue (int column) {
        return resultFields[column - 1].isMultiValue ();
    }

    /**
     * @param newResultFields The resultFields to set.
     */
    public void setResultFields(ResultField[] newResultFields) {
        resultFields = newResultFields;
    }

    /**
     * @return The string representation of this object.
     */
    public String toString() {
        String rowString = "";

	// Every slot must be filled before printing. Columns are joined by ", ".
	for (int i = 0; i < resultFields.length; i++) {
	    if (i > 0) {
		rowString += ", ";
	    }
	    rowString += resultFields[i].toString();
	}

        return rowString;
    }
}
