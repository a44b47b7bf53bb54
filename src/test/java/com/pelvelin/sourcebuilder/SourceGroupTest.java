/*
 * Covers source group jobs: creating an empty sources file, adding a database extracted from an
 * in-memory HSQLDB schema, removing fields, tables and databases through MyDataModel, opening
 * groups through the unity driver with its URL parameters, and SourceFrame's add button. addShop
 * builds a group the way the add job does: extract the schema, export its XSPEC, record that path
 * on the database, then write the sources file through GlobalSchema. After each change the test
 * calls open again, which builds a new MyDataModel from the sources file, so the assertions read
 * what was written to disk. frame and unsafe let SourceFrame and SourceBuilder exist without a
 * display by allocating them without their constructors and running only the setup methods the
 * test needs.
 */
package com.pelvelin.sourcebuilder;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.TreeSet;
import java.util.concurrent.CountDownLatch;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JRootPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import unity.annotation.AnnotatedSourceDatabase;
import unity.annotation.GlobalSchema;
import unity.annotation.SourceDatabase;
import unity.annotation.SourceField;
import unity.annotation.SourceForeignKey;
import unity.annotation.SourceTable;
import unity.jdbc.UnityConnection;
import unity.jdbc.UnityDriver;
import unity.jdbc.UnityStatement;
import unity.mapping.DatabaseMapping;

/**
 * The source group jobs of SourceBuilder, through MyDataModel, AnnotatedExtractor and the driver.
 */
public class SourceGroupTest {

	/**
	 * A fresh directory per test holds the group file and the XSPEC files written into it.
	 */
	@TempDir
	Path dir;

	/** Creates a database with a foreign key and adds it to the group as the Add Source job does. */
	private String addShop(String sources) throws Exception {
		// nanoTime makes the in-memory database name unique, so each call gets empty tables.
		String url = "jdbc:hsqldb:mem:shop" + System.nanoTime();
		try (Connection c = DriverManager.getConnection(url); Statement s = c.createStatement()) {
			s.execute("CREATE TABLE CUSTOMER (C_ID INTEGER PRIMARY KEY, C_NAME VARCHAR(20))");
			s.execute("CREATE TABLE SALE (S_ID INTEGER PRIMARY KEY, S_CUST INTEGER, S_AMOUNT DECIMAL(10,2),"
					+ " CONSTRAINT FK_SALE_CUST FOREIGN KEY (S_CUST) REFERENCES CUSTOMER(C_ID))");
		}
		AnnotatedExtractor ae = new AnnotatedExtractor();
		AnnotatedSourceDatabase db = ae.extract("org.hsqldb.jdbc.JDBCDriver", url, "", "", null, "Shop", null);
		File xspec = dir.resolve("Shop.xml").toFile();
		ae.exportXML(xspec);
		// The XSPEC path is recorded on the database before exportSources writes the group file
		// that open later reads.
		db.setSchemaFile(xspec.getPath());
		GlobalSchema gs = new GlobalSchema();
		gs.addDatabase(db);
		gs.exportSources(sources);
		return url;
	}

	private static MyDataModel open(String sources) throws SQLException {
		MyDataModel md = new MyDataModel();
		md.makeDBConnection("jdbc:unity://" + sources);
		return md;
	}

	private static TreeSet<String> tables(SourceDatabase db) {
		TreeSet<String> names = new TreeSet<String>();
		// A TreeSet sorts the names, so the expected strings do not depend on the map's iteration
		// order.
		for (SourceTable t : db.getSourceTables().values())
			names.add(t.getTableName());
		return names;
	}

	private static Object unsafe() throws Exception {
		Field f = Class.forName("sun.misc.Unsafe").getDeclaredField("theUnsafe");
		f.setAccessible(true);
		return f.get(null);
	}

	/**
	 * A null value means read only, so this helper cannot set a field to null; it returns the
	 * field's value after any write.
	 */
	private static Object field(Object o, String name, Object value) throws Exception {
		Field f = o.getClass().getDeclaredField(name);
		f.setAccessible(true);
		if (value != null)
			f.set(o, value);
		return f.get(o);
	}

