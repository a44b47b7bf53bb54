/*
 * Builds expression trees directly and evaluates them on a shared row or on an all-NULL row,
 * checking both result values and return types. The trees cover constants, column extracts,
 * arithmetic, casts, CASE, date intervals, and bitwise and string functions. Columns are read
 * through col, which pairs each index with the same entry in TYPES, so TYPES, REL and ROW must
 * keep one column order. The last test runs SQL through the JDBC driver instead. It opens one
 * connection on first use and keeps it in a static field for every later query.
 */
package unity.functions;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.lang.reflect.Method;
import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.Date;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Arrays;

import org.junit.jupiter.api.Test;

import unity.predicates.Greater;
import unity.predicates.Is;
import unity.predicates.SelectionExprPredicate;
import unity.predicates.SelectionPredicate;
import unity.query.LQExprNode;
import unity.query.LQIntervalExpr;
import unity.relational.Attribute;
import unity.relational.Relation;
import unity.relational.Tuple;

/**
 * Expressions as LQExprNode builds them, on a row (int i, decimal d, double x, varchar s, date day,
 * timestamp ts) where each column may be NULL.
 */
public class ExpressionsTest {

	/**
	 * Column types in REL order. col(i) takes its return type from here, so an index must name the
	 * same column in TYPES, REL and ROW.
	 */
	private static final int[] TYPES = { Attribute.TYPE_INT, Attribute.TYPE_DECIMAL, Attribute.TYPE_DOUBLE, Attribute.TYPE_STRING,
			Attribute.TYPE_DATE, Attribute.TYPE_TIMESTAMP };

	private static final Relation REL = new Relation(new Attribute[] { new Attribute("i", TYPES[0], 4), new Attribute("d", TYPES[1], 8),
			new Attribute("x", TYPES[2], 8), new Attribute("s", TYPES[3], 10), new Attribute("day", TYPES[4], 10),
			new Attribute("ts", TYPES[5], 20) });

	/**
	 * The row holds i=7, d=0.5, x=2.0, s="ab", day 2020-01-31 and ts 2020-01-31 23:30. Every
	 * expected value in the tests is worked out from these.
	 */
	private static final Tuple ROW = new Tuple(new Object[] { 7, new BigDecimal("0.5"), 2.0, "ab", Date.valueOf("2020-01-31"),
			Timestamp.valueOf("2020-01-31 23:30:00") }, REL);

	/**
	 * Built from the relation alone; the tests treat every column of this tuple as NULL.
	 */
	private static final Tuple NULLS = new Tuple(REL);

	private static Expression col(int i) {
		// One index picks both the column and its type, so col(1) is the decimal d.
		return new ExtractAttribute(i, TYPES[i]);
	}

	private static Object eval(Expression e) {
		return e.evaluate(ROW);
	}

	private static Connection con;

	/** The first row of a query through the driver on the demo source group. */
	private static ResultSet first(String sql) throws Exception {
		// The connection is opened on the first call and reused by every later call.
		if (con == null) {
			Class.forName("unity.jdbc.UnityDriver");
			con = DriverManager.getConnection("jdbc:unity://test/xspec/UnityDemo.xml");
		}
		ResultSet rs = con.createStatement().executeQuery(sql);
		// Moves to the first row so callers can read columns straight away.
		rs.next();
		return rs;
	}

	@Test
	public void constantsTakeTheirTypeFromTheTextAndTheOtherSide() {
		// A quoted constant becomes a string with its doubled quote collapsed. An integer too
		// large for int becomes a BigDecimal, and exponent notation becomes a double.
		assertEquals("O'Brien", new ConstantValue("'O''Brien'").evaluate(null));
		assertEquals(new BigDecimal("12345678901"), new ConstantValue("12345678901").evaluate(null));
		assertEquals(150.0, new ConstantValue("1.5e2").evaluate(null));
		// The unquoted 007 reads as int 7, yet changing its type to string gives back the text
		// "007", not "7".
		ConstantValue c = new ConstantValue("007");
		assertEquals(7, c.evaluate(null));
		c.changeType(Attribute.TYPE_STRING);
		assertEquals("007", c.evaluate(null));
		c = new ConstantValue("'5'");
		c.changeType(Attribute.TYPE_INT);
		assertEquals(5, c.evaluate(null));
		// Text that cannot be read as an int keeps the string type after changeType.
		c = new ConstantValue("'x'");
		c.changeType(Attribute.TYPE_INT);
		assertEquals(Attribute.TYPE_STRING, c.getReturnType());
	}

