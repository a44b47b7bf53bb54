/*
 * Checks INSERT, UPDATE and DELETE through the driver, and the query cache, on two new in-memory
 * HSQLDB databases. Before each test, create() builds database a (EMP), database b (DEPT) and a
 * reference database whose schemas A and B hold both tables. It writes an annotated schema for
 * each source to XML in the temp directory and exports a source group file, whose path forms the
 * jdbc:unity URL. same() runs an update through the driver and its counterpart on the reference
 * database. It then compares update counts and the full contents of both tables, so every step
 * also checks the results of all earlier steps.
 */
package unity.query;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.Statement;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.pelvelin.sourcebuilder.AnnotatedExtractor;

import unity.annotation.AnnotatedSourceDatabase;
import unity.annotation.GlobalSchema;
import unity.jdbc.UnityDriver;
import unity.jdbc.UnityStatement;

/**
 * Updates and the query cache through the driver on two databases created here, A (EMP) and B
 * (DEPT). Each update is compared with the same update on one database holding both tables.
 */
public class EvaluatorUpdateTest {

	/**
	 * JUnit gives each test a new directory, which holds the schema files and the group file.
	 */
	@TempDir
	Path dir;

	Connection a, b, one;

	String sources;

	static final String[] DATA = {"CREATE TABLE EMP (E_ID INTEGER PRIMARY KEY, E_NAME VARCHAR(20), E_DEPT INTEGER, E_SAL INTEGER)",
			"INSERT INTO EMP VALUES (1,'ann',10,100),(2,'bob',20,200),(3,'cid',10,300),(4,'dan',30,400)",
			"CREATE TABLE DEPT (D_ID INTEGER PRIMARY KEY, D_NAME VARCHAR(20), D_BONUS INTEGER)",
			"INSERT INTO DEPT VALUES (10,'sales',5),(20,'dev',7),(40,'hr',9)"};

	@BeforeEach
	void create() throws Exception {
		// The nanoTime suffix gives each test its own named in-memory databases, so no state
		// carries over from earlier tests.
		String n = "upd" + System.nanoTime();
		a = DriverManager.getConnection("jdbc:hsqldb:mem:" + n + "a");
		b = DriverManager.getConnection("jdbc:hsqldb:mem:" + n + "b");
		one = DriverManager.getConnection("jdbc:hsqldb:mem:" + n + "one");
		Statement s = one.createStatement();
		s.execute("CREATE SCHEMA A");
		s.execute("CREATE SCHEMA B");
		// Statements 0 and 1 build EMP in a and in schema A; statements 2 and 3 build DEPT in b
		// and in schema B.
		for (int i = 0; i < DATA.length; i++) {
			(i < 2 ? a : b).createStatement().execute(DATA[i]);
			s.execute("SET SCHEMA " + (i < 2 ? "A" : "B"));
			s.execute(DATA[i]);
		}
		GlobalSchema gs = new GlobalSchema();
		for (String db : new String[] {"A", "B"}) {
			AnnotatedExtractor ae = new AnnotatedExtractor();
			// The lowercased name selects the URL of database a or b made above, and db names the
			// extracted source.
			AnnotatedSourceDatabase asd = ae.extract("org.hsqldb.jdbc.JDBCDriver", "jdbc:hsqldb:mem:" + n + db.toLowerCase(), "", "", null, db, null);
			File xspec = dir.resolve(db + ".xml").toFile();
			ae.exportXML(xspec);
			// Records the exported file path on the source before it is added to the global
			// schema.
			asd.setSchemaFile(xspec.getPath());
			gs.addDatabase(asd);
		}
		sources = dir.resolve("group.xml").toString();
		gs.exportSources(sources);
	}

	/**
	 * Shows every row of the table ordered by its first column, using EvaluatorTest.rows.
	 */
	static String table(Connection c, String t) throws SQLException {
		return EvaluatorTest.rows(c.createStatement().executeQuery("SELECT * FROM " + t + " ORDER BY 1")).toString();
	}

	/** Runs the update through the driver and its equivalent on the one database. */
	void same(UnityStatement stmt, String unitySql, String oneSql) throws SQLException {
		// The reference update runs first, as the expected value, and the driver's update count
		// must equal it.
		assertEquals(one.createStatement().executeUpdate(oneSql), stmt.executeUpdate(unitySql), unitySql);
		assertEquals(table(one, "A.EMP"), table(a, "EMP"), unitySql);
		assertEquals(table(one, "B.DEPT"), table(b, "DEPT"), unitySql);
	}

