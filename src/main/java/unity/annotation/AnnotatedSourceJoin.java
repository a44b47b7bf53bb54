/*
 * A join description that adds a numeric cardinality type to SourceJoin. getTypeName maps the type
 * to a label, and toXML appends a joinType element after the parent's XML. importXML reads the
 * join name, the key names, the table names and the type back from a node's children. It stores
 * only names and does not look up key objects.
 */
package unity.annotation;

import java.util.HashMap;

import org.w3c.dom.Node;

public class AnnotatedSourceJoin extends SourceJoin
{
  private int joinType;

  public AnnotatedSourceJoin()
  {
	// This gives no keys, an empty name and type 0, which getTypeName reports as "Undefined".
	this(null, null, "", 0);
  }

  public AnnotatedSourceJoin(SourceKey from, SourceKey to, String join, int type)
  {
    super(from, to, join);
    joinType = type;
    
    // The join name is the one given; the table and key names start out empty, so they come from
    // the keys.
    this.joinName = join;
	this.fromKeyName = "";
    this.toTableName = "";
    this.fromTableName = "";
    this.toKeyName = "";
  }

  public void setType(int type)
  {
    joinType = type;
  }

  public int getType()
  {
    return joinType;
  }

  public String getTypeName()
  {
    // Only 0 to 3 have their own labels, and every other value falls through to "M-N". An empty
    // joinType element imports as -999, which therefore reads as "M-N".
    if (joinType == 0)
       return "Undefined";
    else if (joinType == 1)
       return "1-1";
    else if (joinType == 2)
       return "1-N";
    else if (joinType == 3)
       return "N-1";
    return "M-N";
  }
  
  public String toString()
  {
    return super.toString();
  }

  public String toXML()
  {
    StringBuffer buf = new StringBuffer(1000);
    buf.append(super.toXML());
    // This element goes after the parent's XML and has no trailing newline.
    buf.append("      <joinType>" + joinType + "</joinType>");
    return buf.toString();
  }

  /**
   * Elements that are repeated overwrite earlier values, and elements with other names are
   * skipped.
   */
  public void importXML(Node element, HashMap<String, SourceField> fields)
  {
    Node child;
    for (child = element.getFirstChild(); child != null; child = child.getNextSibling())
    {
      if (child.getNodeName().equals("joinName"))
      {
		joinName = CommonMethods.getName(child);
      }
      else if (child.getNodeName().equals("fromKeyName"))
      {
		fromKeyName = CommonMethods.getName(child);
      }
      else if (child.getNodeName().equals("joinType"))
      {
		joinType = CommonMethods.getIntName(child);
      }
      else if (child.getNodeName().equals("toTableName"))
      {
		toTableName = CommonMethods.getName(child);
      }
      else if (child.getNodeName().equals("fromTableName"))
      {
		fromTableName = CommonMethods.getName(child);
      }
      else if (child.getNodeName().equals("toKeyName"))
      {
		toKeyName = CommonMethods.getName(child);
      }
    }
  }
}