	/**
	 * A SourceFrame laid out by its own initialize, made without running the dialog constructor,
	 * which needs a display; its root pane is set as that constructor would.
	 */
	private static SourceFrame frame() throws Exception {
		Object u = unsafe();
		SourceFrame sf = (SourceFrame) u.getClass().getMethod("allocateInstance", Class.class).invoke(u, SourceFrame.class);
		// rootPane is declared on JDialog, not on SourceFrame, so field() cannot reach it; its
		// offset is looked up and the value written with putObject.
		long rootPane = (Long) u.getClass().getMethod("objectFieldOffset", Field.class).invoke(u, JDialog.class.getDeclaredField("rootPane"));
		u.getClass().getMethod("putObject", Object.class, long.class, Object.class).invoke(u, sf, rootPane, new JRootPane());
		field(sf, "startDirectory", "");
		// initSources runs before initialize, in the order the array lists them.
		for (String m : new String[] {"initSources", "initialize"}) {
			Method k = SourceFrame.class.getDeclaredMethod(m);
			k.setAccessible(true);
			k.invoke(sf);
		}
		// Its SourceBuilder has no group URL, so the reload after an add does nothing.
		field(sf, "sourceBuilder", u.getClass().getMethod("allocateInstance", Class.class).invoke(u, SourceBuilder.class));
		return sf;
	}

	private static String names(ArrayList<SourceField> fields) {
		ArrayList<String> names = new ArrayList<String>();
		for (SourceField f : fields)
			names.add(f.getColumnName());
		return names.toString();
	}

	@Test
	public void newSourceGroupIsEmpty() throws Exception {
		String sources = dir.resolve("group.xml").toString();
		MyDataModel md = new MyDataModel();
		md.createEmptySourceGroup(sources);
		md.makeDBConnection("jdbc:unity://" + sources);
		// createEmptySourceGroup writes a group file that the driver opens with no databases.
		assertTrue(md.getDatabases().isEmpty());
	}

	@Test
	public void addedSourceLoadsWithTablesFieldsAndKeys() throws Exception {
		String sources = dir.resolve("group.xml").toString();
		String url = addShop(sources);
		SourceDatabase db = open(sources).getDatabases().get(0);
		assertEquals("Shop", db.getDatabaseName());
		assertEquals("[CUSTOMER, SALE]", tables(db).toString());
		// "sale" finds table SALE, so table lookup ignores case.
		SourceTable sale = db.getTable("sale");
		assertEquals(3, sale.getSourceFields().size());
		assertEquals("S_CUST", sale.getForeignKeys().get(0).getFields().get(0).getColumnName());
		// The foreign key's target is the same SourceTable object that getTable returns, not a
		// copy.
		assertSame(db.getTable("CUSTOMER"), sale.getForeignKeys().get(0).getToSourceTable());

		// A wrong driver class or URL fails before anything is extracted.
		AnnotatedExtractor ae = new AnnotatedExtractor();
		// The driver class is looked up first, so a missing class fails with this message.
		assertTrue(assertThrows(SQLException.class, () -> ae.extract("org.nosuch.Driver", url, "", "", null, "X", null))
				.getMessage().startsWith("Unable to find driver: org.nosuch.Driver"));
		// A known driver given a URL it cannot open also fails with SQLException.
		assertThrows(SQLException.class, () -> ae.extract("org.hsqldb.jdbc.JDBCDriver", "jdbc:nosuch:x", "", "", null, "X", null));
	}

	@Test
	public void removeFieldTableAndSourceRewriteTheFiles() throws Exception {
		String sources = dir.resolve("group.xml").toString();
		addShop(sources);
		// Each call opens the file anew and rewrites it; dropping S_CUST also drops the foreign
		// key and joins that used it.
		open(sources).removeField("Shop", "SALE", "S_CUST");
		SourceTable sale = open(sources).getDatabases().get(0).getTable("SALE");
		assertNull(sale.getField("S_CUST"));
		assertTrue(sale.getForeignKeys().isEmpty());
		assertTrue(sale.getJoins().isEmpty());

		open(sources).removeTable("Shop", "CUSTOMER");
		assertEquals("[SALE]", tables(open(sources).getDatabases().get(0)).toString());

		open(sources).removeDatabase("Shop");
		// Removing the last database leaves an empty SOURCES element.
		assertEquals("<SOURCES>\n</SOURCES>\n", Files.readString(Path.of(sources)));
		assertTrue(open(sources).getDatabases().isEmpty());
	}

