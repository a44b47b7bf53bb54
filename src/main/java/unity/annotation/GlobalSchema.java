package unity.annotation;

import com.sun.org.apache.xerces.internal.parsers.DOMParser;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.io.StringReader;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

import unity.io.FileManager;
import unity.jdbc.UnityDriver;
import unity.util.StringFunc;

/**
 * Holds every annotated source database plus two maps from identifier hash keys to the tables and
 * fields they name. The maps are built while parsing a SOURCES document and kept in step by the
 * add and remove methods.
 */
public class GlobalSchema {
    // Annotated source databases
    protected ArrayList<SourceDatabase> annotatedDatabases = new ArrayList<SourceDatabase>();

    // Map between table identifier hash keys and the tables they name
    protected HashMap<String, ArrayList<AnnotatedSourceTable>> tableIdentifiers = 
        new HashMap<String, ArrayList<AnnotatedSourceTable>>();

    // Map between field identifier hash keys and the fields they name
    protected HashMap<String, ArrayList<AnnotatedSourceField>> fieldIdentifiers = 
        new HashMap<String, ArrayList<AnnotatedSourceField>>();

    /**
     * Path given to parseSourcesFile; parseSources leaves it unset.
     */
    protected String sourcesURL;

    // DOM document holding the source descriptions
    protected DOMParser dom;

    /**
     * True once sources were parsed from a string; schemas then come from the connection
     * properties.
     */
    protected boolean isVirtual = false;

    /**
     * Creates an empty global schema.
     */
    public GlobalSchema() {
        super();
    }

    /**
     * Returns all the source databases defined in this annotation.
     * 
     * @return source databases
     */
    public ArrayList<SourceDatabase> getAnnotatedDatabases() {
        return annotatedDatabases;
    }

    public String [] getDatabaseNames() {
        ArrayList<SourceDatabase> asds = getAnnotatedDatabases();
        // Names come in the order the databases were added.
        String[] result = new String[asds.size()];
        for(int i = 0; i < asds.size(); i++) {
            result[i] = asds.get(i).getDatabaseName();
        }
        return result;
    }
    
    public AnnotatedSourceDatabase getDB(String dbName) {
        // Matching is case-insensitive and returns the first database whose name matches. Every
        // entry is cast to AnnotatedSourceDatabase.
        dbName = dbName.toLowerCase();
        for(int i = 0; i < annotatedDatabases.size(); i++) {
            AnnotatedSourceDatabase asd = (AnnotatedSourceDatabase) annotatedDatabases.get(i);
            if(dbName.equals(asd.getDatabaseName().toLowerCase())) {
                return asd;
            }
        }
        return null;
    }

    public void updateSchemaFile(String dbName) throws IOException {
        // An unknown name is ignored.
        AnnotatedSourceDatabase db = getDB(dbName);
        if (db == null)
            return;

        db.updateSchemaFile();
    }

    public void parseSources(String sources, Properties info)
            throws SQLException {
        dom = new DOMParser();
        try {
            // A null string returns with a fresh parser in dom and the schema otherwise unchanged.
            if (sources == null)
                return;
            disableExternalEntities(dom);
            InputSource source = new InputSource(new StringReader(sources));
            dom.parse(source);
            // Set before createAnnotatedSources, which uses it to read each schema from info
            // instead of from a file. Nothing in this class sets it back to false.
            isVirtual = true;
            createAnnotatedSources(null, info);
        } catch (Exception e) {
            throw new SQLException("Parse error reading sources file: "
                    + e.toString());
        }
    }

    public void parseSourcesFile(BufferedReader file, String fullPathName)
            throws SQLException {
        // sourcesURL is set even if parsing then fails.
        sourcesURL = fullPathName;
        dom = new DOMParser();
        try {
            disableExternalEntities(dom);
            InputSource source = new InputSource(file);
            dom.parse(source);
            // fullPathName loses its first 13 characters before it is used as the base for
            // relative schema paths, so callers must pass a name that carries a prefix of exactly
            // that length. A shorter string throws, and the error is reported as a parse error.
            createAnnotatedSources(fullPathName.substring(13), null);
        } catch (Exception e) {
            throw new SQLException("Parse error reading sources file: "
                    + e.toString());
        }

    }

    /**
     * Keeps the parser from resolving external entities and DTDs.
     * 
     * @param parser
     *            parser to configure
     * @throws SAXException
     */
    private static void disableExternalEntities(DOMParser parser) throws SAXException {
        // Must run before parse. With these features off, a DOCTYPE or entity reference in the
        // text cannot make the parser read other files or URLs.
        parser.setFeature("http://xml.org/sax/features/external-general-entities", false);
        parser.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        parser.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
    }

