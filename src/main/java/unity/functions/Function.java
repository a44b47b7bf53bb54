/*
 * Base class for functions, with an argument type check that wraps each mismatched argument in an
 * F_Cast.
 */
package unity.functions;

import java.sql.SQLException;

import unity.relational.Attribute;

public abstract class Function extends Expression {

    private static final long serialVersionUID = 1L; // For java.io.Serializable.

    /**
     * Checks every child by using the array length as the count.
     */
    public static Expression[] validateTypes(String funcName,int[] paramListTypes,Expression[] children)
    throws SQLException{

        return Function.validateTypes(funcName,paramListTypes,children,children.length);

    }

    /**
     * Wraps each child whose type is not compatible with the required parameter type in a cast.
     */
    public static Expression[] validateTypes(String funcName,int[] paramListTypes,Expression[] children,int count)
    throws SQLException{


        // Precondition: paramListTypes and children both hold at least count entries, or an
        // ArrayIndexOutOfBoundsException follows; a count of 0 touches neither array, so a null
        // paramListTypes is accepted then.
        for(int i = 0;i < count; i++){
            int reqType = paramListTypes[i];
            int expType = children[i].getReturnType();
            // A child passes unchanged if its type equals the required one, or if both are string
            // types or both are number types.
            if(reqType == expType || (Attribute.isStringType(reqType) && Attribute.isStringType(expType)) || (Attribute.isNumberType(reqType) && Attribute.isNumberType(expType)))
                continue;

            // Replaces the child in place, so the caller's array is modified as well as returned;
            // the cast converts from the child's type to the required one.
            children[i] = new F_Cast(children[i],expType,reqType);
        }
        return children;

    }
}
