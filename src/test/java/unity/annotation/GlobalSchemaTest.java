/*
 * Checks that an XSPEC written by AnnotatedExtractor reads back through the driver to the same
 * text, with foreign keys and joins linked to the shared table and key objects. It also checks
 * that table and field lookups ignore case except inside '"' delimiters, and that a removed table
 * leaves those lookups. partDB copies the PartDB XSPEC from the classpath with one string replaced
 * and writes a sources file beside it, so each test using it opens a database whose XSPEC differs
 * from the resource by that one edit.
 */
package unity.annotation;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.FileWriter;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.pelvelin.sourcebuilder.AnnotatedExtractor;

import unity.jdbc.UnityConnection;
import unity.util.StringFunc;

/**
 * XSPEC files and identifier lookup in the global schema.
 */
public class GlobalSchemaTest {

	@Test
	public void xspecRoundTripRelinksKeysAndJoins(@TempDir Path dir) throws Exception {
		String url = "jdbc:hsqldb:mem:trip" + System.nanoTime();
		try (Connection c = DriverManager.getConnection(url); Statement s = c.createStatement()) {
			s.execute("CREATE TABLE REGION (R_ID INTEGER PRIMARY KEY, R_NAME VARCHAR(20))");
			// "Odd Name" has a blank and mixed case, so it stays delimited through extract and
			// export.
			s.execute("CREATE TABLE NATION (N_ID INTEGER, N_REGION INTEGER, \"Odd Name\" VARCHAR(5), PRIMARY KEY (N_ID),"
					+ " CONSTRAINT FK_N_R FOREIGN KEY (N_REGION) REFERENCES REGION(R_ID))");
		}
		AnnotatedExtractor ae = new AnnotatedExtractor();
		ae.extract("org.hsqldb.jdbc.JDBCDriver", url, "", "", null, "Geo", null);
		Path xspec = dir.resolve("Geo.xml");
		ae.exportXML(xspec.toFile());
		try (FileWriter w = new FileWriter(dir.resolve("sources.xml").toFile())) {
			// The XSPEC location is relative to the sources file's folder.
			w.write("<SOURCES>\n\t<DATABASE>\n\t\t<URL>" + url + "</URL>\n\t\t<DRIVER>org.hsqldb.jdbc.JDBCDriver</DRIVER>\n"
					+ "\t\t<XSPEC>Geo.xml</XSPEC>\n\t</DATABASE>\n</SOURCES>\n");
		}
		UnityConnection con = (UnityConnection) DriverManager.getConnection("jdbc:unity://" + dir.resolve("sources.xml"));
		GlobalSchema gs = con.getGlobalSchema();
		// Exporting under "geo" finds database Geo and reproduces the exported file exactly.
		assertEquals(Files.readString(xspec), gs.exportSchema("geo"));

		SourceTable nation = gs.getDB("Geo").getTable("NATION"), region = gs.getDB("Geo").getTable("REGION");
		SourceForeignKey fk = nation.getForeignKeys().get(0);
		assertSame(region, fk.getToSourceTable());
		// The forward join goes from NATION's foreign key to REGION's primary key; REGION's join
		// is the same pair with the ends swapped.
		SourceJoin join = nation.getJoins().get(0), reverse = region.getJoins().get(0);
		assertSame(fk, join.getFromKey());
		assertSame(region.getPrimaryKey(), join.getToKey());
		assertSame(region.getPrimaryKey(), reverse.getFromKey());
		assertSame(fk, reverse.getToKey());
		assertEquals("NATION->REGION", join.getJoinName());
		assertEquals("\"Odd Name\"", gs.findField("\"Odd Name\"").get(0).getColumnName());
		// Inside '"' the case counts, so a lower-case spelling finds no field.
		assertNull(nation.getField("\"odd name\""));
		con.close();
	}