    /**
     * Creates special type of source databases (<code>AnnotatedSourceDatabase</code>).
     * 
     * @param sourcesFilePath
     *            path of the sources file, used to locate relative schema files
     * @param info
     *            schema information keyed by schema location, used for virtual sources
     * @throws SQLException
     */
    private void createAnnotatedSources(String sourcesFilePath,
            Properties info) throws SQLException {
        // The root of the JDBC connection URL
        String urlJava = "";

        // The fully qualified class name of the JDBC to use when connecting
        // to this database
        String driverJava = "";

        // The location of the source description (XSPEC) file
        // describing the source
        String xSpecLocation = "";

        //password to decrypt xspec file with
        String xSpecPassword = "";
        
        // Optional user id used to connect
        String userId = "";

        // Optional password used to connect
        String password = "";

        // The root element
        Node databaseInfo = dom.getDocument().getDocumentElement();

        // skip to the first DATABASE element
        databaseInfo = databaseInfo.getFirstChild();
        // Text and comment nodes before the first DATABASE are skipped. A root without any
        // DATABASE yields no databases, and the linking pass still runs.
        while (databaseInfo != null) {
            if (!databaseInfo.getNodeName().equals("DATABASE"))
                databaseInfo = databaseInfo.getNextSibling();
            else
                break;
        }

        // for each database definition
        while (databaseInfo != null) {
            // gather all structural information known for database and
            // store it in a annotated source database object
            if (!databaseInfo.getNodeName().equals("DATABASE")) {
                databaseInfo = databaseInfo.getNextSibling();
                userId = "";
                password = "";
                continue;
            }

            // URL, DRIVER, XSPEC/SCHEMA and SCHEMAPASSWORD are not reset between DATABASE
            // elements, so an element that omits one keeps the previous element's value. Only USER
            // and PASSWORD are cleared after each database.
            Node child = databaseInfo.getFirstChild();
            while (child != null) {
                if (child.getNodeName().equals("URL"))
                    urlJava = CommonMethods.getName(child);
                else if (child.getNodeName().equals("DRIVER"))
                    driverJava = CommonMethods.getName(child);
                else if (child.getNodeName().equals("XSPEC")
                        || child.getNodeName().equals("SCHEMA"))
                    xSpecLocation = CommonMethods.getName(child);
                else if (child.getNodeName().equals("SCHEMAPASSWORD"))
                    xSpecPassword = CommonMethods.getName(child);
                else if (child.getNodeName().equals("USER"))
                    userId = CommonMethods.getName(child);
                else if (child.getNodeName().equals("PASSWORD"))
                    password = CommonMethods.getName(child);
                child = child.getNextSibling();
            }

            AnnotatedSourceDatabase asd;
            if (!isVirtual)
                asd = importXML(sourcesFilePath, xSpecLocation, xSpecPassword);
            else {
                // The XSPEC or SCHEMA value is the key into info. A database without a matching
                // property is skipped with a warning rather than failing the whole parse.
                String schemaInfo = info.getProperty(xSpecLocation);
                if (schemaInfo == null) {
                    System.out
                            .println("WARNING: Did not find schema information for database "
                                    + xSpecLocation
                                    + " in properties passed as connection information.");
                    databaseInfo = databaseInfo.getNextSibling();
                    continue;
                }
                asd = importXML(new java.io.StringReader(schemaInfo));
                asd.setSchemaFile(xSpecLocation);
            }

            asd.setURLJava(urlJava);
            asd.setJavaDriverName(driverJava);
            // An empty USER or PASSWORD leaves the imported database's own values untouched.
            if (!"".equals(userId))
                asd.setUserId(userId);
            if (!"".equals(password))
                asd.setPassword(password);

            annotatedDatabases.add(asd);

            // reset local variables
            userId = "";
            password = "";

            databaseInfo = databaseInfo.getNextSibling();
        }

        // after all databases have been processed, we
        // can go back and finish off linking foreign keys with the respecitve
        // primary key in the
        // table it references and also linking the joins
        linkForeignKeysAndJoinsAll();

    }

    /**
     * Exports all known information about annotated sources as an XML document
     * stored in a file. This exported files can then be reimported to reproduce
     * the annotations.
     * 
     * @param fileName
     *            location of RDBSS file
     */
    public void exportSources(String fileName) throws IOException {
        // An existing file is overwritten.
        FileWriter writer = new FileWriter(fileName);
        writer.write(exportSources());
        writer.close();
    }

    public String exportSources() {
        SourceDatabase db;

        StringBuffer buf = new StringBuffer(2000);

        buf.append("<SOURCES>\n");
        for (int i = 0; i < annotatedDatabases.size(); i++) {
            db = annotatedDatabases.get(i);
            buf.append(db.exportSourceXML());
        }
        buf.append("</SOURCES>\n");
        return buf.toString();
    }

    public String exportSource(String databaseName) {
        SourceDatabase db;

        StringBuffer buf = new StringBuffer(2000);
        buf.append("<SOURCES>\n");

        db = getDB(databaseName);
        // An unknown name yields an empty SOURCES element rather than an error, unlike
        // exportSchema.
        if (db != null)
            buf.append(db.exportSourceXML());

        buf.append("</SOURCES>\n");
        return buf.toString();
    }

    public String exportSchema(String databaseName) throws SQLException {
        AnnotatedSourceDatabase db = getDB(databaseName);

        if (db == null)
            throw new SQLException("Database " + databaseName
                + " not found in export schema.");

        return db.exportXML();        
    }

