/*
 * Creates two in-memory HSQLDB databases, OrderDB and PartDB, once for all tests. It writes an
 * XSPEC file for each with AnnotatedExtractor, plus a sources file listing both, and loads that
 * file into the static schema. Each test parses SQL against schema with GlobalParser; the optimize
 * helper also runs the Optimizer and checks that an execution tree exists. The tests inspect the
 * local SQL each database receives, the node classes of the logical query tree, which objects
 * field references share, the SQL built for updates, and the SQLException messages for unknown
 * names, ambiguity and syntax errors.
 */
package unity.parser;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.pelvelin.sourcebuilder.AnnotatedExtractor;

import unity.annotation.GlobalSchema;
import unity.query.GQFieldRef;
import unity.query.GQTableRef;
import unity.query.GlobalQuery;
import unity.query.GlobalUpdate;
import unity.query.LQCaseExpr;
import unity.query.LQDeleteNode;
import unity.query.LQExprNode;
import unity.query.LQInsertNode;
import unity.query.LQJoinNode;
import unity.query.LQMergeNode;
import unity.query.LQNPNode;
import unity.query.LQNode;
import unity.query.LQProjNode;
import unity.query.LQSelNode;
import unity.query.LQUnionNode;
import unity.query.LQUpdateNode;
import unity.query.LocalQuery;
import unity.query.Optimizer;
import unity.query.SubQuery;

/**
 * Parses each statement form against a source group of two HSQLDB databases, described by XSPEC
 * files the extractor writes, and runs the Optimizer on the result.
 */
public class GlobalParserTest {

	/**
	 * Set by sources before any test runs, and read by every test.
	 */
	public static GlobalSchema schema;

	/** Creates OrderDB and PartDB, extracts their XSPEC files and loads the sources file. */
	@BeforeAll
	public static void sources() throws Exception {
		// A fresh temporary directory holds the XSPEC files and the sources file that names them.
		File dir = Files.createTempDirectory("parser").toFile();
		// Each entry is a database name followed by its DDL. Both databases get a Nation table,
		// which the ambiguity cases below depend on.
		String[][] dbs = {
			{"OrderDB", "CREATE TABLE Orders (o_orderkey INT PRIMARY KEY, o_custkey INT, o_comment VARCHAR(20))",
				"CREATE TABLE Lineitem (l_orderkey INT, l_partkey INT, l_suppkey INT, l_linenumber INT, l_extendedprice DECIMAL(10,2), l_shipdate DATE)",
				"CREATE TABLE Nation (n_nationkey INT PRIMARY KEY, n_name VARCHAR(25), n_regionkey INT)"},
			{"PartDB", "CREATE TABLE Part (p_partkey INT PRIMARY KEY, p_name VARCHAR(55), p_retailprice DECIMAL(10,2))",
				"CREATE TABLE Supplier (s_suppkey INT PRIMARY KEY, s_name VARCHAR(25))",
				"CREATE TABLE Region (r_regionkey INT PRIMARY KEY, r_name VARCHAR(25))",
				"CREATE TABLE Nation (n_nationkey INT PRIMARY KEY, n_name VARCHAR(25), n_regionkey INT)"}};
		StringBuilder src = new StringBuilder("<SOURCES>\n");
		for (String[] db : dbs) {
			// The nanoTime suffix gives a new in-memory database each time, so CREATE TABLE does
			// not meet tables made earlier in the same JVM.
			String url = "jdbc:hsqldb:mem:" + db[0] + System.nanoTime();
			try (Connection con = DriverManager.getConnection(url, "SA", ""); Statement st = con.createStatement()) {
				// Starts at 1 because element 0 is the database name.
				for (int i = 1; i < db.length; i++)
					st.execute(db[i]);
			}
			AnnotatedExtractor ae = new AnnotatedExtractor();
			// Reads the schema from the live database, which is then exported as the XSPEC file
			// named after it.
			ae.extract("org.hsqldb.jdbc.JDBCDriver", url, "SA", "", null, db[0], "PUBLIC");
			ae.exportXML(new File(dir, db[0] + ".xml"));
			// Each DATABASE element names its XSPEC file only by file name, and that file sits
			// beside sources.xml in dir.
			src.append("<DATABASE><URL>" + url + "</URL><USER>SA</USER><DRIVER>org.hsqldb.jdbc.JDBCDriver</DRIVER><XSPEC>"
					+ db[0] + ".xml</XSPEC></DATABASE>\n");
		}
		File sources = new File(dir, "sources.xml");
		try (FileWriter w = new FileWriter(sources)) {
			w.write(src + "</SOURCES>\n");
		}
		schema = new GlobalSchema();
		// The URL given is the jdbc:unity form of the sources file's path.
		schema.parseSourcesFile(new BufferedReader(new FileReader(sources)), "jdbc:unity://" + sources.getPath());
	}

