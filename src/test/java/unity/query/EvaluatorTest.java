/*
 * Checks what the driver returns against an in-memory HSQLDB database that holds both demo
 * scripts, in schemas ORDERDB and PARTDB. open() builds that database once, running only the
 * CREATE MEMORY TABLE and INSERT lines (except INSERT INTO BLOCKS) and replacing PUBLIC. with each
 * schema name. It then opens the driver on the demo source group. Most tests pass queries to
 * same(), which runs each one through the shared UnityStatement and compares the rows, as strings,
 * with the reference query. Other tests check result-set getters, multi-valued MERGE cells, the
 * native and bypass paths, LIMIT mappings and recovery after errors.
 */
package unity.query;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import unity.jdbc.UnityStatement;
import unity.mapping.DatabaseMapping;

/**
 * Queries through the driver on the demo source group, each compared with the same query on one
 * database that holds the tables of both sources (schemas ORDERDB and PARTDB).
 */
public class EvaluatorTest {

	/**
	 * The reference database, shared by every test and kept open for the whole class.
	 */
	static Connection one;

	/**
	 * A single statement shared by all tests, so a test that changes its settings must restore
	 * them, as substringTakesALengthWhereverItRuns does in its finally block.
	 */
	static UnityStatement stmt;

	@BeforeAll
	static void open() throws Exception {
		one = DriverManager.getConnection("jdbc:hsqldb:mem:evaluatortest");
		Statement s = one.createStatement();
		for (String db : new String[] {"OrderDB", "PartDB"}) {
			s.execute("CREATE SCHEMA " + db);
			// SET SCHEMA sends unqualified statements into the new schema, and the replace below
			// rewrites any explicit PUBLIC. prefixes.
			s.execute("SET SCHEMA " + db);
			// Each script is read from the classpath; if the resource is missing the stream is
			// null and the InputStreamReader throws, which stops setup.
			BufferedReader r = new BufferedReader(new InputStreamReader(EvaluatorTest.class.getResourceAsStream("/test/db/" + db + ".script")));
			for (String l; (l = r.readLine()) != null;)
				if (l.startsWith("CREATE MEMORY TABLE") || (l.startsWith("INSERT INTO") && !l.startsWith("INSERT INTO BLOCKS")))
					s.execute(l.replace("PUBLIC.", db.toUpperCase() + "."));
		}
		// Loads the driver class so DriverManager can find a driver for the jdbc:unity URL.
		Class.forName("unity.jdbc.UnityDriver");
		stmt = (UnityStatement) DriverManager.getConnection("jdbc:unity://test/xspec/UnityDemo.xml").createStatement();
	}

	/**
	 * Turns each row into its column values, each followed by '|', so a NULL shows as 'null|' and
	 * rows from both databases can be compared as strings; reads the result set to its end.
	 */
	static List<String> rows(ResultSet rs) throws SQLException {
		ArrayList<String> l = new ArrayList<String>();
		int n = rs.getMetaData().getColumnCount();
		while (rs.next()) {
			StringBuilder sb = new StringBuilder();
			for (int i = 1; i <= n; i++)
				sb.append(rs.getObject(i)).append('|');
			l.add(sb.toString());
		}
		return l;
	}

	/** Compares the rows, in order when the query has an ORDER BY. */
	static void same(List<String> unity, String oneSql, String what) throws SQLException {
		List<String> expected = rows(one.createStatement().executeQuery(oneSql));
		// The ORDER BY check reads the label, which is the driver's query, not oneSql; unordered
		// results are sorted as strings, so only the set of rows, duplicates included, has to
		// match.
		if (!what.toUpperCase().contains("ORDER BY")) {
			Collections.sort(unity);
			Collections.sort(expected);
		}
		// An empty reference result would make the check pass for nothing, so it fails here.
		assertFalse(expected.isEmpty(), what);
		assertEquals(expected, unity, what);
	}

	/** Each entry is a query, or a query and its equivalent on the one database after " ## ". */
	static void same(String... queries) throws SQLException {
		for (String q : queries) {
			// Without ' ## ', p has one element, and p[p.length - 1] is the same query run
			// unchanged on the reference database.
			String[] p = q.split(" ## ");
			same(rows(stmt.executeQuery(p[0])), p[p.length - 1], p[0]);
		}
	}

