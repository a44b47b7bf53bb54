/*
 * A foreign key description that adds a scope number and a scope name to SourceForeignKey and
 * exchanges them through XML. toXML writes the key type, then the two scope elements, then the
 * parent's XML. importXML reads the key name, scope, target table and key type. It then resolves
 * each field name listed under FIELDS against a map of the table's fields, and appends each match
 * to the inherited key list in document order.
 */
package unity.annotation;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;

import org.w3c.dom.Node;

import unity.util.StringFunc;

public class AnnotatedSourceForeignKey extends SourceForeignKey 
{
  /**
   * No constructor sets scope, so it stays 0 until importXML reads a keyScope element.
   */
  private int scope;
  private String scopeName;

  public AnnotatedSourceForeignKey()
  {
	// The key starts with no owning table.
	super(null);
	scopeName = "";
  }

  public AnnotatedSourceForeignKey(SourceTable table)
  {
	super(table);
	scopeName = "";
  }

  public AnnotatedSourceForeignKey(SourceTable table, ArrayList<SourceField> keyFields, ArrayList<String> toFieldNames, String keyName, String toTableName)
  {
	super(table, keyFields, toFieldNames, keyName, toTableName);
	scopeName = "";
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
	StringBuffer buf = new StringBuffer(500);
	buf.append(super.keyTypeToXML());
	buf.append("        <keyScope>" + scope + "</keyScope>\n");
	buf.append("        <keyScopeName>" + scopeName + "</keyScopeName>\n");
	buf.append(super.toXML());

	return buf.toString();
  }

  /**
   * Fields are appended to the existing key list, so importing twice lists them twice. On an
   * unresolved name an SQLException is thrown, and the fields found before it stay in the key.
   */
  public void importXML(Node element, HashMap<String, SourceField> sourceFields) throws SQLException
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
      else if (child.getNodeName().equals("toTableName"))
	  {
	   toTableName = CommonMethods.getName(child);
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
            // The field is looked up first under StringFunc.identifierHashKey(fieldName).
            sf = sourceFields.get(StringFunc.identifierHashKey(fieldName));
            if (sf != null)
            {
              key.add(sf);
            }
            else  //check case issues
            {
            	// Second attempt: for example, "CustID" is looked up as "custid". If this also
            	// misses, an SQLException naming the key and the field is thrown.
            	sf = sourceFields.get(fieldName.toLowerCase());
            	if (sf != null)
            		key.add(sf);
            	else
                    throw new SQLException("Error in XML schema file for foreign key with name: " + keyName + ".  Unable to find field: " + fieldName);
            }
          }
        }
      }	
	}
  }
}