	static GlobalQuery optimize(String sql) throws SQLException {
		// Parses, then optimizes. The SQL string is the assertion message, so a failure names the
		// statement.
		GlobalQuery gq = new GlobalParser(false).parse(sql, schema);
		new Optimizer(gq, false).optimize();
		assertNotNull(gq.getExecutionTree(), sql);
		return gq;
	}

	/**
	 * Lowercases each local query's SQL, flattens its line breaks and joins the results with " |
	 * ". Tests can then search with contains, without regard to case, line breaks or which
	 * database received the text.
	 */
	static String localSQL(GlobalQuery gq) {
		StringBuilder buf = new StringBuilder();
		for (LocalQuery lq : gq.getLocalQueries())
			buf.append(lq.getSQLQueryString().replace('\n', ' ').toLowerCase()).append(" | ");
		return buf.toString();
	}

	/**
	 * Counts n itself and every node below it that is an instance of type.
	 */
	public static int count(LQNode n, Class<?> type) {
		int c = type.isInstance(n) ? 1 : 0;
		for (int i = 0; i < n.getNumChildren(); i++)
			c += count(n.getChild(i), type);
		return c;
	}

	@Test
	public void demoQueriesRunOneLocalQueryPerDatabase() throws Exception {
		GlobalQuery gq = optimize("SELECT L.l_extendedprice, P.p_retailprice, L.l_partkey FROM OrderDB.Lineitem L, PartDB.Part P"
				+ " WHERE P.p_partkey = L.l_partkey AND L.l_partkey < 10;");
		String sql = localSQL(gq);
		assertEquals(2, gq.getLocalQueries().size(), sql);
		// Each database's local query carries the range: L.l_partkey < 10 as written, and
		// p.p_partkey < 10 derived through P.p_partkey = L.l_partkey.
		assertTrue(sql.contains("l.l_partkey < 10") && sql.contains("p.p_partkey < 10"), sql);
		assertTrue(gq.getLocalProcessing());

		// The select list writes LineItem while FROM writes Lineitem; both must name the same
		// table for the statement to parse.
		gq = optimize("SELECT PartDB.Part.p_name, OrderDB.LineItem.l_orderkey FROM PartDB.Part, OrderDB.Lineitem"
				+ " WHERE PartDB.Part.p_partkey = OrderDB.Lineitem.l_partkey AND OrderDB.Lineitem.l_linenumber > 6 ORDER BY PartDB.Part.p_name;");
		assertTrue(localSQL(gq).contains("l_linenumber > 6"), localSQL(gq));

		gq = optimize("SELECT P.p_name, L.l_orderkey, S.s_name FROM PartDB.PART P, OrderDB.LINEITEM L, PartDB.SUPPLIER S"
				+ " WHERE S.s_suppkey = 3 AND P.p_partkey = L.l_partkey AND S.s_suppkey = L.l_suppkey;");
		// Three tables give two joins. S.s_suppkey = 3 reaches OrderDB's query as l.l_suppkey = 3
		// through S.s_suppkey = L.l_suppkey.
		assertEquals(2, count(gq.getLogicalQueryTree().getRoot(), LQJoinNode.class));
		assertTrue(localSQL(gq).contains("l.l_suppkey = 3"), localSQL(gq));

		optimize("SELECT N.N_nationkey+5 AS MyAttrName FROM orderDB.nation as N, partDB.region as R"
				+ " WHERE N.n_nationkey +10 < 20 and R.r_regionkey = N.n_regionkey;");
		optimize("SELECT COUNT(N.n_nationkey) FROM orderDB.nation N, partDB.region R WHERE R.r_regionkey = N.n_regionkey GROUP BY N.n_regionkey;");
		gq = optimize("SELECT L.L_ExtendedPrice, P.p_retailprice, L.l_partkey FROM OrderDB.LINEITEM L, PartDB.Part P, OrderDB.Orders O"
				+ " WHERE P.p_partkey = L.l_partkey and L.l_orderkey = O.o_orderkey and L.l_orderkey < 1000000;");
		// The bound on l_orderkey is carried across L.l_orderkey = O.o_orderkey to Orders, which
		// is in the same database.
		assertTrue(localSQL(gq).contains("o_orderkey < 1000000"), localSQL(gq));

		gq = optimize("SELECT N.n_nationkey, N.n_regionkey, N.n_name FROM OrderDB.Nation as N"
				+ " MERGE ON Q1.C1=Q2.C2 EXTRACT ALL GROUPREF(Q1.C2*3,Q2.C1+5) AS M SELECT N.n_regionkey, N.n_nationkey AS N2 FROM PartDB.Nation as N; ");
		// The root of a MERGE statement is an LQMergeNode; Q1.C1 in its condition resolves to the
		// first select's first column, written in uppercase.
		LQMergeNode merge = (LQMergeNode) gq.getLogicalQueryTree().getRoot();
		assertEquals("N.N_NATIONKEY", String.valueOf(merge.getCondition().getChild(0).getContent()));
		assertEquals(128, merge.getMatchFunctions().get(0).getChild(0).getType());
		// The two merged selects read different databases, hence two local queries.
		assertEquals(2, gq.getLocalQueries().size());
	}