	@Test
	public void plusAndDividePromoteTypesAndPassNulls() throws SQLException {
		// 7 + 0.5 gives decimal 7.5 and 7 + 2.0 gives double 9.0. With a string on the left, Plus
		// concatenates, giving "ab7". A NULL operand gives NULL.
		assertEquals(new BigDecimal("7.5"), eval(new Plus(col(0), col(1))));
		assertEquals(9.0, eval(new Plus(col(0), col(2))));
		assertEquals("ab7", eval(new Plus(col(3), col(0))));
		assertNull(new Plus(col(0), col(1)).evaluate(NULLS));

		// An int divided by an int stays int, so 7/2 is 3. With the double 2.0 the result is 3.5,
		// and with the decimal 0.5 it is 14. Division by zero yields NULL rather than an error.
		assertEquals(3, eval(new Divide(col(0), new ConstantValue("2"))));
		assertEquals(3.5, eval(new Divide(col(0), col(2))));
		assertEquals(new BigDecimal("14"), eval(new Divide(col(0), col(1))));
		assertNull(eval(new Divide(col(0), new ConstantValue("0"))));
		assertNull(new Divide(col(1), col(0)).evaluate(NULLS));
		// The string operand is rejected when the Divide is constructed, before any evaluation.
		assertThrows(SQLException.class, () -> new Divide(col(3), col(0)));
	}

	@Test
	public void castConvertsOrGivesNull() {
		// A string that does not parse as an integer casts to NULL instead of throwing.
		assertEquals(42, new F_Cast(new ConstantValue("'42'"), Types.VARCHAR, Types.INTEGER).evaluate(null));
		assertNull(new F_Cast(new ConstantValue("'4x'"), Types.VARCHAR, Types.INTEGER).evaluate(null));
		assertEquals("0.5", new F_Cast(col(1), Types.DECIMAL, Types.VARCHAR).evaluate(ROW));
		// Casting the timestamp 2020-01-31 23:30 to DATE keeps only the date. Casting the non-zero
		// int 7 to BOOLEAN gives TRUE.
		assertEquals(Date.valueOf("2020-01-31"), new F_Cast(col(5), Types.TIMESTAMP, Types.DATE).evaluate(ROW));
		assertEquals(Boolean.TRUE, new F_Cast(col(0), Types.INTEGER, Types.BOOLEAN).evaluate(ROW));
		assertNull(new F_Cast(col(0), Types.INTEGER, Types.VARCHAR).evaluate(NULLS));
		// CAST(x AS type) names its type as text
		assertEquals("7", new F_Cast(col(0), Types.INTEGER, "VARCHAR(10)").evaluate(ROW));
		// The type name is still recognised inside quotes and sets the return type to date.
		F_Cast toDate = new F_Cast(new ConstantValue("'2020-02-29'"), Types.VARCHAR, "'DATE'");
		assertEquals(Attribute.TYPE_DATE, toDate.getReturnType());
		assertEquals(Date.valueOf("2020-02-29"), toDate.evaluate(null));
		// A date string changed to the date type equals the java.sql.Date held in the row.
		ConstantValue day = new ConstantValue("'2020-01-31'");
		day.changeType(Attribute.TYPE_DATE);
		assertEquals(ROW.getObject(4), day.evaluate(null));
	}

