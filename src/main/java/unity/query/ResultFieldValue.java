package unity.query;

/**
 * A ResultField may have many values of a particular column.
 * When a user queries for data from the system, the user might get back 
 * multiple rows of the same key attribute, or columns of the same field.
 * A unique key attribute means a unique row (one entry)
 * A non-key attribute means one (preferred value) and the
 * rest of the non-key attributes/ columns are placed into seperate ResultFieldValues, 
 */
class ResultFieldValue {
    Object value = null;

    /**
     * The value may be null.
     */
    public ResultFieldValue(Object initialValue) {
        value = initialValue;
    }
    
    public Object getValue() {
        return value;
    }
    
    public void setValue (Object newValue) {
        value = newValue;
    }
    
    /**
     * This is used to print out the values as a string.  If necessary,
     * Then more information is filled into this object, to differentiate returned
     * object between traditional objects of String, like Most Preferred and the many,
     * many values of a multi-value. This is especially useful when an object is part
     * of a result that has many other ResultFieldValues.
     */
    public String toString() {

    	// Surrounding whitespace is trimmed so equal values print alike and compare equal in
    	// ResultField.addObject. A null value returns null, not the string "null".
    	if (value != null) {
    	    return value.toString().trim();
    	} else {
    	    return null;
    	}
    }
}
