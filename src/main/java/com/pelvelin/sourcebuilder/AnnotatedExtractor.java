package com.pelvelin.sourcebuilder;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Properties;

import javax.swing.JTextArea;

import unity.annotation.AnnotatedSourceDatabase;
import unity.annotation.AnnotatedSourceField;
import unity.annotation.AnnotatedSourceForeignKey;
import unity.annotation.AnnotatedSourceJoin;
import unity.annotation.AnnotatedSourceKey;
import unity.annotation.AnnotatedSourceTable;
import unity.annotation.SourceField;
import unity.annotation.SourceForeignKey;
import unity.annotation.SourceTable;
import unity.mapping.Database;
import unity.mapping.DatabaseMapping;
import unity.util.StringFunc;

/**
 * <code>AnnotatedExtractor</code> automatically extracts the metadata from
 * the underlying database.
 * It is responsible for filling the <code>AnnotatedSourceDatabase</code>.
 */
public class AnnotatedExtractor {
    protected DatabaseMetaData dmd; // JDBC metadata
    protected String dbName;  		// Database name (catalog name usually)
    protected AnnotatedSourceDatabase db;  // Annotated database description
    protected Connection con;		// Database JDBC connection
    protected JTextArea outputBox = null; 	// Message output area

    protected String dbProduct;		// Database product
    protected String dbVersion;		// Database version
    protected String url;			// JDBC URL
    protected String driver;		// JDBC driver
    protected char dbdelimitChar;	// Name delimit character
    protected char unitydelimitChar = '"'; // UniTy delimit char must be "
    
    public void setOutputArea(JTextArea a) {
        outputBox = a;
    }

    /**
     * set the internal database name to name n
     * @param n Name of the database
     */
    public void setDatabaseName(String n) {
        // db exists only after extract has run, so this must be called afterwards.
        db.setDatabaseName(n);
    }