	@Test
	public void identifiersMatchInAnyCaseAndLeaveWithTheirTable() throws Exception {
		// Loading the class registers the driver with DriverManager before getConnection.
		Class.forName("unity.jdbc.UnityDriver");
		UnityConnection con = (UnityConnection) DriverManager.getConnection("jdbc:unity://test/xspec/UnityDemo.xml");
		GlobalSchema gs = con.getGlobalSchema();
		assertEquals("LINEITEM", gs.findTable("orderDB", "LineItem").get(0).getTableName());
		assertEquals(2, gs.findTable(null, "Nation").size());
		// identifierHashKey lowers names with no '"', the form findField looks names up under.
		assertEquals("L_PARTKEY", gs.findField(StringFunc.identifierHashKey("OrderDB.Lineitem.l_partkey")).get(0).getColumnName());
		assertEquals("P_NAME", gs.findField(StringFunc.identifierHashKey("partdb.PART.P_Name")).get(0).getColumnName());
		assertEquals(1, gs.findField("public.lineitem.l_partkey").size());

		gs.removeTable("OrderDB", "LINEITEM");
		assertNull(gs.getDB("orderdb").getTable("lineitem"));
		// removeTable drops the table from table and field lookups, while ORDERS fields stay
		// findable.
		assertTrue(gs.findTable(null, "public.lineitem").isEmpty());
		assertTrue(gs.findField("public.lineitem.l_partkey").isEmpty());
		assertEquals(1, gs.findField("public.orders.o_orderkey").size());
		con.close();
	}

	/** Opens PartDB through a sources file in dir, its XSPEC with one text replaced. */
	static UnityConnection partDB(Path dir, String text, String by) throws Exception {
		// replace changes every occurrence of text in the resource copy, not just the first.
		Files.writeString(dir.resolve("PartDB.xml"), new String(GlobalSchemaTest.class.getResourceAsStream("/test/xspec/PartDB.xml").readAllBytes()).replace(text, by));
		// The res: URL opens the PartDB database from the classpath, so no database is created for
		// these tests.
		Files.writeString(dir.resolve("sources.xml"), "<SOURCES>\n\t<DATABASE>\n\t\t<URL>jdbc:hsqldb:res:/test/db/PartDB</URL>\n"
				+ "\t\t<DRIVER>org.hsqldb.jdbc.JDBCDriver</DRIVER>\n\t\t<XSPEC>PartDB.xml</XSPEC>\n\t</DATABASE>\n</SOURCES>\n");
		return (UnityConnection) DriverManager.getConnection("jdbc:unity://" + dir.resolve("sources.xml"));
	}

	@Test
	public void exportKeepsTheSemanticFieldName(@TempDir Path dir) throws Exception {
		UnityConnection con = partDB(dir, "<semanticFieldName>NATION.N_NAME</semanticFieldName>", "<semanticFieldName>NationName</semanticFieldName>");
		GlobalSchema gs = con.getGlobalSchema();
		assertTrue(gs.exportSchema("PartDB").contains("<semanticFieldName>NationName</semanticFieldName>"));
		// The edited name is exported as given, while untouched fields keep their table-qualified
		// names.
		assertTrue(gs.exportSchema("PartDB").contains("<semanticFieldName>NATION.N_NATIONKEY</semanticFieldName>"));
		assertEquals("NationName", ((AnnotatedSourceField) gs.getDB("PartDB").getTable("NATION").getField("N_NAME")).getSemanticFieldName());
		con.close();
	}

	@Test
	public void joinFromATableOutsideTheDatabaseIsLeftUnlinked(@TempDir Path dir) throws Exception {
		// REGION's join now starts at LINEITEM, a table PartDB lacks; the database still opens and
		// answers a query on REGION.
		UnityConnection con = partDB(dir, "<fromTableName>REGION</fromTableName>", "<fromTableName>LINEITEM</fromTableName>");
		ResultSet rs = con.createStatement().executeQuery("SELECT r_name FROM PartDB.Region WHERE r_regionkey = 0");
		assertTrue(rs.next());
		assertEquals("AFRICA", rs.getString(1));
		con.close();
	}

	@Test
	public void joinKeepsTheNameItIsBuiltWith() throws Exception {
		Class.forName("unity.jdbc.UnityDriver");
		UnityConnection con = (UnityConnection) DriverManager.getConnection("jdbc:unity://test/xspec/UnityDemo.xml");
		SourceForeignKey fk = con.getGlobalSchema().getDB("PartDB").getTable("NATION").getForeignKeys().get(0);
		AnnotatedSourceJoin join = new AnnotatedSourceJoin(fk, fk.getToSourceTable().getPrimaryKey(), "NationRegion", 3);
		// The XML starts with the name given to the constructor, not a derived FROM->TO name such
		// as NATION->REGION.
		assertTrue(join.toXML().startsWith("        <joinName>NationRegion</joinName>\n        <fromTableName>NATION</fromTableName>\n"
				+ "        <fromKeyName>FK_NATION_REGION</fromKeyName>\n        <toTableName>REGION</toTableName>\n"), join.toXML());
		con.close();
	}
}