	@Test
	public void singleSourceSelect() throws SQLException {
		same("SELECT n_name, n_regionkey FROM OrderDB.Nation WHERE n_regionkey > 2 AND n_name LIKE '%A%' ORDER BY n_name DESC",
				"SELECT n_regionkey, COUNT(*), MAX(n_name) FROM OrderDB.Nation GROUP BY n_regionkey HAVING COUNT(*) > 4",
				"SELECT DISTINCT n_regionkey FROM OrderDB.Nation",
				"SELECT n_name FROM OrderDB.Nation ORDER BY n_nationkey LIMIT 5 OFFSET 3",
				"SELECT P.p_name, S.s_name FROM PartDB.Part P, PartDB.Supplier S WHERE P.p_partkey = S.s_suppkey");
		// The call's arguments are offset 3 and count 4, matching LIMIT 4 OFFSET 3; the label
		// 'ORDER BY' makes the comparison order-sensitive.
		same(rows(stmt.executeQuery("SELECT n_name FROM OrderDB.Nation ORDER BY n_name", 3, 4)),
				"SELECT n_name FROM OrderDB.Nation ORDER BY n_name LIMIT 4 OFFSET 3", "ORDER BY");
	}

	@Test
	public void crossSourceSelect() throws SQLException {
		// Joins a Nation in OrderDB with a Region in PartDB, so every query that appends this
		// spans both sources.
		String join = " FROM OrderDB.Nation N, PartDB.Region R WHERE R.r_regionkey = N.n_regionkey";
		// In the third entry the reference writes STD, VARIANCE and AVG as STDDEV_POP, VAR_POP and
		// a DOUBLE AVG, and leaves out the HAVING, so the rows match only if every region passes
		// it. The fifth entry's reference writes % as MOD.
		same("SELECT L.l_orderkey, P.p_name FROM OrderDB.Lineitem L, PartDB.Part P WHERE P.p_partkey = L.l_partkey"
				+ " AND (L.l_quantity > 40 OR L.l_quantity < 5) AND P.p_name LIKE '%dim%' AND P.p_size < 40",
				"SELECT P.p_name, L.l_quantity FROM OrderDB.Lineitem L, PartDB.Part P WHERE P.p_partkey = L.l_partkey ORDER BY L.l_quantity DESC, P.p_name",
				"SELECT R.r_name, COUNT(*), SUM(N.n_nationkey), MIN(N.n_name), MAX(N.n_nationkey), STD(N.n_nationkey), VARIANCE(N.n_nationkey), AVG(N.n_nationkey)"
						+ join + " GROUP BY R.r_name HAVING COUNT(N.n_name) >= 5 ORDER BY R.r_name ## SELECT R.r_name, COUNT(*), SUM(N.n_nationkey), MIN(N.n_name),"
						+ " MAX(N.n_nationkey), STDDEV_POP(N.n_nationkey), VAR_POP(N.n_nationkey), AVG(CAST(N.n_nationkey AS DOUBLE))" + join
						+ " GROUP BY R.r_name ORDER BY R.r_name",
				"SELECT R.r_name, GROUP_CONCAT(N.n_name)" + join + " GROUP BY R.r_name",
				"SELECT N.n_name || '-' || R.r_name, N.n_nationkey * 2 + 1, LENGTH(N.n_name), SUBSTRING(R.r_name, 1, 3), UPPER(N.n_name), N.n_nationkey % 3" + join
						+ " ## SELECT N.n_name || '-' || R.r_name, N.n_nationkey * 2 + 1, LENGTH(N.n_name), SUBSTRING(R.r_name, 1, 3), UPPER(N.n_name), MOD(N.n_nationkey, 3)" + join,
				"SELECT N.n_name, CASE R.r_regionkey WHEN 1 THEN 'one' WHEN 2 THEN 'two' ELSE 'oth' END, CASE WHEN N.n_nationkey < 9 THEN 1 ELSE 0 END" + join,
				"SELECT DISTINCT R.r_name" + join,
				"SELECT N.n_name, R.r_name" + join + " ORDER BY N.n_name LIMIT 4 OFFSET 2",
				"SELECT n_name FROM OrderDB.Nation UNION SELECT r_name FROM PartDB.Region",
				"SELECT n_regionkey FROM OrderDB.Nation UNION ALL SELECT r_regionkey FROM PartDB.Region",
				"SELECT N.n_name, R.r_name" + join + " AND N.n_nationkey IN (SELECT O.o_custkey FROM OrderDB.Orders O WHERE O.o_totalprice > 100000)",
				"SELECT P.p_partkey, L.l_orderkey FROM PartDB.Part P LEFT OUTER JOIN OrderDB.Lineitem L ON P.p_partkey = L.l_partkey AND L.l_quantity > 49",
				"SELECT S.s_name, N.n_name FROM PartDB.Supplier S RIGHT OUTER JOIN OrderDB.Nation N ON S.s_nationkey = N.n_nationkey",
				"SELECT P.p_partkey, L.l_orderkey FROM PartDB.Part P FULL OUTER JOIN OrderDB.Lineitem L ON P.p_partkey = L.l_partkey");
		// The arguments 20 and 10 are again offset and count, matching LIMIT 10 OFFSET 20.
		same(rows(stmt.executeQuery("SELECT N.n_name, R.r_name" + join + " ORDER BY N.n_name", 20, 10)),
				"SELECT N.n_name, R.r_name" + join + " ORDER BY N.n_name LIMIT 10 OFFSET 20", "ORDER BY");
	}