    /**
     * extract the metadata from the database given the driver name,
     * the JDBC URL, user Id and password to use for the connection.
     * @param driverName the name of the JDBC driver,
     * @param url the URL of the JDBC connection,
     * @param user the user id,
     * @param password the password,
     * @param prop the properties for the connection,
     * @param unityDBName the name of the database in UniTy,
     * @param schema the schema to be extracted or null to extract all schemas.
     * @return the description of the database metadata to be persisted.
     * @throws SQLException raised if any problem on the database occurs.
     */
    public AnnotatedSourceDatabase extract(String driverName,
                                         String url,
                                         String user,
                                         String password,
                                         Properties prop,
                                         String unityDBName,
                                         String schema) throws SQLException {
        //Establish JDBC connection
        Connection con;
        // Properties win over user and password. An empty or null user connects with the URL
        // alone.
        if (prop != null)
            con = DriverManager.getConnection (url, prop);
        else if (user != null && !user.equals(""))
            con = DriverManager.getConnection (url, user, password);
        else
            con = DriverManager.getConnection (url);

        try {
            return extract(driverName, url, user, password, prop, unityDBName, schema, con, null);
        }
        finally {
            con.close();
        }
    }
    /**
     * extract the metadata from the database given the driver name,
     * the JDBC URL, user Id and password to use for the connection.
     * @param driverName the name of the JDBC driver,
     * @param url the URL of the JDBC connection,
     * @param user the user id,
     * @param password the password,
     * @param prop the properties for the connection,
     * @param unityDBName the name of the database in UniTy,
     * @param schema the schema to be extracted or null to extract all schemas.
     * @param con the JDBC connection to be used,
     * @param loader the ClassLoader for the Driver class or null to use the default system ClassLoader.
     * @return the description of the database metadata to be persisted.
     * @throws SQLException raised if any problem on the database occurs.
     */
    public AnnotatedSourceDatabase extract(String driverName,
                                         String url,
                                         String user,
                                         String password,
                                         Properties prop,
                                         String unityDBName,
                                         String schema, Connection con,
                                         ClassLoader loader) throws SQLException {

        try {
            // The driver class is loaded, through the given loader if there is one, before any
            // metadata call. A missing class is reported as an SQLException.
            if (loader == null)
                Class.forName(driverName);
            else
                Class.forName(driverName, true, loader);
        }
        catch (ClassNotFoundException e) {
            throw new SQLException("Unable to find driver: " + driverName + " Exception: " + e);
        }

        // Statistics queries use statsCon, which here is the same connection as the metadata reads.
        Connection statsCon = con;
        // make sure the <code>UnityDriver</code> is present.
        try {
            Class.forName("unity.jdbc.UnityDriver");
        } catch (ClassNotFoundException e) {
            throw new SQLException ("Unable to find PelveLin driver in classpath.");
        }

        //Build in memory representation of metadata
        dmd = con.getMetaData();
        // The first character of the driver's identifier quote string becomes the source
        // delimiter; UniTy itself always quotes with unitydelimitChar.
        dbdelimitChar = dmd. getIdentifierQuoteString ().charAt(0);
        dbName = con.getCatalog();
        if (dbName != null) {
            // A catalog given as a file path keeps only the part after the last backslash, so
            // "C:\data\sales" becomes "sales". A backslash at index 0 is left in place because the
            // test needs an index above 0.
            int slashIndex = dbName.lastIndexOf("\\");
            if (slashIndex > 0)
                dbName = dbName.substring(slashIndex + 1);
        }
        dbName = StringFunc.delimitName(dbName, unitydelimitChar);
        // With no UniTy name supplied, the database is registered under its delimited catalog
        // name.
        if (unityDBName == null)
            unityDBName = dbName;

        dbProduct = dmd.getDatabaseProductName();
        dbVersion = dmd.getDatabaseProductVersion();

        url = dmd.getURL();
        driver = dmd.getDriverName();

        //Create database in metadata respository
        db = new AnnotatedSourceDatabase(unityDBName, dbName, dbProduct,
                                       dbVersion, url, driver, dbdelimitChar);
        db.setJavaDriverName(driverName);
        db.setUserId(user);
        db.setPassword(password);
        db.setURLJDBC(url);
        db.setURLJava(url);

        Database dialect = DatabaseMapping.getDatabase(db);
        int id;
        String name;

        // A product that DatabaseMapping does not recognise falls back to id 1000 and the common
        // SQL dialect, so later calls on dialect do not meet a null.
        if (dialect == null) {
            id = 1000; //unknown database
            name = "Unknown.  Using common SQL dialect.";
            dialect = DatabaseMapping.getDatabase(id);
        } else {
            id= dialect.getDatabaseId();
            name = dialect.getProductName();
        }
        outputMessage("\nAuto-generated database id: " + id + " Database name: " + name + "\n");
        db.setDatabaseId(id);

        boolean access = false;

        // The product name is matched by case-sensitive substrings. Any match sends extraction
        // down the Access path, which reads only TABLE entries and finds keys through index info.
        if (dbProduct.indexOf ("CCESS") > -1)
            access = true;

        if (dbProduct.indexOf ("XCEL") > -1)
            access = true;

        if (dbProduct.indexOf("TEXT") > -1)
            access = true;

        HashMap<String, SourceTable> tablesCreated;

        //Now create the tables
        if (!access)
            tablesCreated = createAnnotatedSourceTables(db, dialect, con, schema, statsCon);
        else
            tablesCreated = createAnnotatedSourceTablesAccess(db, dialect, con, schema, statsCon);

        db.setSourceTables(tablesCreated);

        return db;
    }

    /**
     * Messages go to the text area when one is set and to standard output otherwise.
     */
    private void outputMessage(String message) {
        if (outputBox == null)
            System.out.println(message);
        else
            outputBox.append(message + "\n");
    }