	@Test
	public void demoSourceGroupHasDataForTheDemoQueries() throws Exception {
		// Both demo files must load the same databases in the same order: OrderDB first, then
		// PartDB.
		for (String name : new String[] {"UnityDemo", "UnityDemoJAR"}) {
			ArrayList<SourceDatabase> dbs = open("test/xspec/" + name + ".xml").getDatabases();
			assertEquals("OrderDB", dbs.get(0).getDatabaseName());
			assertEquals("[LINEITEM, NATION, ORDERS]", tables(dbs.get(0)).toString());
			assertEquals("[NATION, PART, REGION, SUPPLIER]", tables(dbs.get(1)).toString());
		}
		// The mixed-case jdbc:Unity prefix is accepted too.
		UnityConnection con = (UnityConnection) DriverManager.getConnection("jdbc:Unity://test/xspec/UnityDemo.xml");
		String[][] checks = {
				{"OrderDB", "SELECT COUNT(*) FROM LINEITEM L JOIN ORDERS O ON L.L_ORDERKEY = O.O_ORDERKEY WHERE L.L_LINENUMBER > 6"},
				{"OrderDB", "SELECT COUNT(*) FROM LINEITEM WHERE L_SUPPKEY = 3 AND L_PARTKEY < 10"},
				{"OrderDB", "SELECT COUNT(*) FROM NATION WHERE N_NATIONKEY + 10 < 20"},
				{"PartDB", "SELECT COUNT(*) FROM SUPPLIER S, PART P WHERE S.S_SUPPKEY = 3 AND P.P_PARTKEY < 10"},
				{"PartDB", "SELECT COUNT(*) FROM NATION N JOIN REGION R ON R.R_REGIONKEY = N.N_REGIONKEY WHERE N.N_NATIONKEY < 10"}};
		for (String[] c : checks) {
			// getConnection opens the named source, and each query's count must be above zero, so
			// every demo query has rows to return.
			ResultSet rs = con.getConnection(c[0]).createStatement().executeQuery(c[1]);
			rs.next();
			assertTrue(rs.getInt(1) > 0, c[1]);
		}
		con.close();
	}

	@Test
	public void driverOpensSourcesFilesWithItsParameters() throws Exception {
		String missing = dir.resolve("missing.xml").toString();
		// Without parameters a missing sources file is an error carrying its path.
		assertEquals("Unable to retrieve connection information at: " + missing,
				assertThrows(SQLException.class, () -> DriverManager.getConnection("jdbc:unity://" + missing)).getMessage());

		// With new=true the driver writes an empty group file instead.
		UnityConnection con = (UnityConnection) DriverManager.getConnection("jdbc:unity://" + missing + "?new=true");
		assertTrue(con.getDatabases().isEmpty());
		assertEquals("<SOURCES>\n</SOURCES>\n", Files.readString(Path.of(missing)));

		String sources = dir.resolve("group.xml").toString();
		addShop(sources);
		UnityConnection group;
		try {
			// debug=true sets the static UnityDriver.DEBUG; the finally resets it so later tests
			// in this JVM do not see it.
			group = (UnityConnection) DriverManager.getConnection("jdbc:unity://" + sources + "?debug=true");
			assertTrue(UnityDriver.DEBUG);
		} finally {
			UnityDriver.DEBUG = false;
		}
		assertTrue(group.createStatement() instanceof UnityStatement);
		Connection shop = group.getConnection("shop");
		// Source lookup ignores case and returns the same connection object each time.
		assertSame(shop, group.getConnection("SHOP"));
		ResultSet rs = shop.createStatement().executeQuery("SELECT COUNT(*) FROM SALE");
		rs.next();
		assertEquals(0, rs.getInt(1));
		// An unknown name gives this message; closing the group then closes each source connection
		// it opened.
		assertEquals("Unknown database: nosuch.", assertThrows(SQLException.class, () -> group.getConnection("nosuch")).getMessage());
		group.close();
		assertTrue(shop.isClosed());
	}

	@Test
	public void addSourcePressedAgainWhileAddingAddsTheSourceOnce() throws Exception {
		String url = "jdbc:hsqldb:mem:twice" + System.nanoTime();
		try (Connection c = DriverManager.getConnection(url); Statement s = c.createStatement()) {
			s.execute("CREATE TABLE CUSTOMER (C_ID INTEGER PRIMARY KEY, C_NAME VARCHAR(20))");
		}
		SourceFrame sf = frame();
		// The add thread waits at its first message until the test lets it go on.
		CountDownLatch go = new CountDownLatch(1);
		Thread test = Thread.currentThread();
		// append holds only threads other than the test thread, so the extract thread waits at its
		// first message while the test thread writes through.
		field(sf, "txtMessages", new JTextArea() {
			private static final long serialVersionUID = 1L;
			public void append(String s) {
				try {
					if (Thread.currentThread() != test)
						go.await();
				} catch (InterruptedException e) {
				}
				super.append(s);
			}
		});
		String sources = dir.resolve("group.xml").toString();
		sf.setSourcesFile(sources);
		((JTextField) field(sf, "txtName", null)).setText("Shop");
		((JTextField) field(sf, "txtURL", null)).setText(url);
		((JTextField) field(sf, "txtDriver", null)).setText("org.hsqldb.jdbc.JDBCDriver");
		JButton add = (JButton) field(sf, "btnAdd", null);
		add.doClick();
		// The second click comes while the first add is held at its first message.
		add.doClick();
		ArrayList<Thread> adds = new ArrayList<Thread>();
		// Collects the live ExtractThread instances; one means the second click started none.
		for (Thread t : Thread.getAllStackTraces().keySet())
			if (t.getClass().getName().endsWith("SourceFrame$ExtractThread"))
				adds.add(t);
		go.countDown();
		for (Thread t : adds)
			t.join();
		assertEquals(1, adds.size());
		assertTrue(add.isEnabled());
		// With limit -1, split keeps a trailing empty piece, so the number of pieces minus one is
		// the number of DATABASE elements.
		assertEquals(1, Files.readString(Path.of(sources)).split("<DATABASE>", -1).length - 1);
		assertEquals("[CUSTOMER]", tables(open(sources).getDatabases().get(0)).toString());
	}

