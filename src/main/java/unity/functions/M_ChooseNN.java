/*
 * Returns the preferred expression's value for each tuple and falls back to the other only when
 * the preferred value is null. Source 1 prefers the first expression and any other number prefers
 * the second; both null give null. The return type is the preferred side's, even though a fallback
 * value may come from the other side.
 */
package unity.functions;

import unity.relational.Attribute;
import unity.relational.Relation;
import unity.relational.Tuple;

public class M_ChooseNN extends MatchFunction {

  private static final long serialVersionUID = 1L;

  private int source; 

  public M_ChooseNN(Expression exp1, Expression exp2, int src) {
    super(exp1, exp2);
    if (src == 1)
      returnType = exp1.getReturnType();
    else
      returnType = exp2.getReturnType();
    
    source = src;
  }

  public Object evaluate(Tuple t) {
    if (source == 1) {
      Object preferred = attr1Expr.evaluate(t);
      if (preferred != null) {
        return preferred;
      }
      // The fallback expression is evaluated only when it is needed.
      return attr2Expr.evaluate(t);
    }
    else {
      Object preferred = attr2Expr.evaluate(t);
      if (preferred != null) {
        return preferred;
      }
      return attr1Expr.evaluate(t);
    }
  }

  public String toString(Relation relation, Attribute outputAttribute) {
    String st = "CHOOSENN(" + attr1Expr.toString(relation) + ", " + attr2Expr.toString(relation) + ")";
    if (outputAttribute != null) {
      st += " AS " + outputAttribute.getName();
    }
    return st;
  }
}