    /**
     * Creates the annotated tables (and views) of the database, with their
     * fields, keys, joins and table statistics.
     * @return map of the created tables keyed by delimited table name
     * @throws SQLException
     */
    public HashMap<String, SourceTable> createAnnotatedSourceTables(AnnotatedSourceDatabase db, Database dialect, Connection con, String schema, Connection statsCon)
                        throws SQLException {
        HashMap<String, SourceTable> tables = new HashMap<String, SourceTable>();
        AnnotatedSourceTable st = null;

        String[] tableTypes = {
            "TABLE", "VIEW"
        };

        // for the tables
        ResultSet rs1 = dmd.getTables(null, schema, "%", tableTypes);
        while (rs1.next()) {
            String tableName = rs1.getString(3);
            // Names containing "/", "$" or "=" are skipped before any metadata is read for them.
            if(tableName.contains("/") || tableName.contains("$") || tableName.contains("=")) {
                continue;
            }
            String schemaName = rs1.getString(2);
            // The schema "public" is treated as no schema, so semantic names leave it out.
            if (schemaName != null && schemaName.equalsIgnoreCase("public"))
                schemaName = null;

            // Filter out system tables
            if (dialect.isSystemSchema(schemaName))
                continue;

            String catalogName = rs1.getString(1);
            String comment = rs1.getString(5);

            outputMessage("Table: " + tableName + "  Schema: " + schemaName + "  Catalog: " + catalogName);

            String dschemaName = StringFunc.delimitName(schemaName, unitydelimitChar);
            String dtableName = StringFunc.delimitName(tableName, unitydelimitChar);
            String dcatalogName = StringFunc.delimitName(catalogName, unitydelimitChar);

            HashMap<String, SourceField> fields = createFields(schemaName, tableName);
            AnnotatedSourceKey pkey = createPrimaryKey(tableName, fields);
            st = new AnnotatedSourceTable(dcatalogName, dschemaName, dtableName, comment, fields, pkey);
            st.setParentDatabase(db);
            // The semantic name is "<db>.<schema>.<table>" when a schema is present and
            // "<db>.<table>" otherwise. All parts are in delimited form.
            if (schemaName != null && !schemaName.equals(""))
                st.setSemanticTableName(dbName + "." + dschemaName + "." + dtableName);
            else
                st.setSemanticTableName(dbName + "." + dtableName);

            if (pkey != null)
                pkey.setTable(st);

            ArrayList<SourceForeignKey> fkeys = createForeignKeys(tableName, fields, st);
            st.setForeignKeys(fkeys);
            tables.put(dtableName, st);

            // compute table statistics
            //create the select (count(*), count(distinct field)... foreach field..) from table
            //note, we have to exclude blob/text fields from the count
            //note, this is executed as another query on the second connection
            StringBuffer sql = new StringBuffer(500);
            int count = 0;
            AnnotatedSourceField[] asfs = new AnnotatedSourceField[fields.size()];

            boolean COMPUTE_FIELD_COUNTS = false;
            sql.append("SELECT COUNT(*)");
            Iterator<SourceField> it = fields.values().iterator();
            while (it.hasNext()) {
                AnnotatedSourceField asf = (AnnotatedSourceField) it.next();
                // With COMPUTE_FIELD_COUNTS false, no per-column distinct counts are appended.
                // count stays 0 and the query returns only the row count.
                if (!asf.isBlob() && COMPUTE_FIELD_COUNTS) {
                        sql.append(",count(distinct "+ asf.getSQLColumnName() +")");
                    asfs[count++] = asf;
                }
            }
            sql.append("\nFROM "+ st.getSQLTableNameWithSchema());

            // Statistics go through statsCon. A failing count is only reported, and the table is still
            // kept without statistics.
            Statement stmt = null;
            try {
                stmt = statsCon.createStatement ();
                outputMessage ("  Computing table statistics...");
                outputMessage (sql. toString ());
                ResultSet rst = stmt.executeQuery (sql.toString ());
                if (rst.next ()) {
                    st.setNumTuples (rst. getInt (1));
                    // Result column 1 is COUNT(*), so the i-th counted field reads column i + 2.
                    // asfs keeps the order in which the counts were appended.
                    for (int i = 0; i < count; i++)
                        asfs[i]. setNumDistinctValues (rst. getInt (i + 2));
                }
            }
            catch (SQLException e) {
                outputMessage ("  Error while computing table statistics..." + e);
            }
            finally {
                if (stmt != null)
                    stmt. close ();
            }

            outputMessage("Done processing table.");
        }

        //Once all tables have been loaded computer foreign keys
        Iterator<SourceTable> it = tables.values().iterator();
        // Foreign keys are resolved only after the loop has loaded every table, so that targets
        // defined later in the listing can be found.
        while (it.hasNext()) {
            fillForeignKeysAndCreateJoins((AnnotatedSourceTable) it.next(), tables);
        }
        rs1.close();
        return tables;
    }
    /**
     * Creates the annotated tables of an Access, Excel or text database, with
     * their fields, keys, joins and table statistics.
     * @return map of the created tables keyed by delimited table name
     * @throws SQLException
     */
    public HashMap<String, SourceTable> createAnnotatedSourceTablesAccess(AnnotatedSourceDatabase db, Database dialect, Connection con, String schema, Connection statsCon)
                        throws SQLException {
        HashMap<String, SourceTable> tables = new HashMap<String, SourceTable>();
        AnnotatedSourceTable st = null;

        String[] tableTypes = {
            "TABLE"
        };

        // for the tables
        ResultSet rs1 = dmd.getTables(null, schema, "%", tableTypes);
        while (rs1.next()) {
            String baseTableName = rs1.getString(3);
            // On this path the table name is delimited before the character filter and is used as
            // the map key. The raw name is kept for the metadata calls that expect it.
            String tableName = StringFunc.delimitName(baseTableName, unitydelimitChar);
            if(tableName.contains("/") || tableName.contains("$") || tableName.contains("=")) {
                continue;
            }
            String schemaName = StringFunc.delimitName(rs1.getString(2), unitydelimitChar);
            if (schemaName != null && schemaName.equalsIgnoreCase("public"))
                schemaName = null;

            // Filter out system tables
            if (dialect.isSystemSchema(schemaName))
                continue;

            String catalogName = StringFunc.delimitName(rs1.getString(1), unitydelimitChar);
            String comment = rs1.getString(5);
            // The name quoted with the source's own delimiter is used only in the progress
            // message.
            String dtableName = StringFunc.delimitName(tableName, dbdelimitChar);
            outputMessage("Processing Table: " + dtableName + "  Schema: " + schemaName + "  Catalog: " + catalogName);


            HashMap<String, SourceField> fields = createFields(schemaName, baseTableName);
            AnnotatedSourceKey pkey = createPrimaryKeyAccess(baseTableName, fields);
            st = new AnnotatedSourceTable(catalogName, schemaName, tableName, comment, fields, pkey);
            st.setParentDatabase(db);
            if (schemaName != null && !schemaName.equals(""))
                st.setSemanticTableName(dbName + "." + schemaName + "." + tableName);
            else
                st.setSemanticTableName( dbName + "." + tableName);

            tables.put(tableName, st);

            //Compute table statistics
            StringBuffer sql = new StringBuffer(500);
            int count = 0;
            AnnotatedSourceField[] asfs = new AnnotatedSourceField[fields.size()];

            // For a product version containing "3.50", each field slot repeats count(*), so
            // distinct values equal the row count. Other versions use one subquery per column with
            // aliases T<n> and Z<n>, where n is the field's position in asfs.
            if (dbVersion.indexOf("3.50") >= 0) {
                //Version 3.50: no subqueries, every field count is just count(*)
                sql.append("SELECT count(*)");
                Iterator<SourceField> it = fields.values().iterator();
                while (it.hasNext()) {
                    AnnotatedSourceField asf = (AnnotatedSourceField) it.next();
                    if (!asf.isBlob()) {
                        sql.append(",count(*)");
                        asfs[count++] = asf;
                    }
                }
                sql.append("\nFROM "+ st.getSQLTableNameWithSchema());
            }
            else {
                //Build un-flattened sql with one subquery per count
                sql.append("SELECT *");
                sql.append(" FROM");
                String tbName = st.getSQLTableNameWithSchema();
                // The first subquery yields the row count, so it lands in result column 1, as the
                // reader below expects.
                sql.append(" (SELECT COUNT(*) FROM (SELECT * FROM "+ tbName + ") AS C) AS X0");
                Iterator<SourceField> it = fields.values().iterator();
                while (it.hasNext()) {
                    AnnotatedSourceField asf = (AnnotatedSourceField) it.next();
                    if (!asf.isBlob()) {
                        sql.append(",(SELECT COUNT(*) FROM (SELECT DISTINCT "+ asf.getSQLColumnName() +" FROM "+tbName+
                                   ") AS T"+count+") AS Z"+count);
                        asfs[count++] = asf;
                    }
                }
            }

            Statement stmt = null;
            try {
                stmt = statsCon.createStatement ();
                outputMessage ("  Computing table statistics...");
                outputMessage (sql. toString ());
                ResultSet rst = stmt.executeQuery (sql.toString ());
                if (rst.next ()) {
                    st.setNumTuples (rst. getInt (1));
                    for (int i = 0; i < count; i++)
                        asfs[i]. setNumDistinctValues (rst. getInt (i + 2));
                }
            }
            catch (SQLException e) {
                outputMessage ("  Error while computing table statistics..." + e);
            }
            finally {
                if (stmt != null)
                    stmt. close ();
            }
            outputMessage("Done processing table.");
        }
        //Once all tables have been loaded computer foreign keys
        Iterator<SourceTable> it = tables.values().iterator();
        while (it.hasNext()) {
            fillForeignKeysAndCreateJoins((AnnotatedSourceTable) it.next(), tables);
        }
        rs1.close();
        return tables;
    }