	/**
	 * Shared FROM and join clauses for the tests below; each test adds its own conditions with
	 * AND.
	 */
	static final String LP = " FROM OrderDB.Lineitem L, PartDB.Part P WHERE L.l_partkey = P.p_partkey";

	static final String NR = " FROM OrderDB.Nation N, PartDB.Region R WHERE N.n_regionkey = R.r_regionkey";

	@Test
	public void decimalsCompareByValueOnTheClient() throws SQLException {
		// l_quantity is compared with integer literals and the other condition uses the other
		// source, so =, <> and >= must compare by value on the client.
		same("SELECT L.l_orderkey, P.p_name" + LP + " AND (L.l_quantity = 50 OR P.p_size = 1)",
				"SELECT P.p_brand, MAX(L.l_quantity)" + LP + " GROUP BY P.p_brand HAVING MAX(L.l_quantity) = 50",
				"SELECT COUNT(*)" + LP + " AND (L.l_quantity <> 50 OR P.p_size < 0) AND (L.l_quantity >= 50 OR P.p_size < 0)");
	}

	@Test
	public void distinctRowsComeInTheOrderBy() throws SQLException {
		// DISTINCT combined with ORDER BY on a column or an alias, with and without LIMIT and
		// OFFSET, must give its rows in sorted order.
		same("SELECT DISTINCT P.p_brand" + LP + " ORDER BY P.p_brand DESC",
				"SELECT DISTINCT R.r_name AS rn, N.n_regionkey" + NR + " ORDER BY rn DESC LIMIT 3 OFFSET 1",
				"SELECT DISTINCT n_regionkey AS k FROM OrderDB.Nation ORDER BY k DESC LIMIT 3");
	}

	@Test
	public void orderByAndLimitAfterUnionApplyToTheWholeResult() throws SQLException {
		// ORDER BY 1 and the alias nm sort the whole union, and LIMIT 4 OFFSET 2 counts across
		// both branches.
		same("SELECT n_name FROM OrderDB.Nation WHERE n_regionkey = 3 UNION SELECT r_name FROM PartDB.Region ORDER BY 1 DESC",
				"SELECT n_name AS nm FROM OrderDB.Nation WHERE n_regionkey = 3 UNION ALL SELECT r_name FROM PartDB.Region ORDER BY nm LIMIT 4 OFFSET 2");
	}

	@Test
	public void orderByAboveTheSelectListSortsItsComputedColumns() throws SQLException {
		// The sort key is a computed expression in the select list, once in a join and once in a
		// union.
		same("SELECT DISTINCT N.n_regionkey + 1, R.r_name" + NR + " ORDER BY N.n_regionkey + 1 DESC",
				"SELECT n_regionkey + 1 AS k FROM OrderDB.Nation UNION SELECT r_regionkey FROM PartDB.Region ORDER BY k DESC");
	}

