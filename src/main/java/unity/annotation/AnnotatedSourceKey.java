/*
 * A key description that adds a scope number and a scope name to SourceKey. toXML writes the key
 * type, the scope elements and then the parent's XML. importXML reads the key name, scope and
 * type, and resolves each listed field name against a map of fields. It tries the exact name first
 * and then its lower-case form.
 */
package unity.annotation;

import java.util.ArrayList;
import java.util.HashMap;

import org.w3c.dom.Node;

public class AnnotatedSourceKey extends SourceKey 
{
  /**
   * The list-based constructors keep these defaults of 0 and "". The no-argument and table
   * constructors set scope to -999, because the no-argument one calls this(null).
   */
  private int scope = 0;
  private String scopeName = "";

  public AnnotatedSourceKey()
  {
    this(null);
  }
  
  public AnnotatedSourceKey(SourceTable table)
  {
	super(table);

	scope = -999;
	scopeName = "";
  }
  
  public AnnotatedSourceKey(ArrayList<SourceField> newKey, int type, String name)
  {
	super(newKey, type, name);
  }

  public AnnotatedSourceKey(SourceTable table, ArrayList<SourceField> newKey, int type, String name)
  {
    super(table, newKey, type, name);
  }

  public int getScope()
  {
    return scope;
  }

  public String getScopeName()
  {
	return scopeName;
  }

  public String toString()
  {
	return super.toString();
  }

  public String toXML()
  {
	StringBuffer buf = new StringBuffer(1000);
	buf.append(super.keyTypeToXML());
	buf.append("        <keyScope>" + scope + "</keyScope>\n");
	buf.append("        <keyScopeName>" + scopeName + "</keyScopeName>\n");
    buf.append(super.toXML());
    return buf.toString();
  }

  /**
   * The map is raw, so each lookup result is cast to SourceField, and any other value type throws
   * ClassCastException.
   */
  public void importXML(Node element, HashMap sourceFields)
  {
    Node child, grandChild;
    String fieldName;
    SourceField sf;

    for (child = element.getFirstChild(); child != null; child = child.getNextSibling())
    {
      if (child.getNodeName().equals("keyName"))
	  {
		keyName = CommonMethods.getName(child);
	  }
      else if (child.getNodeName().equals("keyScope"))
	  {
	    scope = CommonMethods.getIntName(child);
      }
      else if (child.getNodeName().equals("keyScopeName"))
	  {
	    scopeName = CommonMethods.getName(child);
      }
      else if (child.getNodeName().equals("keyType"))
	  {
	    keyType = CommonMethods.getIntName(child);
      }
      else if (child.getNodeName().equals("FIELDS"))
      {
        for (grandChild = child.getFirstChild(); grandChild != null; grandChild = grandChild.getNextSibling())
        {
          if (grandChild.getNodeName().equals("fieldName"))
          {
            fieldName = CommonMethods.getName(grandChild);
            // The lookup uses the exact name. If the lower-case lookup also misses, the get
            // returns null, and that null is what goes into the key list.
            sf = (SourceField) sourceFields.get(fieldName);
            if (sf != null)
              key.add(sf);
            else
              key.add((SourceField) sourceFields.get(fieldName.toLowerCase()));
          }
        }
      }
    }
  }  
}
