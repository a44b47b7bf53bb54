/*
 * Describes the ordered columns of a relation as one shared array of Attribute objects, with
 * lookups by name, reference object or generated SQL text, plus concatenation, projection, a
 * union-compatibility check and a row-size estimate. The no-arg constructor leaves the array null,
 * and most methods dereference it directly, so mergeRelation or a constructor with attributes must
 * run first. unionCompatible pairs columns through Attribute.unionCompatible and fills per-column
 * conversion expressions for each side that needs them.
 */
package unity.relational;

import java.io.Serializable;
import java.sql.SQLException;

import unity.functions.Expression;
import unity.functions.ExtractAttribute;
import unity.operators.ProjectionList;
import unity.query.LQExprNode;

public class Relation implements Serializable {
    private static final long serialVersionUID = 1L;
    /**
     * Null until a constructor or mergeRelation sets it; the array constructor keeps the caller's
     * array itself, not a copy.
     */
    private Attribute[]                             attributes;

    public Relation() {
	attributes = null;
    }

    /**
     * Constructs a Relation from an array of Attributes.
     */
    public Relation(Attribute[] attrs) {
	attributes = attrs;
    }

    /**
     * Builds a new array holding a new Attribute made from each of r's attributes; r's array must
     * not be null.
     */
    public Relation(Relation r) {
	attributes = new Attribute[r.attributes.length];
	for (int i=0; i < attributes.length; i++) {
	    attributes[i] = new Attribute(r.attributes[i]);
	}
    }

    public int getAttributeType(int index) {
	return attributes[index].getType();
    }

    public void setAttributeType(int i, int type) {
	attributes[i].setType(type);
    }

    public int getNumAttributes() {
	return attributes.length;
    }

    public Attribute getAttribute(int index) {
	return(attributes[index]);
    }

    public void setAttribute(int index, Attribute a) {
	attributes[index] = a;
    }

    /**
     * Name match ignores case and the first match wins; -1 when nothing matches.
     */
    public int getAttributeIndexByName(String name) {
	for (int i=0; i < attributes.length; i++) {
	    if (attributes[i].getName().equalsIgnoreCase(name)) {
		return(i);
            }
	}
	return(-1);
    }


    /**
     * Compares with ==, so only the identical object matches; -1 if none.
     */
    public int getAttributeIndex(Object ref) {
	for (int i=0; i < attributes.length; i++) {
	    if (attributes[i].getReference()==ref) {
		return i;
	    }
        }
	return( -1);
    }

    /**
     * Matches when ref occurs anywhere in an LQExprNode reference's generated SQL, so a short ref
     * can hit a longer expression; first match wins, and a null array gives -1.
     */
    public int getAttributeIndexByReferenceString(String ref) {
        if ( attributes == null) return( -1);
	for (int i=0; i < attributes.length; i++) {
	    Object attrRef = attributes[i].getReference();
	    if (attrRef!=null && attrRef instanceof LQExprNode) {
		if (((LQExprNode)attrRef).generateSQL().indexOf(ref) >=0) {
		    return i;
		}
	    }
	}
	return(-1);
    }

    /**
     * With no attributes yet, takes r's attribute objects; otherwise appends them, e.g. 3 existing
     * plus 2 from r gives 5, with r's attribute k at index 3+k. Attributes are shared with r, not
     * copied.
     */
    public void mergeRelation(Relation r) {
	if (attributes == null) {
	    attributes = new Attribute[r.attributes.length];
	    for (int i=0; i < r.attributes.length; i++) {
		attributes[i] = r.attributes[i];
            }
	    return;
        }
	int len = attributes.length + r.attributes.length;
	Attribute[] attr = new Attribute[len];
        int i;
	for (i=0; i < attributes.length; i++) {
	    attr[i] = attributes[i];
        }
	for (i=attributes.length; i < len; i++) {
	    attr[i] = r.attributes[i-attributes.length];
        }
	attributes = attr;
    }