	@Test
	public void derivedTableGivesItsComputedColumns() throws SQLException {
		// The derived table's aliases k and c, one of them an aggregate, are joined with a table
		// in the other source and used in WHERE.
		same("SELECT X.k, X.c, R.r_name FROM (SELECT N.n_regionkey AS k, COUNT(*) AS c FROM OrderDB.Nation N GROUP BY N.n_regionkey) X,"
				+ " PartDB.Region R WHERE X.k = R.r_regionkey",
				"SELECT X.n_name, R.r_name FROM (SELECT N.n_regionkey AS k, N.n_name FROM OrderDB.Nation N) X, PartDB.Region R"
						+ " WHERE X.k = R.r_regionkey AND X.n_name LIKE 'A%'");
	}

	@Test
	public void castKeepsTheLengthOfItsType() throws SQLException {
		// CHAR(8) pads to eight characters, so the '|' after it shows whether the padding is kept.
		same("SELECT CAST(N.n_nationkey AS VARCHAR(5)) || R.r_name, CAST(R.r_name AS VARCHAR(3)), CAST(R.r_name AS CHAR(8)) || '|'" + NR);
	}

	@Test
	public void substringTakesALengthWhereverItRuns() throws SQLException {
		same("SELECT N.n_name, SUBSTRING(N.n_name || R.r_name, 2, 4)" + NR);
		// Local execution is turned on for a query on one source and turned off in finally,
		// because stmt is shared.
		stmt.setLocalExecution(true);
		try {
			same("SELECT n_name, SUBSTRING(n_name, 2, 4) FROM OrderDB.Nation");
		} finally {
			stmt.setLocalExecution(false);
		}
	}

	@Test
	public void mergeGivesMultiValuedCells() throws SQLException {
		// Both sides select nation key and region key and merge on C1; the reference pairs them
		// with a full outer join of the two Nation tables.
		String left = "SELECT N.n_nationkey, N.n_regionkey FROM OrderDB.Nation as N MERGE ON Q1.C1=Q2.C1 EXTRACT ";
		String right = " SELECT N.n_nationkey, N.n_regionkey FROM PartDB.Nation as N";
		String outer = " FROM ORDERDB.NATION O FULL OUTER JOIN PARTDB.NATION P ON O.n_nationkey = P.n_nationkey";
		// CHOOSE with 2 matches P's region key, MAX matches GREATEST, and SUM matches the sum of
		// both region keys.
		same(left + "CHOOSE(Q1.C2, Q2.C2, 2) AS C, MAX(Q1.C2, Q2.C2) AS MX, SUM(Q1.C2, Q2.C2) AS S" + right
				+ " ## SELECT P.n_regionkey, GREATEST(O.n_regionkey, P.n_regionkey), O.n_regionkey + P.n_regionkey" + outer,
				left + "ALL MINREF(Q1.C2, Q2.C2) AS MN WHERE Q1.C1 < 3" + right + " ## SELECT O.n_nationkey, P.n_nationkey, CASE WHEN O.n_regionkey < P.n_regionkey"
						+ " THEN O.n_regionkey || ' (OrderDB)' ELSE P.n_regionkey || ' (PartDB)' END" + outer + " WHERE O.n_nationkey < 3");

		// a cell holds a list only when its values differ: MERGEUDF gives [C1 % 2, C1 % 3]
		ResultSet rs = stmt.executeQuery(left + "MERGEUDF(Q1.C1, Q2.C1) AS U" + right);
		List<Object> cells = new ArrayList<Object>();
		while (rs.next())
			cells.add(rs.getObject("u"));
		// Among the first six cells, equal values stay single and differing values become
		// two-element lists.
		assertEquals("[0, 1, [0, 2], [1, 0], [0, 1], [1, 2]]", cells.subList(0, 6).toString());
		assertTrue(cells.get(2) instanceof ArrayList);
		// The seventh cell is a plain Integer, so the query must return at least seven rows.
		assertTrue(cells.get(6) instanceof Integer);
		// Runs the query again to get a new cursor; the third row's cell [0, 2] reads through
		// getString as '0 ( 2 ) '.
		rs = stmt.executeQuery(left + "MERGEUDF(Q1.C1, Q2.C1) AS U" + right);
		rs.next();
		rs.next();
		rs.next();
		assertEquals("0 ( 2 ) ", rs.getString(1));
	}