    /**
     * Method addTableIdentifier -- Adds a name variation for a table, refering
     * to the respective SourceTable object. Used to coordinate what tables are
     * assoicated with what variations of the case used by distinct dialect
     * specifications. Tables already listed under the key are not added again.
     * 
     * @param key
     *            An identifier hash key
     * @param ref
     *            A source table
     */
    private void addTableIdentifier(String key, AnnotatedSourceTable ref) {
        if (tableIdentifiers.containsKey(key)) {
            ArrayList<AnnotatedSourceTable> list = tableIdentifiers.get(key);
            // One key can name several tables, for example the same bare table name in two
            // databases. A table already in the list is not added twice.
            if (!list.contains(ref)) {
                list.add(ref);
            }
        } else {
            ArrayList<AnnotatedSourceTable> list = new ArrayList<AnnotatedSourceTable>();
            list.add(ref);
            tableIdentifiers.put(key, list);
        }
    }

    // Removes the table from the list registered under the key
    public void removeTableIdentifier(String key, SourceTable ref) {
        if (tableIdentifiers.containsKey(key)) {
            ArrayList<AnnotatedSourceTable> list = tableIdentifiers.get(key);
            // The key stays in the map even when its list becomes empty, so a later lookup can
            // return an empty list rather than null.
            list.remove(ref);
        }
    }
    
    public void removeFieldIdentifier(String key, SourceField ref) {
        if (fieldIdentifiers.containsKey(key)) {
            ArrayList<AnnotatedSourceField> list = fieldIdentifiers.get(key);
            list.remove(ref);
        }
    }

    /**
     * Method addFieldIdentifier -- Adds a name variation for a field, refering
     * to the respective SourceField object. Used to coordinate what fields are
     * assoicated with what variations of the case used by distinct dialect
     * specifications. Fields already listed under the key are not added again.
     * 
     * @param key
     *            An identifier hash key
     * @param ref
     *            A source field
     */
    private void addFieldIdentifier(String key, AnnotatedSourceField ref) {
        if (fieldIdentifiers.containsKey(key)) {
            ArrayList<AnnotatedSourceField> list = fieldIdentifiers.get(key);
            // One key can name several fields, for example a bare column name shared by several
            // tables. A field already in the list is not added twice.
            if (!list.contains(ref)) {
                list.add(ref);
            }
        } else {
            ArrayList<AnnotatedSourceField> list = new ArrayList<AnnotatedSourceField>();
            list.add(ref);
            fieldIdentifiers.put(key, list);
        }
    }

    /**
     * The argument is used directly as a map key, so it must already be in identifier-hash-key
     * form.
     */
    public ArrayList<AnnotatedSourceTable> findTable(String tableName) {
        return tableIdentifiers.get(tableName);
    }

    public ArrayList<AnnotatedSourceTable> findTable(String dbName,
            String tableName) {

        // Start out by looking for a reference that was entered exactly as
        // specified (which could be a cased insensitive look up -- in which
        // case all the lower case variations will be looked up later).
        ArrayList<AnnotatedSourceTable> result;
        // The name is first looked up exactly as given. A null or empty dbName means a table-only
        // key.
        if (dbName != null && !dbName.equals(""))
            result = tableIdentifiers.get(StringFunc.identifierHashKey(dbName
                    + "." + tableName));
        else
            result = tableIdentifiers.get(StringFunc
                    .identifierHashKey(tableName));
        if (result != null)
            return result;

        // If not found as specified, try the variations based on delimiter
        // and case insensitivity

        String dldbName = "";
        String ndldbName = "";
        if (dbName != null) {
            if (StringFunc.isDelimited(dbName, '\"')) {
                dldbName = dbName;
                ndldbName = StringFunc.undelimitName(dbName, '\"');
            } else {
                dldbName = StringFunc.delimitName(dbName, '\"');
                ndldbName = dbName;
            }
        }

        // Change case to off delimiter case and on delimiter case variations
        String ndlTableName, dlTableName;
        if (StringFunc.isDelimited(tableName, '\"')) {
            ndlTableName = StringFunc.undelimitName(tableName, '\"');
            dlTableName = tableName;
        } else {
            dlTableName = StringFunc.delimitName(tableName, '\"');
            ndlTableName = tableName;
        }

        // Now all the variations for the db.table combination have been
        // found.  Lookup all the database.table variations
        if (dbName != null) {
            // Variations are tried in a fixed order: quoted database with quoted table, plain with
            // plain, then plain database with quoted table. The first hit wins. With no database,
            // the quoted form of Emp is tried before Emp itself.
            result = tableIdentifiers.get(StringFunc.identifierHashKey(dldbName
                    + "." + dlTableName));
            if (result != null)
                return result;
            result = tableIdentifiers.get(StringFunc
                    .identifierHashKey(ndldbName + "." + ndlTableName));
            if (result != null)
                return result;
            result = tableIdentifiers.get(StringFunc
                    .identifierHashKey(ndldbName + "." + dlTableName));
            if (result != null)
                return result;
        } else {
            // Lookup all the table variations
            result = tableIdentifiers.get(StringFunc
                    .identifierHashKey(dlTableName));
            if (result != null)
                return result;
            result = tableIdentifiers.get(StringFunc
                    .identifierHashKey(ndlTableName));
            if (result != null)
                return result;
        }

        return null;
    }

