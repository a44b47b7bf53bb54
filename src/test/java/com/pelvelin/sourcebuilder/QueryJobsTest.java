/*
 * Runs MyDataModel's query and update jobs against the demo source group and against a fresh
 * in-memory HSQLDB database, then checks the table model's rows, columns, cells and sort order and
 * the text each job appends to a message area. The SourceBuilder passed to doQuery comes from
 * builder, which allocates it without a constructor and sets only queryExecuting, so whether a
 * query reads on or stops depends on that one flag. Each test makes its own MyDataModel, so no
 * model state carries from one test to the next. The last test drives SourceBuilder's private
 * button listener and holds the query thread at its first message to check the stop and re-execute
 * path.
 */
package com.pelvelin.sourcebuilder;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.event.ActionListener;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.concurrent.CountDownLatch;

import javax.swing.JButton;
import javax.swing.JTextArea;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The query jobs of SourceBuilder through MyDataModel: a demo query filling the table model,
 * stopping, sorting on a column header, and updates with their messages.
 */
public class QueryJobsTest {

	/** The MERGE and MATCH entry of the Demonstration menu. */
	private static final String MERGE = "SELECT N.n_nationkey, N.n_regionkey, N.n_name FROM OrderDB.Nation as N\n"
			+ " MERGE ON Q1.C1=Q2.C2 EXTRACT ALL GROUPREF(Q1.C2*3,Q2.C1+5) AS M\n"
			+ " SELECT N.n_regionkey, N.n_nationkey AS N2 FROM PartDB.Nation as N; ";

	/**
	 * JUnit makes a new directory for each test and deletes it afterwards; only the update test
	 * writes its XSPEC and sources file here.
	 */
	@TempDir
	Path dir;

	/**
	 * A SourceBuilder made without running its constructor, which needs a display; doQuery only
	 * asks it isExecuting().
	 */
	private static SourceBuilder builder(boolean executing) throws Exception {
		// theUnsafe is a static field, so get(null) reads it; the lookup goes through reflection,
		// so nothing here refers to the Unsafe type by name.
		Field f = Class.forName("sun.misc.Unsafe").getDeclaredField("theUnsafe");
		f.setAccessible(true);
		Object unsafe = f.get(null);
		// allocateInstance leaves every field at its default value, so every field except the one
		// set below stays null or false.
		SourceBuilder sb = (SourceBuilder) unsafe.getClass().getMethod("allocateInstance", Class.class).invoke(unsafe, SourceBuilder.class);
		Field q = SourceBuilder.class.getDeclaredField("queryExecuting");
		q.setAccessible(true);
		// With true, doQuery reads the whole result; with false it stops after the first row,
		// which is what stoppedQueryCountsTheRowReadButKeepsNone checks.
		q.setBoolean(sb, executing);
		return sb;
	}

	/**
	 * getDeclaredField only searches the object's own class, so this helper can set private fields
	 * of SourceBuilder but throws NoSuchFieldException for a field inherited from a superclass.
	 */
	private static void set(Object o, String name, Object value) throws Exception {
		Field f = o.getClass().getDeclaredField(name);
		f.setAccessible(true);
		f.set(o, value);
	}

	private static MyDataModel demo() throws Exception {
		MyDataModel md = new MyDataModel();
		// The sources path is relative to the working directory; this group holds OrderDB and
		// PartDB, the two databases that MERGE reads.
		md.makeDBConnection("jdbc:unity://test/xspec/UnityDemo.xml");
		return md;
	}

	/** The first value of each of the first rows in a column, as text. */
	private static String column(MyDataModel md, int c, int rows) {
		StringBuilder sb = new StringBuilder();
		for (int r = 0; r < rows; r++) {
			Object v = md.getValueAt(r, c);
			// A multi-valued cell is an ArrayList and only its first element is kept, so a cell of
			// [3 (OrderDB), 6 (PartDB)] adds "3 (OrderDB);". Three rows holding 24, 23 and 22 give
			// "24;23;22;".
			sb.append(v instanceof ArrayList ? ((ArrayList<?>) v).get(0) : v).append(';');
		}
		return sb.toString();
	}

