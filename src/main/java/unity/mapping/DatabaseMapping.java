/*
 * Loads an XML mapping document into four static registries (source databases by numeric id,
 * drivers by name, global functions by key, and per-database functions by key) and uses them to
 * turn function-call expression nodes into SQL text for one source database. Only load adds
 * entries to these maps, so it must run before any lookup gives results. Translation resolves a
 * global function by name, with a key for the argument count tried first, then walks the
 * database's parent-dialect chain for a database-specific rewrite. If none is found it falls back
 * to the global expression text, or to the call written out as it stands. getDatabase maps a
 * connection's reported product name and version to a loaded Database entry by matching product
 * names.
 */
package unity.mapping;

import com.sun.org.apache.xerces.internal.parsers.DOMParser;

import java.io.BufferedReader;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.TreeMap;

import org.w3c.dom.Node;
import org.xml.sax.InputSource;

import unity.annotation.CommonMethods;
import unity.annotation.SourceDatabase;
import unity.jdbc.UnityDriver;
import unity.query.GQDatabaseRef;
import unity.query.LQExprNode;
import unity.query.LQNode;

public class DatabaseMapping {

	/**
	 * getFunction looks up "NAME-n" (n being the argument count) before "NAME", so an entry meant
	 * for one argument count needs a key in the first form.
	 */
	private static HashMap<String,GlobalFunction> functions = new HashMap<String,GlobalFunction>();
	private static HashMap<Integer,Database> databases = new HashMap<Integer,Database>();
	/**
	 * A TreeMap, so iterating the map from getDrivers gives driver names in sorted order.
	 */
	private static TreeMap<String,Driver> drivers = new TreeMap<String,Driver>();
	/**
	 * findDatabaseFunction reads this map with keys of the form databaseId-unityId, e.g. "12-45"
	 * for database 12 and global function 45.
	 */
	private static HashMap<String,DatabaseFunction> dbfunctions = new HashMap<String,DatabaseFunction>();

	/**
	 * Adds to the static maps without clearing them, so a second call merges in new entries and
	 * replaces those with equal keys. Sections are found by position, not by name, and their
	 * presence is not checked, so a document with a missing section fails with a runtime exception
	 * rather than SQLException.
	 */
	public static void load(BufferedReader reader) throws SQLException {
		DOMParser dom = new DOMParser();
		try {
			// External general and parameter entities and external DTD loading are switched off,
			// so parsing uses only what the reader supplies.
			dom.setFeature("http://xml.org/sax/features/external-general-entities", false);
			dom.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			dom.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			InputSource source = new InputSource(reader);
			dom.parse(source);
		} catch (Exception e) {
			// Every parser or I/O exception reaches callers as SQLException, carrying the original
			// exception's text.
			throw new SQLException("Parse error parsing/reading mapping file: "+e.toString());
		}  
		// The layout is positional: database list, drivers, global functions, then per-database
		// functions. At most one DOM text node is skipped between sections.
		Node root = dom.getDocument().getDocumentElement();
		// The root's first child may be whitespace text, so it is skipped to reach the database
		// list.
		Node dbs = root.getFirstChild();
		if (dbs.getNodeType() == Node.TEXT_NODE)
			dbs = dbs.getNextSibling();
		Node curr;

		for (curr = dbs.getFirstChild();curr != null; curr = curr.getNextSibling()) {
			if (curr.getNodeName().equals("Database")) {
				Database db = new Database();
				db.importXML(curr);
				// Two Database elements with the same id leave only the later one in the map.
				databases.put(db.getDatabaseId(),db);
			}
		}

		// Two siblings after the database list are passed over unconditionally, so the driver
		// section is expected two siblings on, or three if that one is a text node.
		Node currParent = dbs.getNextSibling();
		currParent = currParent.getNextSibling();


		if (currParent.getNodeType() == Node.TEXT_NODE )
			currParent = currParent.getNextSibling();
		for (curr = currParent.getFirstChild();curr != null; curr = curr.getNextSibling()) {
			if (curr.getNodeName().equals("Driver")) {				
				Driver driver = new Driver();
				driver.importXML(curr);
				drivers.put(driver.getName(),driver);
			}
		}

		Node funcs = currParent.getNextSibling();
		if (funcs.getNodeType() == Node.TEXT_NODE)
			funcs = funcs.getNextSibling();
		for (curr = funcs.getFirstChild();curr != null; curr = curr.getNextSibling()) {
			if (curr.getNodeName().equals("Function")) {
				GlobalFunction gf = new GlobalFunction();
				gf.importXML(curr);
				functions.put(gf.getKey(),gf);
			}		
		}

		// The fourth section groups Function elements under Database elements, and each of these
		// functions applies to one loaded database.
		funcs = funcs.getNextSibling();
		if (funcs.getNodeType() == Node.TEXT_NODE)
			funcs = funcs.getNextSibling();

		for (curr = funcs.getFirstChild();curr != null; curr = curr.getNextSibling()) {
			if (curr.getNodeName().equals("Database")) {
				Node dbcurr = curr.getFirstChild();
				if (dbcurr.getNodeType() == Node.TEXT_NODE )
					dbcurr = dbcurr.getNextSibling();
				// The first element child of each Database holds its id as text; a non-numeric id
				// makes parseInt throw NumberFormatException, which is not wrapped in
				// SQLException.
				String dbId = CommonMethods.getName(dbcurr);
				Database db = databases.get(Integer.parseInt(dbId));				
				// Function lists for ids absent from the first section are skipped silently.
				if (db != null) {
					// The element after the id is the container whose Function children are read.
					dbcurr = dbcurr.getNextSibling();
					if (dbcurr.getNodeType() == Node.TEXT_NODE )
						dbcurr = dbcurr.getNextSibling();
					for (dbcurr = dbcurr.getFirstChild(); dbcurr != null; dbcurr = dbcurr.getNextSibling()) {
						if (dbcurr.getNodeName().equals("Function")) {
							DatabaseFunction df = new DatabaseFunction(db);
							df.importXML(dbcurr);
							dbfunctions.put(df.getKey(),df);
						}
					}
				}	
			}
		}
	}	
	