	@Test
	public void caseReturnsTheFirstMatchElseOrNull() {
		// In the simple CASE on i, 7 equals the second WHEN value, so "seven" is returned.
		ArrayList<Expression> cases = new ArrayList<Expression>(Arrays.asList(new ConstantValue("1"), new ConstantValue("7")));
		ArrayList<Expression> values = new ArrayList<Expression>(Arrays.asList(new ConstantValue("'one'"), new ConstantValue("'seven'")));
		assertEquals("seven", eval(new CaseExpr(col(0), cases, values, new ConstantValue("'other'"))));
		// NULL matches no WHEN value, so the ELSE value is returned, or NULL when there is no
		// ELSE.
		assertEquals("other", new CaseExpr(col(0), cases, values, new ConstantValue("'other'")).evaluate(NULLS));
		assertNull(new CaseExpr(col(0), cases, values, null).evaluate(NULLS));

		// CASE WHEN x > 1 THEN 'big' WHEN x IS NULL THEN 'none' ELSE 'small' END
		ArrayList<SelectionPredicate> conds = new ArrayList<SelectionPredicate>(Arrays.asList(
				new SelectionExprPredicate(col(2), new ConstantValue("1"), new Greater()),
				new SelectionExprPredicate(col(2), new ConstantTerm(""), new Is(false))));
		values = new ArrayList<Expression>(Arrays.asList(new ConstantValue("'big'"), new ConstantValue("'none'")));
		// Conditions are tried in order. x=2.0 passes the first; the all-NULL row fails > 1 and
		// passes IS NULL; x=0.5 fails both and falls to ELSE.
		CaseIfExpr searched = new CaseIfExpr(conds, values, new ConstantValue("'small'"));
		assertEquals("big", eval(searched));
		assertEquals("none", searched.evaluate(NULLS));
		assertEquals("small", searched.evaluate(new Tuple(new Object[] { 0, null, 0.5, null, null, null }, REL)));
	}

	@Test
	public void dateArithmeticWithIntervalsAndDays() throws Exception {
		// The results below show that this interval moves 2020-01-31 forward to 2020-02-29 and
		// back to 2019-12-31.
		Interval month = new Interval(new ConstantValue("1"), 10002);
		assertEquals(Date.valueOf("2020-02-29"), eval(new F_Adddate(col(4), month)));
		// The interval may also come first. One unit of this interval moves 2020-01-31 to
		// 2020-02-01.
		assertEquals(Date.valueOf("2020-02-01"), eval(new F_Adddate(new Interval(new ConstantValue("1"), 10004), col(4))));
		// Two units of this interval move 23:30 on January 31 past midnight, to 01:30 on February
		// 1.
		assertEquals(Timestamp.valueOf("2020-02-01 01:30:00"), eval(new F_Adddate(col(5), new Interval(new ConstantValue("2"), 10005))));
		assertEquals(Date.valueOf("2019-12-31"), eval(new F_Datesub(col(4), month)));
		assertNull(new F_Adddate(col(4), month).evaluate(NULLS));
		// A date string is accepted as the date argument, and 2020-02-29 plus one unit becomes
		// 2020-03-01.
		assertEquals(Date.valueOf("2020-03-01"), new F_Adddate(new ConstantValue("'2020-02-29'"), new Interval(new ConstantValue("1"), 10004)).evaluate(null));
		assertEquals("INTERVAL '1 2:3:4' DAY_SECOND", new Interval(new ConstantValue("'1 2:3:4'"), LQIntervalExpr.getTypeCode("DAY_SECOND")).toString(REL));
		// A bare number parses as an interval in hours, as toString shows. Ten hours move 23:30 on
		// January 31 to 09:30 the next day.
		Interval hours = Interval.parseInterval("10");
		assertEquals("INTERVAL '10' HOUR", hours.toString(REL));
		assertEquals(Timestamp.valueOf("2020-02-01 09:30:00"), eval(new F_Adddate(col(5), hours)));

		// A date minus a date gives an int day count: 2020-01-31 minus 2019-12-31 is 31.
		F_Datesub days = new F_Datesub(col(4), new ConstantValue(Date.valueOf("2019-12-31")));
		assertEquals(Attribute.TYPE_INT, days.getReturnType());
		assertEquals(31, eval(days));

		// ADDDATE(day, 3), found and type-checked by reflection as LQExprNode does
		Class<?> f = LQExprNode.findClass("F_" + LQExprNode.formatFunctionName("ADDDATE"));
		// getParamListTypes is static, so it is invoked with a null target. validateTypes adapts
		// the arguments to the declared types, and the first public constructor is then called
		// with them. The plain int 3 moves 2020-01-31 to 2020-02-03.
		Method params = f.getMethod("getParamListTypes");
		Expression[] args = Function.validateTypes("ADDDATE", (int[]) params.invoke(null), new Expression[] { col(4), new ConstantValue("3") });
		assertEquals(Date.valueOf("2020-02-03"), eval((Expression) f.getConstructors()[0].newInstance((Object[]) args)));
	}