	@Test
	public void mergeDemoFillsTheTableWithMultiValuedCells() throws Exception {
		MyDataModel md = demo();
		JTextArea msg = new JTextArea();
		md.doQuery(MERGE, System.currentTimeMillis(), msg, builder(true));
		// The expected message is one line for the first result row and one for the tenth, each
		// followed by a start time in digits.
		assertTrue(msg.getText().matches("Query result 1 at time: \\d+\nQuery result 10 at time: \\d+\n"), msg.getText());
		assertEquals(25, md.getRowCount());
		assertEquals(4, md.getColumnCount());
		assertEquals("N_NATIONKEY N_NAME N2 M", md.getColumnName(0) + " " + md.getColumnName(1) + " " + md.getColumnName(2) + " " + md.getColumnName(3));
		// A merged cell lists one value per source, each followed by its database name in
		// parentheses: row 1 has 3 from OrderDB and 6 from PartDB.
		assertEquals("1 ARGENTINA 1 [3 (OrderDB), 6 (PartDB)]", md.getValueAt(1, 0) + " " + md.getValueAt(1, 1) + " " + md.getValueAt(1, 2) + " " + md.getValueAt(1, 3));
		assertTrue(md.isCellEditable(1, 3));
		assertFalse(md.isCellEditable(1, 1));
		// Only the multi-valued column is editable, and its column class is ArrayList.
		assertEquals(ArrayList.class, md.getColumnClass(3));
		// A row index past the end, 25 of 25 rows, returns null instead of throwing.
		assertNull(md.getValueAt(25, 0));

		// A bad query leaves an empty table and an error message.
		md.doQuery("SELECT x FROM OrderDB.Nosuch;", 0, msg, builder(true));
		// Running a second query on the same model replaces the earlier result, so the row count
		// drops from 25 to 0.
		assertEquals(0, md.getRowCount());
		// The error line is appended after the earlier messages; (?s) lets .* run across those
		// lines.
		assertTrue(msg.getText().matches("(?s).*\nERROR: .*Unknown table: OrderDB.Nosuch\n"), msg.getText());
	}

	@Test
	public void stoppedQueryCountsTheRowReadButKeepsNone() throws Exception {
		MyDataModel md = demo();
		JTextArea msg = new JTextArea();
		md.doQuery(MERGE, 0, msg, builder(false));
		// The one row read is counted but its cells are not filled, and the stopped job appends no
		// message.
		assertEquals(1, md.getRowCount());
		assertNull(md.getValueAt(0, 0));
		assertEquals("", msg.getText());
	}

	@Test
	public void headerSortIsDescendingFirstThenFlipsAndANewColumnKeepsTheDirection() throws Exception {
		MyDataModel md = demo();
		md.doQuery(MERGE, 0, new JTextArea(), builder(true));
		// The first click on a column sorts it descending, so nation keys run 24, 23, 22.
		md.sortColumn(0);
		assertEquals("24;23;22;", column(md, 0, 3));
		md.sortColumn(0);
		assertEquals("0;1;2;", column(md, 0, 3));
		// A multi-valued cell sorts on its first value.
		md.sortColumn(3);
		assertEquals("0 (OrderDB);0 (OrderDB);0 (OrderDB);", column(md, 3, 3));
		md.sortColumn(3);
		assertEquals("12 (OrderDB);12 (OrderDB);12 (OrderDB);", column(md, 3, 3));
		// The previous click left the direction descending and the new column keeps it, so names
		// run from VIETNAM down.
		md.sortColumn(1);
		assertEquals("VIETNAM;UNITED STATES;UNITED KINGDOM;", column(md, 1, 3));
	}