	@Test
	public void everyStatementFormOptimizes() throws Exception {
		// Each form must parse and optimize without an exception. Together they cover each join
		// kind, subqueries, grouping, set operations, operators, functions, CASE, literals, a
		// select with no table, MERGE, QUERY, and a #np pass-through whose doubled quotes stand
		// for one quote.
		String[] forms = {
			"SELECT DISTINCT o_custkey AS c FROM OrderDB.Orders WHERE NOT (o_orderkey <> 1 OR o_custkey != 2) XOR o_comment LIKE 'a%'",
			"SELECT * FROM OrderDB.Orders O LEFT OUTER JOIN OrderDB.Lineitem L ON O.o_orderkey = L.l_orderkey AND L.l_linenumber > 2",
			"SELECT O.*, P.p_name FROM OrderDB.Orders O RIGHT JOIN PartDB.Part P ON O.o_custkey = P.p_partkey",
			"SELECT O.o_orderkey FROM OrderDB.Orders O FULL OUTER JOIN OrderDB.Nation N ON O.o_custkey = N.n_nationkey",
			"SELECT O.o_orderkey FROM OrderDB.Orders O INNER JOIN PartDB.Part P ON O.o_custkey = P.p_partkey AND O.o_orderkey = P.p_partkey",
			"SELECT O.o_orderkey, P.p_name FROM OrderDB.Orders O, PartDB.Part P WHERE O.o_custkey < P.p_partkey",
			"SELECT x.k, P.p_name FROM (SELECT o_orderkey AS k FROM OrderDB.Orders) x, PartDB.Part P WHERE x.k = P.p_partkey",
			"SELECT o_orderkey FROM OrderDB.Orders WHERE o_custkey NOT IN (1, 2) AND o_comment IS NOT NULL AND o_custkey BETWEEN 1 AND 9",
			"SELECT o_orderkey FROM OrderDB.Orders WHERE o_custkey IN (SELECT n_nationkey FROM OrderDB.Nation WHERE n_name NOT LIKE 'X%')",
			"SELECT n_regionkey, COUNT(*), MAX(n_nationkey) FROM OrderDB.Nation GROUP BY n_regionkey HAVING COUNT(*) > 1 ORDER BY 2 DESC, n_regionkey ASC LIMIT 5 OFFSET 1",
			"SELECT o_orderkey FROM OrderDB.Orders UNION SELECT p_partkey FROM PartDB.Part UNION ALL SELECT s_suppkey FROM PartDB.Supplier",
			"SELECT o_orderkey + 1 - 2 * 3 / 4 % 5, o_custkey | 1 & 2 ^ 3, o_comment || 'x', -o_custkey FROM OrderDB.Orders",
			"SELECT UPPER(o_comment), TRIM(LEADING 'x' FROM o_comment), TRIM(o_comment), CAST(o_custkey AS VARCHAR(10)),"
				+ " SUBSTRING(o_comment, 1, 2), SUBSTRING(o_comment FROM 2) FROM OrderDB.Orders",
			"SELECT CASE o_custkey WHEN 1 THEN 'one' ELSE 'many' END, CASE WHEN o_custkey > 1 THEN 1 END FROM OrderDB.Orders",
			"SELECT l_shipdate + INTERVAL 3 DAY FROM OrderDB.Lineitem WHERE l_shipdate > DATE '1995-01-01'",
			"SELECT \"o_orderkey\", NULL, TIME '10:00:00', TIMESTAMP '1995-01-01 10:00:00', 1.5 FROM OrderDB.Orders",
			"SELECT 1 + 2",
			"SELECT n_name FROM OrderDB.Nation MERGE ON Q1.C1 = Q2.C1 EXTRACT GROUP(Q1.C1, Q2.C1) AS G SELECT n_name FROM PartDB.Nation",
			"SELECT N.n_name FROM OrderDB.Nation N, PartDB.Region R WHERE QUERY('OrderDB', 'N.n_nationkey < 5', 'BOOLEAN') AND N.n_regionkey = R.r_regionkey",
			"#np(OrderDB, 'SELECT n_name FROM Nation WHERE n_name <> ''x''', 1);;",
		};
		for (String sql : forms)
			optimize(sql);
		GlobalQuery gq = optimize("SELECT o_orderkey FROM OrderDB.Orders UNION ALL SELECT p_partkey FROM PartDB.Part");
		// UNION ALL across two databases becomes a union node over two subqueries, one local query
		// each.
		assertTrue(gq.getLogicalQueryTree().getRoot() instanceof LQUnionNode);
		assertEquals(2, gq.getSubQueries().size());
		assertEquals(2, gq.getLocalQueries().size());
		// Both tables of this left outer join are in OrderDB, so the join stays inside that
		// database's SQL.
		assertTrue(localSQL(optimize(forms[1])).contains("left outer join"), localSQL(optimize(forms[1])));
		gq = optimize(forms[forms.length - 1]);
		assertTrue(gq.getLogicalQueryTree().getRoot() instanceof LQNPNode);
		// The #np text reaches the source as written, with its doubled quotes turned into single
		// ones.
		assertEquals("select n_name from nation where n_name <> 'x'", localSQL(gq).replace(" | ", ""));
	}