	@Test
	public void demoQueries() throws SQLException {
		String[] queries = {
				"SELECT L.l_extendedprice, P.p_retailprice, L.l_partkey\n FROM OrderDB.Lineitem L, PartDB.Part P\n WHERE P.p_partkey = L.l_partkey AND L.l_partkey < 10;",
				"SELECT PartDB.Part.p_name, OrderDB.LineItem.l_orderkey\n FROM PartDB.Part, OrderDB.Lineitem\n WHERE PartDB.Part.p_partkey = OrderDB.Lineitem.l_partkey AND OrderDB.Lineitem.l_linenumber > 6\n ORDER BY PartDB.Part.p_name;",
				"SELECT P.p_name, L.l_orderkey, S.s_name\n FROM PartDB.PART P, OrderDB.LINEITEM L, PartDB.SUPPLIER S\n WHERE S.s_suppkey = 3 AND P.p_partkey = L.l_partkey AND S.s_suppkey = L.l_suppkey;",
				"SELECT N.N_nationkey+5 AS MyAttrName\n FROM orderDB.nation as N, partDB.region as R\n WHERE N.n_nationkey +10 < 20 and R.r_regionkey = N.n_regionkey;",
				"SELECT COUNT(N.n_nationkey)\n FROM orderDB.nation N, partDB.region R\n WHERE R.r_regionkey = N.n_regionkey\n GROUP BY N.n_regionkey;",
				"SELECT L.L_ExtendedPrice, P.p_retailprice, L.l_partkey\n FROM OrderDB.LINEITEM L, PartDB.Part P, OrderDB.Orders O\n WHERE P.p_partkey = L.l_partkey and L.l_orderkey = O.o_orderkey and L.l_orderkey < 1000000;",
				"SELECT N.n_nationkey, N.n_regionkey, N.n_name FROM OrderDB.Nation as N\n MERGE ON Q1.C1=Q2.C2 EXTRACT ALL GROUPREF(Q1.C2*3,Q2.C1+5) AS M\n SELECT N.n_regionkey, N.n_nationkey AS N2 FROM PartDB.Nation as N; "};
		// Row counts for the first six queries; the seventh, a MERGE, is checked through its
		// metadata and content below.
		int[] counts = {72, 6, 35, 10, 5, 118, 25};
		for (int i = 0; i < 6; i++) {
			List<String> r = rows(stmt.executeQuery(queries[i]));
			assertEquals(counts[i], r.size());
			// The trailing ';' is removed for the reference database; the label keeps the full
			// query, so query two's ORDER BY makes the comparison order-sensitive.
			same(r, queries[i].replace(";", ""), queries[i]);
		}
		ResultSet rs = stmt.executeQuery(queries[6]);
		ResultSetMetaData md = rs.getMetaData();
		// The MERGE result's columns are N_NATIONKEY and N_NAME, then the alias N2 and the
		// extracted M.
		assertEquals("N_NATIONKEY N_NAME N2 M", md.getColumnName(1) + " " + md.getColumnName(2) + " " + md.getColumnName(3) + " " + md.getColumnName(4));
		// The reference builds each M as a bracketed pair: region key times 3 tagged OrderDB, then
		// region key plus 5 tagged PartDB.
		same(rows(rs), "SELECT O.n_nationkey, O.n_name, P.n_nationkey, '[' || (O.n_regionkey*3) || ' (OrderDB), ' || (P.n_regionkey+5) || ' (PartDB)]'"
				+ " FROM ORDERDB.NATION O FULL OUTER JOIN PARTDB.NATION P ON O.n_nationkey = P.n_nationkey", queries[6]);
	}

