/*
 * Picks the larger of two matched values as the plain max function does, but always returns an
 * AttributeValueSource naming where the winner came from. A value that arrives as an
 * AttributeValueSource supplies its own source, overriding the one fixed at construction;
 * otherwise source1 or source2 is used. Differing input types are cast to strings, so the
 * comparison is then lexicographic.
 */
package unity.functions;

import unity.annotation.AttributeValueSource;
import unity.query.GQDatabaseRef;
import unity.relational.Attribute;
import unity.relational.Relation;
import unity.relational.Tuple;

public class M_MaxRef extends MatchFunction {

  private static final long serialVersionUID = 1L;

  protected GQDatabaseRef source1;
  protected GQDatabaseRef source2;

  public M_MaxRef(Expression exp1, Expression exp2, GQDatabaseRef src1, GQDatabaseRef src2) {
    super(exp1, exp2);
    returnType = exp1.getReturnType();
    source1 = src1;
    source2 = src2;
    // When the types differ, 10 against 9 compares as text and picks "9", and the result type
    // becomes string.
    if (exp1.getReturnType() != exp2.getReturnType()) {
      returnType = Attribute.TYPE_STRING;
      attr1Expr = new F_Cast(attr1Expr, exp1.getReturnType(), Attribute.TYPE_STRING);
      attr2Expr = new F_Cast(attr2Expr, exp2.getReturnType(), Attribute.TYPE_STRING);
    }
  }

  public Object evaluate(Tuple t) {
    Object val1 = attr1Expr.evaluate(t);
    Object val2 = attr2Expr.evaluate(t);
    GQDatabaseRef src1 = source1;
    GQDatabaseRef src2 = source2;
    if (val1 instanceof AttributeValueSource) {
      src1 = ((AttributeValueSource)val1).getSource();
      val1 = ((AttributeValueSource)val1).getValue();
    }
    if (val2 instanceof AttributeValueSource) {
      src2 = ((AttributeValueSource)val2).getSource();
      val2 = ((AttributeValueSource)val2).getValue();
    }
    // Even when both values are null, the result is a non-null wrapper holding null and the second
    // source.
    if (val1 == null) {
      return new AttributeValueSource(val2, src2);
    }
    if (val2 == null) {
      return new AttributeValueSource(val1, src1);
    }
    // A tie keeps the first value together with its source.
    if (((Comparable)val1).compareTo(val2) < 0) {
      return new AttributeValueSource(val2, src2);
    }
    return new AttributeValueSource(val1, src1); 
  }

  public String toString(Relation relation, Attribute outputAttribute) {
    String st = "MAXREF(" + attr1Expr.toString(relation) + ", " + attr2Expr.toString(relation) + ")";
    if (outputAttribute != null) {
      st += " AS " + outputAttribute.getName();
    }
    return st;
  }
}