    /**
     * Create the fields of the tables.
     */
    public HashMap<String, SourceField> createFields(String schemaName, String tableName) throws SQLException {
	      //create the fields for each table
        HashMap<String, SourceField> fieldsCreated = new HashMap<String, SourceField>();
	      ResultSet rs2 = dmd.getColumns (null, schemaName, tableName, "%");
    	  while (rs2.next ()) {
        	    //Gather information about each field from the getColumns call
    	    String tableCat = StringFunc.delimitName(rs2.getString (1), unitydelimitChar); //Catalog
            String tableSchem = StringFunc.delimitName(rs2.getString (2), unitydelimitChar); //Schema
            String tableNameCol = StringFunc.delimitName(rs2.getString (3), unitydelimitChar); //Table
            String columnName = StringFunc.delimitName(rs2.getString (4), unitydelimitChar); //Column
            int dataType = rs2.getInt (5);
            String typeName = rs2.getString (6);
            int columnSize = rs2.getInt (7);
            int decimalDigits = rs2.getInt (9);
            int numPrecRadix = rs2.getInt (10);
            int nullable = rs2.getInt (11);
            String remarks = rs2.getString (12);
            String columnDef = rs2.getString (13);
            int charOctetLength = rs2.getInt (16);
            int ordinalPosition = rs2.getInt (17);
            String isNullable = rs2.getString (18);

            AnnotatedSourceField sf = new AnnotatedSourceField(tableCat, tableSchem, tableNameCol,
                                                     columnName, dataType, typeName, columnSize,
                                                     decimalDigits, numPrecRadix, nullable,
                                                     remarks, columnDef, charOctetLength,
                                                     ordinalPosition, isNullable);

            // Fields are keyed by identifierHashKey of the delimited column name, and key
            // extraction looks them up in the same form.
            fieldsCreated.put(StringFunc.identifierHashKey(columnName), sf);
        }
        rs2.close();
        return fieldsCreated;
    }