	@Test
	public void aCopiedCaseWritesTheSameSQL() throws Exception {
		GlobalQuery gq = new GlobalParser(false).parse("SELECT CASE o_custkey WHEN 1 THEN 'one' ELSE 'many' END FROM OrderDB.Orders", schema);
		LQCaseExpr ce = (LQCaseExpr) ((LQProjNode) gq.getLogicalQueryTree().getRoot()).getExpressions().get(0);
		// A CASE made by the copy constructor must generate the same SQL as the parsed one.
		assertEquals(ce.generateSQL(), new LQCaseExpr(ce).generateSQL());
	}

	@Test
	public void aColumnIsOneFieldReferenceWhereverItIsUsed() throws Exception {
		// The same column appears as alias.column, as a bare uppercase name, and as
		// database.table.column.
		GlobalQuery gq = new GlobalParser(false).parse("SELECT o.o_custkey FROM OrderDB.Orders o WHERE O_CUSTKEY > 1 ORDER BY OrderDB.Orders.o_custkey", schema);
		SubQuery sq = gq.getSubQueries().get(0);
		GQFieldRef fref = sq.getFieldRef("o.o_custkey");
		GQTableRef tref = sq.getTableRef("o");
		LQProjNode top = (LQProjNode) gq.getLogicalQueryTree().getRoot();
		// The projection, the selection condition and the table reference must all hold the same
		// GQFieldRef object.
		assertSame(fref, top.getExpressions().get(0).getContent());
		// The cast checks that the selection sits two levels below the projection.
		LQNode n = top.getChild(0).getChild(0);
		assertSame(fref, ((LQSelNode) n).getCondition().getChild(0).getContent());
		// Three mentions of the column still give the table reference exactly one field reference.
		assertEquals(1, tref.getFieldRefs().size());
		assertSame(tref.getNode(), n.getChild(0));
		assertEquals(6, n.getChild(0).getChild(0).getType());
	}

