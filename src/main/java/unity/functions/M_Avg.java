/*
 * Averages two matched values from the same tuple. A null is left out of the sum, but the sum is
 * still divided by two. When the first expression is an int type, the average uses truncating int
 * division; otherwise it uses double.
 */
package unity.functions;

import unity.relational.Attribute;
import unity.relational.Relation;
import unity.relational.Tuple;

public class M_Avg extends MatchFunction{

  private static final long serialVersionUID = 1L;

  protected boolean isIntType;

  public M_Avg(Expression exp1, Expression exp2) {
    super(exp1, exp2);
    // The result type follows the first expression only, and both values are read through Number
    // during evaluation.
    returnType = exp1.getReturnType();
    isIntType = returnType == Attribute.TYPE_INT;
  }

  /**
   * A single null counts as zero: 7 and null give 3 for ints and 3.5 for doubles. Both null give
   * null.
   */
  public Object evaluate (Tuple t) {
    Object val1 = attr1Expr.evaluate(t);
    Object val2 = attr2Expr.evaluate(t);
    if ((val1 == null) && (val2 == null)) {
      return null;      
    }
    else if (isIntType) {
      int sum = 0;
      if (val1 != null) {
        sum += ((Number)val1).intValue();
      }
      if (val2 != null) {
        sum += ((Number)val2).intValue();
      }
      return new Integer(sum / 2);      
    }
    double sum = 0;
    if (val1 != null) {
      sum += ((Number)val1).doubleValue();
    }
    if (val2 != null) {
      sum += ((Number)val2).doubleValue();
    }
    return new Double(sum / 2.0);
  }

  public String toString(Relation relation, Attribute outputAttribute) {
    String st = "AVG(" + attr1Expr.toString(relation) + ", " + attr2Expr.toString(relation) + ")";
    if (outputAttribute != null) {
      st += " AS " + outputAttribute.getName();
    }
    return st;
  }
}