	/**
	 * Tries three tiers in order. For content "substr" with children a and b, the lookup text is
	 * "SUBSTR". A database-specific mapping generates the whole call. Failing that, a global
	 * function has the children's SQL substituted into its expression text. Failing both, the call
	 * is written as "substr(a,b)", keeping the original case of the content.
	 */
	public static String convert(LQExprNode node) {
		StringBuffer buf = new StringBuffer(100);
		GQDatabaseRef dbref = node.getDatabase();
		String text = node.getContent().toString().toUpperCase();
		DatabaseFunction dbfunc = getMapping(text,dbref,node);
		if (dbfunc != null) {
			return dbfunc.generate(node);
		}
		GlobalFunction gfunc = getFunction(text,node);
		if (gfunc != null) {
			ArrayList<String>param = DatabaseFunction.generateChildren(node);
			return DatabaseFunction.generate(gfunc.getExprText(),node,param);
		}
		buf.append(node.getContent()+"(");
		if (node.getNumChildren() > 0)
			buf.append(((LQExprNode)node.getChild(0)).generateSQL());
		for (int j=1;j<node.getNumChildren();j++) 
			buf.append(","+((LQExprNode)node.getChild(j)).generateSQL());
		buf.append(")");    
		return buf.toString();
	}

	/**
	 * Only a database-specific mapping is applied here; without one the node content is returned
	 * as is and param is ignored.
	 */
	public static String convert(String key, LQNode node, ArrayList<String> param, LQExprNode en) {
		StringBuffer buf = new StringBuffer(100);
		GQDatabaseRef dbref = node.getDatabase();
		DatabaseFunction dbfunc = getMapping(key,dbref,en);		
		if (dbfunc == null) {
			buf.append(node.getContent());
			return buf.toString();
		}
		return DatabaseFunction.generate(dbfunc.getExprText(),node,param);
	}