	@Test
	public void insertUpdateDeleteChangeTheSources() throws SQLException {
		UnityStatement stmt = (UnityStatement) DriverManager.getConnection("jdbc:unity://" + sources).createStatement();
		String[] same = {"INSERT INTO A.EMP VALUES (5, 'eve', 20, 500)",
				"INSERT INTO A.EMP (E_ID, E_NAME) VALUES (6, 'fay')",
				"UPDATE A.EMP SET E_SAL = E_SAL + 1, E_NAME = 'x' WHERE E_DEPT = 10",
				"DELETE FROM A.EMP WHERE E_ID = 6",
				"INSERT INTO B.DEPT SELECT E_ID + 100, E_NAME, E_SAL FROM A.EMP WHERE E_DEPT = 10",
				"UPDATE A.EMP SET E_SAL = 0 WHERE E_DEPT IN (SELECT D_ID FROM B.DEPT WHERE D_NAME = 'dev')",
				"DELETE FROM A.EMP WHERE E_DEPT IN (SELECT D_ID FROM B.DEPT WHERE D_BONUS > 6)",
				"DELETE FROM A.EMP WHERE E_DEPT = (SELECT D_ID FROM B.DEPT WHERE D_NAME = 'nosuch')"};
		// These statements run unchanged on both sides, and later ones act on rows that earlier
		// ones changed.
		for (String sql : same)
			same(stmt, sql, sql);
		// The reference writes the two-table UPDATE as correlated subqueries, limited to employees
		// whose department exists in DEPT.
		same(stmt, "UPDATE A.EMP E, B.DEPT D SET E_SAL = E.E_SAL * D.D_BONUS, E_NAME = D.D_NAME WHERE E.E_DEPT = D.D_ID",
				"UPDATE A.EMP E SET E_SAL = E_SAL * (SELECT D_BONUS FROM B.DEPT WHERE D_ID = E.E_DEPT),"
						+ " E_NAME = (SELECT D_NAME FROM B.DEPT WHERE D_ID = E.E_DEPT) WHERE E_DEPT IN (SELECT D_ID FROM B.DEPT)");
		same(stmt, "#np(B, 'UPDATE DEPT SET D_NAME = ''it'' WHERE D_ID > 30', 0)", "UPDATE B.DEPT SET D_NAME = 'it' WHERE D_ID > 30");
		// execute returns false for an update, whose count is then read with getUpdateCount.
		assertFalse(stmt.execute("#np(A, 'DELETE FROM EMP WHERE E_ID = 4', 0)"));
		assertEquals(one.createStatement().executeUpdate("DELETE FROM A.EMP WHERE E_ID = 4"), stmt.getUpdateCount());
		assertEquals(one.createStatement().executeUpdate("DELETE FROM B.DEPT WHERE D_ID = 20"), stmt.executeByPassUpdate("B", "DELETE FROM DEPT WHERE D_ID = 20"));
		// Deleting every EMP row must leave both databases equal.
		same(stmt, "DELETE FROM A.EMP", "DELETE FROM A.EMP");
	}

	@Test
	public void repeatedQueryIsAnsweredFromTheCache() throws SQLException {
		try {
			UnityStatement stmt = (UnityStatement) DriverManager.getConnection("jdbc:unity://" + sources + "?cache=true").createStatement();
			String sql = "SELECT E.E_NAME, D.D_NAME FROM A.EMP E, B.DEPT D WHERE E.E_DEPT = D.D_ID ORDER BY E.E_NAME";
			String first = EvaluatorTest.rows(stmt.executeQuery(sql)).toString();
			// The first run reads the sources and stores the answer in the cache.
			assertFalse(stmt.cacheHit());
			assertEquals("[ann|sales|, bob|dev|, cid|sales|]", first);
			// Changes DEPT directly, so a later cached answer can be told apart from a fresh read
			// by the old names.
			stmt.executeByPassUpdate("B", "UPDATE DEPT SET D_NAME = 'new'");
			assertEquals(first, EvaluatorTest.rows(stmt.executeQuery(sql)).toString());
			assertTrue(stmt.cacheHit());
			// rows from the cache are limited once, by the LIMIT in the cache key
			assertEquals("[cid|new|]", EvaluatorTest.rows(stmt.executeQuery(sql, 2, 5)).toString());
			// Repeating the call must return the same single row.
			assertEquals("[cid|new|]", EvaluatorTest.rows(stmt.executeQuery(sql, 2, 5)).toString());
			assertTrue(stmt.cacheHit());
			// a connection that does not ask for the cache reads the sources
			UnityStatement plain = (UnityStatement) DriverManager.getConnection("jdbc:unity://" + sources).createStatement();
			// A connection opened without cache=true sees the changed names.
			assertEquals("[ann|new|, bob|new|, cid|new|]", EvaluatorTest.rows(plain.executeQuery(sql)).toString());
			assertFalse(plain.cacheHit());
		} finally {
			// The cache belongs to UnityDriver, not the connection, so it is cleared here to keep
			// cached results out of other tests.
			UnityDriver.clearCache();
		}
	}
}
