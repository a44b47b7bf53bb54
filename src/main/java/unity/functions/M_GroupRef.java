/*
 * Groups values like the plain grouping function, but each element is an AttributeValueSource that
 * pairs a value with the GQDatabaseRef it came from. A source fixed at construction takes
 * precedence. When that source is null, a value that already carries its own source is unwrapped
 * and that source is reused. Lists from nested calls are flattened into the result in order, so a
 * chain of GROUPREF calls yields one list of tagged values.
 */
package unity.functions;

import java.util.ArrayList;

import unity.annotation.AttributeValueSource;
import unity.query.GQDatabaseRef;
import unity.relational.Attribute;
import unity.relational.Relation;
import unity.relational.Tuple;

public class M_GroupRef extends MatchFunction {

  private static final long serialVersionUID = 1L;

  /**
   * Either source may be null, in which case evaluate takes the source from the value itself.
   */
  protected GQDatabaseRef source1;
  protected GQDatabaseRef source2;

  public M_GroupRef(Expression exp1, Expression exp2, GQDatabaseRef src1, GQDatabaseRef src2) {
    super(exp1, exp2);
    returnType = exp1.getReturnType();
    source1 = src1;
    source2 = src2;
  }

  public Object evaluate(Tuple t) {

    Object val1 = attr1Expr.evaluate(t);
    Object val2 = attr2Expr.evaluate(t);
    ArrayList<AttributeValueSource> res;
    GQDatabaseRef src1 = source1;
    GQDatabaseRef src2 = source2;

    // Unwrapping happens only when no fixed source was given. With a fixed source, an
    // AttributeValueSource value is kept whole and wrapped again together with the fixed source.
    if (src1 == null && val1 instanceof AttributeValueSource) {
      src1 = ((AttributeValueSource)val1).getSource();
      val1 = ((AttributeValueSource)val1).getValue();
    }
    if (src2 == null && val2 instanceof AttributeValueSource) {
      src2 = ((AttributeValueSource)val2).getSource();
      val2 = ((AttributeValueSource)val2).getValue();
    }

    if (!(val1 instanceof ArrayList) && !(val2 instanceof ArrayList)) {
      res = new ArrayList<AttributeValueSource>(2);
      res.add(new AttributeValueSource(val1, src1));
      res.add(new AttributeValueSource(val2, src2));

      return res;
    }

    res = new ArrayList<AttributeValueSource>();

    if (val1 instanceof ArrayList) {
      // Elements of a nested list go through an unchecked cast to AttributeValueSource and are
      // copied without being wrapped again.
      ArrayList<AttributeValueSource> nested = (ArrayList<AttributeValueSource>)val1;
      for (int i = 0; i < nested.size(); i++) {
        res.add(nested.get(i));
      }
    }
    else {
      res.add(new AttributeValueSource(val1, src1));
    }

    if (val2 instanceof ArrayList) {
      ArrayList<AttributeValueSource> nested = (ArrayList<AttributeValueSource>)val2;
      for (int i = 0; i < nested.size(); i++) {
        res.add(nested.get(i));
      }
    }
    else {
      res.add(new AttributeValueSource(val2, src2));
    }
    
    return res;
  }

  public String toString(Relation relation, Attribute outputAttribute) {
    String st = "GROUPREF(" + attr1Expr.toString(relation) + ", " + attr2Expr.toString(relation) + ")";
    if (outputAttribute != null) {
      st += " AS " + outputAttribute.getName();
    }
    return st;
  }
}