	@Test
	public void nativeByPassAndParsedQueries() throws SQLException {
		// #np takes a source, native SQL with its quotes doubled, and a number; the label 'np' has
		// no ORDER BY, so the rows are compared sorted.
		same(rows(stmt.executeQuery("#np(OrderDB, 'SELECT n_name, n_nationkey FROM nation WHERE n_name LIKE ''C%''', 2)")),
				"SELECT n_name, n_nationkey FROM OrderDB.nation WHERE n_name LIKE 'C%'", "np");
		same(rows(stmt.executeByPassQuery("PartDB", "SELECT r_name FROM region WHERE r_regionkey < 3")),
				"SELECT r_name FROM PartDB.region WHERE r_regionkey < 3", "bypass");
		String sql = "SELECT N.n_name, R.r_name FROM OrderDB.Nation N, PartDB.Region R WHERE R.r_regionkey = N.n_regionkey";
		// A query parsed once can be run in place of its text.
		same(rows(stmt.executeQuery(stmt.parseQuery(sql))), sql, sql);
	}

	@Test
	public void resultSetGettersAndMetaData() throws SQLException {
		// Parts with no lineitem of quantity over 49 are padded with NULL quantity and date, so
		// the loop below meets NULL cells.
		ResultSet rs = stmt.executeQuery("SELECT P.p_partkey AS Pk, L.l_quantity, L.l_shipdate, P.p_name FROM PartDB.Part P LEFT OUTER JOIN OrderDB.Lineitem L"
				+ " ON P.p_partkey = L.l_partkey AND L.l_quantity > 49 ORDER BY P.p_partkey");
		ResultSetMetaData md = rs.getMetaData();
		assertEquals(4, md.getColumnCount());
		assertEquals("Pk", md.getColumnLabel(1));
		assertEquals(Types.INTEGER, md.getColumnType(1));
		assertEquals(Types.DECIMAL, md.getColumnType(2));
		assertEquals(Types.DATE, md.getColumnType(3));
		assertEquals(Types.VARCHAR, md.getColumnType(4));
		// Reading a column before the first next() throws.
		assertThrows(SQLException.class, () -> rs.getObject(1));
		ResultSet ex = one.createStatement().executeQuery("SELECT P.p_partkey, L.l_quantity, L.l_shipdate, P.p_name FROM PartDB.Part P LEFT OUTER JOIN OrderDB.Lineitem L"
				+ " ON P.p_partkey = L.l_partkey AND L.l_quantity > 49 ORDER BY P.p_partkey");
		boolean nulls = false;
		while (ex.next()) {
			assertTrue(rs.next());
			// Labels are matched without regard to case: PK, pk and the alias Pk find the same
			// column.
			assertEquals(ex.getInt(1), rs.getInt("PK"));
			assertEquals(ex.getLong(1), rs.getLong("pk"));
			assertEquals(ex.getString(4), rs.getString("P_NAME"));
			assertEquals(ex.getBigDecimal(2), rs.getBigDecimal("l_quantity"));
			assertEquals(ex.getDouble(2), rs.getDouble(2));
			// wasNull refers to the last column read, getDouble(2) on both sides.
			assertEquals(ex.wasNull(), rs.wasNull());
			assertEquals(ex.getDate(3), rs.getDate("L_SHIPDATE"));
			// After getDate, wasNull refers to the date; the checks below expect the quantity of
			// such a row to be NULL as well, with getInt giving 0.
			if (rs.wasNull()) {
				nulls = true;
				assertNull(rs.getObject(2));
				assertEquals(0, rs.getInt(2));
				assertTrue(rs.wasNull());
			}
		}
		// At least one row with NULL cells must have been seen.
		assertTrue(nulls);
		// next() keeps returning false after the last row.
		assertFalse(rs.next());
		assertFalse(rs.next());
		assertEquals("Invalid column name: nosuch", assertThrows(SQLException.class, () -> rs.findColumn("nosuch")).getMessage());
		rs.close();
		// Once the result set is closed, next() throws.
		assertThrows(SQLException.class, () -> rs.next());
	}

	@Test
	public void timeConstantsKeepTheAfternoonHour() throws SQLException {
		// Compares times after noon with times before it; the driver must find both conditions
		// true to return the same rows as the reference.
		same("SELECT n_name FROM OrderDB.Nation WHERE n_nationkey < 3 AND TIME '13:05:00' > TIME '12:30:00'"
				+ " AND TIMESTAMP '1995-01-01 13:05:00' > TIMESTAMP '1995-01-01 12:30:00'");
	}