    public ArrayList<AnnotatedSourceField> findField(String fieldName) {
        // The name is tried as a raw key first. Only a quoted name gets a second try, unquoted and
        // then hashed.
        ArrayList<AnnotatedSourceField> result = fieldIdentifiers.get(fieldName);
        if (result == null) {
            if (StringFunc.isDelimited(fieldName, '\"')) {
                fieldName = StringFunc.undelimitName(fieldName, '\"');
                result = fieldIdentifiers.get(StringFunc
                        .identifierHashKey(fieldName));
            }
        }
        return result;
    }

  public String getSourcesURL() {
        return sourcesURL;
    }

    private AnnotatedSourceDatabase importXML(String sourceFilePath, String file, String password) throws SQLException {
        InputStream in = null;
        
        String fileUsed = "";
        File schemaFile = new File(file);
        // A relative name is first tried against the sources file's directory. Any failure there
        // is ignored and the name is then tried as given, so only the second attempt's IO errors
        // reach the caller.
        if( !schemaFile.isAbsolute() ) {
            // Try the file relative to the sources file location
            String path = FileManager.getPath(sourceFilePath);
            String relativeFile = path + File.separator + file;
            fileUsed = relativeFile;
            if (UnityDriver.DEBUG)
                System.out.println("Trying source file location: " + relativeFile);
            try {
                // Any name containing ".xme" is opened as an encrypted stream with the schema
                // password; all others are read plainly.
                if( relativeFile.indexOf(".xme") < 0)
                    in = FileManager.getStream(relativeFile);
                else
                    // decrypt the schema definition using password
                    in = FileManager.getDecryptedStream(relativeFile, password);
            } catch( Exception e ) {
                // fall back to the file name as given
            }
        }
        if( in == null ) {
            fileUsed = file;
            if (UnityDriver.DEBUG)
                System.out.println("Trying source file location: " + file);
            try {
                if( file.indexOf(".xme") < 0 )
                    in = FileManager.getStream(file);
                else
                    // decrypt the schema definition using password
                    in = FileManager.getDecryptedStream(file, password);
            } catch (java.io.FileNotFoundException e) {
                throw new SQLException("Parse error reading schema file: " + e.toString());      
            }catch (java.io.IOException ioe){
                throw new SQLException("Parse error reading schema file: " + ioe.toString());
            }
        }

        AnnotatedSourceDatabase asd = importXML(in);
        // fileUsed records the path that was finally opened, so the database remembers where its
        // schema came from.
        asd.setSchemaFile(fileUsed);
        return asd;
    }
    
    /**
     * Parses annotation XML file producing an AnnotatedSourceDatabase object.
     * 
     * @param file
     *            an XML file holding database annotations.
     * @return AnnotatedSourceDatabase object holding all the database schema
     *         annotations.
     */
    private AnnotatedSourceDatabase importXML(InputStream file)
            throws SQLException {
        DOMParser dom = new DOMParser();
        try {
            disableExternalEntities(dom);
            InputSource source = new InputSource(file);
            dom.parse(source);

        } catch (Exception e) {
            throw new SQLException("Parse error reading sources file: "
                    + e.toString());
        }
        return importXML(dom);
    }

    /**
     * Parses annotation XML producing an AnnotatedSourceDatabase object.
     * 
     * @param input
     *            a reader holding database annotations.
     * @return AnnotatedSourceDatabase object holding all the database schema
     *         annotations.
     */
    private AnnotatedSourceDatabase importXML(Reader input)
            throws SQLException {
        DOMParser dom = new DOMParser();
        try {
            disableExternalEntities(dom);
            InputSource source = new InputSource(input);
            dom.parse(source);

        } catch (Exception e) {
            throw new SQLException("Parse error reading sources file: "
                    + e.toString());
        }
        return importXML(dom);
    }

    /**
     * Method addTableIdentifier
     * 
     * @param table
     */
    private void addTableIdentifier(AnnotatedSourceTable table) {
        // Begin by Adding table as just table name, store reference to
        // this table
        String tableName = table.getUnitySQLTableName();
        // Each table is registered under five keys: bare name, database.table, schema.table, full
        // SQL name and semantic name. Each is passed through identifierHashKey, so any of those
        // forms finds it.
        String hashKey = StringFunc.identifierHashKey(tableName);
        addTableIdentifier(hashKey, table);

        // add table as database.table
        String dbName = table.getParentDatabase().getDatabaseName();
        String dbTableName = dbName + "." + tableName;

        hashKey = StringFunc.identifierHashKey(dbTableName);
        addTableIdentifier(hashKey, table);

        // now add it with its schema
        String schemaTableName = table.getUnitySQLTableNameWithSchema();
        hashKey = StringFunc.identifierHashKey(schemaTableName);

        addTableIdentifier(hashKey, table);

        // Now add the fully qualified table name too
        String fullTableName = table.getUnityFullSQLTableName();
        hashKey = StringFunc.identifierHashKey(fullTableName);

        addTableIdentifier(hashKey, table);

        String semanticName = table.getSemanticTableName();
        hashKey = StringFunc.identifierHashKey(semanticName);

        addTableIdentifier(hashKey, table);
    }

