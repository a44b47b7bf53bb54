/*
 * A database description that adds a semantic name to the connection details kept by
 * SourceDatabase, and reads and writes it in the XML form. toXML and toString put the semantic
 * name line ahead of the parent's output. importXML walks the document element's children up to
 * the first TABLE element, filling the semantic name and the inherited fields. It returns that
 * TABLE node, or null if there is none, so that a caller can carry on parsing tables from it.
 */
package unity.annotation;

import org.w3c.dom.Document;
import org.w3c.dom.Node;

public class AnnotatedSourceDatabase extends SourceDatabase
{
  private static final long serialVersionUID = 1L;
  private String semanticDatabaseName = ""; // semantic name

  public AnnotatedSourceDatabase()
  {
	// All names start empty, and a double quote is the identifier delimiter.
	this("", "", "", "", "", "", '\"');
  }
	
  public AnnotatedSourceDatabase(String unityDBName, String systemDBName, String productName, String version, String url, String driver, char delimitChar)
  {
	super(unityDBName, systemDBName, productName, version, url, driver, delimitChar);
  }

  public void setSemanticDatabaseName(String name)
  {
	semanticDatabaseName = name;
  }
  
  public String getSemanticDatabaseName()
  {
	return semanticDatabaseName;
  }
  
  public String toXML()
  {
	StringBuffer buf = new StringBuffer(10000);
	buf.append("    <semanticDatabaseName>" + semanticDatabaseName + "</semanticDatabaseName>\n");
	buf.append(super.toXML());
	return buf.toString();
  }

  public String toString()
  {
	StringBuffer buf = new StringBuffer(10000);
	buf.append("SemanticDatabaseName: " + semanticDatabaseName + "\n");
	buf.append(super.toString());
	return buf.toString();
  }

  /**
   * xspec must be a Document, or the cast throws ClassCastException. Children with other names are
   * skipped, and a repeated element overwrites the earlier value.
   */
  public Node importXML(Node xspec)
  {
    Node root, child;
    root = ((Document) xspec).getDocumentElement();
    for (child = root.getFirstChild(); child != null; child = child.getNextSibling())
    {
      // Any header element placed after the first TABLE child is not read here.
      if (child != null && child.getNodeName().equals("TABLE"))
      {
        break;
      }

      if (child.getNodeName().equals("semanticDatabaseName"))
      {
		semanticDatabaseName = CommonMethods.getName(child);
      }  
      else if (child.getNodeName().equals("databaseName"))
      {
		databaseName = CommonMethods.getName(child);
      }
      else if (child.getNodeName().equals("databaseSystemName"))
      {
		systemDatabaseName = CommonMethods.getName(child);
      }
      else if (child.getNodeName().equals("databaseId"))
      {
		// An empty databaseId element gives -999. Non-numeric text makes parseInt throw
		// NumberFormatException.
		databaseId = CommonMethods.getIntName(child);
      }
      else if (child.getNodeName().equals("databaseProductName"))
      {
		databaseProductName = CommonMethods.getName(child);
      }
      else if (child.getNodeName().equals("databaseProductVersion"))
      {
		databaseProductVersion = CommonMethods.getName(child);
      }
      else if (child.getNodeName().equals("urlJDBC"))
      {
		// The stored URL may contain "&amp;", which is turned back into "&" here.
		urlJDBC = CommonMethods.extractXMLParserSafe(CommonMethods.getName(child));
      }
      else if (child.getNodeName().equals("driverName"))
      {
		driverName = CommonMethods.getName(child);
      }
      else if (child.getNodeName().equals("delimitId"))
      {
		// Only the first character is kept. An empty delimitId element yields "", and charAt(0)
		// then throws StringIndexOutOfBoundsException.
		delimitChar = CommonMethods.getName(child).charAt(0);
      }
    }
    // After a break this is the TABLE node. If the loop ran out, it is null.
    return child;
  }
}
