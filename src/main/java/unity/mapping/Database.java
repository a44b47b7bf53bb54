/*
 * Holds the description of one database product, loaded from an XML element by importXML or filled
 * through the setters. importXML reads the id, product name, release date, inherited dialect id,
 * description and system schema list. Vendor name and the three version numbers are set only
 * through setters. isSystemSchema tests a schema name against the parsed schema list.
 */
package unity.mapping;

import java.util.ArrayList;
import java.util.StringTokenizer;

import org.w3c.dom.Node;

import unity.annotation.CommonMethods;

public class Database {
	
	
	private int databaseId;
	private String vendorName;
	private String productName;
	private int majorVersion;
	private int minorVersion;
	private int buildVersion;
	private String description;
	private String releaseDate;
	
	/**
	 * Stays null until a SystemSchemas element or setSystemSchemas supplies a list; isSystemSchema
	 * treats null as no system schemas.
	 */
	private ArrayList<String> systemSchemas;

	/**
	 * Id of the inherited dialect from InheritedDialectId; stays 0 when that element is absent.
	 */
	private int parentDialect;
	
	public int getDatabaseId() {
		return databaseId;
	}

	
	public void importXML(Node dbnode) {
		
		// Child nodes with unmatched names, such as whitespace text nodes, are skipped; a repeated
		// element keeps its last value.
		for(Node curr = dbnode.getFirstChild(); curr != null; curr = curr.getNextSibling()) {
			String nodeName = curr.getNodeName();
			if (nodeName.equals("Id"))
				databaseId = CommonMethods.getIntName(curr);
			else if (nodeName.equals("Name"))
				productName = CommonMethods.getName(curr);
			else if (nodeName.equals("ReleaseDate"))
				releaseDate = CommonMethods.getName(curr);
			else if (nodeName.equals("InheritedDialectId"))
				parentDialect = CommonMethods.getIntName(curr);
			else if (nodeName.equals("Desc")) {
				description = CommonMethods.getName(curr);
			} else if (nodeName.equals("SystemSchemas")) {
				String schemas =CommonMethods.getName(curr) ;
				systemSchemas = new ArrayList<String>(2);
				
				// Splits on ';', so "SYS;INFO" gives [SYS, INFO]; StringTokenizer drops empty
				// tokens, so "A;;B" gives two entries.
				StringTokenizer tokenizer = new StringTokenizer(schemas, ";");
				while(tokenizer.hasMoreTokens())
					systemSchemas.add(tokenizer.nextToken());
			}
		}
	}

	public int getParentDialect() {
		return parentDialect;
	}

	public void setParentDialect(int parentDialect) {
		this.parentDialect = parentDialect;
	}


	public String getVendorName() {
		return vendorName;
	}


	public void setVendorName(String vendorName) {
		this.vendorName = vendorName;
	}


	public String getProductName() {
		return productName;
	}


	public void setProductName(String productName) {
		this.productName = productName;
	}


	public int getMajorVersion() {
		return majorVersion;
	}


	public void setMajorVersion(int majorVersion) {
		this.majorVersion = majorVersion;
	}


	public int getMinorVersion() {
		return minorVersion;
	}


	public void setMinorVersion(int minorVersion) {
		this.minorVersion = minorVersion;
	}


	public int getBuildVersion() {
		return buildVersion;
	}


	public void setBuildVersion(int buildVersion) {
		this.buildVersion = buildVersion;
	}


	public String getDescription() {
		return description;
	}


	public void setDescription(String description) {
		this.description = description;
	}


	public String getReleaseDate() {
		return releaseDate;
	}


	public void setReleaseDate(String releaseDate) {
		this.releaseDate = releaseDate;
	}


	public void setDatabaseId(int databaseId) {
		this.databaseId = databaseId;
	}


	public ArrayList<String> getSystemSchemas() {
		return systemSchemas;
	}


	public void setSystemSchemas(ArrayList<String> systemSchemas) {
		this.systemSchemas = systemSchemas;
	}
	
	public boolean isSystemSchema(String schemaName) {
		if (systemSchemas == null)
			return false;
		
		// Matching uses String.equals, so it is exact and case-sensitive.
		return systemSchemas.contains(schemaName);
	}
	
}
