package unity.annotation;

import org.w3c.dom.Node;

public class CommonMethods 
{
	/**
	 * Only "&" is escaped; "<", ">" and quotes pass through unchanged. A null input throws
	 * NullPointerException.
	 */
	public static String makeXMLParserSafe(String input)
	{
		return input.replaceAll("&", "&amp;");
	}
	
	public static String extractXMLParserSafe(String input)
	{
		return input.replaceAll("&amp;", "&");
	}
	
	/** Common method for reading an annotation of int type out of an XML node. */
	public static int getIntName(Node child)
    {
      // A null node or an empty element gives -999. Non-numeric text throws NumberFormatException.
      if (child == null)
        return -999;
      Node data = child.getFirstChild();
      if (data == null)
        return -999;
      return Integer.parseInt(data.getNodeValue());
    }
    
	/** Common method for reading an annotation out of an XML node. */    
    public static String getName(Node child)
    {
      // A null node or an empty element gives "". Only the first child's text is read.
      if (child == null)
        return "";
      Node data = child.getFirstChild();
      if (data == null)
        return "";
      return data.getNodeValue();
    }
    
	/** Common method for exporting string by replacing ampersands. */
	public static String exportString(String st)
	{
      // Null becomes an empty string, not "null".
      if (st == null)
        return "";
      return st.replaceAll("&", "&amp;");
	}
}
