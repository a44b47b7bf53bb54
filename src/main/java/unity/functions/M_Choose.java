/*
 * Picks one of two matched expressions for each tuple. Source 1 returns the first expression's
 * value and any other source returns the second, even when that value is null. The declared return
 * type follows the same choice.
 */
package unity.functions;

import unity.relational.Attribute;
import unity.relational.Relation;
import unity.relational.Tuple;

public class M_Choose extends MatchFunction {

  private static final long serialVersionUID = 1L;

  /**
   * 1 selects the first expression; every other number selects the second.
   */
  private int source; 

  public M_Choose(Expression exp1, Expression exp2, int src) {
    super(exp1, exp2);
    if (src == 1)
      returnType = exp1.getReturnType();
    else
      returnType = exp2.getReturnType();

    source = src;
  }

  public Object evaluate(Tuple t) {
    if (source == 1)
      return attr1Expr.evaluate(t);
    else
      return attr2Expr.evaluate(t);
  }

  public String toString(Relation relation, Attribute outputAttribute) {
    String st = "CHOOSE(" + attr1Expr.toString(relation) + ", " + attr2Expr.toString(relation) + ")";
    if (outputAttribute != null) {
      st += " AS " + outputAttribute.getName();
    }
    return st;
  }
}
