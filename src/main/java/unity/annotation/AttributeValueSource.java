/*
 * Pairs a value with the database reference it came from. compareTo orders by the wrapped values
 * alone, so the source plays no part in sorting. toString prints the value followed by the
 * source's name in parentheses, and uses placeholders when either one is null.
 */
package unity.annotation;

import unity.query.GQDatabaseRef;

public class AttributeValueSource implements Comparable
{
  protected Object value;
  protected GQDatabaseRef source;

  public AttributeValueSource (Object val, GQDatabaseRef src)
  {
    value = val;
    source = src;
  }

  public GQDatabaseRef getSource ()
  {
    return source;
  }

  public void setSource (GQDatabaseRef source)
  {
    this.source = source;
  }

  public Object getValue ()
  {
    return value;
  }

  public void setValue (Object value)
  {
    this.value = value;
  }
  
  /**
   * Compares by value, so a multi-valued cell of GROUPREF values sorts on its first value.
   */
  public int compareTo (Object obj)
  {
    // value must be Comparable and obj must be an AttributeValueSource, or a ClassCastException
    // follows. For example, 3 from one source compared with 5 from another gives a negative
    // result.
    return ((Comparable)value).compareTo(((AttributeValueSource)obj).value);
  }

  public String toString ()
  {
    String valueStr = null;
    
    if (value == null)
      valueStr = "<null>";
    else
      valueStr = value.toString();
    
    // For example, value 42 with no source prints "42 (unknown)", and a null value prints as
    // "<null>" before the source part.
    if (source == null)
      return valueStr + " (unknown)";
    else
      return valueStr + " (" + source.getName() + ")";
  }
}