	/**
	 * Uses the database's expression text if one exists, otherwise the global one; for an unknown
	 * function the text is "", which is still passed to generate.
	 */
	public static String convertUnity(String key, LQNode node, ArrayList<String> param, LQExprNode en) {
		GQDatabaseRef dbref = node.getDatabase();
		String exprText = getMappingText(key,dbref,en);		
		return DatabaseFunction.generate(exprText,node,param);
	}
	
	
	// Returns 0 if the function is unknown, 1 if the database supports it, 2 otherwise
	public static int isSupported(String text, GQDatabaseRef dbref, LQExprNode en) {
		GlobalFunction gfunc = getFunction(text,en);
		if (gfunc == null) 
			return 0;
		if (dbref == null)
			return 2;
		SourceDatabase sdb = dbref.getDatabase();
		if (sdb == null)
			return 2;
		Database db = databases.get(sdb.getDatabaseId());
		if (db == null)
			return 2;
		// An entry marked unsupported that is found before any supported one ends the search, so
		// the result is then 2.
		DatabaseFunction df = findDatabaseFunction(db,gfunc.getUnityId());
		if (df != null) 
			return 1;
		return 2;
	}

	/**
	 * Walks up the parent-dialect chain until an entry exists. For example, with database 5 whose
	 * parent is 3, no "5-45" entry and a supported "3-45" entry, the entry of database 3 is
	 * returned. A parent id of 0 ends the chain with null.
	 */
	public static DatabaseFunction findDatabaseFunction(Database db, int unityId) {

		while (true) {
			String funcLookupText = db.getDatabaseId()+"-"+unityId;		
			DatabaseFunction df = dbfunctions.get(funcLookupText);
			if (df != null) {
				// The first entry found decides the result, so an unsupported entry in a child
				// dialect hides any supported entry in its ancestors.
				if (df.isSupported())
					return df;
				else
					return null;
			}
			if (db.getParentDialect() == 0)
				return null;			
			db = databases.get(db.getParentDialect());
		}
	}
	
	/**
	 * Returns null when the function is unknown, when there is no database reference or source
	 * database, when the database id is not loaded, or when the chain has no supported entry.
	 */
	public static DatabaseFunction getMapping(String text, GQDatabaseRef dbref, LQExprNode en) {
		GlobalFunction gfunc = getFunction(text,en);
		if (gfunc == null) 
			return null;
		if (dbref == null)
			return null;
		SourceDatabase sdb = dbref.getDatabase();
		if (sdb == null)
			return null;
		Database db = databases.get(sdb.getDatabaseId());
		if (db == null)
			return null;
		return findDatabaseFunction(db,gfunc.getUnityId());

	}

	/**
	 * With no database reference, or no database mapping, this falls back to the global expression
	 * text, and to "" when the function is unknown.
	 */
	public static String getMappingText(String text, GQDatabaseRef dbref, LQExprNode en) {
		if (dbref == null) {
			GlobalFunction gfunc = getFunction(text,en);
			if (gfunc == null)
				return "";
			return gfunc.getExprText();
		}
		DatabaseFunction dbfunc = getMapping(text,dbref,en);
		if (dbfunc == null) {
			GlobalFunction gfunc = getFunction(text,en);
			if (gfunc == null)
				return "";
			return gfunc.getExprText();
		}
		return dbfunc.getExprText();
	}

	/**
	 * Case-insensitive. For "substr" with three children the keys "SUBSTR-3" and then "SUBSTR" are
	 * tried; with en null only "SUBSTR" is tried.
	 */
	public static GlobalFunction getFunction(String text, LQExprNode en) {
		String key = text.toUpperCase();
		if (en != null) {
			String pkey = key + "-" + en.getNumChildren();
			GlobalFunction gf = functions.get(pkey);
			if (gf != null)		
				return gf;
		}
		GlobalFunction gf = functions.get(key);
		if (gf != null)		
			return gf;
		return null;
	}