	@Test
	public void updatesParseIntoTheirNodes() throws Exception {
		GlobalParser p = new GlobalParser(false);
		GlobalUpdate gu = p.parseUpdate("INSERT INTO OrderDB.Orders VALUES (1, 2, 'x');", schema);
		LQInsertNode ins = (LQInsertNode) gu.getPlan().getLogicalQueryTree().getRoot();
		// With no column list, the INSERT names all three Orders columns; quotes and case are
		// removed before the comparison.
		assertEquals("INSERT INTO ORDERS (O_ORDERKEY, O_CUSTKEY, O_COMMENT) VALUES (1, 2, 'X')", ins.generateSQL().toUpperCase().replace("\"", ""));
		gu = p.parseUpdate("INSERT INTO OrderDB.Orders (o_orderkey) SELECT p_partkey FROM PartDB.Part", schema);
		// Rows selected from PartDB make the insert carry a nested query, which is then optimized
		// on its own.
		assertTrue(((LQInsertNode) gu.getPlan().getLogicalQueryTree().getRoot()).hasNestedQuery());
		new Optimizer(gu.getNestedQuery(), false).optimize();

		gu = p.parseUpdate("UPDATE OrderDB.Orders SET o_custkey = o_custkey + 1, o_comment = 'y' WHERE o_orderkey = 5", schema);
		LQUpdateNode upd = (LQUpdateNode) gu.getPlan().getLogicalQueryTree().getRoot();
		// The \S+ parts allow whatever qualifier the generator puts before a column name.
		assertTrue(upd.generateSQL().matches("(?i)UPDATE \\S+ SET o_custkey = \\S+o_custkey\\+1, o_comment = 'y' WHERE \\S+o_orderkey = 5"), upd.generateSQL());
		assertNull(gu.getNestedQuery());

		gu = p.parseUpdate("DELETE FROM OrderDB.Orders WHERE o_custkey IN (SELECT r_regionkey FROM PartDB.Region)", schema);
		LQDeleteNode del = (LQDeleteNode) gu.getPlan().getLogicalQueryTree().getRoot();
		assertTrue(del.hasNestedQuery());
		// The subquery reads another database, so the DELETE has a nested query, and its SQL stops
		// at the opening parenthesis of IN.
		assertTrue(del.generateSubQuerySQL().toLowerCase().endsWith("o_custkey in ("), del.generateSubQuerySQL());
		new Optimizer(gu.getNestedQuery(), false).optimize();

		gu = p.parseUpdate("#np(PartDB, 'DELETE FROM Part', 0)", schema);
		// A pass-through update becomes an LQNPNode root.
		assertTrue(gu.getPlan().getLogicalQueryTree().getRoot() instanceof LQNPNode);
	}

	@Test
	public void namingErrorsTellTheItem() {
		// Each case pairs a failing statement with text its SQLException message must contain. The
		// cases are an unknown table, database or field, a field or table found in both databases,
		// a misplaced operator, and an outer join whose condition is not an equality.
		String[][] cases = {
			{"SELECT x FROM OrderDB.NoTable", "NoTable"},
			{"SELECT x FROM NoDB.Orders", "NoDB"},
			{"SELECT o_nofield FROM OrderDB.Orders", "o_nofield"},
			{"SELECT n_name FROM OrderDB.Nation A, PartDB.Nation B", "Ambiguous field: n_name"},
			{"SELECT n_name FROM Nation", "Ambiguous table: Nation"},
			{"SELECT o_orderkey FROM OrderDB.Orders WHERE o_orderkey = = 1", "\"=\""},
			{"SELECT o_orderkey FROM OrderDB.Orders O LEFT JOIN PartDB.Part P ON O.o_custkey < P.p_partkey", "Outer join"},
		};
		for (String[] c : cases) {
			SQLException e = assertThrows(SQLException.class, () -> new GlobalParser(false).parse(c[0], schema), c[0]);
			assertTrue(e.getMessage().contains(c[1]), e.getMessage());
		}
	}
}