    /**
     * Method addFieldIdentifier
     * 
     */
    private void addFieldIdentifier(AnnotatedSourceField field) {
        AnnotatedSourceTable table = (AnnotatedSourceTable) field
                .getParentTable();
        String tableName = field.getTableName();

        // Add with database name scoping
        String dbName = table.getParentDatabase().getDatabaseName();
        String dbTableName = dbName + "." + tableName;

        // Add with schema scoping
        String schemaTableName = table.getUnitySQLTableNameWithSchema();

        // Add with full scoping
        String fullTableName = table.getUnityFullSQLTableName();

        // Add with just field name
        String fieldName = field.getUnitySQLColumnName();

        // Fields get seven keys: bare column, table.column, database.table.column,
        // schema.table.column, full table name.column, full column name and semantic name.
        String hashKey = StringFunc.identifierHashKey(fieldName);
        addFieldIdentifier(hashKey, field);

        // Add with just name of table
        hashKey = StringFunc.identifierHashKey(tableName + "." + fieldName);

        addFieldIdentifier(hashKey, field);

        // Add with just name of database
        hashKey = StringFunc.identifierHashKey(dbTableName + "." + fieldName);

        addFieldIdentifier(hashKey, field);

        // Add with schema scoping
        hashKey = StringFunc.identifierHashKey(schemaTableName + "." + fieldName);

        addFieldIdentifier(hashKey, field);

        // Add with full scoping
        hashKey = StringFunc.identifierHashKey(fullTableName + "." + fieldName);

        addFieldIdentifier(hashKey, field);

        hashKey = StringFunc.identifierHashKey(field.getUnityFullSQLColumnName());

        addFieldIdentifier(hashKey, field);

        // Add using the semantic name for the field
        hashKey = StringFunc.identifierHashKey(field.getSemanticFieldName());

        addFieldIdentifier(hashKey, field);
    }

    private AnnotatedSourceDatabase importXML(DOMParser dom) throws SQLException {
        Document d = dom.getDocument();
        Node tables;
        AnnotatedSourceDatabase db = new AnnotatedSourceDatabase();

        // import database
        tables = db.importXML(d);

        String databaseName = db.getDatabaseName().toLowerCase();

        // import tables
        while (tables != null) {
            AnnotatedSourceTable table = new AnnotatedSourceTable();
            // The node returned here is advanced by nextFieldKeyOrJoin to the first FIELD, key or JOIN
            // element.
            Node fieldKeyJoin = table.importXML(tables);
            table.setParentDatabase(db);

            // register the table under its name variations for lookup
            addTableIdentifier(table);

            // import attributes of table
            String tableName = table.getUnitySQLTableName();
            fieldKeyJoin = nextFieldKeyOrJoin(fieldKeyJoin);
            while (fieldKeyJoin != null) {
                // Create a source field that have pointers to the parent
                // database and table and which will be annotated with
                // all known information about the field.

                if (fieldKeyJoin.getNodeName().equals("FIELD")) {

                    AnnotatedSourceField field = new AnnotatedSourceField();
                    field.importXML(fieldKeyJoin);
                    field.setTableName(tableName);
                    field.setTableSchema(table.getSchemaName());
                    field.setParentTable(table);

                    table.addField(field);

                    addFieldIdentifier(field);
                }

                // set the primary key of the table
                else if (fieldKeyJoin.getNodeName().equals("PRIMARYKEY")) {
                    // import key attributes
                    AnnotatedSourceKey key = new AnnotatedSourceKey(table);
                    // Keys and joins receive the table's fields as they stand at this point, so in
                    // the XML every FIELD they name must come before that PRIMARYKEY, FOREIGNKEY,
                    // REFERENCEKEY or JOIN element.
                    key.importXML(fieldKeyJoin, table.getSourceFields());
                    key.setTable(table);
                    table.setPrimaryKey(key);
                }
                // add the foreign keys of the table
                else if (fieldKeyJoin.getNodeName().equals("FOREIGNKEY")) {

                    AnnotatedSourceForeignKey fkey =
                        new AnnotatedSourceForeignKey(table);
                    fkey.importXML(fieldKeyJoin, table.getSourceFields());
                    fkey.setTable(table);
                    table.addForeignKey(fkey);
                } else if (fieldKeyJoin.getNodeName().equals("REFERENCEKEY")) {
                    AnnotatedSourceKey key = new AnnotatedSourceKey(table);
                    key.importXML(fieldKeyJoin, table.getSourceFields());
                    key.setTable(table);
                    table.addReferenceKey(key);
                } else if (fieldKeyJoin.getNodeName().equals("JOIN")) {
                    AnnotatedSourceJoin join = new AnnotatedSourceJoin();
                    join.importXML(fieldKeyJoin, table.getSourceFields());
                    table.addJoin(join);
                }
                fieldKeyJoin = fieldKeyJoin.getNextSibling();
                fieldKeyJoin = nextFieldKeyOrJoin(fieldKeyJoin);
            } // end import attributes
            db.addTable(table);

            // Non-TABLE siblings such as whitespace text are skipped; null ends the loop.
            tables = nextTable(tables.getNextSibling());
        } // end import tables
        return db;
    }