    public Relation projectRelation(ProjectionList plist) {
	Attribute[] attrs = new Attribute[plist.getNumAttributes()];
	for (int i=0; i < attrs.length; i++) {
	    attrs[i] = new Attribute(getAttribute(plist.getIndex(i)));
        }
	if (plist.performRename()) {
	    for (int i=0; i < attrs.length; i++) {
		attrs[i].setName(plist.getName(i));
            }
        }
	return(new Relation(attrs));
    }

    public String toString() {
	StringBuffer sb = new StringBuffer();
	for (int i=0; i < attributes.length; i++) {
	    sb.append(attributes[i].toString());
	    sb.append(" ");
        }
	return(sb.toString());
    }

    /**
     * Throws SQLException unless both sides have the same attribute count. flags[0] or flags[1]
     * ends true when the left or right side needs conversion, and that side's exprConvert array,
     * needing one slot per attribute, then gets an entry for every column. Converted columns also
     * get their type changed in the input relations.
     */
    public static Relation unionCompatible(Relation leftRelation,
                                           Relation rightRelation,
                                           Expression[] exprConvertLeft,
                                           Expression[] exprConvertRight,
                                           boolean flags[]) throws
	SQLException {

	if (leftRelation.getNumAttributes() != rightRelation.getNumAttributes()) {
	    throw new SQLException(
		"Relations are not union-compatible because they do not have the same number of attributes.");
        }

	flags[0] = flags[1] = false;

	Expression[] expr = new Expression[2];
	boolean[] attrFlag = new boolean[2];
	int i;

	// Column i is replaced by the merged attribute at the loop end, so columns before i already
	// hold output types when earlier entries are backfilled.
	Relation outputRelation = new Relation(leftRelation);

	for (i=0; i < leftRelation.getNumAttributes(); i++) {

	    Attribute leftAttr = leftRelation.getAttribute(i);
	    Attribute rightAttr = rightRelation.getAttribute(i);
	    Attribute outputAttribute = Attribute.unionCompatible(leftAttr,
		rightAttr, attrFlag, expr, i);

	    // Example: if the left side first needs conversion at column 2, columns 0 and 1 get
	    // ExtractAttribute entries with their output types, column 2 gets expr[0], and each later
	    // column gets expr[0] or an ExtractAttribute.
	    if ( (flags[0] || attrFlag[0])) {
		if (!flags[0]) { // this is the first time conversion is necessary
		    flags[0] = true;
		    for (int j=0; j < i; j++) { // and therefore the expressions must be created for ALL previous attributes
			exprConvertLeft[j] = new
			    ExtractAttribute(j,
					     outputRelation.getAttribute(j).getType());
                    }
                }

		if (attrFlag[0]) {
		    leftRelation.setAttributeType(i, outputAttribute.getType());
		    exprConvertLeft[i] = expr[0];
		}
		else {
		    exprConvertLeft[i] = new ExtractAttribute(i,
			outputAttribute.getType());
                }
            }
	    if ( (flags[1] ||
		    attrFlag[1])) {
		if (!flags[1]) { // this is the first time conversion is necessary
		    flags[1] = true;
		    for (int j=0; j < i; j++) { // and therefore the expressions must be created for ALL previous attributes
			exprConvertRight[j] = new ExtractAttribute(j,
			    outputRelation.getAttribute(j).getType());
                    }
                }

		if (attrFlag[1]) {
		    rightRelation.setAttributeType(i, outputAttribute.getType());
		    exprConvertRight[i] = expr[1];
		}
		else {
		    exprConvertRight[i] = new ExtractAttribute(i,
			outputAttribute.getType());
                }
            }
	    outputRelation.setAttribute(i, outputAttribute);
        }
	return outputRelation;
    }

    /**
     * Zero sizes count as 10 and sizes above 10000 are capped; e.g. sizes 0, 4 and 50000 give 10 +
     * 4 + 10000 = 10014.
     */
    public int calculateSize() {
	int size = 0;
	for (int i = 0; i < getNumAttributes(); i++) {
	    int attrSize = attributes[i].getByteSize();
	    if (attrSize == 0) {
		attrSize = 10;
            }
	    if (attrSize > 10000) {
		attrSize = 10000;
            }
	    size = size + attrSize;
        }
	return size;
    }

} // end of Relation class