	@Test
	public void aFilterOnThePaddedSideStaysAboveTheOuterJoin() throws SQLException {
		// The IS NULL filter must be applied to the padded rows after the outer join, so rows that
		// found no match are kept.
		same("SELECT N.n_nationkey, S.n_nationkey FROM OrderDB.Nation N LEFT OUTER JOIN PartDB.Nation S ON N.n_nationkey = S.n_regionkey"
				+ " WHERE S.n_nationkey IS NULL");
	}

	@Test
	public void everyLocalQueryGetsItsProjection() throws SQLException {
		// Two joins separated by a comma, the first with a derived table on the left.
		same("SELECT X.n_name, O.o_orderkey, L.l_partkey FROM (SELECT N.n_nationkey AS k, N.n_name FROM OrderDB.Nation N) X"
				+ " JOIN PartDB.Region R ON X.k = R.r_regionkey, OrderDB.Orders O JOIN OrderDB.Lineitem L ON O.o_orderkey = L.l_orderkey WHERE O.o_orderkey < 3");
	}

	/** A user mapping may give a source's LIMIT as a TOP marker form. */
	static void limitMapping(String text) throws SQLException {
		// Loads a single function mapping whose expression text is the given form; calling it
		// again with 'LIMIT ?1' puts the plain form back.
		DatabaseMapping.load(new BufferedReader(new StringReader("<Mapping>\n<Databases>\n</Databases>\n<Drivers>\n</Drivers>\n<Functions>\n</Functions>\n"
				+ "<DatabaseFunctions>\n<Database>\n<Id>1101</Id>\n<Functions>\n<Function><UnityId>10</UnityId><ExprText>" + text
				+ "</ExprText><Supported>1</Supported></Function>\n</Functions>\n</Database>\n</DatabaseFunctions>\n</Mapping>\n")));
	}

	@Test
	public void limitsAsMappedMarkersAndInTheText() throws SQLException {
		// The finally block restores the plain form, so later tests run without the marker form.
		limitMapping("#TOPO#TOP ?1");
		try {
			same("SELECT n_name FROM OrderDB.Nation ORDER BY n_name LIMIT 3");
		} finally {
			limitMapping("LIMIT ?1");
		}
		// LimitInfo.parse takes the row count of a LIMIT from the SQL text.
		assertEquals(10, LimitInfo.parse("SELECT n_name FROM OrderDB.Nation LIMIT 10").rowCount);
	}

	@Test
	public void aValueAfterANullIsAddedToTheField() {
		// A row with one field and no ResultField set.
		ResultRow row = new ResultRow(new ResultField[1]);
		row.addObject(null, 0);
		// Adding a value after a NULL returns true and makes the field multi-valued, with null as
		// its first entry.
		assertTrue(row.addObject("x", 0));
		assertEquals("[null, x]", row.getMultiValue(0).toString());
	}

	@Test
	public void errorsLeaveTheConnectionUsable() throws SQLException {
		// Each pair is a failing query and text its error message must contain.
		String[][] errors = {
				{"SELECT x FROM OrderDB.Nosuch", "Unknown table: OrderDB.Nosuch"},
				{"SELECT nosuch FROM OrderDB.Nation", "Unknown field: nosuch"},
				{"SELECT n_name FROM OrderDB.Nation WHERE", "Syntax error: Encountered"},
				{"SELECT N.n_name FROM OrderDB.Nation N, PartDB.Region R WHERE R.r_regionkey = N.n_regionkey AND N.n_name = 3",
						"data exception: invalid character value for cast"},
				{"#np(PartDB, 'SELECT nosuch FROM region', 1)", "object not found: NOSUCH"}};
		for (String[] e : errors) {
			String msg = assertThrows(SQLException.class, () -> stmt.executeQuery(e[0])).getMessage();
			assertTrue(msg.contains(e[1]), msg);
			// After each failure, a plain query through the same statement must still match the
			// reference count.
			same("SELECT COUNT(*) FROM OrderDB.Nation");
		}
	}
}