	@Test
	public void addSourceKeepsEachForeignKeyAndClosesItsConnection() throws Exception {
		String url = "jdbc:hsqldb:mem:keys" + System.nanoTime();
		AnnotatedSourceDatabase db;
		try (Connection c = DriverManager.getConnection(url); Statement s = c.createStatement()) {
			s.execute("CREATE SCHEMA OTHER");
			s.execute("CREATE TABLE OTHER.CODE (CODE INTEGER PRIMARY KEY)");
			s.execute("CREATE TABLE PLACE (P_X INTEGER, P_Y INTEGER, PRIMARY KEY (P_X, P_Y))");
			s.execute("CREATE TABLE ROUTE (R_ID INTEGER PRIMARY KEY, FROM_X INTEGER, FROM_Y INTEGER, TO_X INTEGER, TO_Y INTEGER, R_CODE INTEGER,"
					+ " CONSTRAINT FK_FROM FOREIGN KEY (FROM_X, FROM_Y) REFERENCES PLACE, CONSTRAINT FK_TO FOREIGN KEY (TO_X, TO_Y) REFERENCES PLACE,"
					+ " CONSTRAINT FK_CODE FOREIGN KEY (R_CODE) REFERENCES OTHER.CODE)");
			// The last argument limits extraction to schema PUBLIC, so OTHER.CODE is not
			// extracted.
			db = new AnnotatedExtractor().extract("org.hsqldb.jdbc.JDBCDriver", url, "", "", null, "Trips", "PUBLIC");
			ResultSet rs = s.executeQuery("SELECT COUNT(*) FROM INFORMATION_SCHEMA.SYSTEM_SESSIONS");
			rs.next();
			// One session left means only this test's own session remains after extract.
			assertEquals(1, rs.getInt(1));
		}
		// Two keys to one table stay two keys; a key to a table outside the schema stays unlinked.
		TreeSet<String> keys = new TreeSet<String>();
		for (SourceForeignKey fk : db.getTable("ROUTE").getForeignKeys())
			keys.add(fk.getName() + names(fk.getFields()) + "->" + (fk.getToSourceTable() == null ? null : fk.getToSourceTable().getTableName()));
		// FK_CODE points into OTHER, which was not extracted, so its target stays null.
		assertEquals("[FK_CODE[R_CODE]->null, FK_FROM[FROM_X, FROM_Y]->PLACE, FK_TO[TO_X, TO_Y]->PLACE]", keys.toString());
		assertEquals(2, db.getTable("ROUTE").getJoins().size());
		// Both keys to PLACE give ROUTE one join each, and PLACE gets the two joins in reverse;
		// the unlinked FK_CODE adds none.
		assertEquals(2, db.getTable("PLACE").getJoins().size());
	}

	@Test
	public void accessSourceFindsThePrimaryKeyOfATableNameThatNeedsDelimiting() throws Exception {
		String url = "jdbc:hsqldb:mem:access" + System.nanoTime();
		try (Connection c = DriverManager.getConnection(url); Statement s = c.createStatement()) {
			s.execute("CREATE TABLE \"Sale Item\" (ID INTEGER NOT NULL, PRICE INTEGER)");
			// An Access source names its primary key index PrimaryKey.
			s.execute("CREATE UNIQUE INDEX \"PrimaryKey\" ON \"Sale Item\" (ID)");
			AnnotatedExtractor ae = new AnnotatedExtractor();
			AnnotatedSourceDatabase db = ae.extract("org.hsqldb.jdbc.JDBCDriver", url, "", "", null, "Shop", null, c, null);
			// The returned map is keyed by the delimited table name, and the primary key comes
			// from the unique index named PrimaryKey.
			HashMap<String, SourceTable> tables = ae.createAnnotatedSourceTablesAccess(db, DatabaseMapping.getDatabase(db), c, null, c);
			assertEquals("[ID]", names(tables.get("\"Sale Item\"").getPrimaryKey().getFields()));
		}
	}
}