	@Test
	public void updatesReportTheRowsAffectedAndErrors() throws Exception {
		// nanoTime gives each run its own database name, so the CREATE TABLE never finds ITEM
		// already present in this JVM.
		String url = "jdbc:hsqldb:mem:jobs" + System.nanoTime();
		try (Connection c = DriverManager.getConnection(url); Statement s = c.createStatement()) {
			s.execute("CREATE TABLE ITEM (ID INTEGER PRIMARY KEY, PRICE INTEGER)");
		}
		Path xspec = dir.resolve("Shop.xml");
		AnnotatedExtractor ae = new AnnotatedExtractor();
		// extract reads the ITEM table into a database named Shop, exportXML writes it to the
		// XSPEC, and the sources file written next names that XSPEC with the same URL and driver.
		ae.extract("org.hsqldb.jdbc.JDBCDriver", url, "", "", null, "Shop", null);
		ae.exportXML(xspec.toFile());
		Path sources = Files.writeString(dir.resolve("group.xml"), "<SOURCES><DATABASE><URL>" + url
				+ "</URL><DRIVER>org.hsqldb.jdbc.JDBCDriver</DRIVER><XSPEC>" + xspec + "</XSPEC></DATABASE></SOURCES>\n");
		MyDataModel md = new MyDataModel();
		md.makeDBConnection("jdbc:unity://" + sources);
		JTextArea msg = new JTextArea();
		md.doExecuteUpdate("INSERT INTO Shop.Item (id, price) VALUES (1, 5);", 0, msg);
		md.doExecuteUpdate("INSERT INTO Shop.Item (id, price) VALUES (2, 7);", 0, msg);
		md.doExecuteUpdate("UPDATE Shop.Item SET price = price + 1;", 0, msg);
		md.doExecuteUpdate("DELETE FROM Shop.Item WHERE id = 3;", 0, msg);
		md.doExecuteUpdate("UPDATE Shop.Nosuch SET x = 1;", 0, msg);
		// One message per statement: the two inserts affect one row each; the UPDATE raises both
		// prices, 5 to 6 and 7 to 8, so two rows; no row has id 3, so zero. A row count of 1 takes
		// the singular wording and every other count, 0 included, the plural. The unknown table is
		// reported as a message, not thrown.
		assertEquals("1 row was affected.\n1 row was affected.\n2 rows were affected.\n0 rows were affected.\n"
				+ "ERROR: java.sql.SQLException: Unknown table: Shop.Nosuch\n", msg.getText());

		md.doQuery("SELECT I.id, I.price FROM Shop.Item I WHERE I.price > 6;", 0, msg, builder(true));
		assertEquals(1, md.getRowCount());
		// After the update the prices are 6 and 8, so price > 6 keeps only id 2 with price 8.
		assertEquals("2 8", md.getValueAt(0, 0) + " " + md.getValueAt(0, 1));
	}

	@Test
	public void queryAndUpdateWithNoSourceGroupLoadedReportAnError() throws Exception {
		MyDataModel md = new MyDataModel();
		JTextArea msg = new JTextArea();
		md.doQuery("SELECT N.n_name FROM OrderDB.Nation N;", 0, msg, builder(true));
		md.doExecuteUpdate("DELETE FROM OrderDB.Nation;", 0, msg);
		// The model was never connected, so each job appends an error line starting with
		// NullPointerException instead of throwing it.
		assertTrue(msg.getText().matches("ERROR: java.lang.NullPointerException.*\nERROR: java.lang.NullPointerException.*\n"), msg.getText());
	}

	@Test
	public void executeAfterStopWaitsUntilTheStoppedQueryEnds() throws Exception {
		SourceBuilder sb = builder(false);
		// The query thread waits at its first message, after reading its first row.
		CountDownLatch reading = new CountDownLatch(1), go = new CountDownLatch(1);
		JTextArea msg = new JTextArea() {
			private static final long serialVersionUID = 1L;
			public void append(String s) {
				reading.countDown();
				try {
					go.await();
				} catch (InterruptedException e) {
				}
				super.append(s);
			}
		};
		JButton exec = new JButton("EXECUTE");
		set(sb, "messageBox", msg);
		set(sb, "queryBox", new JTextArea(MERGE));
		set(sb, "execButton", exec);
		set(sb, "dataSource", demo());
		// ButtonListener is a private inner class, so its constructor takes the enclosing
		// SourceBuilder as its only parameter.
		Constructor<?> listener = Class.forName(SourceBuilder.class.getName() + "$ButtonListener").getDeclaredConstructor(SourceBuilder.class);
		listener.setAccessible(true);
		exec.addActionListener((ActionListener) listener.newInstance(sb));
		// doClick calls the listener on the test thread; this first click starts the query thread
		// stored in queryThread.
		exec.doClick();
		// Returns once the query thread has entered append, which holds it until go is released.
		reading.await();
		exec.doClick();
		// Both clicks come while the query thread is held inside append.
		exec.doClick();
		// Captured before release, so shown holds only what the two clicks wrote.
		String shown = msg.getText();
		Field qt = SourceBuilder.class.getDeclaredField("queryThread");
		qt.setAccessible(true);
		// Releases the held append; the join that follows waits for the query thread, so the
		// button and message checks see its final state.
		go.countDown();
		((Thread) qt.get(sb)).join();
		assertEquals("User stopped query.\n", shown);
		assertTrue(exec.isEnabled());
		assertEquals("EXECUTE", exec.getText());
		assertTrue(msg.getText().startsWith("User stopped query.\nQuery result 1 at time: "), msg.getText());
	}
}