	@Test
	public void numericAndStringFunctions() {
		// 7 is binary 111, so 7 AND 3 is 3 and 7 XOR 3 is 4. OR with a value beyond int range
		// yields a long: 12345678901 OR 7 is 12345678903.
		assertEquals(3, eval(new F_Bitand(col(0), new ConstantValue("3"))));
		assertEquals(12345678903L, eval(new F_Bitor(col(0), new ConstantValue("12345678901"))));
		assertEquals(4, eval(new F_Bitxor(col(0), new ConstantValue("3"))));
		assertNull(new F_Bitand(col(0), col(0)).evaluate(NULLS));
		// Ceiling keeps its argument's type: int 7 stays 7, decimal 0.5 becomes 1, and the double
		// constant 2.1 becomes 3.0.
		assertEquals(7, eval(new F_Ceiling(col(0))));
		assertEquals(BigDecimal.ONE, eval(new F_Ceiling(col(1))));
		assertEquals(3.0, eval(new F_Ceiling(new ConstantValue("2.1"))));
		// The length of "ab" is 2, and a NULL string gives NULL.
		assertEquals(2, eval(new F_Length(col(3))));
		assertNull(new F_Length(col(3)).evaluate(NULLS));
	}

	@Test
	public void clientSideExpressionsThroughTheDriver() throws Exception {
		// each query joins the two sources, so the client computes the expressions
		assertEquals("", first("SELECT RTRIM(SPACE(N.n_nationkey) || SPACE(R.r_regionkey)) FROM OrderDB.Nation N, PartDB.Region R"
				+ " WHERE N.n_regionkey = R.r_regionkey AND N.n_nationkey = 1").getString(1));

		// The double constant makes the product a double on either side. Both column orders give
		// 61.5.
		ResultSet rs = first("SELECT L.l_quantity * (R.r_regionkey * 1.5e0), (R.r_regionkey * 1.5e0) * L.l_quantity FROM OrderDB.LineItem L, PartDB.Region R"
				+ " WHERE L.l_orderkey = 1 AND L.l_linenumber = 1 AND R.r_regionkey = 1");
		assertEquals(61.5, rs.getObject(1));
		assertEquals(61.5, rs.getObject(2));

		rs = first("SELECT N.n_nationkey, N.n_regionkey FROM OrderDB.Nation as N MERGE ON Q1.C1=Q2.C1 EXTRACT MAX(Q1.C2, Q2.C2) AS MX"
				+ " SELECT P.p_partkey, P.p_retailprice FROM PartDB.Part as P WHERE P.p_partkey < 4");
		// The first column of this MERGE result is reported as VARCHAR.
		assertEquals(Types.VARCHAR, rs.getMetaData().getColumnType(1));

		// o_orderdate is 1996-07-01 and n_nationkey 2
		rs = first("SELECT O.o_orderdate + INTERVAL (N.n_nationkey * 1500000) MICROSECOND, O.o_orderdate - INTERVAL (N.n_nationkey * 1500000) MICROSECOND,"
				+ " O.o_orderdate - INTERVAL (N.n_nationkey * 500000) MICROSECOND, O.o_orderdate - INTERVAL (N.n_nationkey * 750000) MICROSECOND"
				+ " FROM OrderDB.Orders O, PartDB.Nation N WHERE O.o_orderkey = 1 AND N.n_nationkey = 2");
		// With n_nationkey 2, the intervals are 3, 3, 1 and 1.5 seconds. Adding gives 00:00:03;
		// subtracting crosses back into 1996-06-30 and keeps the half second.
		assertEquals(Timestamp.valueOf("1996-07-01 00:00:03"), rs.getObject(1));
		assertEquals(Timestamp.valueOf("1996-06-30 23:59:57"), rs.getObject(2));
		assertEquals(Timestamp.valueOf("1996-06-30 23:59:59"), rs.getObject(3));
		assertEquals(Timestamp.valueOf("1996-06-30 23:59:58.5"), rs.getObject(4));
	}
}
