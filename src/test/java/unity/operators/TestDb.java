package unity.operators;

import java.io.IOException;
import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import unity.functions.ConstantValue;
import unity.functions.Expression;
import unity.functions.ExtractAttribute;
import unity.relational.Relation;
import unity.relational.Tuple;

/**
 * An in-memory HSQLDB source for the operator tests, and helpers that build expressions the way
 * LQExprNode does and drain operators.
 *
 * emp(id, name, dept, salary, bonus, hired): 1 Ann 10 1000.00 100.5 2020-01-31, 2 Bob 20 1500.00
 * null 2019-06-15, 3 Cid 10 2000.00 50.0 2021-03-01, 4 Dee null 1200.00 null 2018-12-31, 5 Eve 30
 * 900.00 10.0 null. dept(id, dname): 10 Sales, 20 R&amp;D, 40 Empty. emp2(id, name): 1 Anne, 2 Bob,
 * 6 Fay. nums(n): 0 to 99.
 */
public final class TestDb {

	/**
	 * One connection serves every test in the JVM.
	 */
	private static Connection conn;

	private TestDb() {
	}

	/**
	 * Synchronized and cached so the tables are created and filled only once. Running CREATE TABLE
	 * a second time would fail because the tables already exist.
	 */
	public static synchronized Connection conn() throws SQLException {
		if (conn != null)
			return conn;
		// The database name matches the URL that the distributed join's source uses.
		conn = DriverManager.getConnection("jdbc:hsqldb:mem:operatortests", "SA", "");
		Statement st = conn.createStatement();
		st.execute("CREATE TABLE emp (id INT PRIMARY KEY, name VARCHAR(20), dept INT, salary DECIMAL(8,2), bonus DOUBLE, hired DATE)");
		st.execute("CREATE TABLE dept (id INT PRIMARY KEY, dname VARCHAR(20))");
		st.execute("CREATE TABLE emp2 (id INT PRIMARY KEY, name VARCHAR(20))");
		st.execute("CREATE TABLE nums (n INT)");
		insert("INSERT INTO emp VALUES (?, ?, ?, ?, ?, ?)",
				new Object[][] { { 1, "Ann", 10, "1000.00", 100.5, "2020-01-31" }, { 2, "Bob", 20, "1500.00", null, "2019-06-15" },
						{ 3, "Cid", 10, "2000.00", 50.0, "2021-03-01" }, { 4, "Dee", null, "1200.00", null, "2018-12-31" },
						{ 5, "Eve", 30, "900.00", 10.0, null } });
		insert("INSERT INTO dept VALUES (?, ?)", new Object[][] { { 10, "Sales" }, { 20, "R&D" }, { 40, "Empty" } });
		insert("INSERT INTO emp2 VALUES (?, ?)", new Object[][] { { 1, "Anne" }, { 2, "Bob" }, { 6, "Fay" } });
		Object[][] nums = new Object[100][];
		for (int i = 0; i < 100; i++)
			nums[i] = new Object[] { (i * 37) % 100 };
		insert("INSERT INTO nums VALUES (?)", nums);
		return conn;
	}

	private static void insert(String sql, Object[][] rows) throws SQLException {
		try (PreparedStatement ps = conn.prepareStatement(sql)) {
			for (Object[] row : rows) {
				for (int i = 0; i < row.length; i++) {
					Object v = row[i];
					// Date-shaped strings become java.sql.Date and strings of digits and dots
					// become BigDecimal. Other strings, like names, go in as text, but a name made
					// only of digits would be converted too.
					if (v instanceof String && ((String) v).matches("\\d{4}-\\d\\d-\\d\\d"))
						v = java.sql.Date.valueOf((String) v);
					else if (v instanceof String && ((String) v).matches("[\\d.]+"))
						v = new BigDecimal((String) v);
					ps.setObject(i + 1, v);
				}
				ps.executeUpdate();
			}
		}
	}

	/**
	 * Runs a query and returns its ResultSetScan, initialized so that its output relation is known
	 * (as the Optimizer sets it before building the operators above).
	 */
	public static ResultSetScan scan(String sql) throws Exception {
		// init runs here so getOutputRelation is usable before any operator is built on top of the
		// scan.
		ResultSetScan scan = new ResultSetScan(conn().createStatement().executeQuery(sql));
		scan.init();
		return scan;
	}

	/**
	 * Extracts the named column with the column's type, as LQExprNode builds an identifier.
	 */
	public static ExtractAttribute col(Relation r, String name) {
		int i = r.getAttributeIndexByName(name);
		ExtractAttribute e = new ExtractAttribute(i);
		e.setReturnType(r.getAttributeType(i));
		return e;
	}

	/**
	 * A constant compared with other: it takes other's type, as in LQCondNode.
	 */
	public static ConstantValue constant(String text, Expression other) {
		ConstantValue c = new ConstantValue(text);
		c.changeType(other.getReturnType());
		return c;
	}

	/**
	 * Runs the operator tree and returns its rows as lists of values.
	 */
	public static List<List<Object>> rows(Operator op) throws IOException {
		List<List<Object>> rows = new ArrayList<List<Object>>();
		op.init();
		Tuple t;
		while ((t = op.next()) != null)
			rows.add(Arrays.asList(t.getValues()));
		op.close();
		return rows;
	}

	/**
	 * A row of expected values.
	 */
	public static List<Object> row(Object... values) {
		// Arrays.asList equals any List with equal elements in the same order, so expected rows
		// compare directly against drained rows.
		return Arrays.asList(values);
	}
}