    public AnnotatedSourceKey createPrimaryKey(String tableName, HashMap<String, SourceField> fields) throws SQLException {
        String keyName = "";
        AnnotatedSourceKey pkey = null;
        ArrayList<SourceField> newKey = new ArrayList<SourceField>();
        ResultSet rs3 = null;
        try {
            rs3 = dmd.getPrimaryKeys (null, null, tableName);
            String pkName = "";
            String colName = "";
            while (rs3.next ()) {
                colName = rs3.getString (4).trim();
                pkName = rs3.getString (6);
                // Only the first row can take the driver's PK_NAME. When that name is null, the
                // name starts as "PK_<table>_". Every later row appends "_<column>", so a key
                // named "PK1" on columns A and B becomes "PK1_B", and an unnamed one on table T
                // becomes "PK_T__B".
                if(pkName != null && keyName.length()<1) {
                    keyName = pkName;
                }
                else if(keyName.equals("")) {
                    keyName = "PK_" + tableName + "_";
                }
                else {
                    keyName += "_" + colName;
                }
                // Key columns are looked up by the same identifierHashKey used when the fields
                // were stored. A name that is not found adds null to the key.
                newKey.add(fields.get(StringFunc.identifierHashKey(colName)));
            }
            // A key object is returned even when the table has no primary key rows; it then holds
            // an empty column list. It is null only after a metadata exception.
            pkey = new AnnotatedSourceKey(newKey, AnnotatedSourceKey.PRIMARY_KEY, keyName);
        }
        catch (SQLException e) {
            outputMessage("Primary key extraction exception: " + e);
        }
        finally {
            if(rs3 != null) {
                rs3.close();
            }
        }
        return pkey;
    }

