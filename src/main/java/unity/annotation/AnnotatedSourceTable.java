/*
 * A table description that adds a semantic name and a list of reference keys to SourceTable. The
 * constructor that takes fields points each field's parent table at the new object. toXML writes
 * the semantic name before the parent's XML. importXML reads header children up to the first FIELD
 * element and returns that node, so that a caller can parse the fields from there.
 */
package unity.annotation;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.w3c.dom.Node;

public class AnnotatedSourceTable extends SourceTable implements Serializable
{
  private static final long serialVersionUID = 1L;
  private String semanticTableName; // semantic name
  /**
   * This starts empty. The getter returns this same list, and the setter replaces it with the list
   * it is given.
   */
  private ArrayList<AnnotatedSourceKey> referenceKeys = new ArrayList<AnnotatedSourceKey>();

  public AnnotatedSourceTable()
  {
	super();
	semanticTableName = "";
  }
  
  public AnnotatedSourceTable(String catName, String schName, String tblName, String comment, HashMap<String, SourceField> fields, SourceKey pkey)
  {
    super(catName, schName, tblName, comment, fields, pkey);
    semanticTableName = "";
    
    // update the parent table for each field    
    if (fields != null)
    {
      // Each field's parent is set to this table, so that a field can reach its owning table.
      for (Map.Entry<String, SourceField> entry : fields.entrySet())
      {
        SourceField f = entry.getValue();
        f.setParentTable(this);
      }
    }
  }

  public String getSemanticTableName()
  {
    return semanticTableName;
  }

  public void setSemanticTableName(String name)
  {
    semanticTableName = name;
  }

  public ArrayList<AnnotatedSourceKey> getReferenceKeys()
  {
    return referenceKeys;
  }

  public void setReferenceKeys(ArrayList<AnnotatedSourceKey> refs)
  {
    // After a null is passed here, addReferenceKey throws NullPointerException.
    referenceKeys = refs;
  }

  public void addReferenceKey(AnnotatedSourceKey ask)
  {
    referenceKeys.add(ask);
  }

  public String toString()
  {
	// Only the physical table name is printed, without catalog, schema or semantic name.
	return tableName;
  }

  public String toXML()
  {
    StringBuffer buf = new StringBuffer(5000);
	buf.append("        <semanticTableName>" + semanticTableName + "</semanticTableName>\n");
    buf.append(super.toXML());
    return buf.toString();
  }

  public Node importXML(Node element)
  {
    Node child;

    for (child = element.getFirstChild(); child != null; child = child.getNextSibling())
    {
      // Header elements placed after the first FIELD child are not read.
      if (child != null && child.getNodeName().equals("FIELD"))
      {
        break;
      }

      if (child.getNodeName().equals("semanticTableName"))
      {
		semanticTableName = CommonMethods.getName(child);
      }
      else if (child.getNodeName().equals("tableName"))
      {
		tableName = CommonMethods.getName(child);
      }
      else if (child.getNodeName().equals("schemaName"))
      {
		schemaName = CommonMethods.getName(child);
      }
      else if (child.getNodeName().equals("catalogName"))
      {
		catalogName = CommonMethods.getName(child);
      }
      else if (child.getNodeName().equals("numTuples"))
      {
		// An empty numTuples element gives -999.
		numTuples = CommonMethods.getIntName(child);
      }
    }
    // This is the FIELD node that stopped the loop, or null if there was none.
    return child;
  }
}