	/**
	 * The lower-cased product name is matched by substring in a fixed order, so the first matching
	 * branch wins, and the version string is tested as reported. An unmatched product name, or a
	 * chosen name that is not loaded, gives null.
	 */
	public static Database getDatabase(SourceDatabase db) {
		String dbmsName = db.getDatabaseProductName().toLowerCase();
		String version = db.getDatabaseProductVersion();
		Database d = null;
		if (UnityDriver.DEBUG)
			System.out.println("In get database.  Database name: " + dbmsName + " Version: " + version);
		if (dbmsName.contains("microsoft sql")) {
			// The version is split on dots, e.g. "10.00.1600" gives major "10" and minor "00"; a
			// version with fewer than two parts makes nextToken throw NoSuchElementException.
			StringTokenizer tokenizer = new StringTokenizer(version, ".");
			String majorVersion = tokenizer.nextToken();
			String minorVersion = tokenizer.nextToken();
			if(majorVersion != null && minorVersion != null){
				if (majorVersion.equals("6"))
					d = DatabaseMapping.findDatabase("Microsoft SQL Server 6.5");
				else if (majorVersion.equals("7"))
					d = DatabaseMapping.findDatabase("Microsoft SQL Server 7.0");
				else if (majorVersion.equals("8"))
					d = DatabaseMapping.findDatabase("Microsoft SQL Server 2000");
				else if (majorVersion.equals("9"))
					d = DatabaseMapping.findDatabase("Microsoft SQL Server 2005");
				else if (majorVersion.equals("10") && minorVersion.equals("00"))
					d = DatabaseMapping.findDatabase("Microsoft SQL Server 2008");
				else if (majorVersion.equals("10") && minorVersion.equals("00"))
					d = DatabaseMapping.findDatabase("Microsoft SQL Server 2010");				
			}
			else{
				d = DatabaseMapping.findDatabase("Microsoft SQL Server 2008");
			}
			// If no major version matched, or the chosen entry is not loaded, this branch falls
			// back to a fixed default entry.
			if(d == null){
				d = DatabaseMapping.findDatabase("Microsoft SQL Server 2008");
			}
		} else if (dbmsName.contains("access")) {
			// A default is assigned first, and the version tests below may replace it.
			d = DatabaseMapping.findDatabase("Microsoft Access 2007");
			if (version.contains("5.0"))
				d = DatabaseMapping.findDatabase("Microsoft Access 2010");
			else if (version.contains("4.0"))
				d = DatabaseMapping.findDatabase("Microsoft Access 2007");
			else if (version.contains("2003"))
				d = DatabaseMapping.findDatabase("Microsoft Access 2003");
			else if (version.contains("2002"))
				d = DatabaseMapping.findDatabase("Microsoft Access 2002");
			else if (version.contains("2000"))
				d = DatabaseMapping.findDatabase("Microsoft Access 2000");
			else if (version.contains("3.5"))
				d = DatabaseMapping.findDatabase("Microsoft Access 97");
		} else if (dbmsName.contains("mysql")) {
			// The contains tests match anywhere in the string, so the order of tests decides which
			// entry is chosen when several substrings are present.
			if (version.contains("5.5"))
				d = DatabaseMapping.findDatabase("MySQL 5.5");
			else if (version.contains("5.1"))
				d = DatabaseMapping.findDatabase("MySQL 5.1");			
			else
				d = DatabaseMapping.findDatabase("MySQL 5.0");
		} else if (dbmsName.contains("postgres")) {
			// Only the leading character is tested, so a version such as "10.1" starts with "1"
			// and reaches the final default.
			if (version.startsWith("9"))
				d = DatabaseMapping.findDatabase("PostgreSQL 9");
			else if (version.startsWith("8"))
				d = DatabaseMapping.findDatabase("PostgreSQL 8");
			else if (version.startsWith("7"))
				d = DatabaseMapping.findDatabase("PostgreSQL 7");
			else if (version.startsWith("6"))
				d = DatabaseMapping.findDatabase("PostgreSQL 6");
			else
				d = DatabaseMapping.findDatabase("PostgreSQL 8");
		} else if (dbmsName.contains("hsql")) {
			if (version.contains("2.2"))
				d = DatabaseMapping.findDatabase("HSQLDB 2.2");
			else if (version.contains("2.1"))
				d = DatabaseMapping.findDatabase("HSQLDB 2.1");
			else
				d = DatabaseMapping.findDatabase("HSQLDB 1.8");
		} else if (dbmsName.contains("teradata")) {
			if (version.contains("13"))
				d = DatabaseMapping.findDatabase("Teradata 13");
			else if (version.contains("12"))
				d = DatabaseMapping.findDatabase("Teradata 12");
			else
				d = DatabaseMapping.findDatabase("Teradata 13");
		} else if (dbmsName.contains("anywhere")) {
			if (version.contains("12"))
				d = DatabaseMapping.findDatabase("Sybase SQL Anywhere 12");			
			else if (version.contains("11"))
				d = DatabaseMapping.findDatabase("Sybase SQL Anywhere 11");
			else if (version.contains("10"))
				d = DatabaseMapping.findDatabase("Sybase SQL Anywhere 10");
			else if (version.contains("9"))
				d = DatabaseMapping.findDatabase("Sybase SQL Anywhere 9");
			else if (version.contains("8"))
				d = DatabaseMapping.findDatabase("Sybase SQL Anywhere 8");
			else if (version.contains("7"))
				d = DatabaseMapping.findDatabase("Sybase SQL Anywhere 7");
			else
				d = DatabaseMapping.findDatabase("Sybase SQL Anywhere 12");
		} else if (dbmsName.contains("adaptive")) {
			// No version test is made here; one fixed entry is used for any version.
			d = DatabaseMapping.findDatabase("Sybase Adaptive Enterpise Server 15.5");
		} else if (dbmsName.contains("oracle")) {
			if (version.contains("11g"))
				d = DatabaseMapping.findDatabase("Oracle11g");
			else if (version.contains("10g"))
				d = DatabaseMapping.findDatabase("Oracle10g");
			else if (version.contains("9i"))
				d = DatabaseMapping.findDatabase("Oracle9i");
			else if (version.contains("8i"))
				d = DatabaseMapping.findDatabase("Oracle8i");
			else
				d = DatabaseMapping.findDatabase("Oracle11g");
		} else if (dbmsName.contains("pervasive")) {
			if (version.contains("11"))
				d = DatabaseMapping.findDatabase("Pervasive PSQL v11");
			else if (version.contains("10"))
				d = DatabaseMapping.findDatabase("Pervasive PSQL v10");
			else if (version.contains("9"))
				d = DatabaseMapping.findDatabase("Pervasive PSQL v9");				
			else if (version.contains("8"))
				d = DatabaseMapping.findDatabase("Pervasive PSQL v8");
			else if (version.contains("7"))
				d = DatabaseMapping.findDatabase("Pervasive PSQL v7");
			else
				d = DatabaseMapping.findDatabase("Pervasive PSQL v11");
		} else if (dbmsName.contains("db2")) {
			if (version.contains("10"))
				d = DatabaseMapping.findDatabase("IBM DB2 10");
			else if (version.contains("9"))
				d = DatabaseMapping.findDatabase("IBM DB2 9");							
			else
				d = DatabaseMapping.findDatabase("IBM DB2 10");
		} else if (dbmsName.contains("sqlite")) {
			if (version.contains("3"))
				d = DatabaseMapping.findDatabase("SQLite v3");
			else if (version.contains("2"))
				d = DatabaseMapping.findDatabase("SQLite v2");
			else if (version.contains("1"))
				d = DatabaseMapping.findDatabase("SQLite v1");				
			else
				d = DatabaseMapping.findDatabase("SQLite v3");
		} else if (dbmsName.contains("firebird")) {
			d = DatabaseMapping.findDatabase("Firebird v2");
		}
		return d;
	}

	/**
	 * 1000 is returned when no loaded database matches.
	 */
	public static int getDatabaseId(SourceDatabase db) {
		Database d = getDatabase(db);
		if (d != null)
			return d.getDatabaseId();		
		return 1000;
	}

	/**
	 * A linear, case-insensitive scan over product names. If two entries share a name, which one
	 * is returned depends on HashMap iteration order.
	 */
	public static Database findDatabase(String dbName) {
		Set<Map.Entry<Integer,Database>>entries = databases.entrySet();
		Iterator<Map.Entry<Integer,Database>> it = entries.iterator();
		while (it.hasNext()) {
			Map.Entry<Integer,Database> ent = it.next();
			Database d = ent.getValue();
			if (d.getProductName().equalsIgnoreCase(dbName))
				return d;
		}
		return null;

	}

	/**
	 * Returns null for an id that was not loaded.
	 */
	public static Database getDatabase(int databaseId) {
		return databases.get(databaseId);
	}

	/**
	 * Returns the registry's own map, so changes made through it change the drivers held here.
	 */
	public static Map<String,Driver> getDrivers() {
		return drivers;
	}
}