    public ArrayList<SourceForeignKey> createForeignKeys(String tableName, HashMap<String, SourceField> fields, AnnotatedSourceTable st) throws SQLException {
        ArrayList<SourceForeignKey> fkeys = new ArrayList<SourceForeignKey>();
        ResultSet rs3 = null;

        try {
            rs3 = dmd.getImportedKeys (null, null, tableName);
            ArrayList<SourceField> key = new ArrayList<SourceField>();
            String keyName = "";
            String toTblName = "";
            String nextToTableName = "";
            ArrayList<String> fkFieldNames = new ArrayList<String>();
            boolean firstPass = true;
            while (rs3.next ()) {
                nextToTableName = rs3.getString(3);
                nextToTableName = StringFunc.delimitName(nextToTableName, unitydelimitChar);
                // Imported-key rows are grouped by consecutive PKTABLE_NAME. A row with KEY_SEQ 1
                // starts a new key, so two keys to the same table stay apart. Each further row adds
                // one more column pair, and the FK column and PK column lists stay in step.
                if(toTblName.equals(nextToTableName) && rs3.getInt(9) > 1) {
                    // another column of a foreign key to the same table. Rows ordered by KEY_SEQ
                    // interleave the keys, so the column goes to the key named by its FK_NAME.
                    ArrayList<SourceField> toKey = key;
                    ArrayList<String> toFieldNames = fkFieldNames;
                    String fkName = rs3.getString(12);
                    for (int i = 0; i < fkeys.size() && fkName != null && !fkName.trim().equals(keyName); i++) {
                        if (fkName.trim().equals(fkeys.get(i).getName()) && toTblName.equals(fkeys.get(i).getToTableName())) {
                            toKey = fkeys.get(i).getFields();
                            toFieldNames = fkeys.get(i).getFieldNames();
                        }
                    }
                    String fkFieldName = rs3.getString (8);
                    fkFieldName = StringFunc.delimitName(fkFieldName, unitydelimitChar);
                    toKey.add(fields.get(StringFunc.identifierHashKey (fkFieldName)));
                    String pkFieldName = rs3.getString(4);
                    pkFieldName = StringFunc.delimitName(pkFieldName, unitydelimitChar);
                    toFieldNames.add(pkFieldName);
                }
                else {
                    // A new referenced table or key closes the key collected so far. firstPass stops an
                    // empty key from being added on the very first row.
                    if(!firstPass) {
                        fkeys.add(new AnnotatedSourceForeignKey(st, key, fkFieldNames, keyName, toTblName));
                        key = new ArrayList<SourceField>();
                        keyName= "";
                        toTblName = "";
                        fkFieldNames = new ArrayList<String>();
                    }
                    firstPass = false;
                    String fkFieldName = rs3.getString(8); //FKCOLUMN_NAME
                    fkFieldName = StringFunc.delimitName(fkFieldName, unitydelimitChar);
                    // A row with a null FK column name starts no key, so the next row for a
                    // different table will not add an empty key.
                    if(fkFieldName != null) {
                        SourceField sf = fields.get(StringFunc.identifierHashKey(fkFieldName));
                        // A foreign key column missing from the table's own fields stops
                        // extraction of this table's foreign keys. The exception is caught below,
                        // and whatever keys were already added are kept.
                        if (sf == null)
                            throw new SQLException ("ERROR: Unable to find field: "+ fkFieldName);
                        key.add(fields.get(StringFunc.identifierHashKey(fkFieldName)));
                        keyName = rs3.getString(12);//FK_NAME
                        if(keyName != null) {
                            keyName = keyName.trim();
                        }
                        toTblName = rs3.getString(3); //PKTABLE_NAME
                        toTblName = StringFunc.delimitName(toTblName, unitydelimitChar);
                        String pkFieldName = rs3.getString(4); //PKCOLUMN_NAME
                        pkFieldName = StringFunc.delimitName(pkFieldName, unitydelimitChar);
                        if(pkFieldName != null) {
                            fkFieldNames.add(pkFieldName);
                        }
                    }
                }
            }
            // The last group has no following row to close it, so it is added here when it holds
            // any column.
            if (key.size()>0) {
                fkeys.add(new AnnotatedSourceForeignKey(st, key, fkFieldNames, keyName, toTblName));
            }
        }
        catch (SQLException e) {
            outputMessage("Foreign key extraction exception: " + e);
        }
        finally {
            if(rs3 != null) {
                rs3.close();
            }
        }
        return fkeys;
    }

