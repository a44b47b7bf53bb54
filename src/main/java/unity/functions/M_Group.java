/*
 * Collects the two matched values into one flat list, so chained GROUP calls build a single list
 * instead of nested ones. Plain values, including nulls, are added as elements, and an ArrayList
 * operand has its elements copied in order.
 */
package unity.functions;

import java.util.ArrayList;

import unity.relational.Attribute;
import unity.relational.Relation;
import unity.relational.Tuple;

public class M_Group extends MatchFunction {

  private static final long serialVersionUID = 1L;

  public M_Group(Expression exp1, Expression exp2) {
    super(exp1, exp2);
    // The declared type is the first expression's type, even though evaluate returns a list.
    returnType = exp1.getReturnType();
  }

  public Object evaluate(Tuple t) {

    Object val1 = attr1Expr.evaluate(t);
    Object val2 = attr2Expr.evaluate(t);
    ArrayList<Object> res;

    // With no list on either side, the result is exactly [val1, val2]. A list [a, b] with c gives
    // [a, b, c].
    if (!(val1 instanceof ArrayList) && !(val2 instanceof ArrayList)) {
      res = new ArrayList<Object>(2);
      res.add(val1);
      res.add(val2);

      return res;
    }

    res = new ArrayList<Object>();

    if (val1 instanceof ArrayList) {
      ArrayList<Object> nested = (ArrayList<Object>)val1;
      for (int i = 0; i < nested.size(); i++) {
        res.add(nested.get(i));
      }
    }
    else {
      res.add(val1);
    }

    if (val2 instanceof ArrayList) {
      ArrayList<Object> nested = (ArrayList<Object>)val2;
      for (int i = 0; i < nested.size(); i++) {
        res.add(nested.get(i));
      }
    }
    else {
      res.add(val2);
    }
    
    return res;
  }

  public String toString(Relation relation, Attribute outputAttribute) {
    String st = "GROUP(" + attr1Expr.toString(relation) + ", " + attr2Expr.toString(relation) + ")";
    if (outputAttribute != null) {
      st += " AS " + outputAttribute.getName();
    }
    return st;
  }
}