    private Node nextTable(Node node) {
        while (node != null) {
            if (node.getNodeName().equals("TABLE"))
                break;
            node = node.getNextSibling();
        }
        return node;
    }

    private Node nextFieldKeyOrJoin(Node node) {
        // isFieldKeyOrJoin treats null as a match, so this stops at the end of the sibling list as well as at
        // the next FIELD, key or JOIN element.
        while (!isFieldKeyOrJoin(node))
            node = node.getNextSibling();
        return node;
    }

    private boolean isFieldKeyOrJoin(Node node) {
        if (node == null)
            return true;
        if (node.getNodeName().equals("FIELD"))
            return true;
        if (node.getNodeName().equals("PRIMARYKEY"))
            return true;
        if (node.getNodeName().equals("FOREIGNKEY"))
            return true;
        if (node.getNodeName().equals("REFERENCEKEY"))
            return true;
        if (node.getNodeName().equals("JOIN"))
            return true;
        if (node.getNodeName().equals("/TABLE"))
            return true;
        return false;
    }

    private void linkForeignKeysAndJoinsAll() {
        ArrayList<SourceDatabase> dbs = getAnnotatedDatabases();
        for (int i = 0; i < dbs.size(); i++) {
            AnnotatedSourceDatabase db = (AnnotatedSourceDatabase) dbs.get(i);
            linkForeignKeysAndJoins(db.getSourceTables());
        }
    }

    private void linkForeignKeysAndJoins(HashMap<String, SourceTable> tables) {
        Iterator<SourceTable> it = tables.values().iterator();
        AnnotatedSourceTable st, table;
    
        while (it.hasNext()) {
            st = (AnnotatedSourceTable) it.next();
    
            // deal with foreign to primary key links
            ArrayList<SourceForeignKey> fkeys = st.getForeignKeys();
            for (int i = 0; i < fkeys.size(); i++) {
                AnnotatedSourceForeignKey fk = 
                    (AnnotatedSourceForeignKey) fkeys.get(i);
                String toTableName = fk.getToTableName();
                // Tables in one database are looked up by lower-cased name. A target outside this
                // database falls back to the global lookup and is linked only when exactly one
                // table matches. An ambiguous or unknown name leaves the key unlinked.
                table = (AnnotatedSourceTable) tables.get(toTableName.toLowerCase());
                if (table != null) {
                    fk.setToSourceTable(table);
                    fk.setToKey(table.getPrimaryKey());
                } else  {
                    ArrayList<AnnotatedSourceTable> res = findTable(null, toTableName);
                    if (res != null && res.size() == 1) {
                        //TODO: handle more than one case
                        table = res.get(0);
                        fk.setToSourceTable(table);
                        fk.setToKey(table.getPrimaryKey());
                    }
                }
            }
            // deal with joins
            ArrayList<SourceJoin> joins = st.getJoins();
            String currentTableName = st.getTableName();
        
            for (int i = 0; i < joins.size(); i++) {
                
                AnnotatedSourceJoin join = (AnnotatedSourceJoin) joins.get(i); 
                String fromTableName = join.getFromTableName();
                
                
                // Join -- from another table to the primary key of this table
                if (!fromTableName.equals(currentTableName)) 
                {
                    join.setToKey(st.getPrimaryKey());
                    
                    // set a reference to the join's from key name
                    AnnotatedSourceTable fromTable = 
                        (AnnotatedSourceTable) tables.get(join.getFromTableName().toLowerCase());
                    String fromKeyName = join.getFromKeyName();
                    // A from table that is not in this database leaves the from key unlinked.
                    if (fromTable != null) {
                        // Find the correct foreign key within that table -- typically only one
                        ArrayList<SourceForeignKey> fromFkeys = fromTable.getForeignKeys();
                        for (int j = 0; j < fromFkeys.size(); j++) {
                            AnnotatedSourceForeignKey fk = (AnnotatedSourceForeignKey) fromFkeys.get(j); 
                            if (fk.getName().equals(fromKeyName)) {
                                join.setFromKey(fk);
                                break;
                            }
                        }
                    }
                }
                else {
                    // Join -- from table "st"
                    SourceKey pk = st.getPrimaryKey();
                    // When this table has no primary key, joins that start here are left unlinked.
                    if (pk != null) {
                        // A from-key other than the primary key is taken to be one of this table's
                        // foreign keys and is joined to the target table's primary key. Otherwise
                        // the join runs from this primary key to a named foreign key in the target
                        // table.
                        if (!join.getFromKeyName().equals(st.getPrimaryKey().getName())) {
                            // The from key is a foreign key of this table
                            String fromKeyName = join.getFromKeyName();
                    
                            // Also retrieve a reference to the join's "to" table.
                            AnnotatedSourceTable toTable = 
                                (AnnotatedSourceTable) tables.get(join.getToTableName().toLowerCase());
                            // Find the correct foreign key within this table -- typically only one
                            for (int j = 0; j < fkeys.size(); j++) {
                                AnnotatedSourceForeignKey fk = (AnnotatedSourceForeignKey) fkeys.get(j); 
                                if (fk.getName().equals(fromKeyName)) {
                                    join.setFromKey(fk);
                                    break;
                                }
                            }
                            
                            if (toTable != null) {
                                join.setToKey(toTable.getPrimaryKey());
                            }
                        } else {
                            // set a reference to the "from key" object
                            join.setFromKey(st.getPrimaryKey());
                            // Look up the "to" key -- typically a foreign key in another table
                            String toKeyName = join.getToKeyName();
                            
                            // Also retrieve a reference to the join's "to" table.
                            AnnotatedSourceTable toTable = 
                                (AnnotatedSourceTable) tables.get(join.getToTableName().toLowerCase());
                            if (toTable != null) {
                                ArrayList<SourceForeignKey> toTableFkeys = toTable.getForeignKeys();
                                // Find the correct foreign key within that table -- typically only one
                                for (int j = 0; j < toTableFkeys.size(); j++) {
                                    AnnotatedSourceForeignKey fk = (AnnotatedSourceForeignKey) toTableFkeys.get(j); 
                                    if (fk.getName().equals(toKeyName)) {
                                        join.setToKey(fk);
                                        break;
                                    }
                                }
                            }                           
                        }
                    }
                }
            }            
        }    
    }

