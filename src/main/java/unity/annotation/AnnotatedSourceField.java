/*
 * A column description that carries a semantic field name in addition to the catalog metadata kept
 * by SourceField. The constructors hand the metadata to the parent and start the semantic name
 * empty. toXML writes the semantic name element before the parent's XML, and importXML reads
 * element names back into the inherited fields. toString gives the short table.column form, while
 * toStringFull and toStringField put the semantic name ahead of the parent's text.
 */
package unity.annotation;

import java.io.Serializable;

import org.w3c.dom.Node;

import unity.util.StringFunc;

public class AnnotatedSourceField extends SourceField implements Serializable
{
  private static final long serialVersionUID = 1L;

  private String semanticFieldName; // semantic name of the field
	
  public AnnotatedSourceField()
  {
	// All strings are empty and all numbers are zero.
	this("","","","",0,"",0,0,0,0,"","",0,0,"");
  }
   
  public AnnotatedSourceField(String cat,
			      String schema,
			      String table,
			      String name,
			      int type,
			      String typeName,
			      int size,
			      int digits,
			      int precision,
			      int nullable,
			      String remarks,
			      String def,
			      int octetLength,
			      int position,
			      String isNullable)
  {
    // The arguments are passed to the parent in the same order they are received.
    super(cat,schema,table,name,type,typeName,size,digits,precision,nullable,remarks,
	  def,octetLength,position,isNullable);
    semanticFieldName = "";
  }

  /**
   * The fifteen metadata values are copied from asf, but the copy's semantic name starts empty
   * whatever asf holds. A copy exported with toXML therefore gets the table.column name.
   */
  public AnnotatedSourceField(AnnotatedSourceField asf)
  {
	super(asf.tableCatalog, asf.tableSchema, asf.tableName, asf.columnName, asf.dataType, asf.dataTypeName, asf.columnSize, asf.decimalDigits,
      asf.numberPrecisionRadix, asf.nullable, asf.remarks, asf.defaultValue, asf.characterOctetLength, asf.ordinalPosition, asf.isNullable);
	semanticFieldName = "";
  }

  public void setSemanticFieldName(String name)
  {
    semanticFieldName = name;
  }
	
  public String getSemanticFieldName()
  {
    return semanticFieldName;
  }

  /**
   * This returns the physical column name, not the semantic name.
   */
  public String getName()
  {
    return super.getColumnName();
  }  

  public String toString()
  {
    // For example, table "orders" and column "id" print as "orders.id".
    return tableName + "." + columnName;
  }

  public String toStringFull()
  {
	 StringBuffer buf = new StringBuffer(2000);
		  
	 buf.append("          Semantic Field Name: " + semanticFieldName + "\n");
	   
	 buf.append(super.toString());
	   
	 return buf.toString();
  }

  public String toStringField(int depth)
  {
	StringBuffer buf = new StringBuffer(2000);
	   
    // Indentation comes from StringFunc.spaces(depth), so nested output lines up with the parent's
    // lines at the same depth.
    buf.append(StringFunc.spaces(depth) + " Semantic Field Name: " + semanticFieldName + "\n");
        
	buf.append(super.toStringField(depth));
	   
	return buf.toString();
  }

  public String toXML()
  {
    StringBuffer buf = new StringBuffer(2000);
    
	// An empty semantic name is exported as "table.column": table "orders" and column "id" give
	// "orders.id". A name set through the setter or importXML is exported as it is.
	String name = (semanticFieldName == null || semanticFieldName.equals("")) ? tableName + "." + columnName : semanticFieldName;
    // exportString turns each "&" into "&amp;" and turns a null into an empty string.
    buf.append("        <semanticFieldName>" + CommonMethods.exportString(name) + "</semanticFieldName>\n");
    
    buf.append(super.toXML());
    
    return buf.toString();
  }

  /**
   * Some element names differ from the field names: fieldName sets columnName, fieldSize sets
   * columnSize, and numberRadixPrecision sets numberPrecisionRadix. Table, catalog, schema and
   * nullable values are not read here. Numeric elements that are empty give -999, and other
   * elements are skipped.
   */
  public void importXML(Node element)
  {
    Node child;
    for (child = element.getFirstChild(); child != null; child = child.getNextSibling())
    {
      if (child.getNodeName().equals("semanticFieldName"))
      {
		semanticFieldName = CommonMethods.getName(child);
      }
      else if (child.getNodeName().equals("fieldName"))
      {
		columnName = CommonMethods.getName(child);
      }
      else if (child.getNodeName().equals("dataType"))
      {
		dataType = CommonMethods.getIntName(child);
      }
      else if (child.getNodeName().equals("dataTypeName"))
      {
		dataTypeName = CommonMethods.getName(child);
      }
      else if (child.getNodeName().equals("fieldSize"))
      {
		columnSize = CommonMethods.getIntName(child);
      }
      else if (child.getNodeName().equals("decimalDigits"))
      {
		decimalDigits = CommonMethods.getIntName(child);
      }
      else if (child.getNodeName().equals("numberRadixPrecision"))
      {
		numberPrecisionRadix = CommonMethods.getIntName(child);
      }
      else if (child.getNodeName().equals("remarks"))
      {
		remarks = CommonMethods.getName(child);
      }
      else if (child.getNodeName().equals("defaultValue"))
      {
		defaultValue = CommonMethods.getName(child);
      }
      else if (child.getNodeName().equals("characterOctetLength"))
      {
		characterOctetLength = CommonMethods.getIntName(child);
      }
      else if (child.getNodeName().equals("ordinalPosition"))
      {
		ordinalPosition = CommonMethods.getIntName(child);
      }
      else if (child.getNodeName().equals("isNullable"))
      {
		isNullable = CommonMethods.getName(child);
      }
      else if (child.getNodeName().equals("numDistinctValues"))
      {
		numDistinctValues = CommonMethods.getIntName(child);
      }
    }
  }
}
