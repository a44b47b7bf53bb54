/*
 * Tests the Unity JDBC driver. Loading the class registers it with DriverManager, and it accepts
 * its own URL scheme in any case. Its connections carry a mapper, bypass updates close their
 * statements, and an update it does not run throws. The bypass test points PartDB at a subclassed
 * HSQLDB driver that wraps each connection in a proxy and records every Statement returned. It
 * deregisters that driver and closes the connection in a finally block.
 */
package unity.jdbc;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import org.hsqldb.jdbc.JDBCDriver;
import org.junit.jupiter.api.Test;

public class UnityDriverTest {

	@Test
	public void loadingTheClassRegistersTheDriver() throws Exception {
		Class.forName("unity.jdbc.UnityDriver");
		Driver driver = DriverManager.getDriver("jdbc:unity://x.xml");
		assertTrue(driver instanceof UnityDriver);
		// The scheme is matched regardless of case, while other JDBC URLs are rejected.
		assertTrue(driver.acceptsURL("jdbc:Unity://test/xspec/UnityDemo.xml"));
		assertFalse(driver.acceptsURL("jdbc:hsqldb:mem:x"));
	}

	@Test
	public void theRegisteredDriverHandsConnectionsItsMapping() throws Exception {
		Class.forName("unity.jdbc.UnityDriver");
		Connection con = DriverManager.getConnection("jdbc:unity://test/xspec/UnityDemo.xml");
		// The private field is read through reflection, since the connection has no accessor for
		// it.
		Field mapper = UnityConnection.class.getDeclaredField("mapper");
		mapper.setAccessible(true);
		assertNotNull(mapper.get(con));
		con.close();
	}

	@Test
	public void byPassUpdateClosesItsStatement() throws Exception {
		Class.forName("unity.jdbc.UnityDriver");
		UnityConnection con = (UnityConnection) DriverManager.getConnection("jdbc:unity://test/xspec/UnityDemo.xml");
		// PartDB is opened through a driver that records the statements made on it.
		List<Statement> made = new ArrayList<Statement>();
		// Only URLs with this prefix are taken, so other URLs still reach their own drivers. Each
		// connect opens a fresh in-memory database, named with nanoTime to keep databases apart.
		Driver recording = new JDBCDriver() {
			public Connection connect(String url, Properties info) throws SQLException {
				if (!url.startsWith("jdbc:recording:"))
					return null;
				Connection c = super.connect("jdbc:hsqldb:mem:bypass" + System.nanoTime(), info);
				// Every call is forwarded to the real connection, and each result that is a
				// Statement is added to made.
				return (Connection) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] {Connection.class}, (p, m, a) -> {
					Object r = m.invoke(c, a);
					if (r instanceof Statement)
						made.add((Statement) r);
					return r;
				});
			}
		};
		DriverManager.registerDriver(recording);
		try {
			// PartDB's URL is switched before the statement is created, so both bypass updates go
			// through the recording driver.
			con.getGlobalSchema().getDB("PartDB").setURLJava("jdbc:recording:");
			UnityStatement stmt = (UnityStatement) con.createStatement();
			stmt.executeByPassUpdate("PartDB", "CREATE TABLE T (A INTEGER)");
			stmt.executeByPassUpdate("PartDB", "INSERT INTO T VALUES (1)");
			// Exactly two statements were made, one per update, and both must be closed once each
			// call returns.
			assertTrue(made.size() == 2 && made.get(0).isClosed() && made.get(1).isClosed());
		} finally {
			DriverManager.deregisterDriver(recording);
			con.close();
		}
	}

	@Test
	public void anUpdateThatIsNotRunIsNotReportedAsDone() throws Exception {
		Class.forName("unity.jdbc.UnityDriver");
		Connection con = DriverManager.getConnection("jdbc:unity://test/xspec/UnityDemo.xml");
		Statement stmt = con.createStatement();
		// This executeUpdate overload must throw rather than return a count.
		assertThrows(SQLException.class, () -> stmt.executeUpdate("DELETE FROM PartDB.Region WHERE r_regionkey = 0", Statement.NO_GENERATED_KEYS));
		con.close();
	}
}
