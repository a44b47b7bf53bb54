package unity.operators;

import unity.functions.Expression;
import unity.functions.ExtractAttribute;
import unity.relational.Attribute;
import unity.relational.Relation;

/**
 * 
 * A projection list is a list of output attribute indices.  Each index
 * specifies one target column (field) in the output list.  The target list
 * may be optionally used to specify new names for each column in the output
 * relation of the operator associated with this <tt>ProjectionList</tt>.
 *
 * <p>
 *<b>Note</b>: if names are not provided, names will be created for the columns
 * in the output relation of the operator using the "attr" prefix.
 *</p>
 *
 */
public class ProjectionList
{
	/**
	 * index[i] is the input column for output column i. newNames, when non-null, runs parallel to
	 * index.
	 */
	private int[] index;
    private String[] newNames;




	/**
     * Construct projection list from the arrays of field indices 
     * and/or new names for these fields (may be a parallel array).
     */
    public ProjectionList(int[] ind, String[] nn) {
		index = ind;
		newNames = nn;
    }


	/**
	 * Determine whether list has names for columns
	 */
	public boolean performRename() {
		if (newNames != null) return true;
		else return false;
	}


	/**
	 * Get i-th element in index list
	 */
	public int getIndex(int i) {
		return index[i];
	}
	
	/**
	 * Return the array of field indexes.
	 */
	public int[] getIndexList() {
		return index;
	}

	
	/**
	 * Get i-th element in name list
	 */
	public String getName(int i) {
		return newNames[i];
	}


	/**
     * Return the number of fields in the projection list.
     */
    public int getNumAttributes() {
		return index.length;
    }





	/**
	 * Build a list of <tt>ExtractAttribute</tt> expressions for this
	 * projection list and also set the names of the output columns of the 
	 * Project operator.
	 */
	public Expression[] buildExpressionList(Relation outputRelation) {

		Expression[] elist = new Expression[index.length];

		for(int i=0; i < index.length; i++) {
			elist[i] = new ExtractAttribute(index[i]);

			// Default names are 1-based, so three columns become attr1, attr2, attr3.
			String name = "attr"+(i+1); // default name

	    	// newNames must have at least index.length entries when present.
	    	if (newNames != null) {
				// Use new name specified in ProjectionList
				name = newNames[i];
	    	}

			// Every output attribute is typed as a string of size 0, whatever the source column's
			// type.
			Attribute attribute = new Attribute(name,Attribute.TYPE_STRING,0);
			outputRelation.setAttribute(i,attribute);

		}	

		return elist;
	}



}