    public void removeDatabase(String databaseName) {
        SourceDatabase db = getDB(databaseName);
        if (db != null) {
            annotatedDatabases.remove(db);
            Iterator<Map.Entry<String, SourceTable>> it = db.getSourceTables().entrySet().iterator();
            while(it.hasNext()) {
                Map.Entry<String, SourceTable> en = it.next();
                SourceTable st = en.getValue();
                String tableName = en.getKey();                                    
                // Each entry is removed through the iterator before its identifiers are cleared.
                it.remove();
                removeTable(tableName, databaseName, db, st);
            }
        }
    }
    
    public void removeTable(String databaseName, String tableName) {
        SourceDatabase db = getDB(databaseName);
        if (db != null) {
            System.out.println("did db");
            SourceTable st = db.getTable(tableName);
            if (st != null) {
                System.out.println("did tab le");
                removeTable(tableName, databaseName, db, st);
            }
        }        
    }
    
    private void removeTable(String tableName, String databaseName, SourceDatabase db, SourceTable st) {
        // The table leaves the database before the scan, so it is not visited as one of the tables
        // to clean.
        db.removeTable(tableName);

        // Go through the db removing any fkeys and joins for any table
        Iterator<Map.Entry<String, SourceTable>> iter = db.getSourceTables().entrySet().iterator();
        while(iter.hasNext()) {
            Map.Entry<String, SourceTable> en = iter.next();
            SourceTable t = en.getValue();

            // Remove from to table on every other table
            ArrayList<SourceForeignKey> sfk = t.getForeignKeys();
            for(int i = 0; i < sfk.size(); i++) {
                // Foreign keys pointing at the removed table (compared by identity) and joins
                // naming it in any case are dropped from every remaining table. The index steps
                // back after each removal so the element shifted into that slot is still checked.
                if(sfk.get(i).getToSourceTable() == st ) {                    
                    sfk.remove(i);
                    i--;
                }
            }
            ArrayList<SourceJoin> sj = t.getJoins();
            for(int i = 0; i < sj.size(); i++) {
                if (sj.get(i).getToTableName().equalsIgnoreCase(tableName)) {
                    sj.remove(i);
                     i--;
                }           
            }
        }
        
        removeTableIdentifier(tableName, st);
        removeTableIdentifier(databaseName + "." + tableName, st);
        String key = st.getSQLTableNameWithSchema();
        // Rebuilds the registration keys by lower-casing names that hold no double quote; quoted
        // names keep their case.
        if (key.indexOf("\"") < 0)
            key = key.toLowerCase();
        String schemaTableName = key;
        removeTableIdentifier(key, st);

        key = st.getFullSQLTableName();
        if (key.indexOf("\"") < 0)
            key = key.toLowerCase();
        
        String fullTableName = key;
        removeTableIdentifier(key, st);
        
        key = ((AnnotatedSourceTable) st).getSemanticTableName().toLowerCase();
        removeTableIdentifier(key, st);
        
        // Go through the fields and delete them
        Iterator<Map.Entry<String, SourceField>> it = st.getSourceFields().entrySet().iterator();
        while(it.hasNext()) {
            Map.Entry<String, SourceField> en = it.next();
            SourceField sf = en.getValue();
            String fieldName = en.getKey();
            it.remove();
            removeFieldIdentifier(fieldName, sf);
            removeFieldIdentifier(tableName + "." + fieldName, sf);
            removeFieldIdentifier(databaseName + "." + tableName + "." + fieldName, sf);
            removeFieldIdentifier(schemaTableName + "." + fieldName, sf);
            removeFieldIdentifier(fullTableName + "." + fieldName, sf);
            key = sf.getFullSQLColumnName();
            if (key.indexOf("\"") < 0)
                key = key.toLowerCase();
            removeFieldIdentifier(key, sf);
            key = ((AnnotatedSourceField) sf).getSemanticFieldName().toLowerCase();
            removeFieldIdentifier(key, sf);
        }
    }

    public void removeField(String databaseName, String tableName, String fieldName) {
        SourceDatabase db = getDB(databaseName);
        if (db != null) {
            SourceTable st = db.getTable(tableName);
            if (st != null) {
                SourceField sf = st.getField(fieldName);
                if (sf != null) {
                    removeField(databaseName, tableName, fieldName, db, st, sf);                       
                }
            }
        }        
    }
    