    /**
     * This runs only after every table is in the map, because a foreign key can reference a table
     * listed later. The referenced table is found by its delimited name, the same key used when
     * the tables were put into the map.
     */
    private void fillForeignKeysAndCreateJoins(AnnotatedSourceTable st, HashMap<String, SourceTable> tables) {
        ArrayList<SourceForeignKey> fkeys = st.getForeignKeys();
        if (fkeys == null) return;

        for (int i = 0; i < fkeys. size (); i++) {
            AnnotatedSourceForeignKey fk = (AnnotatedSourceForeignKey) fkeys. get (i);
            String toTableName = fk.getToTableName ();
            toTableName = StringFunc.delimitName(toTableName, unitydelimitChar);
            ArrayList<String> fieldNames = fk.getFieldNames ();
            AnnotatedSourceTable table = (AnnotatedSourceTable)tables.get (toTableName);
            // A table of another schema or one skipped by the name filter is not in the map; its
            // key is kept unlinked and makes no joins.
            if (table == null)
                continue;

            fk.setToSourceTable(table);
            fk.setToKey(table.getPrimaryKey());

            ArrayList<SourceField> fields = new ArrayList<SourceField>();
            for (int j = 0; j < fieldNames.size(); j++) { //For each field in foreign key, find it in the referenced table
                fields.add (table.getField (fieldNames.get (j)));
            }

            //The join "source_table->dest-table" is different than "dest-table->source_table"
            String joinName = st. getTableName () +"->"+ table. getTableName ();

            String reverseJoinName = table. getTableName () +"->"+ st. getTableName ();

            // Each foreign key yields a pair of joins, one per direction, linked to each other as
            // reverses. The forward join goes to the referencing table and the reverse to the
            // referenced table.
            AnnotatedSourceJoin join    = new AnnotatedSourceJoin(fk, table.getPrimaryKey(), joinName, 3);
            AnnotatedSourceJoin reverse = new AnnotatedSourceJoin(table.getPrimaryKey(), fk, reverseJoinName, 2);

            join.setReverseJoin (reverse);
            st.addJoin (join);
            reverse.setReverseJoin (join);
            table.addJoin (reverse);
        }
    }

    public AnnotatedSourceKey createPrimaryKeyAccess(String tableName, HashMap<String, SourceField> fields) throws SQLException {
        String keyColumnName = null;
        String keyName = null;
        ArrayList<SourceField> newKey = new ArrayList<SourceField>();
        // Primary key columns are taken from unique index entries whose index name is
        // "PrimaryKey", compared ignoring case. The name is always "PK_<table>", and the key may
        // be empty.
        ResultSet rset = dmd.getIndexInfo(null, null, tableName, true, true);
        while (rset.next()) {
            String indexName = rset.getString(6);
            if (indexName != null && indexName.equalsIgnoreCase("PrimaryKey")) {
                keyColumnName = rset.getString(9).trim();
                newKey.add(fields.get(StringFunc.identifierHashKey(keyColumnName)));
            }
        }
        keyName = "PK_" + tableName;
        return new AnnotatedSourceKey(newKey, AnnotatedSourceKey.PRIMARY_KEY, keyName);
    }

    /**
     * Generate the XML on the specified file.
     */
    public void exportXML(File file) throws IOException {
        FileOutputStream to = null;
        PrintWriter pw = null;

        to = new FileOutputStream(file);
        // The writer flushes automatically on each println.
        pw = new PrintWriter(to, true);
        db.exportXML(pw);
    }

    /**
     * Generate the XML on the specified output stream.
     */
    public void exportXML(OutputStream to) throws IOException {
        PrintWriter pw = null;

        pw = new PrintWriter(to, true);
        db.exportXML(pw);
    }
}
