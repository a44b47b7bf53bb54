/*
 * Returns the larger of two matched values for each tuple, or the non-null one when one side is
 * null; both null give null. Values wrapped as AttributeValueSource are unwrapped first, which
 * drops their source. The comparison uses Comparable.compareTo, and a tie keeps the first value.
 */
package unity.functions;

import unity.annotation.AttributeValueSource;
import unity.relational.Attribute;
import unity.relational.Relation;
import unity.relational.Tuple;

public class M_Max extends MatchFunction{

  private static final long serialVersionUID = 1L;

  public M_Max(Expression exp1, Expression exp2) {
    super(exp1, exp2);
    returnType = exp1.getReturnType();

    // When the input types differ, both sides are cast to strings, so the comparison is
    // lexicographic: 10 against 9 picks "9", and the result is a string.
    if (exp1.getReturnType() != exp2.getReturnType()) {
      returnType = Attribute.TYPE_STRING;
      attr1Expr = new F_Cast(attr1Expr, exp1.getReturnType(), Attribute.TYPE_STRING);
      attr2Expr = new F_Cast(attr2Expr, exp2.getReturnType(), Attribute.TYPE_STRING);
    }
  }

  public Object evaluate (Tuple t) {
    Object val1 = attr1Expr.evaluate(t);
    Object val2 = attr2Expr.evaluate(t);
    if (val1 instanceof AttributeValueSource) {
      val1 = ((AttributeValueSource)val1).getValue();
    }
    if (val2 instanceof AttributeValueSource) {
      val2 = ((AttributeValueSource)val2).getValue();
    }
    if (val1 == null) {
      return val2;
    }
    if (val2 == null) {
      return val1;
    }
    // A negative compareTo means val1 is smaller, so val2 wins; equal values fall through and
    // return val1.
    if (((Comparable)val1).compareTo(val2) < 0) {
      return val2;
    }
    return val1; 

  }

  public String toString(Relation relation, Attribute outputAttribute) {
    String st = "MAX(" + attr1Expr.toString(relation) + ", " + attr2Expr.toString(relation) + ")";
    if (outputAttribute != null) {
      st += " AS " + outputAttribute.getName();
    }
    return st;
  }
}