    private void removeField(String databaseName, String tableName, 
            String fieldName, SourceDatabase db, SourceTable st, SourceField sf) {
    
        st.removeField(fieldName);
        
        SourceKey pk = st.getPrimaryKey();
        
        boolean removedPK = false;
        // A field in the primary key clears the whole key, and any candidate key holding the field
        // is dropped too.
        if (pk != null && pk.containsField(sf)) {
            st.setPrimaryKey(null);
            removedPK = true;
        }
        Iterator<SourceKey> iter = st.getCandidateKeys().iterator();
        while(iter.hasNext()) {
            SourceKey sk = iter.next();
            if (sk.containsField(sf)) {
                iter.remove();
            }
        }
        // We removed a primary key, go through the db checking for 
        // referencial / keys and joins
        if (removedPK) {
            // Losing the primary key invalidates every foreign key and join elsewhere in the
            // database that targets this table, so those are removed.
            Iterator<Map.Entry<String, SourceTable>> it = 
                db.getSourceTables().entrySet().iterator();
            while(it.hasNext()) {
                Map.Entry<String, SourceTable> en = it.next();
                SourceTable t = en.getValue();

                // Remove from to table on every other table
                ArrayList<SourceForeignKey> sfk = t.getForeignKeys();
                for(int i = 0; i < sfk.size(); i++) {
                    if(sfk.get(i).getToSourceTable() == st ) {                    
                        sfk.remove(i);
                        i--;
                    }
                }
                ArrayList<SourceJoin> sj = t.getJoins();
                for(int i = 0; i < sj.size(); i++) {
                    if (sj.get(i).getToTableName().equalsIgnoreCase(tableName)) {
                        sj.remove(i);
                         i--;
                    }           
                }
            }
        }
     
        // Now for residual foreign key info
        Iterator<SourceForeignKey> it2 = st.getForeignKeys().iterator();
        while(it2.hasNext()) {
            SourceForeignKey sfk = it2.next();
            // This table's own foreign keys that use the field are dropped together with the joins
            // built on them.
            if (sfk.containsField(sf)) {
                it2.remove();
                st.removeJoins(sfk);
            }
        }
        String key = st.getSQLTableNameWithSchema();
        if (key.indexOf("\"") < 0)
            key = key.toLowerCase();
        String schemaTableName = key;

        key = st.getFullSQLTableName();
        if (key.indexOf("\"") < 0)
            key = key.toLowerCase();
        
        String fullTableName = key;
        
        removeFieldIdentifier(fieldName, sf);
        removeFieldIdentifier(tableName + "." + fieldName, sf);
        
        removeFieldIdentifier(databaseName + "." + tableName + "." + fieldName, sf);
        removeFieldIdentifier(schemaTableName + "." + fieldName, sf);
        removeFieldIdentifier(fullTableName + "." + fieldName, sf);
        key = sf.getFullSQLColumnName();
        if (key.indexOf("\"") < 0)
            key = key.toLowerCase();
        removeFieldIdentifier(key, sf);
        key = ((AnnotatedSourceField) sf).getSemanticFieldName().toLowerCase();
        removeFieldIdentifier(key, sf);
    }

    public void addDatabase(String dbname, String dbinfo, String schemainfo) throws SQLException {
        Properties info = new Properties();
        // schemainfo is stored under dbname, so dbinfo's XSPEC or SCHEMA element must equal dbname
        // for the schema to be found. This call also replaces dom and marks the schema virtual.
        info.put(dbname, schemainfo);
        parseSources(dbinfo, info);
    }

    public void addDatabase(AnnotatedSourceDatabase database) {
        annotatedDatabases.add(database);
        Iterator<Map.Entry<String, SourceTable>> it = database.getSourceTables().entrySet().iterator();
        while(it.hasNext()) {
            Map.Entry<String, SourceTable> en = it.next();
            SourceTable t = en.getValue();
            addTableIdentifier((AnnotatedSourceTable) t);
            Iterator<Map.Entry<String, SourceField>> itf = t.getSourceFields().entrySet().iterator();
            while(itf.hasNext()) {
                Map.Entry<String, SourceField> enf = itf.next();
                SourceField f = enf.getValue();
                addFieldIdentifier((AnnotatedSourceField) f);
            }
            
        }
    }
    
    public void addDatabase(String dbname, String userId, String password, 
            String driverName, String url, String schemainfo) throws SQLException {
 
        Properties info = new Properties();
        info.put(dbname, schemainfo);
        
        AnnotatedSourceDatabase asd = importXML(new java.io.StringReader(schemainfo));
        asd.setURLJava(url);
        asd.setJavaDriverName(driverName);
        // The database name is recorded as the schema file, as parseSources does with the property
        // key.
        asd.setSchemaFile(dbname);
        // An empty user id or password leaves the imported database's own values untouched.
        if (!"".equals(userId))
            asd.setUserId(userId);
        if (!"".equals(password))
            asd.setPassword(password);
     
        annotatedDatabases.add(asd);
    }

}
